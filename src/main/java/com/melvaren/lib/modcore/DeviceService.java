/*
 * Looks up this device's settings in the t_profile key/value table through the shared
 * DatabaseService; each call opens a readable handle and closes its cursor before returning.
 */
package com.melvaren.lib.modcore;

import android.database.Cursor;

/**
 * 描述：本机在店里的设备信息. 主收银机的地址见BookInfoService.getMainCashierHost.
 */
public class DeviceService {

    private final DatabaseService databaseService;

    DeviceService(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    /**
     * 店里收银用的无线网络名(t_profile的"device.hotspotName"), 没有时为空串
     */
    public String getHotspotName() {
        try (Cursor cursor = databaseService.getReadableDatabase().query("t_profile", new String[]{"value"},
                "key = ?", new String[]{"device.hotspotName"}, null, null, null)) {
            // A missing row and a NULL value both come back as an empty string, so callers never
            // get null.
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        }
    }
}
