/*
 * Sends table operations to the main cashier host through CashierApiClient instead of using the
 * base class's local services. The constructor looks up that host under the session read lock.
 * Each method returns "" on success and the server's message on failure. When no host is
 * configured it returns a fixed no-cashier text, and when the response status is "exception" it
 * returns a connection-failure text.
 */
package com.melvaren.lib.modservice.cashier;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melvaren.lib.modcore.ServiceManager;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modservice.api.CashierApiClient;
import com.melvaren.useragent.AppSession;
import com.melvaren.useragent.OnlineSession;

public class TableUsageClient extends CashierServiceBase {

    private String cashierId = "";
    private boolean printIt = true;

    public TableUsageClient(@NonNull AppSession context) {
        this(context, true);
    }

    public TableUsageClient(@NonNull AppSession context, boolean printIt) {
        super(context);
        try {
            // If there is no ServiceManager, cashierId stays empty, so every later call returns
            // the no-cashier message without sending anything.
            this.context.beginRead();
            ServiceManager serviceManager = this.context.getServiceManager();
            if (serviceManager == null) {
                return;
            }
            cashierId = serviceManager.getBookInfoService().getMainCashierHost();
        } finally {
            this.context.endRead();
        }
        this.printIt = printIt;
    }

    /**
     * Passes the old table before the new one, matching the parameter order of
     * CashierApiClient.changeTable; printIt comes from the constructor.
     */
    public String changeTableAndPrint(long newTableId, long oldTableId, String manifestId) {
        String message;
        if (TextUtils.isEmpty(cashierId)) {
            message = "未找到此店铺授权的收银机";
        } else {
            // Sessions that are not an OnlineSession send an empty shop id.
            String bid = "";
            if (context instanceof OnlineSession) {
                bid = ((OnlineSession) context).getBookId();
            }
            CashierApiClient client = new CashierApiClient();
            message = client.changeTable(cashierId, bid, oldTableId, newTableId, manifestId, printIt);
            // The status is read from the client after the call, so for an "exception" status this
            // check overrides whatever message was returned.
            if ("exception".equals(client.getResponse().getStatus())) {
                message = "无法连接至主收银机";
            }
        }
        return message;
    }

    @Override
    public String unlockTable(long tableId, String manifestId) {
        String message;
        if (TextUtils.isEmpty(cashierId)) {
            message = "未找到此店铺授权的收银机";
        } else {
            String bid = "";
            if (context instanceof OnlineSession) {
                bid = ((OnlineSession) context).getBookId();
            }
            CashierApiClient client = new CashierApiClient();
            message = client.releaseTable(cashierId, bid, tableId, manifestId);
            if ("exception".equals(client.getResponse().getStatus())) {
                message = "无法连接至主收银机";
            }
        }
        return message;
    }

    @Nullable
    @Override
    public String openTable(TableUsage tableUsage) {
        String message;
        if (TextUtils.isEmpty(cashierId)) {
            message = "未找到此店铺授权的收银机";
        } else {
            String bid = "";
            if (context instanceof OnlineSession) {
                bid = ((OnlineSession) context).getBookId();
            }
            CashierApiClient client = new CashierApiClient();
            message = client.lockTable(cashierId, bid, tableUsage);
            if ("exception".equals(client.getResponse().getStatus())) {
                message = "无法连接至主收银机";
            }
        }
        return message;
    }
}
