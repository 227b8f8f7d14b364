/*
 * Callback base through which the SDK reports to the UI: errors arrive as ResultCodes,
 * intermediate states as one of the ID_ string constants plus a message, and success as a JSON
 * string. Subclasses must implement onSuccessCall; the two state callbacks do nothing unless
 * overridden.
 */
package com.rennemex.jfpalpay_v2_ui;

import com.rennemex.jfpalpay_v2_ui.util.ResponseJsonConverter;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import org.json.JSONObject;

public abstract class PayCallStateListener {
	// 交易相关标识
	public static final String ID_ORDER_AUTH = "0x1A0"; // 交易鉴权
	public static final String ID_CHECK_CARD = "0x1A1"; // 检卡
	public static final String ID_SWIPE_CARD_COMPLETE = "0x1A2"; // 刷卡完成
	public static final String ID_ERROR = "0x1A3";
	public static final String ID_AWAIT_SWIPE_CARD = "0x1A4"; // 等待刷卡
	public static final String ID_ORDER_AUTH_SUCCESS = "0x1A5"; // 鉴权成功
	public static final String ID_NOCARD_PAY = "0x1A6";//非刷卡
	// NFC相关
	public static final String ID_NFC_READ_CARD = "0x2A1";
	public static final String ID_NFC_READ_CARD_COMPLETE = "0x2A2";
	public static final String ID_NOCARD_SHOW = "0x2A3";//非刷卡

	/*
	 * 状态异常回调-通知ui层
	 */
	public void onErrorStateCall(ResultCodes resultCodes) {
	}

	/*
	 * 中间状态回调-通知ui层
	 */
	public void onStateCall(String stateId, String message) {

	}

	/**
	 * 当执行成功时由sdk内部调用.
	 * @param messageJson：消息json串
	 */
	public abstract void onSuccessCall(String messageJson,Object... objects);

	/**
	 * 转换将要回调的内容.
	 * @param workResult 执行结果
	 * @param args 附加参数
	 */
	public final void workCall(ResponseBuilder workResult,Object... args) {		
		// workCall is final, so every success result passes through this conversion. When the
		// converter yields null, onSuccessCall receives null and the extra args are not passed on.
		JSONObject tmp = ResponseJsonConverter.toJson(workResult);
		if (null != tmp) { onSuccessCall(tmp.toString(),args); }
		else { onSuccessCall(null); }
	}
}
