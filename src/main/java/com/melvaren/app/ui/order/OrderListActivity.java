/*
 * Orders arrive from manifestPresenter and table usages from tableUsagePresenter as two separate
 * callbacks; each refills its own list and redraws, and every row pairs an order with its usage by
 * order id. Cancelling is a fixed chain: releaseTableRemote, then on success deleteManifest, then
 * onOperationResult reloads both lists. One loading dialog field is shared by shipping and
 * cancelling and is dismissed by whichever callback ends the chain.
 */
package com.melvaren.app.ui.order;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.catering.R;
import com.melvaren.app.presenter.IManifestPresenter;
import com.melvaren.app.presenter.smallshop.ISmallShopManifestPresenter;
import com.melvaren.app.presenter.table.ITableUsagePresenter;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.app.view.manifest.ManifestView;
import com.melvaren.app.view.table.TableUsageView;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.TableUsage;

import java.util.ArrayList;
import java.util.List;

/**
 * 小麦铺订单: 接单(拉取新订单), 发货, 撤单(释放订单所在的桌台, 云端同时撤销)
 */
public class OrderListActivity extends BaseActivity implements ManifestView, TableUsageView {

    protected IManifestPresenter manifestPresenter;
    protected ISmallShopManifestPresenter smallShopPresenter;
    protected ITableUsagePresenter tableUsagePresenter;

    private final List<Manifest> orders = new ArrayList<>();
    private final List<TableUsage> usages = new ArrayList<>();
    private final OrderAdapter adapter = new OrderAdapter();
    /**
     * Order whose cancel button was pressed last. onTableUsageDeleteResult reads it to pick the
     * manifest to delete, so it must be set before releaseTableRemote is called.
     */
    private Manifest cancelling;
    /**
     * Only the latest loading dialog is held; onDestroy dismisses it so a dialog still showing
     * does not outlive the activity.
     */
    private Dialog loadingDialog;

    public static void start(Context context) {
        context.startActivity(new Intent(context, OrderListActivity.class));
    }

    @Override
    protected String getPageId() {
        return "OrderListActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        findWidget();
        mTitleTv.setText("小麦铺订单");
        TextView pullTv = findViewById(R.id.common_title_function_tv);
        pullTv.setText("接单");
        pullTv.setVisibility(View.VISIBLE);
        pullTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smallShopPresenter.pullOrders();
            }
        });
        ListView listView = findViewById(R.id.simple_list_lv);
        listView.setEmptyView(findViewById(R.id.simple_list_empty_tv));
        listView.setAdapter(adapter);
        // The first order query is filtered by the bundle's manifestType and thirdPartyType
        // values, which the presenter reads. Usages are requested right after, and the rows redraw
        // as each result arrives.
        Bundle bundle = new Bundle();
        bundle.putInt("manifestType", 1);
        bundle.putInt("thirdPartyType", 4096);
        manifestPresenter.screenManifest(bundle);
        tableUsagePresenter.queryCurrentTableUsage();
    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismiss(loadingDialog);
        super.onDestroy();
    }

    @Override
    public void onManifestsLoaded(List<Manifest> manifests) {
        DialogUtils.dismiss(loadingDialog);
        orders.clear();
        orders.addAll(manifests);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onOperationResult(boolean success, String message) {
        DialogUtils.dismiss(loadingDialog);
        // On success both lists are queried again so shipped or cancelled orders and freed tables
        // show their new state; on failure only a toast appears.
        if (success) {
            manifestPresenter.queryAwaitPayManifest(true);
            tableUsagePresenter.queryCurrentTableUsage();
        } else {
            ToastUtils.show(this, message);
        }
    }

    @Override
    public void navigateToSale() {
    }

    @Override
    public void onTableUsagesLoaded(List<TableUsage> tableUsages) {
        usages.clear();
        usages.addAll(tableUsages);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTableUsageCommitResult(boolean success, String message, TableUsage usage) {
    }

    /**
     * 桌台已释放, 撤销的订单从本地删除
     */
    @Override
    public void onTableUsageDeleteResult(boolean success, String message, TableUsage usage) {
        // Once the delete finishes, onOperationResult dismisses the loading dialog. On failure the
        // chain stops here and the dialog is closed at once.
        if (success) {
            manifestPresenter.deleteManifest(cancelling.getId(), cancelling.getType());
        } else {
            DialogUtils.dismiss(loadingDialog);
            ToastUtils.show(this, "撤单失败:" + message);
        }
    }

    /**
     * A linear scan returns the first usage whose orderID equals the order's id, or null when the
     * order holds no table. order.getId() must not be null.
     */
    private TableUsage usageOf(Manifest order) {
        for (TableUsage usage : usages) {
            if (order.getId().equals(usage.orderID)) {
                return usage;
            }
        }
        return null;
    }

    private void showDeliverDialog(final Manifest order) {
        View view = View.inflate(this, R.layout.dialog_deliver_order, null);
        final Dialog dialog = new AlertDialog.Builder(this).setView(view).create();
        view.findViewById(R.id.deliver_order_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed fields are written onto the order before they are checked, so a
                // rejected attempt still leaves them on the object. Input of only spaces counts as
                // empty and keeps the dialog open.
                order.expressCompany = ((EditText) view.findViewById(R.id.deliver_company_et)).getText().toString().trim();
                order.expressNumber = ((EditText) view.findViewById(R.id.deliver_order_et)).getText().toString().trim();
                if (order.expressCompany.isEmpty() || order.expressNumber.isEmpty()) {
                    ToastUtils.show(mContext, "请填写快递公司和单号");
                    return;
                }
                dialog.dismiss();
                loadingDialog = LoadingDialogs.show(mContext, "加载中..");
                smallShopPresenter.deliverManifest(order);
            }
        });
        view.findViewById(R.id.deliver_cancel_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Manifest getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_shop_order, parent, false);
            }
            final Manifest order = orders.get(position);
            // The row text is the third-party order id, then the place, the final amount and the
            // state label. The place is region name plus table name when a usage with a table name
            // exists, e.g. region A and table 3 give A3; otherwise it is the consignee name.
            final TableUsage usage = usageOf(order);
            // Statuses 3, 4 and 8 get a label and any other status gets none; status 3 alone also
            // shows the ship button.
            String state = order.status == 3 ? "待发货" : order.status == 4 ? "待收货" : order.status == 8 ? "已完成" : "";
            ((TextView) convertView.findViewById(R.id.item_shop_order_tv)).setText(order.thirdPartOrderId + " "
                    + (usage == null || usage.tableName == null ? order.consigneeName : usage.regionName + usage.tableName) + " "
                    + MoneyFormatter.formatMoney(order.calculateFinalAmount()) + " " + state);
            View ship = convertView.findViewById(R.id.item_shop_order_ship_tv);
            ship.setVisibility(order.status == 3 ? View.VISIBLE : View.GONE);
            // Listeners are set again on every bind because convertView is recycled and would
            // otherwise keep the click target of an earlier order.
            ship.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeliverDialog(order);
                }
            });
            View cancel = convertView.findViewById(R.id.item_shop_order_cancel_tv);
            // Cancel is visible only when the order holds a table usage, which is why the click
            // below uses usage without a null check.
            cancel.setVisibility(usage == null ? View.GONE : View.VISIBLE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelling = order;
                    loadingDialog = LoadingDialogs.show(mContext, "正在撤单");
                    tableUsagePresenter.releaseTableRemote(usage.tableID, order);
                }
            });
            return convertView;
        }
    }
}
