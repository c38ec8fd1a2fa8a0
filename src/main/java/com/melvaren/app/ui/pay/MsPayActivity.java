/*
 * Collects the current debt by showing a payment QR code or by a customer's auth code, both
 * handled by msPayPresenter. One listener serves all four buttons and branches on view id. The
 * scan and already-paid buttons reuse the trade type picked by the last QR button. The presenter
 * answers through showLoading, onQrCodeResult, onPayResult and finally onSaveManifestFinished,
 * which closes the screen. Leaving by back stops the result query first.
 */
package com.melvaren.app.ui.pay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.catering.R;
import com.melvaren.app.presenter.pay.IMsPayPresenter;
import com.melvaren.app.util.DialogUtils;
import com.melvaren.app.util.MoneyFormatter;
import com.melvaren.app.view.pay.MsPayView;
import com.melvaren.app.widget.LoadingDialogs;
import com.melvaren.lib.common.util.ToastUtils;
import com.melvaren.lib.modcore.model.Manifest;

/**
 * 描述：扫码收款: 出示收款码(1 微信, 2 支付宝)或扫顾客的付款码; 付款结果由收款服务送回
 */
public class MsPayActivity extends BaseActivity implements MsPayView {

    protected IMsPayPresenter msPayPresenter;

    private TextView debtTv;
    private TextView qrTv;
    private EditText authEt;
    private TextView resultTv;
    private Dialog loadingDialog;
    /**
     * Starts at 1, so scanning or confirming before any QR button is pressed uses type 1; only the
     * QR buttons change it.
     */
    private int tradeType = 1;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MsPayActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ms_pay);
        findWidget();
        setTitle("扫码收款");
        debtTv = findViewById(R.id.ms_pay_debt_tv);
        qrTv = findViewById(R.id.ms_pay_qr_tv);
        authEt = findViewById(R.id.ms_pay_auth_et);
        resultTv = findViewById(R.id.ms_pay_result_tv);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.ms_pay_wx_qr_btn || id == R.id.ms_pay_ali_qr_btn) {
                    tradeType = id == R.id.ms_pay_wx_qr_btn ? 1 : 2;
                    msPayPresenter.qrCodePay(tradeType);
                } else if (id == R.id.ms_pay_scan_btn) {
                    // An empty trimmed auth code never reaches the presenter; a toast is shown
                    // instead.
                    String authNo = authEt.getText().toString().trim();
                    if (TextUtils.isEmpty(authNo)) {
                        ToastUtils.show(mContext, "请扫顾客的付款码");
                    } else {
                        msPayPresenter.scanCodePay(tradeType, authNo);
                    }
                } else if (id == R.id.ms_pay_already_btn) {
                    msPayPresenter.payAlready(tradeType);
                }
            }
        };
        findViewById(R.id.ms_pay_wx_qr_btn).setOnClickListener(listener);
        findViewById(R.id.ms_pay_ali_qr_btn).setOnClickListener(listener);
        findViewById(R.id.ms_pay_scan_btn).setOnClickListener(listener);
        findViewById(R.id.ms_pay_already_btn).setOnClickListener(listener);
        msPayPresenter.init();
    }

    @Override
    public void showDebtAmount(double debtAmount) {
        debtTv.setText("应收 ￥" + MoneyFormatter.formatMoney(debtAmount));
    }

    @Override
    public void showLoading() {
        // Any dialog already showing is dismissed first, so repeated loading calls leave a single
        // dialog and the field always points at the visible one.
        DialogUtils.dismiss(loadingDialog);
        loadingDialog = LoadingDialogs.show(this);
    }

    @Override
    public void onQrCodeResult(boolean result, String qrCode, String resultDesc) {
        DialogUtils.dismiss(loadingDialog);
        if (result) {
            // An empty code on success shows a wait text instead of the code.
            qrTv.setText(TextUtils.isEmpty(qrCode) ? "请稍等" : "请顾客扫码付款\n" + qrCode);
        } else {
            ToastUtils.show(this, resultDesc);
        }
    }

    @Override
    public void onPayResult(boolean result, String resultDesc) {
        DialogUtils.dismiss(loadingDialog);
        // Success only updates the text; the screen closes later, when onSaveManifestFinished
        // receives a non-null manifest.
        resultTv.setText(result ? "付款成功, 正在保存" : "付款失败: " + resultDesc);
    }

    @Override
    public void onSaveManifestFinished(Manifest manifest) {
        // A null manifest is ignored, leaving the screen open with the last pay result text.
        if (manifest != null) {
            ToastUtils.show(this, "收款成功");
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Stops querying the pay result before super finishes the activity.
        msPayPresenter.stopQueryPayResult(true);
        super.onBackPressed();
    }

    @Override
    protected String getPageId() {
        return "扫码收款";
    }
}
