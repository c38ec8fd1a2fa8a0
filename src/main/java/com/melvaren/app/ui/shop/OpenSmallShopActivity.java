/*
 * Collects a shop's name, business hours, province/city/district/street address, detailed address,
 * manager and phone, checks them, and asks the shop presenter to open the shop, moving to the QR
 * screen on success. Address data loads as a chain: onCreate requests level 1000, and each
 * non-empty result at levels 1000, 2000 and 3000 requests the next level for its first entry while
 * feeding the area picker; level 4000 results feed the street picker. With the small-shop feature
 * on, shopMode stays -1 until onBookInfoLoaded supplies it, and opening is refused meanwhile. The
 * loading dialog shown on submit is dismissed by the open success or error callback, or by
 * onDestroy.
 */
package com.melvaren.app.ui.shop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.helper.FeatureHelper;
import com.melvaren.app.presenter.IBookInfoPresenter;
import com.melvaren.app.presenter.smallshop.ISmallShopPresenter;
import com.melvaren.app.resources.common.R;
import com.melvaren.app.util.DateFormats;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.view.SmallShopView;
import com.melvaren.app.view.BookInfoView;
import com.melvaren.app.widget.AddressPicker;
import com.melvaren.app.widget.ButtonTouchListener;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.app.widget.StreetPicker;
import com.melvaren.app.widget.popup.KeywordPopup;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.BookInfo;
import com.melvaren.useragent.bean.AddressBean;
import com.melvaren.useragent.bean.OpenSmallShopParamBean;

import java.util.List;

/**
 * 开启小卖铺
 */

