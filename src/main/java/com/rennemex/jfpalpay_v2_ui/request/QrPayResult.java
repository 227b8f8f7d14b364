package com.rennemex.jfpalpay_v2_ui.request;

import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/**
 * The reply of a request: onSuccess for code "0000", onFailure for any other code or no reply.
 */
public abstract class QrPayResult {

	protected abstract void onSuccess(ResponseBuilder response);

	protected abstract void onFailure(ResponseBuilder response);

	final void deliver(ResponseBuilder response) {
		if (response.isSuccess()) {
			onSuccess(response);
		} else {
			onFailure(response);
		}
	}
}
