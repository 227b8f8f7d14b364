/*
 * Shared helpers for the Robolectric tests. startSdk brings the SDK up against a fresh local
 * PaymentServer, and await polls a condition while running the main looper. pay and payable
 * complete an order by fetching its code URL, and order builds a filled-in PayInfo. Reports
 * records every listener callback in order, so tests can wait for the next JSON result.
 */
package com.rennemex.jfpalpay_v2_ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import com.rennemex.jfpalpay_v2_ui.request.RequestUrlConfig;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.standin.PaymentServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: the SDK started against the payment-server stand-in, waiting, reports. */
public final class TestSupport {
	private TestSupport() {
	}

	/** RenneMexPay.init as the host calls it (Bluetooth granted), with its plug-ins unpacked and its URLs on the stand-in. */
	public static PaymentServer startSdk() throws Exception {
		PaymentServer server = PaymentServer.start();
		Context context = RuntimeEnvironment.getApplication();
		// The Bluetooth and location permissions are granted before init, as for a host that holds
		// them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
		// init with true selects the test URLs; both are then overwritten with the local server's,
		// so every request goes there.
		RenneMexPay.getInstance().init(context, true);
		RequestUrlConfig.payUrl = server.url();
		RequestUrlConfig.uploadUrl = server.url();
		// Waits until config.bin exists in the app's private opp directory before handing the
		// server back.
		File config = new File(context.getDir("opp", Context.MODE_PRIVATE), "config.bin");
		await(config::exists);
		Thread.sleep(300);
		return server;
	}

	/**
	 * Checks the condition every 5 ms for up to 20 s and idles the main looper each round, so work
	 * posted from background threads runs. It throws AssertionError on timeout or when
	 * interrupted.
	 */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The payer scans the QR code. */
	public static int pay(String codeUrl) throws Exception {
		// A failed status is returned, not thrown; only the response code is read. Failing to
		// connect does throw.
		HttpURLConnection connection = (HttpURLConnection) new URL(codeUrl).openConnection();
		int status = connection.getResponseCode();
		connection.disconnect();
		return status;
	}

	/** Pays info's order by its code once the server has it; false while it has not. */
	public static boolean payable(PaymentServer server, PayInfo info) {
		try {
			// Returns false on any status other than 200 or on any exception, so await can call it
			// again.
			return pay(server.url() + "pay/" + info.getSysOrderId()) == 200;
		} catch (Exception e) {
			return false;
		}
	}

	public static PayInfo order(String amount) {
		PayInfo info = new PayInfo();
		info.setMerchantCode("M0001");
		info.setMerchantName("测试商户");
		info.setOrgCode("ORG01");
		info.setMobileNo("13800000000");
		info.setAmount(amount);
		info.setGoodsDesc("测试商品");
		// nanoTime keeps the ids of orders built in one run distinct.
		info.setMerchantOrderId("MO" + System.nanoTime());
		info.setSysOrderId("SO" + System.nanoTime());
		// All six pay types and both reader models, M60 and P80, are offered by default.
		info.setPayType("1,2,0,3,4,5");
		info.setUserBankList("6222020000001234");
		info.setSwiperList(Arrays.asList("M60", "P80"));
		info.setSnList(Arrays.asList("0001&T0000001"));
		return info;
	}

	/** Every report of the SDK as "state:id:msg", "error:code" or the success JSON. */
	public static final class Reports extends PayCallStateListener {
		public final List<String> all = new ArrayList<>();

		@Override
		public void onStateCall(String stateId, String message) {
			all.add("state:" + stateId + ":" + message);
		}

		@Override
		public void onErrorStateCall(ResultCodes resultCodes) {
			all.add("error:" + resultCodes.getCode());
		}

		@Override
		public void onSuccessCall(String messageJson, Object... objects) {
			all.add(messageJson);
		}

		/**
		 * Index just past the last JSON handed out, so one Reports can serve several jobs in turn.
		 */
		private int consumed;

		/** The next JSON that ended a job, waited for. */
		public JSONObject result() throws Exception {
			// Waits for a JSON entry at or after consumed; state and error entries are skipped
			// because they do not start with a brace.
			await(() -> next() >= 0);
			int index = next();
			consumed = index + 1;
			return new JSONObject(all.get(index));
		}

		private int next() {
			for (int i = consumed; i < all.size(); i++) {
				if (all.get(i).startsWith("{")) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Empty string when nothing has been reported yet.
		 */
		public String last() {
			return all.isEmpty() ? "" : all.get(all.size() - 1);
		}
	}
}
