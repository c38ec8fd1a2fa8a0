/*
 * Shows one filterable manifest list whose behaviour depends on an integer type passed through the
 * arguments. Types 0 and 1 get a type menu with their own label sets, type 1 has the amount filter
 * hidden and disabled, and other types hide the search bar. onCreateView only looks views up.
 * onActivityCreated re-reads the type, attaches or reuses the child ManifestListFragment and
 * builds the popups and click handlers. Clicking a bar item shows its popup under the divider with
 * a shadow, and each popup's dismiss listener undoes that. Popup callbacks arrive through the
 * listener interfaces and are forwarded as filters to the list fragment.
 */
package com.melvaren.app.ui.manifest;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvaren.app.base.BaseFragment;
import com.melvaren.app.lib.res.R;
import com.melvaren.app.util.ListenerBinder;
import com.melvaren.app.widget.FilterPopup;
import com.melvaren.app.widget.TimePickerPopup;
import com.melvaren.app.widget.TypeMenuPopup;
import com.melvaren.app.widget.popup.KeywordPopup;
import com.melvaren.app.widget.popup.SearchPopup;
import com.melvaren.app.widget.keyboard.NumberKeyboard;

/**
 * description：正常单据列表
 */

public class NormalManifestFragment extends BaseFragment implements View.OnClickListener, SearchPopup.OnSearchListener, KeywordPopup.OnKeywordListener, TimePickerPopup.OnTimeListener, FilterPopup.OnFilterListener, NumberKeyboard.OnKeyListener, TypeMenuPopup.OnTypeListener {

    /**
     * Argument key for the type. newInstance stores the type in both the field and the arguments,
     * so a fragment rebuilt through the empty constructor can recover it.
     */
    private static final String EXTRA_MANIFEST_TYPE = "extra.manifestType";
    private LinearLayout searchLayout;
    private TextView typeTextView;

    private LinearLayout typeLayout;
    private TypeMenuPopup typeMenuPopup;
    private LinearLayout timeLayout;
    private TimePickerPopup timePickerPopup;
    private LinearLayout filterLayout;
    private FilterPopup filterPopup;
    private View divider;
    private View shadowView;
    private TextView countTextView;

    private SearchPopup dateRangePicker;
    private KeywordPopup monthPicker;
    private NumberKeyboard filterKeyboard;
    /**
     * Set in addListFragment from onActivityCreated. showTypeLabel, throwResults and
     * throwTimeRange dereference it, so they depend on that call having run.
     */
    private ManifestListFragment listFragment;

    private int manifestType;

    public NormalManifestFragment() {
        // Required empty public constructor
    }

