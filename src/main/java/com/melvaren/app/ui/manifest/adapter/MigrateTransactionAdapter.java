/*
 * Feeds an array of manifest transactions to a RecyclerView, each row showing the product name and
 * the count with at most two decimals. setTransactions keeps the caller's array itself, not a
 * copy, and redraws every row at once. Writes the caller makes to that array later show only when
 * rows are bound again.
 */
package com.melvaren.app.ui.manifest.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.lib.modcore.model.Manifest;

import java.text.DecimalFormat;

/**
 * 描述：移库单的明细: 商品名和移出数量; 设置明细后即刷新
 */
public class MigrateTransactionAdapter extends RecyclerView.Adapter<MigrateTransactionAdapter.RowHolder> {

    private final LayoutInflater inflater;
    /**
     * Starts as an empty array so getItemCount returns 0 before any setTransactions call.
     */
    private Manifest.ManifestTransaction[] transactions = new Manifest.ManifestTransaction[0];

    public MigrateTransactionAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setTransactions(Manifest.ManifestTransaction[] transactions) {
        this.transactions = transactions;
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.item_manifest_detail_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        Manifest.ManifestTransaction transaction = transactions[position];
        holder.label.setText(transaction.getProductName());
        // Only the count is shown, with no unit: 2.0 renders as 2 and 1.5 as 1.5.
        holder.value.setText(new DecimalFormat("0.##").format(transaction.getProductCount()));
    }

    @Override
    public int getItemCount() {
        return transactions.length;
    }

    static class RowHolder extends RecyclerView.ViewHolder {

        final TextView label;
        final TextView value;

        /**
         * Both text views are found once per inflated row, so binding does not search the view
         * tree again.
         */
        RowHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.detail_row_label_tv);
            value = itemView.findViewById(R.id.detail_row_value_tv);
        }
    }
}
