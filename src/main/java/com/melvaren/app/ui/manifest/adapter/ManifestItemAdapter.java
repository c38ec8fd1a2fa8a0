/*
 * Shows a list of manifests grouped under date or month titles, and works with a list view that
 * can pin those titles. The parent class sorts the manifests into rows of title strings and
 * manifests, and this subclass fills in a view for each row. In the constructor, resource values
 * pick day grouping, the status colour and a payment hint. After that, setManifests and
 * setTableUsages rebuild the state. When title renaming is on and the display mode is 0, they also
 * rewrite each day title with counts. Each item view reads the shared table-usage map, keyed by
 * order id, and the warehouse list. Remark clicks and more-button clicks go to an optional
 * listener.
 */
package com.melvaren.app.ui.manifest.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.resource.common.R;
import com.melvaren.app.util.DateFormats;
import com.melvaren.app.utils.DensityUtils;
import com.melvaren.app.util.ImageLoader;
import com.melvaren.app.widget.ButtonTouchListener;
import com.melvaren.app.widget.PinnedSectionListView;
import com.melvaren.app.widget.textview.TypeBorderTextView;
import com.melvaren.lib.modcore.model.CountingTransaction;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Payment;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modcore.model.Warehouse;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 单据列表适配器
 */
public class ManifestItemAdapter extends ManifestListAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    // 是否在日期标题中附加开单统计
    private final boolean titleRenameEnabled;

    private Context context;

    /**
     * Keyed by order id and refilled by setTableUsages. If a manifest has an entry here, its row
     * shows the dining time and table, its more button is hidden, and it counts as unsettled in
     * its day title.
     */
    private HashMap<String, TableUsage> tableUsages = new HashMap<>();
    /**
     * Used to turn warehouse ids into names for titles. setWarehouses replaces the whole list.
     */
    private List<Warehouse> warehouses = new ArrayList<>();


    private LayoutInflater inflater;

    private OnManifestActionListener listener;

    // 单据状态说明的文字颜色
    private int highlightColor;

    /**
     * Stays empty if the resource is empty. The description branch that shows this hint is then
     * skipped.
     */
    private String payTips = "";

    /**
     * Only 0 and 1 are checked. Mode 0 turns on title counts and the payment hint. Mode 1 hides
     * the payment icons.
     */
    private int displayMode;

    private SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

    /**
     * The order of steps matters. titleRenameEnabled is read and applyResources sets the group
     * mode before setManifests builds the rows, so the first build already uses day grouping and
     * the counted titles. At that point setGroupMode rebuilds from rows that are still empty.
     */
    public ManifestItemAdapter(Context context, List<Manifest> manifests, int displayMode) {
        Resources resources = context.getResources();
        this.context = context;
        titleRenameEnabled = resources.getBoolean(R.bool.manifest_title_rename);

        inflater = LayoutInflater.from(context);
        this.displayMode = displayMode;
        // 设置资源
        applyResources(resources);
        setManifests(manifests);
    }

    /**
     * Any group-by value other than "day" leaves groupMode at 0, which the parent treats as month
     * grouping.
     */
    private void applyResources(Resources resources){
        String groupBy = resources.getString(R.string.ManifestLvAdapter_group_by);
        if("day".equals(groupBy)){
            setGroupMode(1);
        }
        highlightColor = resources.getColor(R.color.font_yellow);
        payTips = resources.getString(R.string.ManifestLvAdapter_has_pay_tips);
    }

    /**
     * 分割出单据的备注，备注中从 " 牌号：" 起的部分作为餐桌号
     *
     * @param remark 备注
     * @return [0] 备注正文，[1] 餐桌号部分
     */
    private String[] splitRemark(String remark) {

        // Null or empty input returns two empty strings, so callers can test each part with
        // isEmpty and need no null check.
        String[] remarks = new String[]{"", ""};

        if (!TextUtils.isEmpty(remark)) {
            // lastIndexOf splits at the last marker only. For example, "少辣 牌号：12" gives ["少辣",
            // "牌号：12"]. trim removes the marker's leading space.
            int index = remark.lastIndexOf(" 牌号：");

            if (index == -1) {

                remarks[0] = remark.trim();

            } else {

                remarks[0] = remark.substring(0, index).trim();
                remarks[1] = remark.substring(index, remark.length()).trim();

            }

        }
        return remarks;
    }

    /**
     * Runs only in day grouping. It walks the rows in order, counting the manifests after each
     * title and how many of them have a table usage. When the next title, or the end of the rows,
     * is reached, it rewrites the previous title with those counts.
     */
    private void updateSectionCounts() {
        if (!isGroupedByDay()) {
            return;
        }

        // Entries are removed from a copy, so the shared map is left as it is. Each order id can
        // count as unsettled at most once per pass.
        HashMap<String, TableUsage> tables = new HashMap<>(tableUsages);
        int count = getCount();
        // 当前段落头部的索引
        int headerIndex = -1;
        int openCount = 0;
        int untreated = 0;
        for (int i = 0; i < count; i++) {
            Object object = getItem(i);
            if (object instanceof String) {
                if (headerIndex != -1) {
                    String item = (String) getItem(headerIndex);
                    // Strips any suffix written by an earlier pass so suffixes don't pile up. For
                    // example, "03月06日 (共开5单)" becomes "03月06日". With 3 manifests, one of which
                    // has a usage, it then becomes "03月06日 (共开3单, 1单未结账)".
                    item = item.replaceFirst(" \\(共开.*\\)", "");
                    item += " (共开" + openCount + "单";

                    if (untreated == 0) {
                        item += ")";
                    } else {
                        item += ", " + untreated + "单未结账)";
                    }
                    setRow(headerIndex, item);
                }

                // Counters reset at each title, so each count covers one section only.
                untreated = 0;
                openCount = 0;
                headerIndex = i;
            } else {
                Manifest manifest = (Manifest) object;
                openCount++;
                TableUsage usage = tables.remove(manifest.getId());
                if (usage != null) {
                    untreated += 1;
                }
                if (tables.isEmpty()) {

                }
            }
        }

        // The last section has no title after it to trigger the rewrite, so it is finished here
        // after the loop.
        if (headerIndex != -1) {
            String item = (String) getItem(headerIndex);
            item = item.replaceFirst(" \\(共开.*\\)", "");
            item += " (共开" + openCount + "单";

            if (untreated == 0) {
                item += ")";
            } else {
                item += ", " + untreated + "单未结账)";
            }
            setRow(headerIndex, item);
        }
    }

    @Override
    protected View getSectionView(int position, View convertView, ViewGroup parent) {
        // Reuses the holder stored in the tag of a recycled view. The cast depends on the list
        // passing back only views of the same view type.
        final DateTitleHolder dateTitleHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_manifest_date_title, parent, false);
            dateTitleHolder = new DateTitleHolder();
            dateTitleHolder.dateText = (TextView) convertView.findViewById(R.id.manifest_date_title_tv);
            convertView.setTag(dateTitleHolder);
            convertView.setClickable(false);
        } else {
            dateTitleHolder = (DateTitleHolder) convertView.getTag();
        }

        String item = (String) getItem(position);

        dateTitleHolder.dateText.setText(item);

        return convertView;
    }


    public void setOnManifestActionListener(OnManifestActionListener listener) {
        this.listener = listener;
    }

    /**
     * The parent sorts the caller's list in place and rebuilds the rows. Title counts can only be
     * written after that, because they read the new rows.
     */
    @Override
    public void setManifests(List<Manifest> manifests){
        super.setManifests(manifests);
        if (titleRenameEnabled && displayMode == 0) {
            updateSectionCounts();
        }

        // 刷新列表
        notifyDataSetChanged();
    }

    /**
     * View type 0 is what getItemViewType returns for title strings, so only date titles get
     * pinned.
     */
    @Override
    public boolean isSectionHeader(int viewType) {
        return viewType == 0;
    }

    /**
     * 列表项视图
     */
    @Override
    protected View getManifestView(int position, View convertView, ViewGroup parent) {

        final ItemHolder itemHolder;
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.item_new_manifest, parent, false);
            itemHolder = new ItemHolder();
            itemHolder.icon = (ImageView) convertView.findViewById(R.id.new_manifest_icon_iv);
            itemHolder.count = (TextView) convertView.findViewById(R.id.new_manifest_count_tv);
            itemHolder.typeView = (TypeBorderTextView) convertView.findViewById(R.id.new_manifest_type_tv);
            itemHolder.title = (TextView) convertView.findViewById(R.id.new_manifest_title_tv);
            itemHolder.product = (TextView) convertView.findViewById(R.id.new_manifest_product_tv);
            itemHolder.table = (TextView) convertView.findViewById(R.id.new_manifest_table_tv);
            itemHolder.operator = (TextView) convertView.findViewById(R.id.new_manifest_operator_tv);
            itemHolder.time = (TextView) convertView.findViewById(R.id.new_manifest_time_tv);
            itemHolder.remark = (TextView) convertView.findViewById(R.id.new_manifest_remark_tv);
            itemHolder.remarkLayout = (LinearLayout) convertView.findViewById(R.id.new_manifest_remark_ll);
            itemHolder.moreButton = (ImageView) convertView.findViewById(R.id.new_manifest_more_iv);
            itemHolder.description = (TextView) convertView.findViewById(R.id.new_manifest_desc_tv);
            itemHolder.payLayout = (LinearLayout) convertView.findViewById(R.id.new_manifest_pay_ll);
            itemHolder.eating = (TextView) convertView.findViewById(R.id.new_manifest_eating_tv);

            convertView.setTag(itemHolder);

        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }

        final Manifest item = (Manifest) getItem(position);

        // Type 8 reads counting transactions, and every other type reads manifest transactions.
        // The first line's image becomes the icon, and the count is the number of lines. Product
        // names are joined with a trailing space.
        switch (item.type){
            case 8:
                if(null!=item.countingTransactions&&item.countingTransactions.length>0){
                    ImageLoader.display(context,item.countingTransactions[0].productImageName,itemHolder.icon,R.drawable.icon_product_default);
                    itemHolder.count.setText(String.format(Locale.getDefault(), "%d种商品", item.countingTransactions.length));
                    String ps = "";
                    for(CountingTransaction countingTransaction : item.countingTransactions){
                        ps = ps + countingTransaction.productName+ " ";
                    }
                    itemHolder.product.setText(ps);
                }

                break;
            default: {
                if(item.manifestTransactions!=null&&item.manifestTransactions.length>0){
                    ImageLoader.display(context,item.manifestTransactions[0].productImageName,itemHolder.icon,R.drawable.icon_product_default);
                    itemHolder.count.setText(String.format(Locale.getDefault(), "%d种商品", item.manifestTransactions.length));
                    String ps = "";
                    for (Manifest.ManifestTransaction transaction : item.manifestTransactions) {
                        ps = ps + transaction.productName + " ";
                    }
                    itemHolder.product.setText(ps);
                }
            }
            break;
        }




        // The default label. Cases 7, 9, 8, 23 and 6 below replace it.
        String openOrderName = "开单人";
        final String orderId = item.getId();


        final TableUsage usage = tableUsages.get(orderId);

        // Keeps at most two decimals. For example, 12.5 shows "12.5", 12.0 shows "12" and 3.456
        // shows "3.46".
        final DecimalFormat formatter = new DecimalFormat("0.##");
        double amount = item.calculateFinalAmount();

        //设置标题内容
        String title = String.valueOf(item.sourceWarehouseID);
        String targetWarehouse = String.valueOf(item.targetWarehouseID);
        // Type 0 shows "-amount" and type 1 shows "+amount", so an amount of 12.5 on type 0 gives
        // "-12.5". Types 7, 9, 8 and 23 show the source warehouse name, and type 6 shows source
        // and target. Any other type leaves the title and badge unchanged.
        switch (item.type) {
            case 0:
                itemHolder.typeView.setType(1);
                String salePrice = formatter.format(amount);
                itemHolder.title.setText(String.format("-%s", salePrice));
                break;
            case 1:
                itemHolder.typeView.setType(2);
                String stockPrice = formatter.format(amount);
                itemHolder.title.setText(String.format("+%s", stockPrice));
                break;
            case 7:
                itemHolder.typeView.setType(7);
                for (Warehouse warehouse : warehouses) {
                    if (warehouse.warehouseID == item.sourceWarehouseID) {
                        title = warehouse.warehouseName;
                        break;
                    }
                }
                itemHolder.title.setText(title);
                openOrderName = "拆装人";
                break;
            case 9:
                itemHolder.typeView.setType(5);
                for (Warehouse warehouse : warehouses) {
                    if (warehouse.warehouseID == item.sourceWarehouseID) {
                        title = warehouse.warehouseName;
                        break;
                    }
                }
                itemHolder.title.setText(title);
                openOrderName = "拼装人";
                break;
            case 8:
                itemHolder.typeView.setType(3);
                for (Warehouse warehouse : warehouses) {
                    if (warehouse.warehouseID == item.sourceWarehouseID) {
                        title = warehouse.warehouseName;
                        break;
                    }
                }
                itemHolder.title.setText(title);
                openOrderName = "盘点人";
                break;
            case 23:
                itemHolder.typeView.setType(4);
                for (Warehouse warehouse : warehouses) {
                    if (warehouse.warehouseID == item.sourceWarehouseID) {
                        title = warehouse.warehouseName;
                        break;
                    }
                }
                itemHolder.title.setText(title);
                openOrderName = "生产人";

                break;
            case 6:
                itemHolder.typeView.setType(6);
                SpannableString ss = null;
                // This loop has no break, so both the source and target names can be found in one
                // pass.
                for (Warehouse warehouse : warehouses) {
                    if (warehouse.warehouseID == item.sourceWarehouseID) {
                        title = warehouse.warehouseName;
                    } else if (warehouse.warehouseID == item.targetWarehouseID) {
                        targetWarehouse = warehouse.warehouseName;
                    }
                }
                // The span covers the single ">" character. With title "A", the text "A > B" has
                // ">" at index 2, and the span runs from 2 to 3.
                ImageSpan imgSpan = new ImageSpan(context, R.drawable.bill_move);
                ss = new SpannableString(title+" > "+targetWarehouse);
                // 替换icon
                ss.setSpan(imgSpan, title.length()+1, title.length()+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                itemHolder.title.setText(ss);

                openOrderName = "移库人";
                break;
        }
        // A thirdPartType of 1 hides the type badge. It also switches the more-button message to
        // consignee details.
        if (item.thirdPartType == 1) {
            itemHolder.typeView.setVisibility(View.GONE);
        } else {
            itemHolder.typeView.setVisibility(View.VISIBLE);
        }

        // Falls back to the operator id in text form when there is no operator name.
        String currentOpenOrder = item.getOperator();
        if (TextUtils.isEmpty(currentOpenOrder)) {
            currentOpenOrder = String.valueOf(item.getOperatorId());
            if (TextUtils.isEmpty(currentOpenOrder)) {
                currentOpenOrder = "";
            }
        }

        // Converts seconds to milliseconds. The 1000L keeps the product in long arithmetic, so
        // large second values don't overflow int.
        String openDateTime = timeFormat.format(new Date(item.getDateInSecond() * 1000L));
        openDateTime = "开单时间: " + openDateTime;

        itemHolder.operator.setText(openOrderName + ": " + currentOpenOrder);
        itemHolder.time.setText(openDateTime);

        final String[] remarks = splitRemark(item.manifestRemark);

        if (usage != null) {
            itemHolder.eating.setVisibility(View.VISIBLE);
            itemHolder.table.setVisibility(View.VISIBLE);

            int endTime = usage.diningEndTime;

            // An end time of 0 is treated as a meal still in progress, so the duration runs up to
            // the current time in seconds.
            if (endTime == 0) {
                endTime = (int) (System.currentTimeMillis() / 1000);
            }
            String openTimeRecord = DateFormats.formatDuration(usage.diningBeginTime, endTime);
            itemHolder.eating.setText(String.format(Locale.getDefault(), "已开餐: %s", openTimeRecord));
            itemHolder.table.setText("桌号： " + usage.regionName + usage.tableName);

        } else {
            itemHolder.eating.setVisibility(View.GONE);

            // Without a table usage, the table text comes from the remark part that starts at "
            // 牌号：".
            if (TextUtils.isEmpty(remarks[1])) {
                itemHolder.table.setVisibility(View.GONE);
            } else {
                itemHolder.table.setVisibility(View.VISIBLE);
                itemHolder.table.setText(remarks[1]);
            }
        }

        if (TextUtils.isEmpty(remarks[0])) {
            itemHolder.remarkLayout.setVisibility(View.GONE);
        } else {
            itemHolder.remarkLayout.setVisibility(View.VISIBLE);
            itemHolder.remark.setText(remarks[0]);
        }

        // The colour and visibility are reset on every bind, because a recycled view may still
        // have the title colour or a hidden state from the pay-hint branch.
        itemHolder.description.setTextColor(highlightColor);
        itemHolder.description.setVisibility(View.VISIBLE);

        // The first matching branch wins, in this order: returned, credit sale unpaid, credit
        // purchase unpaid, partly returned, status 3/4/8, payment hint, and finally hidden. For
        // returned types 2 and 3, INVISIBLE keeps the space the view takes.
        if (item.isReturned()) {//退货单说明
            if (item.getType() == 2 ||
                    item.getType() == 3) {
                itemHolder.description.setVisibility(View.INVISIBLE);
            } else {
                itemHolder.description.setText("已退单");
            }
        } else if ("赊销".equals(item.getManifestPayMethod()) && !item.hasManifestPayed) {//未支付
            itemHolder.description.setText("待收款");
        } else if ("赊购".equals(item.getManifestPayMethod()) && !item.hasManifestPayed) {//未支付
            itemHolder.description.setText("待付款");
        } else if (item.returnManifests.length > 0) {//部分退货
            itemHolder.description.setText("部分退");

        } else if (item.status == 3) {
            itemHolder.description.setText("待发货");

        } else if (item.status == 4) {
            itemHolder.description.setText("待收货");

        } else if (item.status == 8) {
            itemHolder.description.setText("已完成");

        }else if (!TextUtils.isEmpty(payTips) && usage == null) {
            if (displayMode == 0) {
                itemHolder.description.setText(payTips);
                itemHolder.description.setTextColor(itemHolder.title.getTextColors());
            } else {
                itemHolder.description.setVisibility(View.GONE);
            }
        } else {
            itemHolder.description.setVisibility(View.GONE);
        }


        // Icons from the manifest this recycled view last showed are removed before new ones are
        // added.
        itemHolder.payLayout.removeAllViews();
        int payId = 0;
        for (Payment payment : item.payments) {
            payId = 0;
            // The payment name is checked for substrings in this order, and the first match picks
            // the icon. A name that matches none of them adds no icon.
            if (payment.paymentName.contains("微信")) {
                payId = R.drawable.pay_way_wx_disable;
            } else if (payment.paymentName.contains("支付宝")) {
                payId = R.drawable.pay_way_ali_disable;
            } else if (payment.paymentName.contains("储值卡")) {
                payId = R.drawable.pay_way_storedvaluecard_disable;
            } else if (payment.paymentName.contains("现金")) {
                payId = R.drawable.bill_payway_cash;
            } else if (payment.paymentName.contains("银联")) {
                payId = R.drawable.pay_way_unionpay_disable;
            } else if (payment.paymentName.contains("赊")) {
                payId = R.drawable.pay_way_credit_disable;
            }
            if (payId != 0) {
                ImageView payImage = new ImageView(context);
                // Each icon is a 20dp square with 1dp padding, converted to pixels for the screen
                // density.
                payImage.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dp2px(context, 20.0F),
                        DensityUtils.dp2px(context, 20.0F)));
                payImage.setImageResource(payId);
                int padding = DensityUtils.dp2px(context, 1.0F);
                payImage.setPadding(padding, padding, padding, padding);
                itemHolder.payLayout.addView(payImage);
            }


        }

        if (displayMode == 1) {
            itemHolder.payLayout.setVisibility(View.GONE);
        } else {
            itemHolder.payLayout.setVisibility(View.VISIBLE);
        }

        // The more button shows only for types 0 and 1 that have no table usage, are not returned,
        // and have a status other than 4 or 8.
        if (usage != null
                || item.isReturned()
                || item.status == 8
                || item.status == 4
                || (item.type != 1 && item.type != 0)) {
            itemHolder.moreButton.setVisibility(View.GONE);
        } else {
            itemHolder.moreButton.setVisibility(View.VISIBLE);
        }

        // Listeners are set again on every bind. The captured final remarks and item tie each
        // click to the manifest shown now, not to an earlier one in the recycled view. The
        // listener field is read at click time, so one set later still receives clicks.
        itemHolder.remarkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRemarkClick(remarks[0]);
                }
            }
        });
        itemHolder.remarkLayout.setOnTouchListener(new ButtonTouchListener());

        // The message starts with consignee name, phone and address when thirdPartType is 1, or
        // with a label for type 0 or 1. The product text currently shown in the row is then
        // appended.
        itemHolder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    String msg = "";

                    if (item.thirdPartType == 1) {
                        msg += "收货人: " + item.consigneeName + "/" + item.consigneePhone + "\n";
                        msg += "收货地址: " + item.consigneeAddress;
                    } else if (item.type == 0) {
                        msg += "进货: ";
                    } else if (item.type == 1) {
                        msg += "出货: ";
                    }

                    msg += itemHolder.product.getText(). toString();

                    listener.onMoreClick(msg, item);
                }
            }
        });
        itemHolder.moreButton.setOnTouchListener(new ButtonTouchListener());

        return convertView;
    }

    /**
     * 设置仓库列表
     *
     * @param warehouses 仓库列表
     */
    public void setWarehouses(List<Warehouse> warehouses) {
        // Copies the entries into this adapter's own list and redraws, so titles pick up the new
        // warehouse names.
        this.warehouses.clear();
        this.warehouses.addAll(warehouses);
        this.notifyDataSetChanged();
    }

    /**
     * Passing null clears all usages. If two usages share an orderID, the later one replaces the
     * earlier. Titles are recounted because their unsettled counts depend on these usages.
     */
    public void setTableUsages(List<TableUsage> tableUsages) {
        this.tableUsages.clear();
        if (tableUsages != null) {
            for (TableUsage usage : tableUsages) {
                this.tableUsages.put(usage.orderID, usage);
            }
        }

        if (titleRenameEnabled && displayMode == 0) {
            updateSectionCounts();
        }

        this.notifyDataSetChanged();
    }

    /**
     * Cached in each item view's tag so a recycled view skips the findViewById lookups.
     */
    private static class ItemHolder {
        ImageView icon;
        TextView count;
        TypeBorderTextView typeView;
        TextView title;
        TextView product;
        TextView table;
        TextView operator;
        TextView time;
        TextView remark;
        LinearLayout remarkLayout;
        ImageView moreButton;
        TextView description;
        LinearLayout payLayout;

        TextView eating;
    }


    /**
     * onRemarkClick receives the remark text without its table part. onMoreClick receives the
     * built message and the manifest.
     */
    public interface OnManifestActionListener {
        void onRemarkClick(String message);

        void onMoreClick(String message, Manifest manifest);
    }
}
