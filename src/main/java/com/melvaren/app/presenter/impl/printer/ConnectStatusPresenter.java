package com.melvaren.app.presenter.impl.printer;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.print.PrinterPresenter;
import com.melvaren.app.view.ConnectStatusView;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.useragent.SessionManager;

import java.util.Arrays;
import java.util.List;

/**
 * 描述：与主收银机的连接状态. 本机即主收银机(桌台操作在本机账本上执行), 送回本机用户在账本中的成员;
 * 不是账本成员(如离线账本)时为脱机
 */
public class ConnectStatusPresenter extends BasePresenter implements PrinterPresenter {

    private ConnectStatusView mView;

    public ConnectStatusPresenter(@NonNull ConnectStatusView view) {
        super(view);
        mView = view;
    }

    @Override
    public void checkStatus() {
        SessionManager manager = SessionManager.getInstance(mContext);
        UserInfo userInfo = manager.getUserInfo();
        List<BookMember> members;
        try (Cursor cursor = manager.getCurrentSession().getServiceManager().getPermissionService().queryMembers()) {
            members = Arrays.asList(CursorParser.parseBookMembers(cursor));
        }
        BookMember self = null;
        for (BookMember member : members) {
            if (userInfo != null && member.getUserId().equals(userInfo.getUserId())) {
                self = member;
            }
        }
        mView.onBookMemberChanged(self, "", true, members, self == null ? "" : self.getDisplayName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }
}
