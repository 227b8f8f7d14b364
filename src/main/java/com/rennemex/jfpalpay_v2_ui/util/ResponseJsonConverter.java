package com.rennemex.jfpalpay_v2_ui.util;

import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a caller is told of a reply: {"code", "payType", "result"}, result being the reply's body
 * as JSON, or its text when it is not JSON.
 */
public final class ResponseJsonConverter {
	private ResponseJsonConverter() {
	}

	public static JSONObject toJson(ResponseBuilder response) {
		try {
			JSONObject json = new JSONObject();
			json.put("code", response.getCode());
			json.put("payType", response.getPayType());
			Object result = response.getResponse() == null ? "" : response.getResponse();
			try {
				result = new JSONObject(response.getResponse());
			} catch (Exception notJson) {
			}
			json.put("result", result);
			return json;
		} catch (JSONException e) {
			return null;
		}
	}
}
