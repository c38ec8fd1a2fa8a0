/*
 * Passes small shop info, sync, area and opening requests to SmallShopService and routes their
 * broadcasts back to one of two views. Each constructor sets only one view field, so an instance
 * serves either a SkuDataView or a SmallShopView and drops broadcasts meant for the other. It also
 * builds and prints one receipt per dining table that carries the shop's QR content.
 */
package com.melvaren.app.presenter.impl.smallshop;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvaren.app.print.ReceiptPrintManager;
import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.smallshop.ISmallShopPresenter;
import com.melvaren.app.printer.ReceiptCommands;
import com.melvaren.app.view.SmallShopView;
import com.melvaren.app.view.smallshop.SkuDataView;
import com.melvaren.lib.modcore.model.DiningTable;
import com.melvaren.lib.modservice.service.SmallShopService;
import com.melvaren.useragent.bean.AddressBean;
import com.melvaren.useragent.bean.OpenSmallShopParamBean;
import com.melvaren.useragent.result.SmallShopResult;

import java.util.List;

/**
 * 描述：小麦铺的信息、开通和地区, 经SmallShopService向云端小麦铺读写; 未登录时服务的结果为null
 */
public class SmallShopPresenter extends BasePresenter implements ISmallShopPresenter {

    private static final String NOT_LOGIN = "请先登录";

    /**
     * Set only by the SkuDataView constructor; shopView is set only by the other constructor.
     */
    private SkuDataView mView;
    private SmallShopView shopView;

    public SmallShopPresenter(SkuDataView view) {
        super(view);
        mView = view;
    }

    public SmallShopPresenter(SmallShopView view) {
        super(view);
        shopView = view;
    }

    @Override
    public String[] registerLocalReceivers() {
        return new String[]{"action.getQrCode", "action.pushBookInfo", "action.getAreaInfo", "action.openSmallShop"};
    }

    @Override
    public void onLocalReceive(Intent intent) {
        String action = intent.getAction();
        // Area results carry a parcelable list instead of a SmallShopResult, so they are handled
        // before the result cast; areaType falls back to 0 when the extra is absent.
        if ("action.getAreaInfo".equals(action)) {
            if (shopView != null) {
                List<AddressBean> areas = intent.getParcelableArrayListExtra("result");
                shopView.onAreaLoaded(intent.getIntExtra("extra.areaType", 0), areas);
            }
            return;
        }
        SmallShopResult result = (SmallShopResult) intent.getSerializableExtra("result");
        // A null result means not logged in, and this message is used by every failure branch
        // below.
        String message = result == null ? NOT_LOGIN : result.message;
        // Each branch needs both its action and its view; with the other view set, the broadcast
        // is ignored.
        if ("action.openSmallShop".equals(action) && shopView != null) {
            if (result != null && result.success) {
                shopView.onOpenSuccess();
            } else {
                shopView.onOpenError(message);
            }
        } else if ("action.pushBookInfo".equals(action) && mView != null) {
            if (result != null && result.success) {
                mView.onSyncSuccess();
            } else {
                mView.onShopLoadFailed(message);
            }
        } else if ("action.getQrCode".equals(action) && mView != null) {
            // With no result an empty JSON object is used, so the opened check below is false and
            // the view gets onShopLoadFailed with the not-logged-in message.
            JSONObject data = result == null ? new JSONObject() : JSON.parseObject(result.data);
            if (result != null && result.success) {
                mView.onShopLoaded(data.getString("qrCode"), data.getString("shopName"));
            } else if (data.containsKey("opened")) {
                mView.onShopNotOpened(message);
            } else {
                mView.onShopLoadFailed(message);
            }
        }
    }

    @Override
    public void getSmallShopInfo() {
        SmallShopService.startGetQrCode(mContext);
    }

    /**
     * 把账本信息推给小麦铺
     */
    @Override
    public void syncData() {
        SmallShopService.startPushBookInfo(mContext);
    }

    @Override
    public boolean printTableQrCode(String qrContent, List<DiningTable> tables) {
        // Each table adds one block: a title line with the region name, or nothing when it is
        // null, before the table name, then the QR code, a feed and a cut. For example, content
        // "x" and tableID 5 give the QR text "x&tableId=5".
        StringBuilder text = new StringBuilder();
        for (DiningTable table : tables) {
            text.append(ReceiptCommands.align(1)).append(ReceiptCommands.textSize(2))
                    .append(table.regionName == null ? "" : table.regionName).append(table.tableName).append('\n')
                    .append(ReceiptCommands.textSize(0))
                    .append(ReceiptCommands.getQrCommand(qrContent + "&tableId=" + table.tableID))
                    .append(ReceiptCommands.getFeedCommand(3)).append(ReceiptCommands.getCutCommand());
        }
        // All blocks go out as one string and the return value is what sendToAll reports; an empty
        // table list sends an empty string.
        return ReceiptPrintManager.getInstance().sendToAll(text.toString());
    }

    @Override
    public void getAreaInfo(int level, String parentId) {
        // The service takes parentId before level, the reverse of this method's parameters.
        SmallShopService.startGetAreaInfo(mContext, parentId, level);
    }

    @Override
    public void openSmallShop(OpenSmallShopParamBean param) {
        SmallShopService.startOpenSmallShop(mContext, param);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
        shopView = null;
    }
}
