/*
 * Shows the connection state to the main machine in one of three layouts: connected with its name
 * and IP, failed, or retrying with a wave animation. The member and host arrive first through
 * launch extras and later through onBookMemberChanged from the presenter; both paths store them
 * and call updateStatusView. A retry tap switches to the retrying layout, starts the waves and
 * asks the presenter to check again.
 */
package com.melvaren.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.app.base.BaseActivity;
import com.melvaren.app.helper.WaveAnimator;
import com.melvaren.app.presenter.IConnectStatusPresenter;
import com.melvaren.app.res.common.R;
import com.melvaren.app.view.ConnectStatusView;
import com.melvaren.lib.modcore.model.BookMember;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectStatusActivity extends BaseActivity implements ConnectStatusView {

    protected IConnectStatusPresenter presenter;
    private TextView retryText;
    private TextView machineNameText;
    private TextView machineHostText;
    private LinearLayout failLayout;
    private LinearLayout connectedLayout;
    private LinearLayout retryLayout;
    private ImageView retryWaveOne;
    private ImageView retryWaveTwo;
    private WaveAnimator waveAnimator;
    private BookMember member;
    private String host;

    private String extractIp(String host) {
        String regex = "(2[5][0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})\\.(25[0-5]|2[0-4]\\d|1\\d{2}|\\d{1,2})";
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(host);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    private void updateStatusView() {
        // A null member shows only the fail layout; the retry layout is hidden in both branches,
        // so a finished check always leaves the retrying state.
        if (member == null) {
            connectedLayout.setVisibility(View.GONE);
            failLayout.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);
        } else {
            connectedLayout.setVisibility(View.VISIBLE);
            failLayout.setVisibility(View.GONE);
            retryLayout.setVisibility(View.GONE);

            machineNameText.setText(member.getDisplayName());
            machineHostText.setText(extractIp(host));
        }
    }

    /**
     * The keys mainCR and host must match the reads in initWidget, where the member is read back
     * as a Parcelable.
     */
    public static void start(Context context, BookMember member, String host) {
        Intent intent = new Intent(context, ConnectStatusActivity.class);
        intent.putExtra("mainCR", member);
        intent.putExtra("host", host);
        context.startActivity(intent);
    }

    private void startRetryAnimation() {
        List<View> viewList = new ArrayList<>();
        viewList.add(retryWaveOne);
        viewList.add(retryWaveTwo);

        // Each call builds a fresh animator over both wave views and keeps it in waveAnimator for
        // stopRetryAnimation.
        waveAnimator = new WaveAnimator(viewList);
        retryWaveOne.setVisibility(View.VISIBLE);
        retryWaveTwo.setVisibility(View.VISIBLE);

        // Each wave grows from scale 1.0 to 1.7 with duration 1000 and delay 100, in the units
        // WaveAnimator uses.
        waveAnimator.setDuration(1000);
        waveAnimator.setDelay(100);
        waveAnimator.setMaxScale(1.7f);
        waveAnimator.setMinScale(1.0f);
        waveAnimator.start();
    }

    private void stopRetryAnimation() {
        // Null before the first retry, so a presenter callback that arrives with no retry running
        // skips the stop.
        if (waveAnimator != null) {
            waveAnimator.stop();
        }
    }

    @Override
    public void onBookMemberChanged(BookMember member, String ipAddress,
                                    boolean isMainCR, List<BookMember> bookMemberList, String mainCRName) {
        // Only member and ipAddress are used; the main-CR flag, member list and name are ignored
        // here.
        this.member = member;
        this.host = ipAddress;
        stopRetryAnimation();
        updateStatusView();
    }

    @Override
    protected void findWidget() {
        super.findWidget();

        connectedLayout = (LinearLayout) findViewById(R.id.show_main_info_ll);
        failLayout = (LinearLayout) findViewById(R.id.connect_fail_ll);
        retryLayout = (LinearLayout) findViewById(R.id.connect_retry_ll);

        machineNameText = (TextView) findViewById(R.id.main_machine_name_tv);
        machineHostText = (TextView) findViewById(R.id.main_machine_host_tv);

        retryText = (TextView) findViewById(R.id.connect_retry_tv);
        retryWaveOne = (ImageView) findViewById(R.id.retry_one_wave_tv);
        retryWaveTwo = (ImageView) findViewById(R.id.retry_two_wave_tv);
    }

    @Override
    protected String getPageId() {
        return "ConnectStatusActivity";
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        mTitleTv.setText("状态监测");

        // Read after findWidget so updateStatusView can fill the views at once; a missing mainCR
        // extra gives null and the fail layout.
        member = getIntent().getParcelableExtra("mainCR");
        host = getIntent().getStringExtra("host");

        updateStatusView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_status);
        findWidget();
        initWidget();
        setListener();
    }

    @Override
    protected void setListener() {
        super.setListener();
        retryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome comes back through onBookMemberChanged, which stops the waves and
                // replaces this retry layout.
                connectedLayout.setVisibility(View.GONE);
                failLayout.setVisibility(View.GONE);
                retryLayout.setVisibility(View.VISIBLE);
                startRetryAnimation();
                presenter.checkStatus();
            }
        });
    }
}
