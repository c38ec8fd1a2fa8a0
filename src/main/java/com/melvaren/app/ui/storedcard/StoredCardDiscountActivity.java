package com.melvaren.app.ui.storedcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.catering.R;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.ui.pay.PayCashActivity;
import com.melvaren.app.view.ManifestOpView;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.ContactsService;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modservice.service.ManifestOperateService;
import com.melvaren.useragent.SessionManager;

/**
 * 储值卡: 储值会员的折扣; 按手机号给会员充值, 现金收款
 */
public class StoredCardDiscountActivity extends BaseActivity implements ManifestOpView, View.OnClickListener {

    protected IServicePresenter servicePresenter;

    private ManifestOperateService service;

    public static void start(Context context) {
        context.startActivity(new Intent(context, StoredCardDiscountActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stored_card);
        findWidget();
        setTitle("储值卡");
        findViewById(R.id.stored_card_discount_btn).setOnClickListener(this);
        findViewById(R.id.stored_card_recharge_btn).setOnClickListener(this);
        servicePresenter.bindManifestOpService();
    }

    @Override
    public void onManifestServiceReady(@NonNull ManifestOperateService service) {
        this.service = service;
    }

    private static double number(EditText editText) {
        try {
            return Double.parseDouble(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public void onClick(View v) {
        ContactsService contactsService = SessionManager.getInstance(this).getCurrentSession().getServiceManager()
                .getContactsService();
        if (v.getId() == R.id.stored_card_discount_btn) {
            double discount = number((EditText) findViewById(R.id.stored_card_discount_et));
            if (discount <= 0 || discount > 1) {
                ToastUtils.show(this, "折扣应在0到1之间");
            } else if (contactsService.setStoredCardDiscount(discount) == 0) {
                ToastUtils.show(this, "已保存");
            }
            return;
        }
        String phone = ((EditText) findViewById(R.id.stored_card_phone_et)).getText().toString().trim();
        double amount = number((EditText) findViewById(R.id.stored_card_amount_et));
        Contacts member = null;
        for (Contacts contacts : contactsService.getContacts()) {
            if (phone.equals(contacts.phone)) {
                member = contacts;
            }
        }
        if (member == null) {
            ToastUtils.show(this, "没有这个会员");
        } else if (amount <= 0) {
            ToastUtils.show(this, "请填写充值金额");
        } else if (service != null) {
            service.startContactsManifest(member, amount, 0);
            PayCashActivity.start(this);
        }
    }

    @Override
    protected String getPageId() {
        return "StoredCardDiscountActivity";
    }
}
