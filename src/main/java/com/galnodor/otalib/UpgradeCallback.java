package com.galnodor.otalib;

import com.galnodor.otalib.bean.BasePhyDevice;

/**
 * Implemented by the app. All upgrade status, results and error codes from PhyCore arrive here.
 */
public interface UpgradeCallback {
    /**
     * 升级进度
     * @param progress 进度
     */
    void onProgress(double progress);

    /**
     * 升级成功
     */
    void onSuccess();

    /**
     * 异常和状态信息打印
     */
    void onStatus(String status);

    /**
     * 升级失败
     * @param err 错误信息
     */
    void onFailed(BasePhyDevice err);

    /**
     * 升级过程中的特殊异常处理
     * @param errCode 错误码
     */
    void onSpecialExceptionHandling(int errCode);
}
