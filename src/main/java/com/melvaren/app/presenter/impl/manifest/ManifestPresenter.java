/*
 * Turns a filter Bundle into a ManifestCondition, runs the manifest query on AsyncTask's thread
 * pool, and delivers the list on the main looper through post, which skips delivery once the view
 * is gone. lastBundle, limit, lastCount and includeAwaitPay are shared state set by
 * screenManifest, so loadMoreManifest and queryAwaitPayManifest do nothing until it has run.
 * Deletion also runs in the background, while returns go through ManifestOperateService and come
 * back as a local broadcast.
 */
package com.melvaren.app.presenter.impl.manifest;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.IManifestPresenter;
import com.melvaren.app.view.manifest.ManifestView;
import com.melvaren.lib.modcore.ManifestService;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modcore.model.ManifestCondition;
import com.melvaren.lib.modservice.provider.ManifestNotifier;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.SessionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 描述：单据列表. 查询在后台线程进行, 结果在主线程送回; 每页20张, 加载更多时送回累计的全部单据
 */
public class ManifestPresenter extends BasePresenter implements IManifestPresenter {

    private static final int PAGE_SIZE = 20;

    /**
     * 类型位码: 1 全部货单, 2 进货单, 4 出货单, 8 进货退单, 16 出货退单, 32 全部仓单, 64 盘点单, 128 移库单,
     * 256 生产单, 512 拆装单, 1024 拼装单; 对应的单据类型
     */
    private static final int[] TYPE_CODES = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024};
    private static final int[][] TYPES = {{0, 1}, {0}, {1}, {0}, {1}, {6, 7, 8, 9, 23}, {8}, {6}, {23}, {7}, {9}};

    /**
     * 收款方式位码(1 不限)对应的收款名称
     */
    private static final int[] PAY_CODES = {2, 4, 8, 16, 32};
    private static final String[] PAY_NAMES = {"现金", "微信", "支付宝", "银联", "储值卡"};

    private ManifestView mView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Bundle lastBundle;
    /**
     * limit grows by PAGE_SIZE per page, and each query asks for all rows up to it. lastCount,
     * written on the main thread, is the size of the last delivered list.
     */
    private int limit = PAGE_SIZE;
    private int lastCount;
    private boolean includeAwaitPay = true;

    public ManifestPresenter(@NonNull ManifestView view) {
        super(view);
        mView = view;
    }

    private ManifestService service() {
        return SessionManager.getInstance(mContext).getCurrentSession().getServiceManager().getManifestService();
    }

    private void post(Runnable result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mView != null) {
                    result.run();
                }
            }
        });
    }

    @Override
    public void screenManifest(Bundle bundle) {
        // A null Bundle becomes an empty one, so toCondition falls back to every default.
        lastBundle = bundle == null ? new Bundle() : bundle;
        limit = PAGE_SIZE;
        query();
    }

    @Override
    public void queryAwaitPayManifest(boolean include) {
        includeAwaitPay = include;
        if (lastBundle != null) {
            query();
        }
    }

    @Override
    public boolean loadMoreManifest() {
        // More is loaded only when the last result filled the whole limit. With limit 20 and 20
        // rows, limit becomes 40 and the query reruns; if that returns 33, then 33 < 40 and the
        // next call returns false.
        if (lastBundle == null || lastCount < limit) {
            return false;
        }
        limit += PAGE_SIZE;
        query();
        return true;
    }

    private void query() {
        final ManifestCondition condition = toCondition(lastBundle);
        condition.limit = limit;
        // The flag and condition are captured before the task starts, so a later toggle or screen
        // change doesn't alter a query already running.
        final boolean awaitPay = includeAwaitPay;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final List<Manifest> manifests = service().queryManifests(condition);
                if (!awaitPay) {
                    for (Iterator<Manifest> it = manifests.iterator(); it.hasNext(); ) {
                        Manifest manifest = it.next();
                        // Removes manifests whose pay method is the literal "下单" and that are not
                        // yet paid; paid ones stay in the list.
                        if ("下单".equals(manifest.getManifestPayMethod()) && !manifest.hasManifestPayed) {
                            it.remove();
                        }
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        lastCount = manifests.size();
                        mView.onManifestsLoaded(manifests);
                    }
                });
            }
        });
    }

    private static ManifestCondition toCondition(Bundle bundle) {
        ManifestCondition condition = new ManifestCondition();
        int typeCode = bundle.getInt("manifestType", 0);
        // There is no break, but the codes are distinct, so at most one index matches. An
        // unmatched code, including the default 0, leaves manifestTypes unset. Codes 8 and 16 also
        // set returnedOnly, since they share types 0 and 1 with codes 2 and 4.
        for (int i = 0; i < TYPE_CODES.length; i++) {
            if (typeCode == TYPE_CODES[i]) {
                condition.manifestTypes = TYPES[i];
                condition.returnedOnly = typeCode == 8 || typeCode == 16;
            }
        }
        // 4096 filters to third-party type 1, and 16384 sets no third-party filter. Any other
        // value, including the default 8192, filters to type 0.
        int thirdParty = bundle.getInt("thirdPartyType", 8192);
        if (thirdParty == 4096) {
            condition.thirdPartTypes = new int[]{1};
        } else if (thirdParty != 16384) {
            condition.thirdPartTypes = new int[]{0};
        }
        int status = bundle.getInt("orderStatus", 0);
        // Status 2 is sent as order status 3, and 4 and 8 pass through unchanged. Any other value,
        // including the default 0, sets no status filter.
        if (status == 2) {
            condition.orderStatuses = new int[]{3};
        } else if (status == 4 || status == 8) {
            condition.orderStatuses = new int[]{status};
        }
        condition.beginTime = toSeconds(bundle.getString("beginDate"), bundle.getString("beginTime"), "00:00");
        condition.endTime = toSeconds(bundle.getString("endDate"), bundle.getString("endTime"), "23:59");
        // toSeconds resolves to the start of a minute, so adding 59 makes the end bound cover that
        // whole minute: an end time of 23:59 reaches its second 59. A 0 end time means no bound
        // and stays 0.
        if (condition.endTime > 0) {
            condition.endTime += 59;
        }
        condition.minAmount = bundle.getString("minAmount");
        condition.maxAmount = bundle.getString("maxAmount");
        // payWay is a bit set: 6 has bits 2 and 4 and gives the first two names. The default 1
        // matches no PAY_CODES bit and leaves payNames empty.
        int payWay = bundle.getInt("payWay", 1);
        List<String> payNames = new ArrayList<>();
        for (int i = 0; i < PAY_CODES.length; i++) {
            if ((payWay & PAY_CODES[i]) != 0) {
                payNames.add(PAY_NAMES[i]);
            }
        }
        condition.payNames = payNames.toArray(new String[0]);
        condition.credit = bundle.getInt("credit", 1);
        condition.keyword = bundle.getString("searchString");
        return condition;
    }

    /**
     * 日期(yyyy-MM-dd)加时刻(HH:mm)的秒数; 没有日期时为0(不限)
     */
    private static long toSeconds(String date, String time, String defaultTime) {
        if (TextUtils.isEmpty(date)) {
            return 0;
        }
        try {
            // A missing time falls back to the given default, 00:00 for the start and 23:59 for
            // the end. The text is parsed in the device's default time zone, and the milliseconds
            // are divided down to seconds.
            String text = date + " " + (TextUtils.isEmpty(time) ? defaultTime : time);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(text).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    @Override
    public boolean isManifestCanBeDeleted(String manifestId, int manifestType) {
        return service().canDeleteManifest(manifestId, manifestType);
    }

    /**
     * 整单退单, 经ManifestOperateService: 线上收的款先退回; 结果由广播action.returnManifest送回
     */
    @Override
    public void returnManifest(final Manifest manifest, String remark) {
        ManifestOperateService.startReturnManifest(mContext, manifest, "");
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.returnManifest"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        if (mView != null) {
            // A missing result extra counts as failure.
            mView.onOperationResult(intent.getBooleanExtra("extra.result", false), intent.getStringExtra("extra.resultDesc"));
        }
    }

    @Override
    public void deleteManifest(final String manifestId, int manifestType) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The delete URI carries the manifest id, and success means exactly one row was
                // removed; 0 rows or more than one are reported with the fixed failure text.
                final int rows = mContext.getContentResolver().delete(
                        ManifestNotifier.ManifestTable.getDeleteUri(mContext.getPackageName(), manifestId), null, null);
                post(new Runnable() {
                    @Override
                    public void run() {
                        mView.onOperationResult(rows == 1, "删除失败");
                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }
}
