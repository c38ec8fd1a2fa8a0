/*
 * Shows the about page: the app name and version, a server switch and an info section that feature
 * flags show or hide, and rows that open the website, send a feedback email, toggle the server
 * setting or, when the presenter reports debug, run a connection test. onCreate inflates the
 * layout, then calls findWidget, initWidget and setListener in that order, so each step can use
 * the views found before it. Every click lands in onClick, which branches on the view id.
 */
package com.melvaren.app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.helper.FeatureHelper;
import com.melvaren.app.presenter.IAppPresenter;
import com.melvaren.app.res.common.R;
import com.melvaren.app.view.AboutView;
import com.melvaren.lib.common.util.AppUtils;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.config.ShopConfig;

public class AboutActivity extends BaseActivity implements View.OnClickListener, AboutView {

    protected IAppPresenter presenter;
    private RelativeLayout infoLayout;
    private LinearLayout webLayout;
    private LinearLayout wechatLayout;
    private LinearLayout joinLayout;
    private LinearLayout changeServerLayout;
    private TextView versionText;
    private TextView websiteText;
    private TextView serverText;

    public static void start(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    /**
     * Opens the URL in whichever app handles ACTION_VIEW for it; startActivity throws
     * ActivityNotFoundException when no app does.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        infoLayout = (RelativeLayout) findViewById(R.id.activity_about_info_rl);
        webLayout = (LinearLayout) findViewById(R.id.activity_about_web_ll);
        wechatLayout = (LinearLayout) findViewById(R.id.activity_about_wechat_ll);
        joinLayout = (LinearLayout) findViewById(R.id.activity_about_join_ly);
        versionText = (TextView) findViewById(R.id.activity_about_version_tv);
        websiteText = (TextView) findViewById(R.id.activity_about_wesite_tv);
        changeServerLayout = (LinearLayout) findViewById(R.id.activity_about_change_server_ly);
        serverText = (TextView) findViewById(R.id.activity_about_server_tv);
    }

    @Override
    protected String getPageId() {
        return "关于";
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("关于我们");

        // Without a version name the label keeps its layout text; for app name X and version 2.3.1
        // it reads "X 2.3.1 版".
        String versionName = AppUtils.getVersionName(mContext);
        if (versionName != null) {
            String appName = getString(R.string.melvaren_app_name);
            versionText.setText(appName + " " + versionName + " 版");
        }

        // The switch row and its label appear only when the feature allows server changes; the
        // label shows the cloud setting ShopConfig holds now.
        if (FeatureHelper.canChangeServer()) {
            changeServerLayout.setVisibility(View.VISIBLE);

            String name = ShopConfig.isPrivateCloud() ? "私有云" : "公有云";
            serverText.setText("当前: " + name);
        } else {
            changeServerLayout.setVisibility(View.GONE);
        }


        if (FeatureHelper.isAboutInfoHidden()) {
            infoLayout.setVisibility(View.GONE);
        } else {
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.activity_about_web_ll) {//官方网址
            openUrl("http://" + websiteText.getText().toString());
        } else if (id == R.id.activity_about_wechat_ll) {
            //关注微信
            if (presenter.isDebug()) {
                // This row runs the connection test only when the presenter reports debug;
                // otherwise the click does nothing.
                ConnectionCheckTask checkTask = new ConnectionCheckTask(this);
                checkTask.execute();
            }
        } else if (id == R.id.activity_about_join_ly) {//加入我们
            sendFeedbackEmail();
        } else if (id == R.id.activity_about_change_server_ly) {
            // Flips the setting, then reads it back so the label shows the new value: 公有云 becomes
            // 私有云 and the other way round.
            ShopConfig.setPrivateCloud(!ShopConfig.isPrivateCloud());
            String name = ShopConfig.isPrivateCloud() ? "私有云" : "公有云";
            serverText.setText("当前: " + name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void setListener() {
        // Only these four rows take clicks; the info block and the text views react to nothing.
        super.setListener();
        webLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        joinLayout.setOnClickListener(this);
        changeServerLayout.setOnClickListener(this);
    }

    private void sendFeedbackEmail() {
        Uri uri = Uri.parse("mailto:" + getString(R.string.settings_email));
        // The CC extra is an array holding one empty string; the recipient comes only from the
        // mailto URI built from the settings_email string.
        String[] email = {""};

        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_CC, email); // 抄送人
        intent.putExtra(Intent.EXTRA_SUBJECT, "这是邮件的主题部分");
        intent.putExtra(Intent.EXTRA_TEXT, "这是邮件的正文部分");

        startActivity(Intent.createChooser(intent, "请选择邮件类应用"));
    }

    /**
     * Runs testConnection off the UI thread, then shows a toast once back on it: result 0 shows
     * success, and any other code, such as 3, shows "fail code = 3".
     */
    private class ConnectionCheckTask extends AsyncTask<Void, Void, Integer> {

        /**
         * The activity passed in, used for the session lookup in the background and for the toasts
         * afterwards.
         */
        private Context context;

        public ConnectionCheckTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return doCheck(voids);
        }

        protected Integer doCheck(Void... voids) {
            return SessionManager.getInstance(context).getUserAgent().getService().testConnection();
        }

        @Override
        protected void onPostExecute(Integer result) {
            onCheckResult(result);
        }

        protected void onCheckResult(Integer result) {
            if (result.equals(0)) {
                ToastUtils.show(context, "success");
            } else {
                ToastUtils.show(context, "fail code = " + result);
            }
        }
    }
}
