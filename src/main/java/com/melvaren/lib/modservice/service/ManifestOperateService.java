/*
 * Keeps one in-progress document entry, the operation field holding a CashierBase or one of its
 * subclasses, for bound clients. It also runs three one-shot jobs sent through startService:
 * product manufacturing, full returns and partial returns. Started jobs are dispatched by intent
 * action in onStartCommand and call ManifestService under the current session. Each job answers by
 * re-broadcasting the intent it received, with extra.result and extra.resultDesc added. Bound
 * clients reach the service through ManifestBinder, create operation with a start method, change
 * it through setters that send local change broadcasts, and finish with a save method that
 * notifies content URIs and in some cases clears operation. Calls made before any start method
 * either return defaults or, where no null check exists, throw.
 */
package com.melvaren.lib.modservice.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melvaren.lib.common.util.NetworkUtils;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestARAP;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.bean.ReturnManifestBean;
import com.melvaren.lib.modservice.cashier.CashierBase;
import com.melvaren.lib.modservice.cashier.ManifestCheckout;
import com.melvaren.lib.modservice.cashier.RechargeManifest;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.status.ServiceStatusReporter;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.OnlineSession;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManifestOperateService extends Service {

    /**
     * 具体操作类
     */
    private CashierBase operation;

    /**
     * Binder内部类
     */
    public class ManifestBinder extends Binder {
        /**
         * Returning the outer instance hands bound clients the service object itself, which only
         * works for clients in the same process; they then call its public methods directly on
         * their own thread.
         */
        public ManifestOperateService getService() {
            // 返回当前Service
            return ManifestOperateService.this;
        }
    }

    /**
     * 单例binder
     */
    private ManifestBinder binder;


    /**
     * 通知广播:单据内容变化
     */
    private void notifyManifestChanged() {
        // Each of the three notify helpers goes through LocalBroadcastManager, so only receivers
        // in this app's process registered for the exact action string hear it. They carry no
        // extras, so receivers must read the new state back from the service.
        Intent intent = new Intent("action.manifestChanged");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 通知广播:单据付款内容变化
     */
    private void notifyPaymentChanged() {
        // Sent by addPayment, removePayment and setPaymentRemark, separately from
        // action.manifestChanged.
        Intent intent = new Intent("action.paymentChanged");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 通知广播：更换往来单位
     */
    private void notifyCounterPartyChanged() {
        // Sent by setContacts and also by setRemark.
        Intent intent = new Intent("action.counterPartyChanged");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /*----------- StartService 开始 -------------*/

    private static final String ACTION_PRODUCT_MANUFACTURING = "action.productManufacturing";
    /**
     * The same key carries a Manifest into the started jobs and out again in
     * action.addManifestFinished broadcasts.
     */
    private static final String EXTRA_MANIFEST = "extra.manifest";

    /**
     * Builds a bare explicit intent with no action. If it is passed to startService,
     * onStartCommand matches none of the three actions and only returns.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ManifestOperateService.class);
    }

    /**
     * Queues the manufacturing job. The Manifest travels as a Parcelable extra, and
     * handleProductManufacturing reads its manifestTransactions and manifestRemark.
     */
    public static void startProductManufacturing(Context context, Manifest manifest) {
        Intent intent = new Intent(context, ManifestOperateService.class);
        intent.setAction(ACTION_PRODUCT_MANUFACTURING);
        intent.putExtra(EXTRA_MANIFEST, manifest);
        context.startService(intent);
    }


    /**
     * These action strings are also the result actions, because each handler re-sends the intent
     * it received. A caller waiting for a job's outcome therefore registers for the same action it
     * started the job with.
     */
    private static final String ACTION_RETURN_MANIFEST = "action.returnManifest";
    private static final String EXTRA_TRANS_NO = "extra.transNo";

    /**
     * Queues a full return of the given manifest; handleReturnManifest decides whether a payment
     * refund must happen first.
     */
    public static void startReturnManifest(Context context, Manifest manifest, String transNo) {
        Intent intent = new Intent(context, ManifestOperateService.class);
        intent.setAction(ACTION_RETURN_MANIFEST);
        intent.putExtra(EXTRA_MANIFEST, manifest);
        intent.putExtra(EXTRA_TRANS_NO, transNo);
        context.startService(intent);
    }


    private static final String ACTION_PART_RETURN_MANIFEST = "action.partReturnManifest";
    private static final String EXTRA_PART_RETURN_MANIFEST = "extra.returnManifest";

    /**
     * Queues a partial return. The bean carries the manifest type and id, the returned
     * transactions, the return amount and a remark, all of which handlePartReturnManifest passes
     * through unchanged.
     */
    public static void startPartReturnManifest(Context context, ReturnManifestBean bean) {
        Intent intent = new Intent(context, ManifestOperateService.class);
        intent.setAction(ACTION_PART_RETURN_MANIFEST);
        intent.putExtra(EXTRA_PART_RETURN_MANIFEST, bean);
        context.startService(intent);
    }

    // 生产
    @WorkerThread
    private void handleProductManufacturing(Intent intent, int startId) {
        // A missing manifest stops this start request and sends no broadcast. Every other path
        // ends in a result broadcast, including a session that is not an OnlineSession; there
        // result stays false and resultDesc stays empty.
        Manifest manifest = intent.getParcelableExtra(EXTRA_MANIFEST);
        if (manifest == null) {
            stopSelf(startId);
            return;
        }

        boolean result = false;
        String resultDesc = "";

        // 登陆状态
        AppSession session = SessionManager.getInstance(this).getCurrentSession();
        if (session instanceof OnlineSession) {
            BookMember member = ((OnlineSession) session).getCurrentMember();
            // Without a current member the operator id is 0. Otherwise the member's user id string
            // must parse as an int, or parseInt throws NumberFormatException.
            int operator = (member == null ? 0 : Integer.parseInt(member.getUserId()));
            ManifestService manifestService = session.getServiceManager().getManifestService();
            try {
                // 加锁
                session.lock();
                // Number generation and the manufacture call both run with the session lock held.
                // Because unlock is in finally, an exception from either call does not leave the
                // lock held.
                String transNo = manifestService.generateTransNo(23);
                // ManifestService takes whole seconds. For example, 1234567 ms becomes 1234 s, and
                // the remaining milliseconds are dropped.
                long currentTime = System.currentTimeMillis() / 1000;
                int status = manifestService.manufactureProduct(transNo, currentTime, operator,
                        manifest.manifestTransactions, manifest.manifestRemark, 0d, "");
                // Status 0 is success and is the only case that notifies the manifest and
                // inventory URIs. -15 and -14 map to their own messages, and any other code gets
                // the generic 生产失败.
                if (status == 0) {
                    result = true;
                    // 通知内容变化
                    getContentResolver().notifyChange(ManifestNotifier.Manifests
                            .getUri(getPackageName()), null);
                    getContentResolver().notifyChange(ManifestNotifier.Inventory
                            .getUri(getPackageName()), null);
                } else if (status == -15) {
                    resultDesc = "零件库存不足";
                } else if (status == -14) {
                    resultDesc = "生产失败，商品尚未录入零件";
                } else {
                    resultDesc = "生产失败";
                }
            } finally {
                // 放锁
                session.unlock();
            }
        }

        // 广播结果
        intent.putExtra("extra.result", result);
        // The intent still carries action.productManufacturing and the manifest extra, so
        // listeners receive the original request together with its outcome.
        intent.putExtra("extra.resultDesc", resultDesc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // 退货服务入口
    private void handleReturnManifest(final Intent inputIntent, int startId) {
        // Unlike the other two handlers, this one neither checks for an OnlineSession nor takes
        // the session lock. On the refund path it completes later, inside a broadcast receiver,
        // after this method has returned.
        final Manifest manifest = inputIntent.getParcelableExtra(EXTRA_MANIFEST);
        if (manifest == null) {
            stopSelf(startId);
            return;
        }

        final String manifestId = manifest.getId();
        final int manifestType = manifest.getType();
        // These values go into final locals so the anonymous receiver and the refund calls below
        // can use them.
        final double manifestFinalAmount = manifest.calculateFinalAmount();
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        AppSession session = SessionManager.getInstance(this).getCurrentSession();
        final ManifestService manifestService = session.getServiceManager().getManifestService();
        // If the stored document needs a refund, the return is recorded only after a refund or
        // revoke reply reports success. Otherwise the else branch records it immediately.
        if (manifestService.requiresRefund(manifest.getId(), manifest.getType())) {
            // This one number is passed both to the refund request and, once the refund succeeds,
            // to the three-argument returnManifest.
            final String returnTransNo = manifestService.generateTransNo();
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.refund");
            filter.addAction("action.revoked");
            // 退款/退款撤销
            broadcastManager.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregistering on the first delivery means exactly one refund or revoke reply
                    // is handled. A later broadcast of either action does not reach this receiver.
                    broadcastManager.unregisterReceiver(this);
                    // 状态处理
                    String action = intent.getAction();
                    boolean result = false;
                    // Both actions are read the same way, so a true extra.result on either one
                    // lets the return be recorded.
                    if ("action.refund".equals(action)) {
                        result = intent.getBooleanExtra("extra.result", false);
                    } else if ("action.revoked".equals(action)) {
                        result = intent.getBooleanExtra("extra.result", false);
                    }

                    String resultDesc = "";
                    if (result) {
                        // The save status replaces the refund result. A refund that succeeded
                        // followed by a save that failed still reports false, with 保存退单失败.
                        int status = manifestService.returnManifest(manifest.getType(), manifest.getId(), returnTransNo);
                        result = status == 0;// 执行结果重置
                        if (result) {
                            inputIntent.putExtra("extra.result", true);
                            ServiceStatusReporter.report(1);
                            // 通知内容变化
                            getContentResolver().notifyChange(ManifestNotifier.Manifests
                                    .getUri(getPackageName()), null);
                            getContentResolver().notifyChange(ManifestNotifier.Inventory
                                    .getUri(getPackageName()), null);
                        } else {
                            inputIntent.putExtra("extra.result", false);
                            inputIntent.putExtra("extra.resultDesc", "保存退单失败");
                        }
                    } else {
                        result = false;
                        // 退款失败
                        resultDesc = intent.getStringExtra("extra.resultDesc");
                        inputIntent.putExtra("extra.result", false);
                        inputIntent.putExtra("extra.resultDesc", resultDesc);
                    }
                    // inputIntent keeps action.returnManifest, so the outcome is broadcast under
                    // the action the caller used to start the job.
                    broadcastManager.sendBroadcast(inputIntent);
                }
            }, filter);

            // The refund route is chosen by account code prefix. 1002001 goes to MsSettleService,
            // using the third-party order refund when thirdPartType is 1. 1002002 goes to
            // NewLandPayService. An empty code or any other prefix sends no refund request, and
            // the receiver above stays registered.
            String payAccountCode = manifest.payAccountCode;
            if (!TextUtils.isEmpty(payAccountCode)) {
                if (payAccountCode.startsWith("1002001")) {
                    if (manifest.thirdPartType == 1) {
                        MsSettleService.refundThirdPartOrder(this, manifestId, manifest.thirdPartOrderId,
                                returnTransNo, manifestFinalAmount);
                    } else {
                        MsSettleService.refund(this, manifestId, returnTransNo, manifestFinalAmount);
                    }
                } else if (payAccountCode.startsWith("1002002")) {
                    NewLandPayService.refund(this, manifestId, returnTransNo, manifestFinalAmount);
                }
            }
        } else {
            // The two-argument returnManifest takes no refund number. Status 0 reports success,
            // sends the status report and notifies manifests and inventory; anything else reports
            // 退单失败 before this method returns.
            int status = manifestService.returnManifest(manifestType, manifestId);
            if (status == 0) {
                inputIntent.putExtra("extra.result", true);
                ServiceStatusReporter.report(1);
                // 通知内容变化
                getContentResolver().notifyChange(ManifestNotifier.Manifests
                        .getUri(getPackageName()), null);
                getContentResolver().notifyChange(ManifestNotifier.Inventory
                        .getUri(getPackageName()), null);

            } else {
                inputIntent.putExtra("extra.result", false);
                inputIntent.putExtra("extra.resultDesc", "退单失败");
            }
            broadcastManager.sendBroadcast(inputIntent);
        }
    }

    // 部分退货
    @WorkerThread
    private void handlePartReturnManifest(Intent intent, int startId) {
        // Same shape as the manufacturing handler: a null bean stops the request; otherwise the
        // call runs under the session lock and the intent is re-broadcast with its result.
        ReturnManifestBean bean = intent.getParcelableExtra(EXTRA_PART_RETURN_MANIFEST);
        if (bean == null) {
            stopSelf(startId);
            return;
        }

        boolean result = false;
        String resultDesc = "";
        // 登陆状态
        AppSession session = SessionManager.getInstance(this).getCurrentSession();
        if (session instanceof OnlineSession) {
            BookMember member = ((OnlineSession) session).getCurrentMember();
            int operator = (member == null ? 0 : Integer.parseInt(member.getUserId()));
            ManifestService manifestService = session.getServiceManager().getManifestService();
            try {
                // 加锁
                session.lock();
                String transNo = manifestService
                        .generateTransNo();
                long currentTime = System.currentTimeMillis() / 1000;
                // Status 0 notifies manifests and inventory. -22 means the document does not allow
                // a partial return, and any other code is a generic failure.
                int status = manifestService.partReturnManifest(bean.manifestType, bean.manifestId,
                        transNo, currentTime, bean.returnTransactions, bean.returnAmount, operator, bean.remark);
                if (status == 0) {
                    // 通知内容变化
                    getContentResolver().notifyChange(ManifestNotifier.Manifests
                            .getUri(getPackageName()), null);
                    getContentResolver().notifyChange(ManifestNotifier.Inventory
                            .getUri(getPackageName()), null);
                    result = true;
                } else if (status == -22) {
                    resultDesc = "此单不支持部分退操作";
                } else {
                    resultDesc = "退单失败";
                }
            } finally {
                // 放锁
                session.unlock();
            }
        }
        // Fills in the case where no status was read because the session was not online. Any
        // failure still without a message gets 退单失败, so a false result here always comes with
        // text.
        if (!result && TextUtils.isEmpty(resultDesc)) {
            resultDesc = "退单失败";
        }

        // 广播结果
        intent.putExtra("extra.result", result);
        intent.putExtra("extra.resultDesc", resultDesc);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * A null intent is passed to the base class with no work done; the system delivers one when it
     * restarts a sticky service. Each recognised action runs its handler synchronously inside this
     * call, and unknown actions do nothing. The return value is whatever Service.onStartCommand
     * gives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(null, START_FLAG_REDELIVERY, startId);
        }

        String action = intent.getAction();
        if (ACTION_RETURN_MANIFEST.equals(action)) {
            handleReturnManifest(intent, startId);
        } else if (ACTION_PART_RETURN_MANIFEST.equals(action)) {
            handlePartReturnManifest(intent, startId);
        } else if (ACTION_PRODUCT_MANUFACTURING.equals(action)) {
            handleProductManufacturing(intent, startId);
        }

        return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
    }

    /*----------- StartService 结束 -------------*/

    /*----------- BindService 开始 -------------*/
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // One binder is created lazily and returned to every client that binds. It holds nothing
        // beyond its reference to this service.
        if (binder == null) {
            binder = new ManifestBinder();
        }
        return binder;
    }
    /*----------- BindService 结束 -------------*/


    /**
     * 获取操作金额
     *
     * @return 操作金额
     */
    public double getOperationAmount() {
        // Amount, count and change each fall back to 0 when no entry is in progress.
        if (operation == null) {
            return 0d;
        }
        return operation.getAmount();
    }

    /**
     * 获取录入类操作单据的数量。
     *
     * @return 操作单据数量
     */
    public int getOperationCount() {
        if (operation == null) {
            return 0;
        }
        return operation.getTransactionCount();
    }

    /**
     * 完成单据录入，将录入信息解析，并保存成单据
     *
     * @return 返回结果
     */
    @Nullable
    @WorkerThread
    public Manifest finishAddManifest() {
        // There is no null check here, so call this only after a start method has set operation. A
        // Manifest result is treated as success and a String as an error message. Any other value
        // broadcasts with no extras and returns null.
        Object result = operation.saveManifest();

        Intent intent = new Intent("action.addManifestFinished");
        if (result instanceof Manifest) {
            // Only a successful save clears operation. After a String error the entry stays in
            // place, so it can be corrected and saved again.
            operation = null;
            intent.putExtra(EXTRA_MANIFEST, (Manifest) result);
            ServiceStatusReporter.report(1);
            // 通知内容变化
            getContentResolver().notifyChange(ManifestNotifier.Manifests
                    .getUri(getPackageName()), null);
            getContentResolver().notifyChange(ManifestNotifier.Inventory
                    .getUri(getPackageName()), null);
            // Labels are notified as well, which the count, flag and cash finishes do not do.
            getContentResolver().notifyChange(ManifestNotifier.Labels
                    .getUri(getPackageName()), null);
        } else if (result instanceof String) {
            intent.putExtra("extra.resultDesc", (String) result);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        return result instanceof Manifest ? ((Manifest) result) : null;
    }

    /**
     * 完成 应收应付单数据录入
     *
     * @return true 录入完成，表示数据无误; false 数据录入有误。
     */
    @WorkerThread
    public boolean finishManifestARAP() {
        // Requires a started operation. On success it broadcasts action.manifestARAPFinished and
        // notifies the manifest, receivable/payable, summary, account and balance URIs; on failure
        // nothing is sent. In both cases operation stays set until a start method or
        // clearOperation replaces it.
        boolean result = operation.saveManifestARAP();
        if (result) {
            Intent intent = new Intent("action.manifestARAPFinished");
            // 没有多余的信息
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            ServiceStatusReporter.report(1);
            // 通知内容变化
            getContentResolver().notifyChange(ManifestNotifier.Manifests
                    .getUri(getPackageName()), null);
            getContentResolver().notifyChange(ManifestNotifier.Manifests
                    .getArapUri(getPackageName()), null);
            getContentResolver().notifyChange(ManifestNotifier.Manifests
                    .getArapSummaryUri(getPackageName()), null);
            getContentResolver().notifyChange(ManifestNotifier.Accounts
                    .getUri(getPackageName()), null);
            getContentResolver().notifyChange(ManifestNotifier.Accounts
                    .getBalanceUri(getPackageName()), null);
        }
        return result;
    }

    /**
     * 完成盘点单录入数据
     */
    public boolean finishAddCountManifest() {
        // Follows the same pattern for counting documents: inventory and manifest URIs are
        // notified on success, nothing is sent on failure, and operation is kept.
        boolean result = operation.saveCountManifest();

        if (result) {
            Intent intent = new Intent("action.addCountManifestFinished");
            // 没有多余的信息
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            ServiceStatusReporter.report(1);
            // 通知内容变化
            getContentResolver().notifyChange(ManifestNotifier.Inventory
                    .getUri(getPackageName()), null);
            getContentResolver().notifyChange(ManifestNotifier.Manifests
                    .getUri(getPackageName()), null);
        }
        return result;
    }

    /**
     * 按类型 1 完成盘点单录入数据
     */
    public boolean finishCountManifestType() {
        // Differs from finishAddCountManifest only in calling saveCountManifestWithType(1). Both
        // send action.addCountManifestFinished, so a listener cannot tell them apart by action.
        boolean result = operation.saveCountManifestWithType(1);

        if (result) {
            Intent intent = new Intent("action.addCountManifestFinished");
            // 没有多余的信息
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            ServiceStatusReporter.report(1);
            // 通知内容变化
            getContentResolver().notifyChange(ManifestNotifier.Inventory
                    .getUri(getPackageName()), null);
            getContentResolver().notifyChange(ManifestNotifier.Manifests
                    .getUri(getPackageName()), null);
        }
        return result;
    }

    /**
     * 完成单据录入
     */
    public boolean finishAddManifestFlag() {
        // This success broadcast of action.addManifestFinished carries no EXTRA_MANIFEST.
        // Receivers of that action get null from getParcelableExtra when the save came from this
        // path.
        boolean result = operation.saveManifestFlag();
        if (result) {
            Intent intent = new Intent("action.addManifestFinished");
            // 没有多余的信息
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            ServiceStatusReporter.report(1);
            // 通知内容变化
            getContentResolver().notifyChange(ManifestNotifier.Inventory
                    .getUri(getPackageName()), null);
            getContentResolver().notifyChange(ManifestNotifier.Manifests
                    .getUri(getPackageName()), null);
        }
        return result;
    }

    /**
     * 完成单据录入，将录入信息解析，并保存成单据
     *
     * @return 返回结果
     */
    @Nullable
    public Manifest finishAddManifestWithResult() {
        // Guarded counterpart of finishAddManifest that calls saveManifestWithResult; success and
        // failure are handled the same way.
        if (operation == null) {
            return null;
        }
        Object result = operation.saveManifestWithResult();

        Intent intent = new Intent("action.addManifestFinished");
        if (result instanceof Manifest) {
            operation = null;
            intent.putExtra(EXTRA_MANIFEST, (Manifest) result);
            ServiceStatusReporter.report(1);
            // 通知内容变化
            getContentResolver().notifyChange(ManifestNotifier.Manifests
                    .getUri(getPackageName()), null);
            getContentResolver().notifyChange(ManifestNotifier.Inventory
                    .getUri(getPackageName()), null);
            getContentResolver().notifyChange(ManifestNotifier.Labels
                    .getUri(getPackageName()), null);
        } else if (result instanceof String) {
            intent.putExtra("extra.resultDesc", (String) result);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        return result instanceof Manifest ? ((Manifest) result) : null;
    }

    /**
     * 单据的线上机下支付,或离线支付
     *
     * @param isPay 是否支付
     * @return 保存的单据，失败为 null
     */
    @Nullable
    public Manifest finishOnlinePayment(boolean isPay) {
        // Returns null and sends no broadcast when nothing is in progress.
        if (operation == null) {
            return null;
        }

        Manifest manifest = null;
        String resultDesc = "";

        AppSession session = SessionManager.getInstance(this).getCurrentSession();
        // Compares the device's hotspot name with the current Wi-Fi SSID. No SSID, or an SSID
        // contained in the hotspot name, saves the entry locally through finishOrderManifest; any
        // other SSID tries a checkout. For example, SSID ab with hotspot name xab-1 takes the
        // local path, while SSID cd goes to checkout.
        String hotspotName = session.getServiceManager().getDeviceService().getHotspotName();
        String globalSsid = NetworkUtils.getWifiSsid(this);
        if (TextUtils.isEmpty(globalSsid) || hotspotName.contains(globalSsid)) {
            if (TextUtils.isEmpty(globalSsid)) {
                // Being offline only produces a toast; the order is still saved locally.
                ToastUtils.show(this, "注意，当前处于离线状态");
            }
            manifest = finishOrderManifest();
        } else {
            // 保存检查
            if (operation instanceof ManifestCheckout) {
                // Only a ManifestCheckout is checked out. For any other operation, manifest stays
                // null and the broadcast below reports no manifest and an empty description.
                Object result = ((ManifestCheckout) operation).checkout(isPay);
                // A null result is taken to mean the main cashier could not be reached. The entry
                // is then saved locally, and that result is returned directly; finishOrderManifest
                // sends its own broadcast, so the one below is skipped.
                if (result == null) {
                    ToastUtils.show(this, "无法连接至主收银机");
                    return finishOrderManifest();
                }
                if (result instanceof Manifest) {
                    manifest = ((Manifest) result);
                } else {
                    // A non-null result that is not a Manifest is read as the error text.
                    resultDesc = (String) result;
                }
            }

            // A successful checkout clears operation and marks the pay method 下单. This branch
            // sends no content-URI notifications and no status report, unlike finishOrderManifest.
            if (manifest != null) {
                operation = null;
                manifest.setManifestPayMethod("下单");
            }

            // This broadcast always carries both extras; EXTRA_MANIFEST is null on failure.
            Intent intent = new Intent("action.addManifestFinished");
            intent.putExtra(EXTRA_MANIFEST, manifest);
            intent.putExtra("extra.resultDesc", resultDesc);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        return manifest;
    }

    /**
     * 完成下单入口，将录入信息解析，并保存成业务单据
     * 下单成功后，operation 会清空。
     *
     * @return 保存的单据，失败为 null
     */
    @Nullable
    public Manifest finishOrderManifest() {
        // The saveOrder result is handled like saveManifest's: a Manifest clears operation and is
        // marked 下单 before the broadcast, and a String becomes resultDesc. Only manifests and
        // labels are notified, not inventory.
        if (operation == null) {
            return null;
        }
        Object result = operation.saveOrder();

        Intent intent = new Intent("action.addManifestFinished");
        if (result instanceof Manifest) {
            operation = null;
            Manifest manifest = (Manifest) result;
            manifest.setManifestPayMethod("下单");
            intent.putExtra(EXTRA_MANIFEST, manifest);
            ServiceStatusReporter.report(1);
            // 通知内容变化
            getContentResolver().notifyChange(ManifestNotifier.Manifests
                    .getUri(getPackageName()), null);
            getContentResolver().notifyChange(ManifestNotifier.Labels
                    .getUri(getPackageName()), null);
        } else if (result instanceof String) {
            intent.putExtra("extra.resultDesc", (String) result);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Returns the same Manifest object whose pay method was set above.
        return result instanceof Manifest ? ((Manifest) result) : null;
    }

    /**
     * 获取待结算的单据。
     *
     * @return 待结算的单据。
     */
    public Manifest getPendingManifest() {
        // Returns null when nothing is in progress or when the operation returns something other
        // than a Manifest.
        if (operation == null) {
            return null;
        }
        Object result = operation.getPendingManifest();
        return result instanceof Manifest ? (Manifest) result : null;
    }

    /**
     * 清除所有的操作数据。
     */
    public void clearOperation() {
        // Drops the entry without saving or broadcasting. Afterwards the guarded getters return
        // their defaults and the unguarded ones throw.
        this.operation = null;
    }

    /**
     * 提交当前操作并通知单据变化
     */
    public void submitOperation() {
        if (operation != null) {
            // Only a started entry is submitted, and manifestChanged is sent after submit returns,
            // so listeners read the submitted state.
            operation.submit();
            notifyManifestChanged();
        }
    }

    /**
     * 获取找零数目。
     *
     * @return 找零数目。
     */
    public double getOperationChange() {
        if (operation == null) {
            return 0d;
        }
        return operation.getChange();
    }

    /**
     * 储值账户退款
     *
     * @param account     账户
     * @param businessId  业务Id
     * @param refundMoney 退款金额
     * @return 操作状态
     */
    public int refundStoredValue(Contacts account, String businessId, double refundMoney) {
        // Has no null guard. Only -1 counts as failure; any other status, including other negative
        // codes, sends the status report, broadcasts action.refundStoredValueCard and notifies
        // both stored-value URIs. The status is returned unchanged.
        int result = operation.refundStoredValue(account, businessId, refundMoney);
        if (result != -1) {
            ServiceStatusReporter.report(1);
            Intent intent = new Intent("action.refundStoredValueCard");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            // 通知内容变化
            ContentResolver resolver = getContentResolver();
            resolver.notifyChange(ManifestNotifier.Manifests.getStoredValueUri(getPackageName()), null);
            resolver.notifyChange(ManifestNotifier.Manifests.getStoredValueRecordUri(getPackageName()), null);
        }

        // 执行结果
        return result;
    }

    /**
     * 根据商品对象获取盘点类型交易
     *
     * @param product 商品。
     * @return 交易列表。
     */
    public List<CountingTransaction> getCountingTransactions(InventoryDetail product) {
        // With no operation, callers get a fresh empty list and can iterate without a null check.
        return operation == null ? new ArrayList<CountingTransaction>() : operation.getCountingTransactions(product);
    }



    /**
     * 根据商品信息，构造交易。
     *
     * @param product   商品。
     * @param selected  已选择的SKU。
     * @return 交易列表。
     */
    public List<Manifest.ManifestTransaction> getManifestTransactions(Product product,
                                                                      HashMap<String, List<SKUValue>> selected) {
        // Same as getManifestTransactionsForProduct with an empty retailPrice.
        return getManifestTransactionsForProduct(product, selected, "");
    }

    public List<CountingTransaction> getCountingTransactionsForProduct(Product product,
                                                                       HashMap<String, List<SKUValue>> selected, InventoryDetail orgProduct) {
        return operation == null ? new ArrayList<CountingTransaction>()
                : operation.getCountingTransactions(product, selected, orgProduct);
    }

    /**
     * 根据商品信息，构造批量交易
     *
     * @param product   商品。
     * @param selected  已选择的SKU。
     * @param retailPrice 售价
     * @return 交易列表。
     */
    public List<Manifest.ManifestTransaction> getManifestTransactionsForProduct(Product product,
                                                                                HashMap<String, List<SKUValue>> selected, String retailPrice) {
        return operation == null ? new ArrayList<Manifest.ManifestTransaction>()
                : operation.buildTransactions(product, selected, retailPrice);
    }

    public Map<String, String> getDetailSummary(InventoryDetail orgProduct, List<Manifest.ManifestTransaction> transactions) {
        // Unlike the list getters above, this method and getProductSummary have no null guard and
        // need a started operation.
        return operation.getDetailSummary(orgProduct, transactions);
    }

    public Map<String, Double> getProductSummary(Product product) {
        return operation.getProductSummary(product);
    }

    /**
     * 开始新的盘点单录入流程。
     */
    public void startCountManifest() {
        AppSession session = SessionManager.getInstance(this).getCurrentSession();
        // Replaces any entry in progress without saving it, then tells listeners through
        // action.addCountManifestStart.
        this.operation = new CashierBase(session, 8);
        //通知录入盘点单
        Intent intent = new Intent("action.addCountManifestStart");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 设置折扣。
     *
     * @param discount 折扣金额
     */
    public void applyDiscount(double discount) {
        if (operation != null) {
            // submit runs before setDiscount, and a single manifestChanged follows both calls.
            operation.submit();
            operation.setDiscount(discount);
            notifyManifestChanged();
        }
    }

    /**
     * 开始新的单据录入流程。
     *
     * @param manifestType 单据类型。
     */
    public void startManifest(int manifestType) {
        AppSession session = SessionManager.getInstance(this).getCurrentSession();
        // Entries started here and in startManifestEdit, startManifestReturn and startManifestCopy
        // are ManifestCheckout, the only kind finishOnlinePayment checks out.
        this.operation = new ManifestCheckout(session, manifestType);

        //通知开始新单据录入
        Intent intent = new Intent("action.addManifestStart");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 开始新的应收应付单据录入流程。
     *
     * @param manifestType 单据类型。
     */
    public void startManifestWithARAP(int manifestType, String payAccountCode, ManifestARAP[] araps) {
        AppSession session = SessionManager.getInstance(this).getCurrentSession();
        // Unlike most start methods, this one sends no start broadcast.
        this.operation = new CashierBase(session, manifestType, payAccountCode, araps);

    }

    /**
     * 设置单据时间
     *
     * @param timestamp UNIX时间
     */
    public void setTimestamp(long timestamp) {
        // Has no null guard, unlike updateTimeAndRemark below.
        operation.setTimestamp(timestamp);
    }

    /**
     * 更新录入中单据时间和备注
     *
     * @param timestamp 单据时间
     * @param remark    备注
     */
    public void updateTimeAndRemark(long timestamp, String remark) {
        if (operation == null) {
            return;
        }
        // The time is updated before the remark, and neither change sends a broadcast.
        operation.updateTime(timestamp);
        operation.updateRemark(remark);
    }

    /**
     * 设置往来单位信息
     *
     * @param contacts 联系人。
     */
    public void setContacts(Contacts contacts) {
        if (operation != null) {
            operation.setContacts(contacts);
            // Contact changes send action.counterPartyChanged rather than manifestChanged.
            notifyCounterPartyChanged();
        }
    }


    /**
     * 开始新的单据录入流程(充值)。
     *
     * @param account     账户
     * @param giveMoney 充值金额。
     */
    public void startRechargeManifest(Contacts account, double giveMoney) {
        final AppSession session = SessionManager.getInstance(this).getCurrentSession();
        // Builds a recharge entry: a CashierBase created with type 19, holding one transaction of
        // count 1.0 at price giveMoney. For example, giveMoney 50.0 gives a single line of 1 ×
        // 50.0. No start broadcast is sent.
        this.operation = new CashierBase(session, 19);
        this.operation.setContacts(account);
        List<Manifest.ManifestTransaction> transactions = new ArrayList<Manifest.ManifestTransaction>();
        Manifest.ManifestTransaction manifestTransaction = new Manifest.ManifestTransaction();
        manifestTransaction.setProductCount(1.0);
        manifestTransaction.setProductPrice(giveMoney);
        transactions.add(manifestTransaction);
        this.operation.addTransactions(transactions);
    }

    /**
     * 开始新的单据录入流程(充值)。
     *
     * @param account       账户
     * @param rechargeMoney 充值金额。
     * @param feeMoney      充值费用。
     */
    public void startContactsManifest(Contacts account, double rechargeMoney, double feeMoney) {
        final AppSession session = SessionManager.getInstance(this).getCurrentSession();
        // Uses the RechargeManifest subclass, which keeps the recharge amount and fee as two
        // separate values, for example 100.0 and 2.0. No broadcast is sent.
        RechargeManifest rechargeManifest = new RechargeManifest(session);
        rechargeManifest.setContacts(account);
        rechargeManifest.setRechargeAmount(rechargeMoney);
        rechargeManifest.setRechargeFee(feeMoney);
        this.operation = rechargeManifest;
    }

    /**
     * 根据商品，向单据中添加交易。
     *
     * @param transaction 交易。
     */
    public void addCountingTransaction(CountingTransaction transaction) {
        if (operation != null) {
            operation.addCountingTransaction(transaction);
            notifyManifestChanged();
        }
    }

    /**
     * 添加交易
     *
     * @param transaction 交易
     */
    public void addTransaction(@NonNull Manifest.ManifestTransaction transaction) {
        if (operation != null) {
            // When no entry is in progress the transaction is ignored and no broadcast is sent.
            operation.addTransaction(transaction);
            notifyManifestChanged();
        }
    }

    /**
     * 已存在的单据编辑
     *
     * @param manifest 要编辑的单据
     */
    @WorkerThread
    public void startManifestEdit(@NonNull Manifest manifest) {
        // The edited manifest's type and source warehouse seed a new ManifestCheckout. The
        // warehouse is set before loadManifest runs, then action.addManifestStart is sent just as
        // for a new entry.
        int manifestType = manifest.getType();
        long warehouseId = manifest.sourceWarehouseID;

        final AppSession session = SessionManager.getInstance(this).getCurrentSession();
        operation = new ManifestCheckout(session, manifestType);
        operation.setWarehouseId(warehouseId);
        operation.loadManifest(manifest);

        //通知开始新单据录入
        Intent intent = new Intent("action.addManifestStart");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 添加单据付款
     */
    public void addPayment(Payment payment) {
        if (operation != null) {
            // Payment changes are announced with action.paymentChanged.
            operation.addPayment(payment);
            notifyPaymentChanged();
        }
    }

    /**
     * 设置并更新单据备注信息
     *
     * @param remark 备注信息
     */
    public void setRemark(String remark) {
        if (operation != null) {
            operation.setRemark(remark);
            // Sends counterPartyChanged, whereas setCounterPartyRemark sends manifestChanged.
            notifyCounterPartyChanged();
        }
    }

    /**
     * 设置单据整体付款账户
     *
     * @param payAccountName 付款账户名称。
     */
    public void setPayAccount(String payAccountCode, String payAccountName) {
        if (operation != null) {
            operation.setPayAccount(payAccountCode, payAccountName);
            notifyManifestChanged();
        }
    }

    /**
     * 向单据中添加交易。
     *
     * @param transactions 添加交易。
     */
    public void addTransactions(List<Manifest.ManifestTransaction> transactions) {
        if (operation != null) {
            operation.addTransactions(transactions);
            notifyManifestChanged();
        }
    }

    /**
     * @param transactions 添加交易。
     */
    public void setTransactions(Manifest.ManifestTransaction[] transactions) {
        if (operation != null) {
            // Replaces the transactions without any broadcast, unlike addTransactions and
            // updateTransactions.
            operation.setTransactions(transactions);
        }
    }

    /**
     * 包含属性值
     */
    public boolean containsSkuValue(@NonNull Product product, SKUValue skuValue) {
        // Returns false when no entry is in progress.
        return operation != null && operation.containsSkuValue(product, skuValue);
    }

    /**
     * 完成单据录入，将录入信息解析，并保存成单据
     *
     * @param isPay 是否支付
     * @return 返回结果 true:录入完成，表示数据无误；false：数据录入有误。
     */
    public boolean finishAddManifestCash(boolean isPay) {
        // Has no null guard. Success broadcasts action.addManifestFinished without a manifest
        // extra and notifies inventory and manifests; operation is kept.
        boolean result = operation.saveCashManifest(isPay);
        if (result) {
            Intent intent = new Intent("action.addManifestFinished");
            // 没有多余的信息
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            ServiceStatusReporter.report(1);
            // 通知内容变化
            getContentResolver().notifyChange(ManifestNotifier.Inventory
                    .getUri(getPackageName()), null);
            getContentResolver().notifyChange(ManifestNotifier.Manifests
                    .getUri(getPackageName()), null);
        }
        return result;
    }

    /**
     * 根据交易索引，将其从交易单中移除。
     *
     * @param index 交易索引。
     */
    public double removeTransactionAt(int index) {
        if (operation == null) {
            return 0d;
        }
        // Returns whatever the operation reports for the removed index, or 0 when nothing is in
        // progress. manifestChanged follows every call on a started entry.
        double result = operation.removeTransactionAt(index);
        notifyManifestChanged();
        return result;
    }

    /**
     * 根据交易概要描述。
     *
     * @param transaction 交易。
     * @return 交易概要描述。
     */
    public String describeCountingTransaction(CountingTransaction transaction) {
        // Needs a started operation; there is no null guard.
        return operation.describeCountingTransaction(transaction);
    }

    /**
     * 开始新的单据录入流程。(组装)
     */
    public void startProductAssemble() {
        AppSession session = SessionManager.getInstance(this).getCurrentSession();
        // This entry announces itself with action.productAssemble rather than
        // action.addManifestStart.
        this.operation = new CashierBase(session, 23);
        //通知开始新单据录入
        Intent intent = new Intent("action.productAssemble");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 设置实际售价
     *
     * @param totalAmount    实际售价
     */
    public void setTotalPrice(double totalAmount) {
        if (operation == null) {
            return;
        }
        operation.setTotalPrice(totalAmount);
    }

    /**
     * 设置单据仓库
     */
    public void setWarehouseId(long warehouseId) {
        // Has no null guard, unlike setTotalPrice above.
        operation.setWarehouseId(warehouseId);
    }

    /**
     * 从单据中删去交易
     */
    public void removeTransaction(Manifest.ManifestTransaction transaction) {
        if (operation == null) {
            return;
        }
        operation.removeTransaction(transaction);
        notifyManifestChanged();
    }

    /**
     * 开始新的单据录入流程。（退货）
     */
    @WorkerThread
    public void startManifestReturn(@NonNull Manifest manifest) {
        // 新建退货单
        AppSession session = SessionManager.getInstance(this).getCurrentSession();
        // Uses the same ManifestCheckout constructor as startManifestCopy, with false here and
        // true there.
        operation = new ManifestCheckout(session, manifest, false);
        //通知开始新单据录入
        Intent intent = new Intent("action.addManifestStart");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 设置结算备注信息
     * @param remark 备注
     */
    public void setPayRemark(String remark){
        if(operation == null){
            return;
        }
        operation.setPayRemark(remark);
    }

    /**
     * 从单据中删去交易列表
     */
    public void removeTransactions(List<Manifest.ManifestTransaction> listTransaction) {
        if (operation == null) {
            return;
        }
        operation.removeTransactions(listTransaction);
        notifyManifestChanged();
    }

    /**
     * 获取单据备注信息
     */
    public String getManifestRemark() {
        return operation.getManifestRemark();
    }

    /**
     * 更新交易列表，调用此方法，将直接用输入的交易集合替换原有的交易列表。
     * @param transactions 交易列表
     */
    public void updateTransactions(List<Manifest.ManifestTransaction> transactions) {
        if (operation == null) {
            return;
        }
        // Unlike setTransactions, this replacement is followed by manifestChanged.
        operation.updateTransactions(transactions);
        notifyManifestChanged();
    }


    /**
     * 开始新的单据录入流程(复制单据)。
     *
     * @param itemManifest 被复制的单据。
     */
    @WorkerThread
    public void startManifestCopy(Manifest itemManifest) {
        final AppSession session = SessionManager.getInstance(this).getCurrentSession();
        this.operation = new ManifestCheckout(session, itemManifest, true);
        //通知开始新单据录入
        Intent intent = new Intent("action.addManifestStart");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 根据参数transaction,获取显示文本
     */
    public String describeTransaction(Manifest.ManifestTransaction transaction) {
        return operation.describeTransaction(transaction);
    }

    /**
     * 设置支付备注信息
     * @param remark 备注
     */
    public void setPaymentRemark(String remark){
        if(operation == null){
            return;
        }
        // The payment remark sends paymentChanged, while setPayRemark sends nothing.
        operation.setPaymentRemark(remark);
        notifyPaymentChanged();
    }

    /**
     * 设置已支付金额
     * @param paidAmount 已支付金额
     */
    public void setPaidAmount(double paidAmount) {
        // Has no null guard and broadcasts manifestChanged after the amount is set.
        operation.setPaidAmount(paidAmount);
        notifyManifestChanged();
    }

    /**
     * 更新单据时间
     * @param manifestTime 单据时间
     */
    public void setManifestTime(long manifestTime) {
        operation.setManifestTime(manifestTime);
    }

    /**
     * 获取付款账户名称
     * @return 返回付款账户名称
     */
    public String getPayMethodName() {
        return operation.getPayMethodName();
    }

    /**
     * 向单据中添加交易链表
     *
     * @param transactions 交易链表
     */
    public void addCountingTransactions(@NonNull List<CountingTransaction> transactions) {
        if (operation == null) {
            return;
        }
        operation.addCountingTransactions(transactions);
        notifyManifestChanged();
    }

    /**
     * 根据交易概要描述。
     *
     * @param transaction 交易。
     * @return 交易概要描述。
     */
    public String describeTransactionDetail(Manifest.ManifestTransaction transaction) {
        // Always passes false as the second argument of describeTransactionDetail.
        return operation.describeTransactionDetail(transaction, false);
    }

    /**
     * 增加备注
     *
     * @param remark 备注信息
     */
    public void setContactsRemark(String remark) {
        operation.setContactsRemark(remark);
    }

    /**
     * 获取单据中付款账户的code
     *
     * @return 返回付款账号的code
     */
    public String getPayAccountCode() {
        return operation.getPayAccountCode();
    }

    /**
     * 设置新的支付方式
     *
     * @param payMethod 支付方式
     */
    public void setPayMethod(String payMethod) {
        if (operation == null) {
            return;
        }
        operation.setPayMethod(payMethod);
    }

    /**
     * 获取单号
     * @return 返回单号
     */
    public String getManifestNumber() {
        return operation.getManifestNumber();
    }

    /**
     * 设置并更新单据备注信息
     */
    public void setCounterPartyRemark(String remark) {
        if (operation != null) {
            operation.setCounterPartyRemark(remark);
            notifyManifestChanged();
        }
    }

    /**
     * 获取单据状态
     * @return 返回单据状态
     */
    public String getManifestStatus() {
        return operation.getManifestStatus();
    }

    /**
     * 获取操作类唯一表示符
     */
    public String getOperationId() {
        // Returns an empty string when nothing is in progress, so an id comparison fails instead
        // of throwing.
        return operation == null ? "" : operation.getId();
    }

    /**
     * 获取往来单位信息
     *
     * @return 联系人信息
     */
    @Nullable
    public Contacts getContacts() {
        // With no operation a new empty Contacts is returned rather than null, though the
        // operation's own result may still be null.
        return operation == null ? new Contacts() : operation.getContacts();
    }

    /**
     * 移除当前订单的支付方式。
     */
    public void removePayment() {
        if (operation != null) {
            operation.removePayment();
            notifyPaymentChanged();
        }
    }

    /**
     * 获取自定义单据录入支付方式。
     *
     * @return 自定义单据录入支付方式。
     */
    public List<Payment> getPayments() {
        return operation == null ? new ArrayList<Payment>() : operation.getPayments();
    }

    /**
     * 判断录入信息所构建的单据是否存在问题。
     *
     * @return 是否存在问题。
     */
    public boolean isOperationComplete() {
        return operation != null && operation.isComplete();
    }

    /**
     * 获取付款备注信息
     *
     * @return 返回付款备注信息
     */
    public String getPaymentNote() {
        return operation == null ? "" : operation.getPaymentNote();
    }

    /**
     * 获取单据类型
     *
     * @return 单据类型
     */
    public int getOperationType() {
        // A return value of 0 means no entry is in progress.
        return operation == null ? 0 : operation.getType();
    }

    /**
     * 获取货币与本位币的汇率
     */
    public double getExchangeRate() {
        // Returns a rate of 1 when nothing is in progress.
        return operation == null ? 1d : operation.getExchangeRate();
    }

    /**
     * 获取操作时间
     */
    public long getTimestamp() {
        return operation == null ? 0 : operation.getTimestamp();
    }

    /**
     * 获取单号
     */
    public String getSerialNumber() {
        return operation == null ? "" : operation.getSerialNumber();
    }

    /**
     * 获取业务发生时间
     */
    public long getBusinessTime() {
        return operation == null ? 0L : operation.getBusinessTime();
    }

    /**
     * 获取单据创建时间
     */
    public long getCreateTime() {
        // Has no null guard, unlike the neighbouring time getters.
        return operation.getCreateTime();
    }

    /**
     * 获取单据备注信息
     */
    public String getRemarkText() {
        return operation == null ? "" : operation.getRemarkText();
    }

    /**
     * 清除所有交易
     */
    public void clearTransactions() {
        if (operation != null) {
            operation.clearTransactions();
            notifyManifestChanged();
        }
    }

    /**
     * 获取录入类操作交易集合。
     *
     * @return 交易集合。
     */
    public List<Manifest.ManifestTransaction> getTransactions() {
        return operation == null ? new ArrayList<Manifest.ManifestTransaction>()
                : operation.getTransactions();
    }

    /**
     * 获取录入类操作交易集合。
     *
     * @return 交易集合。
     */
    public List<CountingTransaction> getCountingTransactionList() {
        return operation == null ? new ArrayList<CountingTransaction>()
                : operation.getCountingTransactionList();
    }

    /**
     * 获取录入类操作收款数目。
     *
     * @return 收款数目。
     */
    public double getReceivedAmount() {
        return operation == null ? 0d : operation.getReceivedAmount();
    }

    /**
     * 获取录入类操作欠款数目。
     *
     * @return 欠款数目。
     */
    public double getDebtAmount() {
        return operation == null ? 0d : operation.getDebtAmount();
    }

    /**
     * 获取录入类操作折扣数目。
     *
     * @return 折扣数目。
     */
    public double getDiscountAmount() {
        return operation == null ? 0d : operation.getDiscountAmount();
    }

    /**
     * 设置单据的桌台
     */
    public void setDiningTable(long tableId, String tableName) {
        if (operation != null) {
            operation.setDiningTable(tableId, tableName);
        }
    }

    /**
     * 单据的桌台, 不是桌台的单时为-1
     */
    public long getDiningTableId() {
        // A return value of -1 means either no entry is in progress or the entry has no dining
        // table.
        return operation == null ? -1L : operation.getTableId();
    }

    /**
     * 设置桌台上已下单的明细
     */
    public void setOldTransactions(Manifest.ManifestTransaction[] transactions) {
        if (operation != null) {
            // The transactions are only stored; no broadcast follows.
            operation.setOldTransactions(transactions);
        }
    }
}
