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
 * 描述：商品列表. 同一类型的商品相邻, 每段第一行显示类型名; 编辑模式下显示选择框和拖动手柄.
 * 拖动只在本类型内, 新的顺序写回商品的排序号.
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
    private List<SelectableProduct> items = new ArrayList<>();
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
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 与position同一类型的那一段的首末位置
     */
    public int[] getSectionBounds(int position) {
        String category = categoryOf(position);
        int first = position;
        while (first > 0 && TextUtils.equals(categoryOf(first - 1), category)) {
            first--;
        }
        int last = position;
        while (last < items.size() - 1 && TextUtils.equals(categoryOf(last + 1), category)) {
            last++;
        }
        return new int[]{first, last};
    }

    private String categoryOf(int position) {
        return items.get(position).product.getCategoryUUID();
    }

    /**
     * 移动一行并保存该类型内的新顺序
     *
     * @param crossCategory 为false时目标位置限制在本类型之内
     */
    public void moveItem(int from, int to, boolean crossCategory) {
        if (!crossCategory) {
            int[] bounds = getSectionBounds(from);
            to = Math.max(bounds[0], Math.min(bounds[1], to));
        }
        if (from == to) {
            return;
        }
        items.add(to, items.remove(from));
        notifyDataSetChanged();

        int[] bounds = getSectionBounds(to);
        ContentValues values = new ContentValues();
        for (int i = bounds[0]; i <= bounds[1]; i++) {
            Product product = items.get(i).product;
            product.sortIndex = (i - bounds[0] + 1) * CategoryService.SORT_STEP;
            String suffix = i == bounds[0] ? "" : String.valueOf(i - bounds[0]);
            values.put("uuid" + suffix, product.getUuid());
            values.put("sortIndex" + suffix, product.sortIndex);
        }
        String pkg = context.getPackageName();
        Uri uri = items.get(to).product instanceof Cuisine ? ManifestNotifier.Products.cuisineUri(pkg)
                : ManifestNotifier.Products.productUri(pkg);
        context.getContentResolver().update(uri, values, null, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_product_list, parent, false);
        }
        final SelectableProduct item = items.get(position);
        Product product = item.product;

        TextView categoryTv = convertView.findViewById(R.id.product_category_tv);
        boolean sectionStart = position == 0 || !TextUtils.equals(categoryOf(position - 1), product.getCategoryUUID());
        String categoryName = categoryNames == null ? null : categoryNames.get(product.getCategoryUUID());
        categoryTv.setText(TextUtils.isEmpty(categoryName) ? "未分类" : categoryName);
        categoryTv.setVisibility(sectionStart ? View.VISIBLE : View.GONE);

        CheckBox checkBox = convertView.findViewById(R.id.product_select_cb);
        checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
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
                    detail.append(detail.length() > 0 ? "/" : "").append(value.getSkuValue());
                }
            }
        }
        if (showProductItems && product.productItems != null && product.productItems.length > 0) {
            detail.append(detail.length() > 0 ? " " : "").append(product.productItems.length).append("个单品");
        }
        detailTv.setText(detail);
        detailTv.setVisibility(detail.length() > 0 ? View.VISIBLE : View.GONE);

        View shelfOn = convertView.findViewById(R.id.product_shelf_on_tv);
        View shelfOff = convertView.findViewById(R.id.product_shelf_off_tv);
        int shelfVisibility = product instanceof Cuisine && !editMode ? View.VISIBLE : View.GONE;
        shelfOn.setVisibility(shelfVisibility);
        shelfOff.setVisibility(shelfVisibility);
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
        if (product.sellPrice != 0 || product.productItems == null) {
            return product.sellPrice;
        }
        double lowest = 0;
        for (ProductItem productItem : product.productItems) {
            if (productItem.itemPrice != 0 && (lowest == 0 || productItem.itemPrice < lowest)) {
                lowest = productItem.itemPrice;
            }
        }
        return lowest;
    }
}