public class OpenSmallShopActivity extends BaseActivity implements View.OnClickListener,
        KeywordPopup.OnTimeSelectListener, AddressPicker.OnAddressSelectListener, StreetPicker.OnStreetSelectListener,
        SmallShopView, BookInfoView {

    private View rootView;
    private EditText shopNameEt;
    private TextView chooseTimeTv;
    private TextView chooseAreaTv;
    private TextView chooseStreetTv;
    private EditText detailEt;
    private EditText managerEt;
    private EditText phoneEt;
    private TextView openShopTv;

    private Dialog loadingDialog;
    private KeywordPopup timePicker;
    private AddressPicker areaPicker;
    private StreetPicker streetPicker;
    /**
     * startTime and endTime are set together in onTimeSelected; the form is rejected while either
     * is empty.
     */
    private String startTime;
    private String endTime;

    /**
     * Filled by onAreaSelected and onStreetSelected; all four must be non-null before opening, and
     * districtBean alone decides whether the street picker may open.
     */
    private AddressBean provinceBean;
    private AddressBean cityBean;
    private AddressBean districtBean;
    private AddressBean streetBean;
    /**
     * Sent with the open request: 0 when the feature is off, -1 until book info arrives when it is
     * on, then the loaded value.
     */
    private int shopMode;

    /**
     * Used for area lookups and the open request, and for loading book info; both must be non-null
     * by the time onCreate calls them.
     */
    protected ISmallShopPresenter shopPresenter;
    protected IBookInfoPresenter bookInfoPresenter;

    public static void start(Context context) {
        Intent intent = new Intent(context, OpenSmallShopActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void findWidget() {
        super.findWidget();
        rootView = findViewById(R.id.small_shop_root_view);
        shopNameEt = (EditText) findViewById(R.id.small_shop_name_et);
        chooseTimeTv = (TextView) findViewById(R.id.small_shop_choose_time_tv);
        chooseAreaTv = (TextView) findViewById(R.id.small_shop_choose_area_tv);
        chooseStreetTv = (TextView) findViewById(R.id.small_shop_choose_street_tv);
        detailEt = (EditText) findViewById(R.id.small_shop_detail_et);
        managerEt = (EditText) findViewById(R.id.small_shop_manager_et);
        phoneEt = (EditText) findViewById(R.id.small_shop_phone_et);
        openShopTv = (TextView) findViewById(R.id.open_small_shop_tv);
    }

    @Override
    protected String getPageId() {
        return "开通小卖铺";
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("开通小卖铺");

        openShopTv.setOnTouchListener(new ButtonTouchListener());

        // The time picker gets its listener through the constructor, while the area and street
        // pickers get theirs in setListener, which therefore must run after initWidget or it would
        // call methods on null pickers.
        timePicker = new KeywordPopup(mContext, this);
        areaPicker = new AddressPicker(mContext);
        streetPicker = new StreetPicker(mContext);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.small_shop_choose_time_tv) {
            timePicker.show(rootView);
        } else if (id == R.id.small_shop_choose_area_tv) {
            areaPicker.show(rootView);
        } else if (id == R.id.small_shop_choose_street_tv) {
            // Streets are offered only after a district has been chosen.
            if (districtBean == null) {
                ToastUtils.show(mContext, "请先选择省市区");
            } else {
                streetPicker.show(rootView);
            }
        } else if (id == R.id.open_small_shop_tv) {
            checkAndOpenShop();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_shop);
        findWidget();
        initWidget();
        setListener();

        // Starts the address chain at the top level with an empty parent id; this direct call
        // bypasses the empty-id check in onAreaRequest.
        shopPresenter.getAreaInfo(1000, "");

        // -1 is kept while the feature is on so checkAndOpenShop can tell that no mode has arrived
        // yet; with the feature off no book info is needed and 0 is used.
        if (FeatureHelper.isSmallShopEnabled()) {
            // -1 表示店铺模式尚未获取
            shopMode = -1;
            bookInfoPresenter.loadBookInfo();
        } else {
            shopMode = 0;
        }
    }

    @Override
    protected void onDestroy() {
        DialogUtils.dismiss(loadingDialog);
        super.onDestroy();
    }

    @Override
    protected void setListener() {
        super.setListener();

        chooseTimeTv.setOnClickListener(this);
        chooseAreaTv.setOnClickListener(this);
        chooseStreetTv.setOnClickListener(this);

        areaPicker.setOnAddressSelectListener(this);
        streetPicker.setOnStreetSelectListener(this);

        openShopTv.setOnClickListener(this);
    }

    /**
     * Fields are checked in a fixed order and the first failure shows one toast and stops, e.g. an
     * empty name plus missing hours reports only the name. Text fields are tested only for
     * emptiness, so a value of spaces passes.
     */
    private void checkAndOpenShop() {
        String name = shopNameEt.getText().toString();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.show(mContext, "请填写店铺名称");
            return;
        }

        if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
            ToastUtils.show(mContext, "请选择营业时间");
            return;
        }

        if (provinceBean == null || cityBean == null || districtBean == null || streetBean == null) {
            ToastUtils.show(mContext, "请设置地址信息");
            return;
        }

        String detail = detailEt.getText().toString();
        if (TextUtils.isEmpty(detail)) {
            ToastUtils.show(mContext, "请填写详细地址");
            return;
        }

        String managerName = managerEt.getText().toString();
        if (TextUtils.isEmpty(managerName)) {
            ToastUtils.show(mContext, "请填写负责人");
            return;
        }

        String phone = phoneEt.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.show(mContext, "请填写手机号");
            return;
        }

        // A mode still below zero means book info has not arrived; the load is retried and the
        // user must press again, so -1 is never sent.
        if (FeatureHelper.isSmallShopEnabled() && shopMode < 0) {
            ToastUtils.show(mContext, "未获取到店铺模式，请重试");
            bookInfoPresenter.loadBookInfo();
            return;
        }

        // Dismissed again in onOpenError or onOpenSuccess.
        loadingDialog = LoadingDialogs.show(mContext, "正在开通");

        // The four address beans are non-null here because of the check above.
        OpenSmallShopParamBean openSmallShopBean = new OpenSmallShopParamBean(name, startTime, endTime,
                provinceBean.id, provinceBean.name, cityBean.id, cityBean.name,
                districtBean.id, districtBean.name, streetBean.id, streetBean.name,
                detail, managerName, phone, shopMode);
        shopPresenter.openSmallShop(openSmallShopBean);
    }

    @Override
    public void onTimeSelected(int startMillis, int endMillis, int startHour,
                               int startMinute, int endHour, int endMinute) {
        // The picker gives milliseconds, which are divided by 1000 before formatting, e.g. 3600000
        // becomes 3600.
        startTime = DateFormats.format(startMillis / 1000);
        endTime = DateFormats.format(endMillis / 1000);
        chooseTimeTv.setText(startTime + "至" + endTime);
    }

    @Override
    public void onAreaRequest(int level, String id) {
        // An empty parent id sends no request.
        if (!TextUtils.isEmpty(id)) {
            shopPresenter.getAreaInfo(level, id);
        }
    }

    @Override
    public void onAreaLoaded(int level, List<AddressBean> list) {
        // Example: a level-1000 list [A, B] requests level 2000 for A.id, whose first entry then
        // requests level 3000, and so on down to 4000. An empty list at any level shows a failure
        // toast and ends the chain there; levels other than these four are ignored.
        if (list.size() > 0) {
            if (level == 1000) {
                shopPresenter.getAreaInfo(2000, list.get(0).id);
                areaPicker.setData(level, list);
            } else if (level == 2000) {
                shopPresenter.getAreaInfo(3000, list.get(0).id);
                areaPicker.setData(level, list);
            } else if (level == 3000) {
                shopPresenter.getAreaInfo(4000, list.get(0).id);
                areaPicker.setData(level, list);
            } else if (level == 4000) {
                streetPicker.setData(list);
            }

        } else {
            ToastUtils.show(mContext, "获取地址信息失败");
        }
    }

    @Override
    public void onBookInfoLoaded(BookInfo info) {
        // Replacing -1 here lets the next open attempt pass the mode check.
        shopMode = info.shopMode;
    }

    @Override
    public void onStreetSelected(AddressBean bean) {
        streetBean = bean;
        chooseStreetTv.setText(streetBean.name);
    }

    @Override
    public void onAreaSelected(AddressBean province, AddressBean city, AddressBean district) {
        // A street from a different district is cleared so it cannot be submitted with the new
        // area; on the first selection districtBean is null and the street is left as is.
        if (districtBean != null && !districtBean.id.equals(district.id)) {
            streetBean = null;
            chooseStreetTv.setText("");
        }

        provinceBean = province;
        cityBean = city;
        districtBean = district;

        // Names are joined with no separator.
        chooseAreaTv.setText(provinceBean.name + cityBean.name +districtBean.name);
    }

    @Override
    public void onOpenError(String message) {
        DialogUtils.dismiss(loadingDialog);
        ToastUtils.show(mContext, message);
    }

    @Override
    public void onOpenSuccess() {
        DialogUtils.dismiss(loadingDialog);
        ToastUtils.show(mContext, "开通成功");
        SmallShopQrActivity.start(mContext);
        finish();
    }

    /**
     * Shop status changes need no handling on this screen.
     */
    @Override
    public void onShopStatusChanged(boolean isOpen, String shopName) {

    }
}
