/*
 * Runs an online payment for the manifest held in a bound ManifestOperateService. init binds the
 * service; the connection callback shows the debt, or finishes the view when no service comes
 * back. qrCodePay and scanCodePay ask MsSettleService to start a trade, using the service's
 * payment note as trade number and its debt as total; outcomes come back as local broadcasts
 * handled in onLocalReceive. A successful scan or polled result, or payAlready, records a payment
 * through setPayment and saves the manifest on a SaveManifestTask. mTradeType, set by the request
 * methods, decides which account setPayment credits.
 */
package com.melvaren.app.presenter.impl.pay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.melvaren.app.view.pay.MsPayView;
import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.pay.IMsPayPresenter;
import com.melvaren.app.ui.pay.SaveManifestTask;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.lib.modservice.service.MsSettleService;
import com.melvaren.useragent.SessionManager;

public class MsPayPresenter extends BasePresenter implements IMsPayPresenter {

    private MsPayView mView;
    /**
     * Set by qrCodePay, scanCodePay and payAlready and read later by setPayment, so the request
     * has to precede the result it pays into.
     */
    private int mTradeType;

    private ManifestOperateService mManifestOpService;
    /**
     * True only when bindService returned true; onDestroyView unbinds only in that case.
     */
    private boolean mBound;
    /**
     * The callbacks fill and clear mManifestOpService; until onServiceConnected runs, methods that
     * need the service skip their work or show a placeholder.
     */
    private ServiceConnection mAddManifestServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ManifestOperateService.ManifestBinder binder = ((ManifestOperateService.ManifestBinder) service);
            mManifestOpService = binder.getService();
            // A binder that yields no service leaves nothing to pay against, so the view is
            // closed.
            if (mManifestOpService == null) {
                if (mView != null) {
                    mView.finish();
                }
            } else {
                if (mView != null) {
                    double debtAmount = mManifestOpService.getDebtAmount();
                    mView.showDebtAmount(debtAmount);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mManifestOpService = null;
        }
    };

