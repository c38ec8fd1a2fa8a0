/*
 * Runs the small-shop operations on the IntentService worker thread. Each static start method
 * packs an action and its extras into an Intent, onHandleIntent dispatches it to one handler, and
 * the handler usually puts its outcome under the "result" extra and rebroadcasts that same Intent
 * through LocalBroadcastManager. Handlers take the user id, shop id and token from the current
 * session only when it is an OnlineSession, and local data changes are bracketed by
 * beginWrite/endWrite (reads by beginRead/endRead), with the end call in a finally block. Shelving
 * in inventory mode 0 mirrors the returned stock into local transfer manifests and sends a
 * compensating shelf request if they fail. Pulling orders turns remote orders into manifests:
 * unpaid orders go through table opening and paid orders are saved directly.
 */
package com.melvaren.lib.modservice.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.lib.common.util.NetworkUtils;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.AccountService;
import com.melvaren.lib.modcore.DiningTableService;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.cashier.CashierServiceBase;
import com.melvaren.lib.modservice.cashier.TableUsageClient;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.api.CashierApiClient;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.OnlineSession;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.config.ShopConfig;
import com.melvaren.useragent.api.SmallShopApi;
import com.melvaren.useragent.bean.AddressBean;
import com.melvaren.useragent.bean.OpenSmallShopParamBean;
import com.melvaren.useragent.bean.smallshop.SmallShopOrder;
import com.melvaren.useragent.bean.smallshop.SmallShopProductItem;
import com.melvaren.useragent.bean.smallshop.SmallShopSku;
import com.melvaren.useragent.bean.smallshop.SmallShopTransaction;
import com.melvaren.useragent.result.SmallShopResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小麦铺接口类
 */
public class SmallShopService extends IntentService {

    /**
     * The action strings also serve as the broadcast action of the reply, because each handler
     * rebroadcasts the Intent it received with result extras added, so receivers filter on these
     * same values.
     */
    private static final String ACTION_GET_QR_CODE = "action.getQrCode";
    private static final String ACTION_GET_AREA_INFO = "action.getAreaInfo";
    private static final String ACTION_OPEN_SMALL_SHOP = "action.openSmallShop";
    private static final String ACTION_PUSH_BOOK_INFO = "action.pushBookInfo";
    private static final String ACTION_SHELF_ON_PRODUCT = "action.shelfOnProduct";
    private static final String ACTION_QUERY_SHELF_PRODUCT = "action.queryShelfProduct";
    private static final String ACTION_DELIVERY_ORDER = "action.deliveryOrder";
    private static final String ACTION_PULL_AND_SAVE_ORDERS = "action.pullAndSaveOrders";

    /**
     * Extra keys for the inputs; PARAM_PULL_MANIFEST_LIST is only ever written, by
     * handlePullAndSaveOrders, to return the manifests it saved.
     */
    private static final String PARAM_PARENT_ID = "extra.parentId";
    private static final String PARAM_AREA_TYPE = "extra.areaType";
    private static final String PARAM_OPEN_SHOP = "extra.openShopParam";
    private static final String PARAM_SHELF_SKU_LIST = "extra.shelfSkuList";
    private static final String PARAM_SHELF_PRODUCT_ID = "extra.shelfProductId";
    private static final String PARAM_SHELF_PRODUCT = "extra.shelfProduct";
    private static final String PARAM_MANIFEST = "extra.manifest";
    private static final String PARAM_PULL_MANIFEST_LIST = "extra.pullManifestList";

    /**
     * The value type under this key depends on the action: a SmallShopResult, an ArrayList of
     * AddressBean or SmallShopProductItem, or a boolean for order pulling.
     */
    private static final String RESULT = "result";

    /**
     * IntentService uses this string to name its single worker thread, so intents queued by the
     * start methods are handled one at a time, in order.
     */
    public SmallShopService() {
        super("SmallShopService");
    }

    /**
     * 发起小麦铺获取注册二维码
     *
     * @param context 上下文
     */
    public static void startGetQrCode(Context context) {

        // No extras are needed because the handler reads the user id, shop id and token from the
        // session when the intent runs, not when it is queued.
        Intent intent = new Intent(context, SmallShopService.class);
        intent.setAction(ACTION_GET_QR_CODE);
        context.startService(intent);
    }

    /**
     * 发起小麦铺订单发货
     *
     * @param context  上下文
     * @param manifest 订单
     */
    public static void startDeliveryOrder(Context context, Manifest manifest) {

        // The manifest travels as a Parcelable; the handler uses its id, expressCompany,
        // expressNumber and thirdPartOrderId.
        Intent intent = new Intent(context, SmallShopService.class);
        intent.setAction(ACTION_DELIVERY_ORDER);
        intent.putExtra(PARAM_MANIFEST, manifest);
        context.startService(intent);
    }

    /**
     * 发起开通小麦铺
     *
     * @param context         上下文
     * @param openSmallShopParamBean 开店时的信息参数
     */
    public static void startOpenSmallShop(Context context, OpenSmallShopParamBean openSmallShopParamBean) {

        Intent intent = new Intent(context, SmallShopService.class);
        intent.setAction(ACTION_OPEN_SMALL_SHOP);
        intent.putExtra(PARAM_OPEN_SHOP, openSmallShopParamBean);
        context.startService(intent);
    }

