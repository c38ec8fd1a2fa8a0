/*
 * Runs takeout dish operations in the background: shelving dishes onto a takeout platform, putting
 * them off, deleting them, and querying their live prices. The int resource selects the platform.
 * Each static start method packs an action and its extras into an intent. onHandleIntent then
 * dispatches that intent by action to one handler, one intent at a time on the IntentService
 * worker thread. A handler calls TakeoutApiClient only when the network is available and the
 * current session is an OnlineSession. When the call succeeds, shelve, put-off and delete also
 * write the change to the local cuisine content provider. Every handler ends by rebroadcasting the
 * same intent through LocalBroadcastManager with a boolean "extra.result".
 */
package com.melvaren.lib.modservice.service.takeout;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.melvaren.lib.common.util.NetworkUtils;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modservice.util.CuisineValues;
import com.melvaren.lib.modservice.util.DishJsonBuilder;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.OnlineSession;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.bean.takeout.DishesBean;
import com.melvaren.useragent.bean.takeout.SkuItem;
import com.melvaren.useragent.net.takeout.TakeoutApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 菜品相关服务
 */

public class DishService extends IntentService {

    public DishService() {
        // The name passed to IntentService names its worker thread.
        super("DishService");
    }

    /**
     * 上架
     *
     * @param context      context
     * @param resource     上架菜品到哪个应用上
     * @param cuisineList  被上架的菜品列表
     * @param selectedSkus 被上架的菜品中被选中的规格列表
     */
    public static void startShelve(Context context, int resource, ArrayList<Cuisine> cuisineList,
                                   List<SkuItem> selectedSkus) {
        Intent intent = new Intent(context, DishService.class);
        intent.setAction("action.shelve");
        intent.putExtra("extra.resource", resource);
        intent.putParcelableArrayListExtra("extra.cuisineList", cuisineList);
        // The SKU list is copied into an ArrayList because putParcelableArrayListExtra only
        // accepts ArrayList. The same copy is made in startDelete and startQueryDishPrice.
        intent.putParcelableArrayListExtra("extra.skuItemList", new ArrayList<>(selectedSkus));
        context.startService(intent);
    }

    /**
     * 远程下架
     *
     * @param context    context
     * @param dishIdList dishId列表
     */
    public static void startPutOff(Context context, ArrayList<Cuisine> dishIdList, int resource) {
        Intent intent = new Intent(context, DishService.class);
        // Only the bind ID for the given resource of each cuisine is sent to the platform; the
        // cuisines themselves are carried so handlePutOff can update them locally afterwards.
        intent.setAction("action.putOff");
        intent.putParcelableArrayListExtra("extra.dishIdList", dishIdList);
        intent.putExtra("extra.resource", resource);
        context.startService(intent);
    }

    /**
     * 删除
     *
     * @param context    context
     * @param dishIdList dishId列表
     */
    public static void startDelete(Context context, List<Cuisine> dishIdList) {
        Intent intent = new Intent(context, DishService.class);
        intent.setAction("action.delete");
        intent.putParcelableArrayListExtra("extra.dishIdList", new ArrayList<>(dishIdList));
        context.startService(intent);
    }

    /**
     * 获取菜品在外卖平台的实时价格
     *
     * @param context    context
     * @param resource   获取哪个平台菜品的实时价格
     * @param dishIdList dishId列表
     */
    public static void startQueryDishPrice(Context context, int resource, List<String> dishIdList) {
        Intent intent = new Intent(context, DishService.class);
        intent.setAction("action.queryDishPrice");
        intent.putStringArrayListExtra("extra.dishIdList", new ArrayList<>(dishIdList));
        intent.putExtra("extra.resource", resource);
        context.startService(intent);
    }

