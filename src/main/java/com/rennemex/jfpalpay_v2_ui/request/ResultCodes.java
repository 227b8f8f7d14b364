package com.rennemex.jfpalpay_v2_ui.request;

/**
 * The SDK's result codes with their messages. SDK00 ("0000") is success.
 */
public enum ResultCodes {
	SDK00("0000", "交易成功"),
	SDK01("SDK01", "用户取消交易"),
	SDK06("SDK06", "网络异常，请稍后重试"),
	SDK08("SDK08", "刷卡中断"),
	SDK09("SDK09", "刷卡器连接超时"),
	SDK10("SDK10", "刷卡超时"),
	SDK11("SDK11", "读卡失败，请重新刷卡"),
	SDK12("SDK12", "设备不支持NFC"),
	SDK14("SDK14", "NFC读卡失败"),
	SDK17("SDK17", "二维码显示失败");

	private final String code;
	private final String value;

	ResultCodes(String code, String value) {
		this.code = code;
		this.value = value;
	}

	public String getCode() {
		return code;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The result code for a reader failure type such as "SDK10"; SDK11 for an unknown one.
	 */
	public static ResultCodes getSDKType(String sdkType) {
		for (ResultCodes codes : values()) {
			if (codes.name().equals(sdkType)) {
				return codes;
			}
		}
		return SDK11;
	}
}
