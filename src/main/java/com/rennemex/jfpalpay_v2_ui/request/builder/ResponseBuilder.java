/*
 * Holds one server reply: a result code, an optional encrypted payload with its key, a pay type
 * and the raw reply text. The string constructor parses an outer JSON envelope whose "mate" object
 * carries the code, and a blank or malformed reply becomes SDK06 with that code's message as the
 * response. isSuccess accepts only the code "0000", while the other two constructors store
 * whatever code they are given.
 */
package com.rennemex.jfpalpay_v2_ui.request.builder;

import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseBuilder implements Serializable {
	
	private String code = "-1";
	private String result = null;
	private String aesKey = null;
	private String payType = "";
	private String response = ""; //业务方返回结果
	
	public ResponseBuilder(ResultCodes resultCodes) {
		setCode(resultCodes.getCode());
		setResponse(resultCodes.getValue());
	}
	
	public ResponseBuilder(String code, String response) {
		setCode(code);
		setResponse(response);
	}
	
	/**
	 * The raw text is stored first so a parsed reply keeps it. result and aesKey fall back to ""
	 * when absent, but a missing "mate" object throws and ends in the SDK06 branch.
	 */
	public ResponseBuilder(String response) {
		setResponse(response);
		if (response == null || response.length() <= 0) {
			setCode(ResultCodes.SDK06.getCode());
			setResponse(ResultCodes.SDK06.getValue());
			return;
		}
		try {
			// 先解析外层json
			JSONObject j = new JSONObject(response);
			JSONObject mate = j.getJSONObject("mate");
			setResult(j.has("result")?j.getString("result"):"");
			setAesKey(j.has("aesKey")?j.getString("aesKey"):"");
			setCode(mate.has("code")?mate.getString("code"):"");
		} catch (Exception e) {
			setCode(ResultCodes.SDK06.getCode());
			setResponse(ResultCodes.SDK06.getValue());
		}
	}
	
	public void setResult(String result) {
		this.result = result;
	}
	
	public boolean isSuccess() {
		return "0000".equals(getCode());
	}
	
	public String getResult() {
		return this.result;
	}
	
	public void setAesKey(String aesKey) {
		this.aesKey = aesKey;
	}
	
	public String getAesKey() {
		return aesKey;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public void setResponse(String response) {
		this.response = response;
	}
	
	public JSONObject getResponseJson() {
		JSONObject j = null;
		try {
			// The code is switched to SDK00 before parsing, so it stays SDK00 even when the text
			// is not JSON and null is returned.
			setCode(ResultCodes.SDK00.getCode());
			j = new JSONObject(response);
		} catch (JSONException ex) {}
		return j;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}
	
	public String getResponse() {
		return response;
	}
	
	public String getPayType() {
		return payType;
	}
}