    /**
     * 发起查询小麦铺货架商品
     *
     * @param context           上下文
     * @param smallShopProductId 小麦铺商品id
     */
    public static void startQueryShelfProduct(Context context, String smallShopProductId) {

        // The id is sent unchanged to queryShelfProduct, and the reply carries a list of
        // SmallShopProductItem or null.
        Intent intent = new Intent(context, SmallShopService.class);
        intent.setAction(ACTION_QUERY_SHELF_PRODUCT);
        intent.putExtra(PARAM_SHELF_PRODUCT_ID, smallShopProductId);
        context.startService(intent);
    }

    /**
     * 发起获取地址信息
     *
     * @param context  上下文
     * @param parentId 父ID
     * @param areaType 地址分类
     */
    public static void startGetAreaInfo(Context context, String parentId, int areaType) {

        Intent intent = new Intent(context, SmallShopService.class);
        intent.setAction(ACTION_GET_AREA_INFO);
        intent.putExtra(PARAM_PARENT_ID, parentId);
        intent.putExtra(PARAM_AREA_TYPE, areaType);
        context.startService(intent);
    }

    /**
     * 发起商品上架
     *
     * @param context 上下文
     * @param skuList sku列表
     * @param product 原商品
     */
    public static void startShelfOnProduct(Context context, String skuList, Product product) {

        // skuList is the JSON array text sent to the remote shelf call and later parsed with
        // fastjson into SmallShopSku; product must carry the productItems whose itemId values
        // match the returned skuId strings.
        Intent intent = new Intent(context, SmallShopService.class);
        intent.setAction(ACTION_SHELF_ON_PRODUCT);
        intent.putExtra(PARAM_SHELF_SKU_LIST, skuList);
        intent.putExtra(PARAM_SHELF_PRODUCT, product);
        context.startService(intent);
    }

    /**
     * 推送账本信息
     *
     * @param context 上下文
     */
    public static void startPushBookInfo(Context context) {

        Intent intent = new Intent(context, SmallShopService.class);
        intent.setAction(ACTION_PUSH_BOOK_INFO);
        context.startService(intent);
    }

    /**
     * 获取并保存小麦铺订单
     *
     * @param context 上下文
     */
    public static void startPullAndSaveOrders(Context context) {

        Intent intent = new Intent(context, SmallShopService.class);
        intent.setAction(ACTION_PULL_AND_SAVE_ORDERS);
        context.startService(intent);
    }

