/*
 * Shows the shop manager's home screen with today's purchase and shipment amounts, this month's
 * profit, a dashboard of today's collections and two action buttons. loadData asks the book-info,
 * main-info and member-config presenters for data. The results arrive through the view callbacks
 * this fragment implements, which write into the views found in onCreateView, so those callbacks
 * assume the view hierarchy already exists. The bookInfo field drives both the sale button's label
 * and where its click leads. memberConfig decides whether takeout users reach the order list.
 * onActivityCreated binds the manifest operation service, and its ready callback initialises
 * manifestOpPresenter, which both buttons use to start new manifests.
 */
package com.melvaren.app.ui.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.module.main.R;
import com.melvaren.app.presenter.IBookInfoPresenter;
import com.melvaren.app.presenter.IMainInfoPresenter;
import com.melvaren.app.presenter.IManifestOpPresenter;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.register.IMemberConfigPresenter;
import com.melvaren.app.ui.order.OrderListActivity;
import com.melvaren.app.ui.product.ChooseProductActivity;
import com.melvaren.app.ui.professional.UpgradeProfessionalActivity;
import com.melvaren.app.ui.table.OpenTableActivity;
import com.melvaren.app.util.DateFormats;
import com.melvaren.app.view.BookInfoView;
import com.melvaren.app.view.MainInfoView;
import com.melvaren.app.view.ManifestOpView;
import com.melvaren.app.view.ServiceView;
import com.melvaren.app.view.WareHouseView;
import com.melvaren.app.view.member.MemberConfigCallback;
import com.melvaren.app.widget.DashBoardView;
import com.melvaren.app.widget.permission.MMRTextView;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.bean.MMRMemberConfig;
import com.melvaren.useragent.AccountSession;

import java.util.Date;

/**
 * 描述：店长首页
 */
