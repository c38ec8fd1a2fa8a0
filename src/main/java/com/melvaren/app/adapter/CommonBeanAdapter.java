/*
 * Lists named beans in a RecyclerView, one TextView per bean, and marks the bean whose uuid equals
 * selectedUuid with the selected state and colour. setBeans and setSelectedUuid only store values,
 * so rows change once the adapter is notified and rebinds. A tap on a name passes the view, the
 * bound position and the bean to the registered listener.
 */
package com.melvaren.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvaren.app.bean.CommonMetaBean;
import com.melvaren.app.module.res.R;

import java.util.ArrayList;
import java.util.List;

public class CommonBeanAdapter extends RecyclerView.Adapter<CommonBeanAdapter.CommonBeanViewHolder>{

    private List<CommonMetaBean> beans = new ArrayList<>();
    private Context context;

    public CommonBeanAdapter(Context context) {

        this.context = context;
    }

    @Override
    public CommonBeanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(context).inflate(R.layout.item_common_bean, parent, false);
        return new CommonBeanViewHolder(itemView);
    }

    /**
     * Defaults to 0, so no row is selected unless a bean has uuid 0.
     */
    private long selectedUuid = 0;

    public void setSelectedUuid(long selectedUuid) {
        this.selectedUuid = selectedUuid;
    }

    @Override
    public void onBindViewHolder(final CommonBeanViewHolder holder, final int position) {

        final CommonMetaBean bean = beans.get(position);

        holder.nameView.setText(bean.name);

        // Both branches set the state and the colour, because a recycled view may still carry
        // another row's selection.
        if (bean.uuid == selectedUuid) {

            holder.nameView.setSelected(true);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.font_common_bean_selected));
        } else {

            holder.nameView.setSelected(false);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.font_common_bean_not_selected));
        }

        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    // position and bean are the values captured when this row was bound.
                    itemClickListener.onItemClick(view, position, bean);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return beans.size();
    }

    class CommonBeanViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        public CommonBeanViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.item_bean_name_tv);
        }
    }

    /**
     * set click listener.
     */
    private OnBeanClickListener itemClickListener;

    public void setOnItemClickListener(OnBeanClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnBeanClickListener {
        void onItemClick(View view, int position, CommonMetaBean bean);
    }

    /**
     * Keeps the caller's list itself, not a copy, so changes to it show on the next rebind. beans
     * must not be null, since getItemCount calls size on it.
     */
    public void setBeans(List<CommonMetaBean> beans) {
        this.beans = beans;
    }
}
