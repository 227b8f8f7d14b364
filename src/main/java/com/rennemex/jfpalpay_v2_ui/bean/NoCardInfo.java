/*
 * Builds a result object from a JSON payment response through one of two constructors. Both read a
 * status code, and the string constructor also reads an image URL, a request URL and a system
 * order id. isSuccess then tests that code. Parse failures are printed and swallowed, leaving
 * unread fields null, so callers should check isSuccess rather than assume the fields are set.
 */
package com.rennemex.jfpalpay_v2_ui.bean;

import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NoCardInfo implements Serializable{
    //合作商系统订单编号
    private String sysOrderId;
    //合作商编码
    private String orgCode;
    //业务请求编码
    private String code;
    private String bizCode;
    //编码图片URL
    private String codeImgUrl;
    //业务请求URL
    private String codeUrl;
    private String merchantCode;

    /**
     * Reads only the "mate" object of the response text and sets code from it, so every other
     * field stays null. If "mate" is absent or the text is not JSON, code stays null and isSuccess
     * returns false.
     */
    public NoCardInfo(ResponseBuilder response) {
        try {
            JSONObject res = new JSONObject(response.getResponse()).getJSONObject("mate");

            setCode(res.has("code") ? res.getString("code") : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setCodeUrl(String codeUrl) {
        this.codeUrl = codeUrl;
    }

    /**
     * Expects {"result":{"mate":{...},"result":{...}}}. mate is taken from the outer result before
     * any descent, and the data fields come from the inner result when present, else from the
     * outer one. E.g. {"result":{"mate":{"code":"0000"},"result":{"codeUrl":"u"}}} gives code
     * "0000", codeUrl "u", and "" for codeImgUrl and sysOrderId. A missing outer mate aborts
     * before any setter runs.
     */
    public NoCardInfo(String response) {
        try {
            JSONObject res = new JSONObject(response).getJSONObject("result");

            JSONObject mate = res.getJSONObject("mate");

            if (res.has("result")) {
                res = res.getJSONObject("result");
            }

            setCode(mate.has("code") ? mate.getString("code") : "");
            setCodeImgUrl(res.has("codeImgUrl") ? res.getString("codeImgUrl") : "");
            setCodeUrl(res.has("codeUrl") ? res.getString("codeUrl") : "");
            setSysOrderId(res.has("sysOrderId") ? res.getString("sysOrderId") : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The constant is on the left, so a null code yields false instead of throwing.
     */
    public boolean isSuccess() {
        return "0000".equals(code);
    }

    public String getCodeUrl() {
        return codeUrl;
    }

    public void setCodeImgUrl(String codeImgUrl) {
        this.codeImgUrl = codeImgUrl;
    }


    public String getBizCode() {
        return bizCode;
    }

    public void setSysOrderId(String sysOrderId) {
        this.sysOrderId = sysOrderId;
    }

    public String getCode() {
        return code;
    }

    /**
     * Maps WK_002 to "02", WK_003 to "01", WK_004 to "03" and anything else to "00"; e.g. "WK_009"
     * becomes "00". A null argument throws NullPointerException because equals is called on it.
     */
    public void setBizCode(String bizCode) {
        this.bizCode = bizCode.equals("WK_002") ? "02" : bizCode.equals("WK_003") ? "01" : bizCode.equals("WK_004") ? "03" : "00";
    }

    public void setCode(String code) {
        this.code = code;
    }
}