    public static NormalManifestFragment newInstance(int manifestType) {
        NormalManifestFragment fragment = new NormalManifestFragment();
        fragment.manifestType = manifestType;
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_MANIFEST_TYPE, manifestType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reuses the list fragment this fragment or its restored child manager already holds, and adds
     * only a new one. It runs from onActivityCreated, again each time the view is rebuilt.
     */
    private void addListFragment() {
        if (listFragment == null) {
            listFragment = (ManifestListFragment) getChildFragmentManager().findFragmentById(R.id.manifest_list_fragment);
        }
        if (listFragment == null) {
            listFragment = ManifestListFragment.newInstance(manifestType);
            getChildFragmentManager().beginTransaction().add(R.id.manifest_list_fragment, listFragment).commit();
        }
        // Reloads on every call, whether the child was just added or reused.
        listFragment.loadData();
    }

    private void initPickers() {
        dateRangePicker = new SearchPopup(context, this);
        monthPicker = new KeywordPopup(context, this);
        filterKeyboard = new NumberKeyboard(context, this);

        // Types 0 and 1 show the search bar; 0 also shows the amount filter and 1 hides it. Any
        // other type, such as 2 to 5 from the shop pages, hides the whole bar.
        if (manifestType == 0 || manifestType == 1) {
            searchLayout.setVisibility(View.VISIBLE);
            if (manifestType == 0) {
                typeTextView.setText("全部货单");
                filterLayout.setVisibility(View.VISIBLE);
            } else {
                typeTextView.setText("全部仓单");
                filterLayout.setVisibility(View.GONE);
            }
        } else {
            searchLayout.setVisibility(View.GONE);
        }
    }

    private void initTypeMenu() {
        String[] types = null;
        if (manifestType == 0) {
            types = new String[]{"全部货单", "进货单", "出货单", "进货退单", "出货退单"};
        } else if (manifestType == 1) {
            types = new String[]{"全部仓单", "盘点单", "拼装单", "拆装单", "移库单", "生产单"};
        } else {
            // Other types leave typeMenuPopup null.
            return;
        }
        typeMenuPopup = new TypeMenuPopup(context, types, this);
        typeMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Reverses what onClick set when this menu was shown.
                typeLayout.setSelected(false);
                shadowView.setVisibility(View.GONE);
            }
        });
    }

    private void initTimePopup() {
        timePickerPopup = new TimePickerPopup(context, this);
        timePickerPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                timeLayout.setSelected(false);
                shadowView.setVisibility(View.GONE);
            }
        });
    }

    private void initFilterPopup() {
        filterPopup = new FilterPopup(context, this);
        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                filterLayout.setSelected(false);
                shadowView.setVisibility(View.GONE);
            }
        });
    }

    private void bindClickListeners() {
        typeLayout.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        // Type 1 gets a disabled filter layout and no click listener, matching initPickers hiding
        // it. Every other type gets the listener, including types whose bar is hidden.
        if (manifestType == 1) {
            filterLayout.setEnabled(false);
        } else {
            filterLayout.setOnClickListener(this);
        }
    }

    @Override
    public String getTitle() {
        // Reads the arguments itself rather than relying on onActivityCreated, so the title
        // matches the type even on an instance rebuilt without newInstance. Example: type 3
        // returns the fourth label, and 6 falls through to super.getTitle().
        if (getArguments() != null) {
            manifestType = getArguments().getInt(EXTRA_MANIFEST_TYPE);
        }
        return manifestType == 0 ? "货单" : manifestType == 1 ? "仓单" : manifestType == 2 ? "全部" : manifestType == 3 ? "待发货" : manifestType == 4 ? "待收货" : manifestType == 5 ? "已完成" : super.getTitle();
    }

    @Override
    public void throwMaxValueAndMinValue(double maxValue, double minValue) {
        filterPopup.applyAmount(maxValue, minValue);
    }

    @Override
    public void throwDate(int firstYear, int firstMonth, int firstDayOfMonth, int lastYear, int lastMonth, int lastDayOfMonth) {
        // Only the first year and month reach the popup; the last year, month and day and the
        // first day are not passed on.
        timePickerPopup.applyDate(firstYear, firstMonth);
    }

    @Override
    public void throwTimestampRange(long start, long end) {
        timePickerPopup.applyTimestamp(start, end);
    }

    @Override
    public void showTypeLabel(String type) {
        typeTextView.setText(type);
        listFragment.setManifestTypeFilter(type);
    }

    /**
     * Counts the active filters for the badge. A payWay or credit code counts only when its
     * lowest bit is 0. The minimum and maximum amount count together as one.
     */
    @Override
    public void throwResults(String minAmount, String maxAmount, int payWay, int credit) {
        // Example: payWay 4, credit 3 and a non-empty minAmount give count 2.
        // payWay counts (4 is even), credit does not (3 is odd), and the amount adds
        // one, so the badge shows "2".
        int count = 0;
        // The parentheses are needed: in Java != binds tighter than &, so without them the
        // expression would mix int and boolean and not compile.
        if ((payWay & 1) != 1) {
            count++;
        }
        if ((credit & 1) != 1) {
            count++;
        }
        if (!TextUtils.isEmpty(minAmount) || !TextUtils.isEmpty(maxAmount)) {
            count++;
        }
        if (count > 0) {
            countTextView.setVisibility(View.VISIBLE);
            countTextView.setText(String.valueOf(count));
        } else {
            countTextView.setVisibility(View.GONE);
        }

        // The badge count affects only what is displayed; the list receives the raw values.
        listFragment.setAmountFilter(minAmount, maxAmount, payWay, credit);
    }

    @Override
    public void throwTimeRange(String beginDate, String endDate, String beginTime, String endTime) {
        listFragment.setDateFilter(beginDate, endDate, beginTime, endTime);
    }

    @Override
    public String getPageTitle() {
        return "货单、仓单、订单列表";
    }

    @Override
    public void attachDateRangePicker() {
        ListenerBinder.bind(context, dateRangePicker);
    }

    @Override
    public void attachMonthPicker() {
        ListenerBinder.bind(context, monthPicker);
    }

    @Override
    public void attachFilterPicker() {
        ListenerBinder.bind(context, filterKeyboard);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The type is re-read first because addListFragment, initPickers, initTypeMenu and
        // bindClickListeners all branch on it.
        if (getArguments() != null) {
            manifestType = getArguments().getInt(EXTRA_MANIFEST_TYPE);
        }
        addListFragment();

        // onActivityCreated runs after onCreateView, so the view fields used here are already set.
        // bindClickListeners comes last so that any click finds its popup already built.
        initPickers();
        initTypeMenu();
        initTimePopup();
        initFilterPopup();

        bindClickListeners();
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();
        // Each branch highlights its layout, shows its popup anchored at divider and shows the
        // shadow; the popup's dismiss listener later clears both.
        if (vid == R.id.normal_manifest_type_ll) {
            typeLayout.setSelected(true);
            typeMenuPopup.show(divider);
            shadowView.setVisibility(View.VISIBLE);
        } else if (vid == R.id.normal_manifest_time_ll) {
            timeLayout.setSelected(true);
            timePickerPopup.show(divider);
            shadowView.setVisibility(View.VISIBLE);
        } else if (vid == R.id.normal_manifest_filter_ll) {
            filterLayout.setSelected(true);
            filterPopup.show(divider);
            shadowView.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only looks views up; all setup waits for onActivityCreated.
        View view = inflater.inflate(R.layout.fragment_normal_manifest_list, container, false);
        searchLayout = (LinearLayout) view.findViewById(R.id.normal_manifest_search_ll);
        typeTextView = (TextView) view.findViewById(R.id.normal_manifest_type_tv);
        typeLayout = (LinearLayout) view.findViewById(R.id.normal_manifest_type_ll);
        timeLayout = (LinearLayout) view.findViewById(R.id.normal_manifest_time_ll);
        filterLayout = (LinearLayout) view.findViewById(R.id.normal_manifest_filter_ll);
        divider = view.findViewById(R.id.normal_manifest_divider);
        shadowView = view.findViewById(R.id.normal_manifest_shadow_view);
        countTextView = (TextView) view.findViewById(R.id.normal_manifest_count_tv);

        return view;
    }

    @Override
    public void onDetach() {
        releaseResources();
        super.onDetach();
    }
}
