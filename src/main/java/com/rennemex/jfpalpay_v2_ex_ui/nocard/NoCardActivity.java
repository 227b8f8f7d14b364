/*
 * Runs a QR-code payment for an order received as a PayInfo extra, then polls for its outcome. Biz
 * code WK_014 requests payment through unionQRPay without setting a layout and goes straight to
 * polling. Any other code sets the layout, picks the title and icon, requests a code URL through
 * noCardPay, draws it as a QR image, and then polls. Polling is driven by handler message 2, which
 * runs qrPayResult on a new thread; payCallback sends message 2 again after three seconds while
 * the code is OPQ84 and the screen is not destroyed, and otherwise reports through
 * showResultMessage. A save button, shown only for one appType, saves the QR view as an image once
 * per screen.
 */
package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.bean.NoCardInfo;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.parser.ResponseParser;
import com.rennemex.jfpalpay_v2_ui.request.QrPayResult;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.util.ImageUtils;
import com.rennemex.jfpalpay_v2_ui.util.ResponseJsonConverter;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;

public class NoCardActivity extends VoiceBaseActivity implements View.OnClickListener {

    /**
     * Must be present, because onCreate dereferences it without a check.
     */
    private PayInfo payInfo;
    private NoCardInfo noCardInfo;
    private ImageView qrImageView;
    /**
     * onActivityResult forwards only results that carry this code.
     */
    private final int requestCode = 99;
    /**
     * Set in onDestroy and read by payCallback to stop scheduling further polls.
     */
    private boolean destroyed = false;
    /**
     * Makes saveQrCode one-shot: later taps do nothing, even when the first save produced no
     * bitmap.
     */
    private boolean saved = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        payInfo = (PayInfo) getIntent().getSerializableExtra("com.rennemex.jfpalpay.payInfo");
        // The WK_014 path never calls setContentView or initViews, so qrImageView stays null and
        // no QR is drawn.
        if (payInfo.getBizCode().equals("WK_014")) {
            payByUnionQr();
        } else {
            setContentView(R.layout.sdk_ex_ui_act_nocrad);
            initViews();
            payByNoCard();
        }
    }

    private void initViews() {
        View imageView = findViewById(R.id.pay_sdk_nocard_textimg);
        TextView tv = (TextView) findViewById(R.id.pay_sdk_qr_send);
        tv.setText("保存");
        TextView textView = (TextView) findViewById(R.id.sdk_ui_title_tip_tv);
        qrImageView = (ImageView) findViewById(R.id.pay_sdk_qr_show);

        findViewById(R.id.sdk_ui_title_left_tv).setOnClickListener(this);
        //根据业务类型设置标题和图标
        switch (payInfo.getBizCode()) {
            //微信
            case "WK_002":
                textView.setText(titles[0]);
                imageView.setBackgroundResource(icons[0]);
                break;
            //支付宝
            case "WK_003":
                textView.setText(titles[1]);
                imageView.setBackgroundResource(icons[1]);
                break;
            //银联支付
            case "WK_004":
                textView.setText(titles[2]);
                imageView.setBackgroundResource(icons[2]);
                break;
            default:
                break;
        }
        //判断接入方类型
        if (payInfo != null && payInfo.getAppType().equals("com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity-ymi")) {
            //处理接入方的SN
            if (payInfo.getSnList() != null) {
                // Each entry is split on "&" into sn code and terminal code. Every iteration
                // overwrites the previous values, so the last entry wins, and an entry without "&"
                // throws ArrayIndexOutOfBoundsException.
                for (String str : payInfo.getSnList()) {
                    String[] strings = str.split("&");
                    payInfo.setSnCode(strings[0]);
                    payInfo.setSysTerminalCode(strings[1]);
                }
            }
            // Only this appType gets the visible save button and its click handler.
            tv.setVisibility(View.VISIBLE);
            tv.setOnClickListener(this);
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void payByUnionQr() {
        // The spinner stays up while polling and is hidden only when a result is reported.
        showLoading();
        RenneMexPay.getInstance().unionQRPay(this, payInfo, new PayCallStateListener() {
            @Override
            public void onSuccessCall(String result, Object... params) {
                noCardInfo = new NoCardInfo(result);
                noCardInfo.setBizCode(payInfo.getBizCode());
                // isSuccess means the request was accepted, so polling starts; otherwise the raw
                // result is reported at once.
                if(noCardInfo.isSuccess()){
                    handler.sendEmptyMessage(2);//查询支付结果
                }else{
                    hideLoading();
                    showResultMessage(RenneMexPay.RESULT_CODE_NO_CARD_PAY, result);
                }
            }
        });
    }

    /**
     * Handles each poll outcome: it either schedules the next poll or reports the final result.
     */
    QrPayResult payCallback = new QrPayResult() {
        @Override
        protected void onSuccess(ResponseBuilder builder) {
            hideLoading();
            //成功后生成本地交易签购单数据
            if (builder.isSuccess()) {
                SDKPayInfo2 sdkPayInfo = new SDKPayInfo2();
                ResponseParser parser = new ResponseParser();
                sdkPayInfo.setModel(parser.parsePayOrderSlip(builder.getResponse()));
                showResultMessage(RenneMexPay.RESULT_CODE_NO_CARD_PAY, ResponseJsonConverter.toJson(builder).toString());
            }
        }

        @Override
        protected void onFailure(ResponseBuilder builder) {
            NoCardInfo cardInfo = new NoCardInfo(builder);
            //OPQ84 时3秒后再次查询，直到页面销毁
            if (cardInfo.getCode().equals("OPQ84") && !destroyed) {
                handler.sendEmptyMessageDelayed(2, 3000);
            } else if(cardInfo.getCode().equals("0000")){ //支付成功生成一个本地交易流水
                hideLoading();
                SDKPayInfo2 sdkPayInfo = new SDKPayInfo2();
                ResponseParser parser = new ResponseParser();
                sdkPayInfo.setModel(parser.parseSalesSlip(builder.getResponse()));
                showResultMessage(RenneMexPay.RESULT_CODE_NO_CARD_PAY, ResponseJsonConverter.toJson(builder).toString());
            } else {
                hideLoading();
                showResultMessage(RenneMexPay.RESULT_CODE_NO_CARD_PAY, ResponseJsonConverter.toJson(builder).toString());
            }
        }
    };

    private void payByNoCard() {
        showLoading();
        RenneMexPay.getInstance().noCardPay(this, payInfo, new PayCallStateListener() {
            @Override
            public void onSuccessCall(String result, Object... params) {
                // Unlike the WK_014 path, the spinner is hidden here so the QR code is visible
                // while polling.
                hideLoading();
                noCardInfo = new NoCardInfo(result);
                noCardInfo.setBizCode(payInfo.getBizCode());
                if(noCardInfo.isSuccess()){
                    // Message 1 is queued before message 2, so the QR image is drawn before the
                    // first poll starts.
                    handler.obtainMessage(1, noCardInfo.getCodeUrl()).sendToTarget();
                    handler.sendEmptyMessage(2);//查询支付结果
                }else{
                    showResultMessage(RenneMexPay.RESULT_CODE_NO_CARD_PAY, result);
                }
            }
        });
    }

    //支付方式图标
    private int[] icons = {R.mipmap.sdk_ui_icon_wx, R.mipmap.sdk_ui_icon_zfb, R.mipmap.sdk_ui_icon_ylewm};
    //页面标题
    private String[] titles = {"微信支付", "支付宝支付", "银联支付"};
    /**
     * Looper.myLooper() is read when the field is initialized during activity construction, which
     * happens on the main thread. Worker threads post messages 1, 2 and 3 here so that view and
     * toast work runs on that thread.
     */
    Handler handler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    String url = (String) msg.obj;
                    qrImageView.setImageBitmap(ImageUtils.createQrCode(url));
                    break;
                case 2:
                    // Each message 2 starts a new thread, so qrPayResult runs off the looper
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RenneMexPay.getInstance().qrPayResult(payInfo, payCallback);
                        }
                    }).start();
                    break;
                case 3:
                    showToast((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    //保存二维码
    private void saveQrCode() {
        if (saved) return;
        saved = true;
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Renders qrImageView at its measured height. If the result is null, no toast
                    // appears and saved stays true.
                    Bitmap bitmap = ImageUtils.createBitmapFromView(qrImageView, null, -1, qrImageView.getMeasuredHeight());
                    if (bitmap != null) {
                        String result = ImageUtils.saveBitmap(NoCardActivity.this, bitmap,
                                System.currentTimeMillis() + "", "qrCode");
                        // The toast text goes through message 3 because this code runs on the
                        // worker thread.
                        handler.obtainMessage(3, getResources().getString(R.string.sdk_ui_success_tv_hint) +
                                result + "查看" ).sendToTarget();
                    }
                }
            }).start();
        } catch (Exception e) {
            // This catch only covers creating and starting the thread; exceptions thrown inside
            // run() do not reach it.
            e.printStackTrace();
            handler.obtainMessage(3, "保存失败").sendToTarget();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == this.requestCode){
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sdk_ui_title_left_tv) {
            // Back navigation reports SDK01 together with the current pay type.
            showResultMessage(ResultCodes.SDK01, payInfo.getPayType());
        } else if (v.getId() == R.id.pay_sdk_qr_send) {
            saveQrCode();
        }
    }

    @Override
    protected void onDestroy() {
        // A message 2 that is already queued still runs one more query. If that query returns
        // OPQ84, it is reported instead of being rescheduled.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            showResultMessage(ResultCodes.SDK01, payInfo.getPayType());
        }
        // Returning false leaves the back event unconsumed, so default handling still runs after
        // reporting.
        return false;
    }
}
