package com.jfpaldl.standin;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.jfpaldl.contract.DLContract;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in for the card reader plug-in of the resource package (a Bluetooth device driver that
 * cannot be had here). It connects to a valid Bluetooth address and reports a KSN made from it; a
 * swipe reports waiting and, once the cardholder has inserted the card a moment later (unless the
 * reader was disconnected meanwhile), an IC card and its decode, every field derived from the
 * address, the amount and the order number. It has no PIN pad (see StandInPinPadReader).
 */
public class StandInCardReader implements DLContract.SwipeTaskImpl.VendorAdapter {
    /** The content of the QR code the reader shows, null when it shows none. */
    public static volatile String displayedQr;
    /** How long the cardholder takes to insert the card after the reader asks for it. */
    private static final long CARD_INSERT_MILLIS = 1000;
    private final DLContract.SwipeTaskImpl.SwipeCardTaskCallback callback;
    private volatile String address;

    public StandInCardReader(Context context, String model,
                             DLContract.SwipeTaskImpl.SwipeCardTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    public void connect(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            callback.onConnectTimeout();
            return;
        }
        this.address = address;
        callback.onGetKsnCompleted(ksn());
    }

    /** "KSN0" and 16 characters of the address: 20 characters, the SN from the fifth on. */
    private String ksn() {
        return "KSN0" + address.replace(":", "") + "0000";
    }

    @Override
    public void disconnectSwipe() {
        address = null;
        displayedQr = null;
    }

    @Override
    public boolean isHasBlueTooth() {
        return true;
    }

    @Override
    public boolean isHasKeyBoard() {
        return false;
    }

    @Override
    public boolean requestQRcodePayResult(String orderNo, int timeoutSeconds) {
        return displayedQr != null && displayedQr.contains(orderNo);
    }

    @Override
    public boolean showQRcode(String qrContent, String qrCodeTitle, int timeoutSeconds) {
        if (address == null || qrContent == null || qrContent.isEmpty()) {
            return false;
        }
        displayedQr = qrContent;
        return true;
    }

    @Override
    public void stopSwipe() {
    }

    @Override
    public void swipeCard(String amount, String orderNo, byte[] handWay) {
        if (address == null) {
            callback.onError(-2, "刷卡器未连接");
            return;
        }
        callback.onWaitingForCardSwipe();
        try {
            Thread.sleep(CARD_INSERT_MILLIS);
        } catch (InterruptedException e) {
            return;
        }
        if (address == null) {
            return; // stopped while waiting for the card
        }
        callback.onDetectIC();
        callback.onDecodingStart();
        String digest = sha1(address + "|" + amount + "|" + orderNo);
        StringBuilder pan = new StringBuilder("6222");
        for (int i = 0; pan.length() < 16; i++) {
            pan.append(Character.digit(digest.charAt(i), 16) % 10);
        }
        String track = pan + "=28121010000000000";
        String pinBlock = isHasKeyBoard() ? sha1(pan + amount).substring(0, 16) : "";
        callback.onDecodeCompleted("001", ksn(), hex(track.getBytes(StandardCharsets.US_ASCII)), 1,
                track.length(), pan.length(), hex(handWay == null ? new byte[0] : handWay),
                pan.substring(0, 6) + "******" + pan.substring(12), "2812", "", "101", track,
                digest.substring(0, 12), false, pinBlock, "01", "01" + digest.substring(12, 28), "02", "MI");
    }

    private static String sha1(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
