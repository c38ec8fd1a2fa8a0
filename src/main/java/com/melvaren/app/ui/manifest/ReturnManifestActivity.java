/*
 * Lets the user return part of a manifest. initWidget adds one row per transaction with a count
 * field, collected in countEts in the same order. The title bar's function button triggers
 * onClick, which checks every count, builds the returned rows and the refund amount, and calls
 * partReturnManifest on a pool thread. On success it notifies the manifests content URI and closes
 * the page.
 */
package com.melvaren.app.ui.manifest;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.catering.R;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.useragent.SessionManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述：部分退货: 每行填退货数量(不超过原数量), 按原价退款
 */
public class ReturnManifestActivity extends BaseDetailActivity implements View.OnClickListener {

    private Manifest manifest;
    /**
     * Index i holds the count field for transaction i; onClick relies on this order when it reads
     * the fields back.
     */
    private final List<EditText> countEts = new ArrayList<>();

    public static void start(Context context, Manifest manifest) {
        Intent intent = new Intent(context, ReturnManifestActivity.class);
        intent.putExtra("extra.manifest", manifest);
        context.startActivity(intent);
    }

    @Override
    protected String getPageId() {
        return "部分退货";
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("部分退货");
        manifest = getIntent().getParcelableExtra("extra.manifest");
        addDetailLine("单号: " + manifest.getId());
        DecimalFormat format = new DecimalFormat("0.##");
        LayoutInflater inflater = LayoutInflater.from(this);
        for (Manifest.ManifestTransaction transaction : manifest.getManifestTransactions()) {
            // One row per transaction, labelled with name, original count and unit price, e.g.
            // "Rice  3 x 2.5".
            View row = inflater.inflate(R.layout.item_return_transaction, mContentLl, false);
            ((TextView) row.findViewById(R.id.return_name_tv)).setText(transaction.getProductName() + "  "
                    + format.format(transaction.getProductCount()) + " x " + format.format(transaction.getProductPrice()));
            countEts.add((EditText) row.findViewById(R.id.return_count_et));
            mContentLl.addView(row);
        }
        TextView functionTv = findViewById(R.id.common_title_function_tv);
        functionTv.setText("退货");
        functionTv.setVisibility(View.VISIBLE);
        functionTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        List<Manifest.ManifestTransaction> returns = new ArrayList<>();
        double amount = 0;
        Manifest.ManifestTransaction[] transactions = manifest.getManifestTransactions();
        for (int i = 0; i < transactions.length; i++) {
            double count;
            try {
                // A blank or non-numeric field throws NumberFormatException here and counts as 0,
                // so that row is not returned.
                count = Double.parseDouble(countEts.get(i).getText().toString().trim());
            } catch (NumberFormatException e) {
                count = 0;
            }
            // One bad row rejects the whole return before anything is sent, e.g. entering 4 for a
            // row whose count is 3.
            if (count < 0 || count > transactions[i].getProductCount()) {
                ToastUtils.show(this, "退货数量不能超过原数量");
                return;
            }
            if (count > 0) {
                // The returned count is set on row i taken from manifest.clone(), not on the row
                // held by manifest itself.
                Manifest.ManifestTransaction transaction = manifest.clone().getManifestTransactions()[i];
                transaction.setProductCount(count);
                returns.add(transaction);
                // The refund adds count × price × discount: 2 returned at 10.0 with discount 0.8
                // adds 16.0.
                amount += count * transaction.getProductPrice() * transaction.getProductDiscount();
            }
        }
        // When every field is zero or blank, nothing is sent and the user is asked to fill in
        // counts.
        if (returns.isEmpty()) {
            ToastUtils.show(this, "请填写退货数量");
            return;
        }
        // Final copies so the pool-thread Runnable can use them.
        final Manifest.ManifestTransaction[] returnTransactions = returns.toArray(new Manifest.ManifestTransaction[0]);
        final double returnAmount = amount;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The time argument is the current time in seconds.
                final int result = SessionManager.getInstance(ReturnManifestActivity.this).getCurrentSession().getServiceManager()
                        .getManifestService().partReturnManifest(manifest.getType(), manifest.getId(), null,
                                System.currentTimeMillis() / 1000, returnTransactions, returnAmount, manifest.getOperatorId(), "");
                if (result == 0) {
                    // Observers of the manifests URI are notified only when the call returns 0.
                    getContentResolver().notifyChange(ManifestNotifier.Manifests.getUri(getPackageName()), null);
                }
                // The toast and finish run on the UI thread. -22 gets its own message, and any
                // other nonzero result gets the general failure message.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == 0) {
                            ToastUtils.show(ReturnManifestActivity.this, "退货成功");
                            finish();
                        } else {
                            ToastUtils.show(ReturnManifestActivity.this, result == -22 ? "此单不支持部分退操作" : "退单失败");
                        }
                    }
                });
            }
        });
    }
}
