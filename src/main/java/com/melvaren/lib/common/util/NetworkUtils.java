/*
 * Device and connection queries through Android system services: main-process check, ANDROID_ID,
 * connectivity, and the current Wi-Fi name and IPv4 address. Each method turns a missing service
 * or missing value into a default (true, empty string or false) instead of returning null.
 */
package com.melvaren.lib.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;
import android.text.format.Formatter;

import java.util.List;

/**
 * 描述：网络与进程工具
 */
public class NetworkUtils {

    /**
     * 当前进程名与包名相同即为主进程
     */
    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Only the entry for this process's pid decides; the main process is the one named
                // exactly like the package, while extra processes carry a suffix such as
                // ":remote".
                if (info.pid == Process.myPid()) {
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        // If the process list is unavailable or lacks this pid, the process is treated as main.
        return true;
    }

    /**
     * 设备唯一标识
     */
    public static String getDeviceId(Context context) {
        // ANDROID_ID comes from secure settings; null is replaced by "".
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * 是否有可用的网络连接
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only a network reported as connected counts, not one that is still connecting.
        return info != null && info.isConnected();
    }

    /**
     * 当前连接的无线网络名(不带引号); 没有连接无线网络时为空串
     */
    public static String getWifiSsid(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        // Network id -1 means Wi-Fi is not associated, so no SSID is read.
        String ssid = info == null || info.getNetworkId() == -1 ? null : info.getSSID();
        // UNKNOWN_SSID is what the system reports when the name is withheld, so it is treated like
        // no network.
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // The system wraps plain SSIDs in double quotes, e.g. "MyNet" in quotes becomes MyNet.
        return ssid.replace("\"", "");
    }

    /**
     * 本机在无线局域网里的IP地址, 如 192.168.1.5; 没有无线网络时为空串
     */
    public static String getLocalIpAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        // Address 0 means no IP is assigned; formatIpAddress turns the packed int into dotted text
        // such as 192.168.1.5.
        return info == null || info.getIpAddress() == 0 ? "" : Formatter.formatIpAddress(info.getIpAddress());
    }
}
