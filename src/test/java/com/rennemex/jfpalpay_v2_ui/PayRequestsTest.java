/*
 * Calls RenneMexPay's network jobs as a host would and checks what reaches the listener. Each job
 * reports through a PayCallStateListener, and TestSupport.Reports collects states, errors and JSON
 * so that result() can wait for the next finished job. setUp points the SDK at a local
 * PaymentServer. Some tests repoint RequestUrlConfig.payUrl at sockets of their own, and tearDown
 * restores the 30/30/30 timeouts that one test changes. A payment is completed by fetching the
 * code URL the server returned; after that, qrPayResult queries see the order as paid.
 */
package com.rennemex.jfpalpay_v2_ui;

import static com.rennemex.jfpalpay_v2_ui.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rennemex.jfpalpay_v2_ui.bean.NoCardInfo;
import com.rennemex.jfpalpay_v2_ui.bean.SalesSlipInfo;
import com.rennemex.jfpalpay_v2_ui.request.QrPayResult;
import com.rennemex.jfpalpay_v2_ui.request.RequestUrlConfig;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.request.parser.ResponseParser;
import com.rennemex.standin.PaymentServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** The SDK's network jobs, called as a host calls RenneMexPay, against the payment-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayRequestsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final RenneMexPay pay = RenneMexPay.getInstance();
	private PaymentServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startSdk();
	}

	@After
	public void tearDown() {
		pay.setConnectTimeout(30, 30, 30);
		server.stop();
	}

	/**
	 * Keeps the one reply of qrPayResult, whether success or failure, so query can wait on it.
	 */
	private static final class Query extends QrPayResult {
		ResponseBuilder reply;

		@Override
		protected void onSuccess(ResponseBuilder response) {
			reply = response;
		}

		@Override
		protected void onFailure(ResponseBuilder response) {
			reply = response;
		}
	}

	/**
	 * Returns once either callback has run; await fails after 20 s if neither does.
	 */
	private ResponseBuilder query(PayInfo info) {
		Query query = new Query();
		pay.qrPayResult(info, query);
		await(() -> query.reply != null);
		return query.reply;
	}

	@Test
	public void initSelectsEnvironment() {
		// With false, init picks the production URLs; with true, the test URLs.
		pay.init(context, false);
		assertEquals("https://pay.example/", RequestUrlConfig.payUrl);
		assertEquals("https://upload.example:9527/", RequestUrlConfig.uploadUrl);
		pay.init(context, true);
		assertEquals("https://test-pay.example/", RequestUrlConfig.payUrl);
		assertEquals("http://test-upload.example:9527/", RequestUrlConfig.uploadUrl);
	}

	@Test
	public void readTimeoutReachesTheClient() throws Exception {
		// The socket is bound with a backlog of 1 but never accepts or answers, so the connection
		// is made, no bytes come back, and only the read timeout can end the call.
		try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			RequestUrlConfig.payUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
			// Only the middle value is 1; the other two are 5. The job must fail with SDK06 in
			// under 4000 ms, which only the 1 s read timeout allows.
			pay.setConnectTimeout(5, 1, 5);
			TestSupport.Reports reports = new TestSupport.Reports();
			long start = System.currentTimeMillis();
			pay.queryAccountMoney(context, TestSupport.order("100"), reports);
			assertEquals("SDK06", reports.result().getString("code"));
			assertTrue(System.currentTimeMillis() - start < 4000);
		}
	}

	@Test
	public void orderAuthDecryptsTheOrder() throws Exception {
		TestSupport.Reports reports = new TestSupport.Reports();
		pay.orderAuth(context, TestSupport.order("100"), reports);
		// The first state report (0x1A0, empty message) is made before the call returns; the
		// second arrives once the reply is decoded.
		assertEquals("state:0x1A0:", reports.all.get(0));
		await(() -> reports.all.size() > 1);
		assertEquals("state:0x1A5:300", reports.last());

		// A second call is followed at once by destroy. After waiting a second, the last report is
		// still the start state, so no reply is delivered after destroy.
		pay.orderAuth(context, TestSupport.order("100"), reports);
		pay.destroy();
		long until = System.currentTimeMillis() + 1000;
		await(() -> System.currentTimeMillis() > until);
		assertEquals("destroyed before the reply", "state:0x1A0:", reports.last());
	}

	@Test
	public void qrPaymentIsPaidByItsCode() throws Exception {
		PayInfo info = TestSupport.order("100");
		info.setBizCode("WK_002");
		TestSupport.Reports reports = new TestSupport.Reports();
		pay.noCardPay(context, info, reports);
		// NoCardInfo parses the job's success JSON; the code URL it holds points at the local
		// server.
		NoCardInfo noCard = new NoCardInfo(reports.result().toString());
		assertTrue(noCard.isSuccess());
		assertTrue(noCard.getCodeUrl().startsWith(server.url()));

		// Before payment the query answers OPQ84. Paying the code URL returns HTTP 200, and the
		// next query succeeds with a slip showing 1.00 for amount 100.
		assertEquals("OPQ84", query(info).getCode());
		assertEquals(200, TestSupport.pay(noCard.getCodeUrl()));
		ResponseBuilder paid = query(info);
		assertTrue(paid.isSuccess());
		SalesSlipInfo slip = new ResponseParser().parsePayOrderSlip(paid.getResponse());
		assertEquals("1.00", slip.getAmount());
		assertEquals("WK_002", slip.getTransactionType());
	}

	@Test
	public void unionQrPayPreparesThenPays() throws Exception {
		PayInfo info = TestSupport.order("250");
		// The empty sysOrderId is filled in by unionQRPay, and the later query needs it.
		info.setSysOrderId("");
		TestSupport.Reports reports = new TestSupport.Reports();
		pay.unionQRPay(context, info, reports);
		NoCardInfo noCard = new NoCardInfo(reports.result().toString());
		assertTrue(noCard.isSuccess());
		assertFalse(info.getSysOrderId().isEmpty());
		TestSupport.pay(noCard.getCodeUrl());
		// Amount 250 becomes 2.50 on the slip.
		assertEquals("2.50", new ResponseParser().parsePayOrderSlip(query(info).getResponse()).getAmount());
	}

	@Test
	public void balanceWithdrawalsAndAccount() throws Exception {
		PayInfo info = TestSupport.order("100");
		// A paid WK_003 order of 100 funds the balance that the later steps read.
		info.setBizCode("WK_003");
		TestSupport.Reports reports = new TestSupport.Reports();
		pay.noCardPay(context, info, reports);
		TestSupport.pay(new NoCardInfo(reports.result().toString()).getCodeUrl());

		pay.queryAccountMoney(context, info, reports);
		assertEquals("100", reports.result().getJSONObject("result").getJSONObject("result").getString("balance"));
		pay.queryWithdrawalsAccountTask(context, info, reports);
		// Before any withdrawal, the account query answers OPW03.
		assertEquals("OPW03", reports.result().getString("code"));

		// 150 is more than the balance of 100 and is refused with OPW01. 60 then succeeds, leaving
		// 100 − 60 = 40.
		info.setAmount("150");
		pay.withdrawalsTask(context, info, reports);
		assertEquals("OPW01", reports.result().getString("code"));
		info.setAmount("60");
		pay.withdrawalsTask(context, info, reports);
		JSONObject done = reports.result();
		assertEquals("0000", done.getString("code"));
		assertEquals("40", done.getJSONObject("result").getJSONObject("result").getString("balance"));
		pay.queryWithdrawalsAccountTask(context, info, reports);
		// The account comes back masked; its first six and last four digits match the order's
		// userBankList 6222020000001234.
		assertEquals("622202******1234", reports.result().getJSONObject("result").getJSONObject("result").getString("account"));
	}

	@Test
	public void executeTaskPostsTheNamedAction() throws Exception {
		// executeTask posts to any path under payUrl with the given params; the server echoes
		// merchantCode back inside result.result.
		HashMap<String, Object> params = new HashMap<>();
		params.put("merchantCode", "M0009");
		TestSupport.Reports reports = new TestSupport.Reports();
		pay.executeTask(context, "rc-server/openpay/queryAccount", params, new HashMap<String, Object>(), reports);
		JSONObject reply = reports.result();
		assertEquals("0000", reply.getString("code"));
		assertEquals("M0009", reply.getJSONObject("result").getJSONObject("result").getString("merchantCode"));

		// An unknown path gives OP404. It arrives as JSON through onSuccessCall, since result()
		// picks only JSON reports.
		pay.executeTask(context, "rc-server/openpay/nothing", params, new HashMap<String, Object>(), reports);
		assertEquals("OP404", reports.result().getString("code"));
	}

	@Test
	public void repliesThatFail() throws Exception {
		// An HTTP server on a free port answers every path with 200 and an HTML body; a reply that
		// is not JSON must end as SDK06.
		HttpServer garbage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		garbage.createContext("/", exchange -> {
			byte[] body = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		garbage.start();
		RequestUrlConfig.payUrl = "http://127.0.0.1:" + garbage.getAddress().getPort() + "/";
		TestSupport.Reports reports = new TestSupport.Reports();
		pay.queryAccountMoney(context, TestSupport.order("100"), reports);
		assertEquals("SDK06", reports.result().getString("code"));
		garbage.stop(0);

		// That server is stopped but payUrl still points at it, so the connection is refused, and
		// that too ends as SDK06.
		pay.noCardPay(context, TestSupport.order("100"), reports);
		assertEquals("SDK06", reports.result().getString("code"));

		RequestUrlConfig.payUrl = server.url();
		PayInfo info = TestSupport.order("100");
		info.setBizCode("WK_002");
		pay.noCardPay(context, info, reports);
		NoCardInfo refusedNoCard = new NoCardInfo(reports.result().toString());
		assertTrue(refusedNoCard.isSuccess());
		// A non-numeric amount is refused by the server with OPE01, which is still reported as
		// JSON.
		info.setAmount("abc");
		pay.noCardPay(context, info, reports);
		assertEquals("OPE01", reports.result().getString("code"));
	}
}
