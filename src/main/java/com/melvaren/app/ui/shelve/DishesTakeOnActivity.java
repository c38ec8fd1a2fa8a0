package com.melvaren.app.ui.shelve;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.app.base.BaseListActivity;
import com.melvaren.app.catering.R;
import com.melvaren.app.presenter.takeout.IDishPresenter;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.app.view.takeout.IDishView;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.Cuisine;
import com.melvaren.lib.modcore.model.ProductItem;
import com.melvaren.useragent.bean.takeout.DishesBean;
import com.melvaren.useragent.bean.takeout.SkuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 菜品在外卖平台(1、2)上架: 列出菜品(多规格时为各规格, 勾选要上架的), 表头为平台上的该菜品
 */
public class DishesTakeOnActivity extends BaseListActivity implements IDishView {

    private static final String[] PLATFORMS = {"", "美团", "饿了么"};

    private IDishPresenter dishPresenter;
    private Cuisine cuisine;
    private int platform;
    private TextView headerTv;
    private Dialog progressDialog;

    public static void start(Context context, Cuisine cuisine, int platformIndex) {
        Intent intent = new Intent(context, DishesTakeOnActivity.class);
        intent.putExtra("extra.cuisine", cuisine);
        intent.putExtra("extra.platform", platformIndex);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        cuisine = getIntent().getParcelableExtra("extra.cuisine");
        platform = getIntent().getIntExtra("extra.platform", 1);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getPageId() {
        return "DishesTakeOnActivity";
    }

    @Override
    protected int getRowLayout() {
        return android.R.layout.simple_list_item_multiple_choice;
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("上架到" + PLATFORMS[platform]);
        TextView functionTv = findViewById(R.id.common_title_function_tv);
        functionTv.setText("上架");
        functionTv.setVisibility(View.VISIBLE);
        functionTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                putOn();
            }
        });
        headerTv = new TextView(this);
        headerTv.setPadding(24, 24, 24, 24);
        listView.addHeaderView(headerTv, null, false);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        if (cuisine == null) {
            // 没有菜品(如直接打开页面)时关闭
            ToastUtils.show(this, "菜品不存在");
            finish();
            return;
        }
        String dishId = cuisine.takeout.getBindID(platform);
        if (TextUtils.isEmpty(dishId)) {
            headerTv.setText("未填写菜品的" + PLATFORMS[platform] + "编号");
        } else {
            headerTv.setText("查询" + PLATFORMS[platform] + "上的菜品...");
            dishPresenter.queryDishes(platform, Collections.singletonList(dishId));
        }
    }

    @Override
    protected void refresh() {
        super.refresh();
        for (int i = 0; i < adapter.getCount(); i++) {
            listView.setItemChecked(i + listView.getHeaderViewsCount(), true);
        }
    }

    @Override
    protected List<String> loadRows() {
        List<String> rows = new ArrayList<>();
        if (cuisine == null) {
            return rows;
        } else if (cuisine.isSKUHidden) {
            rows.add(cuisine.name + "  ￥" + MoneyFormatter.formatMoney(cuisine.sellPrice));
        } else {
            for (ProductItem item : cuisine.productItems) {
                rows.add(item.skuName + "  ￥" + MoneyFormatter.formatMoney(item.itemPrice));
            }
        }
        return rows;
    }

    private void putOn() {
        List<SkuItem> skus = new ArrayList<>();
        for (int i = 0; !cuisine.isSKUHidden && i < cuisine.productItems.length; i++) {
            if (listView.isItemChecked(i + listView.getHeaderViewsCount())) {
                String skuId = cuisine.productItems[i].takeout.getBindID(platform);
                skus.add(new SkuItem(skuId == null ? "" : skuId));
            }
        }
        progressDialog = LoadingDialogs.show(mContext, "上架中...");
        dishPresenter.putOn(new ArrayList<>(Collections.singletonList(cuisine)), platform, skus);
    }

    @Override
    public void onDishUpdated(Boolean success) {
        DialogUtils.dismiss(progressDialog);
        if (success) {
            ToastUtils.show(mContext, "上架成功");
            finish();
        } else {
            ToastUtils.show(mContext, "上架失败");
        }
    }

    @Override
    public void onDishesLoaded(List<DishesBean> dishesBeanList) {
        if (dishesBeanList == null) {
            headerTv.setText("查询" + PLATFORMS[platform] + "上的菜品失败");
        } else if (dishesBeanList.isEmpty()) {
            headerTv.setText(PLATFORMS[platform] + "上没有该菜品");
        } else {
            DishesBean dish = dishesBeanList.get(0);
            headerTv.setText(PLATFORMS[platform] + "上: " + dish.name + "  ￥" + MoneyFormatter.formatMoney(dish.price));
        }
    }
}
