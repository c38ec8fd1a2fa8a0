/*
 * Handles cash checkout for the manifest held in a ManifestOperateService passed to init, which
 * must run first and shows the operation type and debt. payCash adds a cash payment for the full
 * debt. For operation type 19 it then starts a RefundTask. For other types it sets a remark when
 * the service has no operation id and starts a SaveManifestTask. Local broadcasts report the save
 * result, close the page, or refresh the amount. calculateChange shows cash received minus debt.
 */
package com.melvaren.app.presenter.impl.pay;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.helper.FeatureHelper;
import com.melvaren.app.view.pay.PayCashView;
import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.pay.IPayCashPresenter;
import com.melvaren.app.ui.pay.RefundTask;
import com.melvaren.app.ui.pay.SaveManifestTask;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * Description: 收银的Presenter类
 */
public class PayCashPresenter extends BasePresenter implements IPayCashPresenter {

    private PayCashView mView;
    private ManifestOperateService mManifestOpService;

    /**
     * Each task is kept so payCash can refuse to start a second one while the first is running;
     * both tasks receive the same service instance.
     */
    private SaveManifestTask mSaveManifestTask;
    private RefundTask mRefundTask;

    public PayCashPresenter(@NonNull PayCashView view) {
        super(view);
        this.mView = view;
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{
                "action.addManifestFinished",
                "action.manifestARAPFinished",
                "action.manifestChanged",
                "action.refundStoredValueCard",
                "action.paymentChanged"
        };
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        if ("action.addManifestFinished".equals(action)) {
            //获取传递过来的字单信息
            if (mView == null) {
                return;
            }
            Manifest manifest = intent.getParcelableExtra("extra.manifest");
            String resultDesc = intent.getStringExtra("extra.resultDesc");
            // A null manifest with no description is given a default failure text, so the view
            // always has something to show.
            if (manifest == null && TextUtils.isEmpty(resultDesc)) {
                resultDesc = "保存失败.";
            }
            mView.onSaveManifestFinished(manifest, resultDesc);

        } else if ("action.manifestARAPFinished".equals(action)) {
            //结束该页面(无论成功或者失败都结束
            if (mView == null) {
                return;
            }
            mView.finish();

        } else if ("action.manifestChanged".equals(action)
                || "action.paymentChanged".equals(action)) {
            if (mView == null || mManifestOpService == null) {
                return;
            }

            //金额变化导致更新该页面
            int operationType = mManifestOpService.getOperationType();
            double debtAmount = mManifestOpService.getDebtAmount();
            mView.showPayInfo(operationType, debtAmount);

        } else if ("action.refundStoredValueCard".equalsIgnoreCase(action)) {
            // This action is matched case-insensitively, unlike the others.
            if (mView != null) {
                mView.finish();
            }
        } else {
            super.onLocalReceive(intent);
        }
    }

    @Override
    public void onDestroyView() {
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void init(@NonNull ManifestOperateService operateService) {
        mManifestOpService = operateService;

        initView();
    }


    /**
     * Writes the total straight into the service with no null check, so init must have run first.
     */
    @Override
    public void setArApRealAmount(double totalAmount) {
        mManifestOpService.setTotalPrice(totalAmount);
    }

    /**
     * 初始化页面
     */
    private void initView() {
        if (mView == null || mManifestOpService == null) {
            return;
        }

        int operationType = mManifestOpService.getOperationType();

        double debtAmount = mManifestOpService.getDebtAmount();
        mView.showPayInfo(operationType, debtAmount);
    }

    @Override
    public void payCash() {
        if (mManifestOpService == null) {
            return;
        }

        int operationType = mManifestOpService.getOperationType();

        Payment payment = new Payment();
        double debtAmount = mManifestOpService.getDebtAmount();
        payment.amount = debtAmount;
        // The cash account UUID depends on whether the balance card feature is on; the code is
        // 1001 either way.
        if (FeatureHelper.isBalanceCardEnabled()) {
            payment.paymentUUID = "0EA03B3C-0889-11E7-9041-F5787E85AE31";
        } else {
            payment.paymentUUID = "27F795B4-3BC2-40F8-990A-5A34497AF08B";
        }
        // 现金账户
        payment.paymentCode = "1001";

        // The payment is added before branching, so both the refund path and the save path see it.
        // A tap that starts no task takes it off again.
        mManifestOpService.addPayment(payment);

        //保存字单
        if (19 == operationType) {
            // A refund starts only when no earlier refund task is running. A tap during a running
            // refund removes the payment it has just added.
            if (mRefundTask == null
                    || mRefundTask.getStatus() != AsyncTask.Status.RUNNING) {
                mRefundTask = new RefundTask(mContext, mManifestOpService);
                mRefundTask.execute();
            } else {
                mManifestOpService.removePayment();
            }
        } else {
            // The same guard applies to saves, with a tip shown in place of a second task.
            if (mSaveManifestTask != null
                    && mSaveManifestTask.getStatus() == AsyncTask.Status.RUNNING) {
                mManifestOpService.removePayment();
                mView.showSavingTip();
            } else {
                // Only manifests without an operation id get a remark. Type 18 is rejected, with
                // its payment removed. Types 0 and 5 use the manifest remark, and any other type
                // uses the pay method name.
                if (TextUtils.isEmpty(mManifestOpService.getOperationId())) {
                    if (operationType == 18) {
                        mManifestOpService.removePayment();
                        mView.onSaveManifestFinished(null, "充值参数错误");
                        return;
                    } else if ((operationType == 0)
                            || (operationType == 5)) {
                        mManifestOpService
                                .setRemark(mManifestOpService.getManifestRemark());
                    } else {
                        mManifestOpService.setRemark(mManifestOpService
                                .getPayMethodName());
                    }
                }

                mSaveManifestTask = new SaveManifestTask(mContext, mManifestOpService);
                mSaveManifestTask.execute();
            }
        }


    }

    @Override
    public void calculateChange(double cashReceived) {
        if (mView != null) {
            // Example: 100 received against a debt of 87.5 shows 12.5; a shortfall shows a
            // negative value.
            double debtAmount = mManifestOpService.getDebtAmount();

            double change = cashReceived - debtAmount;
            mView.showChange(change);
        }
    }
}
