/*
 * Drives one card-reader session. startSwipe stores the order info and listener, takes a terminal
 * code from the fourth '&' field of the reader info and connects the reader. swiperListener turns
 * reader events into state callbacks. A successful swipe stores the card data, opens the password
 * or hand-signature screen, then clears and stops the reader. cardSwipeDone blocks later events
 * until the next startSwipe.
 */
package com.rennemex.jfpalpay_v2_ui.task;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;
import com.rennemex.jfpalpay_v2_dl.swipertask.CSwiperListener;
import com.rennemex.jfpalpay_v2_dl.swipertask.SwiperResultCodes;
import com.rennemex.jfpalpay_v2_dl.swipertask.SwiperSDKTask;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.act.HandSignActivity;
import com.rennemex.jfpalpay_v2_ui.act.PasswordActivity;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.util.Base64Util;
import com.rennemex.jfpalpay_v2_ui.util.LogUtil;

import java.util.List;

public final class SwiperCardTask {

	private SDKPayInfo2 payInfo;
	private PayCallStateListener listener = null;

	private Context appContext;

	private SwiperSDKTask swiperTask;//刷卡业务实现

	private boolean hasBizCode = true;//扫码业务编码

	private boolean cardSwipeDone = false;//刷卡只允许调用一次

	//刷卡,以及qrcode的回调接口
	private CSwiperListener swiperListener = new CSwiperListener() {
		@Override
		public void onSwipCardSuccess(String cardInfo, String password, String description) {
			cardSwipeDone = true;
			listener.onStateCall(PayCallStateListener.ID_SWIPE_CARD_COMPLETE, description);
			payInfo.setCardInfo(cardInfo);
			if (!hasKeyBoard()) {
				password = "";//无密码键盘时不传密码
			}
			payInfo.setCardPassword(password);
			// A password longer than 8 characters goes to HandSignActivity. Anything up to 8 goes
			// to PasswordActivity, including the empty one set when there is no keypad.
			if (payInfo.getCardPassword().length() > 8) {
				Intent intent = new Intent(appContext, HandSignActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("com.rennemex.jfpalpay.payModel", payInfo);
				appContext.startActivity(intent);
			} else {
				Intent intent = new Intent(appContext, PasswordActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("com.rennemex.jfpalpay.payModel", payInfo);
				appContext.startActivity(intent);
			}
			//清除监听
			if (swiperTask != null) {
				swiperTask.clear();
			}
			clearTask();stopSwipe();
		}
		@Override
		public void onUpdate(String action, String data, SwiperResultCodes error) {
			if (cardSwipeDone) {
				return;
			}
			LogUtil.debug("upData Action = %s", action);
			// Maps the reader's action name to a listener state ID; unmapped actions yield null
			// and are not forwarded.
			String updateKey = swiperTask.getUpdateKV().get(action);
			if (!TextUtils.isEmpty(updateKey)
					&& updateKey.equals(PayCallStateListener.ID_NOCARD_PAY)) {
				// With a biz code the no-card event goes to the listener. Without one, the reader
				// is told to swipe with the amount, empty cash-back and the Base64-decoded
				// transaction number.
				if (hasBizCode) {
					listener.onStateCall(updateKey, data);
				} else {
					swipeCard(payInfo.getAmount(), "",
							Base64Util.decode(payInfo.getTransNo()));
				}
			} else {
				if (swiperTask != null) {
					if (PayCallStateListener.ID_CHECK_CARD.equals(updateKey)) {
						//清除监听
						swiperTask.clear();
					}
					if (PayCallStateListener.ID_ERROR.equals(updateKey)) {
						// cardSwipeDone is false here, since true returned early, so this sets it
						// true and later events are ignored until startSwipe resets it.
						cardSwipeDone = !cardSwipeDone;
						if (null != error) {
							listener.onErrorStateCall(ResultCodes.getSDKType(error.getSdkType()));
						}
					} else if (updateKey != null) {
						listener.onStateCall(updateKey, data);
					}
				}
			}
		}
	};


	public SwiperCardTask(Context context, List<DLBean> devices) {
		if (swiperTask == null) {
			swiperTask = new SwiperSDKTask(context, devices);
		}
	}



	/**
	 * 准备刷卡
	 */
	private void swipeCard(final String amount, String cashBack, byte[] time) {
		if (swiperTask != null) {
			swiperTask.swipeCard(amount, cashBack, time);
		}
	}

	/**
	 * 启动刷卡
	 */

	public void startSwipe(final Context activity, final SDKPayInfo2 payInfo, final PayInfo swipePayInfo, final PayCallStateListener listener) {
		this.appContext = activity;
		this.listener = listener;
		this.payInfo = payInfo;
		hasBizCode = !TextUtils.isEmpty(swipePayInfo.getBizCode());//业务编码
		// Reset so events are handled again after a previous swipe or error.
		cardSwipeDone = false;
		String[] result = swipePayInfo.getBlInfo().split("&");
		// Needs at least four '&' fields; fewer throw ArrayIndexOutOfBoundsException. For example
		// "a&b&c&12345678" gives "12345678", which has more than 7 characters and so becomes the
		// terminal code.
		String str = result[3];
		if (!TextUtils.isEmpty(str) && str.length() > 7) {
			swipePayInfo.setSysTerminalCode(str);
		}

		if (swiperTask != null) {
			swiperTask.connect(activity, swipePayInfo.getBlInfo(), swiperListener);
		}
	}

	/**
	 * 读卡器是否存在密码键盘
	 */
	public boolean hasKeyBoard() {
		if (swiperTask != null) {
			return swiperTask.isHasKeyBoard();
		} else {
			return false;
		}
	}

	/**
	 * 显示MYQRCode , 所需参数：连接 标题 超时时间
	 */
	public boolean showQrCode(String data, String labelInfo, int timeoutSeconds) {
		if (swiperTask != null) {
			return swiperTask.showQRcode(data, labelInfo, timeoutSeconds);
		}
		// Without a reader task, nothing is shown and PayManager reports SDK17.
		return false;
	}

	/**
	 * 停止刷卡
	 */
	public void stopSwipe() {
		if (swiperTask != null) {
			swiperTask.stopSwipe();
		}
	}

	/**
	 * 清除该刷卡任务监听器等 资源
	 */
	public void clearTask() {
		if (swiperTask != null) {
			swiperTask.clear();
		}
	}
}
