/*
 * Shows five preference switches as a multiple-choice list. Each refresh checks the rows from
 * AppPreferences, and a tap writes that row's new state back at once.
 */
package com.melvaren.app.ui.devices;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvaren.app.application.AppPreferences;
import com.melvaren.app.base.BaseListActivity;

import java.util.Arrays;
import java.util.List;

/**
 * 个性化设置: 打印哪些单据、自动连接打印机、切换店铺提示音
 */
public class PersonalSettingActivity extends BaseListActivity {

    /**
     * The order here is the contract. The values array in refresh and the switch in onItemClick
     * both index rows by this position, so a new entry must go into all three at the same place.
     */
    private static final String[] NAMES = {"打印开单单据", "打印单据明细", "打印进货单据", "自动连接打印机", "切换店铺提示音"};

    public static void start(Context context) {
        context.startActivity(new Intent(context, PersonalSettingActivity.class));
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("个性化");
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    protected int getRowLayout() {
        return android.R.layout.simple_list_item_multiple_choice;
    }

    @Override
    protected List<String> loadRows() {
        return Arrays.asList(NAMES);
    }

    @Override
    protected void refresh() {
        super.refresh();
        // Values must stay in NAMES order, because row i is checked from values[i].
        boolean[] values = {AppPreferences.isKeyShipmentCanPrint(), AppPreferences.isKeyManifestDetailCanPrint(),
                AppPreferences.isKeyPurchaseCanPrint(), AppPreferences.isKeyAutoConnectPrinter(),
                AppPreferences.isPlaySwitchStoreSound()};
        for (int i = 0; i < values.length; i++) {
            listView.setItemChecked(i, values[i]);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In multiple-choice mode the ListView toggles the row's check state before it calls this
        // listener, so this reads the state after the tap.
        boolean on = listView.isItemChecked(position);
        switch (position) {
            case 0:
                AppPreferences.setKeyShipmentCanPrint(on);
                break;
            case 1:
                AppPreferences.setKeyManifestDetailCanPrint(on);
                break;
            case 2:
                AppPreferences.setKeyPurchaseCanPrint(on);
                break;
            case 3:
                AppPreferences.setKeyAutoConnectPrinter(on);
                break;
            // Position 4, the last row, lands here.
            default:
                AppPreferences.setPlaySwitchStoreSound(on);
                break;
        }
    }

    @Override
    protected String getPageId() {
        return "PersonalSettingActivity";
    }
}
