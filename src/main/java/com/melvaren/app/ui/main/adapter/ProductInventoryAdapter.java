/*
 * Shows inventory product rows in a RecyclerView: name, average cost price gated by permission 5,
 * stock with its unit, an SKU marker and a product icon. Icons load through IconLoadTask. While
 * the list scrolls, new tasks are parked in pendingIconLoaders by position, and the scroll
 * listener registered in the constructor runs and removes those in the visible range once
 * scrolling stops. Taps on the icon open the original picture or show a toast, and taps on a row
 * go to OnInventoryDetailClickListener. updateDetails replaces the adapter's own copy of the list.
 */
package com.melvaren.app.ui.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.app.bean.PinYinInventoryDetail;
import com.melvaren.app.task.IconLoadTask;
import com.melvaren.app.ui.common.R;
import com.melvaren.app.util.ResourceUtils;
import com.melvaren.app.ui.product.ShowOriginPicActivity;
import com.melvaren.app.widget.permission.MMRTextView;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.app.widget.textview.UnitTextView;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.InventoryDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：存货信息adapter
 */
public class ProductInventoryAdapter extends RecyclerView.Adapter<ProductInventoryAdapter.InventoryViewHolder> {

    private static final String TAG = ProductInventoryAdapter.class.getName();

    private Context context;

    /**
     * True for any non-idle state, that is while dragging or settling.
     */
    private boolean isScrolling = false;
    private LayoutInflater inflater;

    private Drawable defaultIcon;
    private int grayColor;
    private int primaryColor;

    private List<PinYinInventoryDetail> details;
    private OnInventoryDetailClickListener detailClickListener;

    /**
     * Keyed by adapter position, so a later deferred bind at the same position replaces the
     * earlier task.
     */
    private SparseArray<IconLoadTask> pendingIconLoaders;

    public ProductInventoryAdapter(Context context, RecyclerView targetView, List<PinYinInventoryDetail> details) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // Copies the entries, so later changes to the caller's list do not reach the adapter until
        // updateDetails is called.
        this.details = new ArrayList<>();
        this.details.addAll(details);

        this.pendingIconLoaders = new SparseArray<>();

        defaultIcon = this.context.getResources().getDrawable(R.drawable.icon_product_default);
        grayColor = this.context.getResources().getColor(R.color.font_gray);
        primaryColor = this.context.getResources().getColor(R.color.font_primary);

        targetView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                isScrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 停止滚动后加载可见项中延迟的图标
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    // The range starts one before the first visible item; with items 5 to 9
                    // visible, positions 4 to 9 are checked, and tasks outside that range stay
                    // parked.
                    for (int position = firstVisiblePosition - 1; position <= lastVisiblePosition; position++) {
                        IconLoadTask loader = pendingIconLoaders.get(position);
                        if (loader != null) {
                            loader.execute();
                            // Each task is removed once it has run, so a later idle state does not
                            // start it again.
                            pendingIconLoaders.remove(position);
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return details != null ? details.size() : 0;
    }

    @Override
    public void onBindViewHolder(InventoryViewHolder holder, int position) {
        bindInventoryViewHolder(holder, position);
    }

    @Override
    public InventoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createInventoryViewHolder(parent, viewType);
    }

    public InventoryViewHolder createInventoryViewHolder(ViewGroup parent, int viewType) {
        View itemView = this.inflater.inflate(R.layout.item_inventory_product, parent, false);
        return new InventoryViewHolder(itemView);
    }

    public void setOnInventoryDetailClickListener(ProductInventoryAdapter.OnInventoryDetailClickListener detailClickListener) {
        this.detailClickListener = detailClickListener;
    }

