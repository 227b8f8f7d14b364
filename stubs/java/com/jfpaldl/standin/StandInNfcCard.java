package com.jfpaldl.standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.jfpaldl.contract.DLContract;

import java.math.BigInteger;

/**
 * Stand-in for the NFC card plug-in of the resource package (a card reading driver that cannot be
 * had here). It routes tags to the open activity while NFC is on, and reads the card number from
 * the tag's id.
 */
public class StandInNfcCard implements DLContract.NFCTaskImpl.NfcTaskCallback {

    @Override
    public int isSupportNfc(Context context) {
        return NfcAdapter.getDefaultAdapter(context) == null ? -1 : 0;
    }

    @Override
    public int openNfc(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null || !adapter.isEnabled()) {
            return 1;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            adapter.enableForegroundDispatch(activity,
                    PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
        }
        return 0;
    }

    @Override
    public void disableNFC(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter != null && context instanceof Activity) {
            adapter.disableForegroundDispatch((Activity) context);
        }
    }

    @Override
    public void reset() {
        // Nothing is kept from one read to the next.
    }

    /** Completes with "terminal sn&card number&amount"; a tag without an id has no card number. */
    @Override
    public void nfcTrade(Tag tag, String amount, String pubKey, String cashPayCmd,
                         DLContract.NFCTaskImpl.NfcListener listener) {
        listener.UI("正在读卡");
        byte[] id = tag.getId();
        if (id == null || id.length == 0) {
            listener.completed(cashPayCmd);
            return;
        }
        String digits = "00000000000000" + new BigInteger(1, id);
        listener.completed(cashPayCmd + "&62" + digits.substring(digits.length() - 14) + "&" + amount);
    }
}
