/*
 * Shows the store-management tab: a member grid filled from content-provider loaders, plus a grid
 * of store setting entries and a grid of operation entries, each entry opening another activity.
 * Member, role and user-info cursors arrive through onLoadFinished and handleLoadResult into
 * shared fields, and updateMemberList builds the member grid only when all three are non-null.
 * refreshViews shows or hides the operation section and the "more" buttons by account state, and
 * creates the two menu adapters on its first run. bindListeners registers the fragment with
 * AccountSession, whose onRoleChanged callback reruns refreshViews. hasOwnerRole, which checks
 * members' role UUIDs, picks the route for several menu entries and is passed to the settings
 * screens, while a presenter call reports the member configuration that selects the professional
 * tip.
 */
package com.melvaren.app.ui.main;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.presenter.register.IMemberConfigPresenter;
import com.melvaren.app.res.base.R;
import com.melvaren.app.ui.MenuGridAdapter;
import com.melvaren.app.ui.MoreOperationActivity;
import com.melvaren.app.ui.MoreSettingActivity;
import com.melvaren.app.ui.applypayway.OnlinePayWayListActivity;
import com.melvaren.app.ui.binding.BindingListActivity;
import com.melvaren.app.ui.contacts.ContactsListActivity;
import com.melvaren.app.ui.coupon.CouponListActivity;
import com.melvaren.app.ui.devices.CateringPrinterManagerActivity;
import com.melvaren.app.ui.devices.PersonalSettingActivity;
import com.melvaren.app.ui.inventory.InventoryActivity;
import com.melvaren.app.ui.main.adapter.MemberAdapter;
import com.melvaren.app.ui.order.OrderListActivity;
import com.melvaren.app.ui.pos.CashRegisterManagerActivity;
import com.melvaren.app.ui.product.PackageListActivity;
import com.melvaren.app.ui.product.ProductListActivity;
import com.melvaren.app.ui.professional.UpgradeProfessionalActivity;
import com.melvaren.app.ui.qrcode.QrCodeActivity;
import com.melvaren.app.ui.role.RoleActivity;
import com.melvaren.app.ui.shop.SmallShopQrActivity;
import com.melvaren.app.ui.sku.SkuTypeListActivity;
import com.melvaren.app.ui.store.MemberActivity;
import com.melvaren.app.ui.storedcard.StoredCardDiscountActivity;
import com.melvaren.app.ui.table.DiningTableListActivity;
import com.melvaren.app.ui.type.CategoryListActivity;
import com.melvaren.app.ui.unit.UnitListActivity;
import com.melvaren.app.ui.user.ClerkManageActivity;
import com.melvaren.app.ui.user.RegisterGuideActivity;
import com.melvaren.app.ui.user.SettingActivity;
import com.melvaren.app.ui.warehouse.WarehouseListActivity;
import com.melvaren.app.view.member.MemberConfigCallback;
import com.melvaren.app.widget.ButtonTouchListener;
import com.melvaren.app.widget.LineGridView;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.util.CursorParser;
import com.melvaren.useragent.AccountSession;
import com.melvaren.useragent.OnlineSession;
import com.melvaren.useragent.SessionManager;
import com.melvaren.useragent.bean.MMRMemberConfig;
import com.melvaren.useragent.listener.AccountStateListener;

import java.util.Arrays;
import java.util.List;

public class StoreManageFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener, AdapterView.OnItemClickListener, MemberConfigCallback, MemberAdapter.OnMemberClickListener, AccountStateListener {

    /**
     * Entries for the settings grid. onItemClick dispatches on each entry's title string, so
     * changing a title here also needs the matching case label there, or the tap falls into the
     * default branch and does nothing.
     */
    private static final MenuGridAdapter.MenuItem[] storeMenuItems = {
            new MenuGridAdapter.MenuItem("原料", R.drawable.mystore_icon_material, 26),
            new MenuGridAdapter.MenuItem("套餐", R.drawable.mystore_icon_packages, 26),
            new MenuGridAdapter.MenuItem("桌台", R.drawable.mystore_icon_table, 26),
            new MenuGridAdapter.MenuItem("菜品", R.drawable.mystore_icon_dish, 26),
            new MenuGridAdapter.MenuItem("收银设备", R.drawable.mystore_icon_pos, 33),
            new MenuGridAdapter.MenuItem("储值卡", R.drawable.icon_storedvaluecard, 31),
            new MenuGridAdapter.MenuItem("打印机", R.drawable.mystore_icon_printer, 28),
            new MenuGridAdapter.MenuItem("结算", R.drawable.mystore_icon_checkout, 30),
            new MenuGridAdapter.MenuItem("仓库", R.drawable.mystore_icon_warehouse_setting, 32),
            new MenuGridAdapter.MenuItem("类型", R.drawable.mystore_icon_category, 25),
            new MenuGridAdapter.MenuItem("规格", R.drawable.mystore_icon_sku, 29),
            new MenuGridAdapter.MenuItem("单位", R.drawable.mystore_icon_unit, 27),
            new MenuGridAdapter.MenuItem("个性化", R.drawable.mystore_icon_individual, 0),
            new MenuGridAdapter.MenuItem("角色", R.drawable.mystore_icon_role, 34),
    };

