/*
 * Runs shop catalogue edits (categories, units and SKU types) and a shop-mode switch on the
 * IntentService worker thread, one queued intent at a time. Static start helpers pack an action
 * string and extras into an intent aimed at this service, and onHandleIntent dispatches on that
 * action to one handler. Category and unit handlers first call the remote SmallShopApi with the
 * online session's user id and token. Only if that succeeds do they write the same change to the
 * local service under the session lock and notify a content URI. Every handler ends by putting its
 * outcome into the same intent and sending it through LocalBroadcastManager, so callers listen for
 * the action string they started.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.melvaren.lib.modcore.BookInfoService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Category;
import com.melvaren.lib.modcore.model.SKUType;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.Unit;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.status.ServiceStatusReporter;
import com.melvaren.useragent.bean.smallshop.SmallShopCategory;
import com.melvaren.useragent.bean.smallshop.SmallShopSkuItem;
import com.melvaren.useragent.bean.smallshop.SmallShopSkuType;
import com.melvaren.useragent.bean.smallshop.SmallShopUnit;
import com.melvaren.useragent.api.SmallShopApi;
import com.melvaren.useragent.OnlineSession;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.result.SmallShopResult;

import java.util.ArrayList;

/**
 * Has no instance fields: each request fetches the current session, a new API client and the local
 * services afresh, so nothing carries over from one intent to the next.
 */
public class SmallShopDataService extends IntentService {

    public SmallShopDataService() {
        // IntentService uses this name for its single worker thread, which is why the blocking
        // network calls in the handlers can run here.
        super("SmallShopDataService");
    }

