/*
 * Carries the host's payment request into the SDK. To the inherited order fields it adds the
 * reader picked from a scan, the host's device list and the supported models, which the scan
 * needs, plus three settings held as text.
 */
package com.rennemex.jfpalpay_v2_ui;

import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo;

import java.util.List;

/**
 * What the host hands the SDK for a payment: the order fields of SDKPayInfo plus the reader
 * settings and the screens' options.
 */
public class PayInfo extends SDKPayInfo {
	//选中的刷卡器 "name&address&model&terminal"
	private String blInfo = "";
	//接入方类型, 支付界面类名加4位后缀
	private String appType = "";
	//接入方的设备 "sn&terminal"
	private List<String> snList;
	//支持的刷卡器型号
	private List<String> swiperList;
	/**
	 * Every String field starts as "" rather than null, while the two lists stay null until set.
	 * The timeouts and the amount are kept as strings, not numbers.
	 */
	private String readTimeout = "";
	private String requestTimeout = "";
	private String requestAmount = "";

	public String getBlInfo() {
		return blInfo;
	}

	public void setBlInfo(String blInfo) {
		this.blInfo = blInfo;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public List<String> getSnList() {
		return snList;
	}

	public void setSnList(List<String> snList) {
		this.snList = snList;
	}

	public List<String> getSwiperList() {
		return swiperList;
	}

	public void setSwiperList(List<String> swiperList) {
		this.swiperList = swiperList;
	}

	public String getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(String readTimeout) {
		this.readTimeout = readTimeout;
	}

	public String getRequestTimeout() {
		return requestTimeout;
	}

	public void setRequestTimeout(String requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	public String getRequestAmount() {
		return requestAmount;
	}

	public void setRequestAmount(String requestAmount) {
		this.requestAmount = requestAmount;
	}
}
