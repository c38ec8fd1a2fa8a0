/*
 * Shows one kind of manifest list, picked by a type from 0 to 5 in the fragment arguments, and
 * lets the user filter, page, refresh and act on its entries. initData builds the shared
 * queryBundle and hands it to the manifest presenter. Each filter setter changes that bundle and
 * sends it again, as do a successful operation and a role change. Presenter callbacks
 * (onManifestsLoaded, onWarehousesLoaded, onTableUsagesLoaded) feed one adapter, which bindAdapter
 * creates on whichever callback comes first. Per-row "more" and remark actions open bottom dialogs
 * that start edit, copy, return, delete, delivery or dialing.
 */
package com.melvaren.app.ui.manifest;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.res.common.R;
import com.melvaren.app.utils.DensityUtils;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.view.InventoryView;
import com.melvaren.app.view.ServiceView;
import com.melvaren.app.view.table.TableUsageView;
import com.melvaren.app.view.WareHouseView;
import com.melvaren.app.view.role.RoleView;
import com.melvaren.app.view.manifest.ManifestView;
import com.melvaren.app.helper.FeatureHelper;
import com.melvaren.app.presenter.ICopyEditManifestPresenter;
import com.melvaren.app.presenter.IManifestPresenter;
import com.melvaren.app.presenter.ISyncPresenter;
import com.melvaren.app.presenter.IWareHousePresenter;
import com.melvaren.app.presenter.smallshop.ISmallShopManifestPresenter;
import com.melvaren.app.presenter.table.ITableUsagePresenter;
import com.melvaren.app.ui.counting.CountDetailActivity;
import com.melvaren.app.ui.manifest.adapter.ManifestItemAdapter;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.app.widget.dialog.BottomFunctionDialog;
import com.melvaren.lib.common.util.KeyboardUtils;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.Role;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modcore.model.Warehouse;
import com.melvaren.useragent.AccountSession;
import com.melvaren.useragent.listener.AccountStateListener;

import java.util.List;

