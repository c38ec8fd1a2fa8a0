package com.melvaren.app.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.catering.R;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.app.service.MMRHandlePushMsgService;
import com.melvaren.lib.modservice.service.MMRDataService;
import com.melvaren.useragent.SessionManager;

/**
 * 描述：注册、登录与退出登录. 登录后开始同步账号的账本.
 */
public class RegisterGuideActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneEt;
    private EditText passwordEt;
    private TextView statusTv;
    private View loginBtn;
    private View registerBtn;
    private View logoutBtn;

    public static void start(Context context) {
        context.startActivity(new Intent(context, RegisterGuideActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_guide);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        phoneEt = findViewById(R.id.register_phone_et);
        passwordEt = findViewById(R.id.register_password_et);
        statusTv = findViewById(R.id.register_status_tv);
        loginBtn = findViewById(R.id.register_login_btn);
        registerBtn = findViewById(R.id.register_register_btn);
        logoutBtn = findViewById(R.id.register_logout_btn);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("登录");
        showState();
    }

    @Override
    protected void setListener() {
        loginBtn.setOnClickListener(this);
        registerBtn.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);
    }

    @Override
    protected String getPageId() {
        return "RegisterGuideActivity";
    }

    private void showState() {
        UserInfo userInfo = SessionManager.getInstance(this).getUserInfo();
        boolean login = userInfo != null && userInfo.isLogin();
        statusTv.setText(login ? "已登录: " + userInfo.getPhone() : "未登录");
        phoneEt.setVisibility(login ? View.GONE : View.VISIBLE);
        passwordEt.setVisibility(login ? View.GONE : View.VISIBLE);
        loginBtn.setVisibility(login ? View.GONE : View.VISIBLE);
        registerBtn.setVisibility(login ? View.GONE : View.VISIBLE);
        logoutBtn.setVisibility(login ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        final String phone = phoneEt.getText().toString().trim();
        final String password = passwordEt.getText().toString();
        final int id = v.getId();
        if (id != R.id.register_logout_btn && (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password))) {
            ToastUtils.show(this, "请输入手机号和密码");
            return;
        }
        new AccountTask(id, phone, password).execute();
    }

    private class AccountTask extends AsyncTask<Void, Void, String> {

        private final int action;
        private final String phone;
        private final String password;

        AccountTask(int action, String phone, String password) {
            this.action = action;
            this.phone = phone;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... params) {
            SessionManager manager = SessionManager.getInstance(mContext);
            if (action == R.id.register_logout_btn) {
                manager.signOut();
                return null;
            }
            if (action == R.id.register_register_btn) {
                String error = manager.register(phone, password);
                if (error != null) {
                    return error;
                }
            }
            return manager.signIn(phone, password);
        }

        @Override
        protected void onPostExecute(String error) {
            if (error != null) {
                ToastUtils.show(mContext, error);
            } else if (action == R.id.register_logout_btn) {
                ToastUtils.show(mContext, "已退出登录");
            } else {
                ToastUtils.show(mContext, "登录成功");
                MMRDataService.startDataSync(mContext);
                // 推送别名为登录账号的账本id
                MMRHandlePushMsgService.sendSetAccount(mContext, SessionManager.getInstance(mContext).getUserInfo().getBookId());
            }
            showState();
        }
    }
}
