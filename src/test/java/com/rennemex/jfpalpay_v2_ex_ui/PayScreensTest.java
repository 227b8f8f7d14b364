/*
 * Drives the pay screens through Robolectric the way a host app opens them. Each test builds an
 * activity with a PayInfo extra through open, clicks its views, and checks the intents it starts
 * and the result code and extras it hands back. setUp starts the SDK against a local
 * PaymentServer, whose URL the tests use to pay orders. tearDown stops that server and resets the
 * shared static VoiceMedia.openPrompt flag, so one test's voice setting cannot reach the next. QR
 * tests wait with TestSupport.await and also push the main looper clock forward with idleFor, so
 * that posts with a delay get run.
 */
package com.rennemex.jfpalpay_v2_ex_ui;

import static com.rennemex.jfpalpay_v2_ui.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jfpaldl.standin.StandInCardReader;
import com.rennemex.jfpalpay_v2_dl.PluginPathTest;
import com.rennemex.jfpalpay_v2_ex_ui.details.DetailsActivity;
import com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity;
import com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardSwiperActivity;
import com.rennemex.jfpalpay_v2_ex_ui.swipe.AnimationHelper;
import com.rennemex.jfpalpay_v2_ex_ui.swipe.HelpActivity;
import com.rennemex.jfpalpay_v2_ex_ui.swipe.SwipeCardActivity;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.TestSupport;
import com.rennemex.jfpalpay_v2_ui.act.SuccessActivity;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceMedia;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The pay screens, started as a host starts them. */
@RunWith(RobolectricTestRunner.class)
public class PayScreensTest {
	/**
	 * App type set on orders before DetailsActivity and the first QR test open; used as it stands.
	 */
	private static final String YMI = "com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity-ymi";
	private final Context context = RuntimeEnvironment.getApplication();
	private PaymentServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startSdk();
	}

	@After
	public void tearDown() {
		VoiceMedia.openPrompt = false;
		server.stop();
	}

	/**
	 * Puts the order under the extra key the screens read and runs setup, which creates, starts
	 * and resumes the activity, so its views exist before the test touches them.
	 */
	private <T extends Activity> ActivityController<T> open(Class<T> screen, PayInfo info) {
		return Robolectric.buildActivity(screen, new Intent(context, screen).putExtra("com.rennemex.jfpalpay.payInfo", info)).setup();
	}

	/**
	 * Parses the PAY_MSG string the activity set as its result; this fails if the screen set no
	 * result intent or the extra is not JSON.
	 */
	private static JSONObject resultJson(Activity activity) throws Exception {
		return new JSONObject(shadowOf(activity).getResultIntent().getStringExtra(RenneMexPay.PAY_MSG));
	}

	@Test
	public void cashierShowsPayTypesAndHandsTheResultBack() {
		PayInfo info = TestSupport.order("100");
		info.setPayType("1,3,5");
		info.setAppType(YMI);
		// Pay type "1,3,5" yields views whose ids are the type numbers, so ids 1, 3 and 5 exist
		// and id 2 does not; amount "100" is shown as 1.00, so amounts are in hundredths.
		DetailsActivity details = open(DetailsActivity.class, info).get();
		assertEquals("￥1.00", ((TextView) details.findViewById(R.id.pay_sdk_details_money)).getText().toString());
		assertEquals("刷卡支付", ((TextView) details.findViewById(1)).getText().toString());
		assertEquals("银联二维码", ((TextView) details.findViewById(5)).getText().toString());
		assertNull(details.findViewById(2));

		// Clicking type 3 starts NoCardActivity with the order filled in for that type: bizCode
		// WK_003 and payType "3".
		details.findViewById(3).performClick();
		Intent started = shadowOf(details).getNextStartedActivity();
		assertEquals(NoCardActivity.class.getName(), started.getComponent().getClassName());
		PayInfo chosen = (PayInfo) started.getSerializableExtra("com.rennemex.jfpalpay.payInfo");
		assertEquals("WK_003", chosen.getBizCode());
		assertEquals("3", chosen.getPayType());
		// The child's reply is fed back through receiveResult; the cashier must pass on both the
		// result code and PAY_CODE unchanged as its own result.
		Intent reply = new Intent().putExtra(RenneMexPay.PAY_CODE, "0000");
		shadowOf(details).receiveResult(started, RenneMexPay.RESULT_CODE_NO_CARD_PAY, reply);
		assertEquals(RenneMexPay.RESULT_CODE_NO_CARD_PAY, shadowOf(details).getResultCode());
		assertEquals("0000", shadowOf(details).getResultIntent().getStringExtra(RenneMexPay.PAY_CODE));

		// A null payType leaves only swipe (id 1). The title's left button cancels with
		// RESULT_CANCELED and code SDK01.
		info.setPayType(null);
		DetailsActivity swipeOnly = open(DetailsActivity.class, info).get();
		assertNotNull(swipeOnly.findViewById(1));
		assertNull(swipeOnly.findViewById(3));
		swipeOnly.findViewById(R.id.sdk_ui_title_left_tv).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(swipeOnly).getResultCode());
		assertEquals("SDK01", shadowOf(swipeOnly).getResultIntent().getStringExtra(RenneMexPay.PAY_CODE));

		// Without any payInfo extra the screen still starts, but it shows no pay types.
		DetailsActivity noInfo = Robolectric.buildActivity(DetailsActivity.class).setup().get();
		assertNull(noInfo.findViewById(1));
	}

	@Test
	public void aNewScanLineAnimationReportsOnlyItsOwnEnd() {
		View line = new View(context);
		// A one-element array so the anonymous listener can change the value it captured.
		float[] progress = {0};
		// Records the progress seen at each onStateChange call, so "[1.0]" means the second
		// listener heard of exactly one end, after its own run was complete.
		List<Float> ends = new ArrayList<>();
		AnimationHelper.AnimationListener second = new AnimationHelper.AnimationListener() {
			@Override
			public boolean isReverse() {
				return false;
			}

			@Override
			public void onStateChange(boolean end) {
				ends.add(progress[0]);
			}

			@Override
			public void onProgress(float fraction) {
				progress[0] = fraction;
			}
		};
		// The first animation starts a second one on the same view once it is halfway through; the
		// first animation's end must not be reported to the second listener.
		AnimationHelper.getInstance().animateTranslationY(line, 0, 100, 1000, new AnimationHelper.AnimationListener() {
			@Override
			public boolean isReverse() {
				return false;
			}

			@Override
			public void onStateChange(boolean end) {
			}

			@Override
			public void onProgress(float fraction) {
				if (fraction >= 0.5f) {
					AnimationHelper.getInstance().animateTranslationY(line, 0, 200, 1000, second);
				}
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[1.0]", ends.toString());
	}

	@Test
	public void qrPaymentPollsUntilPaidAndSavesItsCode() throws Exception {
		PayInfo info = TestSupport.order("100");
		info.setAppType(YMI);
		info.setBizCode("WK_002");
		NoCardActivity screen = open(NoCardActivity.class, info).get();
		ImageView qr = screen.findViewById(R.id.pay_sdk_qr_show);
		// The QR image arrives asynchronously after the screen asks for the code, so the test
		// polls until a drawable is set.
		await(() -> qr.getDrawable() != null);
		assertEquals("微信支付", ((TextView) screen.findViewById(R.id.sdk_ui_title_tip_tv)).getText().toString());

		// The send button saves the QR image and shows a toast; only the ending of the toast text
		// is checked.
		screen.findViewById(R.id.pay_sdk_qr_send).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(".png查看"));

		// Half a second without a payment must leave the screen open, still polling, rather than
		// finished.
		long until = System.currentTimeMillis() + 500;
		await(() -> System.currentTimeMillis() > until);
		assertFalse("OPQ84: still polling", screen.isFinishing());
		// Fetching the order's pay URL marks it paid on the server, so the screen's next poll sees
		// success.
		TestSupport.pay(server.url() + "pay/" + info.getSysOrderId());
		await(() -> {
			// Polls are posted with a delay, so each check moves the looper clock 3 s forward
			// until the screen finishes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			return screen.isFinishing();
		});
		assertEquals(RenneMexPay.RESULT_CODE_NO_CARD_PAY, shadowOf(screen).getResultCode());
		// The result carries a JSON message, and its code 0000 marks success.
		assertEquals("0000", resultJson(screen).getString("code"));
	}

	@Test
	public void unionQrPaymentPollsUntilPaid() throws Exception {
		PayInfo info = TestSupport.order("300");
		// WK_014 with no app type set. payable returns false until the server knows the order, so
		// this loop waits for the screen's order request and then pays it.
		info.setBizCode("WK_014");
		NoCardActivity screen = open(NoCardActivity.class, info).get();
		await(() -> !info.getSysOrderId().isEmpty() && TestSupport.payable(server, info));
		await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			return screen.isFinishing();
		});
		assertEquals(RenneMexPay.RESULT_CODE_NO_CARD_PAY, shadowOf(screen).getResultCode());
		// Unlike the WK_002 case, success is read from the plain PAY_CODE extra.
		assertEquals("0000", shadowOf(screen).getResultIntent().getStringExtra(RenneMexPay.PAY_CODE));
	}

	@Test
	public void qrOnTheReaderEndsOnTheSuccessPage() throws Exception {
		PayInfo info = TestSupport.order("100");
		// With the KDB_SDK app type the QR goes to a Bluetooth reader, so Bluetooth is enabled and
		// the screen must start an LE scan.
		info.setAppType(RenneMexPay.KDB_SDK);
		info.setBizCode("WK_002");
		BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		ActivityController<NoCardSwiperActivity> controller = open(NoCardSwiperActivity.class, info);
		// The scan starts asynchronously; its callback is taken from the shadow scanner and fed
		// one found device.
		await(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
		scan.onScanResult(1, PluginPathTest.found("M60-0001", "AA:BB:CC:DD:EE:01"));
		ListView list = controller.get().findViewById(R.id.pay_sdk_swipe_listView);
		// Picking the listed reader connects to it; 2 s of looper time lets the connection steps
		// posted to the main thread run.
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		String codeUrl = server.url() + "pay/" + info.getSysOrderId();
		// The reader must display the order's pay URL. The expected SN is the found address
		// AA:BB:CC:DD:EE:01 without colons, followed by 0000.
		await(() -> codeUrl.equals(StandInCardReader.displayedQr));
		assertEquals("AABBCCDDEE010000", info.getSnCode());
		TestSupport.pay(codeUrl);
		// After the payment the looper is moved forward 5 s per check until the screen starts its
		// next activity.
		await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			return shadowOf(controller.get()).peekNextStartedActivity() != null;
		});
		Intent success = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(SuccessActivity.class.getName(), success.getComponent().getClassName());
		// The success page is built from the started intent and must show the 1.00 amount and the
		// order id.
		SuccessActivity page = Robolectric.buildActivity(SuccessActivity.class, success).setup().get();
		assertEquals("交易金额: ￥1.00", ((TextView) page.findViewById(R.id.sdk_ui_success_amount)).getText().toString());
		assertEquals("订单号: " + info.getSysOrderId(), ((TextView) page.findViewById(R.id.sdk_ui_success_order)).getText().toString());
		// The reader screen itself finishes with the no-card result code and 0000 for the host.
		assertTrue(controller.get().isFinishing());
		assertEquals(RenneMexPay.RESULT_CODE_NO_CARD_PAY, shadowOf(controller.get()).getResultCode());
		assertEquals("0000", shadowOf(controller.get()).getResultIntent().getStringExtra(RenneMexPay.PAY_CODE));
		controller.destroy();
	}

	@Test
	public void helpListsQuestionsAndTogglesAnswers() {
		PayInfo info = TestSupport.order("100");
		ActivityController<SwipeCardActivity> swipe = open(SwipeCardActivity.class, info);
		// The swipe screen's right title button opens help; the swipe screen is destroyed before
		// the help screen is built from that intent.
		swipe.get().findViewById(R.id.sdk_ui_title_right_tv).performClick();
		Intent help = shadowOf(swipe.get()).getNextStartedActivity();
		swipe.destroy();
		ListView list = Robolectric.buildActivity(HelpActivity.class, help).setup().get().findViewById(R.id.pay_sdk_help_list);
		// Two questions. Each row's third child stays GONE until the row is clicked, and is
		// VISIBLE after.
		assertEquals(2, list.getAdapter().getCount());
		ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
		assertEquals(View.GONE, row.getChildAt(2).getVisibility());
		row.performClick();
		assertEquals(View.VISIBLE, row.getChildAt(2).getVisibility());
	}

	@Test
	public void voicePromptsPlayWhenSwitchedOn() throws Exception {
		List<Long> played = new ArrayList<>();
		// Records the asset offset of every sound the player opens and maps each of them to one
		// data source, "voice". That source is registered below with a 100 ms duration so playback
		// can go ahead.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			played.add(offset);
			return "voice";
		});
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("voice"), new ShadowMediaPlayer.MediaInfo(100, 0));
		// Starts the record empty before any screen runs.
		played.clear();
		VoiceMedia voice = VoiceMedia.getInstance(context);
		// The switch is stored under the key "voice". The static flag is then reset to false, yet
		// getOpenPrompt must still report true, so the stored value outlives the static field.
		voice.setOpenPrompt("voice", true);
		VoiceMedia.openPrompt = false;
		assertTrue(voice.getOpenPrompt("voice"));

		DetailsActivity details = open(DetailsActivity.class, TestSupport.order("100")).get();
		details.findViewById(R.id.sdk_ui_title_left_tv).performClick();
		// Each asset's start offset tells which sound played: cancelling on the cashier plays
		// VOICE_CANCEL first.
		assertEquals(context.getAssets().openFd(VoiceMedia.VOICE_CANCEL).getStartOffset(), (long) played.get(0));

		DetailsActivity cashier = open(DetailsActivity.class, TestSupport.order("100")).get();
		cashier.findViewById(1).performClick();
		@SuppressWarnings("unchecked")
		ActivityController<SwipeCardActivity>[] swipe = new ActivityController[1];
		// Choosing swipe opens the swipe screen through PluginPathTest, which returns the scan
		// callback. An M60 reader is fed in and picked, and the test waits for the next screen to
		// start.
		PluginPathTest.openSwipeScreen((PayInfo) shadowOf(cashier).getNextStartedActivity()
				.getSerializableExtra("com.rennemex.jfpalpay.payInfo"), swipe).onScanResult(1, PluginPathTest.found("M60-0001", "AA:BB:CC:DD:EE:01"));
		PluginPathTest.pickReader(swipe[0].get());
		PluginPathTest.awaitStarted(swipe[0].get());
		// The last sound before the PIN screen opens must be the card-read prompt.
		assertEquals("card-read prompt before the PIN screen", context.getAssets().openFd(VoiceMedia.VOICE_CARDREAD).getStartOffset(),
				(long) played.get(played.size() - 1));
		swipe[0].destroy();
		played.clear();

		// With the switch off, a cancel plays nothing.
		voice.setOpenPrompt("voice", false);
		open(DetailsActivity.class, TestSupport.order("100")).get().findViewById(R.id.sdk_ui_title_left_tv).performClick();
		assertEquals(0, played.size());
	}
}
