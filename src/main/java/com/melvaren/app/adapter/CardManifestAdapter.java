/*
 * Shows card transaction records in a RecyclerView, with one row per CardManifest giving its date,
 * amount and a type label. The constructor copies the records and caches the date formatter and
 * two colours. onBindViewHolder formats each record and picks the label and amount colour from
 * manifestType. A row click hands the listener set through setOnItemClickListener the record at
 * that row's current layout position.
 */
package com.melvaren.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.module.res.R;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.modcore.model.CardManifest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * @brief 流水adapter
 */
public class CardManifestAdapter extends RecyclerView.Adapter<CardManifestAdapter.CardManifestViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Private copy filled once in the constructor, so later changes to the caller's list don't
     * reach the adapter.
     */
    private List<CardManifest> manifests;

    /**
     * Shared by all rows; it gives minute precision in the device's default time zone.
     */
    private SimpleDateFormat dateFormat;
    private int primaryColor;
    private final int mainTextColor;

    /**
     * manifests must not be null, since addAll is called on it; an empty list gives an empty view.
     */
    public CardManifestAdapter(Context context, List<CardManifest> manifests) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA);
        this.primaryColor = this.context.getResources().getColor(R.color.primary);
        this.mainTextColor = this.context.getResources().getColor(R.color.font_main);
        this.manifests = new ArrayList<>();
        this.manifests.addAll(manifests);
    }

    @Override
    public CardManifestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = inflater.inflate(R.layout.item_stored_card_manifest, parent, false);
        return new CardManifestViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final CardManifestViewHolder holder, int position) {

        CardManifest manifest = manifests.get(position);
        // The cast applies to manifestTimestamp before the multiply, so seconds become
        // milliseconds in long arithmetic: 1,500,000,000 gives 1,500,000,000,000, which would
        // overflow an int.
        long timestamp = (long) manifest.manifestTimestamp*1000;
        String date = dateFormat.format(new Date(timestamp));
        holder.dateView.setText(date);

        double amount = manifest.amount;
        holder.amountView.setAmount(amount);

        int manifestType = manifest.manifestType;
        // Types 18 and 3 colour the amount with the primary colour, and 19 and 1 with the main
        // text colour; any other type gets a generic label and is coloured by the sign of its
        // amount.
        if (18 == manifestType) {
            holder.typeView.setText("充值");
            holder.amountView.setTextColor(primaryColor);
        } else if (19 == manifestType) {
            holder.typeView.setText("退卡");
            holder.amountView.setTextColor(mainTextColor);
        } else if (1 == manifestType) {
            holder.typeView.setText("消费");
            holder.amountView.setTextColor(mainTextColor);
        } else if (3 == manifestType) {
            // For type 3 the label depends only on whether the record ID begins with "C".
            if (manifest.manifestID.startsWith("C")) {
                holder.typeView.setText("退货");
            } else {
                holder.typeView.setText("退单");
            }
            holder.amountView.setTextColor(primaryColor);
        } else {
            holder.typeView.setText("交易");
            // Zero counts as non-negative and gets the primary colour.
            if (amount < 0) {
                holder.amountView.setTextColor(mainTextColor);
            } else {
                holder.amountView.setTextColor(primaryColor);
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    // Reads the position at click time rather than the bound position, so the
                    // record handed out matches the row's place in the layout when tapped.
                    int position = holder.getLayoutPosition();
                    CardManifest manifest = manifests.get(position);
                    itemClickListener.onItemClick(manifest, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return manifests.size();
    }

    class CardManifestViewHolder extends RecyclerView.ViewHolder {

        private TextView typeView;
        private TextView dateView;
        private MoneyTextView amountView;

        public CardManifestViewHolder(View itemView) {
            super(itemView);

            typeView = (TextView) itemView.findViewById(R.id.item_stored_card_manifest_type);
            dateView = (TextView) itemView.findViewById(R.id.item_stored_card_manifest_date_tv);
            amountView = (MoneyTextView) itemView.findViewById(R.id.item_stored_card_manifest_amount_tv);
        }
    }

    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(CardManifest manifest, int position);
    }
}
