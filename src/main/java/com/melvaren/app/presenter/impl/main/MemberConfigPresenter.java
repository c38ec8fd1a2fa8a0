/*
 * Reports the pro membership as never configured: startGetMemberConfig always hands the view false
 * and a null config at once on the calling thread, and onDestroyView drops the view reference.
 */
package com.melvaren.app.presenter.impl.main;

import com.melvaren.app.presenter.BasePresenter;
import com.melvaren.app.presenter.register.IMemberConfigPresenter;
import com.melvaren.app.view.member.MemberConfigCallback;

/**
 * 描述：专业版会员配置. 专业版只能向云端购买, 本机没有购买记录, 所以总是没有配置(未开通)
 */
public class MemberConfigPresenter extends BasePresenter implements IMemberConfigPresenter {

    private MemberConfigCallback mView;

    public MemberConfigPresenter(MemberConfigCallback view) {
        super(view);
        mView = view;
    }

    @Override
    public void startGetMemberConfig() {
        mView.onMemberConfigResult(false, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }
}
