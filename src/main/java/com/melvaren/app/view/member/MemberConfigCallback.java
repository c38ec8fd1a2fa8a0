/*
 * A callback carrying success and the member configuration that was returned.
 */
package com.melvaren.app.view.member;

import com.melvaren.useragent.bean.MMRMemberConfig;

/**
 * 描述：专业版会员配置的结果
 */
public interface MemberConfigCallback {

    void onMemberConfigResult(boolean isSuccess, MMRMemberConfig config);
}
