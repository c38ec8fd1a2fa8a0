/*
 * Recharges a member's balance and returns it as a manifest. The setters collect the amount and
 * fee. submit checks the member and a single payment, then records the recharge and the discount
 * update through the local services under the session write lock. Finally it attaches one
 * transaction for the total and returns the manifest; errors come back as message strings.
 */
package com.melvaren.lib.modservice.cashier;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.useragent.AppSession;

import java.util.ArrayList;
import java.util.List;

public class RechargeManifest extends CashierBase {

    private double rechargeAmount = 0;
    private double rechargeFee = 0;

    public RechargeManifest(@NonNull AppSession context) {
        super(context, 18);
    }

    public void setRechargeAmount(double rechargeAmount) {
        // Negative values are ignored and the previous value is kept, so setRechargeAmount(-5)
        // after setRechargeAmount(100) leaves 100.
        this.rechargeAmount = rechargeAmount < 0 ? this.rechargeAmount : rechargeAmount;
    }

    public void setRechargeFee(double rechargeFee) {
        this.rechargeFee = rechargeFee < 0 ? this.rechargeFee : rechargeFee;
    }

    @Override
    public double getTotalAmount() {
        // The fee is not included: with amount 100 and fee 5 this returns 100.
        return rechargeAmount;
    }

    @Nullable
    @Override
    public Object submit() {
        Contacts contact = getContact();
        if (contact == null) {
            return "请提供会员信息";
        }
        // Checks run in order: member, amount, exactly one payment, then a non-empty payment UUID.
        // The first failed check returns its message.
        if (rechargeAmount < 0) {
            return "充值金额不能小于0";
        }
        if (payments.isEmpty()) {
            return "先选择支付方式";
        }
        if (payments.size() > 1) {
            return "暂时不支持联合支付";
        }
        String paymentUuid = payments.get(0).paymentUUID;
        if (TextUtils.isEmpty(paymentUuid)) {
            return "支付参数错误";
        }

        try {
            context.beginWrite();
            ServiceManager serviceManager = context.getServiceManager();
            if (serviceManager == null) {
                return "充值服务初始化失败";
            }
            // 处理会员充值
            int result = serviceManager.getManifestService()
                    .rechargeMember(contact.getUuid(), paymentUuid, rechargeAmount + rechargeFee, rechargeAmount);
            // rechargeMember was given amount plus fee and the amount alone, for example 105 and
            // 100 for amount 100 and fee 5. A nonzero result stops before the discount update, and
            // the finally block still releases the lock.
            if (result != 0) {
                return "充值失败";
            }

            // 处理会员折扣
            result = serviceManager.getContactsService().updateMemberDiscount(contact);
            if (result != 0) {
                return "更新折扣信息失败";
            }
        } finally {
            context.endWrite();
        }
        // The transaction is built only after both service calls returned 0 and the lock is
        // released. It has count 1 and a price of amount plus fee.
        List<Manifest.ManifestTransaction> transactions = new ArrayList<>();
        Manifest.ManifestTransaction transaction = new Manifest.ManifestTransaction();
        transaction.setProductCount(1);
        transaction.setProductPrice(rechargeAmount + rechargeFee);
        transactions.add(transaction);
        setTransactions(transactions);
        return manifest;
    }
}
