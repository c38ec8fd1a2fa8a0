/*
 * Shows a manufacturing manifest handed over in the intent: header lines for id, date and
 * operator, then its transactions in a ListView with the remark as a footer. A missing manifest or
 * an empty id gives a toast and ends the activity before any widget is set up. initWidget asks the
 * detail presenter to load SKU details for the transactions, and refreshTransactions rebinds the
 * adapter afterwards; the other callbacks do nothing here.
 */
package com.melvaren.app.ui.manifest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.module.res.R;
import com.melvaren.app.presenter.IManifestDetailPresenter;
import com.melvaren.app.ui.manifest.adapter.ManufacturingTransactionAdapter;
import com.melvaren.app.util.DateFormats;
import com.melvaren.app.view.ManifestDetailView;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modcore.model.Manifest;

import java.util.Arrays;
import java.util.Date;

/**
 * 生产单详情
 *
 */

public class ManufacturingDetailActivity extends BaseActivity implements ManifestDetailView {


    private TextView idTv, dateTv, operatorTv;

    private Manifest manifest;

    private ListView transactionListView;
    private ManufacturingTransactionAdapter transactionAdapter;

    /**
     * Dereferenced in initWidget without a check, so it must be set by then.
     */
    protected IManifestDetailPresenter detailPresenter;

    /**
     * start the activity
     */
    public static void start(Context context, Manifest manifest) {
        Intent intent = new Intent(context, ManufacturingDetailActivity.class);
        intent.putExtra("manifest", manifest);
        context.startActivity(intent);
    }

    @Override
    protected String getPageId() {
        return "ManufacturingDetailActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manufacturing);

        manifest = getIntent().getParcelableExtra("manifest");
        // The return matters: without it, findWidget and initWidget would run on a null or id-less
        // manifest during finishing.
        if (manifest == null || TextUtils.isEmpty(manifest.getId())) {
            ToastUtils.show(mContext, "货单数据错误");
            finish();
            return;
        }

        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        idTv = (TextView) findViewById(R.id.manufacturing_id_tv);
        dateTv = (TextView) findViewById(R.id.manufacturing_date_tv);
        operatorTv = (TextView) findViewById(R.id.manufacturing_operator_tv);
        transactionListView = (ListView) findViewById(R.id.manufacturing_transaction_lv);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        mTitleTv.setText("生产单详情");
        idTv.setText(String.format("单号: %s", manifest.getId()));
        // The operate time is in seconds and is scaled to milliseconds for Date; 1000L keeps the
        // product in long arithmetic, e.g. 1,500 s becomes 1,500,000 ms.
        String dateString = DateFormats.formatDate(new Date(manifest.getOperateTime() * 1000L));
        dateTv.setText(String.format("日期: %s", dateString));
        operatorTv.setText(String.format("操作人: %s", manifest.getOperator()));

        transactionAdapter = new ManufacturingTransactionAdapter(mContext,
                Arrays.asList(manifest.manifestTransactions));
        transactionListView.setAdapter(transactionAdapter);

        // The remark footer is built in code, with equal padding on all four sides taken from a
        // dimension resource.
        TextView remarkTv = new TextView(mContext);
        int padding = (int) mContext.getResources().getDimension(R.dimen.padding_middle_large);
        remarkTv.setPadding(padding, padding, padding, padding);
        remarkTv.setText(String.format("备注: %s", manifest.getManifestRemark()));
        transactionListView.addFooterView(remarkTv);

        // The presenter loads SKU details for the same transactions the adapter shows, then calls
        // refreshTransactions.
        detailPresenter.loadDetailSku(Arrays.asList(manifest.getManifestTransactions()));
    }

    @Override
    public void onManifestIdError() {
        // do nothing
    }

    @Override
    public void onBookInfoLoaded(BookInfo bookInfo) {
        // do nothing
    }

    @Override
    public void onManifestLoaded(Manifest manifest) {
        // do nothing
    }

    @Override
    public void refreshTransactions() {
        // A new list view of the same array is handed to the adapter, so changes the presenter
        // made to the transaction objects show up after the redraw.
        transactionAdapter.setTransactions(Arrays.asList(manifest.manifestTransactions));
        transactionAdapter.notifyDataSetChanged();
    }

    @Override
    public void print() {
        // do nothing
    }
}
