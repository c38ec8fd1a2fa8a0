/*
 * Drives an inventory list page from two presenters attached in onAttach: the inventory presenter
 * answers queries through the InventoryView and ProductListView callbacks, and the sync presenter
 * runs pull-to-refresh. initData opens the loading dialog, requests the month amounts and builds
 * all five filter popups, three of which send their own data queries. showInventoryList later
 * fills or reuses the adapter, closes every popup and resets the filter indices. Each choice of
 * sort, count, type, category, SKU or search text closes the other popups and sends one search
 * call carrying only that filter.
 */
package com.melvaren.app.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.bean.PinYinInventoryDetail;
import com.melvaren.app.bean.SkuBean;
import com.melvaren.app.presenter.IInventoryPresenter;
import com.melvaren.app.presenter.IPresenter;
import com.melvaren.app.presenter.ISyncPresenter;
import com.melvaren.app.presenter.PresenterBinder;
import com.melvaren.app.ui.main.adapter.ProductInventoryAdapter;
import com.melvaren.app.ui.res.R;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.view.InventoryView;
import com.melvaren.app.view.ProductListView;
import com.melvaren.app.widget.CategoryFilterPopup;
import com.melvaren.app.widget.ListFilterPopup;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.app.widget.SearchView;
import com.melvaren.app.widget.SkuFilterPopup;
import com.melvaren.app.widget.permission.MMRLinearLayout;
import com.melvaren.app.widget.textview.MoneyTextView;
import com.melvaren.lib.common.util.KeyboardUtils;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Product;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.useragent.AccountSession;
import com.melvaren.useragent.listener.AccountStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the inventory list page. It has a header with amounts, filter popups (sort, category,
 * SKU, count, product type), a pinyin name search, and pull-to-refresh that starts a sync.
 */
