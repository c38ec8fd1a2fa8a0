/*
 * Records the current debt as credit owed by a contact found by phone number. The manifest
 * operation service is bound first, and only after onManifestServiceReady hands it to
 * creditPayPresenter do typing and the button reach the presenter. The presenter pushes the
 * operation type, debt and contact back through the show methods, and onSaveManifestFinished
 * closes the screen when a manifest comes back.
 */
package com.melvaren.app.ui.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.catering.R;
import com.melvaren.app.presenter.IServicePresenter;
import com.melvaren.app.presenter.pay.ICreditPayPresenter;
import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.app.view.ManifestOpView;
import com.melvaren.app.view.pay.CreditPayView;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.Contacts;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * 描述：赊账: 按手机号选往来单位(进货为供应商, 出货为客户), 欠款全额记为赊账
 */
public class CreditPayActivity extends BaseActivity implements CreditPayView, ManifestOpView {

    protected IServicePresenter servicePresenter;
    protected ICreditPayPresenter creditPayPresenter;

    private TextView infoTv;
    private EditText phoneEt;
    private TextView contactsTv;
    /**
     * Set only once the presenter holds the service; until then keystrokes and clicks are ignored,
     * so the presenter is never called before init.
     */
    private boolean ready;
    /**
     * Stays 0 until showCreditInfo sets it, so a search typed before then uses the category chosen
     * for type 0.
     */
    private int operationType;

    public static void start(Context context) {
        context.startActivity(new Intent(context, CreditPayActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_pay);
        findWidget();
        setTitle("赊账");
        infoTv = findViewById(R.id.credit_pay_info_tv);
        phoneEt = findViewById(R.id.credit_pay_phone_et);
        contactsTv = findViewById(R.id.credit_pay_contacts_tv);
        phoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (ready) {
                    // Every edit starts a search with the trimmed text; type 0 searches one
                    // contact category and every other type searches the other.
                    creditPayPresenter.searchContacts(s.toString().trim(), operationType == 0 ? "供应商" : "客户");
                }
            }
        });
        findViewById(R.id.credit_pay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ready) {
                    creditPayPresenter.payCredit();
                }
            }
        });
        servicePresenter.bindManifestOpService();
    }

    @Override
    public void onManifestServiceReady(@NonNull ManifestOperateService service) {
        creditPayPresenter.init(service);
        ready = true;
    }

    @Override
    public void showCreditInfo(int operationType, double debtAmount, Contacts contacts) {
        this.operationType = operationType;
        showDebtAmount(debtAmount);
        showContacts(contacts);
    }

    @Override
    public void showDebtAmount(double debtAmount) {
        infoTv.setText("赊账金额 ￥" + MoneyFormatter.formatMoney(debtAmount));
    }

    @Override
    public void showContacts(Contacts contacts) {
        // A contact with a null or empty uuid counts as not found, the same as null. Otherwise its
        // name and phone are shown, separated by a space.
        contactsTv.setText(contacts == null || TextUtils.isEmpty(contacts.getUuid()) ? "未找到往来单位"
                : contacts.name + " " + contacts.getPhone());
    }

    @Override
    public void showSelectContactsTip() {
        ToastUtils.show(this, "请先选择往来单位");
    }

    @Override
    public void showSavingTip() {
        ToastUtils.show(this, "正在保存, 请稍候");
    }

    @Override
    public void onSaveManifestFinished(Manifest manifest) {
        // A null manifest means saving failed; the screen stays open and the button still works.
        if (manifest != null) {
            ToastUtils.show(this, "赊账成功");
            finish();
        } else {
            ToastUtils.show(this, "保存失败");
        }
    }

    @Override
    protected String getPageId() {
        return "赊账";
    }
}