public class ManifestListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, InventoryView, ServiceView,
        WareHouseView, ManifestItemAdapter.OnManifestActionListener, RoleView, TableUsageView, ManifestView,
        AccountStateListener {

    /**
     * Used for screening, paging, returning and deleting manifests, and to decide whether a
     * manifest may be deleted.
     */
    protected IManifestPresenter manifestPresenter;

    /**
     * Started by pull-to-refresh; onSyncFinished stops the spinner and reports failures.
     */
    protected ISyncPresenter syncPresenter;

    /**
     * Queried only when manifestType is 1; the result reaches the adapter through
     * onWarehousesLoaded.
     */
    protected IWareHousePresenter warehousePresenter;

    protected ICopyEditManifestPresenter copyEditPresenter;

    /**
     * Used only to send a delivery once the company and tracking number are filled in.
     */
    protected ISmallShopManifestPresenter smallShopPresenter;

    /**
     * Queried in initData only when the resource flag is set and manifestType is 0 or 2.
     */
    protected ITableUsagePresenter tableUsagePresenter;

    /**
     * Current query filters. It is null until initData runs, and the filter setters expect it to
     * exist. onRoleChanged checks for null before using it.
     */
    private Bundle queryBundle;

    private ListView listView;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Visible only after a load returns an empty list.
     */
    private TextView emptyView;

    /**
     * Built lazily on the first setFooterLoading(true) and reused after that.
     */
    private TextView footerView;

    /**
     * Null until the first bindAdapter call; after that the same instance is kept and only its
     * data changes.
     */
    private ManifestItemAdapter adapter;

    private int textColor;

    /**
     * Set when a delivery is submitted; dismissed on a manifest load, a load error or an operation
     * result.
     */
    private Dialog loadingDialog;

    /**
     * List kind from the arguments; it selects the query keys in initData and the empty-list text.
     */
    private int manifestType;

    /**
     * The type is stored under the same key that onActivityCreated reads back.
     */
    public static ManifestListFragment newInstance(int manifestType) {
        ManifestListFragment fragment = new ManifestListFragment();

        Bundle args = new Bundle();
        args.putInt("extra.manifestType", manifestType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Read before the super call, so the field is already set when the base class runs its
        // setup. Without arguments it stays 0.
        if (getArguments() != null) {
            manifestType = getArguments().getInt("extra.manifestType");
        }
        super.onActivityCreated(savedInstanceState);

        // Both steps rely on the views found in onCreateView, which runs before onActivityCreated.
        initViews();
        bindListeners();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_manifest, container, false);

        listView = (ListView) view.findViewById(R.id.manifest_list_lv);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.manifest_refresh_srl);
        emptyView = (TextView) view.findViewById(R.id.manifest_empty_tv);

        return view;
    }

    @Override
    public String getPageName() {
        return "ManifestShowFragment";
    }

    @Override
    protected void initData() {
        queryBundle = new Bundle();

        // Each type maps to fixed query keys. For example, type 3 puts thirdPartyType 4096,
        // manifestType 1 and orderStatus 2. A type outside 0..5 leaves the bundle empty.
        if (manifestType == 0) {
            queryBundle.putInt("manifestType", 1);
            // Type 0 adds the third-party key only when one of the two features is enabled.
            if (FeatureHelper.isThirdPartyShopEnabled() || FeatureHelper.isThirdPartyOrderEnabled()) {
                queryBundle.putInt("thirdPartyType", 16384);
            }
        } else if (manifestType == 1) {
            queryBundle.putInt("manifestType", 32);
            warehousePresenter.queryAllWareHouse();
        } else if (manifestType == 2) {
            queryBundle.putInt("thirdPartyType", 4096);
            queryBundle.putInt("manifestType", 1);
        } else if (manifestType == 3) {
            queryBundle.putInt("thirdPartyType", 4096);
            queryBundle.putInt("manifestType", 1);
            queryBundle.putInt("orderStatus", 2);
        } else if (manifestType == 4) {
            queryBundle.putInt("thirdPartyType", 4096);
            queryBundle.putInt("manifestType", 1);
            queryBundle.putInt("orderStatus", 4);
        } else if (manifestType == 5) {
            queryBundle.putInt("thirdPartyType", 4096);
            queryBundle.putInt("manifestType", 1);
            queryBundle.putInt("orderStatus", 8);
        }

        // Runs for every type, including one that put no keys.
        manifestPresenter.screenManifest(queryBundle);

        boolean isTableUsageSupport = getResources().getBoolean(R.bool.ManifestListFragment_load_table_usage);
        // Table usage and awaiting-payment manifests load only for types 0 and 2, and only when
        // the resource flag allows it.
        if (isTableUsageSupport && (manifestType == 0 || manifestType == 2)) {
            tableUsagePresenter.queryCurrentTableUsage();
            manifestPresenter.queryAwaitPayManifest(true);
        }
    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onLoadComplete() {

    }

    @Override
    public void onLoadError() {
        // Also removes the "loading" footer, so a failed page load does not leave it showing.
        DialogUtils.dismiss(loadingDialog);
        setFooterLoading(false);
    }

    @Override
    public void onLoadCancel() {

    }

    @Override
    public void onWarehousesLoaded(List<Warehouse> warehouseList) {
        // Warehouses can arrive before manifests, so the adapter may start with a null list. A
        // later bindAdapter call replaces that list through setManifests.
        if (adapter == null) {
            bindAdapter(null);
        }
        adapter.setWarehouses(warehouseList);
    }

    @Override
    public void onTableUsagesLoaded(List<TableUsage> tableUsageList) {
        // Same lazy creation as for warehouses, because table usage may also load first.
        if (adapter == null) {
            bindAdapter(null);
        }
        adapter.setTableUsages(tableUsageList);
    }

    @Override
    public void onManifestsLoaded(List<Manifest> manifestList) {
        // manifestList must be non-null, since isEmpty is called on it.
        DialogUtils.dismiss(loadingDialog);

        // An empty result shows the empty view and calls the base hook onEmptyData. A non-empty
        // result hides the empty view and drops the paging footer.
        if (manifestList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            onEmptyData();
        } else {
            emptyView.setVisibility(View.GONE);
            setFooterLoading(false);
        }

        bindAdapter(manifestList);
    }

    @Override
    public void onOperationResult(boolean success, String msg) {
        DialogUtils.dismiss(loadingDialog);
        if (success) {
            // On success the current query runs again so the list reflects the change. On failure
            // only the message is shown.
            manifestPresenter.screenManifest(queryBundle);
        } else {
            ToastUtils.show(context, msg);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        // The loading footer is added without data, so it yields no Manifest here and a tap on it
        // does nothing.
        Object obj = parent.getItemAtPosition(position);

        if (obj instanceof Manifest) {
            Manifest manifest = (Manifest) obj;

            // The manifest type picks the detail screen: 8, 6, 7, 9 and 23 each have their own
            // activity, and every other type opens the general detail screen.
            if (8 == manifest.getType()) {
                CountDetailActivity.start(context, manifest);
            } else if (6 == manifest.getType()) {
                MigrateDetailActivity.start(context, manifest);
            } else if (7 == manifest.getType()) {
                DismountingDetailActivity.start(context, manifest);
            } else if (9 == manifest.getType()) {
                AssemblingDetailActivity.start(context, manifest);
            } else if (23 == manifest.getType()) {
                ManufacturingDetailActivity.start(context, manifest);
            } else {
                ManifestDetailActivity.start(context, manifest);
            }
        }
    }

    @Override
    public void navigateToSale() {
        SaleManifestActivity.start(context, true);
    }

    @Override
    public void onMoreClick(String tag, final Manifest manifest) {
        final BottomFunctionDialog dialog = new BottomFunctionDialog();

        String[] itemTitles = null;
        int[] imgIds = null;

        // The menu depends on the manifest. Third-party type 1 gets deliver and dial, with three
        // blank slots holding an empty title and image 0. Types 0 and 1 get five order actions.
        // Any other manifest leaves both arrays null.
        if (manifest.thirdPartType == 1) {
            itemTitles = new String[]{"发货", "拨打电话", "", "", ""};

            imgIds = new int[]{R.drawable.bill_more_delivery, R.drawable.bill_more_call, 0, 0, 0};

        } else if (manifest.type == 0 || manifest.type == 1) {
            itemTitles = new String[]{"编辑订单", "整单退单", "复制订单", "部分退货", "删除订单"};
            imgIds = new int[]{R.drawable.bill_more_edit, R.drawable.bill_more_allback, R.drawable
                    .bill_more_copy, R.drawable.bill_more_singleback, R.drawable.bill_more_delete};
        }

        dialog.setItems(tag, itemTitles, imgIds, new BottomFunctionDialog.OnFunctionSelectedListener() {
            @Override
            public void onFunctionSelected(String item) {
                // The shown titles double as the case labels, so a menu title and its case string
                // must match exactly. A blank or unmatched title only dismisses the dialog.
                switch (item) {
                    case "编辑订单":
                        copyEditPresenter.checkAndEditManifest(manifest);
                        break;
                    case "复制订单":
                        copyEditPresenter.copyManifest(manifest);
                        break;
                    case "部分退货":
                        // Permission 3 gates both partial and whole returns.
                        if (AccountSession.hasPermission(3)) {
                            navigateToPartialReturn(manifest);
                        } else {
                            ToastUtils.show(context, "你暂无退单权限");
                        }
                        break;
                    case "整单退单":
                        // An already returned manifest is never returned again; a toast is shown
                        // instead, and its text depends on whether the type is 2 or 3.
                        if (manifest.isReturned()) {
                            if (manifest.getType() != 2 && manifest.getType() != 3) {
                                ToastUtils.show(context, "当前已经退单,无需再次退单");
                            } else {
                                ToastUtils.show(context, "只有进货单和出货单支持退单操作");
                            }

                        } else {
                            if (AccountSession.hasPermission(3)) {
                                // A return started from the menu always carries an empty remark.
                                showReturnDialog(manifest, "");
                            } else {
                                ToastUtils.show(context, "你暂无退单权限");
                            }
                        }
                        break;
                    case "删除订单":
                        String manifestId = manifest.getId();
                        // This local shadows the fragment field: here it is the manifest's own
                        // type, not the list type.
                        int manifestType = manifest.getType();

                        // Returned manifests are rejected before the presenter's deletable check
                        // runs.
                        if (manifest.isReturned()) {
                            ToastUtils.show(context, "退货单不能删除");
                            break;
                        }

                        // The presenter check runs first, so a manifest that cannot be deleted
                        // shows the settled message whatever the permission. Only then is
                        // permission 4 checked.
                        if (manifestPresenter.isManifestCanBeDeleted(manifestId, manifestType)) {
                            if (AccountSession.hasPermission(4)) {
                                showDeleteDialog(manifestId, manifestType);
                            } else {
                                ToastUtils.show(context, "你暂无删除订单权限");
                            }
                        } else {
                            ToastUtils.show(context, "已结帐，不能删除");
                        }
                        break;
                    case "发货":
                        showDeliverDialog(manifest);
                        break;
                    case "拨打电话":
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // permission is needed.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + manifest.consigneePhone));
                        startActivity(intent);
                        break;
                }

                // Runs after every choice, including those that open another dialog.
                dialog.dismiss();
            }
        });

        dialog.show(getChildFragmentManager(), "BottomFunctionDialog");

    }

    private void showDeliverDialog(final Manifest manifest) {
        View view = View.inflate(context, R.layout.dialog_deliver_order, null);
        final Dialog deliverDialog = new AlertDialog.Builder(context, R.style
                .BottomDialogStyle).setView(view).create();
        deliverDialog.show();

        Window window = deliverDialog.getWindow();

        // The dialog is pinned to the bottom at full display width. The window is null-checked
        // before its attributes are changed.
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);// 设置对话框在底部显示
            layoutParams.width = window.getWindowManager().getDefaultDisplay().getWidth();// 设置宽度
            window.setAttributes(layoutParams);
        }

        final EditText companyEt = (EditText) view.findViewById(R.id.deliver_company_et);
        final EditText orderNoEt = (EditText) view.findViewById(R.id.deliver_order_et);
        TextView deliverTv = (TextView) view.findViewById(R.id.deliver_order_tv);
        ImageView cancelIv = (ImageView) view.findViewById(R.id.deliver_cancel_iv);

        cancelIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliverDialog.dismiss();
            }
        });

        deliverTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed. If either is empty, a toast appears and the dialog
                // stays open for correction.
                String companyName = companyEt.getText().toString().trim();
                if (companyName.isEmpty()) {
                    ToastUtils.show(context, "请填写快递公司");
                    return;
                }

                String expressNo = orderNoEt.getText().toString().trim();
                if (expressNo.isEmpty()) {
                    ToastUtils.show(context, "请填写快递单号");
                    return;
                }

                // Writes the express details into the passed Manifest itself before it goes to the
                // presenter.
                manifest.expressCompany = companyName;
                manifest.expressNumber = expressNo;

                // Kept in the field so the result and error callbacks can dismiss it.
                loadingDialog = LoadingDialogs.show(context, "加载中..");
                smallShopPresenter.deliverManifest(manifest);

                deliverDialog.dismiss();
            }
        });

        // Any editor action, whatever its actionId, moves focus to the number field; returning
        // true consumes the event.
        companyEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                orderNoEt.requestFocus();
                return true;
            }
        });

        orderNoEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The editor action on the number field only hides the keyboard; it does not
                // submit.
                KeyboardUtils.hideSoftInput(context, v);
                return true;
            }
        });
    }


    @Override
    public void onRemarkClick(String remark) {
        View view = View.inflate(context, R.layout.dialog_manifest_remark, null);

        final Dialog remarkDlg = new AlertDialog.Builder(context, R.style.BottomDialogStyle).setView(view)
                .create();

        remarkDlg.show();
        // Touching outside does not close the remark dialog, so the close icon or the back key
        // must be used.
        remarkDlg.setCanceledOnTouchOutside(false);

        Window window = remarkDlg.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Width is the display width minus 16dp on each side. If 16dp converts to 48px, a
            // 1080px display gives 1080 - 96 = 984px.
            layoutParams.width = window.getWindowManager().getDefaultDisplay().getWidth() - DensityUtils
                    .dp2px(context, 16.0F) * 2;// 屏幕宽度-两边边距
            window.setAttributes(layoutParams);
        }

        TextView remarkTv = (TextView) view.findViewById(R.id.manifest_remark_tv);
        ImageView closeIv = (ImageView) view.findViewById(R.id.manifest_close_iv);

        remarkTv.setText(remark);
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remarkDlg.dismiss();
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        ListAdapter adapter = view.getAdapter();
        if (adapter == null) {
            return;
        }

        int count = adapter.getCount();
        // No page is requested while the first row is visible. This keeps a short list or the
        // first layout pass from triggering paging.
        if (view.getFirstVisiblePosition() == 0) {
            return;
        }

        // Loading starts when the last visible row is within the final three. With 20 rows, that
        // means last index 17 or more. The count includes the footer once it has been added.
        if (view.getLastVisiblePosition() < (count - 3)) {
            return;
        }

        // onScroll fires repeatedly; the presenter's return value decides whether a page was
        // really requested and the footer should appear.
        if (manifestPresenter.loadMoreManifest()) {
            setFooterLoading(true);
        }
    }

    @Override
    public void onRefresh() {
        // Only starts a sync; this method does not run the list query again.
        syncPresenter.startSync();
    }

    @Override
    public void onSyncFinished(int code, String msg) {
        // The spinner stops for every code. Codes 1, 0 and 2 each show a message, and code 2 shows
        // the one passed in.
        refreshLayout.setRefreshing(false);

        if (code == 1) {
            ToastUtils.show(context, R.string.refresh_failed_no_internet);
        } else if (code == 0) {
            ToastUtils.show(context, R.string.refresh_failed_no_user_info);
        } else if (code == 2) {
            ToastUtils.show(context, msg);
        }
    }

    @Override
    public void onRoleChanged(Role role) {
        // Requeries only after initData has created the bundle and while the fragment is attached.
        if (queryBundle != null && isAdded()) {
            manifestPresenter.screenManifest(queryBundle);
        }
    }

    /*********************************
     *  screen
     ***************************************************************/

    public void refreshWithBundle(Bundle bundle, int manifestType) {
        // Screens with the caller's bundle and leaves queryBundle and the manifestType field
        // unchanged. A later success or role change therefore goes back to queryBundle; the type
        // argument only changes the empty text.
        updateEmptyText(manifestType);
        manifestPresenter.screenManifest(bundle);
    }

    public void setManifestTypeFilter(String typeName) {
        // Each label maps to a power of two from 1 to 1024. An unknown label keeps the previous
        // value but still runs the query.
        switch (typeName) {
            case "全部货单":
                queryBundle.putInt("manifestType", 1);
                break;
            case "进货单":
                queryBundle.putInt("manifestType", 2);
                break;
            case "出货单":
                queryBundle.putInt("manifestType", 4);
                break;
            case "进货退单":
                queryBundle.putInt("manifestType", 8);
                break;
            case "出货退单":
                queryBundle.putInt("manifestType", 16);
                break;
            case "全部仓单":
                queryBundle.putInt("manifestType", 32);
                break;
            case "盘点单":
                queryBundle.putInt("manifestType", 64);
                break;
            case "移库单":
                queryBundle.putInt("manifestType", 128);
                break;
            case "生产单":
                queryBundle.putInt("manifestType", 256);
                break;
            case "拆装单":
                queryBundle.putInt("manifestType", 512);
                break;
            case "拼装单":
                queryBundle.putInt("manifestType", 1024);
                break;
        }

        manifestPresenter.screenManifest(queryBundle);
    }

    public void setAmountFilter(String begin, String end, int payway, int debtDirection) {
        // The amount bounds pass through as strings. These keys stay in the bundle along with any
        // type or date filters set earlier.
        queryBundle.putString("minAmount", begin);
        queryBundle.putString("maxAmount", end);
        queryBundle.putInt("payWay", payway);
        queryBundle.putInt("credit", debtDirection);
        manifestPresenter.screenManifest(queryBundle);
    }

    public void setDateFilter(String beginDate, String endDate, String beginTime, String endTime) {
        // The date and time strings are stored without checks and combine with the other filters
        // already in the bundle.
        queryBundle.putString("beginDate", beginDate);
        queryBundle.putString("endDate", endDate);
        queryBundle.putString("beginTime", beginTime);
        queryBundle.putString("endTime", endTime);

        manifestPresenter.screenManifest(queryBundle);
    }

    @Override
    public void onWarehouseSelected(Warehouse warehouse) {

    }

    /*****************************************删除 ，退货，部分退货
     * **************************************************************/

    @Override
    public void onTableUsageDeleteResult(boolean succeed, String msg, TableUsage tableUsage) {

    }

    @Override
    public void onTableUsageCommitResult(boolean succeed, String msg, TableUsage tableUsage) {

    }

    @Override
    public void onCommitResult(boolean succeed, String msg) {

    }

    @Override
    public void onDeleteResult(boolean succeed, String msg) {

    }

    @Override
    public void onResult(boolean succeed, String msg, boolean isComplete) {

    }

    private void showReturnDialog(final Manifest manifest, final String remark) {
        // Reuses the delete layout and replaces its prompt with the return question. Confirm
        // closes the dialog first and then asks the presenter to return the manifest with the
        // given remark.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_manifest_delete_view, null);
        builder.setView(view);
        TextView promptTv = (TextView) view.findViewById(R.id.dialog_not_delete_tv);
        promptTv.setText("你确定要退单吗？");

        TextView cancelTv = (TextView) view.findViewById(R.id.dialog_not_delete_cancel_tv);
        TextView confirmTv = (TextView) view.findViewById(R.id.dialog_not_delete_confirm_tv);

        final AlertDialog dialog = builder.create();

        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                manifestPresenter.returnManifest(manifest, remark);
            }
        });

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void showDeleteDialog(final String manifestId, final int manifestType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Keeps the layout's own prompt; confirm closes the dialog and then calls deleteManifest
        // with the id and type captured from the menu.
        View view = View.inflate(context, R.layout.dialog_manifest_delete_view, null);
        builder.setView(view);

        TextView cancelTv = (TextView) view.findViewById(R.id.dialog_not_delete_cancel_tv);
        TextView confirmTv = (TextView) view.findViewById(R.id.dialog_not_delete_confirm_tv);

        final AlertDialog dialog = builder.create();

        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                manifestPresenter.deleteManifest(manifestId, manifestType);
            }
        });

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void navigateToPartialReturn(Manifest manifest) {
        // Opens the partial return screen for one manifest; the menu reaches it only after the
        // permission 3 check.
        ReturnManifestActivity.start(context, manifest);
    }

    /*********************************
     *  private
     ***************************************************************/

    protected void bindListeners() {
        // The fragment is its own listener for scroll paging, item taps and refresh. Registering
        // with AccountSession here is what makes onRoleChanged fire.
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        refreshLayout.setOnRefreshListener(this);

        AccountSession.addListener(this);
    }

    private void initViews() {
        // Read once here and applied to the footer text when it is built.
        textColor = ContextCompat.getColor(context, R.color.font_gray);

        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light);
        // 设置进度条的样式
        refreshLayout.setProgressViewOffset(false, 56, 128);
        // Sets the empty text early, before any load decides whether the empty view is shown.
        updateEmptyText(manifestType);
    }

    private void updateEmptyText(int manifestType) {
        // Type 0 and type 1 each have their own text; every other type shares a third.
        if (manifestType == 0 || manifestType == 1) {
            if (manifestType == 0) {
                emptyView.setText("暂无货单");
            } else {
                emptyView.setText("暂无仓单");
            }
        } else {
            emptyView.setText("暂无订单");
        }
    }

    private void setFooterLoading(boolean show) {
        // The footer is added only when the list has no footer, so repeated show calls during
        // scrolling never stack it.
        int footerCount = listView.getFooterViewsCount();

        if (show) {
            if (footerView == null) {
                footerView = new TextView(getContext());
                footerView.setText("加载中..");
                footerView.setGravity(Gravity.CENTER);
                Resources resources = getResources();
                footerView.setTextColor(textColor);
                footerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen
                        .font_caption));
                int padding = resources.getDimensionPixelSize(R.dimen.padding_middle);
                footerView.setPadding(0, padding, 0, padding);
            }

            if (footerCount == 0) {
                listView.addFooterView(footerView);
            }
        } else {
            if (footerCount != 0) {
                final ListAdapter adapter = listView.getAdapter();

                // ListView wraps its adapter in HeaderViewListAdapter once footers exist. If the
                // adapter is missing or not wrapped, removal is skipped.
                if (adapter == null || !(adapter instanceof HeaderViewListAdapter)) {
                    return;
                }

                listView.removeFooterView(footerView);
            }
        }
    }

    private void bindAdapter(List<Manifest> manifestList) {
        // The first call creates the adapter, with a list that may be null and the fragment's
        // type, and attaches it. Later calls reattach it only if the ListView has none, then
        // replace the data.
        if (adapter == null) {
            adapter = new ManifestItemAdapter(context, manifestList, manifestType);
            adapter.setOnManifestActionListener(this);
            listView.setAdapter(adapter);
        } else {
            if (listView.getAdapter() == null) {
                listView.setAdapter(adapter);
            }
            adapter.setManifests(manifestList);
        }
    }

}
