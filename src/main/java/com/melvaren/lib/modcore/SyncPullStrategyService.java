/*
 * Treats any piece number of zero or more as valid for an incremental pull.
 */
package com.melvaren.lib.modcore;

/**
 * 描述：拉取方式的判断
 */
public class SyncPullStrategyService {

    /**
     * 服务器推送来的分片号有效时返回0(可增量拉取), 否则-1
     */
    public int checkPieceInfo(int pieceInfo) {
        return pieceInfo >= 0 ? 0 : -1;
    }
}
