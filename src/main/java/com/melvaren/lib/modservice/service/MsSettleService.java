/*
 * Answers payment-gateway calls at once with local broadcasts and no network, keeping a static set
 * of paid trade numbers as its only state. requestQrCodePay always succeeds, scan and query
 * replies report whether the trade is in the set, and a refund removes the trade, so each markPaid
 * allows one successful refund.
 */
package com.melvaren.lib.modservice.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the MsSettle (民生) payment gateway, which no registry serves. It answers every
 * request as the gateway would for a customer who has not paid: scan and poll replies say unpaid,
 * and a refund is refused. Only a test's own call to {@link #markPaid(String)} makes a trade paid;
 * a paid trade can then be refunded once. Replies are local broadcasts, as the code expects.
 */
public class MsSettleService {

    /**
     * Shared by every caller in the process; all access goes through static synchronized methods,
     * so reads and writes hold the class lock.
     */
    private static final Set<String> PAID_TRADES = new HashSet<>();

    /**
     * For tests only: the customer has paid the trade (the order number).
     */
    public static synchronized void markPaid(String tradeNo) {
        PAID_TRADES.add(tradeNo);
    }

    private static synchronized boolean isPaid(String tradeNo) {
        return PAID_TRADES.contains(tradeNo);
    }

    /**
     * remove returns true only if the trade was present: after markPaid("A"), the first refund of
     * "A" gets true and a second gets false.
     */
    private static synchronized boolean takePaid(String tradeNo) {
        return PAID_TRADES.remove(tradeNo);
    }

    private static void reply(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 下单取收款二维码: extra.qrCode 为收款码内容
     */
    public static void requestQrCodePay(Context context, int tradeType, String tradeNo, double amount) {
        Intent intent = new Intent("action.qrCodePay");
        intent.putExtra("extra.result", true);
        // The code string just joins type, trade number and amount into a query; asking for a code
        // does not mark the trade paid.
        intent.putExtra("extra.qrCode", "standin://pay?type=" + tradeType + "&tradeNo=" + tradeNo + "&amount=" + amount);
        intent.putExtra("extra.resultDesc", "");
        reply(context, intent);
    }

    /**
     * 扫顾客的付款码收款
     */
    public static void requestScanCodePay(Context context, int tradeType, String tradeNo, double amount, String authNo) {
        // authNo and amount are not read, and checking does not remove the trade, so repeated
        // scans give the same answer.
        boolean paid = isPaid(tradeNo);
        Intent intent = new Intent("action.scanPay");
        intent.putExtra("extra.result", paid);
        intent.putExtra("extra.resultDesc", paid ? "" : "用户未支付");
        reply(context, intent);
    }

    /**
     * 查询二维码收款的结果
     */
    public static void queryPayResult(Context context, String tradeNo) {
        boolean paid = isPaid(tradeNo);
        Intent intent = new Intent("action.getPayResult");
        intent.putExtra("extra.result", paid);
        intent.putExtra("extra.resultDesc", paid ? "" : "用户未支付");
        reply(context, intent);
    }

    public static void stopQueryPayResult(Context context) {
    }

    /**
     * The manifest id is the key here, while refundThirdPartOrder looks up thirdPartOrderId, so
     * markPaid must have used the matching id.
     */
    public static void refund(Context context, String manifestId, String refundTransNo, double amount) {
        replyRefund(context, takePaid(manifestId));
    }

    public static void refundThirdPartOrder(Context context, String manifestId, String thirdPartOrderId,
                                            String refundTransNo, double amount) {
        replyRefund(context, takePaid(thirdPartOrderId));
    }

    private static void replyRefund(Context context, boolean refunded) {
        Intent intent = new Intent("action.refund");
        intent.putExtra("extra.result", refunded);
        intent.putExtra("extra.resultDesc", refunded ? "" : "退款失败: 没有找到已支付的交易");
        reply(context, intent);
    }
}
