/*
 * Backs a product list grouped by category, with a header row (the category name String) before
 * each run of items sharing a categoryUUID. notifyDataSetChanged rebuilds the rows from items and
 * categoryNames, so every setter that calls it refreshes the grouping. moveItem reorders products
 * within a section, mirrors the new order into items, and saves the section's sortIndex values
 * with one ContentResolver update. getView binds header or product rows: edit mode shows the
 * checkbox and drag handle, otherwise cuisines show shelf buttons.
 */
package com.melvaren.app.ui.product.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.app.ui.product.ProductListActivity.SelectableProduct;
import com.melvaren.app.util.ImageLoader;
import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.lib.modcore.CategoryService;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.provider.ManifestNotifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 描述：商品列表. 同一类型的商品相邻, 每段前有一行类型名(该行的item是类型名String);
 * 编辑模式下显示选择框和拖动手柄. 拖动只在本类型内, 新的顺序写回商品的排序号.
 */
public class ProductListAdapter extends BaseAdapter {

    /**
     * 菜品的上架、下架
     */
    public interface OnItemActionListener {

        void onShelfOn(Cuisine cuisine);

        void onShelfOff(Cuisine cuisine);
    }

    private final Context context;
    private LinkedHashMap<String, List<SelectableProduct>> categoryItems;
    private LinkedHashMap<String, String> categoryNames = new LinkedHashMap<>();
    /**
     * Same-category items must be adjacent; a category split across runs gets a header before each
     * run.
     */
    private List<SelectableProduct> items = new ArrayList<>();
    /**
     * 列表的各行: 类型名(String)或商品
     */
    private final List<Object> rows = new ArrayList<>();
    private boolean editMode;
    private boolean showSku;
    private boolean showProductItems;
    private OnItemActionListener listener;