public class ShopManagerFragment extends BaseFragment implements View.OnClickListener, ServiceView, WareHouseView, ManifestOpView,
        BookInfoView, MemberConfigCallback, DashBoardView.DashBoardListener, MainInfoView {

    /**
     * The presenters are not assigned in this class, yet they are used without null checks, so
     * they must be set before loadData, onActivityCreated, a click or a release.
     */
    protected IMainInfoPresenter mainInfoPresenter;
    protected IServicePresenter servicePresenter;
    protected IManifestOpPresenter manifestOpPresenter;
    protected IMemberConfigPresenter memberConfigPresenter;
    protected IBookInfoPresenter bookInfoPresenter;

    private TextView todayPurchaseAmountTv;
    private MMRTextView thisMonthProfitTv;
    private TextView todayShipmentAmountTv;
    private DashBoardView dashBoardView;
    private TextView updateTimeTv;
    private Button purchaseButton;
    private Button saleButton;
    private TextView pendingTv;

    /**
     * Holds the latest member config whatever isSuccess said; while it is null or expired, the
     * purchase button in takeout mode opens the upgrade screen instead of the order list.
     */
    private MMRMemberConfig memberConfig;

    /**
     * Starts as a non-null placeholder so updateButtonTexts and onClick can read shopMode before
     * the real book info has loaded.
     */
    private BookInfo bookInfo = new BookInfo();

    @Override
    public String getTitle() {
        return "店长首页";
    }

    @Override
    public String getStatName() {
        return "店长首页";
    }

    @Override
    public void loadData() {
        // Book info, main info, manager info and member config are requested independently, so
        // their callbacks may arrive in any order.
        bookInfoPresenter.loadBookInfo();

        mainInfoPresenter.loadMainInfo(0);
        mainInfoPresenter.loadManagerInfo();

        memberConfigPresenter.startGetMemberConfig();
    }

    @Override
    public void onMemberConfigResult(boolean isSuccess, MMRMemberConfig result) {
        memberConfig = result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_manager, container, false);

        todayPurchaseAmountTv = (TextView) view.findViewById(R.id.main_today_purchase_amount_tv);
        thisMonthProfitTv = (MMRTextView) view.findViewById(R.id.main_this_month_profit_tv);
        todayShipmentAmountTv = (TextView) view.findViewById(R.id.main_today_shipment_amount_tv);
        dashBoardView = (DashBoardView) view.findViewById(R.id.dashBoardView);
        updateTimeTv = (TextView) view.findViewById(R.id.fragment_main_manage_update_time_tv);

        purchaseButton = (Button) view.findViewById(R.id.main_purchase_btn);
        saleButton = (Button) view.findViewById(R.id.main_sale_btn);

        pendingTv = (TextView) view.findViewById(R.id.main_pending_tv);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Labels the buttons from the current bookInfo, then attaches listeners, then binds the
        // service; until onManifestServiceReady runs, manifestOpPresenter has no service.
        hidePendingAndRefresh();
        bindClickListeners();
        servicePresenter.bindManifestOpService();
    }

    @Override
    public void releaseLoader() {
        // Only an attached loader is destroyed, so calling this again after the loader is gone
        // does not touch the presenter's loader a second time.
        if (isLoaderAttached()) {
            mainInfoPresenter.destroyLoader();
        }
        super.releaseLoader();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Labels are refreshed on every resume because the takeout preference read from
        // AppPreferences can change while another screen is showing.
        updateButtonTexts();
    }

    /**
     * 隐藏pendingTv,并刷新
     */
    private void hidePendingAndRefresh() {
        pendingTv.setVisibility(View.GONE);
        updateButtonTexts();
    }

    /**
     * 根据是否接单获取底部按钮对应的文字
     */
    private void updateButtonTexts() {
        // For example, with takeout on the left button reads "接单", and with shopMode 2 the right
        // button reads "开台".
        purchaseButton.setText(AppPreferences.isUseTakeout() ? "接单" : "采购");
        saleButton.setText(bookInfo.shopMode == 0 ? "点菜" : "开台");
    }


    @Override
    public void onBookInfoLoaded(BookInfo bookInfo) {
        this.bookInfo = bookInfo;
        updateButtonTexts();
        //设置点菜或开台
        if (null != bookInfo) {
            // Stores fast-food mode as true exactly when shopMode is 0, the same test that picks
            // the ordering path in onClick.
            AppPreferences.setFastFoodMode(bookInfo.shopMode == 0);
        }
    }

    private void bindClickListeners() {
        purchaseButton.setOnClickListener(this);
        saleButton.setOnClickListener(this);
    }

    @Override
    public void onDetach() {
        releaseLoader();
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.main_purchase_btn) {
            //开单
            if (manifestOpPresenter.startNewPurchase()) {
                if (AccountSession.hasPermission(1)) {
                    if (AppPreferences.isUseTakeout()) {
                        // endTime is compared with System.currentTimeMillis, so it is treated as
                        // epoch milliseconds; an end time equal to now already counts as expired.
                        if (memberConfig != null && memberConfig.endTime > System.currentTimeMillis()) {
                            OrderListActivity.start(activity);
                        } else {
                            UpgradeProfessionalActivity.start(activity);
                        }
                    } else {
                        ChooseProductActivity.start(activity);
                    }
                } else {
                    ToastUtils.show(activity, "你没有被授予该权限");
                }
            } else {
                ToastUtils.show(activity, "开单失败,请重试");
            }

        } else if (id == R.id.main_sale_btn) {
            // The sale path checks permission 2 first; in shopMode 0, a failed startNewShipment
            // silently does nothing, with no toast, unlike the purchase path.
            if (AccountSession.hasPermission(2)) {
                //销售：点菜
                if (bookInfo.shopMode == 0) {
                    if (manifestOpPresenter.startNewShipment()) {
                        ChooseProductActivity.start(activity, true, null);
                    }
                } else {
                    //开台
                    OpenTableActivity.start(activity);
                }
            } else {
                ToastUtils.show(activity, "你没有被授予该权限");
            }
        }
    }

    @Override
    public void onTodayPurchaseAmountLoaded(String todayPurchaseAmount) {
        todayPurchaseAmountTv.setText(todayPurchaseAmount);
    }

    @Override
    public void updateDashboard(int timeInSeconds, float sumCollectionToday) {
        dashBoardView.setTargetValue(sumCollectionToday);

        // timeInSeconds is in seconds since the epoch. The 1000L literal makes the multiply a
        // long, since an int times 1000 overflows beyond 2147483 seconds.
        String infoDate = DateFormats.formatDate(new Date(timeInSeconds * 1000L));
        // A zero timestamp shows today's date rather than the epoch start.
        String dateText = (timeInSeconds == 0) ? DateFormats.today() : infoDate;
        updateTimeTv.setText(dateText);
    }

    @Override
    public void onThisMonthProfitLoaded(String thisMonthProfit) {
        thisMonthProfitTv.setText(thisMonthProfit);
    }

    @Override
    public void onTodayShipmentAmountLoaded(String todayShipmentAmount) {
        todayShipmentAmountTv.setText(todayShipmentAmount);
    }

    @Override
    public void onManifestServiceReady(@NonNull ManifestOperateService service) {
        // Gives the bound service to the manifest presenter; startNewPurchase and startNewShipment
        // depend on this having happened.
        manifestOpPresenter.init(service);
    }

    /**
     * The book name, shop name and shipment-stats callbacks have no effect on this screen.
     */
    @Override
    public void onBookNameLoaded(boolean ready, String bookName) {

    }

    @Override
    public void onShopNameLoaded(String shopName) {

    }

    @Override
    public void onTodayShipmentStats(int shipType) {

    }

    @Override
    public void notifyHostActivity() {
        // 转交给宿主Activity处理
        FragmentActivity activity = getActivity();
        // The notification is forwarded only when the host activity implements
        // ShopManagerCallback; otherwise it is dropped.
        if (null != activity && activity instanceof ShopManagerCallback) {
            ((ShopManagerCallback) activity).notifyHostActivity();
        }
    }

    /**
     * Adds nothing to DashBoardListener; it marks the host activities that accept forwarded
     * dashboard notifications.
     */
    public interface ShopManagerCallback extends DashBoardView.DashBoardListener {

    }
}
