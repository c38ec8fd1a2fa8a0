/*
 * Shows the opened shop's QR code. Loading runs in a chain: onCreate shows a dialog and queries
 * all dining tables, onTablesLoaded stores them and requests shop info, and onShopLoaded either
 * draws one QR bitmap (feature off) or lists one entry per table through TableQrAdapter (feature
 * on). onShopNotOpened sends the user to the enable screen, and onShopLoadFailed shows a refresh
 * button that syncs and then reloads shop info. Saving and sharing capture the QR image view's
 * drawing cache and write it on a background task, with action 1 for save and 2 for share. The
 * batch-print menu item shows only with the feature on and passes qrContent and the tables to the
 * presenter.
 */
package com.melvaren.app.ui.shop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.helper.FeatureHelper;
import com.melvaren.app.presenter.smallshop.ISmallShopPresenter;
import com.melvaren.app.presenter.table.ITableQueryPresenter;
import com.melvaren.app.resources.common.R;
import com.melvaren.app.utils.DensityUtils;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.util.ImageLoader;
import com.melvaren.app.utils.QrCodeUtils;
import com.melvaren.app.view.smallshop.SkuDataView;
import com.melvaren.app.view.table.TableQueryView;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modcore.model.TableRegion;
import com.melvaren.lib.modcore.model.TableType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的小卖铺
 */

public class SmallShopQrActivity extends BaseActivity implements View.OnClickListener, SkuDataView, TableQueryView {

    private TextView shopNameTv;
    private ListView qrListView;
    private ImageView qrImage;
    private TextView failedTv;
    private TextView saveQrTv;
    private TextView refreshTv;
    private TextView shareTv;
    private Dialog loadingDialog;

    private String shopName;
    /**
     * Set only in the feature-on branch of onShopLoaded; while it is empty, batch print is
     * refused.
     */
    private String qrContent;

    /**
     * Keeps the same list instance for its whole life: onTablesLoaded replaces its contents, and
     * both the adapter and printing receive this list.
     */
    private List<DiningTable> tables = new ArrayList<>();

    protected ITableQueryPresenter tableQueryPresenter;
    protected ISmallShopPresenter shopPresenter;

    /**
     * Held so a running task is not started twice and can be cancelled in onDestroy.
     */
    private QrSaveTask qrTask;

