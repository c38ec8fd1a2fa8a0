/*
 * Shows which device is the main cash register, lists the assistant registers, and lets this
 * device become the main one. onCreate first requires an OnlineSession; without one the button is
 * disabled and no status check runs. Otherwise the presenter's checkStatus runs on entry and after
 * each button press. Results come back through onBookMemberChanged, which rewrites both text
 * views.
 */
package com.melvaren.app.ui.pos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.presenter.IConnectStatusPresenter;
import com.melvaren.app.res.common.R;
import com.melvaren.app.view.ConnectStatusView;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.webserver.MMRWebService;
import com.melvaren.useragent.OnlineSession;
import com.melvaren.useragent.SessionManager;

import java.util.List;

/**
 * 收银设备: 主收银机与副收银机(店员的设备); 可把本机设为主收银机. 局域网收银要登录账号
 */
public class CashRegisterManagerActivity extends BaseActivity implements ConnectStatusView {

    protected IConnectStatusPresenter presenter;
    private TextView mainText;
    private TextView assistantText;

    public static void start(Context context) {
        context.startActivity(new Intent(context, CashRegisterManagerActivity.class));
    }

    @Override
    protected String getPageId() {
        return "CashRegisterManagerActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_register_manager);
        findWidget();
        mTitleTv.setText("收银设备");
        mainText = (TextView) findViewById(R.id.main_cr_tv);
        assistantText = (TextView) findViewById(R.id.assistant_cr_tv);
        // The early return skips both the click listener and the first status check, so an offline
        // session never reaches the presenter from this screen.
        if (!(SessionManager.getInstance(this).getCurrentSession() instanceof OnlineSession)) {
            mainText.setText("登录后才能使用主收银机");
            findViewById(R.id.set_main_cr_btn).setEnabled(false);
            return;
        }
        findViewById(R.id.set_main_cr_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The web service is launched first and checkStatus follows at once, with no wait
                // for the launch to complete.
                MMRWebService.launch(mContext);
                presenter.checkStatus();
            }
        });
        presenter.checkStatus();
    }

    @Override
    public void onBookMemberChanged(BookMember member, String ipAddress, boolean isMainCR,
                                    List<BookMember> bookMemberList, String mainCRName) {
        // With no member, mainCRName is shown as given. Otherwise the line is the member's display
        // name, then 本机 in brackets only when isMainCR is true, then the ipAddress.
        if (member == null) {
            mainText.setText(mainCRName);
        } else {
            mainText.setText("主收银机: " + member.getDisplayName() + (isMainCR ? "(本机)" : "") + " " + ipAddress);
        }
        StringBuilder assistants = new StringBuilder();
        for (BookMember assistant : bookMemberList) {
            // The label prefix goes before the first name and a 、 separator before each later one,
            // so names A and B give 副收银机: A、B. An empty list leaves the text view empty.
            assistants.append(assistants.length() == 0 ? "副收银机: " : "、").append(assistant.getDisplayName());
        }
        assistantText.setText(assistants);
    }
}
