/*
 * Sets up process-wide services when the application starts. attachBaseContext installs MultiDex,
 * and onCreate then initialises ServiceManager in every process but stops there unless this is the
 * main process. In the main process it derives a channel id and sets up crash reporting,
 * preferences, shop configuration, feature flags, presenter binding and analytics, in that order.
 * It then registers a local receiver for account-book push results, an optional push registration
 * and activity lifecycle callbacks. The feature checks later in onCreate rely on
 * FeatureHelper.init having already run with the channel id.
 */
package com.melvaren.app.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.c.a.a.b;
import com.c.a.a.g;
import com.melvaren.app.catering.R;
import com.melvaren.app.config.AppConfig;
import com.melvaren.app.helper.AccountBookSyncHelper;
import com.melvaren.app.helper.FeatureHelper;
import com.melvaren.app.presenter.PresenterBinder;
import com.melvaren.app.presenter.impl.PresenterFactory;
import com.melvaren.lib.common.analytics.Analytics;
import com.melvaren.lib.common.analytics.LogConfig;
import com.melvaren.lib.common.util.DeviceUtils;
import com.melvaren.lib.common.util.NetworkUtils;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.ServiceManager;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.config.AppKeyConfig;
import com.melvaren.useragent.config.ShopConfig;
import com.tencent.bugly.crashreport.CrashReport;
import com.xiaomi.mipush.sdk.MiPushClient;

public class MMRApplication extends BaseApplication {


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded during the rest of startup; super must attach the base context first.
        MultiDex.install(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化 服务化
        ServiceManager.init(this);

        // Everything below runs only in the main process; other processes get ServiceManager and
        // nothing else.
        if (!NetworkUtils.isMainProcess(this)) {
            return;
        }
        ToastUtils.setDebug(false);

        // ///////////////////////////////////////////////////////////////////
        // 获取渠道信息
        // ///////////////////////////////////////////////////////////////////
        b channelInfo = g.a(this);

        // 设备Id
        String deviceId = NetworkUtils.getDeviceId(this);
        // 设备IMEI
        String deviceImei = DeviceUtils.getImei(this);
        // 渠道id
        String channelId = getChannel(channelInfo);
        // APP名字
        String appName = getString(R.string.melvaren_app_name);

        // ///////////////////////////////////////////////////////////////////
        // 配置用户中心数据
        // ///////////////////////////////////////////////////////////////////
        LogConfig.setDebug(false);
        CrashReport.setIsDevelopmentDevice(this, false);
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
        // Crash reports are tagged with the channel id derived above, which getChannel never
        // leaves empty.
        CrashReport.setAppChannel(this, channelId);

        // Must come before any AppPreferences access, since every accessor there needs the
        // instance created here.
        AppPreferences.initPrefs(this);

        ShopConfig.init(deviceId, deviceImei, channelId, appName);
        ShopConfig.setVersionCode(AppConfig.VERSION_CODE.intValue());
        // debug
        ShopConfig.setDebug(AppConfig.DEBUG.booleanValue());
        // app类型
        ShopConfig.setAppType(AppConfig.APP_TYPE.intValue());

        // Initialised before the isRetail and isWholesale checks below and before the push
        // receiver can call FeatureHelper.getInstance.
        FeatureHelper.init(channelId, AppConfig.APP_TYPE.intValue());

        // Any channel id containing the text sale switches the app key, not only an exact match.
        if (channelId.contains("sale")) {
            AppKeyConfig.setAppKey("YOUR_SALE_APP_KEY", 2);
        }

        // ///////////////////////////////////////////////////////////////////
        // 配置页面绑定器
        // ///////////////////////////////////////////////////////////////////
        PresenterBinder.setFactory(new PresenterFactory(this));

        // ///////////////////////////////////////////////////////////////////
        // 配置统计
        // ///////////////////////////////////////////////////////////////////
        String flurryKey = getFlurryKey(channelInfo);
        // getFlurryKey may hand back an empty key after showing a toast; Analytics.init is called
        // with it regardless.
        Analytics.init(this, flurryKey, false);

        // ///////////////////////////////////////////////////////////////////
        // 推送消息
        // ///////////////////////////////////////////////////////////////////
        registerPushReceiver();
        // 小米推送
        if ((FeatureHelper.isRetail() || FeatureHelper.isWholesale()) && !TextUtils.isEmpty("YOUR_XIAOMI_APP_ID") && !TextUtils.isEmpty("YOUR_XIAOMI_APP_KEY")) {
            MiPushClient.registerPush(this, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
        }

        // 注册activity生命周期回调
        registerActivityLifecycleCallbacks(new AppActivityLifecycleCallbacks());
    }

    /**
     * 获取渠道ID
     */
    private String getChannel(b channelInfo) {
        // When the channel info is null or holds an empty channel, the channel falls back to
        // "catering".
        String channel = "catering";
        if (channelInfo != null) {
            String infoChannel = channelInfo.a();
            if (!TextUtils.isEmpty(infoChannel)) {
                channel = infoChannel;
            }
        }
        return channel;
    }

    /**
     * 获取统计的Key
     */
    private String getFlurryKey(b channelInfo) {
        String key;

        // The built-in key is used unless it is empty or contains "xxxxx". Otherwise the key comes
        // from the channel info's extras, except for null channel info or the "catering" channel.
        if (!TextUtils.isEmpty("YOUR_FLURRY_KEY") && !"YOUR_FLURRY_KEY".contains("xxxxx")) {
            key = "YOUR_FLURRY_KEY";
        } else {
            if (channelInfo == null || "catering".equals(channelInfo.a())) {
                key = "";
            } else {
                key = channelInfo.b().get("flurryKey");
            }
            if (TextUtils.isEmpty(key)) {
                ToastUtils.show(this, "key not found");
            }
        }

        return key;
    }

    /**
     * 注册推送广播接收者
     */
    private void registerPushReceiver() {
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app through
        // it reach the receiver, and only the action.pushAllAccountBooks action is listened for.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("action.pushAllAccountBooks".equals(action)) {
                    boolean isLogin = FeatureHelper.getInstance().isLogin();

                    // 已登录时处理推送结果
                    if (isLogin) {
                        UserInfo userInfo = intent.getParcelableExtra("extra.userInfo");
                        // The result is passed on only when the intent carries a logged-in
                        // UserInfo; SessionManager.refresh still runs when the extra is missing or
                        // logged out.
                        if (userInfo != null && userInfo.isLogin()) {
                            boolean result = intent.getBooleanExtra("extra.result", false);
                            String resultDescription = intent.getStringExtra("extra.resultDescription");
                            AccountBookSyncHelper.onPushResult(MMRApplication.this, result, resultDescription);
                        }
                        SessionManager.refresh();
                        // Returning here limits the account-book sync below to the logged-out
                        // case.
                        return;
                    }

                    // 未登录时同步账本
                    AccountBookSyncHelper.syncAccountBooks(MMRApplication.this);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.pushAllAccountBooks");
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

}
