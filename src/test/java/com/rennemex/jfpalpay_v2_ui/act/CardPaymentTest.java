/*
 * Runs card payments from end to end. swipeWith or PluginPathTest.openNfcScreen gives the reading
 * screen, and enterPassword and signAndPay walk the PIN and signature screens built from each
 * started intent. closeSuccessPage and hostResult then read the result that the reading screen
 * sets for the host. The reading screen's controller is kept in payScreen, which every test must
 * set because tearDown destroys it before stopping the server. Each step takes the previous
 * screen's intent and asserts that it targets the expected activity.
 */
package com.rennemex.jfpalpay_v2_ui.act;

import static com.rennemex.jfpalpay_v2_ui.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_dl.PluginPathTest;
import com.rennemex.jfpalpay_v2_ex_ui.NfcActivity;
import com.rennemex.jfpalpay_v2_ex_ui.details.DetailsActivity;
import com.rennemex.jfpalpay_v2_ex_ui.swipe.SwipeCardActivity;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.TestSupport;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.standin.PaymentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Card payments from the pay screen to the result the host gets. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {
	private PaymentServer server;
	private ActivityController<?> payScreen;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startSdk();
	}

	@After
	public void tearDown() {
		payScreen.destroy();
		server.stop();
	}

	/** The swipe screen as the cashier opens it, a reader of that name picked. */
	private Intent swipeWith(String reader) {
		PayInfo info = TestSupport.order("100");
		info.setPayType("1,2");
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				DetailsActivity.class).putExtra("com.rennemex.jfpalpay.payInfo", info)).setup().get();
		details.findViewById(1).performClick();
		Intent swipe = shadowOf(details).getNextStartedActivity();
		assertEquals(SwipeCardActivity.class.getName(), swipe.getComponent().getClassName());

		@SuppressWarnings("unchecked")
		ActivityController<SwipeCardActivity>[] out = new ActivityController[1];
		PluginPathTest.openSwipeScreen((PayInfo) swipe.getSerializableExtra("com.rennemex.jfpalpay.payInfo"), out)
				.onScanResult(1, PluginPathTest.found(reader, "AA:BB:CC:DD:EE:01"));
		// Stored before the reader is picked, so tearDown destroys the screen even if a later step
		// fails.
		payScreen = out[0];
		PluginPathTest.pickReader(out[0].get());
		return PluginPathTest.awaitStarted(out[0].get());
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Six keys on the order's keyboard (a wrong one deleted first); the signature screen it opens. */
	private static Intent enterPassword(Intent password) {
		PasswordActivity screen = open(PasswordActivity.class, password);
		GridView keyboard = (GridView) ((FrameLayout) screen.findViewById(R.id.sdk_ui_keyboard_container)).getChildAt(0);
		// The press at position 11 removes the one at position 0, so the password holds only the
		// six keys pressed below.
		keyboard.getAdapter().getView(0, null, keyboard).performClick();
		keyboard.getAdapter().getView(11, null, keyboard).performClick();
		StringBuilder orders = new StringBuilder();
		SDKPayInfo2 model = (SDKPayInfo2) password.getSerializableExtra("com.rennemex.jfpalpay.payModel");
		for (int key = 1; key <= 6; key++) {
			keyboard.getAdapter().getView(key, null, keyboard).performClick();
			// The expected password is built from each pressed key's order in the payModel
			// keyboard list, not from the key positions.
			orders.append(model.getKeyboards().get(key).getOrder());
			// After five of the six keys the field shows five dots; the sixth press completes the
			// entry and starts the signature screen.
			if (key == 5) {
				assertEquals("●●●●●", ((TextView) screen.findViewById(R.id.sdk_ui_password_tv)).getText().toString());
			}
		}
		Intent sign = shadowOf(screen).getNextStartedActivity();
		SDKPayInfo2 signed = (SDKPayInfo2) sign.getSerializableExtra("com.rennemex.jfpalpay.payModel");
		assertEquals(orders.toString(), signed.getCardPassword());
		return sign;
	}

	/** Signs and confirms; the page that follows. */
	private static Intent signAndPay(Intent sign) {
		HandSignActivity screen = open(HandSignActivity.class, sign);
		screen.findViewById(R.id.sdk_ui_sign_confirm).performClick();
		// Confirming sends the payment. The screen either starts the next page or just finishes;
		// in the second case the returned intent is null.
		await(() -> shadowOf(screen).peekNextStartedActivity() != null || screen.isFinishing());
		return shadowOf(screen).getNextStartedActivity();
	}

	private JSONObject hostResult() throws Exception {
		Activity screen = (Activity) payScreen.get();
		// The reading screen finishes once the payment chain returns to it; its result code and
		// PAY_MSG JSON are what the host receives.
		await(screen::isFinishing);
		assertEquals(RenneMexPay.RESULT_CODE_CARD_PAY, shadowOf(screen).getResultCode());
		return new JSONObject(shadowOf(screen).getResultIntent().getStringExtra(RenneMexPay.PAY_MSG));
	}

	private JSONObject closeSuccessPage(Intent success) throws Exception {
		SuccessActivity page = open(SuccessActivity.class, success);
		assertEquals("交易金额: ￥1.00", ((TextView) page.findViewById(R.id.sdk_ui_success_amount)).getText().toString());
		// The card number is shown masked, and the order id is SO followed by digits, as order()
		// builds it.
		assertTrue(((TextView) page.findViewById(R.id.sdk_ui_success_card)).getText().toString().contains("******"));
		assertTrue(((TextView) page.findViewById(R.id.sdk_ui_success_order)).getText().toString().matches("订单号: SO\\d+"));
		page.findViewById(R.id.sdk_ui_success_done).performClick();
		// Done on the success page makes the reading screen finish; idling the looper lets that
		// run.
		shadowOf(Looper.getMainLooper()).idle();
		return hostResult();
	}

	@Test
	public void swipePaymentEndToEnd() throws Exception {
		Intent success = signAndPay(enterPassword(swipeWith("M60-0001")));
		JSONObject result = closeSuccessPage(success);
		assertEquals("0000", result.getString("code"));
		// payType 1 is the swipe type clicked in swipeWith.
		assertEquals("1", result.getString("payType"));
	}

	@Test
	public void nfcPaymentEndToEnd() throws Exception {
		ActivityController<NfcActivity> nfc = PluginPathTest.openNfcScreen(TestSupport.order("100"));
		payScreen = nfc;
		// A new intent carrying a tag with these id bytes stands for a card being tapped.
		nfc.newIntent(PluginPathTest.tag(new byte[]{9, 8, 7, 6}));
		Intent success = signAndPay(enterPassword(PluginPathTest.awaitStarted(nfc.get())));
		assertEquals("0000", closeSuccessPage(success).getString("code"));
	}

	@Test
	public void pinPadReaderSkipsTheKeyboardAndARefusalReachesTheHost() throws Exception {
		Intent sign = swipeWith("P80-0001");
		SDKPayInfo2 model = (SDKPayInfo2) sign.getSerializableExtra("com.rennemex.jfpalpay.payModel");
		assertEquals(HandSignActivity.class.getName(), sign.getComponent().getClassName());
		// The P80 reader skips PasswordActivity and goes straight to signing, with a 16-character
		// card password already in the model.
		assertEquals(16, model.getCardPassword().length());
		// An amount of 99900 on the model is refused by the server with OPP03, and that code
		// reaches the host.
		model.setAmount("99900");
		signAndPay(sign);
		assertEquals("OPP03", hostResult().getString("code"));
	}

	@Test
	public void cancelOnThePasswordScreenEndsThePayment() throws Exception {
		ActivityController<NfcActivity> nfc = PluginPathTest.openNfcScreen(TestSupport.order("100"));
		payScreen = nfc;
		nfc.newIntent(PluginPathTest.tag(new byte[]{5}));
		PasswordActivity screen = open(PasswordActivity.class, PluginPathTest.awaitStarted(nfc.get()));
		// Back on the password screen cancels the payment: the reading screen finishes with SDK01.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SDK01", hostResult().getString("code"));
	}
}
