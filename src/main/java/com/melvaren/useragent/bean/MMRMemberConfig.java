package com.melvaren.useragent.bean;

/**
 * 描述：专业版会员配置
 */
public class MMRMemberConfig {

    /**
     * 专业版到期时间(毫秒)
     */
    public long endTime;
}
