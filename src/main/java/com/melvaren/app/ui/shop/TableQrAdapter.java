package com.melvaren.app.ui.shop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.melvaren.app.catering.R;
import com.melvaren.app.utils.DensityUtils;
import com.melvaren.app.utils.QrCodeUtils;
import com.melvaren.lib.modcore.model.DiningTable;

import java.util.List;

/**
 * 每张桌台一行: 桌台名和它的二维码(小麦铺二维码内容后加桌台id)
 */
public class TableQrAdapter extends BaseAdapter {

    private final Context context;
    private final String qrCode;
    private final List<DiningTable> tables;

    public TableQrAdapter(Context context, String qrCode, List<DiningTable> tables) {
        this.context = context;
        this.qrCode = qrCode;
        this.tables = tables;
    }

    @Override
    public int getCount() {
        return tables.size();
    }

    @Override
    public Object getItem(int position) {
        return tables.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_table_qr, parent, false);
        }
        DiningTable table = tables.get(position);
        ((TextView) convertView.findViewById(R.id.item_table_qr_name_tv)).setText(table.tableName);
        ImageView qrImage = convertView.findViewById(R.id.item_table_qr_iv);
        int side = DensityUtils.dp2px(context, 120.0F);
        try {
            qrImage.setImageBitmap(QrCodeUtils.createQrBitmap(qrCode + "&tableId=" + table.tableID, side, side));
        } catch (WriterException e) {
            qrImage.setImageDrawable(null);
        }
        return convertView;
    }
}
