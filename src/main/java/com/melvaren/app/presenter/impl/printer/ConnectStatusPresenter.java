/*
 * Asks MMRWebService for a connection check and passes the answer, which comes back as the local
 * broadcast action.checkStatus, to the view. registerLocalReceivers names that action, and
 * onLocalReceive unpacks its extras; nothing reaches the view after onDestroyView clears it.
 */
package com.melvaren.app.presenter.impl.printer;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.melvaren.app.presenter.IConnectStatusPresenter;
import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.view.ConnectStatusView;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.webserver.MMRWebService;

import java.util.List;

/**
 * 描述：检测与主收银机的连接, MMRWebService检测后广播 action.checkStatus
 */
public class ConnectStatusPresenter extends BasePresenter implements IConnectStatusPresenter {

    private ConnectStatusView mView;

    public ConnectStatusPresenter(@NonNull ConnectStatusView view) {
        super(view);
        mView = view;
    }

    @Override
    public void checkStatus() {
        MMRWebService.requestStatusCheck(mContext);
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.checkStatus"};
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLocalReceive(Intent intent) {
        if (mView != null) {
            BookMember mainCR = intent.getParcelableExtra("extra.mainCR");
            // Missing extras arrive as null, or as false for the main-register flag; the assistant
            // list comes from an unchecked cast of the serializable extra.
            mView.onBookMemberChanged(mainCR, intent.getStringExtra("extra.host"),
                    intent.getBooleanExtra("extra.isMainCR", false),
                    (List<BookMember>) intent.getSerializableExtra("extra.assistantCRList"),
                    intent.getStringExtra("extra.desc"));
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }
}
