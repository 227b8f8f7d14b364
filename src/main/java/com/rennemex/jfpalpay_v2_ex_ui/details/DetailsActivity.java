/*
 * Shows an order's id, goods description and amount, then offers one button per supported payment
 * type and passes the order to the screen for the chosen type. The PayInfo arrives as a
 * serializable extra. It is edited in place with the chosen pay type, plus a biz code for the
 * types handled by startPayActivity, and is passed on under the same extra key. Each child screen
 * is started with request code 99, and whatever it returns is forwarded unchanged to this screen's
 * caller before this screen finishes. The back key and the title's left view report SDK01 through
 * showResult instead.
 */
package com.rennemex.jfpalpay_v2_ex_ui.details;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ex_ui.NfcActivity;
import com.rennemex.jfpalpay_v2_ex_ui.swipe.SwipeCardActivity;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceMedia;

import java.text.DecimalFormat;

/**
 * 支付方式选择页面
 */
public class DetailsActivity extends VoiceBaseActivity implements View.OnClickListener {

    /**
     * Receives the PayTypeLayout only when payInfo is present; otherwise it stays empty.
     */
    private FrameLayout container;//支付方式按钮的容器
    private TextView orderIdText, goodsNameText, amountText;//订单号、商品名、金额
    /**
     * Null when the extra is missing: onCreate then builds no buttons and onResume leaves the
     * labels blank, while initConnectTimeout's catch absorbs the resulting failure.
     */
    private PayInfo payInfo;//支付所需要用到的一些信息
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ex_ui_act_details);

        // The left title view acts as a back button; onClick reports SDK01 for it.
        findViewById(R.id.sdk_ui_title_left_tv).setOnClickListener(this);
        ((TextView)findViewById(R.id.sdk_ui_title_tip_tv)).setText("订单详情");

        container = (FrameLayout)findViewById(R.id.pay_sdk_details_container);

        //先显示支付的内容情况，
        //然后再显示出可以支持的支付方式
        //当点击支付方式的时候就会生成对应的二维码或者刷卡扫卡界面
        orderIdText = (TextView)findViewById(R.id.pay_sdk_details_order_id);
        goodsNameText = (TextView)findViewById(R.id.pay_sdk_details_goods_name);
        amountText = (TextView)findViewById(R.id.pay_sdk_details_money);

        //获取支付的信息
        payInfo = (PayInfo)getIntent().getSerializableExtra("com.rennemex.jfpalpay.payInfo");

        //语音播报
        VoiceMedia.startPrompt = true;

        //初始化连接超时
        initConnectTimeout();

        // Without a PayInfo there is no pay-type list, so no buttons are built.
        if(payInfo != null){
            // getPayType here is a comma-separated list of type numbers such as "1,3,5"; each
            // number becomes one button whose view id is that number.
            PayTypeLayout payTypeLayout = new PayTypeLayout(this, payInfo.getPayType());
            payTypeLayout.setListener(new PayTypeLayout.PayTypeListener() {
                @Override
                public void onPayTypeSelected(View view) {
                    // The id is the pay-type number set by PayTypeLayout, not a resource id: 1 and
                    // 2 open fixed screens, while 0, 3, 4 and 5 go through startPayActivity with a
                    // biz code. Any other number does nothing.
                    int id = view.getId();
                    if(id == 1){
                        //刷卡
                        Intent intent = new Intent(DetailsActivity.this, SwipeCardActivity.class);
                        // Replaces the whole list with the single chosen type, so the child sees
                        // "1" rather than "1,3,5".
                        payInfo.setPayType(""+view.getId());
                        intent.putExtra("com.rennemex.jfpalpay.payInfo", payInfo);
                        // Request code 99 is the only one onActivityResult forwards.
                        startActivityForResult(intent, 99);
                    } else if(id == 2){
                        //NFC
                        Intent intent = new Intent(DetailsActivity.this, NfcActivity.class);
                        payInfo.setPayType(""+view.getId());
                        intent.putExtra("com.rennemex.jfpalpay.payInfo", payInfo);
                        startActivityForResult(intent, 99);
                    } else if(id == 0){
                        //微信
                        startPayActivity(""+view.getId(), "WK_002");
                    } else if(id == 3){
                        //支付宝
                        startPayActivity(""+view.getId(), "WK_003");
                    } else if(id == 4){
                        //银联支付
                        startPayActivity(""+view.getId(), "WK_004");
                    } else if(id == 5){
                        //银联二维码
                        startPayActivity(""+view.getId(), "WK_014");
                    }
                }
            });
            container.addView(payTypeLayout);
        }
    }

    /**
     * 设置连接超时
     */
    private void initConnectTimeout(){
        try{
            // Each field must parse as a decimal integer. The first failure, or a null payInfo,
            // jumps to the empty catch, so setConnectTimeout is not called at all. The arguments
            // are passed as request, read, amount, which is not the order they are parsed in.
            Integer readTimeout = Integer.valueOf(payInfo.getReadTimeout());
            Integer requestTimeout = Integer.valueOf(payInfo.getRequestTimeout());
            Integer requestAmount = Integer.valueOf(payInfo.getRequestAmount());
            RenneMexPay.getInstance().setConnectTimeout(requestTimeout, readTimeout, requestAmount);
        }catch (Exception e){

        }
    }

    /**
     * 启动一个支付Activity，目标类名取自 appType 去掉末尾4个字符
     */
    private void startPayActivity(String payType, String bizCode){
        // Only ClassNotFoundException is caught. appType must be non-null and at least four
        // characters long, or substring throws out of this method.
        try {
            Intent intent = new Intent();
            // The target class is appType with its last four characters dropped. For example,
            // "com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity-ymi" gives
            // "...nocard.NoCardActivity". If no such class exists, nothing starts and this page
            // stays open.
            Class<?> screenClass = Class.forName(payInfo.getAppType().substring(0, payInfo.getAppType().length()-4));
            intent.setClass(this, screenClass);
            // Both fields are set before putExtra, so the PayInfo handed to the next screen
            // carries them.
            payInfo.setPayType(payType);
            payInfo.setBizCode(bizCode);
            intent.putExtra("com.rennemex.jfpalpay.payInfo", payInfo);
            startActivityForResult(intent, 99);
        } catch (ClassNotFoundException e) {
        }
    }

    /**
     * 格式化金额，把分转成元
     */
    public String formatAmount(String amount){
        // An empty string gives "0.00". A non-numeric one throws NumberFormatException, which
        // onResume catches. Example: "1234" becomes 12.34 and shows as "12.34"; "5" becomes 0.05
        // and shows as "0.05", because "##0.00" keeps one integer digit and two decimals.
        if(amount.isEmpty()) return "0.00";
        double yuan = Double.parseDouble(amount)/100;
        DecimalFormat decimalFormat = new DecimalFormat("##0.00");
        return decimalFormat.format(yuan);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs each time the screen comes back to the foreground, so the labels are refilled
        // from payInfo every time.
        if(payInfo == null) return;
        orderIdText.setText(payInfo.getMerchantOrderId());
        goodsNameText.setText(payInfo.getGoodsDesc());
        String amount = "";
        try{
            // If formatting throws, amount stays "" and the label shows only "￥".
            amount = formatAmount(payInfo.getAmount());
        }catch (Exception e){}

        amountText.setText("￥" + amount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the child's result code and data straight back to this screen's caller, then
        // closes, so the caller never sees this selection page again.
        if(requestCode == 99){
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.sdk_ui_title_left_tv){
            showResult(ResultCodes.SDK01);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false even after reporting, so the key event is not consumed and default
        // handling still runs.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            showResult(ResultCodes.SDK01);
        }
        return false;
    }
}