    /**
     * Entries for the operation grid. These are also dispatched by title in onItemClick, and every
     * entry except "库存" and "通讯录" there checks hasOwnerRole first.
     */
    private static final MenuGridAdapter.MenuItem[] operateMenuItems = {
            new MenuGridAdapter.MenuItem("库存", R.drawable.mystore_icon_warehouse, 0),
            new MenuGridAdapter.MenuItem("通讯录", R.drawable.mystore_icon_maillist, 0),
            new MenuGridAdapter.MenuItem("小麦铺", R.drawable.mystore_icon_store, 0),
            new MenuGridAdapter.MenuItem("接单", R.drawable.mystore_icon_ordertaking, 0),
            new MenuGridAdapter.MenuItem("外卖绑定", R.drawable.mystore_icon_takeout, 0),
            new MenuGridAdapter.MenuItem("卡券", R.drawable.mystore_icon_coupon, 0),
    };

    /**
     * Both adapters are built once, on the first refreshViews, and only refreshed after that.
     */
    private MenuGridAdapter settingAdapter;
    private MenuGridAdapter operateAdapter;

    /**
     * userInfo, members and roles stay null until their loaders deliver a cursor. updateMemberList
     * treats any null one as "not loaded yet", and hasOwnerRole treats null members as no match.
     */
    private UserInfo userInfo;
    private BookMember[] members;
    private Role[] roles;

    private TextView memberTitleView;
    private TextView moreMemberButton;
    private GridView memberGridView;
    private TextView moreBaseSettingsButton;
    private LineGridView settingContainerGrid;
    private TextView moreOperateButton;

    private TextView operateTitleView;
    private View operateTitleDivider;
    private LineGridView storeOperateGrid;
    private View operateBottomDivider;

    /**
     * initData calls this presenter without a null check, so it must be assigned before initData
     * runs. Its result comes back through onMemberConfigResult.
     */
    protected IMemberConfigPresenter memberConfigPresenter;

    /**
     * 更新成员列表
     * 当 member、role、userInfo 的数据有一个为 null 的时候，直接返回
     */
    private void updateMemberList() {
        // The three loaders can finish in any order, and each one calls this method. Only the last
        // of the first three results gets past this guard. After that, a reload of any single
        // loader rebuilds the grid with the other two cached values.
        if (members == null || roles == null || userInfo == null) {
            return;
        }

        // Loading is hidden here, not in each loader callback, so the indicator stays until all
        // three datasets are in.
        hideLoading();

        if (members.length == 0) {
            memberTitleView.setText("店铺成员");
        } else {
            // For example, three members give the title "店铺成员(3)". With zero members the count is
            // left off.
            memberTitleView.setText(String.format("店铺成员(%d)", members.length));
        }

        List<MemberAdapter.MemberItem> memberItems = MemberAdapter.MemberItem.buildMemberList(getContext(), members, roles, userInfo);
        // A new adapter is built on every call, so the click listener is set again each time and
        // points at this fragment.
        MemberAdapter adapter = new MemberAdapter(getActivity(), memberItems);
        memberGridView.setAdapter(adapter);
        adapter.setOnMemberClickListener(this);
    }

