/*
 * Lists the takeout platforms with their binding status and binds one when an unbound row is
 * clicked. BindingTask does the network work: it optionally binds a platform, then queries which
 * platform codes are bound. On success it replaces the bindings list and refreshes the rows. A
 * reload task runs on every resume and on each local "action.takeoutBind" broadcast. The receiver
 * is registered in initWidget and unregistered in onDestroy, so the two must stay paired.
 */
package com.melvaren.app.ui.binding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import com.melvaren.app.base.BaseListActivity;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.OnlineSession;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.net.takeout.TakeoutApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 外卖平台绑定: 列出美团(1)、饿了么(2)的绑定状态, 点未绑定的平台即绑定; 收到绑定推送时重读
 */
public class BindingListActivity extends BaseListActivity {

    /**
     * Platform code is index + 1, so 美团 is 1 and 饿了么 is 2, matching the codes returned by
     * queryBindings.
     */
    private static final String[] PLATFORMS = {"美团", "饿了么"};

    /**
     * Platform codes currently bound, replaced by each successful query.
     */
    private List<Integer> bindings = new ArrayList<>();

    private final BroadcastReceiver bindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Code 0 only re-queries the bindings, with no bind call.
            new BindingTask(0).execute();
        }
    };

    public static void start(Context context) {
        context.startActivity(new Intent(context, BindingListActivity.class));
    }

    @Override
    protected String getPageId() {
        return "BindingListActivity";
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("外卖绑定");
        LocalBroadcastManager.getInstance(this).registerReceiver(bindReceiver, new IntentFilter("action.takeoutBind"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        new BindingTask(0).execute();
    }

    @Override
    protected List<String> loadRows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < PLATFORMS.length; i++) {
            // The int is boxed to Integer, so contains compares by value against the returned
            // codes.
            rows.add(PLATFORMS[i] + (bindings.contains(i + 1) ? "  已绑定" : "  未绑定"));
        }
        return rows;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on an already bound platform do nothing.
        if (!bindings.contains(position + 1)) {
            new BindingTask(position + 1).execute();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bindReceiver);
        super.onDestroy();
    }

    /**
     * 绑定平台resource(0为不绑定)后读取已绑定的平台
     */
    private class BindingTask extends AsyncTask<Void, Void, List<Integer>> {

        private final int resource;
        /**
         * Kept only when there is no online session, because every other path overwrites it with
         * the server message.
         */
        private String error = "请先登录";

        BindingTask(int resource) {
            this.resource = resource;
        }

        @Override
        protected List<Integer> doInBackground(Void... voids) {
            AppSession session = SessionManager.getInstance(mContext).getCurrentSession();
            if (!(session instanceof OnlineSession)) {
                // Null means not logged in; onPostExecute then shows the default error.
                return null;
            }
            String token = session.getUserInfo().getToken();
            String appKey = ((OnlineSession) session).getAppKey();
            TakeoutApiClient apiClient = new TakeoutApiClient();
            // Short-circuit: code 0 skips the bind, a successful bind leads to the query, and a
            // failed bind gives null without querying.
            List<Integer> result = resource == 0 || apiClient.bind(token, appKey, resource)
                    ? apiClient.queryBindings(token, appKey) : null;
            // Read after both calls, so it holds the message of the last request made.
            error = apiClient.getResponse().getMessage();
            return result;
        }

        @Override
        protected void onPostExecute(List<Integer> result) {
            if (result == null) {
                ToastUtils.show(mContext, error);
                return;
            }
            bindings = result;
            refresh();
            // The success toast appears only for a real bind, not for a plain reload.
            if (resource > 0) {
                ToastUtils.show(mContext, "绑定成功");
            }
        }
    }
}
