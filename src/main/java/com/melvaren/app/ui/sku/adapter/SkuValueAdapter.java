package com.melvaren.app.ui.sku.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.melvaren.app.catering.R;
import com.melvaren.lib.modcore.model.SKUValue;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：规格属性列表, 每行可直接修改名称或删除; 修改写回行里的属性
 */
public class SkuValueAdapter extends BaseAdapter {

    /**
     * 属性被修改或要删除
     */
    public interface SkuValueActionListener {

        void onSkuValueChanged(String oldName, String newName);

        void onSkuValueDelete(SKUValue skuValue);
    }

    private final Context context;
    private List<SKUValue> values;
    private SkuValueActionListener actionListener;

    public SkuValueAdapter(Context context, List<SKUValue> values) {
        this.context = context;
        this.values = values;
    }

    public ArrayList<SKUValue> getValues() {
        return new ArrayList<>(values);
    }

    public void setValues(List<SKUValue> values) {
        this.values = values;
        notifyDataSetChanged();
    }

    public void setActionListener(SkuValueActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public SKUValue getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sku_value, parent, false);
        }
        final SKUValue skuValue = values.get(position);
        EditText valueEt = convertView.findViewById(R.id.item_sku_value_et);
        // 复用的行先去掉上一个属性的监听, 再填入本行的属性
        TextWatcher old = (TextWatcher) valueEt.getTag();
        if (old != null) {
            valueEt.removeTextChangedListener(old);
        }
        valueEt.setText(skuValue.getSkuValue());
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String oldName = skuValue.getSkuValue();
                skuValue.setSkuValue(s.toString());
                if (actionListener != null) {
                    actionListener.onSkuValueChanged(oldName, s.toString());
                }
            }
        };
        valueEt.addTextChangedListener(watcher);
        valueEt.setTag(watcher);
        convertView.findViewById(R.id.item_sku_value_delete_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onSkuValueDelete(skuValue);
                }
            }
        });
        return convertView;
    }
}
