package com.rennemex.jfpalpay_v2_ui.request;

/**
 * Base addresses of the payment and upload servers, set by RennemexEnvironment.
 */
public final class RequestUrlConfig {
	public static String payUrl = "";
	public static String uploadUrl = "";

	private RequestUrlConfig() {
	}
}
