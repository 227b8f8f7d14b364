package com.rennemex.jfpalpay_v2_dl.swipertask;

/**
 * Reader failures, each named by the SDK result code it becomes.
 */
public enum SwiperResultCodes {
    SDK08, // 刷卡中断或取消
    SDK09, // 连接超时
    SDK10, // 刷卡超时
    SDK11; // 读卡失败

    public String getSdkType() {
        return name();
    }
}