    public MsPayPresenter(@NonNull MsPayView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public void init() {
        // BIND_AUTO_CREATE starts the service if needed, but the connection is asynchronous, so
        // mManifestOpService stays null until onServiceConnected fires.
        mBound = mContext.bindService(ManifestOperateService.createIntent(mContext), mAddManifestServiceConn, Context.BIND_AUTO_CREATE);
        if (!mBound) {
            if (mView != null) {
                mView.finish();
            }
        }
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.qrCodePay",
                "action.scanPay",
                "action.getPayResult",
                "action.manifestChanged",
                "action.addManifestFinished",
                "action.manifestARAPFinished",
                "action.paymentChanged"
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        if (mView == null) {
            return;
        }
        String action = intent.getAction();
        if ("action.qrCodePay".equals(action)) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            String qrCode = intent.getStringExtra("extra.qrCode");
            String resultDesc = intent.getStringExtra("extra.resultDesc");
            mView.onQrCodeResult(result, qrCode, resultDesc);

            //轮询是否支付成功
            if (result) {
                // The payment note sent as tradeNo in qrCodePay also identifies the trade to
                // poll.
                String tradeNo = mManifestOpService.getPaymentNote();
                // Polling starts only when a QR code was issued; a failed QR request only reports
                // to the view.
                MsSettleService.queryPayResult(mContext, tradeNo);
            }
        } else if ("action.scanPay".equals(action)) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            String resultDesc = intent.getStringExtra("extra.resultDesc");

            if (result) {//结账成功
                // setPayment runs before the task is created so the saved manifest carries a
                // payment for the current debt.
                setPayment();

                new SaveManifestTask(mContext, mManifestOpService).execute();
            } else {//结账失败
                // A missing count defaults to 50, which the check excludes. So only counts above
                // 30 other than 50 make the service fetch the pending manifest: 35 triggers it,
                // while 20 or an absent extra does not.
                int queryCount = intent.getIntExtra("extra.queryCount", 50);
                if (queryCount > 30
                        && queryCount != 50
                        && mManifestOpService != null) {

                    mManifestOpService.getPendingManifest();
                }
            }

            if (mView != null) {
                mView.onPayResult(result, resultDesc);
            }
        } else if ("action.getPayResult".equals(action)) {
            boolean result = intent.getBooleanExtra("extra.result", false);
            String resultDesc = intent.getStringExtra("extra.resultDesc");

            if (result) {//结账成功
                setPayment();

                new SaveManifestTask(mContext, mManifestOpService).execute();
            }

            if (mView != null) {
                mView.onPayResult(result, resultDesc);
            }
        } else if (mManifestOpService != null && ("action.manifestChanged".equals(action)
                || "action.paymentChanged".equals(action))) {
            double debtAmount = mManifestOpService.getDebtAmount();
            mView.showDebtAmount(debtAmount);

        } else if ("action.addManifestFinished".equals(action)) {
            Manifest manifest = intent.getParcelableExtra("extra.manifest");
            mView.onSaveManifestFinished(manifest);

        } else if ("action.manifestARAPFinished".equals(action)) {
            // This broadcast is answered with an empty Manifest rather than null, so the view
            // always gets an object.
            Manifest manifest = new Manifest();
            mView.onSaveManifestFinished(manifest);
        }
    }

    @Override
    public void onDestroyView() {
        // Unbind whenever the bind succeeded, connected or not.
        if (mBound) {
            mContext.unbindService(mAddManifestServiceConn);
        }
        // Cleared together with the view, so any callback that arrives later finds neither.
        mManifestOpService = null;
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void qrCodePay(int tradeType) {

        if (mView != null) {
            // With the service bound, the trade is requested and a loading state shown. Otherwise
            // the view gets a success flag with an empty code and description, and no request is
            // made.
            if (mManifestOpService != null) {//正常情况
                String tradeNo = mManifestOpService.getPaymentNote();
                double totalAmount = mManifestOpService.getDebtAmount();
                // Stored before the request so that a later successful result credits the account
                // matching this trade type.
                mTradeType = tradeType;
                MsSettleService.requestQrCodePay(mContext, tradeType, tradeNo, totalAmount);

                //加载中
                mView.showLoading();
            } else {
                //显示请稍等
                mView.onQrCodeResult(true, "", "");
            }
        }
    }

    @Override
    public void scanCodePay(int tradeType, String authNo) {
        // Unlike qrCodePay, a missing service or view makes this call do nothing at all.
        if (mView != null && mManifestOpService != null) {
            String tradeNo = mManifestOpService.getPaymentNote();
            double totalAmount = mManifestOpService.getDebtAmount();
            mTradeType = tradeType;
            MsSettleService.requestScanCodePay(mContext, tradeType, tradeNo, totalAmount, authNo);

            //加载中
            mView.showLoading();
        }
    }

    @Override
    public void payAlready(int accountType) {
        // The type is stored even when the service is missing and the method returns, so a later
        // setPayment uses this account type.
        mTradeType = accountType;
        if (mManifestOpService == null) {
            return;
        }
        setPayment();

        new SaveManifestTask(mContext, mManifestOpService).execute();
    }

    /**
     * Builds a payment for the full current debt and adds it to the service. It reads
     * mManifestOpService directly, so it needs a connected service. Missing WeChat or Alipay
     * accounts are created before their UUID is read.
     */
    private void setPayment() {
        Payment payment = new Payment();
        payment.amount = mManifestOpService.getDebtAmount();
        // Trade type 1 (微信) pays into the WeChat account, every other type into the Alipay
        // account; a missing account is created first, as the small shop's paid orders do.
        ServiceManager services = SessionManager.getInstance(mContext).getCurrentSession().getServiceManager();
        if (mTradeType == 1) {
            if (!services.getAccountService().hasWeChatAccount()) {
                services.getAccountService().createWeChatAccount("微信民生账户");
            }
            payment.paymentUUID = services.getManifestService().getWeChatAccountUUID();
        } else {
            if (!services.getAccountService().hasAlipayAccount()) {
                services.getAccountService().createAlipayAccount("支付宝民生账户");
            }
            payment.paymentUUID = services.getManifestService().getAlipayAccountUUID();
        }
        // 收入单据的付款账户(扫码支付为1002001)
        payment.paymentCode = mManifestOpService.getPayAccountCode();

        mManifestOpService.addPayment(payment);
    }

    @Override
    public void stopQueryPayResult(boolean queryResult) {
        // Polling is stopped in every case; queryResult only decides whether the pending manifest
        // is fetched afterwards.
        MsSettleService.stopQueryPayResult(mContext);

        if (queryResult && mManifestOpService != null) {
            //取消后查询可能有成功的
            mManifestOpService.getPendingManifest();
        }
    }
}
