/*
 * Exposes the payment SDK as one shared instance on top of PayManager, together with public result
 * codes and string keys. getInstance creates the instance on the first call and returns the same
 * object afterwards. The private constructor works with a static flag so that only a construction
 * started by getInstance passes its check. Each overridden method forwards its arguments unchanged
 * to PayManager and returns its result, so connecting, paying, querying, NFC and QR handling are
 * defined there.
 */
package com.rennemex.jfpalpay_v2_ui;

import android.content.Context;
import android.content.Intent;

import com.rennemex.jfpalpay_v2_ui.request.QrPayResult;
import com.rennemex.jfpalpay_v2_ui.task.PayManager;

import java.util.HashMap;

public class RenneMexPay extends PayManager {

	public static final String SDK_VERSION = "1.2.4";
	public static final int RESULT_CODE_CARD_PAY = 101; // 刷卡支付返回码
	public static final int RESULT_CODE_NO_CARD_PAY = 102;
	public static final int RESULT_CODE_UNION_PAY = 103;

	public static final String PAY_CODE = "com.rennemex.jfpalpay.code";
	public static final String PAY_MSG = "com.rennemex.jfpalpay.msg";
	public static final String PAY_PAY_INFO = "com.rennemex.jfpalpay.payInfo";
	public static final String GENERALDUTY_SDK = "com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity-dst";
	public static final String KDB_SDK = "com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardSwiperActivity-kdb";
	public static final String YMI_SDK = "com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity-ymi";
	private static boolean constructingInstance = false;
	private static RenneMexPay instance = null;

	private RenneMexPay() {
		// getInstance sets constructingInstance to true just before calling this constructor, and
		// the check flips it back to false. A later construction that does not go through
		// getInstance finds it false. The IllegalAccessException raised in that case is caught
		// right here, and only its stack trace is printed.
		try {
			if (!constructingInstance)
				throw new IllegalAccessException("不允许通过反射方式创建.");
			constructingInstance = !constructingInstance;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 以单例方式获取实例.
	 * @return RenneMexPay的实例.
	 */
	public static RenneMexPay getInstance() {
		// Created on the first call only; the flag is flipped to true so the constructor's check
		// passes, and the constructor flips it back.
		if (instance == null) {
			constructingInstance = !constructingInstance;
			instance = new RenneMexPay();
		}

		return instance;
	}

	/**
	 * This override and each one below call the same PayManager method with the same arguments and
	 * add no behaviour of their own.
	 */
	@Override
	public void connect(Context context, PayInfo info, PayCallStateListener listener) {
		super.connect(context, info, listener);
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void disableNFC(Context context) {
		super.disableNFC(context);
	}

	@Override
	public void executeTask(Context context, String taskName, HashMap<String, Object> params,
			HashMap<String, Object> extras, PayCallStateListener listener) {
		super.executeTask(context, taskName, params, extras, listener);
	}

	@Override
	public void init(Context context, boolean testEnvironment) {
		super.init(context, testEnvironment);
	}

	@Override
	public void noCardPay(Context context, PayInfo info, PayCallStateListener listener) {
		super.noCardPay(context, info, listener);
	}

	@Override
	public void onNewIntent(Context context, Intent intent) {
		super.onNewIntent(context, intent);
	}

	@Override
	public int openNfc(Context context) {
		return super.openNfc(context);
	}

	@Override
	public void orderAuth(Context context, PayInfo info, PayCallStateListener listener) {
		super.orderAuth(context, info, listener);
	}

	@Override
	public void qrPayResult(PayInfo info, QrPayResult result) {
		super.qrPayResult(info, result);
	}

	@Override
	public void queryAccountMoney(Context context, PayInfo info, PayCallStateListener listener) {
		super.queryAccountMoney(context, info, listener);
	}

	@Override
	public void queryWithdrawalsAccountTask(Context context, PayInfo info, PayCallStateListener listener) {
		super.queryWithdrawalsAccountTask(context, info, listener);
	}

	@Override
	public void setConnectTimeout(int connectTimeout, int readTimeout, int writeTimeout) {
		super.setConnectTimeout(connectTimeout, readTimeout, writeTimeout);
	}

	@Override
	public void showQRcode(String content, String title, PayCallStateListener listener) {
		super.showQRcode(content, title, listener);
	}

	@Override
	public void trade(PayInfo info, PayCallStateListener listener) {
		super.trade(info, listener);
	}

	@Override
	public void unionQRPay(Context context, PayInfo info, PayCallStateListener listener) {
		super.unionQRPay(context, info, listener);
	}

	@Override
	public void withdrawalsTask(Context context, PayInfo info, PayCallStateListener listener) {
		super.withdrawalsTask(context, info, listener);
	}
}
