package com.melvaren.app.helper;

import com.melvaren.useragent.AccountSession;
import com.melvaren.useragent.config.ShopConfig;

/**
 * 描述：按渠道和app类型开关功能
 */
public class FeatureHelper {

    public static final int APP_TYPE_RETAIL = 1;
    public static final int APP_TYPE_WHOLESALE = 2;
    public static final int APP_TYPE_CATERING = 3;

    private static final FeatureHelper INSTANCE = new FeatureHelper();

    private static String channel = "";
    private static int appType = APP_TYPE_CATERING;

    public static FeatureHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 渠道名里的 retail / wholesale 优先于构建时的app类型
     */
    public static void init(String channelId, int type) {
        channel = channelId == null ? "" : channelId;
        if (channel.contains("wholesale")) {
            appType = APP_TYPE_WHOLESALE;
        } else if (channel.contains("retail")) {
            appType = APP_TYPE_RETAIL;
        } else {
            appType = type;
        }
    }

    public static boolean isRetail() {
        return appType == APP_TYPE_RETAIL;
    }

    public static boolean isWholesale() {
        return appType == APP_TYPE_WHOLESALE;
    }

    public static boolean isCatering() {
        return appType == APP_TYPE_CATERING;
    }

    /**
     * 调试构建可在关于页切换私有云、公有云
     */
    public static boolean canChangeServer() {
        return ShopConfig.isDebug();
    }

    /**
     * 关于页的官网、微信、招聘信息: 只有本品牌的渠道显示, 本app都显示
     */
    public static boolean isAboutInfoHidden() {
        return false;
    }

    public boolean isLogin() {
        return AccountSession.isLoggedIn();
    }

    /**
     * 第三方平台(网店、外卖平台)的订单并入货单; 没有渠道开通
     */
    public static boolean isThirdPartyShopEnabled() {
        return false;
    }

    public static boolean isThirdPartyOrderEnabled() {
        return false;
    }

    /**
     * 代管(托管账本)功能; 没有渠道开通
     */
    public static boolean isManagedEnabled() {
        return false;
    }

    public static boolean isManagedBound() {
        return false;
    }

    /**
     * 小麦铺按桌台扫码点菜(每张桌台一个二维码): 餐饮版开通
     */
    public static boolean isSmallShopEnabled() {
        return isCatering();
    }

    /**
     * 储值卡余额收款的现金账户; 没有渠道开通
     */
    public static boolean isBalanceCardEnabled() {
        return false;
    }
}
