/*
 * Robolectric tests of the dl module. They cover unpacking the resource package and its version
 * check, building the reader list from Bluetooth LE scan results, connecting and swiping into the
 * password screen, reporting decode and connect failures, and reading an NFC tag. Each test starts
 * the SDK through TestSupport.startSdk. Afterwards tearDown destroys any activity stored in
 * controller and stops the server. The public static helpers open the swipe and NFC screens, build
 * fake scan results and tags, and wait for started activities.
 */
package com.rennemex.jfpalpay_v2_dl;

import static com.rennemex.jfpalpay_v2_ui.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;
import com.rennemex.jfpalpay_v2_dl.loadrestask.LoadSDKResTask;
import com.rennemex.jfpalpay_v2_dl.swipertask.CSwiperListener;
import com.rennemex.jfpalpay_v2_dl.swipertask.SwiperResultCodes;
import com.rennemex.jfpalpay_v2_dl.swipertask.SwiperTaskBase;
import com.rennemex.jfpalpay_v2_ex_ui.NfcActivity;
import com.rennemex.jfpalpay_v2_ex_ui.swipe.SwipeCardActivity;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.TestSupport;
import com.rennemex.jfpalpay_v2_ui.act.HandSignActivity;
import com.rennemex.jfpalpay_v2_ui.act.PasswordActivity;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.util.PreferenceUtil;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The dl module: resource package, reader list, connect and swipe, NFC read. */
@RunWith(RobolectricTestRunner.class)
public class PluginPathTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private PaymentServer server;
	/**
	 * Set by a test to the activity it opened so that tearDown destroys it; it stays null when no
	 * screen was opened.
	 */
	private ActivityController<?> controller;

	@Before
	public void setUp() throws Exception {
		// Each test starts the SDK fresh, and the resource test relies on this start having
		// already unpacked reader.jar and nfc.jar.
		server = TestSupport.startSdk();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
		server.stop();
	}

	/** The swipe screen for info, its reader scan running. */
	public static ScanCallback openSwipeScreen(PayInfo info, ActivityController<SwipeCardActivity>[] out) {
		BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
		// Bluetooth is switched on in the shadow adapter before the screen is built, so the screen
		// can start its LE scan during setup.
		shadowOf(adapter).setEnabled(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SwipeCardActivity.class)
				.putExtra("com.rennemex.jfpalpay.payInfo", info);
		// The PayInfo travels under the extra key that the screen reads, and setup drives the
		// activity through to resumed. The controller goes out through out[0] so that the caller
		// can destroy it.
		out[0] = Robolectric.buildActivity(SwipeCardActivity.class, intent).setup();
		// Polls until the screen has registered a scan callback, then returns the first one; tests
		// feed found readers through it.
		await(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
	}

	public static ScanResult found(String name, String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		// The result has no scan record, an RSSI of -50 and a timestamp of 0, so the device name
		// set on the shadow is the only name there is to match on.
		return new ScanResult(device, null, -50, 0);
	}

	/** Picks list row 0 and lets the swipe animation run into connect. */
	public static void pickReader(SwipeCardActivity activity) {
		ListView list = activity.findViewById(R.id.pay_sdk_swipe_listView);
		shadowOf(list).performItemClick(0);
		// Advancing the main looper clock by two seconds lets the delayed work after the click
		// run, so the connect starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	public static Intent awaitStarted(android.app.Activity activity) {
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// The intent is consumed here, so a second call waits for the next started activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	private String load(LoadSDKResTask task) {
		// The callback may run on another thread, so its outcome is kept in an array slot and
		// polled for. The value is "true" or "false", from isSuccess.
		String[] result = {null};
		task.loadResFile(context, (isSuccess, msg) -> result[0] = String.valueOf(isSuccess));
		await(() -> result[0] != null);
		return result[0];
	}

	@Test
	public void initUnpacksTheResourcePackageOnce() throws Exception {
		File opp = context.getDir("opp", Context.MODE_PRIVATE);
		assertTrue(new File(opp, "reader.jar").exists());
		assertTrue(new File(opp, "nfc.jar").exists());
		// With reader.jar deleted, a load of the same version is expected to leave it missing,
		// because the package is not unpacked again.
		assertTrue(new File(opp, "reader.jar").delete());
		LoadSDKResTask task = new LoadSDKResTask();
		assertEquals("true", load(task));
		assertFalse("same version: not unpacked again", new File(opp, "reader.jar").exists());

		Path config = new File(opp, "config.bin").toPath();
		// Rewriting the version text in config.bin from 1.0.0 to 1.0.1 makes the next load see a
		// different version and unpack again.
		Files.write(config, new String(Files.readAllBytes(config), "UTF-8").replace("1.0.0", "1.0.1").getBytes("UTF-8"));
		File copy = new File(context.getDir("op_tempzip", Context.MODE_PRIVATE), "testzip.zip");
		// A directory created where the temporary zip copy should go makes the copy fail, so that
		// load reports false.
		assertTrue(copy.mkdir());
		assertEquals("copy failed", "false", load(task));
		assertTrue(copy.delete());
		// With the blocking directory removed, the retry succeeds and restores reader.jar, so the
		// failed load did not record the version change.
		assertEquals("true", load(task));
		assertTrue("newer version seen: unpacked on the retry", new File(opp, "reader.jar").exists());
		load(task); // back to the shipped version for the other tests
		// The device list keeps the package's order: row 0 has model M60, and row 1 names the pin
		// pad reader class. The NFC device is listed apart from the readers.
		List<DLBean> devices = task.getDevices();
		assertEquals("M60", devices.get(0).getDeviceTypeName());
		assertEquals("com.jfpaldl.standin.StandInPinPadReader", devices.get(1).getClassName());
		assertEquals("com.jfpaldl.standin.StandInNfcCard", task.getNfcDevice().getClassName());
	}

	@Test
	public void readerListShowsMatchingModelsOnceAndPicksTheSavedOne() {
		// The saved device string has four fields separated by &: name, address, model and a last
		// field. It has the same shape as the list rows checked below.
		PreferenceUtil.put(context, "deviceStr", "P80-7777&AA:BB:CC:DD:EE:03&P80&0");
		@SuppressWarnings("unchecked")
		ActivityController<SwipeCardActivity>[] swipe = new ActivityController[1];
		ScanCallback scan = openSwipeScreen(TestSupport.order("100"), swipe);
		controller = swipe[0];
		// Four results arrive. X9-0002 is expected to be left out, the repeated M60-0001 is
		// expected once, and P80-7777 matches the saved device.
		scan.onScanResult(1, found("M60-0001", "AA:BB:CC:DD:EE:01"));
		scan.onScanResult(1, found("X9-0002", "AA:BB:CC:DD:EE:02"));
		scan.onScanResult(1, found("M60-0001", "AA:BB:CC:DD:EE:01"));
		scan.onScanResult(1, found("P80-7777", "AA:BB:CC:DD:EE:03"));
		ListView list = swipe[0].get().findViewById(R.id.pay_sdk_swipe_listView);
		assertEquals(2, list.getAdapter().getCount());
		// The M60 row ends in T0000001, while the saved P80 row keeps its 0.
		assertEquals("M60-0001&AA:BB:CC:DD:EE:01&M60&T0000001", list.getAdapter().getItem(0));
		assertEquals("P80-7777&AA:BB:CC:DD:EE:03&P80&0", list.getAdapter().getItem(1));
		// Finding the saved reader picks it without a tap, which hides the list.
		assertEquals("picked by itself", View.INVISIBLE, list.getVisibility());
	}

	@Test
	public void connectAndSwipeOpenThePasswordScreen() throws Exception {
		@SuppressWarnings("unchecked")
		ActivityController<SwipeCardActivity>[] swipe = new ActivityController[1];
		PayInfo info = TestSupport.order("100");
		ScanCallback scan = openSwipeScreen(info, swipe);
		controller = swipe[0];
		// One M60 reader is found and picked; connect and swipe then run without further input
		// until the password screen starts.
		scan.onScanResult(1, found("M60-0001", "AA:BB:CC:DD:EE:01"));
		pickReader(swipe[0].get());

		Intent next = awaitStarted(swipe[0].get());
		assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
		SDKPayInfo2 model = (SDKPayInfo2) next.getSerializableExtra("com.rennemex.jfpalpay.payModel");
		JSONObject card = new JSONObject(model.getCardInfo());
		// Both expected codes contain the address AA:BB:CC:DD:EE:01 without colons and followed by
		// 0000; terminalCode also starts with KSN0.
		assertEquals("KSN0AABBCCDDEE010000", card.getString("terminalCode"));
		assertEquals("AABBCCDDEE010000", card.getString("snCode"));
		// The card password is expected to be empty when the password screen starts.
		assertEquals("", model.getCardPassword());
		// The PayInfo passed in is expected to carry the terminal code T0000001 from the picked
		// reader's row afterwards.
		assertEquals("T0000001", info.getSysTerminalCode());
		assertEquals("100", model.getAmount());
	}

	@Test
	public void decodeAndConnectFailuresAreReported() {
		List<String> updates = new ArrayList<>();
		// Records each report as "event:code" so that the order of the reports can be compared as
		// one string.
		CSwiperListener listener = new CSwiperListener() {
			@Override
			public void onSwipCardSuccess(String cardInfo, String pinPadData, String ksn) {
				updates.add("success");
			}

			@Override
			public void onUpdate(String event, String msg, SwiperResultCodes code) {
				updates.add(event + ":" + code);
			}
		};
		// A decode whose KSN is the short KSN0SHORT is expected to be reported as onError with
		// SDK11, and not as a success.
		listener.onDecodeCompleted("001", "KSN0SHORT", "AB", 1, 2, 16, "00", "622202******1234", "2812", "",
				"101", "", "", false, "", "01", "01AB", "02", "MI");
		listener.onSwipeCardTimeout();
		// Connecting to X9-0002 with the package's device list is expected to report onError SDK11
		// once the main looper has run.
		new SwiperTaskBase(context, new LoadSDKResTask().getDevices()).connect(context, "X9-0002&AA:BB:CC:DD:EE:02", listener);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[onError:SDK11, onSwipeCardTimeout:SDK10, onError:SDK11]", updates.toString());
	}

	public static Intent tag(byte[] id) {
		// A mock tag with the given id, one tech entry and an empty extras bundle, wrapped in an
		// ACTION_TECH_DISCOVERED intent.
		Tag tag = Tag.createMockTag(id, new int[]{1}, new Bundle[]{new Bundle()}, 0L);
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	/** The NFC screen with NFC on and its trade authorized. */
	public static ActivityController<NfcActivity> openNfcScreen(PayInfo info) {
		Context context = RuntimeEnvironment.getApplication();
		// Hardware, the system feature and the adapter's enabled flag are all set, so the screen
		// takes neither the NFC-off path nor the no-NFC path tested below.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
		// The passed PayInfo is changed in place, so the caller's object has payType 2 afterwards.
		info.setPayType("2");
		ActivityController<NfcActivity> nfc = Robolectric.buildActivity(NfcActivity.class,
				new Intent(context, NfcActivity.class).putExtra("com.rennemex.jfpalpay.payInfo", info)).setup();
		// Waits until a dialog has been shown and then dismissed again, which this helper takes to
		// mean the trade has been authorized.
		await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		return nfc;
	}

	@Test
	public void nfcTagIsReadIntoThePasswordScreen() {
		ActivityController<NfcActivity> nfc = openNfcScreen(TestSupport.order("100"));
		controller = nfc;
		// The tag arrives through newIntent, which is how a running activity receives a new
		// intent.
		nfc.newIntent(tag(new byte[]{1, 2, 3, 4}));
		Intent next = awaitStarted(nfc.get());
		assertEquals(PasswordActivity.class.getName(), next.getComponent().getClassName());
		SDKPayInfo2 model = (SDKPayInfo2) next.getSerializableExtra("com.rennemex.jfpalpay.payModel");
		assertEquals("6200000016909060", model.getCardInfo());
	}

	@Test
	public void nfcOffAsksToTurnItOnAndNoNfcFails() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(false);
		// The first openNfc result is ignored; a repeat call with the hardware present but turned
		// off returns 1.
		RenneMexPay.getInstance().openNfc(context);
		assertEquals(1, RenneMexPay.getInstance().openNfc(context));
		PayInfo info = TestSupport.order("100");
		controller = Robolectric.buildActivity(NfcActivity.class,
				new Intent(context, NfcActivity.class).putExtra("com.rennemex.jfpalpay.payInfo", info)).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		// Confirming the dialog on the NFC-off screen leaves pay code SDK01 in the activity's
		// result.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SDK01", shadowOf(controller.get()).getResultIntent().getStringExtra(RenneMexPay.PAY_CODE));

		ShadowNfcAdapter.setNfcHardwareExists(false);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
		// With neither hardware nor the feature present, setup alone is expected to end the screen
		// with SDK12 and start finishing it.
		ActivityController<NfcActivity> none = Robolectric.buildActivity(NfcActivity.class,
				new Intent(context, NfcActivity.class).putExtra("com.rennemex.jfpalpay.payInfo", info)).setup();
		assertEquals("SDK12", shadowOf(none.get()).getResultIntent().getStringExtra(RenneMexPay.PAY_CODE));
		assertTrue(none.get().isFinishing());
	}
}