    /**
     * Returns true as soon as any member's roleUUID equals the fixed UUID, and false when members
     * is null or empty. Several menu taps and both settings screens depend on this result.
     */
    private boolean hasOwnerRole() {
        boolean hasOwnerRole = false;

        if (members != null) {
            for (BookMember member : members) {
                if ("10A2AC84-F430-11E6-A00D-33E1647AF413".equals(member.roleUUID)) {
                    hasOwnerRole = true;
                    break;
                }
            }
        }

        return hasOwnerRole;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, @Nullable ViewGroup container,
                                     @Nullable Bundle savedInstanceState) {

        // The view fields found below are null until this runs. refreshViews, bindListeners and
        // the click handlers dereference them without checks.
        View root = inflater.inflate(R.layout.fragment_catering_setting, container, false);

        memberTitleView = (TextView) root.findViewById(R.id.fragment_setting_member_title_tv);
        moreMemberButton = (TextView) root.findViewById(R.id.setting_fragment_more_member_btn);
        memberGridView = (GridView) root.findViewById(R.id.fragment_setting_member_view);
        moreBaseSettingsButton = (TextView) root.findViewById(R.id.setting_fragment_more_base_settings_btn);
        settingContainerGrid = (LineGridView) root.findViewById(R.id.setting_container_gv);
        moreOperateButton = (TextView) root.findViewById(R.id.setting_fragment_more_operate_btn);
        operateTitleView = (TextView) root.findViewById(R.id.setting_fragment_operate_tv);
        operateTitleDivider = root.findViewById(R.id.settings_operate_title_divider);
        storeOperateGrid = (LineGridView) root.findViewById(R.id.store_operate_gv);
        operateBottomDivider = root.findViewById(R.id.settings_operate_bottom_divider);

        return root;
    }


