/*
 * Base class for manifest detail screens that show a vertical list of text lines under the title
 * bar. onCreate exits early when the intent lacks the manifest extra. Otherwise it sets the layout
 * and runs findWidget, initWidget and setListener in that order, so subclasses can read the extra
 * in initWidget. addManifestLines writes the shared header and item rows through addDetailLine.
 */
package com.melvaren.app.ui.manifest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.catering.R;
import com.melvaren.app.util.DateFormats;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * 描述：单据详情页的基类: 标题栏下一列详情行(mContentLl)
 */
public abstract class BaseDetailActivity extends BaseActivity {

    protected LinearLayout mContentLl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 没有单据(如直接打开页面)时关闭
        if (!getIntent().hasExtra("extra.manifest")) {
            ToastUtils.show(this, "单据不存在");
            finish();
            // Returning here skips setContentView and the widget setup, so no subclass initWidget
            // runs without a manifest.
            return;
        }
        setContentView(R.layout.activity_base_detail);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        mContentLl = findViewById(R.id.base_detail_content_ll);
    }

    protected void addDetailLine(String text) {
        // Inflated against mContentLl for its layout params but not attached; addView then appends
        // it, so lines appear in call order.
        TextView line = (TextView) LayoutInflater.from(this).inflate(R.layout.item_detail_line, mContentLl, false);
        line.setText(text);
        mContentLl.addView(line);
    }

    /**
     * 单号、日期、操作人, 然后每行明细的商品名和数量
     */
    protected void addManifestLines(Manifest manifest, String operatorLabel) {
        addDetailLine("单号: " + manifest.getId());
        // The long multiplier 1000L makes the seconds-to-milliseconds product long, so large
        // second counts cannot overflow int.
        addDetailLine("日期: " + DateFormats.formatDate(new Date(manifest.getDateInSecond() * 1000L)));
        // A null operator shows as an empty value after the label.
        addDetailLine(operatorLabel + ": " + (manifest.getOperator() == null ? "" : manifest.getOperator()));
        // Up to two decimals with trailing zeros dropped: 2.50 prints as 2.5, and 3.0 prints as 3.
        DecimalFormat format = new DecimalFormat("0.##");
        for (Manifest.ManifestTransaction transaction : manifest.getManifestTransactions()) {
            addDetailLine(transaction.getProductName() + "  " + format.format(transaction.getProductCount()));
        }
    }
}
