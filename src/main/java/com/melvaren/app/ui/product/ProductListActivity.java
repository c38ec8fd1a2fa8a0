/*
 * Shows one kind of product (dishes or raw materials, chosen by an Intent extra) in a list that
 * can be filtered by category, unit or SKU, searched by name or pinyin initials, and switched into
 * an edit mode for multi-select, delete and drag sorting. onCreate binds the presenters and
 * initWidget asks productListPresenter for data, which comes back through the view callbacks:
 * onCategoriesLoaded, onUnitsLoaded, onSkuTypesLoaded (starts SkuLoadTask) and onProductListLoaded
 * (rebuilds allItems and the adapter, then starts ProductDetailTask). The three AsyncTasks read
 * and write the provider through the ContentResolver and share allItems, allSkus, selectedUuids
 * and progressDialog with the UI. The skuLoadPending and skuFilterPending flags let a user action
 * wait until a task finishes, and that task's onPostExecute completes the action.
 */
package com.melvaren.app.ui.product;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.presenter.IPresenter;
import com.melvaren.app.presenter.PresenterBinder;
import com.melvaren.app.presenter.accountbook.IClearDataPresenter;
import com.melvaren.app.presenter.product.IProductListPresenter;
import com.melvaren.app.presenter.product.IProductPresenter;
import com.melvaren.app.presenter.takeout.IDishPresenter;
import com.melvaren.app.res.main.R;
import com.melvaren.app.ui.product.adapter.ProductListAdapter;
import com.melvaren.app.ui.shelve.DishesTakeOnActivity;
import com.melvaren.app.utils.DensityUtils;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.utils.PinyinUtils;
import com.melvaren.app.utils.StringUtils;
import com.melvaren.app.view.IProductManageView;
import com.melvaren.app.view.accountbook.IClearDataView;
import com.melvaren.app.view.product.IProductListView;
import com.melvaren.app.view.product.IProductView;
import com.melvaren.app.view.takeout.IDishView;
import com.melvaren.app.widget.CategoryFilterPopup;
import com.melvaren.app.widget.ListSelectPopup;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.app.widget.SearchView;
import com.melvaren.app.widget.SkuFilterPopup;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.ProductService;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.lib.modcore.model.ProductUnit;
import com.melvaren.lib.modcore.model.SKUValue;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.useragent.bean.takeout.DishesBean;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * [商品列表 View]
 */
