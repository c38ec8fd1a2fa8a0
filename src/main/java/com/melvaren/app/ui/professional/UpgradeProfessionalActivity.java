package com.melvaren.app.ui.professional;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvaren.app.base.BaseListActivity;
import com.melvaren.app.presenter.register.IMemberConfigPresenter;
import com.melvaren.app.util.DateFormats;
import com.melvaren.app.view.member.MemberConfigCallback;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.useragent.bean.MMRMemberConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 升级专业版: 开通状态取自会员配置. 专业版要向云端付款购买, 本机付不了款,
 * 点"开通"时重新查询购买记录, 没有就提示未完成购买
 */
public class UpgradeProfessionalActivity extends BaseListActivity implements MemberConfigCallback {

    protected IMemberConfigPresenter memberConfigPresenter;

    private MMRMemberConfig config;
    private boolean purchasing;

    public static void start(Context context) {
        context.startActivity(new Intent(context, UpgradeProfessionalActivity.class));
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("升级专业版");
        memberConfigPresenter.startGetMemberConfig();
    }

    private boolean isActive() {
        return config != null && config.endTime > System.currentTimeMillis();
    }

    @Override
    protected List<String> loadRows() {
        List<String> rows = new ArrayList<>();
        rows.add("专业版: " + (isActive() ? "有效期至" + DateFormats.formatDate(new Date(config.endTime)) : "未开通"));
        rows.add("专业版特权: 套餐、桌台、角色、小麦铺、接单、外卖绑定、卡券");
        rows.add(isActive() ? "续费" : "开通专业版");
        return rows;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 2) {
            purchasing = true;
            memberConfigPresenter.startGetMemberConfig();
        }
    }

    @Override
    public void onMemberConfigResult(boolean isSuccess, MMRMemberConfig config) {
        this.config = config;
        if (purchasing && !isActive()) {
            ToastUtils.show(this, "未完成购买, 专业版未开通");
        }
        purchasing = false;
        refresh();
    }

    @Override
    protected String getPageId() {
        return "UpgradeProfessionalActivity";
    }
}
