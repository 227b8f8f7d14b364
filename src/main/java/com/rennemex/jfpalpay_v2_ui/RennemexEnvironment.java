/*
 * Chooses the server setup: init(true) selects the test endpoints and native flag 0, and
 * init(false) selects the other endpoints and flag 2. Each URL setter also copies its value into
 * the static fields of RequestUrlConfig.
 */
package com.rennemex.jfpalpay_v2_ui;

import com.dianshua.paysdk.jni.DSSDKNativeSupport;
import com.rennemex.jfpalpay_v2_ui.request.RequestUrlConfig;

public final class RennemexEnvironment {

	public void init(boolean flag) {
		if (flag) {
			setPayURL("https://test-pay.example/");
			setUploadURL("http://test-upload.example:9527/");
			setEnvironmentFlag(0); // 测试环境
		} else {
			setPayURL("https://pay.example/");
			setUploadURL("https://upload.example:9527/");
			setEnvironmentFlag(2);
		}
	}

	private String payURL = "";
	private String getPayURL() {
		return this.payURL;
	}

	private String uploadURL = "";
	private String getUploadURL() {
		return this.uploadURL;
	}

	private boolean environmentFlagSet = false;
	private void setEnvironmentFlag(int flag) {
		if (flag >= 0 && flag < 3) {
			// Only the first in-range flag per instance reaches the native side. Later init calls
			// on the same instance still change the URLs but not the native flag.
			if (!environmentFlagSet) {
				environmentFlagSet = true;
				DSSDKNativeSupport.getInstance().setEnvironmentFlag(flag);
			}
		}
	}

	private void setPayURL(String url) {
		this.payURL = url;
		RequestUrlConfig.payUrl = getPayURL();
	}

	private void setUploadURL(String url) {
		this.uploadURL = url;
		RequestUrlConfig.uploadUrl = getUploadURL();
	}

	
}
