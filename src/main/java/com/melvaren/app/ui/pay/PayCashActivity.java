/*
 * Takes cash for the current debt: the amount received is typed in, the presenter computes change,
 * and the button submits once enough cash is entered. The manifest operation service is bound
 * first, and input is ignored until onManifestServiceReady has given it to payCashPresenter.
 * showPayInfo stores the debt the button checks against, and onSaveManifestFinished either closes
 * the screen or shows the presenter's reason.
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
import com.melvaren.app.presenter.pay.IPayCashPresenter;
import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.app.view.ManifestOpView;
import com.melvaren.app.view.pay.PayCashView;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;
import com.melvaren.lib.modservice.service.ManifestOperateService;

/**
 * 描述：现金收款: 输入实收现金算找零, 不足应收时不收款
 */
public class PayCashActivity extends BaseActivity implements PayCashView, ManifestOpView {

    protected IServicePresenter servicePresenter;
    protected IPayCashPresenter payCashPresenter;

    private TextView infoTv;
    private EditText receivedEt;
    private TextView changeTv;
    private boolean ready;
    /**
     * Debt from the last showPayInfo call, 0 until then; only the local check in the button
     * handler reads it.
     */
    private double debtAmount;

    public static void start(Context context) {
        context.startActivity(new Intent(context, PayCashActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_cash);
        findWidget();
        setTitle("现金收款");
        infoTv = findViewById(R.id.pay_cash_info_tv);
        receivedEt = findViewById(R.id.pay_cash_received_et);
        changeTv = findViewById(R.id.pay_cash_change_tv);
        receivedEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (ready) {
                    // Change is recomputed on every edit, and the presenter answers through
                    // showChange.
                    payCashPresenter.calculateChange(getReceived());
                }
            }
        });
        findViewById(R.id.pay_cash_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ready) {
                    return;
                }
                // Half a cent of tolerance absorbs double rounding. With a debt of 10.00, 9.996
                // passes because 10.001 is not below 10, while 9.99 fails because 9.995 is.
                if (getReceived() + 0.005 < debtAmount) {
                    ToastUtils.show(mContext, "实收现金不足");
                } else {
                    payCashPresenter.payCash();
                }
            }
        });
        servicePresenter.bindManifestOpService();
    }

    private double getReceived() {
        String text = receivedEt.getText().toString().trim();
        // Empty text and a lone dot both read as 0, so a cleared field or a decimal just started
        // does not fail to parse; 12. parses as 12.
        return TextUtils.isEmpty(text) || ".".equals(text) ? 0 : Double.parseDouble(text);
    }

    @Override
    public void onManifestServiceReady(@NonNull ManifestOperateService service) {
        payCashPresenter.init(service);
        ready = true;
    }

    @Override
    public void showPayInfo(int operationType, double debtAmount) {
        this.debtAmount = debtAmount;
        // Type 0 is labelled as an amount to pay and every other type as an amount to receive.
        infoTv.setText((operationType == 0 ? "应付 ￥" : "应收 ￥") + MoneyFormatter.formatMoney(debtAmount));
    }

    @Override
    public void showChange(double change) {
        // A negative change is a shortfall shown as a positive amount: -2.5 displays as 2.5 still
        // owed.
        changeTv.setText(change < 0 ? "还差 ￥" + MoneyFormatter.formatMoney(-change)
                : "找零 ￥" + MoneyFormatter.formatMoney(change));
    }

    @Override
    public void showSavingTip() {
        ToastUtils.show(this, "正在保存, 请稍候");
    }

    @Override
    public void onSaveManifestFinished(Manifest manifest, String resultDesc) {
        if (manifest != null) {
            ToastUtils.show(this, "收款成功");
            finish();
        } else {
            // On failure the presenter's description is shown and the screen stays open.
            ToastUtils.show(this, resultDesc);
        }
    }

    @Override
    protected String getPageId() {
        return "现金收款";
    }
}
