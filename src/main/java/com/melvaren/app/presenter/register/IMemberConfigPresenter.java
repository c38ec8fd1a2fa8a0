/*
 * A single start call with no arguments; nothing is returned, so results arrive only through the
 * callback.
 */
package com.melvaren.app.presenter.register;

import com.melvaren.app.presenter.IPresenter;

/**
 * 描述：读取专业版会员配置, 结果给MemberConfigCallback
 */
public interface IMemberConfigPresenter extends IPresenter {

    void startGetMemberConfig();
}
