/*
 * Backs a swipe-menu list that starts with the adapter's own copy of the printers and ends with
 * three fixed add-action rows. Position p below printers.size() is a printer, and p minus
 * printers.size() indexes ACTION_IDS and ACTION_NAMES. The constructor installs the list's click
 * listener, which routes through the listener set later to onPrinterClick or onActionSelected.
 * canSwipe allows a swipe only on printer rows.
 */
package com.melvaren.app.ui.devices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baoyz.swipemenulistview.ICanSwipeController;
import com.melvaren.app.ui.res.R;
import com.melvaren.app.widget.swipemenu.SwipePartMenuListView;
import com.melvaren.lib.modcore.model.PrinterInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：打印机列表: 先是已添加的打印机(可左滑删除), 后面是添加打印机的操作行
 */
public class PrinterListAdapter extends BaseAdapter implements ICanSwipeController {

    public interface PrinterActionListener {
        /**
         * @param actionId 2 添加蓝牙打印机, 3 添加网络打印机, 4 扫码绑定打印机
         */
        void onActionSelected(int actionId);

        void onPrinterClick(PrinterInfo printerInfo);
    }

    /**
     * ACTION_IDS and ACTION_NAMES are parallel arrays, and their length sets how many action rows
     * follow the printers.
     */
    private static final int[] ACTION_IDS = {2, 3, 4};
    private static final String[] ACTION_NAMES = {"添加蓝牙打印机", "添加网络打印机", "扫码绑定打印机"};

    private final Context context;
    private final ArrayList<PrinterInfo> printers = new ArrayList<>();
    private PrinterActionListener actionListener;

    public PrinterListAdapter(Context context, List<PrinterInfo> printers, SwipePartMenuListView listView) {
        this.context = context;
        // The incoming list is copied into this adapter's own list, so later changes to the
        // caller's list are not seen until setPrinters.
        this.printers.addAll(printers);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (actionListener == null) {
                return;
            }
            PrinterInfo info = getPrinter(position);
            if (info != null) {
                actionListener.onPrinterClick(info);
            } else {
                // With 2 printers, position 3 gives index 1, so action id 3 is sent.
                actionListener.onActionSelected(ACTION_IDS[position - this.printers.size()]);
            }
        });
    }

    public void setActionListener(PrinterActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public PrinterInfo getPrinter(int position) {
        return position < printers.size() ? printers.get(position) : null;
    }

    /**
     * Returns the internal list itself, not a copy, and edits made through it do not call
     * notifyDataSetChanged.
     */
    public ArrayList<PrinterInfo> getPrinters() {
        return printers;
    }

    public void setPrinters(List<PrinterInfo> printers) {
        this.printers.clear();
        this.printers.addAll(printers);
        notifyDataSetChanged();
    }

    @Override
    public boolean canSwipe(int position) {
        return getPrinter(position) != null;
    }

    @Override
    public int getCount() {
        // The action rows are always present, so the count is never below 3, even with no
        // printers.
        return printers.size() + ACTION_IDS.length;
    }

    @Override
    public Object getItem(int position) {
        // Action rows return null here.
        return getPrinter(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_printer, parent, false);
        }
        TextView nameTv = convertView.findViewById(R.id.item_printer_name_tv);
        TextView infoTv = convertView.findViewById(R.id.item_printer_info_tv);
        TextView statusTv = convertView.findViewById(R.id.item_printer_status_tv);
        PrinterInfo info = getPrinter(position);
        if (info == null) {
            nameTv.setText(ACTION_NAMES[position - printers.size()]);
            infoTv.setVisibility(View.GONE);
            statusTv.setText("");
        } else {
            nameTv.setText(info.name);
            infoTv.setVisibility(View.VISIBLE);
            // Type 3 rows show "ip:port"; every other type shows its mac.
            infoTv.setText(info.printerType == 3 ? info.ip + ":" + info.port : info.mac);
            statusTv.setText(info.status == 1 ? "已连接" : info.status == 3 ? "已绑定" : "未连接");
        }
        return convertView;
    }
}
