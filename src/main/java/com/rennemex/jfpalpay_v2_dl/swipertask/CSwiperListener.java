/*
 * Abstract swipe-task callback that turns reader events into UI updates. Most events call one of
 * the two update overloads. These post a (key, text, code) array to a Handler bound to the main
 * looper, and that Handler hands the array to the subclass's onUpdate on the UI thread. A decode
 * completion is handled differently: it builds a JSON card-info string and calls onSwipCardSuccess
 * directly on whatever thread the reader called back on. Any exception while building that string,
 * including one from onSwipCardSuccess itself, is reported as onError with SDK11.
 */
package com.rennemex.jfpalpay_v2_dl.swipertask;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.jfpaldl.contract.DLContract;

import org.json.JSONObject;

/**
 * Subclasses supply onUpdate for progress and error events, and onSwipCardSuccess for a completed
 * read.
 */
public abstract class CSwiperListener implements DLContract.SwipeTaskImpl.SwipeCardTaskCallback {

    // 成员变量
    private UpdateHandler handler;
    // 是否绑定成功
    @Override
    public void onBluetoothBounded() {
    }

    /**
     * 蓝牙绑定中
     */
    @Override
    public void onBluetoothBounding() {
        // The text update sends a null result code, so onUpdate must accept code == null.
        update("onBluetoothBounding", "");
    }

    /**
     * 连接超时
     */
    @Override
    public void onConnectTimeout() {
        // Error-type events carry a SwiperResultCodes value and an empty text instead of a
        // message.
        update("onConnectTimeout", SwiperResultCodes.SDK09);
    }

    @Override
    public void onDecodeCompleted(String icSerialNo,
                                  String trackCardSN,
                                  String encTrackData, int cardType,
                                  int encTrackDataLength
            , int maskedPANLength
            , String randomNumber,
                                  String maskedPAN, String expiryDate, String cardholderName,
                                  String plainServiceCodeStr, String plainTrackData,
                                  String SVno, boolean isLoss, String cardId,
                                  String pinKeyMode, String workingKey,
                                  String handBrushWay, String cardPAN) {
        // Every substring below can throw on short input. The catch turns that into onError/SDK11,
        // and onSwipCardSuccess is then not called.
        try {
            JSONObject object = new JSONObject();
            // terminalCode is the first 20 chars of trackCardSN, and snCode is chars 4 to 19 of
            // it, which is 16 chars. For a 20-char serial, snCode is that serial minus its first 4
            // chars. A serial shorter than 20 chars throws.
            object.put("terminalCode", trackCardSN.substring(0, 20).toUpperCase());
            object.put("snCode", trackCardSN.substring(4, 20).toUpperCase());
            object.put("trkData", encTrackData.toUpperCase());
            object.put("rndNum", randomNumber.toUpperCase());
            object.put("handBrushWay", pinKeyMode);
            // The first two chars come from handBrushWay when isLoss is true, and from workingKey
            // otherwise.
            object.put("devType", isLoss ? handBrushWay.substring(0, 2)
                    : workingKey.substring(0, 2));
            // icSerialNo is only added when cardPAN is exactly "MI". A null cardPAN throws and
            // ends in SDK11.
            if (cardPAN.equals("MI")) {
                object.put("icSerialNo", icSerialNo);
            }
            // Both IC keys are always present, defaulting to empty, so consumers can read them
            // without a has-check.
            object.put("icData", "");
            object.put("icRand", "");
            if (SVno != null && !"".equals(SVno)) {
                SVno = SVno.toUpperCase();
                // SVno is split so its last 8 chars become icRand and the rest become icData. For
                // example, 12 chars "AABBCCDD1122" gives icData "AABB" and icRand "CCDD1122".
                // Exactly 8 chars gives two empty values. Fewer than 8 throws on the negative end
                // index.
                object.put("icData", SVno.substring(0, SVno.length() - 8));
                object.put("icRand", "".equals(SVno) || SVno.length() <= 8 ? ""
                        : SVno.substring(SVno.length() - 8, SVno.length())); // icRand
            }
            // The call passes cardId and maskedPAN as the second and third arguments, in that
            // order.
            onSwipCardSuccess(object.toString(),
                    cardId, maskedPAN);
        } catch (Exception e) {
            e.printStackTrace();
            update("onError", SwiperResultCodes.SDK11);
        }
    }