    /**
     * Queues an add and returns at once. The Category travels as a parcelable extra under
     * extra.category, the key handleAddCategory reads back. The outcome comes later as a local
     * broadcast whose action is action.addCategory.
     */
    public static void startAddCategory(Context context, Category category) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction("action.addCategory");
        intent.putExtra("extra.category", category);
        context.startService(intent);
    }

    /**
     * Same extras as startAddCategory. Only the action differs, which routes the intent to
     * handleUpdateCategory.
     */
    public static void startUpdateCategory(Context context, Category category) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction("action.updateCategory");
        intent.putExtra("extra.category", category);
        context.startService(intent);
    }

    /**
     * Delete requests carry only the category UUID string, not the whole Category, because the
     * handler needs nothing else for either the server or the local delete.
     */
    public static void startDeleteCategory(Context context, String categoryUUID) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction("action.deleteCategory");
        intent.putExtra("extra.categoryUUID", categoryUUID);
        context.startService(intent);
    }

    /**
     * The Unit goes under extra.unit. Its name, uuid and decimal digits are what the handler later
     * sends to the server.
     */
    public static void startAddUnit(Context context, Unit unit) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction("action.addUnit");
        intent.putExtra("extra.unit", unit);
        context.startService(intent);
    }

    public static void startUpdateUnit(Context context, Unit unit) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction("action.updateUnit");
        intent.putExtra("extra.unit", unit);
        context.startService(intent);
    }

    /**
     * Only the unit UUID is carried. It is used both as the server id and as the local delete key.
     */
    public static void startDeleteUnit(Context context, String unitUUID) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction("action.deleteUnit");
        intent.putExtra("extra.unitUUID", unitUUID);
        context.startService(intent);
    }

    /**
     * Packs the SKU type and its values as two separate extras. syncSku rejects the request if
     * either is missing, but an empty value list is accepted.
     */
    public static void startAddSku(Context context, SKUType skuType,
                                   ArrayList<SKUValue> skuValueArrayList) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction("action.addSku");
        intent.putExtra("extra.skuType", skuType);
        intent.putParcelableArrayListExtra("extra.skuValue", skuValueArrayList);
        context.startService(intent);
    }

    /**
     * Identical to startAddSku except for the action, which makes onHandleIntent call syncSku with
     * 2 instead of 1.
     */
    public static void startUpdateSku(Context context, SKUType skuType,
                                      ArrayList<SKUValue> skuValueArrayList) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction("action.updateSku");
        intent.putExtra("extra.skuType", skuType);
        intent.putParcelableArrayListExtra("extra.skuValue", skuValueArrayList);
        context.startService(intent);
    }

    public static void startDeleteSku(Context context, String skuTypeUUID) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction("action.deleteSku");
        intent.putExtra("extra.skuTypeUUID", skuTypeUUID);
        context.startService(intent);
    }

    /**
     * The mode is an int extra. handleUpdateShopMode reads it with a default of -1 and rejects any
     * negative value.
     */
    public static void startUpdateShopMode(Context context, int shopMode) {
        Intent intent = new Intent(context, SmallShopDataService.class);
        intent.setAction("action.updateShopMode");
        intent.putExtra("extra.shopMode", shopMode);
        context.startService(intent);
    }

    /**
     * Talks to the server first and updates local data second. If the current session is not an
     * OnlineSession, nothing is sent or stored and the broadcast carries a null result.
     */
    private void handleAddCategory(Intent intent) {
        Category category = intent.getParcelableExtra("extra.category");

        SmallShopResult result = null;
        AppSession appSession = SessionManager.getInstance(this).getCurrentSession();

        if (appSession instanceof OnlineSession) {
            OnlineSession onlineSession = (OnlineSession) appSession;
            String userId = onlineSession.getUserId();
            String accessToken = onlineSession.getUserInfo().getToken();

            SmallShopApi api = new SmallShopApi();
            SmallShopCategory smallShopCategory = new SmallShopCategory();
            // The server copy is linked to the local record by using the category uuid as bindId.
            // The user id doubles as merchantId.
            smallShopCategory.name = category.name;
            smallShopCategory.bindId = category.uuid;
            smallShopCategory.merchantId = userId;
            result = api.addCategory(userId, accessToken, JSON.toJSONString(smallShopCategory));

            ServiceManager serviceManager = onlineSession.getServiceManager();
            // The lock covers only the local write and the notify, not the network call above. The
            // finally block releases it even if the local service throws.
            onlineSession.lock();
            try {
                if (result.success && serviceManager != null) {
                    // A non-zero return from the local service counts as failure. Success is then
                    // switched off on the server's own result object, so the caller sees a failure
                    // even though the server accepted the change.
                    if (serviceManager.getCategoryService().addCategory(category) != 0) {
                        result.success = false;
                        result.message = "添加失败";
                    } else {
                        ContentResolver contentResolver = getContentResolver();
                        Uri uri = ManifestNotifier.CategoryUris.getContentUri(getPackageName());
                        // Passing a null observer notifies every ContentObserver registered on the
                        // category URI, so lists built from it can re-query.
                        contentResolver.notifyChange(uri, null);
                    }
                }
            } finally {
                onlineSession.unlock();
            }
        }

        // The result is added to the original intent, so the broadcast keeps the original action
        // and extras (here extra.category) alongside it.
        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Mirrors handleAddCategory field for field. Only the API method, the local service call and
     * the failure message differ.
     */
    private void handleUpdateCategory(Intent intent) {
        Category category = intent.getParcelableExtra("extra.category");

        SmallShopResult result = null;
        AppSession appSession = SessionManager.getInstance(this).getCurrentSession();

        if (appSession instanceof OnlineSession) {
            OnlineSession onlineSession = (OnlineSession) appSession;
            String userId = onlineSession.getUserId();
            String accessToken = onlineSession.getUserInfo().getToken();

            SmallShopApi api = new SmallShopApi();
            SmallShopCategory smallShopCategory = new SmallShopCategory();
            smallShopCategory.name = category.name;
            smallShopCategory.bindId = category.uuid;
            smallShopCategory.merchantId = userId;
            // Sends the same JSON shape as the add. The server is expected to find the record
            // through bindId, which holds the category uuid.
            result = api.updateCategory(userId, accessToken, JSON.toJSONString(smallShopCategory));

            ServiceManager serviceManager = onlineSession.getServiceManager();
            onlineSession.lock();
            try {
                if (result.success && serviceManager != null) {
                    if (serviceManager.getCategoryService().updateCategory(category) != 0) {
                        result.success = false;
                        result.message = "更新失败";
                    } else {
                        ContentResolver contentResolver = getContentResolver();
                        Uri uri = ManifestNotifier.CategoryUris.getContentUri(getPackageName());
                        contentResolver.notifyChange(uri, null);
                    }
                }
            } finally {
                onlineSession.unlock();
            }
        }

        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Takes the UUID straight from the intent. There is no payload to build, so the server
     * receives only the id.
     */
    private void handleDeleteCategory(Intent intent) {
        String categoryUUID = intent.getStringExtra("extra.categoryUUID");

        SmallShopResult result = null;
        AppSession appSession = SessionManager.getInstance(this).getCurrentSession();

        if (appSession instanceof OnlineSession) {
            OnlineSession onlineSession = (OnlineSession) appSession;
            String userId = onlineSession.getUserId();
            String accessToken = onlineSession.getUserInfo().getToken();

            SmallShopApi api = new SmallShopApi();
            result = api.deleteCategory(userId, accessToken, categoryUUID);

            ServiceManager serviceManager = onlineSession.getServiceManager();
            onlineSession.lock();
            try {
                if (result.success && serviceManager != null) {
                    // The local delete runs only after the server reports success, and it uses the
                    // same UUID.
                    if (serviceManager.getCategoryService().deleteCategory(categoryUUID) != 0) {
                        result.success = false;
                        result.message = "删除失败";
                    } else {
                        ContentResolver contentResolver = getContentResolver();
                        Uri uri = ManifestNotifier.CategoryUris.getContentUri(getPackageName());
                        contentResolver.notifyChange(uri, null);
                    }
                }
            } finally {
                onlineSession.unlock();
            }
        }

        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Same remote-then-local flow as the category handlers, but it works on units and notifies the
     * unit URI.
     */
    private void handleAddUnit(Intent intent) {
        Unit unit = intent.getParcelableExtra("extra.unit");

        SmallShopResult result = null;
        AppSession appSession = SessionManager.getInstance(this).getCurrentSession();

        if (appSession instanceof OnlineSession) {
            OnlineSession onlineSession = (OnlineSession) appSession;
            String userId = onlineSession.getUserId();
            String accessToken = onlineSession.getUserInfo().getToken();

            SmallShopApi api = new SmallShopApi();
            SmallShopUnit shopUnit = new SmallShopUnit();
            shopUnit.name = unit.getName();
            shopUnit.bindId = unit.getUuid();
            // The unit's decimal-digit count is sent as scale. For example, a unit set to 2
            // decimal digits goes out with scale 2.
            shopUnit.scale = unit.getDecimalDigits();
            shopUnit.merchantId = userId;
            result = api.addUnit(userId, accessToken, JSON.toJSONString(shopUnit));

            ServiceManager serviceManager = onlineSession.getServiceManager();
            onlineSession.lock();
            try {
                if (result.success && serviceManager != null) {
                    if (serviceManager.getUnitService().addUnit(unit) != 0) {
                        result.success = false;
                        result.message = "添加失败";
                    } else {
                        ContentResolver contentResolver = getContentResolver();
                        // Units notify ManifestNotifier.UnitUri rather than the category URI, so
                        // only unit observers re-query.
                        Uri uri = ManifestNotifier.UnitUri.getUri(getPackageName());
                        contentResolver.notifyChange(uri, null);
                    }
                }
            } finally {
                onlineSession.unlock();
            }
        }

        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Same payload as handleAddUnit. It calls updateUnit on both the server and the local service.
     */
    private void handleUpdateUnit(Intent intent) {
        Unit unit = intent.getParcelableExtra("extra.unit");

        SmallShopResult result = null;
        AppSession appSession = SessionManager.getInstance(this).getCurrentSession();

        if (appSession instanceof OnlineSession) {
            OnlineSession onlineSession = (OnlineSession) appSession;
            String userId = onlineSession.getUserId();
            String accessToken = onlineSession.getUserInfo().getToken();

            SmallShopApi api = new SmallShopApi();
            SmallShopUnit shopUnit = new SmallShopUnit();
            shopUnit.name = unit.getName();
            shopUnit.bindId = unit.getUuid();
            shopUnit.scale = unit.getDecimalDigits();
            shopUnit.merchantId = userId;
            result = api.updateUnit(userId, accessToken, JSON.toJSONString(shopUnit));

            ServiceManager serviceManager = onlineSession.getServiceManager();
            onlineSession.lock();
            try {
                if (result.success && serviceManager != null) {
                    if (serviceManager.getUnitService().updateUnit(unit) != 0) {
                        result.success = false;
                        result.message = "更新失败";
                    } else {
                        ContentResolver contentResolver = getContentResolver();
                        Uri uri = ManifestNotifier.UnitUri.getUri(getPackageName());
                        contentResolver.notifyChange(uri, null);
                    }
                }
            } finally {
                onlineSession.unlock();
            }
        }

        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends only the unit UUID to the server. The local unit is deleted only after the server
     * succeeds.
     */
    private void handleDeleteUnit(Intent intent) {
        String unitUUID = intent.getStringExtra("extra.unitUUID");

        SmallShopResult result = null;
        AppSession appSession = SessionManager.getInstance(this).getCurrentSession();

        if (appSession instanceof OnlineSession) {
            OnlineSession onlineSession = (OnlineSession) appSession;
            String userId = onlineSession.getUserId();
            String accessToken = onlineSession.getUserInfo().getToken();

            SmallShopApi api = new SmallShopApi();
            result = api.deleteUnit(userId, accessToken, unitUUID);

            ServiceManager serviceManager = onlineSession.getServiceManager();
            onlineSession.lock();
            try {
                if (result.success && serviceManager != null) {
                    if (serviceManager.getUnitService().deleteUnit(unitUUID) != 0) {
                        result.success = false;
                        result.message = "删除失败";
                    } else {
                        ContentResolver contentResolver = getContentResolver();
                        Uri uri = ManifestNotifier.UnitUri.getUri(getPackageName());
                        contentResolver.notifyChange(uri, null);
                    }
                }
            } finally {
                onlineSession.unlock();
            }
        }

        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Serves both SKU add and update. A preMethod of 1 calls addSkuType, and any other value,
     * including the 2 passed by onHandleIntent, calls updateSkuType. Only the server is called
     * here: no local service is written and no content URI is notified.
     */
    private void syncSku(Intent intent, int preMethod) {
        // preMethod == 1 add, otherwise update

        SKUType skuType = intent.getParcelableExtra("extra.skuType");
        ArrayList<SKUValue> skuValueArrayList = intent.getParcelableArrayListExtra("extra.skuValue");

        SmallShopResult result = null;

        // Checked before the session is read. A missing type or value list yields a failure result
        // built locally, so the broadcast always has a non-null result in that case.
        if (skuType == null || skuValueArrayList == null) {
            result = new SmallShopResult();
            result.success = false;
            result.message = "数据错误";
        } else {
            AppSession appSession = SessionManager.getInstance(this).getCurrentSession();

            // A session that is not an OnlineSession leaves result null, and the broadcast then
            // carries a null result.
            if (appSession instanceof OnlineSession) {
                OnlineSession onlineSession = (OnlineSession) appSession;
                String userId = onlineSession.getUserId();
                String accessToken = onlineSession.getUserInfo().getToken();

                SmallShopApi api = new SmallShopApi();

                SmallShopSkuType smallShopSkuType = new SmallShopSkuType();
                smallShopSkuType.bindId = skuType.getSkuTypeUUID();
                smallShopSkuType.merchantId = userId;
                smallShopSkuType.name = skuType.getSkuTypeName();
                // One SmallShopSkuItem is added per SKUValue, in list order. For example, a type
                // with three values produces a three-entry list, and an empty value list sends an
                // empty list.
                smallShopSkuType.specificationValueDTOList = new ArrayList<>();
                for (SKUValue skuValue : skuValueArrayList) {
                    SmallShopSkuItem smallShopSkuItem = new SmallShopSkuItem();
                    smallShopSkuItem.bindId = skuValue.getSkuValueUUID();
                    smallShopSkuItem.merchantId = userId;
                    smallShopSkuItem.name = skuValue.getSkuValue();
                    // Each value points back to its type through the type's UUID, the same id used
                    // as the type's bindId above.
                    smallShopSkuItem.specificationId = skuType.getSkuTypeUUID();
                    smallShopSkuType.specificationValueDTOList.add(smallShopSkuItem);
                }

                if (preMethod == 1) {
                    result = api.addSkuType(userId, accessToken, JSON.toJSONString(smallShopSkuType));
                } else {
                    result = api.updateSkuType(userId, accessToken, JSON.toJSONString(smallShopSkuType));
                }
            }
        }

        // The result goes out on the original intent, so receivers can tell add from update by the
        // action.
        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Only the server is asked to delete. Like syncSku, no local service is touched and no URI is
     * notified.
     */
    private void handleDeleteSku(Intent intent) {
        String skuTypeUUID = intent.getStringExtra("extra.skuTypeUUID");

        SmallShopResult result = null;
        AppSession appSession = SessionManager.getInstance(this).getCurrentSession();
        if (appSession instanceof OnlineSession) {
            OnlineSession onlineSession = (OnlineSession) appSession;
            String userId = onlineSession.getUserId();
            String accessToken = onlineSession.getUserInfo().getToken();

            SmallShopApi api = new SmallShopApi();
            result = api.deleteSkuType(userId, accessToken, skuTypeUUID);
        }

        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Unlike the other handlers, this one works with any current session, not only an
     * OnlineSession, and it touches only the local BookInfoService. It reports a boolean plus a
     * description instead of a SmallShopResult.
     */
    private void handleUpdateShopMode(Intent intent) {
        // A missing extra reads as -1, which fails the check below. Zero and every positive value
        // are accepted.
        int shopMode = intent.getIntExtra("extra.shopMode", -1);

        boolean success = false;
        String errorMessage = "";

        if (shopMode >= 0) {
            AppSession appSession = SessionManager.getInstance(this).getCurrentSession();
            BookInfoService bookInfoService = appSession.getServiceManager().getBookInfoService();

            try {
                appSession.lock();
                // A return of 0 means success. Any other value leaves success false and leads to
                // the failure message below.
                success = bookInfoService.setShopMode(shopMode) == 0;
            } finally {
                appSession.unlock();
            }

            if (success) {
                // Reports status 1 only after a successful write, and before the book-info URI is
                // notified.
                ServiceStatusReporter.report(1);

                ContentResolver contentResolver = getContentResolver();
                Uri uri = ManifestNotifier.BookInfoUri.getUri(getPackageName());
                contentResolver.notifyChange(uri, null);
            } else {
                errorMessage = "店铺模式更新失败";
            }

        } else {
            errorMessage = "参数错误";
        }

        // Receivers read a boolean under result and a string under result.desc. On success the
        // description stays the empty string set above.
        intent.putExtra("result", success);
        intent.putExtra("result.desc", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Compares against the same literal action strings the start helpers set. An action that
        // matches none of them is dropped without a broadcast.
        String action = intent.getAction();
        if (action.equals("action.addCategory")) {
            handleAddCategory(intent);
        } else if (action.equals("action.updateCategory")) {
            handleUpdateCategory(intent);
        } else if (action.equals("action.deleteCategory")) {
            handleDeleteCategory(intent);
        } else if (action.equals("action.addUnit")) {
            handleAddUnit(intent);
        } else if (action.equals("action.updateUnit")) {
            handleUpdateUnit(intent);
        } else if (action.equals("action.deleteUnit")) {
            handleDeleteUnit(intent);
        } else if (action.equals("action.addSku")) {
            // The constant 1 selects the add path inside syncSku.
            syncSku(intent, 1);
        } else if (action.equals("action.updateSku")) {
            // Any value other than 1 selects update, and 2 is the value used here.
            syncSku(intent, 2);
        } else if (action.equals("action.deleteSku")) {
            handleDeleteSku(intent);
        } else if (action.equals("action.updateShopMode")) {
            handleUpdateShopMode(intent);
        }
    }
}
