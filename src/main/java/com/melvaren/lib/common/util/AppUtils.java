/*
 * Reads this app's version name from the package manager.
 */
package com.melvaren.lib.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 描述：本app的安装信息
 */
public class AppUtils {

    /**
     * 版本名, 读不到时为null
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 ask only for basic package info, which already includes versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
