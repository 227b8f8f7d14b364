/*
 * Screen for an NFC card payment. It reads the PayInfo from the launching intent, checks NFC on
 * every resume, and starts one trade through the RenneMexPay singleton. Tech-discovered intents
 * are forwarded to the same singleton, and its state callbacks show or hide the loading view.
 * Cancellation, errors and success all end in showResultMessage.
 */
package com.rennemex.jfpalpay_v2_ex_ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;

public class NfcActivity extends VoiceBaseActivity implements View.OnClickListener {

    private PayInfo payInfo;

    //  标示是否已经发起交易
    private boolean tradeStarted;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ex_ui_act_nfc);
        findViewById(R.id.sdk_ui_title_left_tv).setOnClickListener(this);
        ((TextView) findViewById(R.id.sdk_ui_title_tip_tv)).setText("NFC支付");
        // A missing extra leaves payInfo null, and every later payInfo.getPayType() call depends
        // on it.
        payInfo = (PayInfo) getIntent().getSerializableExtra("com.rennemex.jfpalpay.payInfo");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sdk_ui_title_left_tv) {
            // The title's left button cancels the payment with SDK01.
            showResultMessage(ResultCodes.SDK01, payInfo.getPayType());
        }
    }

    PayCallStateListener callStateListener = new PayCallStateListener() {
        @Override
        public void onStateCall(String eventCode, String eventMessage) {
            // Reading and authorising show the loader, and their completion events hide it.
            if (PayCallStateListener.ID_NFC_READ_CARD.equals(eventCode) || PayCallStateListener.ID_ORDER_AUTH.equals(eventCode)) {
                showLoading();
            } else if (PayCallStateListener.ID_ORDER_AUTH_SUCCESS.equals(eventCode) || PayCallStateListener.ID_NFC_READ_CARD_COMPLETE.equals(eventCode)) {
                hideLoading();
            }
        }

        @Override
        public void onSuccessCall(String tradeNo, Object... results) {
            hideLoading();
            // On success the trade number is passed as the result text with the card-pay result
            // code.
            showResultMessage(RenneMexPay.RESULT_CODE_CARD_PAY, tradeNo);
        }

        @Override
        public void onErrorStateCall(ResultCodes resultCodes) {
            // Failures are reported with the pay type as text, not the trade number.
            showResultMessage(resultCodes, payInfo.getPayType());
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // A result of 0 starts the trade, 1 prompts the user, and any other value ends with SDK12.
        int nfcState = RenneMexPay.getInstance().openNfc(this);
        if (nfcState != 0 && nfcState != 1) {
            showResultMessage(ResultCodes.SDK12, payInfo.getPayType());
        } else if (nfcState == 1) {
            // The dialog cannot be dismissed, so the user must either cancel with SDK01 or open
            // NFC settings. Returning from settings runs onResume again, which rechecks the state.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage("\n" + "    请打开所需 NFC 功能。")
                    .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showResultMessage(ResultCodes.SDK01, payInfo.getPayType());
                        }
                    }).setNegativeButton("去打开", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .setCancelable(false).create();
            alertDialog.show();
        } else {
            //  标示还没开启交易
            if (!tradeStarted) {
                // The flag is set before trade runs, so later resumes, such as coming back from
                // the settings screen, never start a second trade.
                tradeStarted = true;
                showLoading();
                RenneMexPay.getInstance().trade(payInfo, callStateListener);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only tech-discovered NFC intents are handed to the payment core, and other intents are
        // ignored.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            RenneMexPay.getInstance().onNewIntent(this, intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the singleton's trade state when this screen is destroyed.
        RenneMexPay.getInstance().destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels the payment with SDK01. Every key returns false, and super.onKeyDown is
        // never called.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            showResultMessage(ResultCodes.SDK01, payInfo.getPayType());
        }
        return false;
    }
}