    public static void start(Context context) {
        Intent intent = new Intent(context, SmallShopQrActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        shopNameTv = (TextView) findViewById(R.id.small_shop_name_tv);
        qrImage = (ImageView) findViewById(R.id.small_shop_qr_dw);
        failedTv = (TextView) findViewById(R.id.small_shop_failed_tv);
        saveQrTv = (TextView) findViewById(R.id.small_shop_save_qr_code_tv);
        refreshTv = (TextView) findViewById(R.id.small_shop_refresh_tv);
        shareTv = (TextView) findViewById(R.id.small_shop_share_tv);
        qrListView = (ListView) findViewById(R.id.small_shop_qr_code_lv);
    }

    @Override
    protected String getPageId() {
        return "小麦铺";
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("小麦铺");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.small_shop_save_qr_code_tv) {
            startQrTask(1);
        } else if (id == R.id.small_shop_share_tv) {
            // If a file for this shop name already exists it is shared directly; otherwise the
            // image is written first with action 2 and shared when the task ends.
            File shareFile = ImageLoader.getShareFile(getApplicationContext(), shopName);
            if (!shareFile.exists()) {
                startQrTask(2);
            } else {
                shareFile(shareFile);
            }
        } else if (id == R.id.small_shop_refresh_tv) {
            // The dialog is dismissed by whichever shop callback follows the getSmallShopInfo call
            // in onSyncSuccess.
            loadingDialog = LoadingDialogs.show(mContext, "正在加载");
            shopPresenter.syncData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_shop);
        findWidget();
        initWidget();
        setListener();
        // This dialog covers both the table query and the shop-info request; onTablesLoaded leaves
        // it open, and only the shop callbacks dismiss it.
        loadingDialog = LoadingDialogs.show(mContext, "正在加载");
        tableQueryPresenter.queryAllDiningTables();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_batch_print, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismiss(loadingDialog);
        if (qrTask != null) {
            // cancel(false) lets doInBackground run to the end, but AsyncTask then skips
            // onPostExecute, so no toast or share follows after the screen is gone.
            qrTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_batch_print) {
            if (TextUtils.isEmpty(qrContent)) {
                ToastUtils.show(mContext, "二维码信息错误");
                return true;
            }
            // A false result is reported to the user as having no connected printer.
            boolean isSuccess = shopPresenter.printTableQrCode(qrContent, tables);
            if (!isSuccess) {
                ToastUtils.show(mContext, "没有连接的打印机");
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after each invalidateOptionsMenu call in the shop callbacks, so the item
        // follows the current feature flag.
        if (!FeatureHelper.isSmallShopEnabled()) {
            menu.findItem(R.id.menu_batch_print).setVisible(false);
        } else {
            menu.findItem(R.id.menu_batch_print).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setListener() {
        super.setListener();
        saveQrTv.setOnClickListener(this);
        refreshTv.setOnClickListener(this);
        shareTv.setOnClickListener(this);

    }

    @Override
    public void onShopLoadFailed(String error) {
        DialogUtils.dismiss(loadingDialog);
        invalidateOptionsMenu();
        ToastUtils.show(mContext, error);

        // Failure state: a default image, the failure text and refresh button are shown, and the
        // QR list, save and share buttons are hidden.
        qrImage.setImageResource(R.drawable.default_store);

        failedTv.setVisibility(View.VISIBLE);
        refreshTv.setVisibility(View.VISIBLE);
        qrListView.setVisibility(View.GONE);
        saveQrTv.setVisibility(View.GONE);
        shareTv.setVisibility(View.GONE);
    }

    @Override
    public void onShopNotOpened(String message) {
        DialogUtils.dismiss(loadingDialog);
        ToastUtils.show(mContext, message);
        EnableSmallShopActivity.start(mContext);
        // Finishing keeps this screen off the back stack once the user has been sent to the enable
        // screen.
        finish();
    }

    @Override
    public void onShopLoaded(String qrCode, String shopName) {

        DialogUtils.dismiss(loadingDialog);
        invalidateOptionsMenu();

        failedTv.setVisibility(View.GONE);
        refreshTv.setVisibility(View.GONE);

        this.shopName = shopName;
        shopNameTv.setText(this.shopName);

        if (!FeatureHelper.isSmallShopEnabled()) {

            qrListView.setVisibility(View.GONE);
            shopNameTv.setVisibility(View.VISIBLE);
            qrImage.setVisibility(View.VISIBLE);
            saveQrTv.setVisibility(View.VISIBLE);
            shareTv.setVisibility(View.VISIBLE);
            // The same value is used for width and height, so the bitmap is square.
            int widthHeight = DensityUtils.dp2px(mContext, 200.0F);
            try {
                Bitmap qrBitmap = QrCodeUtils.createQrBitmap(qrCode, widthHeight, widthHeight);
                qrImage.setImageBitmap(qrBitmap);
            } catch (WriterException e) {
                ToastUtils.show(mContext, "二维码生成失败");
            }
            // Returning here leaves qrContent unset, so batch print stays refused in this mode.
            return;
        }

        // 按桌台列出二维码
        qrContent = qrCode;
        qrListView.setVisibility(View.VISIBLE);
        shopNameTv.setVisibility(View.GONE);
        qrImage.setVisibility(View.GONE);
        saveQrTv.setVisibility(View.GONE);
        shareTv.setVisibility(View.GONE);

        // With no tables only a toast is shown; any adapter set earlier stays on the list.
        if (tables.size() > 0) {
            TableQrAdapter adapter = new TableQrAdapter(this, qrCode, tables);
            qrListView.setAdapter(adapter);
        } else {
            ToastUtils.show(mContext, "暂无桌台，请添加桌台");
        }
    }

    @Override
    public void onTablesLoaded(List<DiningTable> tables) {
        // Clearing and refilling, rather than assigning, keeps the list instance shared with the
        // adapter and printing.
        this.tables.clear();
        this.tables.addAll(tables);

        shopPresenter.getSmallShopInfo();
    }

    @Override
    public void onSyncSuccess() {
        // Only shop info is reloaded after a sync; the table list from onCreate is kept.
        shopPresenter.getSmallShopInfo();
    }

    @Override
    public void onTableTypesLoaded(List<TableType> types) {

    }

    @Override
    public void onRegionsLoaded(List<TableRegion> regions) {

    }

    // action: 1 保存二维码, 2 分享二维码
    private void startQrTask(int action) {
        // Enabling the drawing cache lets getDrawingCache return the image as shown; it is
        // disabled again only after a save (action 1), not after a share.
        qrImage.setDrawingCacheEnabled(true);
        Bitmap bitmap = qrImage.getDrawingCache();
        // A new task starts only when none exists or the last is not running, so a tap during a
        // running save or share is ignored, though the bitmap is still captured.
        if (qrTask == null || qrTask.getStatus() != AsyncTask.Status.RUNNING) {
            qrTask = new QrSaveTask(bitmap, shopName, action);
            qrTask.execute();
        }
    }

    /**
     * A null file, passed when saving failed, ends in a toast. Otherwise a send intent carries a
     * file Uri, and it starts only if some activity can handle it.
     */
    private void shareFile(File file) {
        if (file == null) {
            ToastUtils.show(mContext, "图片错误");
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

            List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list != null && list.size() > 0) {
                startActivity(intent);
            } else {
                ToastUtils.show(mContext, "没有可分享的应用");
            }
        }
    }

    /**
     * Writes the captured bitmap off the UI thread; shopName and action are copied when the task
     * is built.
     */
    private class QrSaveTask extends AsyncTask<Void, Void, Boolean> {
        private Bitmap bitmap;
        private String shopName;
        private int action;

        QrSaveTask(Bitmap bitmap, String shopName, int action) {
            this.bitmap = bitmap;
            this.shopName = shopName;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reuses the activity's loadingDialog field, so onDestroy dismisses this dialog too.
            loadingDialog = LoadingDialogs.show(mContext, "正在处理");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return ImageLoader.saveBitmap(mContext, bitmap, shopName);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            DialogUtils.dismiss(loadingDialog);
            if (action == 1) {
                if (result) {
                    ToastUtils.show(mContext, "保存成功");
                } else {
                    ToastUtils.show(mContext, "保存失败");
                }
                qrImage.setDrawingCacheEnabled(false);
            } else if (action == 2) {
                // The file path is derived again from the activity's current shopName; a failed
                // write shares null, which shareFile turns into an error toast.
                File shareFile = result ? ImageLoader.getShareFile(getApplicationContext(), SmallShopQrActivity.this.shopName) : null;
                shareFile(shareFile);
            }

        }
    }
}
