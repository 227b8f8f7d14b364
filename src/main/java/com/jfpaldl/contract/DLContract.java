package com.jfpaldl.contract;

import android.content.Context;
import android.nfc.Tag;

/**
 * The contract between the SDK and the device plug-ins it loads from the resource package.
 */
public interface DLContract {

    interface SwipeTaskImpl {

        /** A card reader plug-in, built with (Context, model name, SwipeCardTaskCallback). */
        interface VendorAdapter {
            void connect(String address);

            void disconnectSwipe();

            boolean isHasBlueTooth();

            boolean isHasKeyBoard();

            boolean requestQRcodePayResult(String orderNo, int timeoutSeconds);

            boolean showQRcode(String qrContent, String qrCodeTitle, int timeoutSeconds);

            void stopSwipe();

            void swipeCard(String amount, String orderNo, byte[] handWay);
        }

        /** What a card reader reports. */
        interface SwipeCardTaskCallback {
            void onBluetoothBounded();

            void onBluetoothBounding();

            void onConnectTimeout();

            void onDecodeCompleted(String icSerialNo, String trackCardSN, String encTrackData,
                                   int cardType, int encTrackDataLength, int maskedPANLength,
                                   String randomNumber, String maskedPAN, String expiryDate,
                                   String cardholderName, String plainServiceCodeStr,
                                   String plainTrackData, String SVno, boolean isLoss,
                                   String cardId, String pinKeyMode, String workingKey,
                                   String handBrushWay, String cardPAN);

            void onDecodeError(int errCode);

            void onDecodingStart();

            void onDetectIC();

            void onDetectTrack();

            void onError(int errCode, String message);

            void onGetKsnCompleted(String ksn);

            void onICResponse(int status, byte[] data, byte[] data1);

            void onInterrupted();

            void onSwipeCardTimeout();

            void onTradeCancel();

            void onWaitingForCardSwipe();
        }
    }

    interface NFCTaskImpl {

        /** An NFC card reading plug-in, built with no arguments. */
        interface NfcTaskCallback {
            /** -1 without NFC hardware, else 0. */
            int isSupportNfc(Context context);

            /** 0 when NFC is on and reading, 1 when it is off. */
            int openNfc(Context context);

            void disableNFC(Context context);

            void reset();

            void nfcTrade(Tag tag, String amount, String pubKey, String cashPayCmd, NfcListener listener);
        }

        interface NfcListener {
            void UI(String msg);

            /** o[0] is "terminal sn&card number&amount". */
            void completed(Object... o);
        }
    }
}
