/*
 * Wraps one app-wide SharedPreferences instance in static getters and setters for flags, counters,
 * per-shop settings and serialized records. initPrefs must run first, because every accessor goes
 * through the shared static prefs field, which stays null until then. Simple values go through the
 * private typed get and put helpers, and each put commits with apply. Compound data is flattened
 * into single string keys. Stock-key info and per-shop passwords are stored as delimited
 * name:value lists, and print templates and the inner printer as fastjson text. readString returns
 * an empty string for a missing key, so callers only test for emptiness.
 */
package com.melvaren.app.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.app.application.model.KeyManageInfo;
import com.melvaren.app.bean.TemplateBean;
import com.melvaren.app.helper.FeatureHelper;
import com.melvaren.app.util.DateFormats;
import com.melvaren.lib.modcore.model.PrinterInfo;
import com.melvaren.useragent.bean.PrintTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：app内部SharedPreference
 */
public class AppPreferences {

    /**
     * Shared by every accessor and null until initPrefs is called, so any read, write or listener
     * registration before that throws a NullPointerException.
     */
    private static SharedPreferences prefs;

    /**
     * 初始化Preference
     */
    public static void initPrefs(Context context) {
        // Only the first call creates the instance; later calls, even with another Context, keep
        // the existing one.
        if (null == prefs) {
            prefs = context.getSharedPreferences("jinchuhuo", Context.MODE_PRIVATE);
        }
    }