    public ProductListAdapter(Context context, LinkedHashMap<String, List<SelectableProduct>> categoryItems) {
        this.context = context;
        this.categoryItems = categoryItems;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public void setItems(List<SelectableProduct> items) {
        // The caller's list is stored as is, and moveItem reorders it in place.
        this.items = items;
        notifyDataSetChanged();
    }

    public List<SelectableProduct> getItems() {
        return items;
    }

    public void setCategoryNames(LinkedHashMap<String, String> categoryNames) {
        this.categoryNames = categoryNames;
        notifyDataSetChanged();
    }

    public void setCategoryItems(LinkedHashMap<String, List<SelectableProduct>> categoryItems) {
        this.categoryItems = categoryItems;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setShowSku(boolean showSku) {
        this.showSku = showSku;
        notifyDataSetChanged();
    }

    public void setShowProductItems(boolean showProductItems) {
        this.showProductItems = showProductItems;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        rows.clear();
        for (int i = 0; i < items.size(); i++) {
            String category = items.get(i).product.getCategoryUUID();
            // A header goes at the start and wherever the category differs from the previous item.
            // Categories A, A, B give [A name, p1, p2, B name, p3].
            if (i == 0 || !TextUtils.equals(items.get(i - 1).product.getCategoryUUID(), category)) {
                String name = categoryNames == null ? null : categoryNames.get(category);
                // A missing or empty name, or a null categoryNames, shows "未分类".
                rows.add(TextUtils.isEmpty(name) ? "未分类" : name);
            }
            rows.add(items.get(i));
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Headers are type 0 and products type 1, so a recycled convertView always matches its
        // row's layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof SelectableProduct ? 1 : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * position所在的那一段: [0]为该段类型名行的位置, [1]为下一段类型名行的位置(最后一段为行数)
     */
    public int[] getSectionBounds(int position) {
        int first = position;
        // Walks back to the header and forward to the next one. With rows [H, p, p, H, p],
        // position 2 gives {0, 3} and position 4 gives {3, 5}.
        while (first > 0 && rows.get(first) instanceof SelectableProduct) {
            first--;
        }
        int next = position + 1;
        while (next < rows.size() && rows.get(next) instanceof SelectableProduct) {
            next++;
        }
        return new int[]{first, next};
    }

    /**
     * 把from行的商品移到to行并保存该类型内的新顺序
     *
     * @param crossCategory 为false时目标位置限制在本类型之内
     */
    public void moveItem(int from, int to, boolean crossCategory) {
        int[] bounds = getSectionBounds(from);
        if (!crossCategory) {
            // Clamps the target to the section's product rows: with bounds {3, 8}, to=1 becomes 4
            // and to=10 becomes 7.
            to = Math.max(bounds[0] + 1, Math.min(bounds[1] - 1, to));
        }
        if (from == to || !(rows.get(from) instanceof SelectableProduct)) {
            return;
        }
        // Index in items of the section's first product, found before rows change. The section
        // fills items from start onward in the same order as in rows.
        int start = items.indexOf(rows.get(bounds[0] + 1));
        // The row is removed before it is inserted, so "to" counts positions in the list without
        // the moved row.
        rows.add(to, rows.remove(from));
        ContentValues values = new ContentValues();
        for (int i = bounds[0] + 1; i < bounds[1]; i++) {
            SelectableProduct item = (SelectableProduct) rows.get(i);
            int index = i - bounds[0] - 1;
            items.set(start + index, item);
            // Sort indexes restart in each section at SORT_STEP: the third product gets 3 *
            // SORT_STEP, leaving gaps between neighbours.
            item.product.sortIndex = (index + 1) * CategoryService.SORT_STEP;
            // The first product uses the keys "uuid" and "sortIndex", later ones get suffixes such
            // as "uuid1" and "sortIndex1", so one update carries the whole section.
            String suffix = index == 0 ? "" : String.valueOf(index);
            values.put("uuid" + suffix, item.product.getUuid());
            values.put("sortIndex" + suffix, item.product.sortIndex);
        }
        notifyDataSetChanged();
        String pkg = context.getPackageName();
        // The whole section goes to the cuisine uri when its first item is a Cuisine, otherwise to
        // the product uri.
        Uri uri = items.get(start).product instanceof Cuisine ? ManifestNotifier.Products.cuisineUri(pkg)
                : ManifestNotifier.Products.productUri(pkg);
        context.getContentResolver().update(uri, values, null, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For header rows the layout root is the TextView itself.
        if (!(rows.get(position) instanceof SelectableProduct)) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_product_category, parent, false);
            }
            ((TextView) convertView).setText((String) rows.get(position));
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_product_list, parent, false);
        }
        final SelectableProduct item = (SelectableProduct) rows.get(position);
        Product product = item.product;

        CheckBox checkBox = convertView.findViewById(R.id.product_select_cb);
        checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // All state is set on every bind, because a recycled convertView still holds the previous
        // row's values.
        checkBox.setChecked(item.selected);
        convertView.findViewById(R.id.type_handle_drag_iv).setVisibility(editMode ? View.VISIBLE : View.GONE);

        ImageView imageView = convertView.findViewById(R.id.product_image_iv);
        ImageLoader.display(context, product.getImageName(), imageView, R.drawable.icon_product_default);
        ((TextView) convertView.findViewById(R.id.product_name_tv)).setText(product.getName());
        ((TextView) convertView.findViewById(R.id.product_price_tv)).setText("￥" + MoneyFormatter.formatMoney(price(product)));

        TextView detailTv = convertView.findViewById(R.id.product_detail_tv);
        StringBuilder detail = new StringBuilder();
        if (showSku && item.sku != null) {
            for (List<SKUValue> values : item.sku.values()) {
                for (SKUValue value : values) {
                    // Values from all types are joined with "/", e.g. "Large/Red".
                    detail.append(detail.length() > 0 ? "/" : "").append(value.getSkuValue());
                }
            }
        }
        if (showProductItems && product.productItems != null && product.productItems.length > 0) {
            // Produces e.g. "Large/Red 3个单品", or just "3个单品" when no SKU text is shown.
            detail.append(detail.length() > 0 ? " " : "").append(product.productItems.length).append("个单品");
        }
        detailTv.setText(detail);
        detailTv.setVisibility(detail.length() > 0 ? View.VISIBLE : View.GONE);

        View shelfOn = convertView.findViewById(R.id.product_shelf_on_tv);
        View shelfOff = convertView.findViewById(R.id.product_shelf_off_tv);
        // Shelf buttons appear only for cuisines, and only outside edit mode.
        int shelfVisibility = product instanceof Cuisine && !editMode ? View.VISIBLE : View.GONE;
        shelfOn.setVisibility(shelfVisibility);
        shelfOff.setVisibility(shelfVisibility);
        // New listeners are set on each bind and capture this row's item, so a recycled view acts
        // on the product it now shows.
        shelfOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShelfOn((Cuisine) item.product);
                }
            }
        });
        shelfOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShelfOff((Cuisine) item.product);
                }
            }
        });
        return convertView;
    }

    /**
     * 统一售价, 没有时取最低的单品售价
     */
    private static double price(Product product) {
        // A non-zero sellPrice wins; with no items the sellPrice is returned even when it is 0.
        if (product.sellPrice != 0 || product.productItems == null) {
            return product.sellPrice;
        }
        double lowest = 0;
        for (ProductItem productItem : product.productItems) {
            // Zero item prices are skipped: prices 0, 12 and 9 give 9, and all zeros give 0.
            if (productItem.itemPrice != 0 && (lowest == 0 || productItem.itemPrice < lowest)) {
                lowest = productItem.itemPrice;
            }
        }
        return lowest;
    }
}