    public void bindInventoryViewHolder(final InventoryViewHolder holder, final int position) {

        PinYinInventoryDetail inventoryDetail = details.get(position);

        final InventoryDetail rawDetail = inventoryDetail.getRawDetail();

        // 商品名称
        holder.nameTv.setText(rawDetail.getProductName());
        // 商品平均成本价
        holder.costPriceTv.setAmount(rawDetail.getAverageCostPrice());
        // The price label and the cost amount are both gated by permission 5.
        holder.pricePromptTv.setCheckPermission(5);
        holder.costPriceTv.setCheckPermission(5);

        // 商品库存量
        double stockCount = inventoryDetail.getProductStockCount();
        // 商品计数单位
        String productUnit = rawDetail.getProductUnit();
        holder.stockTv.setTailCharacter(productUnit);
        // This is a whole-number test on the value truncated to hundredths: 12.0 gives 1200 % 100
        // = 0 and keeps 0 decimals, while 12.5 gives 50 and keeps 2.
        if (((int) (stockCount * 100.0D)) % 100 == 0) {
            holder.stockTv.setKeepNumber(0);
            holder.stockTv.setText(String.valueOf(stockCount));
        } else {
            holder.stockTv.setKeepNumber(2);
            holder.stockTv.setText(String.valueOf(stockCount));
        }


        holder.stockPromptTv.setText("库存");
        // Stock below 10 is shown in the primary colour, and stock of 10 or more in gray.
        if (stockCount < 10) {
            holder.stockTv.setTextColor(primaryColor);
        } else {
            holder.stockTv.setTextColor(grayColor);
        }

        if (inventoryDetail.getIsSkuProduct()) {
            holder.skuIconView.setVisibility(View.VISIBLE);
        } else {
            holder.skuIconView.setVisibility(View.GONE);
        }

        boolean hasPic = false;

        // 商品图标
        final String iconName = rawDetail.getProductImageName();
        if (!TextUtils.isEmpty(iconName)) {
            // 如果url与holder中现在一样，就不再去做加载图片的操作
            if (!iconName.equalsIgnoreCase((String) holder.iconView.getTag())) {

                Drawable defaultDrawable = this.defaultIcon;
                // A name of six digits followed by ".png" maps to a bundled drawable named
                // "product_" plus the name; it is shown at once and becomes the task's fallback in
                // place of the generic icon.
                if (iconName.matches("\\d{6}\\.png")) {
                    int iconId = ResourceUtils.getDrawableId(context, "product_" + iconName);
                    holder.iconView.setImageResource(iconId);
                    defaultDrawable = holder.iconView.getDrawable();
                } else {
                    holder.iconView.setImageDrawable(defaultDrawable);
                }

                IconLoadTask productIconLoader = new IconLoadTask(iconName, holder.iconView, false, defaultDrawable);
                // During a scroll, loading is deferred to the idle callback so that rows passing
                // quickly do not each start a load.
                if (isScrolling) {
                    pendingIconLoaders.put(position, productIconLoader);
                } else {
                    productIconLoader.execute();
                }
            }
            // The icon counts as present even when the load was skipped because the tag already
            // matched.
            hasPic = true;
        } else {
            holder.iconView.setImageDrawable(this.defaultIcon);
        }

        // Recorded after the load decision, so the next bind of this view compares against this
        // name, including an empty one.
        holder.iconView.setTag(iconName);

        final boolean hasImageFinal = hasPic;

        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasImageFinal) {
                    ShowOriginPicActivity.start((Activity) ProductInventoryAdapter.this.context, rawDetail
                            .getProductUUID(), iconName);
                } else
                    ToastUtils.show(ProductInventoryAdapter.this.context, "此商品暂无图片信息");
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ProductInventoryAdapter.this.detailClickListener != null) {
                    // Uses the position captured at bind time, so the detail passed is whatever
                    // now sits at that index in details.
                    PinYinInventoryDetail clickedDetail = details.get(position);
                    ProductInventoryAdapter.this.detailClickListener.onDetailClick(clickedDetail);
                }
            }
        });
    }

    public void updateDetails(List<PinYinInventoryDetail> newDetails) {
        // Clears the scrolling flag so the binds that follow notifyDataSetChanged load their icons
        // at once.
        isScrolling = false;
        details.clear();
        details.addAll(newDetails);
        notifyDataSetChanged();
    }

    public interface OnInventoryDetailClickListener {
        void onDetailClick(PinYinInventoryDetail detail);
    }

    class InventoryViewHolder extends RecyclerView.ViewHolder {

        /**
         * Holds the same view that RecyclerView.ViewHolder already stores as its own itemView.
         */
        View itemView;

        ImageView iconView;
        ImageView skuIconView;
        TextView nameTv;
        MMRTextView pricePromptTv;
        MoneyTextView costPriceTv;
        TextView stockPromptTv;
        UnitTextView stockTv;

        public InventoryViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            iconView = (ImageView) itemView.findViewById(R.id.item_inventory_icon_iv);
            nameTv = (TextView) itemView.findViewById(R.id.item_inventory_name_tv);
            pricePromptTv = (MMRTextView) itemView.findViewById(R.id.item_inventory_price_prompt_tv);
            costPriceTv = (MoneyTextView) itemView.findViewById(R.id.item_inventory_cost_price_tv);
            stockPromptTv = (TextView) itemView.findViewById(R.id.item_inventory_stock_prompt_tv);
            stockTv = (UnitTextView) itemView.findViewById(R.id.item_inventory_stock_tv);
            skuIconView = (ImageView) itemView.findViewById(R.id.img_sku_iv);
        }
    }

}
