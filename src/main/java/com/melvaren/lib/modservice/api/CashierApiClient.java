/*
 * Sends table and manifest operations from a device to the main cashier host over HTTP. Each
 * public method builds a request with newRequest(), adds the shop id "bid" and the operation's
 * parameters, and posts to a path under the given cashierId. The reply is stored in the response
 * field, which callers can read back through getResponse(). Most methods return an empty string on
 * "success" and otherwise the server's message, so callers test for emptiness. The heartbeat call
 * is the exception: on success it returns a device id. preinsertManifest relies on
 * transactionsToJson to serialize line items, and if serialization fails it returns before any
 * request is sent.
 */
package com.melvaren.lib.modservice.api;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.lib.common.http.BaseApiClient;
import com.melvaren.lib.common.http.HttpRequest;
import com.melvaren.lib.common.util.IpUtils;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestInfo;
import com.melvaren.lib.modcore.model.TableUsage;

import java.util.Collections;

public class CashierApiClient extends BaseApiClient {

    /**
     * Serializes each transaction, in input order, into a JSON object holding its product, UUID,
     * count, price, discount and SKU fields. The SKU id and value arrays are copied element by
     * element into nested JSON arrays. If any put throws JSONException, it returns null instead of
     * a partial array, and preinsertManifest treats that null as failure.
     */
    @Nullable
    private JSONArray transactionsToJson(Manifest.ManifestTransaction[] manifestTransactions) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (Manifest.ManifestTransaction item : manifestTransactions) {
                JSONObject json = new JSONObject();
                json.put("productCategory", item.getProductCategory());
                json.put("productName", item.getProductName());
                json.put("productUnit", item.getProductUnit());
                json.put("productImageName", item.getProductImageName());
                json.put("warehouseID", item.warehouseID);

                json.put("productUnitUUID", item.getProductUnitUUID());
                json.put("productUUID", item.getProductUUID());
                json.put("productCategoryUUID", item.getProductCategoryUUID());

                json.put("productCount", item.getProductCount());
                json.put("productDiscount", item.getProductDiscount());
                json.put("productPrice", item.getProductPrice());
                json.put("unitDigits", item.getUnitDigits());
                json.put("operatorID", item.getOperatorID());
                json.put("property", item.property);

                JSONArray skuUuids = new JSONArray();
                Collections.addAll(skuUuids, item.getSkuUUIDs());
                json.put("skuUUIDs", skuUuids);

                JSONArray skuValues = new JSONArray();
                Collections.addAll(skuValues, item.getSkuValues());
                json.put("skuValues", skuValues);

                jsonArray.add(json);
            }
        } catch (JSONException ex) {
            jsonArray = null;
        }
        return jsonArray;
    }

    /**
     * 换台
     */
    public String changeTable(String cashierId, String bid, long oldTableId, long newTableId, String manifestId,
                              boolean printIt) {

        // Returns "" when the main cashier reports success and otherwise the server's message. An
        // "exception" status is not mapped here; TableUsageClient replaces the message for that
        // case.
        HttpRequest connector = newRequest();
        connector.addParam("bid", bid);
        connector.addParam("tableID", newTableId);
        connector.addParam("oldTableID", oldTableId);
        connector.addParam("manifestID", manifestId);
        // The print flag is sent as the number 1 or 0, not as a boolean.
        if (printIt) {
            connector.addParam("doPrint", 1);
        } else {
            connector.addParam("doPrint", 0);
        }

        response = connector.post(cashierId + "/book/table/change");
        return "success".equals(response.getStatus()) ? "" : response.getMessage();
    }

    public String releaseTable(String cashierId, String bid, long tableId, @Nullable String manifestId) {
        HttpRequest connector = newRequest();
        connector.addParam("bid", bid);
        connector.addParam("tableID", tableId);
        // The manifest id is sent as thirdPartOrderID only when it is non-empty, so a plain
        // release omits that parameter entirely.
        if (IpUtils.isNotEmpty(manifestId)) {
            connector.addParam("thirdPartOrderID", manifestId);
        }
        response = connector.post(cashierId + "/book/table/release");
        return "success".equals(response.getStatus()) ? "" : response.getMessage();
    }

    /*
        预插台账
     */
    @Nullable
    public String preinsertManifest(String cashierId, String bid, ManifestInfo manifestInfo,
                                    Fee[] fees, Manifest.ManifestTransaction[] manifestTransactions,
                                    Manifest.ManifestTransaction[] oldTransactions,
                                    int manifestType, int manifestTime, String manifestId,
                                    double discount, String remark, double eraseAmount, String contactID,
                                    String paymentUUID, long tableID, String tableName, boolean printIt) {
        HttpRequest connector = newRequest();
        connector.addParam("bid", bid);

        JSONObject manifest = new JSONObject();
        JSONArray transactions = new JSONArray();
        // oldTrans starts as an empty array, so a null or empty oldTransactions still sends [] and
        // does not trip the null check below.
        JSONArray oldTrans = new JSONArray();
        JSONArray feesJsonArray = new JSONArray();
        try {
            transactions = transactionsToJson(manifestTransactions);
            if (oldTransactions != null && oldTransactions.length > 0) {
                oldTrans = transactionsToJson(oldTransactions);
            }
            // A null from either serialization is rethrown as JSONException, so the shared catch
            // turns it into the returned error text.
            if (transactions == null || oldTrans == null) {
                throw new JSONException("transfer transaction fail");
            }

            // Fees are optional; null or empty fees give an empty "fees" array in the manifest.
            if (fees != null && fees.length > 0) {
                for (Fee fee : fees) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("accountName", fee.accountName);
                    jsonObject.put("accountUUID", fee.accountUUID);
                    jsonObject.put("amount", fee.amount);
                    feesJsonArray.add(jsonObject);
                }
            }
            manifest.put("trans", transactions);
            manifest.put("thirdPartOrderId", manifestInfo.thirdPartOrderId);
            manifest.put("thirdPartType", manifestInfo.thirdPartType);
            manifest.put("manifestType", manifestType);
            manifest.put("manifestTime", manifestTime);
            manifest.put("manifestID", manifestId);
            manifest.put("discount", discount);
            manifest.put("remark", remark);
            manifest.put("eraseAmount", eraseAmount);
            manifest.put("partyUUID", contactID);
            manifest.put("payAccountUUID", paymentUUID);
            manifest.put("fees", feesJsonArray);

        } catch (JSONException ex) {
            // The exception text is never empty, so callers that check for "" treat it as a
            // failure.
            return ex.toString();
        }

        // The manifest goes in as one nested JSON parameter, while the table id, table name and
        // old transactions are separate top-level parameters.
        connector.addParam("manifest", manifest);
        connector.addParam("tableID", tableID);
        connector.addParam("tableName", tableName);
        connector.addParam("oldTransactions", oldTrans);
        if (printIt) {
            connector.addParam("doPrint", 1);
        } else {
            connector.addParam("doPrint", 0);
        }

        response = connector.post(cashierId + "/book/manifest/preinsert");
        // There are three outcomes: "" on success, a fixed connection-failure message for the
        // "exception" status, and otherwise the server's message.
        return "success".equals(response.getStatus()) ? "" :
                "exception".equals(response.getStatus()) ? "无法连接至主收银机" : response.getMessage();
    }

    /**
     * 锁定餐台
     *
     * @param cashierId  收银机或手机接入地址
     * @param tableUsage 开台信息
     */
    public String lockTable(String cashierId, String bid, TableUsage tableUsage) {
        // Sends the table, order, operator and customer count taken from tableUsage. tableUsage
        // must be non-null because its fields are read directly.
        HttpRequest connector = newRequest();
        connector.addParam("bid", bid);
        connector.addParam("tableID", tableUsage.tableID);
        connector.addParam("orderID", tableUsage.orderID);
        connector.addParam("operatorID", tableUsage.operatorID);
        connector.addParam("num", tableUsage.numOfCustomer);

        response = connector.post(cashierId + "/book/table/lock");
        return "success".equals(response.getStatus()) ? "" : response.getMessage();
    }

    /**
     * 手机发送心跳包告知主收银机
     */
    public String sendDeviceHeartbeat(String cashierId, String bid, String deviceId) {
        HttpRequest connector = newRequest();
        connector.addParam("bid", bid);
        connector.addParam("deviceId", deviceId);

        response = connector.post(cashierId + "/device/heartbeat");
        // Unlike the other calls, success here yields a non-empty value: the deviceId from the
        // response data, or a fixed failure text when that field is empty. An "exception" status
        // yields the connection-failure message.
        String tmp="";
        if("success".equals(response.getStatus())){
            JSONObject jsonObject=JSONObject.parseObject(response.getData());
            tmp=jsonObject.getString("deviceId");
            tmp=TextUtils.isEmpty(tmp)?"获取主机信息失败":tmp;
        }else if("exception".equals(response.getStatus())){
            tmp="无法连接至主收银机";
        }else{
            tmp=response.getMessage();
        }
        return tmp;
    }
}
