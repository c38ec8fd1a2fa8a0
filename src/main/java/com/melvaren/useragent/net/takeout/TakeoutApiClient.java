/*
 * Sends takeout requests to the cloud server and reduces each reply to a boolean, a list, or null.
 * The private call method posts key/value pairs to the server URL plus "/takeout/" plus a path. It
 * stores the reply in the inherited response field and reports whether the status was success. The
 * query methods then read their data from that same stored reply, so the read must come right
 * after their own call.
 */
package com.melvaren.useragent.net.takeout;

import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.melvaren.lib.common.http.BaseApiClient;
import com.melvaren.lib.common.http.HttpRequest;
import com.melvaren.lib.common.http.HttpResult;
import com.melvaren.useragent.bean.takeout.DishesBean;
import com.melvaren.useragent.config.ShopConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：云端外卖接口(平台 1美团, 2饿了么). 参数成对给出(键, 值)
 */
public class TakeoutApiClient extends BaseApiClient {

    /**
     * Same pairing rule as SmallShopApi.call: keys are cast to String, and a trailing unpaired
     * element is not sent. Integer values such as resource are autoboxed and added as objects.
     */
    private boolean call(String path, Object... params) {
        HttpRequest request = newRequest();
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.addParam((String) params[i], params[i + 1]);
        }
        response = request.post(ShopConfig.getServerUrl() + "/takeout/" + path);
        return HttpResult.SUCCESS.equals(response.getStatus());
    }

    public boolean bind(String token, String appKey, int resource) {
        return call("bind", "token", token, "appKey", appKey, "resource", resource);
    }

    /**
     * 已绑定的平台; 失败时为null
     */
    public List<Integer> queryBindings(String token, String appKey) {
        if (!call("bind/list", "token", token, "appKey", appKey)) {
            return null;
        }
        // Reads the "resources" array from the reply that call has just stored.
        return JSON.parseObject(response.getData()).getJSONArray("resources").toJavaList(Integer.class);
    }

    public boolean shelveDishes(String token, String appKey, int resource, String dishesJson) {
        return call("dish/shelve", "token", token, "appKey", appKey, "resource", resource, "dishes", dishesJson);
    }

    public boolean putOffDishes(String token, String appKey, int resource, List<String> bindIds) {
        // The id list is sent as one JSON array string under "dishIds".
        return call("dish/putoff", "token", token, "appKey", appKey, "resource", resource, "dishIds", JSON.toJSONString(bindIds));
    }

    /**
     * 按平台分组的编号, 每个平台一次请求
     */
    public boolean deleteDishes(String token, String appKey, SparseArray<List<String>> idsByPlatform) {
        // Starts as true, so an empty SparseArray sends no requests and returns true.
        boolean deleted = true;
        // Stops at the first failed platform. With three platforms where the second fails, the
        // third is never sent and the method returns false. Deletions already made on the first
        // platform are not undone.
        for (int i = 0; i < idsByPlatform.size() && deleted; i++) {
            deleted = call("dish/delete", "token", token, "appKey", appKey, "resource", idsByPlatform.keyAt(i),
                    "dishIds", JSON.toJSONString(idsByPlatform.valueAt(i)));
        }
        return deleted;
    }

    /**
     * 平台上这些编号的菜品; 失败时为null
     */
    public ArrayList<DishesBean> queryDishes(String token, String appKey, int resource, ArrayList<String> ids) {
        if (!call("dish/query", "token", token, "appKey", appKey, "resource", resource, "dishIds", JSON.toJSONString(ids))) {
            return null;
        }
        // Copied into an ArrayList to match the return type; data comes from the reply stored by
        // the call just above.
        return new ArrayList<>(JSON.parseArray(JSON.parseObject(response.getData()).getString("dishes"), DishesBean.class));
    }
}
