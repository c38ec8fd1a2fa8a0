/*
 * Shows the warehouse inventory screen: a title bar with a warehouse picker and an operation menu,
 * above a child InventoryListFragment that lists the stock. After the view is created,
 * onActivityCreated adds the child list, builds the operation menu, wires the clicks and asks the
 * service presenter to bind the manifest service; once that service is ready, it is handed to the
 * manifest presenter. loadData queries all warehouses, and onWarehousesLoaded keeps the active
 * ones, picks the selected id, rebuilds the warehouse popup and tells the child to load that
 * warehouse. The popup, the detail listener and the load callback all share the warehouses list
 * and selectedWarehouseId.
 */
package com.melvaren.app.ui.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.module.resource.R;
import com.melvaren.app.utils.DensityUtils;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.utils.ScreenUtils;
import com.melvaren.app.view.ManifestOpView;
import com.melvaren.app.view.ServiceView;
import com.melvaren.app.view.WareHouseView;
import com.melvaren.app.presenter.IManifestOpPresenter;
import com.melvaren.app.presenter.IPresenter;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.presenter.PresenterBinder;
import com.melvaren.app.ui.product.ChooseInventoryProductActivity;
import com.melvaren.app.ui.product.ChooseProductActivity;
import com.melvaren.app.ui.product.CuisineSoldOutActivity;
import com.melvaren.app.ui.product.ProductDetailActivity;
import com.melvaren.app.widget.ButtonTouchListener;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.app.widget.popup.PopupMenu;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.InventoryDetail;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.AccountSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @describe 仓库, 库存表
 */
