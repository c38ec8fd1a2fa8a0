/*
 * Chains SyncAgent calls into three flows: push then pull (syncAll), push only (pushAll), and pull
 * with push on demand (pullAll). They share the same retry rules. A push returning -510 triggers a
 * full pull (mode 1) and then another push, and -500 simply repeats the push. A pull returning 10
 * or 4 on the first attempt gets one more round. Each SyncAgent call receives its own copy of
 * postData, and the static pieceInfo picks the pull mode.
 */
package com.melvaren.sync;

import com.melvaren.lib.common.http.HttpParams;
import com.melvaren.lib.common.log.LogUtil;
import com.melvaren.lib.common.log.TraceLog;
import com.melvaren.lib.modcore.ServiceManager;

/**
 * 推送、拉取的同步流程
 */

public class SyncStrategy {
    /**
     * Static and shared. The value -1 means unset, and getPullMode keeps returning 3 until
     * setPieceInfo stores a non-negative value.
     */
    private static int pieceInfo = -1;

    public SyncStrategy() {
    }

    /**
     * Returns 2 only when pieceInfo is at least 0 and checkPieceInfo accepts it with 0; otherwise
     * 3. With -1 it returns 3 without taking the session.
     */
    private int getPullMode(SyncAgent syncAgent) {
        if (pieceInfo < 0) {
            return 3;
        }

        SyncAgent.SyncSession session = syncAgent.getSession();

        try {
            ServiceManager serviceManager = session.getServiceManager();

            if (serviceManager.getSyncPullStrategyService().checkPieceInfo(pieceInfo) == 0) {
                return 2;
            }
        } finally {
            session.release();
        }

        return 3;
    }

    public static void setPieceInfo(int pieceInfo) {
        SyncStrategy.pieceInfo = pieceInfo;
    }

    //同步全部数据
    public int syncAll(SyncAgent syncAgent, HttpParams postData) {
        // times counts only incremental pulls, so -510 and -500 retries do not use up the one
        // extra pull round.
        boolean cont = true;
        int times = 0;
        int retValue;
        do {
            TraceLog.begin("/T/SyncAgentStrategy/syncData/push", true);
            retValue = syncAgent.pushData(postData.copy(), true);
            TraceLog.end("/T/SyncAgentStrategy/syncData/push");

            LogUtil.debug("SyncAgentStrategy", "pushToSyncServer result: " + retValue);

            if ((retValue < 0) && (retValue != -510)) {
                return retValue;//1 服务连接，或者数据异常,直接返回; 2 push 冲突
            }

            if (retValue == -510) {
                TraceLog.begin("/T/SyncAgentStrategy/syncData/pull", true);
                int pullRet = syncAgent.pullData(postData.copy(), 1);
                TraceLog.end("/T/SyncAgentStrategy/syncData/pull");

                if (pullRet < 0) {
                    return retValue;//1 服务连接，或者数据异常,直接返回; 2 push 冲突
                }
            }

            // In a do-while, continue jumps to the condition; cont is still true, so the push runs
            // again.
            if (-510 == retValue || -500 == retValue) {
                continue;
            }

            TraceLog.begin("/T/SyncAgentStrategy/syncData/pull", true);

            HttpParams tmpPostData = postData.copy();
            // A push result of 2 means nothing local was sent, so the pull may reuse the last
            // piece info.
            if (retValue == 2) {
                tmpPostData.setUseLastPieceInfo(true);
            }

            LogUtil.debug("MMRHttp", "useLastPieceInfo = " + tmpPostData.isUseLastPieceInfo());

            retValue = syncAgent.pullData(tmpPostData, getPullMode(syncAgent));
            times++;
            TraceLog.end("/T/SyncAgentStrategy/syncData/pull");

            if (retValue <= 0) {
                return retValue;
            }

            // Example: the first pull returns 10, times is 1, so the loop repeats, push included;
            // a second 10 leaves times at 2, and 10 is returned.
            if ((10 == retValue || 4 == retValue) && times == 1) {
                continue;
            }


            cont = false;
        } while (cont);

        LogUtil.debug("SyncAgentStrategy", "pullFromSyncServer result: " + retValue);
        return retValue;
    }

    //只推送
    public int pushAll(SyncAgent syncAgent, HttpParams postData) {
        boolean cont = true;
        int retValue;
        do {
            TraceLog.begin("/T/SyncAgentStrategy/syncData/push", true);
            retValue = syncAgent.pushData(postData.copy(), true);
            TraceLog.end("/T/SyncAgentStrategy/syncData/push");

            LogUtil.debug("SyncAgentStrategy", "pushToSyncServer result: " + retValue);

            // break is used instead of return, so the failing push code is returned; if the -510
            // follow-up pull fails, -510 is returned.
            if ((retValue < 0) && (retValue != -510)) {
                break;//1 服务连接，或者数据异常,直接返回; 2 push 冲突
            }

            if (retValue == -510) {
                TraceLog.begin("/T/SyncAgentStrategy/syncData/pull", true);
                int pullRet = syncAgent.pullData(postData.copy(), 1);
                TraceLog.end("/T/SyncAgentStrategy/syncData/pull");

                if (pullRet < 0) {
                    break;//1 服务连接，或者数据异常,直接返回; 2 push 冲突
                }
            }


            if (-510 == retValue || -500 == retValue) {
                continue;
            }

            cont = false;
        } while (cont);

        return retValue;
    }

    //只拉取
    public int pullAll(SyncAgent syncAgent, HttpParams postData) {

        // Always starts with a pull in mode 2. A result of -100 or 10 runs an inner push loop,
        // whose result replaces the pull's.
        boolean cont = true;
        int times = 0;
        int retValue;
        do {
            TraceLog.begin("/T/SyncAgentStrategy/syncData/pull", true);
            retValue = syncAgent.pullData(postData.copy(), 2);
            TraceLog.end("/T/SyncAgentStrategy/syncData/pull");

            times++;
            if (retValue <= 0 && -100 != retValue) {
                return retValue;//1 服务连接，或者数据异常,直接返回; 2 push 冲突
            }

            if (10 == retValue || -100 == retValue) {//校验不匹配，需要重新同步
                do {
                    TraceLog.begin("/T/SyncAgentStrategy/syncData/push", true);
                    retValue = syncAgent.pushData(postData.copy(), true);
                    TraceLog.end("/T/SyncAgentStrategy/syncData/push");

                    LogUtil.debug("SyncAgentStrategy", "pushToSyncServer result: " + retValue);

                    if ((retValue < 0) && (retValue != -510)) {
                        return retValue;//1 服务连接，或者数据异常,直接返回; 2 push 冲突
                    }

                    if (retValue == -510) {
                        TraceLog.begin("/T/SyncAgentStrategy/syncData/pull", true);
                        int pullRet = syncAgent.pullData(postData.copy(), 1);
                        TraceLog.end("/T/SyncAgentStrategy/syncData/pull");

                        if (pullRet < 0) {
                            return retValue;//1 服务连接，或者数据异常,直接返回; 2 push 冲突
                        }
                    }

                    if (-510 == retValue || -500 == retValue) {
                        continue;
                    }

                    break;
                } while (true);
            }

            // After the inner push loop, retValue can only be 1, 2 or 3, so this extra round fires
            // only when the first pull itself returned 4.
            if ((10 == retValue || 4 == retValue) && times == 1) {
                continue;
            }
            cont = false;
        } while (cont);

        LogUtil.debug("SyncAgentStrategy", "pullFromSyncServer result: " + retValue);
        return retValue;
    }
}