public class ProductListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        IProductManageView, IClearDataView, IProductListView, IProductView, IDishView,
        ProductListAdapter.OnItemActionListener {

    /**
     * Read from the Intent extra with a default of 1. The value 2 selects the dish title, the dish
     * label and the cuisine delete URI. The value 1 turns on SKU display and starts the background
     * detail loading.
     */
    private int mProductType;// 当前显示商品种类
    /**
     * Set in initWidget and used in the count line, the search hint, the empty text and the delete
     * toast, so it must be set before any of those run.
     */
    private String mTypeName;// 商品显示名称

    // 商品列表
    private SwipeMenuListView productListView;
    /**
     * Visible only in edit mode; it shares productAdapter with productListView, so a reorder done
     * here is also what the normal list shows.
     */
    private DragSortListView sortListView;

    /**
     * Created on the first onProductListLoaded and reused after that. Before the first load it is
     * null, and showCount, filtering and selection all assume it exists.
     */
    private ProductListAdapter productAdapter;

    // 商品类型的 Intent 参数名
    private static final String EXTRA_PRODUCT_TYPE = "extra.productType";

    // 商品展示区域的 listview 的 menuCreator
    private SwipeMenuCreator menuCreator;

    // 底部编辑区域
    private RelativeLayout bottomEditLayout;
    private TextView selectCountView;
    private TextView selectAllView;
    private TextView deleteView;
    /**
     * True means the next press of the select-all button selects everything. It flips on each
     * press and goes back to true whenever edit mode is toggled.
     */
    private boolean selectAllToggle = true;

    // 底部新增区域
    private RelativeLayout bottomAddLayout;
    /**
     * Shows the number of rows the adapter currently holds, in normal mode only.
     */
    private TextView countView;

    /**
     * normalMode为true，表示当前 View 为正常模式，即显示商品区域
     * 为false表示当前 View 为编辑模式，即显示排序列表 以及删除区域编辑区域
     */
    private boolean normalMode = true;

    // 排序布局以及搜索框
    private View sortContainer;
    private View categorySortView;
    private View unitSortView;
    private View skuSortView;
    private SearchView searchView;

    /**
     * Tapping it swaps the sort bar for the search box and shows the full product list.
     */
    private View queryIcon;

    // 无商品时的提示
    private TextView emptyView;

    /**
     * Built lazily on first open and then reused. It is reset when a SKU filter is applied, so
     * that only one kind of filter is active at a time.
     */
    private CategoryFilterPopup categoryPopup;
    /**
     * Same popup class as the category filter, fed with unitNames. Its choice combines with the
     * category choice rather than replacing it.
     */
    private CategoryFilterPopup unitPopup;
    /**
     * Built on first open with allSkus. Picking a category or unit resets it.
     */
    private SkuFilterPopup skuPopup;
    /**
     * Current SKU filter. Null or empty means no SKU filter; choosing a category or unit sets it
     * back to null.
     */
    private SkuBean selectedSku;

    /**
     * Built once in initWidget. onShelfOn and onShelfOff replace its option listener on every use,
     * so each selection acts on the latest cuisine.
     */
    private ListSelectPopup platformPopup;

    // 获取商品详情的异步类
    private ProductDetailTask detailTask;
    // 获取所有的 SKU 值的 Task
    private SkuLoadTask skuLoadTask;
    // 删除商品的异步类
    private DeleteProductTask deleteTask;
    // 商品删除进度对话框
    private Dialog progressDialog;

    /**
     * All four presenter fields are filled by addPresenter while PresenterBinder.bind runs in
     * onCreate.
     */
    private IClearDataPresenter clearDataPresenter;
    private IProductListPresenter productListPresenter;
    private IProductPresenter productPresenter;
    private IDishPresenter dishPresenter;

    /**
     * Every product from the last load, in load order. The same list instance is cleared and
     * refilled on each reload, so any field that aliases it sees the new contents.
     */
    private List<SelectableProduct> allItems;
    /**
     * Result of the active category, unit or SKU filter. It may be the allItems instance itself.
     * Search results are never stored here, so cancelling a search can restore this list.
     */
    private List<SelectableProduct> filteredItems;
    /**
     * UUIDs of checked products, kept apart from the row objects because a reload replaces every
     * SelectableProduct; onProductListLoaded uses it to re-check rows in edit mode.
     */
    private List<String> selectedUuids;

    /** 按商品分类组织的商品集合 */
    private LinkedHashMap<String, List<SelectableProduct>> itemsByCategory;

    /**
     * Maps a category UUID to its display name. The category filter compares these names, so a
     * product whose UUID has no entry never matches a specific category.
     */
    private LinkedHashMap<String, String> categoryNames;

    /**
     * Display names of units, compared directly against Product.getUnit() when filtering.
     */
    private List<String> unitNames;

    /**
     * SKU values grouped by SKU type UUID. A fresh empty instance is made in initWidget and
     * SkuLoadTask fills it in the background, so the SKU filter button reports no SKU until that
     * task has stored something.
     */
    private SkuBean allSkus;

    //标识分类筛选当前选中的选项
    private String categoryFilter = "全部";
    //标识单位筛选当前选中的选项
    private String unitFilter = "全部";
    //SKU 筛选等待数据加载完毕
    private boolean skuLoadPending = false;
    //SKU筛选等待，列表详情刷新
    private boolean skuFilterPending = false;

    /**
     * Fires when a drag in sortListView is released and hands the from/to adapter positions to the
     * adapter. DragFloatViewManager has already limited the drop to the dragged row's own
     * category.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            productAdapter.moveItem(from, to, false);
        }
    };

    private SearchView.OnSearchViewClickListener searchListener = new SearchView.OnSearchViewClickListener() {

        @Override
        public void onCancel() {
            // Closing search brings back the sort bar and the last filter result. If no filter has
            // run yet, it falls back to allItems so the adapter is never given null.
            searchView.setVisibility(View.GONE);
            sortContainer.setVisibility(View.VISIBLE);
            if (filteredItems == null) {
                filteredItems = allItems;
            }
            productAdapter.setItems(filteredItems);
        }

        @Override
        public void onSearch(String keyword) {
            // An empty keyword lists every product. A search always runs over allItems and ignores
            // any category, unit or SKU filter in force.
            if (TextUtils.isEmpty(keyword)) {
                productAdapter.setItems(allItems);
            } else {
                List<SelectableProduct> searchedItems = filterByName(keyword);
                productAdapter.setItems(searchedItems);
            }
        }
    };

    /**
     * Wraps a Product for display with a checked flag. The sku field stays null until
     * ProductDetailTask loads it, and the pinyin initials are cached for search.
     */
    public static class SelectableProduct {
        public SkuBean sku;

        /**
         * Null until the first search, then holds the initials of the product name so later
         * keystrokes do not recompute them.
         */
        private String searchKey = null;

        public Product product;
        public boolean selected;

        SelectableProduct(Product product, boolean selected) {
            this.product = product;
            this.selected = selected;
        }

        /**
         * Computed on first use only. A SelectableProduct is rebuilt on every reload, so a renamed
         * product gets new initials after the next load.
         */
        private String getSearchKey() {
            if (searchKey == null) {
                this.searchKey = PinyinUtils.getInitials(product.getName());
            }

            return searchKey;
        }
    }

    /**
     * 刷新底部提示信息
     *
     * @param count 商品总数
     */
    private void showCount(int count) {
        // For example, a count of 5 with mTypeName "菜品" shows "5种菜品".
        countView.setText(count + "种" + mTypeName);
    }

    /**
     * 商品列表页面入口
     *
     * @param context     与用户交互的 {@link android.content.Context}
     * @param productType 做显示区分用
     */
    public static void start(Context context, int productType) {
        // The type travels as an Intent extra; initWidget reads it back with a default of 1 when
        // it is absent.
        Intent intent = new Intent(context, ProductListActivity.class);
        intent.putExtra(EXTRA_PRODUCT_TYPE, productType);
        context.startActivity(intent);
    }

    /**
     * 刷新被选中商品数量
     */
    private void updateSelectedCount() {
        // Counts checked rows among the adapter's current items, not selectedUuids, so checked
        // products hidden by a filter or search are not counted.
        List<SelectableProduct> products = productAdapter.getItems();
        int count = 0;
        for (SelectableProduct product : products) {
            if (product.selected) {
                count++;
            }
        }
        selectCountView.setText("已选中" + count + "种");
    }

    /**
     * 根据按名称搜索商品
     *
     * @param queryText 匹配所用文字
     * @return 匹配的商品
     */
    private List<SelectableProduct> filterByName(String queryText) {
        // The result is a new list, so the adapter never gets allItems here even when every
        // product matches.
        List<SelectableProduct> filteredItems = new ArrayList<>();
        // When StringUtils.isAlphabetic accepts the query, it is matched as a substring of each
        // product's cached initials. Otherwise it is matched as a substring of the name. Products
        // with an empty key or name never match.
        if (StringUtils.isAlphabetic(queryText)) {
            // 匹配拼音首字母
            for (SelectableProduct product : allItems) {
                String searchKey = product.getSearchKey();
                if (!TextUtils.isEmpty(searchKey) && searchKey.contains(queryText)) {
                    filteredItems.add(product);
                }
            }
        } else {
            // 匹配商品名称
            for (SelectableProduct product : allItems) {
                String productName = product.product.getName();
                if (!TextUtils.isEmpty(productName) && productName.contains(queryText)) {
                    filteredItems.add(product);
                }
            }
        }

        return filteredItems;
    }

    /**
     * 将列表按分类及单位筛选
     */
    private List<SelectableProduct> filterByCategoryAndUnit(String categoryFilter, String unitFilter) {
        // Runs two stages, category then unit. A stage whose filter is "全部" is skipped, so with
        // both at "全部" the allItems instance itself is returned. For example, a category filter
        // naming one category and a unit of "全部" returns only the products whose category UUID
        // maps to that name.
        List<SelectableProduct> finalItems;
        if ("全部".equals(categoryFilter)) {
            finalItems = allItems;
        } else {
            finalItems = new ArrayList<>();
            for (SelectableProduct product : allItems) {
                // The category name is looked up through categoryNames, so this stage needs
                // onCategoriesLoaded to have run before a specific category is chosen.
                String uuid = product.product.getCategoryUUID();
                String category = categoryNames.get(uuid);
                if (TextUtils.isEmpty(category)) {
                    continue;
                }
                if (category.equals(categoryFilter)) {
                    finalItems.add(product);
                }
            }
        }

        if ("全部".equals(unitFilter)) {
            return finalItems;
        } else {
            List<SelectableProduct> unitFiltered = new ArrayList<>();
            for (SelectableProduct product : finalItems) {
                String unit = product.product.getUnit();
                // Products with no unit are dropped whenever a specific unit is chosen.
                if (TextUtils.isEmpty(unit)) {
                    continue;
                }
                if (unit.equals(unitFilter)) {
                    unitFiltered.add(product);
                }
            }

            return unitFiltered;
        }
    }

    /**
     * 将列表按规格进行筛选
     *
     * @param targetSku 筛选的 sku 规格
     */
    private List<SelectableProduct> filterBySku(SkuBean targetSku) {
        // Keeps only products whose loaded SkuBean shares at least one combination with targetSku.
        // Products whose SKU has not been loaded yet, or was skipped as hidden, have a null sku
        // and are left out, which is why a SKU filter is re-run after ProductDetailTask finishes.
        List<SelectableProduct> filtered = new ArrayList<>();
        for (SelectableProduct product : allItems) {
            SkuBean sku = product.sku;
            if (sku != null && sku.containAtLeastOneCombo(targetSku)) {
                filtered.add(product);
            }
        }

        return filtered;
    }

    /**
     * 按条件筛选商品列表
     */
    private List<SelectableProduct> filterItems(String unitFilter, String categoryFilter, SkuBean selectedSku) {
        // Used on reload to reapply the saved filters. No filter gives allItems, a SKU filter
        // takes precedence over category and unit, and otherwise the category/unit stages run. The
        // SKU branch sets skuFilterPending because the freshly built rows have no SKU yet, so
        // ProductDetailTask.onPostExecute must apply it again once SKUs are loaded.
        List<SelectableProduct> safeFilteredList;
        /* 还原初始状态, 不筛选 */
        if (unitFilter.equals("全部") && categoryFilter.equals("全部") && SkuBean.isEmpty(selectedSku)) {
            safeFilteredList = allItems;
        } else if (!SkuBean.isEmpty(selectedSku)) {
            skuFilterPending = true;
            safeFilteredList = filterBySku(selectedSku);
        } else {
            safeFilteredList = filterByCategoryAndUnit(categoryFilter, unitFilter);
        }
        return safeFilteredList;
    }

    /**
     * 重置分类、单位筛选条件, 按 SKU 筛选商品列表
     */
    private void applySkuFilter(SkuBean targetSku) {
        // A SKU filter replaces, rather than combines with, the category and unit filters. Both
        // are set back to "全部" and their popups are reset to match.
        categoryFilter = "全部";
        unitFilter = "全部";
        if (categoryPopup != null) {
            categoryPopup.reset();
        }
        if (unitPopup != null) {
            unitPopup.reset();
        }
        // An empty target clears filtering entirely, and filteredItems then aliases allItems.
        if (SkuBean.isEmpty(targetSku)) {
            filteredItems = allItems;
            productAdapter.setItems(allItems);
            showCount(allItems.size());
        } else {
            filteredItems = filterBySku(targetSku);
            productAdapter.setItems(filteredItems);
            showCount(filteredItems.size());
        }
    }

    /**
     * 实例化 商品列表 item 的滚动删除菜单
     */
    private void initSwipeMenu() {
        // Called on every product list load, so the creator and the click listener are replaced
        // each time rather than stacked.
        menuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem recycleItem = new SwipeMenuItem(mContext);
                recycleItem.setBackground(R.color.primary);
                recycleItem.setWidth(DensityUtils.dp2px(mContext, 70.0F));
                recycleItem.setTitle("删除");
                recycleItem.setTitleColor(Color.WHITE);
                recycleItem.setTitleSize(18);
                // This id is what the click listener below switches on. It is the only item the
                // menu has.
                recycleItem.setId(0);
                menu.addMenuItem(recycleItem);//添加删除按钮
            }
        };

        productListView.setMenuCreator(menuCreator);

        productListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (menu.getMenuItem(index).getId()) {
                    case 0: {
                        // The adapter can hold non-product rows, so the item is type-checked
                        // before a delete starts.
                        Object item = productAdapter.getItem(position);
                        if (item instanceof SelectableProduct) {
                            // 删除菜单的点击事件 ( 点击删除菜单后调用 )
                            final SelectableProduct selectableProduct = (SelectableProduct) item;
                            // Single-row delete with no progress dialog. With one product, a stock
                            // conflict leads to the force-delete prompt in onPostExecute.
                            deleteTask = new DeleteProductTask(selectableProduct);
                            deleteTask.execute();
                            productListView.smoothCloseMenu();
                        }
                    }
                    break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * 弹出底部分类筛选窗
     */
    private void showCategoryPopup() {
        // Filled from categoryNames at the moment of first opening. onCategoriesLoaded refreshes
        // the data if the names arrive later.
        if (categoryPopup == null) {
            categoryPopup = new CategoryFilterPopup(this);
            ArrayList<String> categoryList = new ArrayList<>(categoryNames.values());
            categoryPopup.setData(categoryList);
            categoryPopup.setDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    categorySortView.setSelected(false);
                }
            });
            categoryPopup.setOnItemSelectedListener(new CategoryFilterPopup.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int position, String data) {
                    // Picking a category drops any SKU filter, because SKU filtering and
                    // category/unit filtering never combine.
                    if (skuPopup != null) {
                        skuPopup.reset();
                    }
                    selectedSku = null;

                    categoryFilter = data;
                    filteredItems = filterByCategoryAndUnit(categoryFilter, unitFilter);
                    // With both filters at "全部", filteredItems is allItems, and the full list and
                    // its size are shown.
                    if (categoryFilter.equals("全部") && unitFilter.equals("全部")) {
                        productAdapter.setItems(allItems);
                        showCount(allItems.size());
                    } else {
                        productAdapter.setItems(filteredItems);
                        showCount(filteredItems.size());
                    }
                }
            });
        }

        // Anchored to the sort bar so it opens below the filter buttons.
        categoryPopup.show(sortContainer);
    }

    /**
     * 弹出底部单位筛选窗
     */
    private void showUnitPopup() {
        // Works like the category popup, but keeps the current categoryFilter so that the unit
        // choice narrows within it.
        if (unitPopup == null) {
            unitPopup = new CategoryFilterPopup(this);

            unitPopup.setData(unitNames);
            unitPopup.setDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    unitSortView.setSelected(false);
                }
            });

            unitPopup.setOnItemSelectedListener(new CategoryFilterPopup.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int position, String data) {
                    if (skuPopup != null) {
                        skuPopup.reset();
                    }
                    selectedSku = null;
                    unitFilter = data;
                    filteredItems = filterByCategoryAndUnit(categoryFilter, unitFilter);
                    if (categoryFilter.equals("全部") && unitFilter.equals("全部")) {
                        productAdapter.setItems(allItems);
                        showCount(allItems.size());
                    } else {
                        productAdapter.setItems(filteredItems);
                        showCount(filteredItems.size());
                    }
                }
            });
        }
        unitPopup.show(sortContainer);

    }

    /**
     * 弹出底部sku筛选窗
     */
    private void showSkuPopup() {
        // Uses allSkus as filled by SkuLoadTask. onClick only reaches this method once that task
        // is no longer running or has finished.
        if (skuPopup == null) {
            skuPopup = new SkuFilterPopup(this);
            skuPopup.setData(allSkus);
            skuPopup.setDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    skuSortView.setSelected(false);
                }
            });
            skuPopup.setOnSkuSelectedListener(new SkuFilterPopup.OnSkuSelectedListener() {
                @Override
                public void onSkuSelected(SkuBean skuBean) {
                    selectedSku = skuBean;
                    // While detail loading runs, products have no sku yet and filtering now would
                    // drop them. A loading dialog is shown instead and skuFilterPending makes
                    // ProductDetailTask.onPostExecute apply selectedSku when it is done.
                    if (detailTask != null && detailTask.getStatus() == AsyncTask.Status.RUNNING) {
                        if (progressDialog == null) {
                            progressDialog = LoadingDialogs.show(ProductListActivity.this);
                        } else {
                            progressDialog.show();
                        }
                        skuFilterPending = true;
                    } else {
                        applySkuFilter(selectedSku);
                    }
                }
            });
        }

        skuPopup.show(sortContainer);
    }

    /**
     * Built once. The option order fixes the platform index used in onShelfOn/onShelfOff, which is
     * position + 1 for the first two entries, while the third entry is handled by its text.
     */
    private void showPlatformPopup() {
        platformPopup = new ListSelectPopup(this, "选择平台");
        List<String> entities = new ArrayList<>();
        entities.add("美团");
        entities.add("饿了么");
        entities.add("小麦铺");
        platformPopup.setOptions(entities);
    }

    /**
     * 控制所有条目的选择与否
     *
     * @param select true表示全部被选中，false全部未被选中
     */
    private void selectAll(boolean select) {
        // Only the rows now in the adapter get their flag set, but selectedUuids receives every
        // product in allItems. After a reload in edit mode, products hidden by a filter therefore
        // come back checked.
        if (select) {
            selectAllView.setText("取消全选");
        } else {
            selectAllView.setText("全选");
        }

        List<SelectableProduct> products = productAdapter.getItems();
        for (SelectableProduct product : products) {
            product.selected = select;
        }

        selectedUuids.clear();
        if (select) {
            for (SelectableProduct product : allItems) {
                selectedUuids.add(product.product.getUuid());
            }
        }

        productAdapter.notifyDataSetChanged();
        updateSelectedCount();
    }

    /**
     * Shown after a multi-product delete in which some product reported stock. Only the last such
     * product is named.
     */
    public void showUndeletableHint(final SelectableProduct selectableProduct) {
        Product product = selectableProduct.product;
        String name = product.getName();

        DialogUtils.showMessageDialog(mContext, "", "\"" + name + "\"" + " 有库存记录,不能删除");
    }

    /**
     * Offered after a single-product delete is refused for stock. Confirming shows a progress
     * dialog that onForceDeleteResult dismisses.
     */
    public void confirmForceDelete(final SelectableProduct selectableProduct) {
        String name = selectableProduct.product.getName();
        final String uuid = selectableProduct.product.uuid;
        String deleteHint = name + " 有库存记录，是否强制删除？\n" +
                "库存将盘点为0。";

        DialogUtils.showConfirmDialog(mContext, "温馨提示", deleteHint, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = LoadingDialogs.show(mContext, "正在强制删除");
                // The UUID is read before the dialog, so the action targets the product that was
                // pressed even if the list reloads meanwhile.
                clearDataPresenter.forceDeleteProduct(uuid);

            }
        }, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binding runs before super.onCreate and initWidget so that the presenter fields filled
        // through addPresenter exist when initWidget calls productListPresenter.
        PresenterBinder.bind(this, IClearDataPresenter.class, IProductListPresenter.class, IDishPresenter.class,
                IProductPresenter.class);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_product);
        // The order matters: initWidget and setListener use the view references that findWidget
        // fills.
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    public void addPresenter(IPresenter presenter) {
        super.addPresenter(presenter);
        if (presenter instanceof IClearDataPresenter) {
            clearDataPresenter = (IClearDataPresenter) presenter;
        } else if (presenter instanceof IProductListPresenter) {
            productListPresenter = (IProductListPresenter) presenter;
        } else if (presenter instanceof IDishPresenter) {
            dishPresenter = (IDishPresenter) presenter;
        } else if (presenter instanceof IProductPresenter) {
            productPresenter = (IProductPresenter) presenter;
        }
    }

    @Override
    protected String getPageId() {
        return "ProductListActivity";
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        productListView = findViewById(R.id.product_list_lv);
        sortListView = findViewById(R.id.product_sort_list_lv);

        bottomEditLayout = findViewById(R.id.bottom_edit_rl);
        selectCountView = findViewById(R.id.bottom_select_count_tv);
        selectAllView = findViewById(R.id.bottom_select_all_tv);
        deleteView = findViewById(R.id.bottom_delete_tv);

        bottomAddLayout = findViewById(R.id.bottom_add_rl);
        countView = findViewById(R.id.bottom_product_count_tv);

        sortContainer = findViewById(R.id.product_list_sort_container);
        categorySortView = findViewById(R.id.product_list_sort_category_ll);
        unitSortView = findViewById(R.id.product_list_sort_unit_ll);
        skuSortView = findViewById(R.id.product_list_sort_sku_ll);

        searchView = findViewById(R.id.product_list_search_container);
        queryIcon = findViewById(R.id.product_list_query_iv);

        emptyView = findViewById(R.id.default_product_tv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        // 获取数据传递过来的显示商品的种类
        mProductType = getIntent().getIntExtra(EXTRA_PRODUCT_TYPE, 1);

        // Only the value 2 gives the dish title and label; every other value is treated as raw
        // materials.
        if (mProductType == 2) {
            mTitleTv.setText(R.string.cuisine_product);
            mTypeName = "菜品";
        } else {
            mTitleTv.setText(R.string.general_product);
            mTypeName = "原料";
        }
        searchView.setHint("请输入" + mTypeName + "名称/拼音首字母");
        emptyView.setText("暂无" + mTypeName);

        // 商品列表数据
        if (allItems == null) {
            allItems = new ArrayList<>();
        }
        if (selectedUuids == null) {
            selectedUuids = new ArrayList<>();
        }
        if (itemsByCategory == null) {
            itemsByCategory = new LinkedHashMap<>();
        }

        allItems.clear();
        selectedUuids.clear();
        itemsByCategory.clear();

        bottomAddLayout.setVisibility(View.GONE);
        countView.setVisibility(View.VISIBLE);

        // Starts empty so the SKU button shows its no-SKU toast until SkuLoadTask has filled it.
        allSkus = new SkuBean();
        // The reply arrives through the view callbacks. onProductListLoaded builds the adapter, so
        // the lists stay empty until then.
        productListPresenter.loadProductListInfo(mProductType);

        // Built now so it exists before any shelf on/off callback from the adapter.
        showPlatformPopup();
    }

    @Override
    protected void setListener() {
        super.setListener();

        // Both lists share one handler; it tells edit and normal mode apart by whether the row's
        // checkbox is visible.
        productListView.setOnItemClickListener(this);
        sortListView.setOnItemClickListener(this);
        selectAllView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        categorySortView.setOnClickListener(this);
        unitSortView.setOnClickListener(this);
        skuSortView.setOnClickListener(this);

        queryIcon.setOnClickListener(this);
        searchView.setOnSearchViewClickListener(searchListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_product_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Toggles edit mode. The swipe list, count and sort bar are swapped for the drag-sort list
        // and the bottom edit bar. The search box is hidden on entry and is not restored on
        // leaving.
        if (id == R.id.menu_product_list_edit) {
            bottomAddLayout.setVisibility(View.GONE);
            if (normalMode) {
                // normalMode 此时为true,表示点击编辑后，切换为编辑模式
                item.setTitle(getString(R.string.cancel));
                normalMode = false;
                productAdapter.setEditMode(true);
                productListView.setVisibility(View.GONE);
                sortListView.setVisibility(View.VISIBLE);

                bottomEditLayout.setVisibility(View.VISIBLE);
                countView.setVisibility(View.GONE);

                sortContainer.setVisibility(View.GONE);
                searchView.setVisibility(View.GONE);
            } else {
                // normalMode 此时为false,表示点击取消之后，切换为正常展示模式
                item.setTitle(getString(R.string.edit));
                normalMode = true;
                productAdapter.setEditMode(false);
                sortListView.setVisibility(View.GONE);
                productListView.setVisibility(View.VISIBLE);
                countView.setVisibility(View.VISIBLE);

                bottomEditLayout.setVisibility(View.GONE);
                sortContainer.setVisibility(View.VISIBLE);
            }
            // 切换模式后清除所有选中状态
            List<SelectableProduct> products = productAdapter.getItems();
            for (SelectableProduct product : products) {
                product.selected = false;
            }

            selectedUuids.clear();
            selectAllToggle = true;
            selectAllView.setText("全选");
            productAdapter.notifyDataSetChanged();
            updateSelectedCount();
            return true;
        } else if (id == R.id.menu_product_list_add) {
            // Passing null starts the editor with no existing product, for the current type.
            ProductEditActivity.start(mContext, null, mProductType);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {

        // Tasks are cancelled without interrupting. Their loops poll isCancelled, and a cancelled
        // AsyncTask skips onPostExecute, so no callback touches this destroyed activity.
        searchView.release();

        if (skuLoadTask != null && skuLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
            skuLoadTask.cancel(false);
        }

        if (detailTask != null && detailTask.getStatus() == AsyncTask.Status.RUNNING) {
            detailTask.cancel(false);
        }

        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (deleteTask != null && deleteTask.getStatus() == AsyncTask.Status.RUNNING) {
            deleteTask.cancel(false);
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Collects only checked rows that the adapter currently holds; products hidden by a filter
        // are not deleted even if their UUID is in selectedUuids.
        if (id == R.id.bottom_delete_tv) {//多删除
            List<SelectableProduct> selectableProducts = new ArrayList<>();
            List<SelectableProduct> products = productAdapter.getItems();
            for (SelectableProduct product : products) {
                if (product.selected) {// 将选中的放入要删除的集合中
                    selectableProducts.add(product);
                }
            }

            if (selectableProducts.isEmpty()) {
                ToastUtils.show(mContext, "请先选择" + mTypeName + ",再进行删除");
                return;
            }

            // The field is about to be replaced, so any previous dialog is dismissed first rather
            // than being orphaned on screen.
            DialogUtils.dismiss(progressDialog);
            progressDialog = LoadingDialogs.show(this, "正在删除");
            // 将要删除的products传入异步任务中进行删除操作
            deleteTask = new DeleteProductTask(selectableProducts.toArray(new SelectableProduct[selectableProducts.size()]));
            deleteTask.execute();
        } else if (id == R.id.bottom_select_all_tv) {//全选

            // Each press flips between select-all and clear-all and updates the toggle for the
            // next press.
            if (selectAllToggle) {
                selectAll(true);
                selectAllToggle = false;
            } else {
                selectAll(false);
                selectAllToggle = true;
            }
        } else if (id == R.id.product_list_sort_category_ll) {
            categorySortView.setSelected(true);
            showCategoryPopup();
        } else if (id == R.id.product_list_sort_unit_ll) {
            unitSortView.setSelected(true);
            showUnitPopup();
        } else if (id == R.id.product_list_sort_sku_ll) {
            // No SKU values have been stored yet, either because there are none or because
            // SkuLoadTask has not put any in.
            if (SkuBean.isEmpty(allSkus)) {
                ToastUtils.show(this, R.string.tip_no_sku);
                return;
            }

            skuSortView.setSelected(true);

            // If the SKU values are still loading, a loading dialog is shown and skuLoadPending
            // makes SkuLoadTask.onPostExecute open the popup when it finishes.
            if (skuLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
                skuLoadPending = true;
                if (progressDialog == null) {
                    progressDialog = LoadingDialogs.show(this);
                } else {
                    progressDialog.show();
                }
            } else {
                showSkuPopup();
            }
        } else if (id == R.id.product_list_query_iv) {
            // Search starts from the full list, whatever filter was applied.
            searchView.setVisibility(View.VISIBLE);
            sortContainer.setVisibility(View.GONE);
            productAdapter.setItems(allItems);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter can return non-product rows, which ignore clicks.
        Object item = productAdapter.getItem(position);
        if (!(item instanceof SelectableProduct)) {
            return;
        }
        final SelectableProduct product = (SelectableProduct) item;

        CheckBox checkBox = view.findViewById(R.id.product_select_cb);
        // A visible checkbox means edit mode: the click toggles the check. Otherwise it opens the
        // editor.
        if (checkBox.getVisibility() == View.VISIBLE) {
            // 如果当前状态item可以进行选择标记，则将该item进行标记
            product.selected = !product.selected;

            List<SelectableProduct> products = productAdapter.getItems();
            // Copies the new state to every row with the same UUID, so duplicate entries of one
            // product stay in step.
            for (SelectableProduct p : products) {
                if (p.product.getUuid().equals(product.product.getUuid())) {
                    p.selected = product.selected;
                }
            }

            //保存每次选中的商品UUID，用于刷新列表后恢复选中状态
            if (product.selected) {
                selectedUuids.add(product.product.getUuid());
            } else {
                selectedUuids.remove(product.product.getUuid());
            }

            productAdapter.notifyDataSetChanged();
            updateSelectedCount();
        } else {
            // 点击商品进入，编辑界面
            ProductEditActivity.start(this, product.product, mProductType);
        }
    }

    @Override
    public void onShelfOn(Cuisine cuisine) {
        // A duplicate name blocks shelving before any platform is offered.
        boolean isDuplicate = productPresenter.isProductNameDuplicate(cuisine.name);
        if (isDuplicate) {
            ToastUtils.show(this, "商品名重复了，请修改后上架");
        } else {
            platformPopup.show(productListView);
            // The listener is set after show and replaced on each call, so it always acts on this
            // cuisine.
            platformPopup.setOnOptionSelectedListener(new ListSelectPopup.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(int position, String text) {
                    if (!text.equals("小麦铺")) {
                        // For example, the first option (position 0) passes platform index 1. The
                        // third option opens this app's own shelf screen with the cuisine UUID
                        // instead.
                        DishesTakeOnActivity.start(mContext, cuisine, position + 1);
                    } else {
                        ProductShelfOnActivity.start(mContext, cuisine.uuid, true);
                    }
                }
            });
        }
    }

    @Override
    public void onShelfOff(Cuisine cuisine) {
        // Taking a dish off a platform needs the same platform choice as shelving on.
        platformPopup.show(productListView);
        platformPopup.setOnOptionSelectedListener(new ListSelectPopup.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position, String text) {
                if (!text.equals("小麦铺")) {
                    List<Cuisine> cuisineList = new ArrayList<>();
                    cuisineList.add(cuisine);
                    // Derived the same way as in onShelfOn: position 0 gives index 1.
                    int platformIndex = position + 1;
                    //平台菜品下架
                    if (TextUtils.isEmpty(cuisine.takeout.getBindID(platformIndex))
                            || cuisine.takeout.getStatus(platformIndex) != 0) {
                        // Nothing is sent when the cuisine has no bind ID on that platform or its
                        // status there is not 0.
                        ToastUtils.show(mContext, "该菜品无需下架");
                    } else {
                        // The dialog is dismissed in onTakeOffResult when the presenter replies.
                        progressDialog = LoadingDialogs.show(mContext, "下架中...");
                        dishPresenter.takeOff(cuisineList, platformIndex);
                    }
                } else {
                    ProductShelfOnActivity.start(mContext, cuisine.uuid, true);
                }
            }
        });
    }

    /**
     * Callbacks left empty come from the implemented view interfaces; this screen takes no action
     * on them.
     */
    @Override
    public void onCuisineUpdated(Cuisine cuisine) {

    }

    @Override
    public void onCuisinesLoaded(List<Cuisine> cuisineList) {

    }

    @Override
    public void onDishesLoaded(List<DishesBean> dishesBeanList) {

    }

    @Override
    public void onProductLoaded(Product product) {

    }

    @Override
    public void onProductUpdated(Product product) {

    }

    @Override
    public void onProductsLoaded(List<Product> productList) {

    }

    @Override
    public void onDishUpdated(Boolean success) {
        // Dismisses whatever progress dialog is current and reports the raw boolean result.
        DialogUtils.dismiss(progressDialog);
        ToastUtils.showLong(mContext, "菜品更新结果: " + success);
    }

    @Override
    public void onDeleteResult(boolean success) {
        // Shows only a toast; the list is not reloaded here.
        if (success) {
            ToastUtils.show(mContext, "删除成功");
        } else {
            ToastUtils.show(mContext, "删除失败");
        }
    }

    @Override
    public void onUpdateResult(boolean success) {

    }

    @Override
    public void onClearDataResult(boolean success) {

    }

    @Override
    public void onSaveResult(boolean success) {

    }

    @Override
    public void onForceDeleteResult(boolean success) {
        // Only success is reported; a failed force delete just closes the dialog.
        DialogUtils.dismiss(progressDialog);
        if (success) {
            ToastUtils.show(mContext, "强制删除成功");
        }
    }

    @Override
    public void onTakeOffResult(boolean success) {
        DialogUtils.dismiss(progressDialog);
        if (success) {
            ToastUtils.show(mContext, "下架成功");
        } else {
            ToastUtils.show(mContext, "下架失败");
        }
    }

    @Override
    public void onSkuTypesLoaded(Map<String, String> skuMap) {
        // The map goes from SKU type UUID to type name. A new SkuLoadTask is created for each
        // call, and the field then points at the latest one.
        skuLoadTask = new SkuLoadTask(skuMap);
        skuLoadTask.execute();
    }

    @Override
    public void onProductUnitsLoaded(List<ProductUnit> productUnitList) {

    }

    @Override
    public void onCategoriesLoaded(LinkedHashMap<String, String> nameMap) {
        // Stored for filtering and passed on to the adapter and category popup if they exist. If
        // the adapter is created later, it gets the names at creation.
        categoryNames = nameMap;
        if (productAdapter != null) {
            productAdapter.setCategoryNames(categoryNames);
        }
        if (categoryPopup != null) {
            categoryPopup.setData(new ArrayList<>(categoryNames.values()));
        }
    }

    @Override
    public void onUnitsLoaded(List<String> unitList) {
        // Stored for the unit popup. A popup built later reads this field when it first opens.
        unitNames = unitList;
        if (unitPopup != null) {
            unitPopup.setData(unitNames);
        }
    }

    @Override
    public void onImportResult(boolean success, String result) {
        DialogUtils.dismiss(progressDialog);
        if (success) {
            ToastUtils.show(mContext, result);
        } else {
            ToastUtils.show(mContext, "导入失败 : " + result);
        }
    }

    @Override
    public void onProductListLoaded(List<Product> list) {
        //清空以前所有的老数据
        if (allItems.size() != 0) {
            allItems.clear();
        }
        // The per-category lists are emptied but their keys stay, so categories keep their
        // first-seen order across reloads and a category with no products left keeps an empty
        // list.
        if (itemsByCategory.size() != 0) {
            Set<String> keys = itemsByCategory.keySet();
            for (String key : keys) {
                itemsByCategory.get(key).clear();
            }
        }

        // The empty hint follows the unfiltered list size, not the filtered one.
        if (list.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        for (Product product : list) {
            SelectableProduct selectableProduct = new SelectableProduct(product, false);
            allItems.add(selectableProduct);
            //把商品按分类添加到itemsByCategory
            String category = selectableProduct.product.getCategoryUUID();
            // Groups products by category UUID in order of first appearance. For example, A in c1,
            // B in c2, C in c1 gives c1 → [A, C] and c2 → [B].
            if (!itemsByCategory.containsKey(category)) {

                itemsByCategory.put(category, new ArrayList<SelectableProduct>());
                itemsByCategory.get(category).add(selectableProduct);
            } else {
                itemsByCategory.get(category).add(selectableProduct);
            }
        }

        // Stays false on first load, when no adapter exists to ask.
        boolean editMode = false;
        if (productAdapter != null) {
            // 已有 adapter，刷新数据
            editMode = productAdapter.isEditMode();
            // Reapplies the saved filters to the new rows. A SKU filter yields no rows until
            // ProductDetailTask has loaded SKUs; filterItems then sets skuFilterPending so the
            // filter runs again afterwards.
            filteredItems = filterItems(unitFilter, categoryFilter, selectedSku);

            productAdapter.setItems(filteredItems);
            productAdapter.setCategoryItems(itemsByCategory);

            if (editMode) {
                //编辑模式下恢复刷新之前选中的条目
                List<SelectableProduct> refreshedList = productAdapter.getItems();
                for (SelectableProduct product : refreshedList) {
                    if (selectedUuids.contains(product.product.getUuid())) {
                        product.selected = true;
                    }
                }
                updateSelectedCount();
            }
            productAdapter.notifyDataSetChanged();
        } else {
            // 第一次加载，初始化adapter
            productAdapter = new ProductListAdapter(this, itemsByCategory);
            productAdapter.setOnItemActionListener(this);
            productAdapter.setItems(allItems);

            if (categoryNames != null) {
                productAdapter.setCategoryNames(categoryNames);
            }

            DragFloatViewManager dragManager = new DragFloatViewManager(sortListView, productAdapter);
            sortListView.setFloatViewManager(dragManager);
            sortListView.setOnTouchListener(dragManager);
            sortListView.setDropListener(dropListener);

            productListView.setAdapter(productAdapter);
            sortListView.setAdapter(productAdapter);
        }

        // editMode holds the edit mode read before the refresh, which is false on first load.
        // This keeps the current mode across reloads.
        productAdapter.setEditMode(editMode);

        // 判断如果当前商品类型为 单品时，
        // 就需要展示出sku信息，用以筛选单品的
        if (mProductType == 1) {
            productAdapter.setShowSku(true);
            productAdapter.setShowProductItems(true);
        } else {
            productAdapter.setShowSku(false);
        }

        // Runs on every load and re-creates the swipe menu and its listener.
        initSwipeMenu();
        // Counts the adapter's rows, which reflect any reapplied filter.
        showCount(productAdapter.getItems().size());

        // Guarantees filteredItems is non-null, because cancelling a search restores it.
        if (filteredItems == null) {
            filteredItems =  allItems;
        }

        // 需要保证两个 Task 不可以同时进行
        if (deleteTask == null || deleteTask.getStatus() != AsyncTask.Status.RUNNING) {
            //加载商品详情
            if (detailTask != null && detailTask.getStatus() == AsyncTask.Status.RUNNING) {
                // A newer load supersedes a running detail task. cancel(true) lets it stop early,
                // and a cancelled task skips onPostExecute.
                detailTask.cancel(true);
            }

            // 浅拷贝
            List<SelectableProduct> loadedItems = new ArrayList<>();
            // The task iterates its own copy, so a later reload that clears allItems does not
            // disturb a background loop still running.
            loadedItems.addAll(allItems);
            // Details are skipped while a delete runs; DeleteProductTask.onPostExecute starts this
            // task again when the delete ends.
            if (mProductType == 1) {
                detailTask = new ProductDetailTask(loadedItems);
                detailTask.execute();
            }
        }
    }

    /**
     * Runs on a background thread. For each product that is not SKU-hidden, it reads its SKU
     * values and its contained product items from the provider and stores them on the shared
     * SelectableProduct and Product objects. onPostExecute then redraws the list and applies any
     * SKU filter that was waiting for this data.
     */
    private class ProductDetailTask extends AsyncTask<Void, Void, Void> {

        private List<SelectableProduct> items;
        private Activity context = ProductListActivity.this;

        public ProductDetailTask(List<SelectableProduct> items) {
            this.items = items;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (SelectableProduct selectableProduct : items) {

                // Cancellation is checked before and after each product's two queries, so at most
                // one product is processed after cancel.
                if (isCancelled()) {
                    break;
                }

                // A hidden SKU skips both queries, so the product keeps a null sku and its product
                // items are not loaded.
                if (selectableProduct.product.isSKUHidden) {
                    continue;
                }

                ContentResolver resolver = context.getContentResolver();
                // The URI is the provider's values-by-SKU base with the product's SKU UUID
                // appended as text.
                Uri uri = Uri.parse(ManifestNotifier.Skus.valuesBySkuUri(context.getPackageName()) + selectableProduct.product.getSkuUUID());
                Cursor cursor = resolver.query(uri, null, null, null, null);

                if (cursor != null) {
                    List<SKUValue> values = CursorParser.parseSkuValues(cursor);
                    selectableProduct.sku = SkuBean.newSkuBean(values);
                    // A null cursor leaves sku null, and the product is then excluded by
                    // filterBySku.
                    cursor.close();
                }

                //查询单品包含的商品详情
                Uri productUri = Uri.parse(ManifestNotifier.Products.productItemsUri(context.getPackageName()) + selectableProduct.product.uuid);
                Cursor productCursor = resolver.query(productUri, null, null, null, null);

                if (productCursor != null) {
                    List<ProductItem> productItems = CursorParser.parseProductItems(productCursor);
                    selectableProduct.product.productItems = productItems.toArray(new ProductItem[productItems.size()]);
                    productCursor.close();
                }

                if (isCancelled()) {
                    break;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The SKUs and items were written in place on adapter rows, so a redraw is enough to
            // show them.
            productAdapter.notifyDataSetChanged();

            // Set by a SKU choice made while this task ran, or by filterItems during a reload.
            // Either way the filter is now applied with the loaded SKUs and the flag is cleared.
            if (skuFilterPending) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                applySkuFilter(selectedSku);
                skuFilterPending = false;
            }
        }
    }

    /**
     * Deletes the given products one by one through the provider on a background thread. A product
     * whose delete returns ProductService.HAS_STOCK is kept back, and every other result counts as
     * deleted. The products come from the constructor; execute passes no params.
     */
    private class DeleteProductTask extends AsyncTask<SelectableProduct, Void, SelectableProduct> {

        private SelectableProduct[] products;
        private List<String> deletedUuids;

        DeleteProductTask(SelectableProduct... selectableProductArray) {
            this.products = selectableProductArray;
            deletedUuids = new ArrayList<>();
        }

        @Override
        protected SelectableProduct doInBackground(SelectableProduct... params) {
            // Only the last product refused for stock is returned; earlier refusals are
            // overwritten.
            SelectableProduct itemWithRemainRecord = null;

            for (SelectableProduct selectableProduct : products) {
                // On cancel the loop stops and null is returned, though a cancelled task never
                // reaches onPostExecute.
                if (isCancelled()) {
                    itemWithRemainRecord = null;
                    break;
                }

                // Type 2 deletes through the cuisine URI, and any other type through the product
                // URI, with the product UUID appended.
                Uri productUri = Uri.withAppendedPath(mProductType == 2 ?
                                ManifestNotifier.Products.cuisineUri(getPackageName()) : ManifestNotifier.Products.productUri(getPackageName()),
                        selectableProduct.product.getUuid());
                int affectedRows = getContentResolver().delete(productUri, null, null);
                if (affectedRows == ProductService.HAS_STOCK) {
                    itemWithRemainRecord = selectableProduct;
                } else {
                    deletedUuids.add(selectableProduct.product.getUuid());
                }
            }
            return itemWithRemainRecord;
        }


        @Override
        protected void onPostExecute(SelectableProduct lastSelectableProduct) {

            // Deleted products no longer exist, so their UUIDs leave selectedUuids and are not
            // re-checked on the next reload.
            for (String uuid : deletedUuids) {
                selectedUuids.remove(uuid);
            }

            // This dialog is the one shown by the batch delete; a swipe delete has none to close.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (lastSelectableProduct != null) {
                // The choice depends on how many products were sent, not how many failed. A batch
                // of one checked item is treated like a single delete and gets the force-delete
                // prompt.
                if (products.length > 1) {
                    // 多选删除，有删除失败
                    showUndeletableHint(lastSelectableProduct);
                } else {
                    // 单个删除，有删除失败
                    confirmForceDelete(lastSelectableProduct);
                }
            } else {
                //没有失败的说明全部成功
                ToastUtils.show(ProductListActivity.this, "删除成功");
            }

            // 删除进行中刷新的列表没有加载商品详情, 删除完成后补上
            if (mProductType == 1) {
                // Lists reloaded during the delete skipped detail loading, so it is run now over a
                // copy of the current rows.
                detailTask = new ProductDetailTask(new ArrayList<>(allItems));
                detailTask.execute();
            }
        }
    }

    /**
     * Drag controller for sortListView. Dragging starts from the row's handle view, the float view
     * is built by the shared adapter, and its vertical position is clamped to the dragged row's
     * own category section.
     */
    private class DragFloatViewManager extends DragSortController {

        private DragSortListView listView;
        private ProductListAdapter adapter;
        private int itemHeight = -1;
        private int position;

        public DragFloatViewManager(DragSortListView listView, ProductListAdapter adapter) {
            super(listView, R.id.type_handle_drag_iv, 0, 0);

            b(false);

            this.listView = listView;
            this.adapter = adapter;
        }

        @Override
        public View onCreateFloatView(int position) {
            // Remembered so onDragFloatView can look up the section bounds of the dragged row.
            this.position = position;
            // A fresh row view (no convertView) so that the float view is separate from the list's
            // own row.
            return adapter.getView(position, null, listView);
        }

        @Override
        public void onDestroyFloatView(View view) {
        }

        @Override
        public void onDragFloatView(View view, Point point, Point touch) {
            int first = listView.getFirstVisiblePosition();
            int divHeight = listView.getDividerHeight();

            if (itemHeight == -1) {
                itemHeight = view.getHeight();
            }

            // 拖动范围限制在当前分类之内
            int[] bounds = ProductListActivity.this.productAdapter.getSectionBounds(position);
            View topChild = listView.getChildAt(bounds[0] - first);
            View botChild = listView.getChildAt(bounds[1] - first);

            // A bound row scrolled off screen gives a null child, and that side is then left
            // unclamped.
            if (topChild != null) {
                int top = topChild.getBottom() + divHeight;
                if (point.y < top) {
                    point.y = top;
                }
            }

            if (botChild != null) {
                int bot = botChild.getTop() - divHeight - view.getHeight();
                if (point.y > bot) {
                    point.y = bot;
                }
            }
        }
    }

    /**
     * Runs on a background thread and fills allSkus with the values of each SKU type. Each value
     * is tagged with its type UUID and name. onPostExecute opens the SKU popup if the user pressed
     * the SKU filter while loading.
     */
    private class SkuLoadTask extends AsyncTask<Void, Void, Void> {
        private Map<String, String> skuNames;
        private Activity activity = ProductListActivity.this;

        public SkuLoadTask(Map<String, String> skuNames) {
            this.skuNames = skuNames;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (String uuid : skuNames.keySet()) {
                if (isCancelled()) {
                    break;
                }
                // The URI is the provider's values-by-type base with the SKU type UUID appended as
                // text.
                Cursor cursor = activity.getContentResolver().query(Uri.parse(ManifestNotifier.Skus.valuesByTypeUri(activity.getPackageName()) + uuid), null, null, null, null);
                if (cursor != null) {
                    List<SKUValue> values = CursorParser.parseSkuValues(cursor);
                    for (SKUValue value : values) {
                        // The type UUID and name are set on each value so that the popup and the
                        // filter can show and match by type.
                        value.setSkuTypeUUID(uuid);
                        value.setSkuType(skuNames.get(uuid));
                    }
                    // Written from the background thread into the allSkus instance that the SKU
                    // popup is given.
                    allSkus.put(uuid, values);
                    cursor.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (skuLoadPending) {
                // skuLoadPending is only set in onClick right after progressDialog is created or
                // shown, so it is non-null here.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showSkuPopup();
                skuLoadPending = false;
            }
        }
    }

}
