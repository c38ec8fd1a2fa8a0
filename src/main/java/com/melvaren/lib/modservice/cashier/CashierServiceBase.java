/*
 * Performs table operations against the session's local services. Each method takes the session
 * write lock, works through the ServiceManager, and releases the lock in a finally block, so early
 * returns still unlock. Methods return "" on success and a failure message otherwise, except
 * buildChangeTableIntent, which reports through Intent extras. Some paths cast the session to
 * OnlineSession to reach the user's token or current member.
 */
package com.melvaren.lib.modservice.cashier;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.lib.common.util.IpUtils;
import com.melvaren.lib.modcore.DiningTableService;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.SKUService;
import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.TableUsageService;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.OnlineSession;
import com.melvaren.useragent.api.SmallShopApi;

public class CashierServiceBase {

    protected AppSession context;

    public CashierServiceBase(@NonNull AppSession context) {
        this.context = context;
    }

    /**
     * A zero result from the table-usage service means success; any other value maps to a fixed
     * failure message.
     */
    public String changeTable(long newTableId, long oldTableId) {
        this.context.beginWrite();
        try {
            ServiceManager serviceManager = this.context.getServiceManager();
            int result = serviceManager.getTableUsageService().changeTable(newTableId, oldTableId);
            return result == 0 ? "" : "换桌失败";
        } finally {
            this.context.endWrite();
        }
    }

    public String unlockTable(long tableID, String manifestId) {
        String message;
        try {
            context.beginWrite();
            ServiceManager serviceManager = context.getServiceManager();
            TableUsageService service = serviceManager.getTableUsageService();
            // With a manifest id, the order is first cancelled on the server using the user's
            // token. A non-empty code from that call is returned as is, and the local table is
            // then not released.
            if (IpUtils.isNotEmpty(manifestId)) {
                OnlineSession session = (OnlineSession) context;
                String token = session.getUserInfo().getToken();
                //从服务器撤台
                SmallShopApi api = new SmallShopApi();
                String code = api.cancelOrder(token, manifestId, "撤台");
                if (IpUtils.isNotEmpty(code)) {
                    return code;
                }
            }
            int result = service.releaseTable(tableID);
            message = result == 0 ? "" : "餐桌解锁失败";
        } finally {
            context.endWrite();
        }

        return message;
    }

    public String openTable(TableUsage tableUsage) {
        this.context.beginWrite();
        try {
            ServiceManager serviceManager = this.context.getServiceManager();
            TableUsageService service = serviceManager.getTableUsageService();
            // 校对开台信息
            if (tableUsage == null) {
                return "参数错误";
            }
            // 未指定操作人员时，从会话中获取当前操作人员的用户id
            if (tableUsage.operatorID <= 0) {
                OnlineSession session = (OnlineSession) context;
                BookMember operator = session.getCurrentMember();
                if (operator != null) {
                    tableUsage.operatorID = Integer.parseInt(operator.getUserId());
                }
            }
            int result = service.lockTable(tableUsage);
            return result == 0 ? "" : "开台失败";
        } finally {
            this.context.endWrite();
        }
    }

    /**
     * Changes the table locally and reports the outcome in Intent extras. "extra.desc" holds "" on
     * success or a failure message; on failure no other extras are set.
     */
    public Intent buildChangeTableIntent(long newTableId, long oldTableId, String manifestId) {
        Intent data = new Intent();
        this.context.beginWrite();
        try {
            ServiceManager serviceManager = this.context.getServiceManager();
            TableUsageService tableUsageService = serviceManager.getTableUsageService();
            DiningTableService diningTableService = serviceManager.getDiningTableService();
            ManifestService manifestService = serviceManager.getManifestService();

            int status = tableUsageService.changeTable(newTableId, oldTableId);

            if (status != 0) {
                data.putExtra("extra.desc", "换桌失败");
                return data;
            }
            data.putExtra("extra.desc", "");
            DiningTable oldDT = diningTableService.getDiningTable(oldTableId);
            DiningTable newDT = diningTableService.getDiningTable(newTableId);
            // For example, region "A" table "3" moving to region "B" table "5" gives "A3->B5".
            data.putExtra("extra.tableName", oldDT.regionName + oldDT.tableName + "->" + newDT.regionName + newDT.tableName);
            data.putExtra("extra.headInfo", "(换台)");
            // With a manifest id, each transaction gets the SKU values looked up by its SKU UUID
            // before the manifest is attached, so the manifest in the intent carries them.
            if (!TextUtils.isEmpty(manifestId)) {
                Manifest manifest = manifestService.getManifest(manifestId);
                Manifest.ManifestTransaction[] manifestTransactions = manifest.getManifestTransactions();
                if (manifestTransactions != null && manifestTransactions.length > 0) {
                    SKUService skuService = serviceManager.getSKUService();
                    for (Manifest.ManifestTransaction transaction : manifestTransactions) {
                        transaction.setSkuValues(skuService.getSKU(transaction.getProductSKUUUID()).getSkuValues());
                    }
                }
                data.putExtra("extra.manifest", manifest);
            }

        } finally {
            this.context.endWrite();
        }
        return data;
    }

}
