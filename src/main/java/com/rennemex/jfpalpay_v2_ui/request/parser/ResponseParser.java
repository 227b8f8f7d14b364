/*
 * Turns decoded server replies into the SDK's beans. fillKeyboardInfo and fillPayInfo read the
 * result payload of a ResponseBuilder and copy fields into an existing SDKPayInfo2; only
 * fillKeyboardInfo first decrypts that payload natively with the reply's aesKey. The two slip
 * parsers URL-decode a raw reply and read a JSON string held in its "message" field. Every public
 * parser catches any exception, prints it and returns the object as filled so far, and missing
 * keys read as "" through optString. formatAmount turns cent strings into two-decimal yuan for
 * both slips.
 */
package com.rennemex.jfpalpay_v2_ui.request.parser;

import android.util.Base64;

import com.dianshua.paysdk.jni.DSSDKNativeSupport;
import com.rennemex.jfpalpay_v2_ui.bean.KeyboardInfo;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.bean.SalesSlipInfo;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseParser {


	private String optString(JSONObject json, String key) throws JSONException {
		if (json.has(key))
			return json.getString(key);
		else 
			return "";
	}
	
	/**
	 * Base64-decodes the input, then inflates it into a 4096-byte buffer that doubles while it
	 * fills, so the whole text comes back. The bytes become a String in the platform default
	 * charset.
	 */
	private String decodeZlib(String imgBase64) throws DataFormatException {
		
		byte[] data = Base64.decode(imgBase64, Base64.DEFAULT);

		Inflater decompresser = new Inflater();
		decompresser.setInput(data, 0, data.length);
		byte[] output = new byte[4 * 1024];
		int resultLength = decompresser.inflate(output);
		// The buffer grows only when the last inflate filled it exactly. For 9000 inflated bytes
		// the passes give 4096, then 8192 in a buffer of 8192, then 9000 in a buffer of 16384, and
		// the final copy trims the result to 9000 bytes.
		while (!decompresser.finished() && resultLength == output.length) {
			output = Arrays.copyOf(output, output.length * 2);
			resultLength += decompresser.inflate(output, resultLength, output.length - resultLength);
		}
		decompresser.end();
		String outputString = new String(Arrays.copyOf(output, resultLength));
		return outputString;
	}
	
	/**
	 * 处理键盘动态部分
	 */
	public SDKPayInfo2 fillKeyboardInfo(ResponseBuilder response, SDKPayInfo2 info) {
		List<KeyboardInfo> kbInfos = new ArrayList<KeyboardInfo>();
		try {
			String result = DSSDKNativeSupport.getInstance().getDecryptContent(response.getAesKey(), response.getResult());

			JSONObject msgData = new JSONObject(result);
			// "keyboards" holds the array as a JSON string rather than a nested array, hence the
			// second parse. Each image is stored as its inflated text, which the keyboard view
			// later Base64-decodes into a bitmap.
			String keyboards = msgData.getString("keyboards");
			JSONArray kbArray = new JSONArray(keyboards);
			for (int i = 0; i < kbArray.length(); i++) {
				JSONObject tt = kbArray.getJSONObject(i);
				KeyboardInfo kbInfo = new KeyboardInfo();
				kbInfo.setImgBase64(decodeZlib(tt.getString("imgBase64")));
				kbInfo.setIndexValue(tt.getString("indexValue"));
				kbInfo.setOrder(tt.getString("order"));
				kbInfos.add(kbInfo);
			}
			// The key list is set only after every entry has parsed, so one bad entry leaves info
			// without keyboards and skips all the fields below.
			info.setKeyboards(kbInfos);
			// An absent or empty rndArray splits into one empty string, not an empty array.
			info.setRndArray(optString(msgData, "rndArray").split("&"));
			info.setOrderValidityPeriod(optString(msgData, "orderValidityPeriod"));
			info.setNfcTerminalKey(optString(msgData, "nfcTerminalKey"));
			info.setAmount(optString(msgData, "amount"));
			info.setSysOrderId(optString(msgData, "sysOrderId"));
			info.setMerchantOrderId(optString(msgData, "orderId"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * 解析小票
	 */
	public SalesSlipInfo parseSalesSlip(String resp) {
	    	
		SalesSlipInfo salesSlipInfo = new SalesSlipInfo();
		try {
			// 返回数据通过URLEncoder转后，从前往后依次解码
			String _json = URLDecoder.decode(resp, "UTF-8");
			JSONObject json = new JSONObject(_json);
			// "message" holds a JSON object serialized as a string, so it is parsed a second time.
			JSONObject msgData = new JSONObject(json.getString("message"));
			// A non-numeric amount throws in formatAmount, which ends parsing and leaves every
			// later field unset.
			salesSlipInfo.setAmount(formatAmount(optString(msgData, "amount")));
			salesSlipInfo.setAcquiringBank(optString(msgData, "acquiringBand"));
			salesSlipInfo.setBankcardAssociation(optString(msgData, "bankCardAssociation"));
			salesSlipInfo.setCardNo(optString(msgData, "cardNo"));
			salesSlipInfo.setDateTime(optString(msgData, "dateTime"));
			salesSlipInfo.setExpiry(optString(msgData, "expiry"));
			salesSlipInfo.setIssuingBank(optString(msgData, "issuingBank"));
			salesSlipInfo.setMerchantNo(optString(msgData, "merchantId"));
			salesSlipInfo.setMerchantName(optString(msgData, "merchantName"));
			salesSlipInfo.setSelectNo(optString(msgData, "selectId"));
			salesSlipInfo.setTerminalId(optString(msgData, "terminalId"));
			salesSlipInfo.setTransactionType(optString(msgData, "transactionType"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return salesSlipInfo;
	}
	
	public SDKPayInfo2 fillPayInfo(ResponseBuilder response, SDKPayInfo2 info) {
	    try {
	        // Here the result is parsed as plain JSON with no decryption, and the system order id
	        // goes onto the nested pay info rather than onto info itself.
	        JSONObject msgData = new JSONObject(response.getResult());
	        info.setAmount(optString(msgData, "amount"));
	        info.getPayInfo().setSysOrderId(optString(msgData, "sysOrderId"));
	        info.setMerchantOrderId(optString(msgData, "orderId"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
	}
	
	public SalesSlipInfo parsePayOrderSlip(String resp) {
        SalesSlipInfo salesSlipInfo = new SalesSlipInfo();
        try {
            // 返回数据通过URLEncoder转后，从前往后依次解码
            String _json = URLDecoder.decode(resp, "UTF-8");
            JSONObject json = new JSONObject(_json);
            JSONObject msgData = new JSONObject(json.getString("message"));
            salesSlipInfo.setAmount(formatAmount(optString(msgData, "amount")));
            // When both parts are missing, the date-time becomes a single space.
            salesSlipInfo.setDateTime(optString(msgData, "localDate") + " " +optString(msgData, "localTime"));
            salesSlipInfo.setMerchantNo(optString(msgData, "merchantCode"));
            salesSlipInfo.setMerchantName(optString(msgData, "merchantName"));
            salesSlipInfo.setSelectNo(optString(msgData, "id"));
            salesSlipInfo.setTransactionType(optString(msgData, "payMethod"));
            salesSlipInfo.setPayOrderId(optString(msgData, "payOrderId"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return salesSlipInfo;
    }

	/**
	 * Cents are parsed as a double and divided by 100, so "12345" gives "123.45" and "5" gives
	 * "0.05". The pattern keeps at least one integer digit and exactly two decimals. Only "" maps
	 * straight to "0.00"; null or non-numeric text throws.
	 */
	public String formatAmount(final String cents) {
		String amount = "0.00";
		if (cents.isEmpty())
			return amount;
		DecimalFormat df = new DecimalFormat("##0.00");
		double yuan = Double.parseDouble(cents);
		yuan = yuan / 100.0;
		amount = df.format(yuan);
		return amount;
	}
}
