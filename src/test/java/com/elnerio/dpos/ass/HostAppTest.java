/*
 * Robolectric tests that call MainActivity's bridge handlers as the page script would, and then
 * play the other side. That means answering the system permission request, returning activity
 * results and clicking dialog buttons. Started activities are polled for with TestSupport.await
 * and consumed one at a time. Answers are matched by call id and by a piece of expected text.
 * tearDown resets the static voice switch so that no test inherits it from another.
 */
package com.elnerio.dpos.ass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.rennemex.jfpalpay_v2_ex_ui.details.DetailsActivity;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.TestSupport;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceMedia;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The host app's handler families, called as its page calls them. */
@RunWith(RobolectricTestRunner.class)
public class HostAppTest {
	/**
	 * Shared order for the pay tests. Its payType "1,3" and its second swiper model are checked
	 * again in the PayInfo that the cashier receives.
	 */
	private static final String ORDER = "{\"merchantCode\":\"M0001\",\"amount\":\"100\",\"payType\":\"1,3\","
			+ "\"swiperList\":[\"M60\",\"P80\"],\"snList\":[\"0001&T1\"]}";

	@After
	public void tearDown() {
		// openPrompt is static, so a value set by voicePromptSwitchIsKept would otherwise leak
		// into later tests.
		VoiceMedia.openPrompt = false;
	}

	/**
	 * Clicks a button of the newest AlertDialog, then drains the main looper so that work posted
	 * by the click runs before the next assertion.
	 */
	private static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each started activity is handed out
	 * once.
	 */
	private static Intent awaitStarted(ShadowActivity activity) {
		TestSupport.await(() -> activity.peekNextStartedActivity() != null);
		return activity.getNextStartedActivity();
	}

