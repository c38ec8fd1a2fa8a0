package com.melvaren.app.view;

import com.melvaren.lib.modcore.model.BookMember;

import java.util.List;

/**
 * 描述：与主收银机连接状态的检测结果
 */
public interface ConnectStatusView {

    /**
     * @param member         主收银机的成员, 未连上时为null
     * @param ipAddress      主收银机的地址
     * @param isMainCR       本机是主收银机
     * @param bookMemberList 账本的成员
     * @param mainCRName     主收银机的名字
     */
    void onBookMemberChanged(BookMember member, String ipAddress, boolean isMainCR, List<BookMember> bookMemberList,
                             String mainCRName);
}