    /**
     * Loader ids tie this method to initLoader in initData and to the URIs in onCreateLoader. Id 1
     * is the member table, 3 is roles and 100 is user info. Any other id goes to the default
     * branch and leaves the fields as they are.
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 1:
                members = CursorParser.parseBookMembers(cursor);
                updateMemberList();
                break;
            case 3:
                roles = CursorParser.parseRoles(cursor);
                updateMemberList();
                break;
            case 100:
                userInfo = CursorParser.parseUserInfo(cursor);
                updateMemberList();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onProfessionalClick(View v) {
        // Only an OnlineSession opens the upgrade screen. Any other session type, including a null
        // current session, only gets the toast.
        if (SessionManager.getInstance(activity).getCurrentSession() instanceof OnlineSession) {
            UpgradeProfessionalActivity.start(activity);
        } else {
            ToastUtils.show(activity, "请先登录示例账号");
        }
    }

    @Override
    public void onRoleChanged(Role role) {
        // The role argument is not used. Any account-state change recomputes visibility and
        // refreshes the menu grids.
        refreshViews();
    }

    @Override
    public void onMemberConfigResult(boolean result, MMRMemberConfig config) {
        hideLoading();

        // The negated comparison treats an end time equal to the current time as expired. For
        // example, endTime == now shows the disabled icon with the "升级" action, and any later
        // endTime shows the active icon with "续费".
        if (config == null || !(config.endTime > System.currentTimeMillis())) {
            Drawable drawable = getResources().getDrawable(R.drawable.professional_disable);
            // setBounds gives the drawable its intrinsic size. Without bounds, a Drawable draws
            // with an empty rectangle.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            showProfessionalTip(drawable, "升级到专业版，尊享开店特权。", "升级");
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.professional_active);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            showProfessionalTip(drawable, "您的专业版服务专线：400-555-0100", "续费");
        }
    }

    @Override
    public void onMemberIconClick(int position) {
        // With no loaded user info, or a user that is not logged in, the tap goes to the
        // registration guide and the member grid is not read at all.
        if (this.userInfo == null || !userInfo.isLogin()) {
            RegisterGuideActivity.start(getActivity());
            return;
        }

        ListAdapter memberAdapter = memberGridView.getAdapter();
        if (memberAdapter != null) {
            Object object = memberAdapter.getItem(position);
            if (object instanceof MemberAdapter.MemberItem) {
                MemberAdapter.MemberItem memberItem = (MemberAdapter.MemberItem) object;
                // The add-member tile is recognised by its avatar drawable rather than by
                // position, so it opens the QR screen (mode 1). Every other tile opens that
                // member's detail page by userId.
                if (memberItem.avatarRes == R.drawable.btn_add_member) {
                    QrCodeActivity.start(getContext(), getQrCodeData(), 1);
                } else {
                    MemberActivity.start(getActivity(), memberItem.userId);
                }
            }
        }
    }


    @Override
    protected void initData() {
        super.initData();

        // These four ids must match the cases in onCreateLoader and the destroyLoader calls in
        // releaseLoaders. initLoader reuses an existing loader with the same id instead of
        // creating a new one.
        getLoaderManager().initLoader(1, null, this); // 加载成员信息
        getLoaderManager().initLoader(104, null, this);
        getLoaderManager().initLoader(3, null, this); // 加载角色
        getLoaderManager().initLoader(100, null, this); // 加载用户信息

        // 获取会员配置信息
        this.memberConfigPresenter.startGetMemberConfig();
    }

    @Override
    public void releaseLoaders() {
        // Destroying loaders needs the LoaderManager set up through initData, so this runs only
        // when the fragment reports itself initialized. The superclass release runs in both cases.
        if (isInitialized()) {
            getLoaderManager().destroyLoader(1);
            getLoaderManager().destroyLoader(104);
            getLoaderManager().destroyLoader(3);
            getLoaderManager().destroyLoader(100);
        }
        super.releaseLoaders();
    }

    @Override
    public String getTitle() {
        return "管店";
    }

    @Override
    protected void refreshViews() {
        super.refreshViews();

        // 根据账号状态显示或隐藏运营区域及更多按钮
        if (AccountSession.isRegistered() || AccountSession.isLoggedIn()) {
            operateTitleView.setVisibility(View.VISIBLE);
            operateTitleDivider.setVisibility(View.VISIBLE);
            storeOperateGrid.setVisibility(View.VISIBLE);
            operateBottomDivider.setVisibility(View.VISIBLE);

            moreMemberButton.setVisibility(View.VISIBLE);
            moreBaseSettingsButton.setVisibility(View.VISIBLE);
            moreOperateButton.setVisibility(View.VISIBLE);
        } else {
            operateTitleView.setVisibility(View.GONE);
            operateTitleDivider.setVisibility(View.GONE);
            storeOperateGrid.setVisibility(View.GONE);
            // INVISIBLE keeps the bottom divider's space in the layout, while the other views here
            // are removed with GONE.
            operateBottomDivider.setVisibility(View.INVISIBLE);

            moreMemberButton.setVisibility(View.GONE);
            moreBaseSettingsButton.setVisibility(View.GONE);
            moreOperateButton.setVisibility(View.GONE);
        }

        // Creating the adapters only when null keeps one adapter per grid across repeated
        // refreshes. Later calls only redraw the items, since the item arrays never change.
        if (settingAdapter == null) {
            settingAdapter = new MenuGridAdapter(activity);
            settingAdapter.setColumnCount(4);
            settingAdapter.setItems(Arrays.asList(storeMenuItems));
            settingContainerGrid.setAdapter(settingAdapter);
        } else {
            settingAdapter.notifyDataSetChanged();
        }

        if (operateAdapter == null) {
            operateAdapter = new MenuGridAdapter(activity);
            operateAdapter.setColumnCount(4);
            operateAdapter.setItems(Arrays.asList(operateMenuItems));
            storeOperateGrid.setAdapter(operateAdapter);
        } else {
            operateAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        // One click handler serves all three "more" buttons, and onClick tells them apart by view
        // id.
        moreMemberButton.setOnClickListener(this);
        moreBaseSettingsButton.setOnClickListener(this);
        moreOperateButton.setOnClickListener(this);

        moreMemberButton.setOnTouchListener(new ButtonTouchListener());
        moreBaseSettingsButton.setOnTouchListener(new ButtonTouchListener());
        moreOperateButton.setOnTouchListener(new ButtonTouchListener());

        settingContainerGrid.setOnItemClickListener(this);
        storeOperateGrid.setOnItemClickListener(this);

        // 注册账号状态监听器
        AccountSession.addListener(this);
    }

    @Override
    public void onClick(View v) {
        // The superclass handler runs first for every click. The id checks below only add routes
        // for the three "more" buttons.
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.setting_fragment_more_member_btn) {
            ClerkManageActivity.start(getContext());
        } else if (id == R.id.setting_fragment_more_base_settings_btn) {
            MoreSettingActivity.start(activity, hasOwnerRole());
        } else if (id == R.id.setting_fragment_more_operate_btn) {
            MoreOperationActivity.start(activity, hasOwnerRole());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This runs once per created loader, so the indicator can be shown several times. It is
        // hidden only in updateMemberList or onMemberConfigResult.
        showLoading();

        CursorLoader cursorLoader = null;
        // An id with no case here leaves cursorLoader null and returns null.
        switch (id) {
            case 1:
                Uri uri = ManifestNotifier.Member.getUri(activity.getPackageName());
                cursorLoader = new CursorLoader(activity, uri, null, null, null, null); // 搜索成员表
                break;
            case 3:
                Uri roleUri = ManifestNotifier.Role.getUri(activity.getPackageName());
                cursorLoader = new CursorLoader(activity, roleUri, null, null, null, null); // 搜索角色表
                break;
            case 100:
                cursorLoader = new CursorLoader(activity, ManifestNotifier.UserInfo.getUri(activity.getPackageName()), null, null, null, null);
                break;
            case 104:
                Uri avatarUri = ManifestNotifier.MemberAvatar.getUri(activity.getPackageName());
                cursorLoader = new CursorLoader(activity, avatarUri, null, null, null, null);
                break;
        }

        return cursorLoader;
    }


    @Override
    public void onDetach() {
        // Loaders are destroyed before the superclass detach, while the fragment is still
        // attached.
        releaseLoaders();
        super.onDetach();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String item = null;

        // Any parent other than the settings grid is read from the operation adapter, so a third
        // grid wired to this listener would be read from the wrong adapter.
        if (parent.getId() == R.id.setting_container_gv) {
            item = settingAdapter.getMenuItem(position).title;
        } else {
            item = operateAdapter.getMenuItem(position).title;
        }

        switch (item) {
            case "原料":
                // Raw materials and dishes share ProductListActivity and differ only in the passed
                // type (1 here, 2 for "菜品").
                ProductListActivity.start(activity, 1);
                break;
            case "套餐":
                // This pattern repeats for "桌台", "角色", "小麦铺", "接单", "外卖绑定" and "卡券": the target
                // screen opens only when hasOwnerRole is true, otherwise the upgrade screen opens
                // instead.
                if (hasOwnerRole()) {
                    PackageListActivity.start(activity);
                } else {
                    UpgradeProfessionalActivity.start(activity);
                }
                break;
            case "类型":
                CategoryListActivity.launch(activity);
                break;
            case "桌台":
                if (hasOwnerRole()) {
                    DiningTableListActivity.start(activity);
                } else {
                    UpgradeProfessionalActivity.start(activity);
                }
                break;
            case "菜品":
                ProductListActivity.start(activity, 2);
                break;
            case "收银设备":
                CashRegisterManagerActivity.start(activity);
                break;
            case "储值卡":
                StoredCardDiscountActivity.start(activity);
                break;
            case "打印机":
                CateringPrinterManagerActivity.start(activity);
                break;
            case "结算":
                OnlinePayWayListActivity.start(activity);
                break;
            case "规格":
                SkuTypeListActivity.start(activity);
                break;
            case "单位":
                UnitListActivity.start(activity);
                break;
            case "个性化":
                PersonalSettingActivity.start(activity);
                break;
            case "仓库":
                WarehouseListActivity.start(activity);
                break;
            case "库存":
                InventoryActivity.start(activity);
                break;
            case "角色":
                if (hasOwnerRole()) {
                    RoleActivity.start(activity);
                } else {
                    UpgradeProfessionalActivity.start(activity);
                }
                break;
            case "通讯录":
                ContactsListActivity.start(activity);
                break;
            case "小麦铺":
                if (hasOwnerRole()) {
                    SmallShopQrActivity.start(activity);
                } else {
                    UpgradeProfessionalActivity.start(activity);
                }
                break;
            case "接单":
                if (hasOwnerRole()) {
                    OrderListActivity.start(activity);
                } else {
                    UpgradeProfessionalActivity.start(activity);
                }
                break;
            case "外卖绑定":
                if (hasOwnerRole()) {
                    BindingListActivity.start(activity);
                } else {
                    UpgradeProfessionalActivity.start(activity);
                }
                break;
            case "卡券":
                if (hasOwnerRole()) {
                    CouponListActivity.start(activity);
                } else {
                    UpgradeProfessionalActivity.start(activity);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The fragment implements the raw LoaderCallbacks interface, so data arrives as Object and
        // is cast here. Every loader created in onCreateLoader is a CursorLoader.
        handleLoadResult(loader, (Cursor) data);
    }

    /**
     * The fragment keeps parsed arrays, not the cursor itself, so there is nothing to release when
     * a loader resets.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        // do nothing
    }

    @Override
    protected void openSettings() {
        // The settings screen receives the same hasOwnerRole result that gates the menu entries,
        // which is false until members have loaded.
        SettingActivity.start(activity, hasOwnerRole());
    }

    @Override
    protected void openQrCode() {
        // Same QR screen as the add-member tile, but opened with mode 2.
        QrCodeActivity.start(getContext(), getQrCodeData(), 2);
    }

}