	/** The user answers the system's permission dialog. */
	private static void answerPermissions(ShadowActivity host, int... results) {
		Intent asked = awaitStarted(host);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
		// Echoes the requested names back with the given results in order; 0 is PERMISSION_GRANTED
		// and PERMISSION_DENIED is -1.
		host.receiveResult(asked, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void payOpensTheCashierAndAnswersItsResult() throws Exception {
		Page page = new Page(true);
		// With permissions granted before setup, the page is loaded straight away.
		assertEquals(MainActivity.PAGE, shadowOf(page.webView).getLastLoadedUrl());
		String pay = page.send("pay", ORDER);
		ShadowActivity host = shadowOf(page.controller.get());
		Intent cashier = awaitStarted(host);
		assertEquals(DetailsActivity.class.getName(), cashier.getComponent().getClassName());
		PayInfo info = (PayInfo) cashier.getSerializableExtra("com.rennemex.jfpalpay.payInfo");
		assertEquals("1,3", info.getPayType());
		assertEquals("P80", info.getSwiperList().get(1));

		// The host result RESULT_CODE_CARD_PAY is expected to reach the page as resultCode 101,
		// together with the pay code.
		host.receiveResult(cashier, RenneMexPay.RESULT_CODE_CARD_PAY, new Intent().putExtra(RenneMexPay.PAY_CODE, "0000")
				.putExtra(RenneMexPay.PAY_MSG, "{\"code\":\"0000\"}"));
		JSONObject paid = page.answer(pay, "resultCode");
		assertEquals(101, paid.getInt("resultCode"));
		assertEquals("0000", paid.getString("code"));
	}

	@Test
	public void refusedPermissionsAndACancelledPayScreen() throws Exception {
		// Nothing is granted, so setup asks for the four permissions of Page.PERMISSIONS.
		Page page = new Page(false);
		ShadowActivity host = shadowOf(page.controller.get());
		// Refusing only the first permission still loads the page, but a dialog appears; its
		// positive button opens this app's details screen in the system settings.
		answerPermissions(host, PackageManager.PERMISSION_DENIED, 0, 0, 0);
		assertEquals(MainActivity.PAGE, shadowOf(page.webView).getLastLoadedUrl());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.getNextStartedActivity().getAction());

		String refused = page.send("pay", ORDER);
		// The pay handler asks again, this time for three permissions. Refusing the second makes
		// the call answer with code PERMISSION.
		answerPermissions(host, 0, PackageManager.PERMISSION_DENIED, 0);
		assertEquals("PERMISSION", page.answer(refused, "PERMISSION").getString("code"));

		String cancelled = page.send("pay", ORDER);
		// With all three granted, the cashier is started; cancelling it sends back RESULT_CANCELED
		// with the SDK01 pay code.
		answerPermissions(host, 0, 0, 0);
		host.receiveResult(awaitStarted(host), Activity.RESULT_CANCELED, new Intent().putExtra(RenneMexPay.PAY_CODE, "SDK01"));
		JSONObject answer = page.answer(cancelled, "resultCode");
		assertEquals(Activity.RESULT_CANCELED, answer.getInt("resultCode"));
		assertEquals("SDK01", answer.getString("code"));
	}

	@Test
	public void deviceHandlersAnswerWhatTheSdkReports() throws Exception {
		// The server returned by startSdk is stopped at once, so these handler calls run with no
		// server listening.
		TestSupport.startSdk().stop();
		Page page = new Page(true);
		// The wait ends on the text SDK17, which is the code that showQRcode is expected to answer
		// with.
		assertEquals("SDK17", page.call("showQRcode", "{\"content\":\"http://x\",\"title\":\"02\"}", "SDK17").getString("code"));
		// Here openNfc answers -1. In PluginPathTest, where the NFC hardware exists but is off, it
		// returns 1.
		assertEquals(-1, page.call("openNfc", "{}", "code").getInt("code"));
		assertTrue(page.call("disableNFC", "{}", "disabled").getBoolean("disabled"));
		assertTrue(page.call("destroy", "{}", "destroyed").getBoolean("destroyed"));
		assertEquals(5, page.call("setConnectTimeout", "{\"connect\":5,\"read\":6,\"write\":7}", "connect").getInt("connect"));
	}

	@Test
	public void voicePromptSwitchIsKept() throws Exception {
		Page page = new Page(true);
		// After the static is cleared, getOpenPrompt still reads true for the key, so the switch
		// is kept beyond the static field.
		assertTrue(page.call("setOpenPrompt", "{\"key\":\"voice\",\"open\":true}", "openPrompt").getBoolean("openPrompt"));
		VoiceMedia.openPrompt = false;
		assertTrue(page.call("getOpenPrompt", "{\"key\":\"voice\"}", "openPrompt").getBoolean("openPrompt"));
		// Waiting for the text "false" lets this wait skip the earlier answers, which contain
		// true.
		assertFalse(page.call("setOpenPrompt", "{\"key\":\"voice\",\"open\":false}", "false").getBoolean("openPrompt"));
	}

	@Test
	public void scanAnswersTheScannersResult() throws Exception {
		Page page = new Page(true);
		String call = page.send("scan", "{}");
		ShadowActivity host = shadowOf(page.controller.get());
		Intent scan = awaitStarted(host);
		// The scanner is started through the ZXing scan action, and its SCAN_RESULT extra is
		// expected back unchanged.
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		host.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "6901234567892"));
		assertEquals("6901234567892", page.answer(call, "SCAN_RESULT").getString("SCAN_RESULT"));
	}

	@Test
	public void pageNavigationAndExit() throws Exception {
		Page page = new Page(true);
		// startH5View loads the given URL into the same web view that holds the page.
		page.call("startH5View", "{\"url\":\"file:///android_asset/index.html#help\"}", "url");
		assertEquals("file:///android_asset/index.html#help", shadowOf(page.webView).getLastLoadedUrl());
		page.call("exit", "{}", "exit");
		// exit asks first: the negative button leaves the activity running, and a second exit
		// confirmed with the positive button finishes it.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(page.controller.get().isFinishing());
		page.call("exit", "{}", "exit");
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(page.controller.get().isFinishing());
	}
}
