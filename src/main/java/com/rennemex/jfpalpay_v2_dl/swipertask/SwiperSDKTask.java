/*
 * Final, concrete swipe task whose overrides each forward unchanged to SwiperTaskBase, which holds
 * the adapter loading, worker threads and the 47-second swipe timer.
 */
package com.rennemex.jfpalpay_v2_dl.swipertask;

import android.content.Context;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;

import java.util.HashMap;
import java.util.List;

public final class SwiperSDKTask extends SwiperTaskBase {

    // 构造函数
    public SwiperSDKTask(Context context, List<DLBean> models) {
        super(context, models);
    }

    /**
     * 取消刷卡超时计时
     */
    @Override
    public void clear() {
        super.clear();
    }

    /**
     * 连接刷卡器
     *
     * @param context    上下文环境
     * @param connectKey 连接参数
     * @param listener   监听器
     */
    @Override
    public void connect(Context context, String connectKey, CSwiperListener listener) {
        // This returns before the reader is connected, because the base runs the blocking connect
        // on a new thread and reports failures through listener.onError.
        super.connect(context, connectKey, listener);
    }

    /**
     * 断开刷卡器连接
     */
    @Override
    public void disconnectSwipe() {
        super.disconnectSwipe();
    }

    /**
     * 获取更新键值对
     *
     * @return 键值对
     */
    @Override
    public HashMap<String, String> getUpdateKV() {
        return super.getUpdateKV();
    }

    @Override
    public boolean isHasBlueTooth() {
        // Returns true while no adapter has been loaded yet, as well as when the adapter reports
        // Bluetooth.
        return super.isHasBlueTooth();
    }

    @Override
    public boolean isHasKeyBoard() {
        return super.isHasKeyBoard();
    }

    @Override
    public boolean showQRcode(String qrContent, String qrCodeTitle,
                              int timeoutSeconds) {
        // Runs on the caller's thread and returns false if no adapter is loaded or the adapter
        // throws.
        return super.showQRcode(qrContent, qrCodeTitle, timeoutSeconds);
    }

    /**
     * 停止刷卡
     */
    @Override
    public void stopSwipe() {
        // The base stops and then disconnects on a background thread, and does not cancel the
        // timeout timer.
        super.stopSwipe();
    }

    /**
     * 执行刷卡
     */
    @Override
    public void swipeCard(String amount, String orderNo,
                          byte[] handWay) {
        // Besides the background swipe, this restarts the base's 47-second timeout.
        super.swipeCard(amount, orderNo, handWay);
    }

}
