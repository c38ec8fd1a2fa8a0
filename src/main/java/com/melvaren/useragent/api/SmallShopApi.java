/*
 * Sends shop management requests to the cloud server and turns each reply into a SmallShopResult
 * or a parsed list. Every request except cancelOrder goes through call, which posts key/value
 * pairs to the server URL plus "/smallshop/" plus a path. The reply is kept in the inherited
 * response field, and getLastResult reads that field. So the result always describes the most
 * recent request made on this instance. The list-returning methods decode named arrays from the
 * reply's data JSON with fastjson.
 */
package com.melvaren.useragent.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.common.http.BaseApiClient;
import com.melvaren.lib.common.http.HttpRequest;
import com.melvaren.lib.common.http.HttpResult;
import com.melvaren.useragent.bean.AddressBean;
import com.melvaren.useragent.bean.OpenSmallShopParamBean;
import com.melvaren.useragent.bean.smallshop.SmallShopOrder;
import com.melvaren.useragent.bean.smallshop.SmallShopProductItem;
import com.melvaren.useragent.config.ShopConfig;
import com.melvaren.useragent.result.SmallShopResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：云端小麦铺接口. 参数成对给出(键, 值); 应答的data原样放进结果
 */
public class SmallShopApi extends BaseApiClient {

    /**
     * Reads params as alternating key and value, posts them, then wraps the stored response. The
     * loop stops once no full pair is left, so a trailing unpaired element is never sent; with 7
     * params only indices 0, 2 and 4 become keys and index 6 is dropped. Each key is cast to
     * String, so a non-String in a key slot throws ClassCastException.
     */
    private SmallShopResult call(String path, Object... params) {
        HttpRequest request = newRequest();
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.addParam((String) params[i], params[i + 1]);
        }
        // Stores the reply in the shared field before getLastResult reads it; reversing these
        // steps would report the previous request.
        response = request.post(ShopConfig.getServerUrl() + "/smallshop/" + path);
        return getLastResult();
    }

    /**
     * 上一次调用的结果
     */
    public SmallShopResult getLastResult() {
        // Builds a new object each time from whatever the last request left in response, so two
        // calls after one request give equal but separate results.
        SmallShopResult result = new SmallShopResult();
        result.success = HttpResult.SUCCESS.equals(response.getStatus());
        result.message = response.getMessage();
        result.data = response.getData();
        return result;
    }

    public SmallShopResult addCategory(String userId, String token, String json) {
        // The category JSON is sent as a string and not parsed here; the same applies to the unit
        // and sku methods below.
        return call("category/add", "userId", userId, "token", token, "category", json);
    }

    public SmallShopResult updateCategory(String userId, String token, String json) {
        return call("category/update", "userId", userId, "token", token, "category", json);
    }

    public SmallShopResult deleteCategory(String userId, String token, String uuid) {
        // Deletion identifies the record by its bindId key rather than by the whole JSON, as in
        // deleteUnit and deleteSkuType.
        return call("category/delete", "userId", userId, "token", token, "bindId", uuid);
    }

    public SmallShopResult addUnit(String userId, String token, String json) {
        return call("unit/add", "userId", userId, "token", token, "unit", json);
    }

    public SmallShopResult updateUnit(String userId, String token, String json) {
        return call("unit/update", "userId", userId, "token", token, "unit", json);
    }

    public SmallShopResult deleteUnit(String userId, String token, String uuid) {
        return call("unit/delete", "userId", userId, "token", token, "bindId", uuid);
    }

    public SmallShopResult addSkuType(String userId, String token, String json) {
        return call("sku/add", "userId", userId, "token", token, "sku", json);
    }

    public SmallShopResult updateSkuType(String userId, String token, String json) {
        return call("sku/update", "userId", userId, "token", token, "sku", json);
    }

    public SmallShopResult deleteSkuType(String userId, String token, String uuid) {
        return call("sku/delete", "userId", userId, "token", token, "bindId", uuid);
    }

    /**
     * 成功时data为{qrCode, shopName}; 未开通时失败且data为{opened:false}
     */
    public SmallShopResult getQrCode(String userId, String shopId, String token) {
        return call("qrcode", "userId", userId, "shopId", shopId, "token", token);
    }

    public SmallShopResult openSmallShop(OpenSmallShopParamBean param, String shopId, String userId, String token) {
        // The bean is serialized with fastjson, so its public field names become the keys inside
        // the "shop" parameter.
        return call("open", "shopId", shopId, "userId", userId, "token", token, "shop", JSON.toJSONString(param));
    }

    /**
     * 下一级地区; 失败时为空列表
     */
    public List<AddressBean> getAreaInfo(String parentId, String token) {
        // Returns an empty list rather than null on failure; on success the "areas" array inside
        // data is decoded into AddressBean objects.
        SmallShopResult result = call("area", "parentId", parentId, "token", token);
        List<AddressBean> areas = new ArrayList<>();
        if (result.success) {
            areas.addAll(JSON.parseArray(JSON.parseObject(result.data).getString("areas"), AddressBean.class));
        }
        return areas;
    }

    public SmallShopResult pushBookInfo(String shopId, String userId, String token) {
        return call("bookinfo", "shopId", shopId, "userId", userId, "token", token);
    }

    /**
     * 成功时data为{inventory:[{skuId, inventory, onShelf, ret}]}
     */
    public SmallShopResult shelfProduct(String shopId, String token, String skuListJson) {
        return call("shelf", "shopId", shopId, "token", token, "skuList", skuListJson);
    }

    /**
     * 货架上该商品的SKU; 失败时为null
     */
    public ArrayList<SmallShopProductItem> queryShelfProduct(String shopId, String token, String productId) {
        // The product id is sent under the key "goodsId".
        SmallShopResult result = call("shelf/query", "shopId", shopId, "token", token, "goodsId", productId);
        if (!result.success) {
            return null;
        }
        // The array is copied into an ArrayList because the method's return type is ArrayList,
        // while parseArray returns a List.
        return new ArrayList<>(JSON.parseArray(JSON.parseObject(result.data).getString("items"), SmallShopProductItem.class));
    }

    public SmallShopResult deliverOrder(String token, String orderId, String expressCompany, String expressNo) {
        return call("order/deliver", "token", token, "orderId", orderId, "deliveryCompany", expressCompany,
                "deliveryNo", expressNo);
    }

    /**
     * 取走新订单; 失败时为null
     */
    public List<SmallShopOrder> pullOrders(String shopId, String token) {
        SmallShopResult result = call("order/pull", "shopId", shopId, "token", token);
        if (!result.success) {
            // Null marks failure here, so an empty list means the pull succeeded with no orders.
            return null;
        }
        JSONObject data = JSON.parseObject(result.data);
        // The parsed list is returned as fastjson built it, with no copy.
        return JSON.parseArray(data.getString("orders"), SmallShopOrder.class);
    }

    public SmallShopResult reportOrderFailure(String token, String orderId, String message) {
        return call("order/fail", "token", token, "orderId", orderId, "message", message);
    }

    /**
     * 撤销小麦铺订单, 成功返回空串, 否则返回原因
     */
    public String cancelOrder(String token, String orderId, String reason) {
        // Posts to "/shop/order/cancel" instead of the "/smallshop/" prefix, which is why this
        // does not go through call; it still overwrites the shared response.
        response = newRequest().addParam("token", token).addParam("orderId", orderId).addParam("reason", reason)
                .post(ShopConfig.getServerUrl() + "/shop/order/cancel");
        // Callers tell success apart by an empty string; any failure returns the server's message.
        return HttpResult.SUCCESS.equals(response.getStatus()) ? "" : response.getMessage();
    }
}