    /**
     * Works only after initPrefs; the listener is told about changes to any key in this file,
     * including the per-shop keys from getMainPageTypeKey and getStoreBgKey.
     */
    public static void registerPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    private static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    private static void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after a put already sees the new value.
        editor.apply();
    }

    private static boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    private static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private static int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    private static void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * 设置是否第一次进入应用
     */
    public static void setFirstComing(boolean isFirstComing) {
        putBoolean("is_first_coming", isFirstComing);
    }

    /**
     * 获取是否使用外卖
     *
     * @return true 使用外卖， false 不使用
     */
    public static boolean isUseTakeout() {
        return getBoolean("useTakeout", false);
    }

    /**
     * 设置是否使用外卖
     */
    public static void setUseTakeout(boolean isUseTakeout) {
        putBoolean("useTakeout", isUseTakeout);
    }

    /**
     * 获取是否快餐模式
     */
    public static boolean isFastFoodMode() {
        return getBoolean("fastFoodMode", true);
    }

    /**
     * 设置是否快餐模式
     */
    public static void setFastFoodMode(boolean isFastFoodMode) {
        putBoolean("fastFoodMode", isFastFoodMode);
    }

    /**
     * 获取是否自动取单号模式
     */
    public static boolean isAutoNumberMode() {
        // Defaults to true when unset.
        return getBoolean("autoNumberMode", true);
    }

    /**
     * 获取下一个单号，每隔一天从100重新开始
     */
    public static int nextAutoNumber() {
        int number;
        // Time is counted in whole seconds as an int, the same unit DateFormats.toDayStart is
        // given and the unit stored in autoNumberTime.
        int timeStamp = (int) (System.currentTimeMillis() / 1000);
        int oldTime = getIntValue("autoNumberTime");
        int elapsed = timeStamp - oldTime;
        // Elapsed time is measured from the stored day start, not from the previous call. Example:
        // on the very first call autoNumberTime is 0, so elapsed is huge, 100 is returned and 101
        // is stored; a second call inside the window returns 101 and stores 102.
        if (elapsed >= 24 * 3600) {
            oldTime = DateFormats.toDayStart(timeStamp);
            putInt("autoNumberTime", oldTime);
            number = 100;
        } else {
            number = getInt("autoNumber", 100);
        }
        // The stored value is always the number the next call will return, unless a reset happens
        // first.
        putInt("autoNumber", number + 1);
        return number;
    }

    /**
     * 获取feedback问题选中项
     */
    public static int getFeedbackProblemSelectPosition() {
        // Returns 0 when nothing has been stored.
        return getIntValue("feedbackProblemSelectPosition");
    }

    /**
     * 设置feedback问题选中项
     */
    public static void setFeedbackProblemSelectPosition(int position) {
        putInt("feedbackProblemSelectPosition", position);
    }

    private static int getIntValue(String key) {
        return getInt(key, 0);
    }

    /**
     * 判断小店是否为打开状态
     *
     * @param shopId 小店ID
     * @return true 打开状态 ，false 关闭状态
     */
    public static boolean isSmallShopOpen(String shopId) {
        // Each shop has its own key, openSmallShop_ followed by the id, and is treated as closed
        // until set.
        return getBoolean("openSmallShop_" + shopId, false);
    }

    /**
     * 设置小店是否为打开状态
     */
    public static void setSmallShopOpen(String shopId, boolean smallShopOpen) {
        putBoolean("openSmallShop_" + shopId, smallShopOpen);
    }

    /**
     * 获取主界面显示类型
     *
     * @param shopId 账套id
     * @return 显示模式
     */
    public static int getMainPageType(String shopId) {
        // Defaults to 1, so isDefaultMainPageType stays false for a shop until 0 is stored
        // explicitly.
        return getInt(getMainPageTypeKey(shopId), 1);
    }

    /**
     * 设置主界面显示类型
     *
     * @param shopId   账套id
     * @param pageType 显示模式
     */
    public static void setMainPageType(String shopId, int pageType) {
        putInt(getMainPageTypeKey(shopId), pageType);
    }

    /**
     * 判断当前主页显示类型是否为0
     *
     * @param shopId 账套id
     */
    public static boolean isDefaultMainPageType(String shopId) {
        return getMainPageType(shopId) == 0;
    }

    /**
     * 获取主页面显示模式key
     *
     * @param shopId 账套id
     * @return 显示模式的key
     */
    public static String getMainPageTypeKey(String shopId) {
        // Single builder of the key used by both getMainPageType and setMainPageType, so changing
        // its text loses values already saved under the old key.
        return "mainPageType_" + shopId;
    }

    /**
     * 获取商品选择模式
     */
    public static boolean isKeyChooseProductMode() {
        return getBoolean("key_choose_product_mode", false);
    }

    /**
     * 设置商品选择模式
     */
    public static void setKeyChooseProductMode(boolean keyChooseProductMode) {
        putBoolean("key_choose_product_mode", keyChooseProductMode);
    }

    /**
     * 获取是否打印开单单据
     *
     * @return true，打印开单单据；false，不打印开单单据
     */
    public static boolean isKeyShipmentCanPrint() {
        // This flag and the two print flags below all default to true when unset.
        return getBoolean("keyShipmentCanPrint", true);
    }

    /**
     * 设置是否打印开单单据
     *
     * @param keyShipmentCanPrint true，打印开单单据；false，不打印开单单据
     */
    public static void setKeyShipmentCanPrint(boolean keyShipmentCanPrint) {
        putBoolean("keyShipmentCanPrint", keyShipmentCanPrint);
    }

    /**
     * 获取是否打印单据明细
     *
     * @return true，打印单据明细；false，不打印单据明细
     */
    public static boolean isKeyManifestDetailCanPrint() {
        return getBoolean("keyManifestDetailCanPrint", true);
    }

    /**
     * 设置是否打印单据明细
     *
     * @param keyManifestDetailCanPrint true，打印单据明细；false，不打印单据明细
     */
    public static void setKeyManifestDetailCanPrint(boolean keyManifestDetailCanPrint) {
        putBoolean("keyManifestDetailCanPrint", keyManifestDetailCanPrint);
    }

    /**
     * 获取是否打印进货单据
     *
     * @return true，打印进货单据；false，不打印进货单据
     */
    public static boolean isKeyPurchaseCanPrint() {
        return getBoolean("keyPurchaseCanPrint", true);
    }

    /**
     * 设置是否打印进货单据
     *
     * @param keyPurchaseCanPrint true，打印进货单据；false，不打印进货单据
     */
    public static void setKeyPurchaseCanPrint(boolean keyPurchaseCanPrint) {
        putBoolean("keyPurchaseCanPrint", keyPurchaseCanPrint);
    }

    /**
     * 获取是否自动连接打印机，true为打开，false为关闭
     *
     * @return boolean
     */
    public static boolean isKeyAutoConnectPrinter() {
        // Unlike the print flags, this one defaults to false.
        return getBoolean("keyAutoConnectPrinter", false);
    }

    /**
     * 设置是否自动连接打印机
     */
    public static void setKeyAutoConnectPrinter(boolean autoConnect) {
        putBoolean("keyAutoConnectPrinter", autoConnect);
    }

    /**
     * 移除商品备货量管理信息
     */
    public static void removeKeyManageInfo(String productId) {
        // Rewrites the whole stored string, so entries that getKeyManageInfo could not parse are
        // dropped too, even when productId was not present.
        Map<String, KeyManageInfo> keyManageInfoMap = getKeyManageInfo();
        keyManageInfoMap.remove(productId);
        saveKeyManageInfo(keyManageInfoMap);
    }

    /**
     * 保存商品备货量管理信息
     */
    private static void saveKeyManageInfo(Map<String, KeyManageInfo> keyManageInfoMap) {
        // Entries are written as productId:stockKey:stockQuantity joined by ';', in HashMap order.
        // Example: id A1 with stockKey 0 and quantity 200f becomes A1:0:200.0, because appending a
        // float prints a decimal part. Product ids must not contain ':' or ';', since
        // getKeyManageInfo splits on both.
        StringBuilder buffer = new StringBuilder();
        for (Map.Entry<String, KeyManageInfo> entry : keyManageInfoMap.entrySet()) {
            String productId = entry.getKey();
            KeyManageInfo keyManageInfo = entry.getValue();
            int stockKey = keyManageInfo.getStockKey();
            float stockQuantity = keyManageInfo.getStockQuantity();

            buffer.append(productId).append(":").append(stockKey)
                    .append(":").append(stockQuantity).append(";");
        }
        // An empty map skips this and stores an empty string, which reads back as an empty map.
        if (buffer.length() > 0) {
            buffer.deleteCharAt(buffer.length() - 1);// 删除最后一个 ;
        }
        putString("key_manage_info", buffer.toString());
    }

    /**
     * 获取商品备货量管理信息
     */
    private static Map<String, KeyManageInfo> getKeyManageInfo() {
        // Returns a new mutable map every time, empty when nothing is stored, so
        // removeKeyManageInfo can edit it and write it back.
        Map<String, KeyManageInfo> result = new HashMap<>();
        String stored = readString("key_manage_info");
        if (!TextUtils.isEmpty(stored)) {
            String[] availableProducts = stored.split(";");
            for (String availableProduct : availableProducts) {
                String[] entry = availableProduct.split(":");// "XSWEF1234:0:200"
                // Parts beyond the third are ignored and shorter entries are skipped, and an entry
                // whose numbers fail to parse is dropped silently. Example: A1:0:200.0;B2:x:5
                // yields only A1. A repeated id keeps its last entry.
                if (entry.length >= 3) {
                    String productId = entry[0];
                    try {
                        int stockKey = Integer.parseInt(entry[1]);
                        float stockQuantity = Float.parseFloat(entry[2]);
                        result.put(productId, new KeyManageInfo(stockKey, stockQuantity));
                    } catch (NumberFormatException ignore) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取最近上传gps的时间
     */
    public static int getLastUploadGPSTime() {
        // Seconds since the epoch as written by setLastUploadGPSTime, or 0 if never set.
        return getInt("lastUploadGPSTime", 0);
    }

    /**
     * 设置最近上传gps的时间
     */
    public static void setLastUploadGPSTime() {
        int timeStamp = (int) (System.currentTimeMillis() / 1000);
        putInt("lastUploadGPSTime", timeStamp);
    }

    /**
     * 保存密码
     */
    public static void saveSafeCenterPassword(String shopName, String password) {
        // Keeps one password per shop name in a single string of name:password entries separated
        // by ';', with an empty shopName stored as guest. Names and passwords must not contain ':'
        // or ';', since saving and reading both split on them.
        StringBuilder buffer = new StringBuilder();

        Map<String, String> infoMap = new HashMap<>();
        String info = readString("safe_center_password");

        if (!TextUtils.isEmpty(info)) {
            String[] infoArr = info.split(";");
            for (String name : infoArr) {
                String[] nameInfoArr = name.split(":");
                // An entry that does not split into exactly two parts is kept under its first part
                // but given the new password. Example: a stored entry a:b:c becomes a mapped to
                // the password being saved.
                if (nameInfoArr.length == 2) {
                    infoMap.put(nameInfoArr[0], nameInfoArr[1]);
                } else {
                    infoMap.put(nameInfoArr[0], password);
                }
            }

            if (TextUtils.isEmpty(shopName)) {
                infoMap.put("guest", password);
            } else {
                infoMap.put(shopName, password);
            }

            for (Map.Entry<String, String> entry : infoMap.entrySet()) {
                String name = entry.getKey();
                String pwd = entry.getValue();
                // This branch leaves a trailing ';', which adds no entry on read because
                // String.split drops trailing empty strings. Example: with shopA:111 stored,
                // saving shopB with 222 gives shopA:111;shopB:222; in HashMap order.
                buffer.append(name).append(":").append(pwd).append(";");
            }
        } else {
            // With nothing stored yet, a single entry is written without a trailing ';'.
            if (TextUtils.isEmpty(shopName)) {
                buffer.append("guest");
            } else {
                buffer.append(shopName);
            }
            buffer.append(":").append(password);
        }

        putString("safe_center_password", buffer.toString());
    }

    /**
     * 获取打印机模板内容
     *
     * @param shopId     账套id
     * @param templateId 模板id
     * @return 打印模板内容
     */
    public static PrintTemplate getPrintTemplate(String shopId, int templateId) {
        // Must match the key format written by savePrintTemplates; a missing key or JSON that
        // fails to parse into PrintTemplate gives null.
        String templateKey = "printerTemplate_" + shopId + "_" + templateId;
        String template = readString(templateKey);
        PrintTemplate result = null;

        if (!TextUtils.isEmpty(template)) {
            try {
                result = JSON.parseObject(template, PrintTemplate.class);
            } catch (Exception ignore) {
            }
        }

        return result;
    }

    /**
     * 获取密码
     *
     * @param shopName 账套名称
     * @return 密码字符串
     */
    public static String getSafeCenterPassword(String shopName) {
        String info = readString("safe_center_password");
        if (!TextUtils.isEmpty(info)) {
            String[] infoArr = info.split(";");
            for (String name : infoArr) {
                String[] nameInfoArr = name.split(":");
                // An empty name is looked up as "guest", as on save. Entries without exactly two
                // parts are skipped. Returns null when no entry matches.
                if (nameInfoArr.length == 2 && nameInfoArr[0].equals(TextUtils.isEmpty(shopName) ? "guest" : shopName)) {
                    return nameInfoArr[1];
                }
            }
        }
        return null;
    }

    /**
     * 保存打印模板的内容
     *
     * @param printTemplateList 打印模板内容
     * @param shopId            账套id
     */
    public static void savePrintTemplates(List<PrintTemplate> printTemplateList, String shopId) {
        List<TemplateBean> types = new ArrayList<>();

        for (PrintTemplate printTemplate : printTemplateList) {
            // Each template overwrites its own key; templates stored earlier but absent from this
            // list keep their old keys and stay readable through getPrintTemplate.
            String template = "printerTemplate_" + shopId + "_" + printTemplate.id;
            String typeInfo = JSONObject.toJSONString(printTemplate);
            putString(template, typeInfo);

            TemplateBean templateType = new TemplateBean();
            templateType.id = printTemplate.id;
            templateType.name = printTemplate.typeName;
            if (!types.contains(templateType)) {
                types.add(templateType);
            }
        }

        // The type list holds the distinct types, as TemplateBean's equals decides. With no
        // templates the previously stored list is kept. The list is one key shared by all shops.
        if (!types.isEmpty()) {
            String typeString = JSONArray.toJSONString(types);
            putString("printerTemplateType", typeString);
        }
    }

    /**
     * 获取打印模板数据
     *
     * @return types
     */
    public static List<TemplateBean> getPrinterTemplateTypes() {
        // Never returns null: a missing key or a null parse result gives a new empty list.
        List<TemplateBean> result = null;
        String json = readString("printerTemplateType");
        if (!TextUtils.isEmpty(json)) {
            result = JSON.parseArray(json, TemplateBean.class);
        }

        if (result == null) {
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * 保存打印模板版本号
     *
     * @param version 版本号
     */
    public static void setPrinterTemplateVersion(String shopId, int version) {
        putInt("printerTemplateVersion1_" + shopId, version);
    }

    /**
     * 获取打印模板版本号
     *
     * @return 版本号
     */
    public static int getPrinterTemplateVersion(String shopId) {
        // Returns -1 when no version has been stored for the shop.
        return getInt("printerTemplateVersion1_" + shopId, -1);
    }

    public static void setPlaySwitchStoreSound(boolean play) {
        putBoolean("playSwitchStoreSound", play);
    }

    public static boolean isPlaySwitchStoreSound() {
        // Defaults to true when unset.
        return getBoolean("playSwitchStoreSound", true);
    }

    public static void setStoreBg(String shopId, int position) {
        putInt(getStoreBgKey(shopId), position);
    }

    public static int getStoreBg(String shopId) {
        // Defaults to position 0 when the shop has no stored value.
        return getInt(getStoreBgKey(shopId), 0);
    }

    public static String getStoreBgKey(String shopId) {
        return "store_bg_" + shopId;
    }

    public static void setInnerPrinter(PrinterInfo info) {
        // Stored as fastjson text; getInnerPrinter parses it back and returns null when the key is
        // missing or empty.
        putString("innerPrinter", JSON.toJSONString(info));
    }

    public static PrinterInfo getInnerPrinter() {
        PrinterInfo info = null;
        String json = readString("innerPrinter");
        if (!TextUtils.isEmpty(json)) {
            info = JSON.parseObject(json, PrinterInfo.class);
        }
        return info;
    }

    public static int getPreserveMonth(String shopId) {
        // The default is chosen at read time: 3, or 0 when FeatureHelper.isCatering is true, so
        // FeatureHelper must already be initialised. A stored value always wins over either
        // default.
        int defaultMonth = 3;
        if (FeatureHelper.isCatering()) {
            defaultMonth = 0;
        }

        // The key text, including preserveMontho-, must stay identical in setPreserveMonth, or
        // saved values are no longer found.
        String key = "preserveMontho-" + shopId;
        return getInt(key, defaultMonth);
    }

    public static void setPreserveMonth(String shopId, int month) {
        String key = "preserveMontho-" + shopId;
        putInt(key, month);
    }

    private static String readString(String key) {
        // The empty-string default lets callers treat a missing key and an empty stored value
        // alike with TextUtils.isEmpty.
        return getString(key, "");
    }

    public static void setLastCheckUpdateTime() {
        // Stored in whole seconds as an int, read back with a default of 0.
        putInt("lastCheckUpdateTime", (int) (System.currentTimeMillis() / 1000));
    }

    public static int getLastCheckUpdateTime() {
        return getInt("lastCheckUpdateTime", 0);
    }

}
