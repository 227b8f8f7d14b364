/*
 * Sends every SDK request as a JSON POST through one shared OkHttp client and hands the reply back
 * on the main thread. Most named operations start from fields(), which merges the host's order
 * data with the current step's values. They then add step-specific keys and pass the map to post.
 * post enqueues the call, and reply delivers a ResponseBuilder built from the body, or from null
 * when the call fails. The client is rebuilt lazily whenever ConnectTimeoutConfig's timeouts
 * differ from those it was built with.
 */
package com.rennemex.jfpalpay_v2_ui.request;

import android.os.Handler;
import android.os.Looper;

import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.util.Base64Util;
import com.rennemex.jfpalpay_v2_ui.util.LogUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's requests to the payment server: JSON posted off the caller's thread, the reply handed
 * to its QrPayResult on the main thread as a ResponseBuilder (no reply gives SDK06).
 */
public final class NetworkFacade {
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	/**
	 * Created on the first getInstance, which is synchronized so concurrent first calls share one
	 * instance.
	 */
	private static NetworkFacade instance;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OkHttpClient client;
	/**
	 * Timeouts the current client was built with, in the order connect, read, write.
	 */
	private int[] clientTimeouts;

	private NetworkFacade() {
	}

	public static synchronized NetworkFacade getInstance() {
		if (instance == null) {
			instance = new NetworkFacade();
		}
		return instance;
	}

	/** The client, built again when ConnectTimeoutConfig has changed. */
	private synchronized OkHttpClient client() {
		// Read on every request, so a change through setConnectTimeout applies to the next call.
		// For example, 30/30/30 changed to 60/30/30 fails Arrays.equals and builds a new client.
		int[] timeouts = {ConnectTimeoutConfig.connectTimeout, ConnectTimeoutConfig.readTimeout,
				ConnectTimeoutConfig.writeTimeout};
		if (client == null || !Arrays.equals(timeouts, clientTimeouts)) {
			client = new OkHttpClient.Builder().connectTimeout(timeouts[0], TimeUnit.SECONDS)
					.readTimeout(timeouts[1], TimeUnit.SECONDS).writeTimeout(timeouts[2], TimeUnit.SECONDS).build();
			clientTimeouts = timeouts;
		}
		return client;
	}

	private HashMap<String, Object> fields(SDKPayInfo2 info) {
		SDKPayInfo payInfo = info.getPayInfo();
		HashMap<String, Object> map = new HashMap<>();
		map.put("orgCode", payInfo.getOrgCode());
		map.put("merchantCode", payInfo.getMerchantCode());
		map.put("merchantName", payInfo.getMerchantName());
		map.put("mobileNo", payInfo.getMobileNo());
		map.put("authCode", payInfo.getAuthCode());
		// The step's own order id and amount win over the host's. When SDKPayInfo2 holds none, the
		// host's values are sent.
		map.put("sysOrderId", info.getSysOrderId() != null ? info.getSysOrderId() : payInfo.getSysOrderId());
		map.put("merchantOrderId", payInfo.getMerchantOrderId());
		map.put("goodsDesc", payInfo.getGoodsDesc());
		map.put("amount", info.getAmount() != null ? info.getAmount() : payInfo.getAmount());
		map.put("payType", payInfo.getPayType());
		map.put("bizCode", payInfo.getBizCode());
		// transNo comes only from the step model, with no fallback to the host's data.
		map.put("transNo", info.getTransNo());
		map.put("snCode", payInfo.getSnCode());
		map.put("sysTerminalCode", payInfo.getSysTerminalCode());
		map.put("userBankList", payInfo.getUserBankList());
		map.put("longitude", payInfo.getLongitude());
		map.put("latitude", payInfo.getLatitude());
		map.put("city", payInfo.getCity());
		return map;
	}

