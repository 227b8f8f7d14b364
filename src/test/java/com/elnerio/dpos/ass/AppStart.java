/*
 * Runs MainActivity under Robolectric and drives it through Page against a local PaymentServer.
 * After init, both request URLs are pointed at the server, and each handler is called in turn,
 * with its answer printed and some of them asserted. The calls depend on one another: the QR
 * result changes only after the payer step, and the later reads follow the withdrawal.
 */
package com.elnerio.dpos.ass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennemex.jfpalpay_v2_ui.TestSupport;
import com.rennemex.jfpalpay_v2_ui.bean.NoCardInfo;
import com.rennemex.jfpalpay_v2_ui.request.RequestUrlConfig;
import com.rennemex.standin.PaymentServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity under Robolectric with the payment-server stand-in; the page's part calls
 * the request handlers and prints their answers (mvn -B test -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/**
	 * Returns the answer unchanged so that the print can wrap an assertion.
	 */
	private static JSONObject show(String handler, JSONObject answer) {
		System.out.println(handler + " -> " + answer);
		return answer;
	}

	@Test
	public void requestHandlersAnswerWhatTheSdkReports() throws Exception {
		PaymentServer server = PaymentServer.start();
		Page page = new Page(true);
		// The URLs are assigned after init, so whatever init configured is replaced by the
		// server's address for every later call.
		show("init", page.call("init", "{\"test\":true}", "version"));
		RequestUrlConfig.payUrl = server.url();
		RequestUrlConfig.uploadUrl = server.url();
		String order = "{\"merchantCode\":\"M0001\",\"merchantName\":\"测试商户\",\"amount\":\"100\",\"sysOrderId\":\"SO1\","
				+ "\"bizCode\":\"WK_002\",\"userBankList\":\"6222020000001234\",\"swiperList\":[\"M60\"]}";
		// The wait ends once the answer text holds "result"; NoCardInfo then parses the whole
		// answer and must report success.
		JSONObject noCard = show("noCardPay", page.call("noCardPay", order, "result"));
		NoCardInfo info = new NoCardInfo(noCard.toString());
		assertTrue(info.isSuccess());
		// Before anyone pays, the QR result is expected to be OPQ84; once TestSupport.pay has hit
		// the code URL, the same call is expected to return 0000.
		assertEquals("OPQ84", show("qrPayResult", page.call("qrPayResult", order, "code")).getString("code"));
		System.out.println("payer scans " + info.getCodeUrl() + " -> HTTP " + TestSupport.pay(info.getCodeUrl()));
		assertEquals("0000", show("qrPayResult", page.call("qrPayResult", order, "0000")).getString("code"));
		show("queryAccountMoney", page.call("queryAccountMoney", order, "balance"));
		// Replacing the text swaps the amount from 100 to 40. The executeTask call further on
		// expects a balance of "60".
		show("withdrawals", page.call("withdrawals", order.replace("\"100\"", "\"40\""), "code"));
		assertEquals("622202******1234", show("queryWithdrawalsAccount", page.call("queryWithdrawalsAccount", order, "code"))
				.getJSONObject("result").getJSONObject("result").getString("account"));
		// executeTask passes an action path, params and headers; the balance is expected two
		// result levels deep.
		assertEquals("60", show("executeTask", page.call("executeTask", "{\"action\":\"rc-server/openpay/queryAccount\","
				+ "\"params\":{\"merchantCode\":\"M0001\"},\"headers\":{\"X-Trace\":\"1\"}}", "balance"))
				.getJSONObject("result").getJSONObject("result").getString("balance"));
		// Replacing the text gives these orders their own ids, SO2 and SO3, apart from SO1.
		show("unionQRPay", page.call("unionQRPay", order.replace("SO1", "SO2"), "codeUrl"));
		assertEquals("0x1A5", show("orderAuth", page.call("orderAuth", order.replace("SO1", "SO3"), "0x1A5")).getString("state"));
		server.stop();
	}
}
