/*
 * Builds the label and value rows of a manifest's detail screen and shows them in a RecyclerView.
 * rows() assembles the list in a fixed order: table (only when a TableUsage was set), type, date,
 * operator, one row per item line, one per returned line, total, fees, payments, pay method and
 * remark (each only if not empty), then warehouse. line() formats each item line. getItemCount and
 * onBindViewHolder both rebuild that list, so each reflects the manifest and setter values at the
 * time of the call.
 */
package com.melvaren.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.app.util.DateFormats;
import com.melvaren.lib.modcore.model.Fee;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modcore.model.TableUsage;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 描述：单据详情的各行(名称, 值): 桌号(有开台时在首行), 单据信息, 明细, 退货明细, 合计, 费用, 收款, 备注, 仓库(末行)
 */
public class ManifestDetailAdapter extends RecyclerView.Adapter<ManifestDetailAdapter.RowHolder> {

    /**
     * Indexed by manifest.getType(); only types 0 to 3 get a name, and any other type is shown as
     * its number.
     */
    private static final String[] TYPE_NAMES = {"进货单", "出货单", "进货退单", "出货退单"};

    private final LayoutInflater inflater;
    private final Manifest manifest;
    /**
     * Prints at most two decimals and drops trailing zeros, e.g. 12.50 gives "12.5" and 3.0 gives
     * "3".
     */
    private final DecimalFormat format = new DecimalFormat("0.##");
    private String warehouseName;
    private TableUsage tableUsage;

    public ManifestDetailAdapter(Context context, Manifest manifest) {
        this.inflater = LayoutInflater.from(context);
        this.manifest = manifest;
    }

    public void setWarehouseName(String warehouseName) {
        this.warehouseName = warehouseName;
    }

    public void setTableUsage(TableUsage tableUsage) {
        this.tableUsage = tableUsage;
    }

    /**
     * The position of each row depends on which optional rows are present, e.g. with a table usage
     * the type row is at index 1 rather than 0.
     */
    private List<String[]> rows() {
        List<String[]> rows = new ArrayList<>();
        if (tableUsage != null) {
            rows.add(new String[]{"桌号", tableUsage.regionName + tableUsage.tableName});
        }
        int type = manifest.getType();
        // The bounds check keeps an unknown type such as 5 from throwing; it is shown as "5".
        rows.add(new String[]{"类型", type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : String.valueOf(type)});
        // The manifest stores seconds, and Date takes milliseconds, so the value is multiplied by
        // 1000 as a long.
        rows.add(new String[]{"日期", DateFormats.formatDate(new Date(manifest.getDateInSecond() * 1000L))});
        // Falls back to the operator id when the operator name is null or empty.
        rows.add(new String[]{"开单人", TextUtils.isEmpty(manifest.getOperator()) ? String.valueOf(manifest.getOperatorId())
                : manifest.getOperator()});
        for (Manifest.ManifestTransaction transaction : manifest.manifestTransactions) {
            rows.add(line("", transaction));
        }
        // Lines of returned manifests get the return prefix so they stand apart from the sold or
        // bought lines listed above them.
        for (Manifest returned : manifest.returnManifests) {
            for (Manifest.ManifestTransaction transaction : returned.manifestTransactions) {
                rows.add(line("退 ", transaction));
            }
        }
        rows.add(new String[]{"合计", format.format(manifest.calculateFinalAmount())});
        for (Fee fee : manifest.fees) {
            // A fee with no account name gets the generic fee label.
            rows.add(new String[]{TextUtils.isEmpty(fee.accountName) ? "费用" : fee.accountName, format.format(fee.amount)});
        }
        for (Payment payment : manifest.payments) {
            rows.add(new String[]{payment.paymentName, format.format(payment.amount)});
        }
        if (!TextUtils.isEmpty(manifest.getManifestPayMethod())) {
            rows.add(new String[]{"结算方式", manifest.getManifestPayMethod()});
        }
        if (!TextUtils.isEmpty(manifest.getManifestRemark())) {
            rows.add(new String[]{"备注", manifest.getManifestRemark()});
        }
        // Without a warehouse name from setWarehouseName, the source warehouse id is shown
        // instead.
        rows.add(new String[]{"仓库", warehouseName == null ? String.valueOf(manifest.sourceWarehouseID) : warehouseName});
        return rows;
    }

    /**
     * 名称(规格)与 数量 x 单价 = 小计
     */
    private String[] line(String prefix, Manifest.ManifestTransaction transaction) {
        StringBuilder name = new StringBuilder(prefix).append(transaction.getProductName());
        SKUValue[] skuValues = transaction.getSkuValues();
        if (skuValues != null && skuValues.length > 0) {
            name.append(" (");
            for (int i = 0; i < skuValues.length; i++) {
                // SKU values are joined by "/", e.g. two values give "name (L/Red)".
                name.append(i == 0 ? "" : "/").append(skuValues[i].getSkuValue());
            }
            name.append(")");
        }
        double count = transaction.getProductCount();
        // The unit price shown is already discounted, e.g. count 2, price 10 and discount 0.8
        // print "2 x 8 = 16".
        double price = transaction.getProductPrice() * transaction.getProductDiscount();
        return new String[]{name.toString(), format.format(count) + " x " + format.format(price) + " = " + format.format(count * price)};
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.item_manifest_detail_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The whole row list is rebuilt for every bind; only the row at position is used.
        String[] row = rows().get(position);
        holder.label.setText(row[0]);
        holder.value.setText(row[1]);
    }

    @Override
    public int getItemCount() {
        return rows().size();
    }

    /**
     * Holds the two text views of one row layout, so a recycled row only needs its text set again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {

        final TextView label;
        final TextView value;

        RowHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.detail_row_label_tv);
            value = itemView.findViewById(R.id.detail_row_value_tv);
        }
    }
}
