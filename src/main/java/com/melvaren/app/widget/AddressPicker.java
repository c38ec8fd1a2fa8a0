/*
 * Bottom popup that walks one wheel through three levels (province, city, district), keeping one
 * list per level in areas and the pick for each level in chosen. Each confirmed pick advances
 * step, empties the next level's list and asks the listener for it with onAreaRequest; the answer
 * comes back through setData. The district pick ends the walk: the popup closes, the district's
 * streets are requested and all three picks are reported together.
 */
package com.melvaren.app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.melvaren.useragent.bean.AddressBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：底部滚轮依次选省、市、区; 选定一级后向监听者要下一级(区选定后要它的街道)
 */
public class AddressPicker extends PopupWindow implements WheelSelectView.OnCompleteClickedListener {

    public interface OnAddressSelectListener {

        /**
         * @param level 要的级别: 2000市 3000区 4000街道
         * @param id    上一级的id
         */
        void onAreaRequest(int level, String id);

        void onAreaSelected(AddressBean province, AddressBean city, AddressBean district);
    }

    private static final String[] TITLES = {"选择省份", "选择城市", "选择区县"};

    private final WheelSelectView wheel;
    /**
     * Slots 0, 1 and 2 hold the province, city and district lists. They start as empty lists so
     * get and set by index work before any data arrives.
     */
    private final List<List<AddressBean>> areas = new ArrayList<>();
    private final AddressBean[] chosen = new AddressBean[3];
    /**
     * Level now on the wheel, from 0 to 2; show resets it to 0.
     */
    private int step;
    private OnAddressSelectListener listener;

    public AddressPicker(Context context) {
        super(context);
        for (int i = 0; i < 3; i++) {
            areas.add(new ArrayList<AddressBean>());
        }
        // Reuses StreetPicker's wheel factory, with this popup as the wheel's confirm listener.
        wheel = StreetPicker.newWheel(context, this);
        setContentView(wheel);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable());
    }

    /**
     * @param level 1000省 2000市 3000区
     */
    public void setData(int level, List<AddressBean> list) {
        // Integer division maps a level to a slot: 1000 gives 0 and 3000 gives 2, while 4000 gives
        // 3 and is dropped, so street data never lands here.
        int index = level / 1000 - 1;
        if (index >= 0 && index < 3) {
            areas.set(index, list);
            // Only the level currently on the wheel is redrawn right away.
            if (index == step) {
                showStep();
            }
        }
    }

    public void setOnAddressSelectListener(OnAddressSelectListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // Every showing restarts at provinces, using whatever province list setData has already
        // stored.
        step = 0;
        showStep();
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    private void showStep() {
        wheel.setData(TITLES[step], StreetPicker.names(areas.get(step)));
        wheel.show();
    }

    @Override
    public void onCompleteClicked(int index, String text) {
        // The wheel's index matches list order because its names were built from this same list by
        // StreetPicker.names.
        chosen[step] = areas.get(step).get(index);
        String id = chosen[step].id;
        if (step < 2) {
            step++;
            // The next level is emptied before it is shown, so the wheel never offers entries
            // under the previous parent. For example, after a province pick step becomes 1 and the
            // city wheel stays empty until setData(2000, ...) answers the request.
            areas.set(step, new ArrayList<AddressBean>());
            showStep();
            listener.onAreaRequest((step + 1) * 1000, id);
        } else {
            dismiss();
            // For the district, the request uses level 4000 so the host can load its streets; then
            // the three picks go out together.
            listener.onAreaRequest(4000, id);
            listener.onAreaSelected(chosen[0], chosen[1], chosen[2]);
        }
    }
}
