/*
 * Shows dining tables in a grid with a side list of regions, and lets a waiter open a free table
 * or release, change, order for or check the pre-order of a used table. On creation the views are
 * found, presenters are asked for regions, tables, current usages and pre-orders, and the manifest
 * service is bound. The answers come back through the view callbacks, which fill TableAdapter, the
 * region list and manifestMap. Tap handlers, the action menu and the remote-result callbacks share
 * the state in selectedUsage, changingTable, onlyShowEmpty and targetTable. Each remote request
 * shows progressDialog, and its result callback dismisses it.
 */
package com.melvaren.app.ui.table;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.adapter.CommonBeanAdapter;
import com.melvaren.app.adapter.TableAdapter;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.bean.CommonMetaBean;
import com.melvaren.app.listener.OperationListener;
import com.melvaren.app.listener.NumberInputListener;
import com.melvaren.app.presenter.IConnectStatusPresenter;
import com.melvaren.app.presenter.IManifestOpPresenter;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.manifest.IPreInsertManifestPresenter;
import com.melvaren.app.presenter.table.ITableQueryPresenter;
import com.melvaren.app.presenter.table.ITableUsagePresenter;
import com.melvaren.app.res.base.R;
import com.melvaren.app.ui.ConnectStatusActivity;
import com.melvaren.app.ui.manifest.SaleManifestActivity;
import com.melvaren.app.ui.product.ChooseProductActivity;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.utils.ScreenUtils;
import com.melvaren.app.view.ConnectStatusView;
import com.melvaren.app.view.ManifestOpView;
import com.melvaren.app.view.WareHouseView;
import com.melvaren.app.view.manifest.PreInsertManifestView;
import com.melvaren.app.view.table.TableQueryView;
import com.melvaren.app.view.table.TableUsageView;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.app.widget.decoration.GridSpacingItemDecoration;
import com.melvaren.app.widget.keyboard.NumericKeyboardWithShadowView;
import com.melvaren.app.widget.popup.PopupMenu;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.BookMember;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableRegion;
import com.melvaren.lib.modcore.model.TableType;
import com.melvaren.lib.modcore.model.TableUsage;
import com.melvaren.lib.modcore.model.UserInfo;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class OpenTableActivity extends BaseActivity implements TableAdapter.OnTableClickListener, OperationListener,
        ConnectStatusView, TableUsageView, WareHouseView, ManifestOpView, PreInsertManifestView,
        TableQueryView, NumericKeyboardWithShadowView.OnKeyboardListener {
    protected ITableQueryPresenter tableQueryPresenter;

    protected ITableUsagePresenter tableUsagePresenter;

    protected IServicePresenter servicePresenter;

    protected IManifestOpPresenter manifestOpPresenter;

    protected IPreInsertManifestPresenter preInsertManifestPresenter;

    protected IConnectStatusPresenter connectPresenter;

    private RecyclerView sideTabView;

    private RecyclerView tableRecyclerView;

    private TextView tipTv;

    private LinearLayout signLayout;

    private CheckBox onlyShowEmptyCb;

    private NumericKeyboardWithShadowView keyboardView;

    /**
     * Region whose tables are shown; 0 is treated as the leading "全部" entry by onRegionsLoaded.
     */
    private long selectedRegionId;

    /**
     * Empty-tables filter passed to TableAdapter; the checkbox sets it on user presses, change
     * mode forces it on, and onChangeTableResult turns it off.
     */
    private boolean onlyShowEmpty;

    /**
     * True from choosing "change table" in the action menu until onChangeTableResult; while set,
     * tapping a free table sends a change request, and the connect-status menu item falls through
     * to the superclass.
     */
    private boolean changingTable;

    /**
     * Free table picked as the change destination, later handed to moveUsage together with
     * selectedUsage.
     */
    private DiningTable targetTable;

    private NumberInputListener keyboardListener;

    /**
     * Guest count as typed digits, kept without a leading zero; it is reset to "0" whenever the
     * keyboard is shown.
     */
    private String numberInput = "0";

    // keyboard 的 header view
    private View keyboardHeaderView;
    private TextView headerAmountDescTv;
    private TextView headerAmountTv;

    /**
     * Usage that the next action works on: a new TableUsage for a free table or the tapped
     * existing one; cleared by the keyboard close button and by onTableUsageDeleteResult.
     */
    private TableUsage selectedUsage;

    /**
     * Host and address from the last onBookMemberChanged, passed on to ConnectStatusActivity; a
     * null host after connecting means the menu shows "脱机".
     */
    private BookMember hostMember;

    private String hostName;

    private boolean connected = false;

    private CommonBeanAdapter regionAdapter;

    private TableAdapter tableAdapter;

    private PopupMenu actionMenu;

    private Dialog progressDialog;

    /**
     * Operator id taken from the session in initWidget; stays 0 when there is no session, and is
     * copied into every new usage.
     */
    private long userId = 0;

    /**
     * Pre-orders keyed by manifest id, which is what TableUsage.orderID refers to. Refilled by
     * showPreInsertManifestList and extended by onPreInsertManifestAdded.
     */
    private HashMap<String, Manifest> manifestMap = new HashMap<>();

    /**
     * 设置窗口透明度
     *
     * @param alpha 透明度
     */
    private void setWindowAlpha(float alpha) {
        // Dims the whole window while the action menu is up (0.6) and is reset to 1 by the menu's
        // dismiss listener.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.alpha = alpha;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * 启动 {@link OpenTableActivity}.
     *
     * @param context [in] 上下文对象.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, OpenTableActivity.class);
        context.startActivity(intent);
    }

    /**
     * 显示弹出框
     *
     * @param anchor 弹出框的锚. 需要基于此 anchor 定位.
     */
    private void showActionMenu(View anchor) {
        actionMenu.show(anchor);
        setWindowAlpha(0.6f);
    }

    /**
     * Highlights the region in the side list and refilters the grid by that region plus the
     * current empty-only flag, refreshing both adapters.
     */
    private void selectRegion(CommonMetaBean bean) {
        selectedRegionId = bean.uuid;
        regionAdapter.setSelectedUuid(bean.uuid);
        regionAdapter.notifyDataSetChanged();
        tableAdapter.selectRegion(bean.uuid, onlyShowEmpty);
        tableAdapter.notifyDataSetChanged();
    }

    /**
     * Tip text and sign layout take turns being visible; INVISIBLE keeps their space so the layout
     * does not jump.
     */
    private void showTip(boolean show, String tip) {
        tipTv.setText(tip);
        if (show) {
            tipTv.setVisibility(View.VISIBLE);
            signLayout.setVisibility(View.INVISIBLE);
        } else {
            tipTv.setVisibility(View.INVISIBLE);
            signLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Texts and icons are added in the same order because the click handler dispatches on
     * position: 0 release, 1 order, 2 change table, 3 check pre-order.
     */
    private void initActionMenu() {
        List<String> itemTexts = new ArrayList<>();
        Collections.addAll(itemTexts, getString(R.string.drop_table), getString(R.string.order_cuisine),
                getString(R.string.change_table), getString(R.string.check_manifest));

        List<Drawable> itemImages = new ArrayList<>();
        Collections.addAll(itemImages, ContextCompat.getDrawable(this, R.drawable.ic_release_table),
                ContextCompat.getDrawable(this, R.drawable.ic_order_cuisine),
                ContextCompat.getDrawable(this, R.drawable.ic_change_table),
                ContextCompat.getDrawable(this, R.drawable.ic_change_cuisine));

        actionMenu = new PopupMenu(this, itemImages, itemTexts, true);
        actionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onClick(int pos, String text) {
                if (pos == 0) {
                    progressDialog = LoadingDialogs.show(OpenTableActivity.this, "正在撤台");
                    // The pre-order is looked up by the usage's orderID and may be null for a
                    // table without one; it is passed to the release call as is.
                    Manifest manifest = manifestMap.get(selectedUsage.orderID);
                    tableUsagePresenter.releaseTableRemote(selectedUsage.tableID, manifest);
                } else if (pos == 1) {
                    // Ordering is only offered here for tables without a pre-order; otherwise the
                    // click returns false without acting.
                    if (!TextUtils.isEmpty(selectedUsage.orderID)) {
                        // 说明该台已有预点单
                        return false;
                    }
                    // A new shipment is started for the usage before the product picker opens with
                    // the same usage.
                    manifestOpPresenter.startNewShipment(selectedUsage);
                    ChooseProductActivity.start(OpenTableActivity.this, true, selectedUsage);
                } else if (pos == 2) {
                    // Enters change mode: shows only empty tables of all regions, so the next
                    // free-table tap in onTableClick becomes a change request.
                    showTip(true, "当前桌台：" + selectedUsage.regionName + selectedUsage.tableName + "，选择以下空桌进行换台操作");
                    changingTable = true;
                    onlyShowEmpty = true;
                    selectRegion(new CommonMetaBean());
                } else if (pos == 3) {
                    // Returns false without acting when the usage's orderID has no entry in
                    // manifestMap.
                    Manifest manifest = manifestMap.get(selectedUsage.orderID);
                    if (manifest == null) {
                        // 说明该台没有预点单
                        return false;
                    }

                    // 准备上单所需信息
                    manifestOpPresenter.recoverManifest(manifest);
                    manifestOpPresenter.setDiningTable(selectedUsage.tableID,
                            selectedUsage.regionName + selectedUsage.tableName);
                    manifestOpPresenter.setOldTransactions(manifest.getManifestTransactions());


                    SaleManifestActivity.start(OpenTableActivity.this, selectedUsage, true);
                }

                return true;
            }
        });

        actionMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
    }

    /**
     * The header view and the digit listener are built only on the first call; every call resets
     * the input to "0" before showing the keyboard.
     */
    private void showKeyboard() {
        if (keyboardHeaderView == null) {
            keyboardHeaderView = LayoutInflater.from(this).inflate(R.layout.keyboard_header_count,
                    keyboardView, false);

            headerAmountDescTv = (TextView) keyboardHeaderView.findViewById(R.id.keyboard_header_amount_desc_tv);
            headerAmountTv = (TextView) keyboardHeaderView.findViewById(R.id.keyboard_header_amount_tv);
            keyboardHeaderView.findViewById(R.id.keyboard_header_close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dropping the pending usage here means a later confirm will not open a table.
                    keyboardView.hide();
                    selectedUsage = null;
                }
            });

            headerAmountDescTv.setText("请输入就餐人数");
            headerAmountTv.setText("0");

            keyboardView.setHeaderView(keyboardHeaderView);

            if (keyboardListener == null) {
                keyboardListener = new NumberInputListener() {
                    @Override
                    public void onTimeout() {
                    }

                    @Override
                    public void onDigit(int digit) {
                        // Replaces a lone "0" with the first non-zero digit and appends otherwise,
                        // so "0"+0 stays "0", "0"+5 gives "5", and "5"+3 gives "53".
                        if (numberInput.equals("0") && digit != 0) {
                            numberInput = digit + "";
                        } else if (!numberInput.equals("0")) {
                            numberInput = numberInput + digit;
                        }
                        headerAmountTv.setText(numberInput);
                    }

                    @Override
                    public void onDelete() {
                        // Removes the last digit and falls back to "0" when one digit is left:
                        // "53" gives "5", then "5" gives "0".
                        if (numberInput.length() > 1) {
                            numberInput = numberInput.substring(0, numberInput.length() - 1);
                        } else if (numberInput.length() == 1) {
                            numberInput = "0";
                        }
                        headerAmountTv.setText(numberInput);
                    }
                };
            }
        }

        numberInput = "0";
        headerAmountTv.setText(numberInput);

        keyboardView.show(headerAmountTv, keyboardListener);
    }

    @Override
    public void onHideTip() {
        showTip(false, "");
    }

    @Override
    public void onKeyboardShow(View keyboard, View attachedView) {
        // Resets the count each time the keyboard appears, even for a shown keyboard already
        // holding digits.
        numberInput = "0";
        headerAmountTv.setText(numberInput);
    }

    /**
     * Three cases: a free table in change mode sends the change request; a free table otherwise
     * starts a new usage and asks for the guest count; a used table opens the action menu for that
     * usage.
     */
    @Override
    public void onTableClick(View view, DiningTable table, TableUsage usage) {
        if (usage == null) {
            if (changingTable) {
                progressDialog = LoadingDialogs.show(this, "正在换台");
                // Arguments are destination table id, current table id and the current order id;
                // targetTable is kept for onChangeTableResult.
                tableUsagePresenter.tryChangeTableRemote(table.tableID, selectedUsage.tableID,
                        selectedUsage.orderID);
                targetTable = table;
            } else {
                selectedUsage = new TableUsage();
                selectedUsage.tableID = table.tableID;
                selectedUsage.tableName = table.tableName;
                selectedUsage.regionName = table.regionName;
                selectedUsage.operatorID = userId;
                showTip(true, "当前桌台：" + table.regionName + table.tableName + "，请输入就餐人数");
                showKeyboard();
            }
        } else {
            selectedUsage = usage;
            showActionMenu(view);
        }
    }

    @Override
    public void onKeyboardConfirm(View keyboard, View attachedView) {
        keyboardView.hide();

        if (selectedUsage != null) {
            // numberInput holds only digits, no more than "1000" once the limit callback has run,
            // so the parse yields the guest count.
            selectedUsage.numOfCustomer = Integer.parseInt(numberInput);
            progressDialog = LoadingDialogs.show(this, "正在开台");
            tableUsagePresenter.tryOpenTableRemote(selectedUsage);
        }
    }

    @Override
    public void onKeyboardLimit(View keyboard, View attachedView) {
        // Clamps the count to 1000, e.g. "1234" becomes "1000" and is shown in the header.
        if (Integer.parseInt(numberInput) > 1000) {
            numberInput = "1000";
            headerAmountTv.setText(numberInput);
        }
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        mTitleTv.setText("开台");


        // Tables and regions are queried only when a query presenter is present; usages and
        // pre-orders are always queried.
        if (tableQueryPresenter != null) {
            tableQueryPresenter.queryAllTableRegions();
            tableQueryPresenter.queryAllDiningTables();
        }
        tableUsagePresenter.queryCurrentTableUsage();
        preInsertManifestPresenter.queryAllPreInsertManifest();

        RecyclerView.ItemDecoration divider = new com.e.a.b.a(this).a(R.drawable.shape_gray_divider_horiziontal).b();
        sideTabView.addItemDecoration(divider);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        sideTabView.setLayoutManager(layoutManager);
        regionAdapter = new CommonBeanAdapter(this);
        sideTabView.setAdapter(regionAdapter);

        int screenWidth = ScreenUtils.getScreenWidth(this);
        // Four columns with padding_small spacing, or three columns with padding_middle when the
        // screen is under 720 pixels wide.
        int spanCount = 4;
        int horizontalSpace = getResources().getDimensionPixelSize(R.dimen.padding_small);
        if (screenWidth < 720) {
            spanCount = 3;
            horizontalSpace = getResources().getDimensionPixelOffset(R.dimen.padding_middle);
        }
        GridLayoutManager manager = new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false);
        tableRecyclerView.setLayoutManager(manager);
        tableRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, horizontalSpace, true));
        tableRecyclerView.setHasFixedSize(true);
        tableAdapter = new TableAdapter(mContext);
        tableAdapter.setOnTableClickListener(this);
        tableRecyclerView.setAdapter(tableAdapter);

        // 获取当前服务员的uid
        UserInfo session = SessionManager.getInstance(this).getUserInfo();
        if (session != null) {
            // The session user id string is parsed as a long.
            userId = Long.parseLong(session.getUserId());
        }

        initActionMenu();
    }

    @Override
    protected String getPageId() {
        return "开台";
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        sideTabView = (RecyclerView) findViewById(R.id.open_table_side_tab);
        tableRecyclerView = (RecyclerView) findViewById(R.id.open_table_rv);
        tipTv = (TextView) findViewById(R.id.open_table_tip_tv);
        signLayout = (LinearLayout) findViewById(R.id.open_table_sign_ll);
        keyboardView = (NumericKeyboardWithShadowView) findViewById(R.id.open_table_keyboard_view);
        onlyShowEmptyCb = (CheckBox) findViewById(R.id.only_show_empty_cb);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_table);

        // findWidget must run first because initWidget uses the views; setListener comes after
        // initWidget because it attaches to regionAdapter created there.
        findWidget();
        initWidget();
        setListener();

        servicePresenter.bindManifestOpService();
        connectPresenter.checkStatus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_connect_status, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;

        // While a table change is in progress, the connect-status item is passed to the superclass
        // instead of opening the status page.
        if (item.getItemId() == R.id.menu_item_connect_status && !changingTable) {
            ConnectStatusActivity.start(mContext, hostMember, hostName);
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_item_connect_status);

        // Three titles: "连接中" until onBookMemberChanged has run, then "已连接主机" with a host or "脱机"
        // without one.
        if (!connected) {
            item.setTitle("连接中");
        } else {
            if (hostMember != null) {
                item.setTitle("已连接主机");
            } else {
                item.setTitle("脱机");
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setListener() {
        super.setListener();
        keyboardView.setOnKeyboardListener(this);
        keyboardView.setOnKeyboardHideListener(this);
        regionAdapter.setOnItemClickListener(new CommonBeanAdapter.OnBeanClickListener() {
            @Override
            public void onItemClick(View view, int position, CommonMetaBean item) {
                selectRegion(item);
            }
        });

        onlyShowEmptyCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only user presses change the flag; a programmatic check change leaves it as is
                // but still reapplies the filter.
                if (buttonView.isPressed() && isChecked) {
                    onlyShowEmpty = true;
                } else if (buttonView.isPressed() && !isChecked) {
                    onlyShowEmpty = false;
                }
                tableAdapter.setFilterUnused(onlyShowEmpty);
                tableAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onTablesLoaded(List<DiningTable> tables) {
        tableAdapter.setTables(tables);
        tableAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPreInsertManifestAdded(Manifest manifest) {
        // Adds the new pre-order and links it to the selected usage through orderID, so the menu
        // actions and release can find it later.
        manifestMap.put(manifest.getId(), manifest);

        if (selectedUsage != null) {
            selectedUsage.orderID = manifest.getId();
        }
        tableAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTableUsagesLoaded(List<TableUsage> usages) {
        tableAdapter.setUsages(usages);
        tableAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRegionsLoaded(List<TableRegion> regions) {
        // Builds the side list with "全部" first, then one bean per region; if the previous
        // selection no longer exists, it resets to a new default bean. For example, selection 7
        // with regions 3 and 5 is reset.
        CommonMetaBean allBean = new CommonMetaBean();
        allBean.name = "全部";
        List<CommonMetaBean> beans = new ArrayList<>();
        beans.add(allBean);
        boolean selectedValid = selectedRegionId == 0;
        for (TableRegion region : regions) {
            if (!selectedValid && region.regionID == selectedRegionId) {
                selectedValid = true;
            }
            beans.add(new CommonMetaBean(region.regionID, region.regionName));
        }
        regionAdapter.setBeans(beans);
        tableAdapter.setRegions(regions);

        if (!selectedValid) {
            selectRegion(new CommonMetaBean());
        } else {
            tableAdapter.notifyDataSetChanged();
            regionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTableTypesLoaded(List<TableType> types) {

    }

    @Override
    public void showPreInsertManifestList(List<Manifest> manifests) {
        // Replaces the whole map, so pre-orders no longer reported are dropped.
        manifestMap.clear();
        for (Manifest manifest : manifests) {
            manifestMap.put(manifest.getId(), manifest);
        }
    }

    @Override
    public void showPreInsertManifest(Manifest manifest) {

    }

    @Override
    public void onManifestServiceReady(@NonNull ManifestOperateService operateService) {
        manifestOpPresenter.init(operateService);
    }

    @Override
    public void onOperationStateChanged(boolean started) {

    }

    @Override
    public void onBookMemberChanged(BookMember bookMember, String ipAddress, boolean isMainCR, List<BookMember> members,
                                    String mainCRName) {
        // Any member callback marks the page as connected; invalidateOptionsMenu makes
        // onPrepareOptionsMenu set the new title.
        connected = true;
        hostMember = bookMember;
        hostName = ipAddress;
        invalidateOptionsMenu();
    }

    @Override
    public void onTableUsageCommitResult(boolean result, String message, TableUsage usage) {
        DialogUtils.dismiss(progressDialog);
        if (result) {
            ToastUtils.show(this, "开台成功");
            // The adapter stores the usage returned by the presenter, not selectedUsage.
            tableAdapter.putUsage(usage);
            tableAdapter.notifyDataSetChanged();
        } else {
            ToastUtils.show(this, "开台失败:" + message);
        }
    }

    @Override
    public void onChangeTableResult(boolean result, String message) {
        DialogUtils.dismiss(progressDialog);
        // Change mode and the empty-only filter are left whether or not the change succeeded; only
        // on success is the selected usage moved to targetTable.
        onlyShowEmpty = false;
        changingTable = false;
        invalidateOptionsMenu();
        showTip(false, "");
        tableAdapter.setFilterUnused(onlyShowEmpty);
        if (result) {
            tableAdapter.moveUsage(selectedUsage, targetTable);
            ToastUtils.show(this, "换台成功");
        } else {
            ToastUtils.show(this, "换台失败");
        }
        tableAdapter.notifyDataSetChanged();

    }

    @Override
    public void onTableUsageDeleteResult(boolean result, String message, TableUsage usage) {
        DialogUtils.dismiss(progressDialog);
        // The selection is cleared on every result; on success the usage is removed from the
        // adapter by its table id.
        selectedUsage = null;
        if (result) {
            tableAdapter.removeUsage(usage.tableID);
            tableAdapter.notifyDataSetChanged();
        } else {
            ToastUtils.show(this, "撤台失败:" + message);
        }
    }
}