public class InventoryFragment extends BaseFragment implements View.OnClickListener, WareHouseView,
        ManifestOpView, ServiceView
{
    private View rootView;

    private View titleView;
    private LinearLayout warehouseTitleLayout;
    private TextView centerTitleTv;
    private ImageView leftFunctionIv;
    private ImageView rightFunctionIv;
    /**
     * Its bindManifestOpService call in onActivityCreated leads to onManifestServiceReady, which
     * passes the service to manifestOpPresenter; the purchase menu item relies on that.
     */
    protected IServicePresenter servicePresenter;

    protected IManifestOpPresenter manifestOpPresenter;

    private Dialog loadingDialog;

    private InventoryListFragment contentFragment;
    private boolean backBtnShow;

    /**
     * Created empty in initData, so onWarehousesLoaded can clear and refill it in place; holds
     * only warehouses whose status is 0.
     */
    private List<Warehouse> warehouses;
    /**
     * Stays null until the first onWarehousesLoaded, which is why onClick checks it before
     * showing.
     */
    private PopupMenu warehousePopup;
    private PopupMenu operationPopup;

    private IWareHousePresenter wareHousePresenter;
    /**
     * -1 means no warehouse has been chosen yet; onWarehousesLoaded tests for a negative value to
     * decide whether to pick the first warehouse.
     */
    private long selectedWarehouseId = -1L;

    public static InventoryFragment newInstance(boolean backBtnShow) {
        Bundle args = new Bundle();
        // refreshTitleButtons reads this key back and treats it as false when it is absent.
        args.putBoolean("extra.backBtnShow", backBtnShow);
        InventoryFragment fragment = new InventoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initWarehousePopup() {
        // Names are added in the same order as warehouses, so a popup position is also an index
        // into warehouses.
        List<String> warehouseList = new ArrayList<>();
        if (warehouses != null) {
            for (Warehouse warehouse : warehouses) {
                warehouseList.add(warehouse.warehouseName);
            }
        }

        warehousePopup = new PopupMenu(activity, null, warehouseList, false);
        warehousePopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onClick(int position, String title) {
                // The bounds check keeps a stale or out-of-range position from calling
                // warehouses.get and throwing.
                if (position < warehouses.size() && position >= 0) {
                    Warehouse currentWarehouse = warehouses.get(position);

                    centerTitleTv.setText(currentWarehouse.warehouseName);
                    selectedWarehouseId = warehouses.get(position).warehouseID;
                    // The title, the stored id and the child list are updated together, so the
                    // detail screen later receives the same id that is shown.
                    contentFragment.loadInventory(selectedWarehouseId);
                }
                return true;
            }
        });
        warehousePopup.setContentResource(R.drawable.maillist_add_center);
        warehousePopup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss() {
                warehouseTitleLayout.setSelected(false);
            }
        });
    }

    private void initOperationPopup() {
        final ArrayList<String> menuList = new ArrayList<String>();
        // The click handler below matches on these exact titles, so renaming an entry here also
        // requires changing its branch.
        Collections.addAll(menuList, "原料盘点", "原料损耗", "原料拆装", "菜品沽清", "取消沽清", "采购");

        operationPopup = new PopupMenu(activity, null, menuList, false);
        operationPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onClick(int position, String title) {
                if ("原料盘点".equalsIgnoreCase(title)) {
                    ChooseInventoryProductActivity.startStockTake(activity);

                } else if ("原料损耗".equalsIgnoreCase(title)) {
                    ChooseInventoryProductActivity.startLoss(activity);
                } else if ("原料拆装".equals(title)) {
                    ChooseProductActivity.startDisassembly(activity);

                } else if ("菜品入库".equalsIgnoreCase(title)) {

                } else if ("菜品损耗".equalsIgnoreCase(title)) {

                } else if ("菜品沽清".equalsIgnoreCase(title)) {
                    CuisineSoldOutActivity.startSoldOut(activity);
                } else if ("取消沽清".equalsIgnoreCase(title)) {
                    CuisineSoldOutActivity.startCancelSoldOut(activity);
                } else if ("采购".equalsIgnoreCase(title)) {
                    // A new purchase manifest must be opened first, which needs the service from
                    // onManifestServiceReady; permission 1 is checked only after that succeeds.
                    if (manifestOpPresenter.startNewPurchase()) {
                        if (AccountSession.hasPermission(1)) {
                            ChooseProductActivity.startPurchase(activity);
                        } else {
                            ToastUtils.show(activity, "你没有被授予该权限");
                        }
                    } else {
                        ToastUtils.show(activity, "开单失败,请重试");
                    }
                }

                // Returning true for every item, including unmatched titles, reports the click as
                // handled.
                return true;
            }
        });
    }

    protected void initData() {
        warehouses = new ArrayList<>();
        // Must run after onCreateView, since it changes the visibility of the title image views
        // found there.
        refreshTitleButtons();
        initOperationPopup();
    }

    private void refreshTitleButtons() {
        if (getArguments() != null) {
            backBtnShow = getArguments().getBoolean("extra.backBtnShow", false);
        }

        // Owners and managers get the operation menu, with the back button following the argument;
        // other users have no menu and always see the back button.
        if (AccountSession.isShopOwner() || AccountSession.isManager()) {
            rightFunctionIv.setVisibility(View.VISIBLE);
            // 是否显示返回按钮
            if (!backBtnShow) {
                leftFunctionIv.setVisibility(View.GONE);
            } else {
                leftFunctionIv.setVisibility(View.VISIBLE);
            }
        } else {
            rightFunctionIv.setVisibility(View.GONE);
            leftFunctionIv.setVisibility(View.VISIBLE);
        }


    }

    /**
     * 绑定事件
     */
    protected void bindListeners() {
        rightFunctionIv.setOnClickListener(this);
        leftFunctionIv.setOnClickListener(this);
        leftFunctionIv.setOnTouchListener(new ButtonTouchListener());
        warehouseTitleLayout.setOnClickListener(this);

        // bindListeners needs contentFragment, so onActivityCreated creates the child before
        // calling it.
        contentFragment.setInventoryListener(new InventoryListFragment.InventoryListener() {
            @Override
            public void onDetailSelected(InventoryDetail detail) {

                // A new ArrayList copy is passed, so later clears of warehouses in
                // onWarehousesLoaded do not change the list the detail screen received.
                ArrayList<Warehouse> warehouseList = new ArrayList<>(warehouses);
                ProductDetailActivity.start(activity, detail, selectedWarehouseId, warehouseList);
            }
        });
    }

    /**
     * 显示操作的菜单
     */
    private void showOperationPopup() {
        // Aligns the menu to the right edge with a 5dp margin; for example, with a 1080px screen,
        // a 400px popup and 5dp equal to 15px, the offset is 1080 - 400 - 15 = 665.
        int xOffSet = ScreenUtils.getScreenWidth(activity) - operationPopup.getWidth() - DensityUtils.dp2px(activity, 5.0F);

        operationPopup.showAt(titleView, xOffSet, 0);
    }

    @Override
    public String getTitle() {
        return "库存";
    }

    @Override
    public void onWarehouseSelected(Warehouse warehouse) {

    }

    @Override
    public void onManifestServiceReady(@NonNull ManifestOperateService service) {
        manifestOpPresenter.init(service);
    }

    @Override
    public void onOperationResult(boolean success, String errorMsg) {

    }

    @Override
    public void addPresenter(IPresenter presenter) {
        super.addPresenter(presenter);

        // Keeps the warehouse presenter bound in onAttach so that loadData can query warehouses
        // through it.
        if (presenter instanceof IWareHousePresenter) {
            wareHousePresenter = (IWareHousePresenter) presenter;
        }
    }

    @Override
    public void onWarehousesLoaded(List<Warehouse> warehouses) {
        // Closes the dialog that loadData opened before it queried the warehouses.
        DialogUtils.dismiss(loadingDialog);

        this.warehouses.clear();
        for (Warehouse warehouse : warehouses) {
            if (warehouse.warehouseStatus == 0) {
                this.warehouses.add(warehouse);
            }
        }
        String warehouseName = "默认仓库";
        // Only the first pick starts from -1: with two active warehouses, the first one's id and
        // name are used. If no warehouse is active, or an id is already set, the id becomes 0 and
        // the default name is shown.
        if (selectedWarehouseId < 0 && this.warehouses.size() > 0) {
            selectedWarehouseId = this.warehouses.get(0).warehouseID;
            warehouseName = this.warehouses.get(0).warehouseName;
        } else {
            selectedWarehouseId = 0L;
        }
        centerTitleTv.setText(warehouseName);
        // Rebuilt on each load so that popup positions match the freshly filtered warehouses list.
        initWarehousePopup();

        contentFragment.loadInventory(selectedWarehouseId);
    }

    @Override
    public void loadData() {
        loadingDialog = LoadingDialogs.show(activity);
        // The answer comes back through onWarehousesLoaded, which dismisses loadingDialog and
        // loads the child list for the chosen warehouse.
        wareHousePresenter.queryAllWareHouse();

        // Runs alongside the warehouse query rather than after it.
        contentFragment.loadData();
    }

    @Override
    public void onRefresh() {
        // Re-reads the argument and the user role so that button visibility follows any change in
        // the session.
        refreshTitleButtons();

        contentFragment.onRefresh();
    }

    @Override
    public String getPageTitle() {
        return "库存";
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        contentFragment = new InventoryListFragment();
        // The child must exist before initData and bindListeners run, because bindListeners and
        // later the load callbacks call into it.
        getChildFragmentManager().beginTransaction()
                .add(R.id.fragment_inventory_content, contentFragment).commit();

        this.initData();

        this.bindListeners();

        servicePresenter.bindManifestOpService();
    }

    @Override
    public void onAttach(Activity activity) {
        // Bound before super.onAttach so that addPresenter has already captured the warehouse
        // presenter by the time the lifecycle continues.
        PresenterBinder.bind(this, IWareHousePresenter.class);
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.right_function_iv) {
            // 显示操作菜单
            this.showOperationPopup();
        } else if (id == R.id.left_function_iv) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_ware_house_ll && warehousePopup != null) {

            // Marks the title as selected only when opening the popup; the popup's dismiss
            // listener clears it again.
            if (!warehousePopup.isShowing()) {
                warehouseTitleLayout.setSelected(true);
            }
            int screenWidth = ScreenUtils.getScreenWidth(activity);
            int popupWidth = warehousePopup.getWidth();

            // Centers the popup horizontally; for example, with a 1080px screen and a 400px popup,
            // the offset is (1080 - 400) / 2 = 340.
            int xOffSet = (screenWidth - popupWidth) / 2;
            warehousePopup.showAt(titleView, xOffSet, 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_inventory, null);

        // These views are looked up once and kept in fields, which initData, bindListeners and the
        // popups later use.
        titleView = rootView.findViewById(R.id.title_view_fl);

        leftFunctionIv = (ImageView) rootView.findViewById(R.id.left_function_iv);
        centerTitleTv = (TextView) rootView.findViewById(R.id.center_title_tv);
        rightFunctionIv = (ImageView) rootView.findViewById(R.id.right_function_iv);
        warehouseTitleLayout = (LinearLayout) rootView.findViewById(R.id.title_ware_house_ll);

        return rootView;
    }

    @Override
    public void onDetach() {
        // Releases the loader before the base class detaches the fragment.
        releaseLoader();
        super.onDetach();
    }
}
