/*
 * Binds manifest transactions to a ListView, one row per transaction with its product name and
 * count. The constructor and setTransactions copy the given list, so later changes to the caller's
 * list never reach the rows. A recycled row view is reused when the ListView passes one, and both
 * texts are filled again on every call.
 */
package com.melvaren.app.ui.manifest.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.lib.modcore.model.Manifest;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述：生产单的明细: 商品名和生产数量
 */
public class ManufacturingTransactionAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<Manifest.ManifestTransaction> transactions = new ArrayList<>();

    public ManufacturingTransactionAdapter(Context context, List<Manifest.ManifestTransaction> transactions) {
        this.inflater = LayoutInflater.from(context);
        setTransactions(transactions);
    }

    public void setTransactions(List<Manifest.ManifestTransaction> transactions) {
        // Copying into a new ArrayList throws on a null argument. No notifyDataSetChanged happens
        // here, so an attached list shows the new rows only when it is notified or redrawn.
        this.transactions = new ArrayList<>(transactions);
    }

    @Override
    public int getCount() {
        return transactions.size();
    }

    @Override
    public Manifest.ManifestTransaction getItem(int position) {
        return transactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_manifest_detail_row, parent, false);
        }
        // The count gets at most two decimals and no trailing zeros, and the unit follows with no
        // space. For example, 2.5 with unit kg shows 2.5kg and 3.0 shows 3kg; a null unit adds
        // nothing.
        Manifest.ManifestTransaction transaction = getItem(position);
        ((TextView) convertView.findViewById(R.id.detail_row_label_tv)).setText(transaction.getProductName());
        ((TextView) convertView.findViewById(R.id.detail_row_value_tv)).setText(
                new DecimalFormat("0.##").format(transaction.getProductCount()) + (transaction.getProductUnit() == null ? "" : transaction.getProductUnit()));
        return convertView;
    }
}