	private void post(String url, Map<String, Object> params, Map<String, Object> headers, Object tag,
			final QrPayResult callback) {
		LogUtil.debug("request %s", url);
		Request.Builder builder = new Request.Builder().url(url).tag(tag)
				.post(RequestBody.create(JSON, new JSONObject(params).toString()));
		if (headers != null) {
			for (Map.Entry<String, Object> header : headers.entrySet()) {
				// Values go through String.valueOf, so a null header value is sent as the text
				// "null".
				builder.header(header.getKey(), String.valueOf(header.getValue()));
			}
		}
		// enqueue runs the call on OkHttp's dispatcher threads, so both callbacks below run off
		// the main thread; reply moves them back.
		client().newCall(builder.build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// A connection or timeout failure becomes a reply built from null.
				reply(callback, new ResponseBuilder((String) null));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Any HTTP status, error codes included, reaches the callback with its body. Only
				// a call that gets no response goes through onFailure.
				reply(callback, new ResponseBuilder(response.body().string()));
			}
		});
	}

	private void reply(final QrPayResult callback, final ResponseBuilder response) {
		// Posting to the main looper lets QrPayResult handlers touch views and finish activities,
		// as the pay screens do.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.deliver(response);
			}
		});
	}

	public void createOrder(SDKPayInfo2 info, String tag, QrPayResult callback) {
		post(RequestUrlConfig.payUrl + "rc-server/openpay/createOrder", fields(info), null, tag, callback);
	}

	public void noCardPay(SDKPayInfo2 info, String tag, String bizCode, QrPayResult callback) {
		HashMap<String, Object> map = fields(info);
		// Replaces the host's bizCode from fields() with the one passed in.
		map.put("bizCode", bizCode);
		post(RequestUrlConfig.payUrl + "rc-server/openpay/noCardPay", map, null, tag, callback);
	}

	public void request(String path, HashMap<String, Object> params, QrPayResult callback) {
		// Sends the caller's params as they are, with no order fields and no tag.
		post(RequestUrlConfig.payUrl + path, params, null, null, callback);
	}

	public void executeTask(String action, HashMap<String, Object> params, HashMap<String, Object> headers,
			QrPayResult callback) {
		post(RequestUrlConfig.payUrl + action, params, headers, null, callback);
	}

	public void queryAccountMoney(SDKPayInfo2 info, String tag, QrPayResult callback) {
		post(RequestUrlConfig.payUrl + "rc-server/openpay/queryAccount", fields(info), null, tag, callback);
	}

	public void withdrawals(SDKPayInfo2 info, String tag, QrPayResult callback) {
		post(RequestUrlConfig.payUrl + "rc-server/openpay/withdraw", fields(info), null, tag, callback);
	}

	public void queryWithdrawalsAccount(SDKPayInfo2 info, String tag, QrPayResult callback) {
		post(RequestUrlConfig.payUrl + "rc-server/openpay/queryWithdrawAccount", fields(info), null, tag, callback);
	}

	public void prepareUnionQRPay(SDKPayInfo2 info, String tag, QrPayResult callback) {
		post(RequestUrlConfig.payUrl + "rc-server/openpay/unionQRPrepare", fields(info), null, tag, callback);
	}

	public void unionQRPay(SDKPayInfo2 info, String tag, QrPayResult callback) {
		post(RequestUrlConfig.payUrl + "rc-server/openpay/unionQRPay", fields(info), null, tag, callback);
	}

	/** 银行卡支付: the card, its password and the order. */
	public void cardPay(SDKPayInfo2 info, String tag, QrPayResult callback) {
		HashMap<String, Object> map = fields(info);
		map.put("cardInfo", info.getCardInfo());
		map.put("cardPassword", info.getCardPassword());
		map.put("passwordType", info.getPasswordType());
		map.put("payMethod", info.getPayMethod());
		map.put("mobileUUID", info.getMobileUUID());
		post(RequestUrlConfig.payUrl + "rc-server/openpay/cardPay", map, null, tag, callback);
	}

	/** 上传签名: the signature PNG of the order, Base64. */
	public void uploadSign(SDKPayInfo2 info, String tag, QrPayResult callback) {
		HashMap<String, Object> map = fields(info);
		// The PNG that the signing screen set, sent as Base64 text under "sign".
		map.put("sign", Base64Util.encode(info.getSignBitmapByte()));
		// Only this call goes to uploadUrl; every other request uses payUrl.
		post(RequestUrlConfig.uploadUrl + "rc-upload/sign", map, null, tag, callback);
	}
}
