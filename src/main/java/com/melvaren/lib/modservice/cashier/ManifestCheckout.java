/*
 * Checks out a manifest by sending it to the main cashier host. checkout stores printIt, then
 * hands doCheckout a callback that calls CashierApiClient.preinsertManifest and keeps the reply in
 * payMessage. The callback returns 0 or -1 to signal whether that remote call succeeded. checkout
 * then returns either the Manifest or payMessage.
 */
package com.melvaren.lib.modservice.cashier;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestInfo;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modservice.api.CashierApiClient;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.OnlineSession;

import java.util.ArrayList;
import java.util.List;

public class ManifestCheckout extends CashierBase {

    private String payMessage = "";
    private boolean printIt = true;

    public ManifestCheckout(@NonNull AppSession context, int manifestType) {
        super(context, manifestType);
    }

    public ManifestCheckout(@NonNull AppSession context, Manifest manifest, boolean returnedBack) {
        super(context, manifest, returnedBack);
    }

    /**
     * The shop id is empty when the session is not an OnlineSession, and a null fees list is
     * replaced with an empty one so toArray can run. The payment account UUID is a fixed literal
     * rather than a value from paymentList, and dateInSecond is narrowed to int.
     */
    private CheckoutCallback checkoutCallback = new CheckoutCallback() {
        @Override
        public int onCheckout(ManifestService manifestService, ManifestInfo manifestInfo,
                     Manifest.ManifestTransaction[] transactions, double discount, double eraseAmount,
                     String partyUuid, List<Payment> paymentList, long tableId) {
            String cashierId = context.getServiceManager().getBookInfoService().getMainCashierHost();
            String bid = "";
            if (context instanceof OnlineSession) {
                bid = ((OnlineSession) context).getBookId();
            }
            CashierApiClient client = new CashierApiClient();
            if (fees == null) {
                fees = new ArrayList<>();
            }
            payMessage = client.preinsertManifest(cashierId, bid, manifestInfo, fees.toArray(new Fee[0]),
                    transactions, oldTransactions, manifestInfo.type, (int) manifestInfo.dateInSecond,
                    manifestInfo.id, discount, manifestInfo.manifestRemark, eraseAmount, partyUuid,
                    "F0927FBE-588F-11E6-B31F-01E295731657", tableId, tableName, printIt);

            // An empty payMessage means success and gives 0; any other message gives -1.
            return TextUtils.isEmpty(payMessage) ? 0 : -1;
        }
    };

    /**
     * 台账结算
     *
     * @param printIt 是否打印，true为打印，否则，不打印
     * @return 成功，返回台账对象，否则，返回描述异常的对象
     */
    @Nullable
    public Object checkout(boolean printIt) {
        Object object;
        // A tableId of -1 means no table was chosen, so no checkout is attempted and a prompt
        // message is returned.
        if (tableId == -1L) {
            object = "请输入餐桌号";
        } else {
            // printIt must be set before doCheckout runs, because the callback reads this field.
            this.printIt = printIt;
            Object returnMsg = doCheckout(context, manifest, transactionList, payments, tableId, tableName,
                    checkoutCallback);
            // Any result that is not a Manifest is replaced by payMessage, the last message the
            // callback set.
            object = returnMsg instanceof Manifest ? returnMsg : payMessage;
        }
        return object;
    }
}