public class InventoryListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View
        .OnClickListener, AdapterView.OnItemClickListener, InventoryView, ProductListView, CategoryFilterPopup
        .OnItemSelectedListener, AccountStateListener {

    private Dialog loadingDialog;

    // 父布局
    private View rootView;

    private SwipeRefreshLayout refreshLayout;
    private AppBarLayout appBarLayout;

    private RecyclerView productList;
    private TextView emptyTv;

    //头布局价格展示区
    private MMRLinearLayout headViewPriceLl;
    //头布局我的库存金额MMRLinearLayout
    private MMRLinearLayout myInventoryAmountLl;
    //头布局本月进货MMRLinearLayout
    private MMRLinearLayout thisMonthPurchaseLl;
    //头布局本月出货MMRLinearLayout
    private MMRLinearLayout thisMonthShipmentLl;
    /**
     * Catering header block, shown or hidden by its own resource flag in updateHeadViews,
     * independent of headViewPriceLl.
     */
    private MMRLinearLayout cateringPriceLl;

    /**
     * totalInventoryAmountTv and inventoryAmountTv both receive the total from
     * showTotalInventoryAmount; the next two hold the month purchase and shipment amounts.
     */
    private MoneyTextView totalInventoryAmountTv;
    private MoneyTextView inventoryAmountTv;
    private MoneyTextView purchaseAmountTv;
    private MoneyTextView shipmentAmountTv;

    //排序部分布局
    private View sortOutLl;
    private View sortLl;
    private View sortCategoryLl;

    private View productCategoryLl;
    private TextView productCategoryTv;

    private View skuLl;
    private View countLl;

    private View searchIv;

    //搜索部分布局
    private SearchView searchView;


    // 排序弹出菜单
    private ListFilterPopup sortPopup;
    private ListFilterPopup productTypePopup;
    // 库存弹出菜单
    private ListFilterPopup countPopup;
    // 商品分类弹出菜单
    private CategoryFilterPopup categoryPopup;
    private SkuFilterPopup skuPopup;

    /**
     * Set by addPresenter during PresenterBinder.bind in onAttach. Only onRefresh uses it, to
     * start a sync.
     */
    private ISyncPresenter syncPresenter;
    /**
     * Set the same way. Every query and search goes through it, so it must be bound before
     * initData and the click handlers run.
     */
    private IInventoryPresenter inventoryPresenter;
    private ProductInventoryAdapter listAdapter;

    /**
     * Index 6 is "不排序" in the full seven-entry sort list that non-clerk accounts see. The same
     * value is restored after every list load.
     */
    private int sortIndex = 6;
    /**
     * countIndex and productTypeIndex are positions in their popups' lists. Both go back to 0
     * after a full list load and when search opens.
     */
    private int countIndex = 0;
    private int productTypeIndex = 0;

    /**
     * Built in initProductTypePopup with 0 全部, 1 原料, 2 菜品, and also used to label
     * productCategoryTv.
     */
    private List<String> productTypeNames;
    /**
     * Both lists stay null until showGeneralProducts and showCuisineProducts arrive. Whatever they
     * hold at pick time is passed to the type search.
     */
    private List<Product> rawMaterialProducts;
    private List<Product> dishProducts;

    /**
     * Receives the raw detail when a row is tapped. It is taken from the activity in onAttach or
     * set through setInventoryListener.
     */
    private InventoryListener inventoryListener;

    @Override
    public String getTitle() {
        return "库存";
    }

    @Override
    public String getPageName() {
        return "库存";
    }

    @Override
    protected void initData() {
        // The dialog stays up until the first showInventoryList call.
        loadingDialog = LoadingDialogs.show(context);
        inventoryPresenter.queryThisMonthPurchaseAmount();
        inventoryPresenter.queryThisMonthShipmentAmount();
        // Each popup is created before its data query is sent. The show* callbacks can then fill
        // it even if the result arrives at once.
        initPopups();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout_ attributes on the root element have no container to
        // apply to.
        rootView = inflater.inflate(R.layout.fragment_list_inventory, null);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.inventory_refresh_layout);

        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.inventory_app_bar_layout);

        productList = (RecyclerView) rootView.findViewById(R.id.inventory_product_lv);
        productList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        emptyTv = (TextView) rootView.findViewById(R.id.inventory_empty_tv);

        //头布局价格展示区
        headViewPriceLl = (MMRLinearLayout) rootView.findViewById(R.id.head_view_price_ll);
        //我的库存金额
        myInventoryAmountLl = (MMRLinearLayout) rootView.findViewById(R.id.my_inventory_amount_ll);
        //本月进货
        thisMonthPurchaseLl = (MMRLinearLayout) rootView.findViewById(R.id.this_month_purchase_amount_ll);
        //本月出货
        thisMonthShipmentLl = (MMRLinearLayout) rootView.findViewById(R.id.this_month_shipment_amount_ll);
        //餐饮库存
        cateringPriceLl = (MMRLinearLayout) rootView.findViewById(R.id.head_view_catering_price_ll);

        totalInventoryAmountTv = (MoneyTextView) rootView.findViewById(R.id.total_inventory_amount_tv);
        inventoryAmountTv = (MoneyTextView) rootView.findViewById(R.id.inventory_amount_tv);
        purchaseAmountTv = (MoneyTextView) rootView.findViewById(R.id.purchase_head_amount_tv);
        shipmentAmountTv = (MoneyTextView) rootView.findViewById(R.id.shipment_amount_tv);

        //排序部分布局
        sortOutLl = rootView.findViewById(R.id.inventory_sort_out_ll);
        sortLl = rootView.findViewById(R.id.inventory_sort_ll);
        sortCategoryLl = rootView.findViewById(R.id.inventory_sort_category_ll);

        productCategoryLl = rootView.findViewById(R.id.inventory_product_category_ll);
        productCategoryTv = (TextView) rootView.findViewById(R.id.inventory_product_category_tv);

        skuLl = rootView.findViewById(R.id.inventory_sku_ll);
        countLl = rootView.findViewById(R.id.inventory_count_ll);
        searchIv = rootView.findViewById(R.id.inventory_search_iv);

        //搜索部分布局
        searchView = (SearchView) rootView.findViewById(R.id.inventory_search_container);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViews();
        setListeners();
    }

    private void setListeners() {
        sortLl.setOnClickListener(this);
        sortCategoryLl.setOnClickListener(this);
        productCategoryLl.setOnClickListener(this);
        skuLl.setOnClickListener(this);
        countLl.setOnClickListener(this);
        searchIv.setOnClickListener(this);

        searchView.setOnSearchViewClickListener(searchViewListener);

        com.e.a.b divider =
                new com.e.a.b.a(context).a(R.drawable.shape_gray_divider_horiziontal).b();
        productList.addItemDecoration(divider);
        refreshLayout.setOnRefreshListener(this);
        // This fragment gets role changes through onRoleChanged.
        AccountSession.addListener(this);
    }

    /**
     * 初始化界面
     */
    private void setupViews() {
        // Header visibility is decided once here; after this only onRoleChanged changes the header
        // container.
        updateHeadViews();
        searchView.setHint(R.string.hint_search_product_pinyin);
        productCategoryTv.setText("原料");
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light);
    }

    private void updateHeadViews() {
        Resources rs = getResources();
        // Resource flags decide which header blocks and filter buttons appear at all. Permission
        // checks are applied only to the blocks that are shown.
        if (rs.getBoolean(R.bool.show_catering_inventory_amount_ll)) {
            cateringPriceLl.setVisibility(View.VISIBLE);
            // Each block gets a permission code through setCheckPermission. The catering block and
            // the my-inventory block below both use 7.
            cateringPriceLl.setCheckPermission(7);
        } else {
            cateringPriceLl.setVisibility(View.GONE);
        }
        if (rs.getBoolean(R.bool.show_inventory_amount_ll)) {
            headViewPriceLl.setVisibility(View.VISIBLE);
            myInventoryAmountLl.setCheckPermission(7);
            thisMonthPurchaseLl.setCheckPermission(6);
            thisMonthShipmentLl.setCheckPermission(8);

            // The header strip is hidden when none of its three amount blocks is visible, so no
            // empty row is shown. This check runs after the permission codes are applied to each
            // block.
            if (myInventoryAmountLl.getVisibility() == View.GONE &&
                    thisMonthPurchaseLl.getVisibility() == View.GONE &&
                    thisMonthShipmentLl.getVisibility() == View.GONE) {
                headViewPriceLl.setVisibility(View.GONE);
            } else {
                headViewPriceLl.setVisibility(View.VISIBLE);
            }

        } else {
            headViewPriceLl.setVisibility(View.GONE);
        }
        // This flag only shows or hides the product-type button. Its popup is still built, and its
        // products queried, in initData either way.
        if (rs.getBoolean(R.bool.show_catering_inventory_amount_product_sort_category)) {
            productCategoryLl.setVisibility(View.VISIBLE);
        } else {
            productCategoryLl.setVisibility(View.GONE);
        }

        // The SKU button works the same way: initSkuPopup runs whatever this flag says.
        if (rs.getBoolean(R.bool.show_inventory_sort_sku)) {
            skuLl.setVisibility(View.VISIBLE);
        } else {
            skuLl.setVisibility(View.GONE);
        }


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Each filter button marks itself selected before showing its popup, and that popup's
        // dismiss listener clears the mark, so the highlight tracks whether the popup is open.
        if (id == R.id.inventory_sort_ll) {
            sortLl.setSelected(true);
            showSortPopup();

        } else if (id == R.id.inventory_sort_category_ll) {
            sortCategoryLl.setSelected(true);
            showCategoryPopup();

        } else if (id == R.id.inventory_product_category_ll) {

        } else if (id == R.id.inventory_sku_ll) {
            skuLl.setSelected(true);
            showSkuPopup();
        } else if (id == R.id.inventory_count_ll) {
            countLl.setSelected(true);
            showCountPopup();

        } else if (id == R.id.inventory_search_iv) {
            // Opening search closes the filter popups and clears the count and type selections.
            // The sort bar is then swapped for an empty search box.
            dismissSkuPopup();
            dismissCountPopup();
            dismissProductTypePopup();
            dismissCategoryPopup();
            countIndex = 0;
            productTypeIndex = 0;
            sortOutLl.setVisibility(View.GONE);
            searchView.setVisibility(View.VISIBLE);
            // The box is cleared each time it opens, so an earlier query is not shown again;
            // sortIndex keeps its current value.
            searchView.setText("");
            requestSearchFocus();
        }
    }

    /**
     * 显示排序选择弹出菜单
     */
    private void showSortPopup() {
        // The null check makes the click do nothing if initPopups has not yet created this popup.
        if (sortPopup != null) {
            sortPopup.show(sortLl);
        }
    }

    /**
     * 显示库存筛选菜单
     */
    private void showCountPopup() {
        if (countPopup != null) {
            countPopup.show(countLl);
        }
    }

    /**
     * 显示商品分类选择弹出菜单
     */
    private void showCategoryPopup() {
        if (categoryPopup != null) {
            categoryPopup.show(sortCategoryLl);
        }
    }

    /**
     * 显示规格弹出菜单
     */
    private void showSkuPopup() {
        if (skuPopup != null) {
            skuPopup.show(skuLl);
        }
    }

    private void requestSearchFocus() {
        searchView.requestFocus();
    }

    /**
     * 关闭排序弹出菜单
     */
    private void dismissSortPopup() {
        if (sortPopup != null) {
            sortPopup.dismiss();
        }
    }

    /**
     * 关闭商品类型选择菜单
     */
    private void dismissProductTypePopup() {
        if (productTypePopup != null) {
            productTypePopup.dismiss();
        }
    }

    /**
     * 关闭库存筛选弹出菜单
     */
    private void dismissCountPopup() {
        if (countPopup != null) {
            countPopup.dismiss();
        }
    }

    /**
     * 关闭商品分类选择弹出菜单
     */
    private void dismissCategoryPopup() {
        if (categoryPopup != null) {
            categoryPopup.dismiss();
        }
    }

    /**
     * 关闭规格弹出菜单
     */
    private void dismissSkuPopup() {
        if (skuPopup != null) {
            skuPopup.dismiss();
        }
    }

    /**
     * 初始化库存商品类型弹出菜单
     */
    private void initProductTypePopup() {
        productTypePopup = new ListFilterPopup(context);

        // The results are stored by showGeneralProducts and showCuisineProducts. They are used
        // when type 1 or 2 is picked.
        inventoryPresenter.queryGeneralProducts();
        inventoryPresenter.queryCuisineProducts();
        productTypePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                productCategoryLl.setSelected(false);
            }
        });
        // The names are kept in a field because onItemClick copies the picked name into
        // productCategoryTv.
        productTypeNames = new ArrayList<>();
        productTypeNames.add("全部");
        productTypeNames.add("原料");
        productTypeNames.add("菜品");
        // The second argument marks the current selection, which is productTypeIndex and is 0 on
        // the first build.
        productTypePopup.setItems(productTypeNames, productTypeIndex);
        productTypePopup.setOnItemClickListener(this);
    }


    /**
     * 初始化分类弹出菜单
     */
    private void initCategoryPopup() {
        // The names come back later through showCategoryNames, which fills this popup.
        categoryPopup = new CategoryFilterPopup(context);

        inventoryPresenter.queryCategoryNameList();

        categoryPopup.setDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                sortCategoryLl.setSelected(false);
            }
        });

        categoryPopup.setOnItemSelectedListener(this);
    }


    /**
     * 初始化数量筛选弹出菜单
     */
    private void initCountPopup() {
        countPopup = new ListFilterPopup(context);
        countPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                countLl.setSelected(false);
            }
        });

        List<String> names = new ArrayList<>();
        names.add("全部");
        names.add("正库存");
        names.add("零库存");
        names.add("负库存");
        countPopup.setItems(names, countIndex);

        countPopup.setOnItemClickListener(this);
    }

    /**
     * 初始化规格弹出菜单
     */
    private void initSkuPopup() {
        skuPopup = new SkuFilterPopup(context);

        // The result arrives through showSkuData.
        inventoryPresenter.querySkuTypeAndSkuValue();
        skuPopup.setDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                skuLl.setSelected(false);
            }
        });

        skuPopup.setOnSkuSelectedListener(new SkuFilterPopup.OnSkuSelectedListener() {
            @Override
            public void onSkuSelected(SkuBean sku) {
                // Choosing a SKU closes the other popups before searching by that SKU.
                dismissSortPopup();
                dismissProductTypePopup();
                dismissCategoryPopup();
                dismissCountPopup();
                // Unlike the list popups, a SKU choice leaves countIndex, sortIndex and
                // productTypeIndex unchanged.
                inventoryPresenter.searchInventoryBySku(sku);
            }
        });
    }


    /**
     * 初始化弹出菜单
     */
    private void initPopups() {
        // Of the five popups, only countPopup and sortPopup send no query. sortPopup's entries
        // depend on whether the account is a clerk at the moment it is built, and nothing here
        // rebuilds it later.
        initProductTypePopup();
        initCategoryPopup();
        initSkuPopup();
        initCountPopup();
        initSortPopup();
    }

    /**
     * 初始化排序弹出菜单
     */
    private void initSortPopup() {
        sortPopup = new ListFilterPopup(context);
        sortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                sortLl.setSelected(false);
            }
        });
        List<String> names = new ArrayList<>();
        // 非店员账号才显示进货量排序
        if (!AccountSession.isClerk()) {
            names.add("进货量从高到低");
            names.add("进货量从低到高");
        }
        names.add("出货量从高到低");
        names.add("出货量从低到高");
        names.add("库存从高到低");
        names.add("库存从低到高");
        names.add("不排序");

        // The clerk list is two entries shorter, so the stored full-list index is shifted back.
        // With the default 6, a non-clerk sees entry 6 of 7 marked, and a clerk sees 6 - 2 = 4,
        // which is 不排序, the last of 5.
        sortPopup.setItems(names, AccountSession.isClerk() ? sortIndex - 2 : sortIndex);

        sortPopup.setOnItemClickListener(this);
    }

    /**
     * Both the list query and the total-amount query use the same time value.
     */
    void loadInventory(long time) {
        inventoryPresenter.queryInventory("", "", time);
        inventoryPresenter.queryTotalInventoryAmount(time);
    }

    @Override
    public void onInventoryDetailsLoaded(List<InventoryDetail> list, String productId) {
        // The detail list is not used here. Only the product id is passed on to load its SKU data.
        inventoryPresenter.loadSkuData(productId);
    }

    @Override
    public void showSkuData(SkuBean skuBean) {
        // Replaces the SKU popup's data with the presenter's result. The popup must already exist,
        // which initSkuPopup ensures by creating it before it queries.
        skuPopup.setData(skuBean);
    }

    @Override
    public void showCategoryNames(List<String> names) {
        // This inserts "全部" at position 0 of the list passed in, so category position 0 means no
        // category filter. The caller's list is modified.
        names.add(0, "全部");
        categoryPopup.setData(names);
    }

    @Override
    public void showInventoryList(List<PinYinInventoryDetail> detailList) {
        // This is the only place the loading dialog opened in initData is dismissed.
        DialogUtils.dismiss(loadingDialog);

        if (!detailList.isEmpty()) {
            emptyTv.setVisibility(View.GONE);
            productList.setVisibility(View.VISIBLE);

            appBarLayout.setVisibility(View.VISIBLE);
            // Registered only while no adapter exists, which holds only before the first non-empty
            // list, so just one offset listener is ever added.
            if (listAdapter == null) {
                appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        // Pull-to-refresh is allowed only while the app bar is fully expanded (offset
                        // 0). Once the header starts to collapse, a downward drag scrolls the header
                        // instead of starting a sync.
                        if (verticalOffset >= 0) {
                            refreshLayout.setEnabled(true);
                        } else {
                            refreshLayout.setEnabled(false);
                        }
                    }
                });
            }

            // The adapter is built once on the first non-empty list. After that it only receives
            // new data.
            if (listAdapter == null) {
                listAdapter = new ProductInventoryAdapter(context, productList, detailList);

                listAdapter.setOnInventoryDetailClickListener(new ProductInventoryAdapter
                        .OnInventoryDetailClickListener() {
                    @Override
                    public void onDetailClick(PinYinInventoryDetail detail) {
                        // The listener is given the wrapped raw detail, not the pinyin wrapper.
                        if (detail != null && inventoryListener != null) {
                            inventoryListener.onDetailSelected(detail.getRawDetail());
                        }
                    }
                });
                productList.setAdapter(listAdapter);
            } else {
                // Later lists reuse the adapter and only swap its data, including a list that
                // follows an empty result.
                listAdapter.updateDetails(detailList);
            }
        } else {
            // With no items, the header and list are hidden and pull-to-refresh stays off, since
            // no app-bar offset callback will enable it.
            emptyTv.setVisibility(View.VISIBLE);
            productList.setVisibility(View.GONE);
            appBarLayout.setVisibility(View.GONE);
            refreshLayout.setEnabled(false);

        }

        // A freshly loaded list carries no filter, so every popup is closed and the indices go
        // back to their defaults: count 0, sort 6 and type 0.
        dismissSkuPopup();
        dismissCountPopup();
        dismissProductTypePopup();
        dismissCategoryPopup();
        dismissSortPopup();
        countIndex = 0;
        sortIndex = 6;
        productTypeIndex = 0;
    }

    @Override
    public void showSearchResult(List<PinYinInventoryDetail> detailList) {
        // Results that arrive before the first list load are dropped, because no adapter exists
        // yet.
        if (listAdapter != null) {
            listAdapter.updateDetails(detailList);
        }
    }


    @Override
    public void showCuisineProducts(List<Product> products) {
        // Kept for the 菜品 choice in onItemClick and replaced as a whole by each callback.
        this.dishProducts = products;
    }

    @Override
    public void showGeneralProducts(List<Product> products) {
        // Kept for the 原料 choice in the same way.
        this.rawMaterialProducts = products;
    }

    @Override
    public void onRoleChanged(Role role) {
        if (isResumed()) {
            // Only the header container follows the role. It shows when the resource flag allows it
            // and the role displays at least one of the three amounts. Nothing happens unless the
            // fragment is resumed.
            if (getResources().getBoolean(R.bool.show_inventory_amount_ll)
                    && (role.displayInventory || role.displayThisMonthPurchase || role.displayThisMonthShipment)) {
                headViewPriceLl.setVisibility(View.VISIBLE);
            } else {
                headViewPriceLl.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void addPresenter(IPresenter iPresenter) {
        // The base class keeps every presenter; this only remembers the two types this page calls
        // directly. A presenter that implements both interfaces is kept only as the inventory
        // presenter, because the first matching branch wins.
        super.addPresenter(iPresenter);
        if (iPresenter instanceof IInventoryPresenter) {
            this.inventoryPresenter = (IInventoryPresenter) iPresenter;
        } else if (iPresenter instanceof ISyncPresenter) {
            this.syncPresenter = (ISyncPresenter) iPresenter;
        }
    }

    @Override
    public void onRefresh() {
        // The spinner shown by the pull stays on until onSyncFinished turns it off.
        syncPresenter.startSync();
    }

    @Override
    public void onSyncFinished(int resultCode, String message) {
        // The spinner is turned off first, for every result code, before any message is shown.
        refreshLayout.setRefreshing(false);
        // 1 means no network, 0 means no user info, and 2 shows the message given by the sync. Any
        // other code only stops the refresh spinner.
        if (resultCode == 1) {
            ToastUtils.show(context, R.string.refresh_failed_no_internet);
        } else if (resultCode == 0) {
            ToastUtils.show(context, R.string.refresh_failed_no_user_info);
        } else if (resultCode == 2) {
            ToastUtils.show(context, message);
        }
    }

    /**
     * Replaces the activity set in onAttach. Passing null stops detail clicks from being
     * forwarded, because the click handler checks for null.
     */
    public void setInventoryListener(InventoryListener inventoryListener) {
        this.inventoryListener = inventoryListener;
    }

    @Override
    public void showThisMonthPurchaseAmount(double amount) {
        purchaseAmountTv.setAmount(amount);
    }

    @Override
    public void showThisMonthShipmentAmount(double amount) {
        shipmentAmountTv.setAmount(amount);
    }

    @Override
    public void showTotalInventoryAmount(double amount) {
        // The same total appears in both the general header and the catering header.
        totalInventoryAmountTv.setAmount(amount);
        inventoryAmountTv.setAmount(amount);
    }

    @Override
    public void showInventoryDetail(PinYinInventoryDetail detail) {

    }

    @Override
    public void onAttach(Activity activity) {
        // Presenters are bound before super.onAttach. addPresenter keeps the inventory and sync
        // presenters by interface type.
        PresenterBinder.bind(this, IInventoryPresenter.class, ISyncPresenter.class);
        super.onAttach(activity);
        if (activity instanceof InventoryListener) {
            // An activity that implements InventoryListener receives detail clicks.
            // setInventoryListener can replace it.
            this.inventoryListener = (InventoryListener) activity;
        }
    }

    @Override
    public void onDetach() {
        releaseLoaders();
        super.onDetach();
    }

    @Override
    public void onItemSelected(int position, String categoryName) {
        // A category pick closes every other popup but leaves countIndex, sortIndex and
        // productTypeIndex unchanged.
        dismissSortPopup();
        dismissSkuPopup();
        dismissCountPopup();
        dismissProductTypePopup();
        // 更新列表
        inventoryPresenter.searchInventoryByCategory(categoryName);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The count, sort and product-type popups share this listener and the same list id. The
        // popup that is currently showing decides which filter the position belongs to. Each
        // branch closes the other popups first, so a later branch finds its popup closed and does
        // not run for the same click.
        if (parent.getId() == R.id.sort_list_popup_window_lv) {
            // 处理选中的是 库存筛选
            if (countPopup.isShowing()) {
                dismissProductTypePopup();
                dismissCategoryPopup();
                dismissSkuPopup();
                dismissSortPopup();
                countIndex = position;
                // The popup's own selection is updated here and redrawn through notifyDataChanged
                // after the search is sent.
                countPopup.setSelectedIndex(countIndex);

                // countIndex follows the order of the count list: 0 全部, 1 正库存, 2 零库存, 3 负库存.
                inventoryPresenter.searchInventoryBySize(countIndex);
                countPopup.notifyDataChanged();
            }

            // 处理选中的是 排序选择
            if (sortPopup != null && sortPopup.isShowing()) {
                dismissCountPopup();
                dismissProductTypePopup();
                dismissCategoryPopup();
                dismissSkuPopup();
                sortIndex = position;
                sortPopup.setSelectedIndex(sortIndex);
                // 未显示进货量排序时，索引需跳过这两项
                if (AccountSession.isClerk()) {
                    // The sort list leaves out the two purchase entries for clerk accounts, so a
                    // clerk's position is shifted by 2 to match the full seven-entry numbering the
                    // presenter expects. For example, a clerk picking position 0 ("出货量从高到低") sends
                    // 2. The popup's own selection was set before the shift, so it keeps the
                    // position in the shorter list.
                    sortIndex += 2;
                }
                inventoryPresenter.searchInventoryBySort(sortIndex);

                sortPopup.notifyDataChanged();
            }

            //处理选中的是类型选择（原材料，菜品，全部）
            if (productTypePopup != null && productTypePopup.isShowing()) {
                dismissCountPopup();
                dismissCategoryPopup();
                dismissSkuPopup();
                dismissSortPopup();
                productTypeIndex = position;
                productTypePopup.setSelectedIndex(productTypeIndex);
                // The button text follows the picked name, so position 2 shows 菜品.
                productCategoryTv.setText(productTypeNames.get(position));
                // 1 原料 2 菜品 0 全部(请求条件条不同而已)
                if (productTypeIndex == 1) {
                    // The list handed over is whatever showGeneralProducts last stored, and it is
                    // null if that callback has not arrived.
                    inventoryPresenter.searchInventoryByProductCategory(productTypeIndex, rawMaterialProducts);
                } else if (productTypeIndex == 2) {
                    inventoryPresenter.searchInventoryByProductCategory(productTypeIndex, dishProducts);
                } else {
                    // For 全部, null is passed instead of a product list.
                    inventoryPresenter.searchInventoryByProductCategory(productTypeIndex, null);
                }
                productTypePopup.notifyDataChanged();
            }
        }
    }


    /**
     * 搜索页面监听
     */
    private SearchView.OnSearchViewClickListener searchViewListener = new SearchView.OnSearchViewClickListener() {
        @Override
        public void onCancel() {
            // Closing search brings back the sort bar that was hidden when search opened.
            sortOutLl.setVisibility(View.VISIBLE);
            searchView.setVisibility(View.GONE);
            // An empty name query brings back the unfiltered list when search closes.
            inventoryPresenter.searchInventoryByInputName("");
            // The keyboard is hidden through the fragment's root view.
            KeyboardUtils.hideSoftInput(context, rootView);
        }

        @Override
        public void onSearch(String text) {
            // The text goes to the presenter as given; an empty string sends the same call that
            // onCancel sends.
            inventoryPresenter.searchInventoryByInputName(text);
        }
    };


    /**
     * Implemented by the host activity or set through setInventoryListener. It receives the
     * InventoryDetail unwrapped from the pinyin row.
     */
    public interface InventoryListener {
        void onDetailSelected(InventoryDetail detail);
    }

}