    /**
     * Removes dishes from platforms 1 and 2 in a single request, then from the local provider. The
     * SparseArray is keyed by platform and holds that platform's bind IDs. For example, a cuisine
     * bound only on platform 1 adds its ID under key 1 and nothing under key 2. Local rows are
     * deleted only when the server reports success.
     */
    private void handleDelete(Intent intent) {
        boolean hasDeleted = false;

        List<Cuisine> itemList = intent.getParcelableArrayListExtra("extra.dishIdList");
        SparseArray<List<String>> array = new SparseArray<>();
        for (Cuisine cuisine : itemList) {
            // 按平台 1、2 收集绑定ID
            addBindId(array, cuisine, 1);
            addBindId(array, cuisine, 2);
        }

        // With no network, or with a session that is not online, hasDeleted stays false. Nothing
        // is removed locally and the broadcast reports false.
        if (NetworkUtils.isNetworkAvailable(this)) {
            AppSession session = SessionManager.getInstance(this).getCurrentSession();
            if (session instanceof OnlineSession) {
                OnlineSession onLineSession = (OnlineSession) session;
                String authToken = onLineSession.getUserInfo().getToken();
                String takeoutAppKey = onLineSession.getAppKey();
                TakeoutApiClient apiClient = new TakeoutApiClient();
                hasDeleted = apiClient.deleteDishes(authToken, takeoutAppKey, array);
            }
        }

        if (hasDeleted) {
            ContentResolver resolver = getContentResolver();
            Uri uri = ManifestNotifier.Products.cuisineUri(getPackageName());
            for (Cuisine cuisine : itemList) {
                // Each local row is addressed by appending the cuisine uuid to the cuisine
                // collection URI. A delete count other than 1 is only left unlogged; the loop
                // carries on.
                Uri entryUri = Uri.withAppendedPath(uri, cuisine.uuid);
                if (resolver.delete(entryUri, null, null) == 1) {
                    Log.d("DishService", "deleteCuisineList: 删除成功");
                }
            }
        }

        // The incoming intent is reused, so receivers get the original action and extras plus the
        // result flag.
        intent.putExtra("extra.result", hasDeleted);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Lazily creates the list for a platform on its first non-empty bind ID. Cuisines with a null
     * or empty ID for that platform are skipped, so a platform with no bound dishes gets no key at
     * all.
     */
    private void addBindId(SparseArray<List<String>> array, Cuisine cuisine, int resource) {
        String bindId = cuisine.takeout.getBindID(resource);
        if (!TextUtils.isEmpty(bindId)) {
            List<String> bindIds = array.get(resource);
            if (bindIds == null) {
                bindIds = new ArrayList<>();
                array.put(resource, bindIds);
            }
            bindIds.add(bindId);
        }
    }

    /**
     * Shelves the given cuisines on one platform. DishJsonBuilder turns the cuisines and the
     * selected SKUs into a single JSON payload. After a successful upload, each cuisine and its
     * matching product items are marked with status 0 for that platform and written back.
     */
    private void handleShelve(Intent intent) {
        int resource = intent.getIntExtra("extra.resource", 0);
        List<Cuisine> itemList = intent.getParcelableArrayListExtra("extra.cuisineList");
        ArrayList<SkuItem> selectedSkuItemList = intent.getParcelableArrayListExtra("extra.skuItemList");

        boolean hasPutOn = false;
        if (NetworkUtils.isNetworkAvailable(this)) {
            AppSession session = SessionManager.getInstance(this).getCurrentSession();
            if (session instanceof OnlineSession) {
                OnlineSession onlineSession = (OnlineSession) session;
                String authToken = onlineSession.getUserInfo().getToken();
                String takeoutAppKey = onlineSession.getAppKey();

                TakeoutApiClient apiClient = new TakeoutApiClient();
                String dishesJson = DishJsonBuilder.build(this, resource, itemList, selectedSkuItemList);
                Log.d("DishService", "dishesJsStr = " + dishesJson);
                hasPutOn = apiClient.shelveDishes(authToken, takeoutAppKey, resource, dishesJson);
            }
        }

        if (hasPutOn) {
            for (Cuisine cuisine : itemList) {
                // Status 0 is written here after shelving, and status 1 in handlePutOff after
                // taking dishes off.
                cuisine.takeout.setStatus(resource, 0);
                // When isSKUHidden is set, SKU matching is skipped and only the cuisine-level
                // status changes.
                if (!cuisine.isSKUHidden) {
                    ProductItem[] productItems = cuisine.productItems;
                    for (SkuItem skuItem : selectedSkuItemList) {
                        for (ProductItem productItem : productItems) {
                            // A product item counts as selected when its bind ID for this platform
                            // equals a selected skuId, ignoring case. The nested loops cost
                            // selected SKUs × product items per cuisine.
                            if (skuItem.skuId.equalsIgnoreCase(productItem.takeout.getBindID(resource))) {
                                productItem.takeout.setStatus(resource, 0);
                            }
                        }
                    }
                }
                Uri uri = ManifestNotifier.Products.cuisineUri(getPackageName());
                ContentValues values = CuisineValues.fromCuisine(cuisine);
                // Each cuisine is written in full through CuisineValues to the collection URI with
                // no selection. A count other than 1 is only left unlogged.
                int result = getContentResolver().update(uri, values, null, null);
                if (result == 1) {
                    Log.d("DishService", "putOn: 更新成功");
                }
            }
        }

        intent.putExtra("extra.result", hasPutOn);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends the platform bind ID of each given cuisine to put them off, then records status 1 for
     * that platform locally.
     */
    private void handlePutOff(Intent intent) {
        List<Cuisine> itemList = intent.getParcelableArrayListExtra("extra.dishIdList");
        int resource = intent.getIntExtra("extra.resource", 0);

        List<String> dishIdList = new ArrayList<>();
        for (Cuisine cuisine : itemList) {
            dishIdList.add(cuisine.takeout.getBindID(resource));
        }

        boolean hasPutOff = false;
        if (NetworkUtils.isNetworkAvailable(this)) {
            AppSession session = SessionManager.getInstance(this).getCurrentSession();
            ServiceManager manager = session.getServiceManager();
            if (session instanceof OnlineSession) {
                OnlineSession onLineSession = (OnlineSession) session;
                String authToken = onLineSession.getUserInfo().getToken();
                String takeoutAppKey = onLineSession.getAppKey();
                TakeoutApiClient apiClient = new TakeoutApiClient();
                hasPutOff = apiClient.putOffDishes(authToken, takeoutAppKey, resource, dishIdList);
            }
            if (hasPutOff) {
                for (Cuisine item : itemList) {
                    // The cuisine is reloaded from the product service by uuid instead of using
                    // the parcelled copy. Status 1 is set on the reloaded cuisine and all its
                    // product items, and the result is written back.
                    Cuisine cuisine = manager.getProductService().getCuisine(item.uuid);
                    cuisine.takeout.setStatus(resource, 1);
                    ProductItem[] productItems = cuisine.productItems;
                    // The productItems array can be null here, and then only the cuisine status is
                    // changed.
                    if (productItems != null) {
                        for (ProductItem productItem : productItems) {
                            productItem.takeout.setStatus(resource, 1);
                        }
                    }
                    ContentResolver resolver = getContentResolver();
                    Uri uri = ManifestNotifier.Products.cuisineUri(getPackageName());
                    resolver.update(uri, CuisineValues.fromCuisine(cuisine), null, null);
                }
            }
        }

        intent.putExtra("extra.result", hasPutOff);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The dish IDs are passed straight to the platform query. Success means the client returned a
     * non-null list. That list is attached as "extra.dishBean" next to the result flag.
     */
    private void handleQueryDishPrice(Intent intent) {
        ArrayList<String> ids = intent.getStringArrayListExtra("extra.dishIdList");
        int resource = intent.getIntExtra("extra.resource", 0);

        boolean querySuccess = false;
        ArrayList<DishesBean> dishBeanList = new ArrayList<DishesBean>();
        if (NetworkUtils.isNetworkAvailable(this)) {
            AppSession session = SessionManager.getInstance(this).getCurrentSession();
            if (session instanceof OnlineSession) {
                OnlineSession onlineSession = (OnlineSession) session;
                String authToken = onlineSession.getUserInfo().getToken();
                String takeoutAppKey = onlineSession.getAppKey();
                TakeoutApiClient apiClient = new TakeoutApiClient();
                dishBeanList = apiClient.queryDishes(authToken, takeoutAppKey, resource, ids);
                // If the session is not online or there is no network, the empty list created
                // above is sent with a false result.
                querySuccess = dishBeanList != null;
            }
        }

        intent.putExtra("extra.result", querySuccess);
        intent.putParcelableArrayListExtra("extra.dishBean", dishBeanList);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Actions are compared ignoring case. An intent with any other action produces no
        // broadcast.
        String action = intent.getAction();
        if ("action.shelve".equalsIgnoreCase(action)) {
            handleShelve(intent);
        } else if ("action.putOff".equalsIgnoreCase(action)) {
            handlePutOff(intent);
        } else if ("action.queryDishPrice".equalsIgnoreCase(action)) {
            handleQueryDishPrice(intent);
        } else if ("action.delete".equalsIgnoreCase(action)) {
            handleDelete(intent);
        }
    }
}
