/*
 * Reads the phone's IMEI through TelephonyManager, turning each failure into an empty string so
 * callers get a non-null value.
 */
package com.melvaren.lib.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 描述：设备信息
 */
public class DeviceUtils {

    /**
     * 读取IMEI, 没有权限或没有电话模块时为空串
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
