/*
 * Wraps one NfcSDKTask to switch NFC on and off and to read a card from an NFC intent. On a
 * completed read, it takes the second '&'-separated field as the card number, stores it in the
 * payment info and opens the password screen. It reports completion, or error code SDK14, to the
 * state listener.
 */
package com.rennemex.jfpalpay_v2_ui.task;

import android.content.Context;
import android.content.Intent;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;
import com.rennemex.jfpalpay_v2_dl.nfctask.NfcSDKTask;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.act.PasswordActivity;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.jfpaldl.contract.DLContract;

public final class NfcCardTask {


    // NFC 刷卡
    private NfcSDKTask nfcSdkTask;

    public NfcCardTask(Context context, DLBean device) {
        if (nfcSdkTask == null) {
            nfcSdkTask = new NfcSDKTask(context, device);
        }
    }

    /**
     * 关闭NFC状态
     * @param context
     */
    public void disableNfc(Context context){
        if (nfcSdkTask != null) {
            nfcSdkTask.disableNFC(context);
        }
    }

    /**
     * 读取NFC卡片,成功后进入密码界面
     */
    public void readCard(final Context context, Intent intent,
			    final SDKPayInfo2 info, final PayCallStateListener listener) {
	    if (nfcSdkTask != null) {
		    nfcSdkTask.nfcReadCard(intent, info.getPayInfo().getAmount(), info.getTransNo(),
				    info.getPayInfo().getNfcSnCode(), new DLContract.NFCTaskImpl.NfcListener() {
					    @Override
					    public void UI(String msg) {

					    }
					    @Override
					    public void completed(Object... results) {
						    // Any failure here is reported as SDK14 instead of opening the
						    // password screen: a result that is not a String, or too few '&'
						    // fields (for example "x" splits to one field, so fields[1] throws).
						    try {
							    String cardData = (String) results[0];
							    String[] fields = cardData.split("&");
							    String cardNumber = fields[1];
							    info.setCardInfo(cardNumber);
							    Intent i = new Intent(context,PasswordActivity.class);
							    // NEW_TASK lets startActivity work when the context passed in is
							    // not an Activity.
							    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							    // PasswordActivity reads the payment info under this key;
							    // SwiperCardTask uses the same key.
							    i.putExtra("com.rennemex.jfpalpay.payModel", info);
							    context.startActivity(i);
							    if (null != listener) {
								    listener.onStateCall(PayCallStateListener.ID_NFC_READ_CARD_COMPLETE, "");
							    }
						    } catch (Exception e) {
							    e.printStackTrace();
							    if (null != listener) {
								    listener.onErrorStateCall(ResultCodes.SDK14);
							    }
						    }
					    }
				    });
	    }
    }

    /**
     * 开启NFC
     */
    public int openNfc(Context context) {
        if (nfcSdkTask != null) {
            return nfcSdkTask.openNFC(context);
        }
        // -1 means no NFC task exists; otherwise the SDK's return value is passed through
        // unchanged.
        return -1;
    }
}