    /**
     * 解码错误
     */
    @Override
    public void onDecodeError(int errCode) {
        update("onDecodeError", SwiperResultCodes.SDK11);
    }

    /**
     * 解码开始
     */
    @Override
    public void onDecodingStart() {
        update("onDecodingStart", "");
    }

    /**
     * 检测IC卡
     */
    @Override
    public void onDetectIC() {
        update("onDetectIC", "正在检测IC卡。");
    }

    /**
     * 检测磁条卡
     */
    @Override
    public void onDetectTrack() {
        update("onDetectTrack", "正在检测磁条卡。");
    }

    /**
     * 错误
     */
    @Override
    public void onError(int errCode, String message) {
        // The raw errCode and message are only logged. Listeners receive the generic SDK11.
        Log.e("errorCode", errCode + message);
        update("onError", SwiperResultCodes.SDK11);
    }

    /**
     * 获取加密信息成功
     */
    @Override
    public void onGetKsnCompleted(String ksn) {
        // The KSN travels in the text slot with a null result code.
        update("onGetKsnCompleted", ksn);
    }

    /**
     * IC responses are ignored by this listener.
     */
    @Override
    public void onICResponse(int status, byte[] data, byte[] data1) {

    }

    /**
     * 刷卡中断
     */
    @Override
    public void onInterrupted() {
        update("onInterrupted", SwiperResultCodes.SDK08);
    }

    /**
     * 刷卡成功
     *
     * @param cardInfo   卡信息JSON文本
     */
    public abstract void onSwipCardSuccess(String cardInfo, String pinPadData, String ksn);

    /**
     * 刷卡超时
     */
    @Override
    public void onSwipeCardTimeout() {
        update("onSwipeCardTimeout", SwiperResultCodes.SDK10);
    }

    /**
     * 取消交易
     */
    @Override
    public void onTradeCancel() {
        update("onTradeCancel", SwiperResultCodes.SDK08);
    }

    /**
     * 子类需要覆盖的抽象方法
     *
     * @param event 事件类型
     * @param msg   消息
     * @param code  结果码
     */
    public abstract void onUpdate(String event, String msg, SwiperResultCodes code);

    /**
     * 等待刷卡
     */
    @Override
    public void onWaitingForCardSwipe() {
        update("onWaitingForCardSwipe", "请刷卡。");
    }

    /**
     * 更新信息
     *
     * @param k     消息键
     * @param codes 结果码
     */
    public void update(String k, SwiperResultCodes codes) {
        // A what value of -1 with the array [key, "", code] is what UpdateHandler.handleMessage
        // unpacks by index.
        getHandler().obtainMessage(-1, new Object[]{k, "", codes}).sendToTarget();
    }

    public void update(String k, String txt) {
        // The code slot is null here. A null txt would reach onUpdate as the string "null",
        // because handleMessage concatenates it with "".
        getHandler().obtainMessage(-1, new Object[]{k, txt, null}).sendToTarget();
    }

    // 成员方法
    private Handler getHandler() {
        // The lock is the class object, so it is shared by all instances, while each instance
        // lazily gets its own single handler.
        synchronized (CSwiperListener.class) {
            if (handler == null)
                handler = new UpdateHandler();
            return handler;
        }
    }

    // 内部类
    class UpdateHandler extends Handler {

        public UpdateHandler() {
            // Binding to the main looper makes onUpdate run on the UI thread, even when reader
            // callbacks arrive on a worker thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            final Object[] obj = (Object[]) msg.obj;
            // Index order 0, 1, 2 must match the arrays built in both update overloads.
            onUpdate("" + obj[0], "" + obj[1],
                    (SwiperResultCodes) obj[2]);
        }
    }

}