    /**
     * Dispatches on the action string; an action matching none of the constants is dropped without
     * any broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();

        if (action.equals(ACTION_GET_QR_CODE)) {
            handleGetQrCode(intent);
        } else if (action.equals(ACTION_GET_AREA_INFO)) {
            handleGetAreaInfo(intent);
        } else if (action.equals(ACTION_OPEN_SMALL_SHOP)) {
            handleOpenSmallShop(intent);
        } else if (action.equals(ACTION_PUSH_BOOK_INFO)) {
            handlePushBookInfo(intent);
        } else if (action.equals(ACTION_SHELF_ON_PRODUCT)) {
            handleShelfOnProduct(intent);
        } else if (action.equals(ACTION_QUERY_SHELF_PRODUCT)) {
            handleQueryShelfProduct(intent);
        } else if (action.equals(ACTION_DELIVERY_ORDER)) {
            handleDeliveryOrder(intent);
        } else if (ACTION_PULL_AND_SAVE_ORDERS.equals(action)) {
            handlePullAndSaveOrders(intent);
        }
    }

    /**
     * 处理小麦铺获取注册二维码
     *
     * @param intent 要执行的action
     */
    private void handleGetQrCode(Intent intent) {

        // Stays null when the current session is not an OnlineSession, so receivers must accept a
        // null result.
        SmallShopResult res = null;

        AppSession appSession = SessionManager.getInstance(this).getCurrentSession();

        if (appSession instanceof OnlineSession) {

            OnlineSession onlineSession = (OnlineSession) appSession;

            String userID = onlineSession.getUserInfo().getUserId();
            String shopID = onlineSession.getShopId();
            String token = onlineSession.getUserInfo().getToken();

            SmallShopApi smallShopApi = new SmallShopApi();
            // The remote QR-code request runs before the write lock is taken; the lock only covers
            // creation of the local shop warehouse.
            res = smallShopApi.getQrCode(userID, shopID, token);

            ServiceManager serviceManager = onlineSession.getServiceManager();
            onlineSession.beginWrite();

            try {

                // The warehouse is created only after the remote call succeeds; a nonzero status
                // turns the remote success into a failure with a retry message, so the UI never
                // reports success without a local warehouse.
                if (res.success && serviceManager != null) {
                    int stat = serviceManager.getWarehouseService().createShopWarehouse();

                    if (stat != 0) {
                        res.success = false;
                        res.message = "创建小麦铺仓库失败，请重新操作";
                    }
                }

            } finally {
                onlineSession.endWrite();
            }
        }

        intent.putExtra(RESULT, res);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 处理开通小麦铺
     *
     * @param intent 要执行的action
     */
    private void handleOpenSmallShop(Intent intent) {

        SmallShopResult res = null;

        AppSession appSession = SessionManager.getInstance(this).getCurrentSession();

        if (appSession instanceof OnlineSession) {

            OnlineSession onlineSession = (OnlineSession) appSession;

            String shopID = onlineSession.getShopId();
            String userID = onlineSession.getUserInfo().getUserId();
            String token = onlineSession.getUserInfo().getToken();
            OpenSmallShopParamBean param = intent.getParcelableExtra(PARAM_OPEN_SHOP);

            SmallShopApi smallShopApi = new SmallShopApi();
            // The parameter bean from the caller is sent with the session's shop id, user id and
            // token; after a remote success the shop warehouse is created under the write lock.
            res = smallShopApi.openSmallShop(param, shopID, userID, token);

            ServiceManager serviceManager = onlineSession.getServiceManager();
            onlineSession.beginWrite();

            try {

                if (res.success && serviceManager != null) {
                    serviceManager.getWarehouseService().createShopWarehouse();
                }

            } finally {
                onlineSession.endWrite();
            }
        }

        intent.putExtra(RESULT, res);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 处理获取地址信息
     *
     * @param intent 要执行的action
     */
    private void handleGetAreaInfo(Intent intent) {

        // Starts as an empty list rather than null, so without an online session receivers get an
        // empty list.
        ArrayList<AddressBean> res = new ArrayList<>();

        String parentId = intent.getStringExtra(PARAM_PARENT_ID);

        AppSession appSession = SessionManager.getInstance(this).getCurrentSession();

        if (appSession instanceof OnlineSession) {

            OnlineSession onlineSession = (OnlineSession) appSession;

            String token = onlineSession.getUserInfo().getToken();
            // Only parentId and the token reach the remote area query; the returned entries are
            // copied into the ArrayList that the Parcelable extra requires.
            List<AddressBean> areaList = new SmallShopApi().getAreaInfo(parentId, token);
            res.addAll(areaList);
        }

        intent.putParcelableArrayListExtra(RESULT, res);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 处理推送账本信息
     *
     * @param intent 要执行的action
     */
    private void handlePushBookInfo(Intent intent) {

        SmallShopResult res = null;

        AppSession appSession = SessionManager.getInstance(this).getCurrentSession();

        if (appSession instanceof OnlineSession) {

            OnlineSession onlineSession = (OnlineSession) appSession;

            String shopID = onlineSession.getShopId();
            String userId = onlineSession.getUserInfo().getUserId();
            String token = onlineSession.getUserInfo().getToken();

            // 记录修改的ShopID
            onlineSession.recordShopId(shopID);

            SmallShopApi smallShopApi = new SmallShopApi();
            // The shop id is recorded on the session before the remote push, so it is recorded
            // even when the push fails.
            res = smallShopApi.pushBookInfo(shopID, userId, token);
        }

        intent.putExtra(RESULT, res);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 处理商品上架
     *
     * @param intent 要执行的action
     */
    private void handleShelfOnProduct(Intent intent) {

        SmallShopResult res = null;

        AppSession appSession = SessionManager.getInstance(this).getCurrentSession();

        if (appSession instanceof OnlineSession) {

            OnlineSession onlineSession = (OnlineSession) appSession;

            String shopID = onlineSession.getShopId();
            String token = onlineSession.getUserInfo().getToken();

            // 记录修改的ShopID
            onlineSession.recordShopId(shopID);

            String skuListStr = intent.getStringExtra(PARAM_SHELF_SKU_LIST);
            SmallShopApi smallShopApi = new SmallShopApi();
            // The first remote shelf call sends the caller's SKU JSON unchanged; its data field is
            // later parsed for the per-SKU stock that the remote side applied.
            res = smallShopApi.shelfProduct(shopID, token, skuListStr);

            // 库存模式为0时，需要根据上架结果处理本地库存
            if (ShopConfig.getInventoryMode() == 0) {

                // In other inventory modes the remote result is broadcast as it is and no local
                // stock moves.
                res = syncShelfStock(intent, skuListStr, res, onlineSession, shopID, token, smallShopApi);
            }
        }

        intent.putExtra(RESULT, res);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 同步上架库存
     *
     * @param intent        意图
     * @param skuListStr    远程上架的 sku 数组的json描述
     * @param res           远程上架请求结果
     * @param onlineSession 用户身份信息的在线形式
     * @param shopID        店铺ID
     * @param token         身份令牌
     * @param smallShopApi  远程Api
     * @return SmallShopResult 远程上架请求结果(有些情况下会修改结果)
     */
    private SmallShopResult syncShelfStock(Intent intent, String skuListStr, SmallShopResult res,
                                           OnlineSession onlineSession, String shopID, String token,
                                           SmallShopApi smallShopApi) {
        // Mirrors the remote shelf result into local stock: it reads the "inventory" array from
        // res.data, builds one transaction per SKU that has nonzero inventory and ret 0, and
        // splits these into shelve and unshelve transfer manifests. If either transfer fails it
        // rewrites the original request list to undo, sends it again and reports failure. For
        // example, if only the unshelve transfer fails, shelved SKUs are resent with inventory 0
        // and unshelved ones with onShelf 1, and errorCode 10002 picks the message. The write lock
        // covers all of this, including both early returns.
        ServiceManager serviceManager = onlineSession.getServiceManager();
        onlineSession.beginWrite();

        try {
            // 远程上架商品成功的情况
            if (res.success) {

                // Without a service manager nothing local is touched and the remote result is
                // returned unchanged.
                if (serviceManager != null) {

                    Product shelfProduct = intent.getParcelableExtra(PARAM_SHELF_PRODUCT);
                    ManifestService manifestService = serviceManager.getManifestService();

                    try {
                        // 远程返回的 sku 库存列表
                        JSONObject resJson = new JSONObject(res.data);
                        // A missing or empty "inventory" array leaves local stock untouched and
                        // returns the remote result as it is.
                        JSONArray skuArray = resJson.optJSONArray("inventory");

                        if (skuArray != null && skuArray.length() > 0) {
                            final List<Manifest.ManifestTransaction> upTransacts = new ArrayList<>();
                            final List<Manifest.ManifestTransaction> downTransacts = new ArrayList<>();

                            // 依次解析返回的 sku 列表
                            for (int i = 0; i < skuArray.length(); i++) {
                                JSONObject sku = skuArray.getJSONObject(i);
                                // 获取 sku 信息
                                String skuId = sku.optString("skuId", "");
                                // The default of 0 means a SKU entry without an inventory field is
                                // skipped by the filter below.
                                double inventory = sku.optDouble("inventory", 0);
                                // 获得是否上架或下架成功
                                int onShelf = sku.optInt("onShelf", 0);
                                // A missing "ret" defaults to -1 and counts as not synced, so only
                                // an explicit 0 lets the SKU through.
                                boolean isSynced = sku.optInt("ret", -1) == 0;

                                // 只移库返回库存不为0且同步成功的 sku
                                if (inventory == 0 || !isSynced) {
                                    continue;
                                }

                                // 解析商品信息
                                Manifest.ManifestTransaction transaction = new Manifest.ManifestTransaction();
                                // Every transaction points at the same Product; per-SKU unit and
                                // SKU value fields are filled from the matching ProductItem below.
                                transaction.setProduct(shelfProduct);
                                transaction.setProductDiscount(1.0);
                                // The price is the product's sellPrice and the discount of 1.0
                                // leaves it unchanged; the count is the stock the remote side
                                // reported for this SKU.
                                transaction.setProductPrice(shelfProduct.sellPrice);
                                transaction.setProductCount(inventory);
                                // A user id that is not numeric, such as "abc", leaves the
                                // operator ID at 0 rather than aborting the sync.
                                int operatorID = 0;
                                try {
                                    operatorID = Integer.parseInt(onlineSession.getUserInfo().getUserId());
                                } catch (NumberFormatException nfe) {
                                    // ignore
                                }
                                transaction.setOperatorID(operatorID);

                                ProductItem[] productItems = shelfProduct.productItems;
                                // Matching compares itemId as a string against skuId; if no item
                                // matches, the unit and SKU fields of the transaction stay unset.
                                for (ProductItem item : productItems) {
                                    if (String.valueOf(item.itemId).equals(skuId)) {
                                        transaction.setProductUnit(item.unitName);
                                        transaction.setProductUnitUUID(item.unitUUID);
                                        transaction.setSkuValues(item.skuValues);
                                        transaction.setSkuUUIDs(item.skuUUIDs);
                                        break;
                                    }
                                }

                                // Only onShelf == 1 counts as shelved; 0, the default, and any
                                // other value go to the unshelve list.
                                if (onShelf == 1) {
                                    upTransacts.add(transaction);
                                } else {
                                    downTransacts.add(transaction);
                                }
                            }

                            // Both codes start at 0, so a side with no transactions counts as
                            // succeeded in the checks below.
                            int upErrorCode = 0;
                            int downErrorCode = 0;

                            // 商品上架移库
                            if (upTransacts.size() > 0) {
                                Manifest.ManifestTransaction[] manifestTransactions =
                                        upTransacts.toArray(new Manifest.ManifestTransaction[upTransacts.size()]);
                                // 生成移库单
                                upErrorCode = manifestService.createTransferManifest(System.currentTimeMillis() / 1000,
                                        manifestService.generateManifestId(6),
                                        0, 1, manifestTransactions, "小麦铺商品上架移库");
                            }

                            // 商品下架移库
                            if (downTransacts.size() > 0) {
                                Manifest.ManifestTransaction[] manifestTransactions =
                                        downTransacts.toArray(new Manifest.ManifestTransaction[downTransacts.size()]);
                                // 生成移库单
                                downErrorCode = manifestService.createTransferManifest(System.currentTimeMillis() / 1000,
                                        manifestService.generateManifestId(6),
                                        1, 0, manifestTransactions, "小麦铺商品下架移库");
                            }

                            // The compensation request is rebuilt from the original request JSON,
                            // not from the remote reply, so it covers every SKU the caller sent,
                            // including those skipped above.
                            List<SmallShopSku> skuList = com.alibaba.fastjson.JSONArray.parseArray(skuListStr, SmallShopSku.class);
                            if (skuList == null) {
                                // 上架的 sku 列表为空
                                return res;
                            }

                            // The code records which side failed: 10003 both, 10002 only
                            // unshelving, 10001 only shelving; it selects the message after the
                            // resend.
                            int errorCode = 0;
                            // 如果有移库失败, 则更新远程库存
                            if (upErrorCode != 0 || downErrorCode != 0) {
                                // 都移库失败
                                if (upErrorCode != 0 && downErrorCode != 0) {
                                    // Example: a shelved SKU with inventory 5 is resent with -5,
                                    // and an unshelved SKU is resent with onShelf 1.
                                    for (SmallShopSku sku : skuList) {
                                        if (sku.onShelf == 1) {
                                            // 上架sku, sku库存改为负数
                                            sku.inventory = -sku.inventory;
                                        } else {
                                            // 下架sku, 将onShelf置为1
                                            sku.onShelf = 1;
                                        }
                                    }
                                    errorCode = 10003;
                                } else if (upErrorCode == 0) {
                                    // 商品下架移库失败
                                    for (SmallShopSku sku : skuList) {
                                        if (sku.onShelf == 1) {
                                            sku.inventory = 0.0;
                                        } else {
                                            sku.onShelf = 1;
                                        }
                                    }
                                    errorCode = 10002;
                                } else {
                                    // 商品上架移库失败
                                    for (SmallShopSku sku : skuList) {
                                        if (sku.onShelf == 1) {
                                            sku.inventory = -sku.inventory;
                                        } else {
                                            sku.onShelf = 1;
                                            sku.inventory = 0.0;
                                        }
                                    }
                                    errorCode = 10001;
                                }

                                // 再次调用上架接口更新库存
                                res = smallShopApi.shelfProduct(shopID, token,
                                        com.alibaba.fastjson.JSONArray.toJSONString(skuList));
                                // A successful resend still leaves the local move failed, so
                                // success is forced to false and the message from errorCode tells
                                // the user to retry.
                                if (res.success) {

                                    // 本地移库失败, 结果仍按失败返回
                                    res.success = false;

                                    if (errorCode == 10003) {
                                        res.message = "本地商品移库失败，请重新操作";
                                    } else if (errorCode == 10002) {
                                        res.message = "商品下架移库失败，请重新操作";
                                    } else {
                                        res.message = "商品上架移库失败，请重新操作";
                                    }
                                }
                            }
                        }
                    } catch (JSONException je) {
                        // 解析出错 返回修改过的结果, 提醒上架失败, 重新上架
                        List<SmallShopSku> skuList = com.alibaba.fastjson.JSONArray.parseArray(skuListStr, SmallShopSku.class);
                        if (skuList != null) {
                            for (SmallShopSku sku : skuList) {
                                if (sku.onShelf == 1) {
                                    // 上架sku, sku库存改为负数
                                    sku.inventory = -sku.inventory;
                                } else {
                                    // 将onShelf置为1
                                    sku.onShelf = 1;
                                }
                            }

                            res = smallShopApi.shelfProduct(shopID, token,
                                    com.alibaba.fastjson.JSONArray.toJSONString(skuList));

                            if (res.success) {
                                res.success = false;
                                res.message = "本地商品移库失败，请重新操作";
                            }
                        }
                        // Returning from the catch block still runs the outer finally, so endWrite
                        // is called on this path too.
                        return res;
                    }
                }
            }
        } finally {
            onlineSession.endWrite();
        }
        return res;
    }

    /**
     * 处理小麦铺查询货架商品
     *
     * @param intent 要执行的action
     */
    private void handleQueryShelfProduct(Intent intent) {

        // Stays null without an online session, and the null list is placed in the extra as it is.
        ArrayList<SmallShopProductItem> res = null;

        String smallShopProductId = intent.getStringExtra(PARAM_SHELF_PRODUCT_ID);

        AppSession appSession = SessionManager.getInstance(this).getCurrentSession();

        if (appSession instanceof OnlineSession) {

            OnlineSession onlineSession = (OnlineSession) appSession;

            String shopID = onlineSession.getShopId();
            String token = onlineSession.getUserInfo().getToken();

            SmallShopApi smallShopApi = new SmallShopApi();

            res = smallShopApi.queryShelfProduct(shopID, token, smallShopProductId);
        }

        intent.putParcelableArrayListExtra(RESULT, res);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 处理发货
     *
     * @param intent 要执行的action
     */
    private void handleDeliveryOrder(Intent intent) {

        // When the manifest extra is absent, the method returns without broadcasting anything.
        Manifest manifest = intent.getParcelableExtra(PARAM_MANIFEST);

        SmallShopResult res = null;

        if (manifest != null) {

            AppSession appSession = SessionManager.getInstance(this).getCurrentSession();

            if (appSession instanceof OnlineSession) {

                OnlineSession onlineSession = (OnlineSession) appSession;
                ServiceManager serviceManager = onlineSession.getServiceManager();
                onlineSession.beginWrite();

                try {

                    if (serviceManager != null) {

                        ManifestService manifestService = serviceManager.getManifestService();

                        // 状态设置失败则直接回调到页面
                        int stat = manifestService.updateManifestStatus(manifest.id, 4,
                                manifest.expressCompany, manifest.expressNumber);

                        if (stat != 0) {

                            res = new SmallShopResult();
                            res.success = false;
                            res.message = "发货失败,请重试";

                        } else {

                            // 通知小麦铺订单已发货
                            String token = onlineSession.getUserInfo().getToken();
                            String orderId = manifest.thirdPartOrderId;
                            String expressCompany = manifest.expressCompany;
                            String expressNumber = manifest.expressNumber;

                            // The delivery call uses the third-party order id, not the local
                            // manifest id, together with the express company and number stored on
                            // the manifest.
                            res = new SmallShopApi().deliverOrder(token, orderId, expressCompany, expressNumber);

                            // 远程发货失败则将订单状态改回3
                            if (!res.success) {
                                // Status 3 is restored and the express company and number are
                                // blanked, so the local order returns to its earlier state; res
                                // keeps the remote failure.
                                manifestService.updateManifestStatus(manifest.id, 3, "", "");
                            }
                        }
                    }

                } finally {
                    onlineSession.endWrite();
                }
            }

            // res is still null here if the service manager was missing.
            intent.putExtra(RESULT, res);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * 处理拉取小麦铺订单
     *
     * @param intent 要执行的action
     */
    private void handlePullAndSaveOrders(Intent intent) {
        // Becomes true only when at least one paid order is saved; unpaid orders never set it.
        boolean res = false;

        // Without a network the broadcast carries false and no session is consulted.
        if (NetworkUtils.isNetworkAvailable(SmallShopService.this)) {

            AppSession appSession = SessionManager.getInstance(this).getCurrentSession();

            if (appSession instanceof OnlineSession) {

                OnlineSession onlineSession = (OnlineSession) appSession;

                String operatorId;
                BookMember currentOperator = onlineSession.getCurrentMember();
                if (currentOperator == null) {
                    // "0" stands in as the operator when no member is current; buildManifest
                    // parses this string with Integer.parseInt for every line item.
                    operatorId = "0";
                } else {
                    operatorId = currentOperator.userId;
                }

                String shopId = onlineSession.getShopId();
                String token = onlineSession.getUserInfo().getToken();

                SmallShopApi smallShopApi = new SmallShopApi();
                // A null list means the request failed: the message from getLastResult, or a fixed
                // network text when it is empty, is shown as a toast and the method returns
                // without broadcasting; an empty list also returns without broadcasting.
                List<SmallShopOrder> orders = smallShopApi.pullOrders(shopId, token);

                if (orders == null) {

                    String errorMsg = smallShopApi.getLastResult().getErrorMessage();
                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = "网络异常，请检查网络";
                    }

                    ToastUtils.show(SmallShopService.this, errorMsg);
                    return;
                }

                if (orders.size() == 0) {
                    return;
                }

                ServiceManager serviceManager = onlineSession.getServiceManager();
                ManifestService manifestService = serviceManager.getManifestService();
                DiningTableService tableService = serviceManager.getDiningTableService();

                ArrayList<Manifest> pullManifestList = new ArrayList<>();

                for (SmallShopOrder order : orders) {

                    // buildManifest copies the remote fields, and the id and type are then
                    // assigned locally, so the manifest id never comes from the remote order.
                    Manifest manifest = buildManifest(order, operatorId);

                    manifest.id = manifestService.generateManifestId(1);
                    manifest.type = 1;

                    // 桌号为数字型
                    long tableID = Long.parseLong(order.desk);
                    // The desk text is the fallback name; when the table exists locally the name
                    // becomes region plus table, e.g. regionName "Hall" and tableName "5" give
                    // "Hall5".
                    String tableName = order.desk;

                    try {
                        onlineSession.beginRead();
                        DiningTable diningTable = tableService.getDiningTable(tableID);
                        if (diningTable != null) {
                            tableName = diningTable.regionName + diningTable.tableName;
                        }
                    } finally {
                        onlineSession.endRead();
                    }

                    // Both amounts are integer strings in cents, and the difference is divided by
                    // 100, e.g. realAmount 1800 and totalAmount 2000 give 2.0, stored as fee -2.0.
                    int realMoney = Integer.parseInt(order.realAmount);
                    int totalMoney = Integer.parseInt(order.totalAmount);

                    // 有差价的情况
                    double differenceAmount = Math.abs((realMoney - totalMoney) / 100d);
                    // Because the amounts are whole cents the difference is either 0 or at least
                    // 0.01, so the 0.001 threshold only separates zero from nonzero; Math.abs
                    // makes the fee negative whichever amount is larger.
                    if (differenceAmount > 0.001) {

                        manifest.fees = new Fee[1];
                        manifest.fees[0] = new Fee();

                        // 其它收支id
                        manifest.fees[0].accountUUID = "90DDE03F-F1A3-4E19-BD12-1858E8AB7CAC";

                        // 其他收支改为支出 (-fee)
                        manifest.fees[0].amount = -differenceAmount;
                    }

                    // 未支付订单
                    if (order.payType == 0) {

                        manifest.manifestPayMethod = "下单";
                        manifest.hasManifestPayed = false;

                        // Unpaid orders are not added to pullManifestList and do not set res;
                        // table opening and saving happen in submitTableManifest.
                        submitTableManifest(onlineSession, manifestService, shopId, token, manifest, tableID, tableName);

                    } else { // 已支付订单

                        Payment payment = new Payment();
                        // 收入的账户: 现金, 微信、支付宝为线上收款(民生)
                        payment.paymentCode = "1001";
                        // The amount comes from totalAmount, not realAmount, e.g. "2000" gives
                        // 20.0; code "1001" and the cash account stay in place when payType is
                        // neither 11 nor 12, and paymentName is then left unset.
                        payment.amount = (double) Integer.parseInt(order.totalAmount) / 100;

                        // 根据支付方式选择账户
                        String payAccountUUID = manifestService.getCashAccountUUID();
                        String saleAccountUUID = manifestService.getSaleAccountUUID();

                        manifest.setPlateNumber(tableName);
                        AccountService accountService = serviceManager.getAccountService();

                        // 11 微信支付
                        if (order.payType == 11) {
                            manifest.manifestPayMethod = "微信";
                            // The account is created on demand before its UUID is looked up, so
                            // getWeChatAccountUUID can find an account on first use.
                            if (!accountService.hasWeChatAccount()) {
                                accountService.createWeChatAccount("微信民生账户");
                            }
                            manifest.hasManifestPayed = true;
                            payAccountUUID = manifestService.getWeChatAccountUUID();
                            payment.paymentName = "微信";
                            payment.paymentCode = "1002001";

                        } else if (order.payType == 12) {
                            // 12 支付宝
                            manifest.manifestPayMethod = "支付宝";
                            // Same on-demand creation as for WeChat, before getAlipayAccountUUID
                            // is read.
                            if (!accountService.hasAlipayAccount()) {
                                accountService.createAlipayAccount("支付宝民生账户");
                            }
                            manifest.hasManifestPayed = true;
                            payAccountUUID = manifestService.getAlipayAccountUUID();
                            payment.paymentName = "支付宝";
                            payment.paymentCode = "1002001";
                        }

                        // Status 8 replaces the remote status that buildManifest copied into the
                        // manifest.
                        manifest.status = 8;
                        manifest.payments = new Payment[]{payment};

                        try {
                            onlineSession.beginWrite();

                            // The discount and erase amount are the 1.0 and 0.0 set by
                            // buildManifest, and the fees array holds the price-difference fee or
                            // stays unset when there is no difference.
                            int errorCode = manifestService.saveManifest(
                                    manifest, manifest.manifestTransactions,
                                    manifest.discount,
                                    manifest.eraseAmount,
                                    saleAccountUUID,
                                    payAccountUUID,
                                    manifest.fees);

                            if (errorCode == 0) {
                                res = true;
                                pullManifestList.add(manifest);
                            }
                        } finally {
                            onlineSession.endWrite();
                        }
                    }
                }

                // Observers are notified once after all orders are processed, and the saved
                // manifests ride on the broadcast only when at least one was saved.
                if (pullManifestList.size() > 0) {
                    ManifestNotifier.notifyManifestChanged(SmallShopService.this);
                    intent.putParcelableArrayListExtra(PARAM_PULL_MANIFEST_LIST, pullManifestList);
                }
            }
        }

        intent.putExtra(RESULT, res);
        LocalBroadcastManager.getInstance(SmallShopService.this).sendBroadcast(intent);
    }

    /**
     * 用小麦铺的订单数据组装订单对象
     *
     * @param smallShopOrder 小麦铺订单
     * @param operatorId     操作员id
     * @return 订单对象
     */
    private Manifest buildManifest(SmallShopOrder smallShopOrder, String operatorId) {

        // 返回对象
        Manifest res = new Manifest();

        // 第三方订单数据
        res.thirdPartType = 1; // 第三方类型
        res.thirdPartOrderId = smallShopOrder.id; // 订单id
        res.status = smallShopOrder.status; // 状态

        // 基础数据
        res.setDateInSecond(System.currentTimeMillis() / 1000);

        // 收货人信息、抹零及折扣
        res.consigneeAddress = smallShopOrder.address;
        res.consigneeName = smallShopOrder.name;
        res.consigneePhone = smallShopOrder.phone;
        res.setEraseAmount(0.0);
        res.discount = 1.0;

        // 快递信息
        res.expressCompany = smallShopOrder.deliveryCompany;
        res.expressNumber = smallShopOrder.deliveryNo;
        res.setManifestRemark(smallShopOrder.remark);

        // When entries is null or empty, setManifestTransactions is never called, so the manifest
        // keeps whatever default the Manifest class gives it.
        if (smallShopOrder.entries != null && smallShopOrder.entries.size() > 0) {

            final List<Manifest.ManifestTransaction> manifestTransactions = new ArrayList<>();

            for (SmallShopTransaction item : smallShopOrder.entries) {
                Manifest.ManifestTransaction transaction = new Manifest.ManifestTransaction();
                transaction.setProductCategory(item.category); // 商品分类名称
                transaction.setProductCategoryUUID(item.categoryId); // 商品分类id
                transaction.setProductUnit(item.unit); // 商品单位名称
                transaction.setProductUnitUUID(item.unitId); // 商品单位id
                transaction.setUnitDigits(item.unitDigits); // 单位小数位
                transaction.setProductName(item.goods); // 商品名称
                transaction.setProductUUID(item.goodsId); // 商品id
                transaction.setProductCount(item.count); // 商品数量
                transaction.setProductDiscount(1.0); // 商品单品折扣
                // realPrice is in cents; dividing by 100 and rounding HALF_UP to two places turns
                // 1999 into 19.99 and absorbs binary floating-point error.
                BigDecimal price = BigDecimal.valueOf((double) item.realPrice / 100);
                double realPrice = price.setScale(2, RoundingMode.HALF_UP).doubleValue();
                transaction.setProductPrice(realPrice); // 成交金额
                // SKUValue的Uuid以及名称
                transaction.setSkuUUIDs(item.skuValueIds != null
                        ? item.skuValueIds.toArray(new String[0]) : new String[0]);
                if (item.skuValueNames != null) {
                    final List<SKUValue> skuValueList = new ArrayList<>();
                    for (String skuValue : item.skuValueNames) {
                        SKUValue value = new SKUValue();
                        value.setSkuValue(skuValue);
                        skuValueList.add(value);
                    }
                    transaction.setSkuValues(skuValueList.toArray(new SKUValue[0]));
                }
                transaction.setOperatorID(Integer.parseInt(operatorId));
                // Every pulled line item is assigned warehouse 1, and the item remark is kept in
                // property.
                transaction.warehouseID = 1L;
                transaction.property = item.remark;
                manifestTransactions.add(transaction);
            }

            res.setManifestTransactions(manifestTransactions.toArray(new Manifest.ManifestTransaction[0]));
        }

        return res;
    }

    /**
     * 开台并提交桌台订单
     *
     * @param onlineSession  会话
     * @param manifestService 订单服务
     * @param shopId         店铺id
     * @param token          token
     * @param manifest       订单对象
     * @param tableID        桌台ID
     * @param tableName      桌台名称
     */
    private void submitTableManifest(AppSession onlineSession, ManifestService manifestService,
                                     String shopId, String token, Manifest manifest,
                                     long tableID, String tableName) {
        // 1、更新桌台信息
        TableUsage tableUsage = new TableUsage();
        // Opens the table and then saves the order, locally or through the main cashier host. The
        // local CashierServiceBase is used when there is no local IP or the main cashier host
        // string contains this device's IP as a substring; otherwise the TableUsageClient is used
        // and the order goes through CashierApiClient.
        tableUsage.tableID = tableID;
        boolean isOnline = false;
        CashierServiceBase cashierService;
        String cashierId = onlineSession.getServiceManager().getBookInfoService().getMainCashierHost();
        String localIp = NetworkUtils.getLocalIpAddress(this);
        if (TextUtils.isEmpty(localIp)
                || cashierId.contains(localIp)) {
            if (TextUtils.isEmpty(localIp)) {
                ToastUtils.show(SmallShopService.this, "注意，当前处于离线状态");
            }
            cashierService = new CashierServiceBase(onlineSession);
        } else {
            cashierService = new TableUsageClient(onlineSession);
            isOnline = true;
        }
        // 返回的信息是空，则表示更新桌台信息成功
        String openTableMsg = cashierService.openTable(tableUsage);
        boolean openTableIsSuccess = TextUtils.isEmpty(openTableMsg);
        if (!openTableIsSuccess) {
            // 开台失败, 将失败信息回传小麦铺
            new SmallShopApi().reportOrderFailure(token, manifest.thirdPartOrderId, openTableMsg);
            return;
        } else if (!(cashierService instanceof TableUsageClient)) {
            ManifestNotifier.notifyTableChanged(SmallShopService.this);
        }
        // 2、提交订单
        String saleAccountUUID = manifestService.getSaleAccountUUID();
        // Stays -1 unless one of the paths below reports success, so the unlock below runs when
        // the online insert returns a message.
        int errorCode = -1;
        if (isOnline) {
            // The order is pre-inserted on the main cashier host with no extra transactions, the
            // date cast to int seconds, and the table id and name; the same fixed UUID string
            // follows saleAccountUUID here and in the local save.
            String errorMsg = new CashierApiClient().preinsertManifest(cashierId, shopId,
                    manifest, manifest.fees, manifest.manifestTransactions,
                    new Manifest.ManifestTransaction[0],
                    manifest.type, (int) manifest.dateInSecond, manifest.id,
                    manifest.discount, manifest.manifestRemark, manifest.eraseAmount,
                    saleAccountUUID,
                    "F0927FBE-588F-11E6-B31F-01E295731657", tableID, tableName, true);
            if (TextUtils.isEmpty(errorMsg)) {
                errorCode = 0;
            }
        } else {
            try {
                onlineSession.beginWrite();
                // The local path saves the table manifest under the write lock, with the
                // manifest's own transactions, discount, erase amount and fees.
                errorCode = manifestService.saveTableManifest(
                        manifest, manifest.getManifestTransactions(),
                        manifest.discount, manifest.eraseAmount, saleAccountUUID,
                        "F0927FBE-588F-11E6-B31F-01E295731657", tableID, manifest.fees);
            } finally {
                onlineSession.endWrite();
            }
        }

        // On any failure the table opened in step 1 is unlocked under the third-party order id, so
        // a failed order does not leave the table occupied.
        if (errorCode != 0) {
            // 提交失败则解除餐台锁定
            cashierService.unlockTable(tableID, manifest.thirdPartOrderId);
        }
    }
}
