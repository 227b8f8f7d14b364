/*
 * Drives a card reader through a vendor adapter loaded by loadJar. connect picks a DLBean whose
 * device type name prefixes the Bluetooth name in the connect key, builds the adapter with the
 * listener as its callback, and connects on a worker thread. Later calls use the shared adapter
 * field, so they do nothing, return false, or only print an error until connect has set it.
 * swipeCard also starts a 47-second timer that reports onSwipeCardTimeout through the same
 * listener.
 */
package com.rennemex.jfpalpay_v2_dl.swipertask;

import android.content.Context;
import android.os.CountDownTimer;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;
import com.rennemex.jfpalpay_v2_dl.util.DLLog;
import com.rennemex.jfpalpay_v2_dl.core.PluginTaskBase;
import com.jfpaldl.contract.DLContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 所有刷卡器动作
 *
 */
public class SwiperTaskBase extends PluginTaskBase {

    // 成员变量
    private Context ctx; // 上下文环境
    /**
     * Set by connect and used by the timer, so a timeout goes to the most recently connected
     * listener.
     */
    private CSwiperListener listener; // 监听器
    private List<DLBean> models = new ArrayList<>();// 设备插件列表
    /**
     * Filled on first getUpdateKV call and returned directly, so callers share and can mutate it.
     */
    private HashMap<String, String> map = new HashMap<>();
    /**
     * Written on the caller's thread in connect and read on worker threads by every adapter call.
     */
    private DLContract.SwipeTaskImpl.VendorAdapter adapter = null; // 委托对像
    /**
     * A 47-second countdown that ignores ticks. It only posts SDK10 at the end, and does nothing
     * if no listener has been set.
     */
    private final CountDownTimer timer = new CountDownTimer(47 * 1000L, 1000L) {

        @Override
        public void onFinish() {
            if (listener != null)
                listener.update("onSwipeCardTimeout", SwiperResultCodes.SDK10);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    };

    // 构造函数
    public SwiperTaskBase(Context context, List<DLBean> models) {
        ctx = context;
        this.models = models;
    }

    // 成员方法

    private final DLBean getDLModel(String[] spt) {
        // Scans every model without breaking, so when several device type names prefix the name,
        // the last match is kept. The matched bean is mutated with the name and the address from
        // spt[1]. A key without '&' makes spt[1] throw, and connect reports that as onError.
        DLBean model = null;
        for (int i = 0; i < models.size(); i++) {
            final DLBean sModel = models.get(i);
            // The length check guards the empty array that split returns for a key made only of
            // '&'.
            if (spt.length > 0 && spt[0].startsWith(sModel.getDeviceTypeName())) {
                sModel.setDescription(spt[0], spt[1]); // 第一个参数：蓝牙名称 第二个参数：地址
                model = sModel; // 找到蓝牙名称
            }
        }
        return model;
    }

    /**
     * 取消刷卡超时计时
     */
    public void clear() {
        // Only the timeout is cancelled, and the adapter connection is left as it is.
        timer.cancel();
    }

    /**
     * 连接刷卡器
     *
     * @param context    上下文环境
     * @param connectKey 连接参数
     * @param listener   监听器
     */
    public void connect(final Context context, String connectKey,
                        final CSwiperListener listener) {
        this.ctx = context;
        this.listener = listener;
        try {
            // The expected key shape is NAME&ADDR, where NAME is matched against the models and
            // ADDR becomes the connect target.
            final String[] spt = connectKey.split("&");
            final DLBean model = getDLModel(spt);
            // When no model matches, this throws. The catch reports it as onError(-1).
            this.adapter = loadJar(this.ctx.getApplicationContext(), model.getFileName(),
                    model.getClassName(),
                    DLContract.SwipeTaskImpl.VendorAdapter.class, false, new Object[]{
                            new Class[]{Context.class, String.class,
                                    DLContract.SwipeTaskImpl.SwipeCardTaskCallback.class},
                            new Object[]{this.ctx.getApplicationContext(), model.getDeviceTypeName(), listener}});
            // The blocking connect runs on its own thread. A failed adapter load reports
            // onError(-1), which the listener turns into SDK11.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (adapter != null) {
                            // description[1] is the address taken from the connect key in
                            // getDLModel.
                            DLLog.log("连接蓝牙地址:%s", "" + model.getDescription()[1]);
                            adapter.connect(model.getDescription()[1]);
                        } else {
                            DLLog.log("构造刷卡器对象失败");
                            listener.onError(-1, "连接失败");
                        }
                    } catch (Exception e) {
                        // Exceptions from adapter.connect are only printed, and the listener is
                        // not told.
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(-1, "连接失败");
        }
    }

    /**
     * 断开刷卡器连接
     */
    public void disconnectSwipe() {
        // Runs off the caller's thread, and any adapter exception is silently dropped.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (adapter != null) {
                        adapter.disconnectSwipe();
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * 获取更新键值对
     *
     * @return 键值对
     */
    public HashMap<String, String> getUpdateKV() {
        // Keys match the event names CSwiperListener passes to update. Several events share one
        // value, such as onDetectTrack and onDetectIC.
        if (map.size() <= 0) {
            map.put("onGetKsnCompleted", "0x1A6");
            map.put("onConnectTimeout", "0x1A3");
            map.put("onWaitingForCardSwipe", "0x1A4");
            map.put("onDetectTrack", "0x1A1");
            map.put("onDetectIC", "0x1A1");
            map.put("onDecodeError", "0x1A3");
            map.put("onSwipeCardTimeout", "0x1A3");
            map.put("onError", "0x1A3");
            map.put("onInterrupted", "0x1A3");
            map.put("onTradeCancel", "0x1A3");
        }
        return map;
    }

    public boolean isHasBlueTooth() {
        // A missing adapter counts as true, so this cannot tell "no adapter yet" from "has
        // Bluetooth".
        return this.adapter == null ||
                this.adapter.isHasBlueTooth();
    }

    public boolean isHasKeyBoard() {
        return this.adapter == null ||
                this.adapter.isHasKeyBoard();
    }

    /**
     * 查询二维码支付结果
     */
    public boolean requestQRcodePayResult(String orderNo, int timeoutSeconds) {
        // Blocks the calling thread for as long as the adapter takes. The NPE is a way to reach
        // the catch, so a missing adapter and an adapter failure both return false.
        boolean paid = false;
        try {
            if (adapter == null) {
                throw new NullPointerException();
            } else {
                paid = adapter.requestQRcodePayResult(orderNo, timeoutSeconds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paid;
    }
    /**
     * 显示二维码
     */
    public boolean showQRcode(String qrCodePayInfo, String qrCodeTitle,
                              int timeoutSeconds) {
        // Same pattern as the pay-result query: runs synchronously and returns false when there is
        // no adapter or the adapter throws.
        boolean shown = false;
        try {
            if (adapter == null) {
                throw new NullPointerException();
            } else {
                shown = adapter.showQRcode(qrCodePayInfo, qrCodeTitle, timeoutSeconds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shown;
    }

    /**
     * 停止刷卡
     */
    public void stopSwipe() {
        // Stop comes before disconnect on one worker thread, so the disconnect follows a finished
        // stop.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (adapter != null) {
                        adapter.stopSwipe();
                        adapter.disconnectSwipe();
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * 执行刷卡
     */
    public void swipeCard(String amount, String orderNo,
                          final byte[] handWay) {
        // amount and orderNo are captured by the Runnable, which needs them to be effectively
        // final.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (adapter == null) {
                        throw new NullPointerException();
                    } else {
                        adapter.swipeCard(amount, orderNo, handWay); // 刷卡方法
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // Cancel then start restarts the full 47 seconds, so a second swipeCard 30 s in resets the
        // countdown. The timer starts even when no adapter is loaded, so that case still ends in a
        // timeout event.
        timer.cancel();
        timer.start();
    }
}
