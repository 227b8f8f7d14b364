/*
 * Drives a QR-code payment screen: it lists Bluetooth devices found by a BluetoothScanController,
 * and once one is picked, by a tap or by matching the name saved in preferences, it stops
 * scanning, animates the chosen row and a guide view, and asks RenneMexPay to connect. SDK
 * callbacks are turned into String[] {code, message} messages for messageHandler, which branches
 * on the code to show loading, start scanning, request a QR code or no-card payment, or poll for
 * the result. Each poll reply either opens SuccessActivity or posts another poll message. The
 * destroyed flag set in onDestroy ends that loop.
 */
package com.rennemex.jfpalpay_v2_ex_ui.nocard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_dl.bltask.BluetoothScanController;
import com.rennemex.jfpalpay_v2_dl.bltask.ScanListener;
import com.rennemex.jfpalpay_v2_ex_ui.swipe.AnimationHelper;
import com.rennemex.jfpalpay_v2_ex_ui.swipe.DeviceListAdapter;
import com.rennemex.jfpalpay_v2_ex_ui.swipe.SwipeGuideAnimator;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.act.SuccessActivity;
import com.rennemex.jfpalpay_v2_ui.util.PreferenceUtil;
import com.rennemex.jfpalpay_v2_ui.util.ResourceIdResolver;
import com.rennemex.jfpalpay_v2_ui.util.ResponseJsonConverter;
import com.rennemex.jfpalpay_v2_ui.bean.NoCardInfo;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.QrPayResult;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.request.parser.ResponseParser;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 二维码支付 页面展示
 */
public class NoCardSwiperActivity extends VoiceBaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /** 已经扫描到的设备列表 */
    private static final List<String> scannedDevices = new ArrayList<>();

    private ListView deviceListView;
    private TextView descText;
    private ImageView scanImage;
    private View scanLine;
    /**
     * swipeContainer hosts the guide view built in onDeviceSelected; swipeViewGroup receives the
     * copied device row pinned to its bottom.
     */
    private FrameLayout swipeContainer, swipeViewGroup;
    private LinearLayout swiperShowContainer;

    private SwipeGuideAnimator guideAnimator;
    private PayInfo payInfo;
    private NoCardInfo noCardInfo;
    private BluetoothScanController scanController;
    private DeviceListAdapter deviceAdapter;

    /**
     * Holds the remembered device name from the "deviceStr" preference, or an empty string when
     * none was saved; onItemClick overwrites it.
     */
    private String selectedDevice = null;
    private float screenHeight = 0;
    /**
     * Guards the selection flow so it runs once: leScan, onItemClick and onDeviceSelected all
     * check it before acting.
     */
    private boolean deviceSelected;
    /**
     * containerOffset and containerTranslation are computed in onDeviceSelected and scaled by the
     * animation fraction in animationListener.onProgress.
     */
    private float containerOffset = 0;
    private float containerTranslation = 0;

    /** 动画资源名 */
    private String[] animNames = new String[]{"sdk_ex_ui_detected_anim_1", "sdk_ex_ui_detected_anim_7"};

    private boolean destroyed = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 页面布局
        setContentView(R.layout.sdk_ex_ui_act_swipe_card);
        // promptPlaying comes from VoiceBaseActivity; starting false makes onErrorStateCall use
        // showResultMessage until the back key or title button sets it.
        promptPlaying = false;

        Intent intent = getIntent();
        noCardInfo = (NoCardInfo) intent.getSerializableExtra("com.rennemex.jfpalpay.payModel_nocard");
        // payInfo is dereferenced a few lines below when the scan controller is built, so this
        // extra has to be present.
        payInfo = (PayInfo) getIntent().getSerializableExtra("com.rennemex.jfpalpay.payInfo");
        // 获取屏幕高度

        screenHeight = ResourceIdResolver.getScreenSize(this)[1];
        findViewById(R.id.sdk_ui_title_left_tv).setOnClickListener(this);
        ((TextView) findViewById(R.id.sdk_ui_title_tip_tv)).setText("二维码支付");
        // 三个重要的View
        swipeViewGroup = (FrameLayout) findViewById(R.id.pay_sdk_swipe_viewGroup);
        swipeContainer = (FrameLayout) findViewById(R.id.pay_sdk_swipe_container);

        this.swiperShowContainer = findViewById(R.id.pay_sdk_swiper_show_container);
        scanImage = findViewById(R.id.pay_sdk_swiper_scan);
        scanLine = findViewById(R.id.pay_sdk_swiper_line);
        descText = findViewById(R.id.pay_sdk_swipe_tv_des);
        deviceListView = findViewById(R.id.pay_sdk_swipe_listView);
        // The adapter wraps the static scannedDevices list, so names appended in leScan appear
        // after notifyDataSetChanged; it is attached to the ListView in onResume.
        deviceAdapter = new DeviceListAdapter(this, scannedDevices);
        deviceListView.setOnItemClickListener(this);
        // 用于播放动画的帮助类
        guideAnimator = new SwipeGuideAnimator();

        selectedDevice = (String) PreferenceUtil.get(this, "deviceStr", "");
        // The controller is given the swiper list and SN list from payInfo and reports each found
        // device through leScan.
        scanController = new BluetoothScanController(this, payInfo.getSwiperList(),
                payInfo.getSnList(), new ScanListener() {
            @Override
            public void leScan(String device, boolean refresh) {
                // Null names and anything found after a selection are ignored; names are appended
                // without a duplicate check.
                if (device != null && !deviceSelected) {
                    scannedDevices.add(device);
                    deviceAdapter.notifyDataSetChanged();
                    // Auto-selects when a found name equals the saved one; the index is size minus
                    // one because the name was just appended. The null item view is fine, since
                    // onDeviceSelected never reads it.
                    if (!TextUtils.isEmpty(selectedDevice) && selectedDevice.equals(device)) {
                        onDeviceSelected(null, scannedDevices.size() - 1);
                    }
                }
            }
        });
        // 启动scan
        messageHandler.obtainMessage(0, new String[]{PayCallStateListener.ID_ORDER_AUTH_SUCCESS, ""}).sendToTarget();
    }

    /**
     * 监听返回按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports ResultCodes.SDK01 with the pay type, the same path as the title's left
        // button in onClick.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            promptPlaying = true;
            showResultMessage(ResultCodes.SDK01, payInfo.getPayType());
        }
        return false;
    }

    /**
     * Created during field initialisation on the creating thread's looper, so handleMessage runs
     * on that thread even when messages come from SDK or polling callbacks. Each msg.obj must be a
     * String[] whose element 0 is a state code.
     */
    Handler messageHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String[] contents = (String[]) msg.obj;
            String code = contents[0];

            if (PayCallStateListener.ID_ORDER_AUTH.equals(code)) {
                showLoading();
            } else if (PayCallStateListener.ID_ORDER_AUTH_SUCCESS.equals(code)) {
                hideLoading();
                // After authorisation the voice prompt plays, the scan image rotates for 4000 ms
                // and device scanning begins; onCreate posts this message to start the page.
                playSelectBluetooth();
                AnimationHelper.getInstance().startRotation(scanImage, 4000, false);
                scanController.startScanDevice();
            } else if (PayCallStateListener.ID_NOCARD_PAY.equals(code)) {
                try {
                    String temp = contents[1];
                    // The first four characters of the message are dropped and the rest becomes
                    // the SN code, e.g. "abcd1234" gives "1234".
                    temp = temp.substring(4, temp.length());
                    payInfo.setSnCode(temp);
                    String appType = payInfo.getAppType();
                    // Only an exact match on this app type goes through noCardPay; every other
                    // type shows the QR code from the current noCardInfo.
                    if (appType.equals("com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardSwiperActivity-kdb")) {
                        RenneMexPay.getInstance().noCardPay(NoCardSwiperActivity.this, payInfo, payCallStateListener);
                    } else {
                        RenneMexPay.getInstance().showQRcode(noCardInfo.getCodeUrl(),noCardInfo.getBizCode()
                                , payCallStateListener);
                    }
                } catch (Exception e) {

                }

            } else if (PayCallStateListener.ID_NOCARD_SHOW.equals(code)) {
                // Each "0x2A3" starts one delayed query; responseCallback posts "0x2A3" again while
                // the code is "OPQ84", so polling repeats every five seconds until another code
                // arrives or the activity is destroyed.
                if (!destroyed) {
                    // The five-second wait runs on a new thread so the UI thread is not blocked;
                    // the query result arrives in responseCallback.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 休眠五秒,这里降低访问频次了
                            SystemClock.sleep(5000);
                            RenneMexPay.getInstance().qrPayResult(payInfo, responseCallback);
                        }
                    }).start();
                }
            } else if(PayCallStateListener.ID_SWIPE_CARD_COMPLETE.equals(code)) {
                // The card-swipe-complete state only stops the guide animation.
                NoCardSwiperActivity.this.guideAnimator.stop();
            }
        }
    };

    /**
     * Result of a polling query: onSuccess acts only when response.isSuccess() is true, and
     * onFailure either schedules another poll or treats code 0000 as paid. Any other failure code
     * leaves polling stopped.
     */
    QrPayResult responseCallback = new QrPayResult() {

        @Override
        protected void onSuccess(ResponseBuilder response) {
            if (response.isSuccess()) {
                SDKPayInfo2 info=new SDKPayInfo2();
                ResponseParser parser=new ResponseParser();
                // parseSalesSlip turns the raw reply into the model that SuccessActivity displays.
                info.setModel(parser.parseSalesSlip(response.getResponse()));
                startSuccessActivity(info, response);
            }
        }

        @Override
        protected void onFailure(ResponseBuilder response) {
            NoCardInfo queryResult = new NoCardInfo(response);
            if (queryResult.getCode().equals("OPQ84") && !destroyed) {
                messageHandler.obtainMessage(0, new String[]{PayCallStateListener.ID_NOCARD_SHOW, ""}).sendToTarget();
            } else if (queryResult.getCode().equals("0000")) {
                SDKPayInfo2 info=new SDKPayInfo2();
                ResponseParser parser=new ResponseParser();
                info.setModel(parser.parseSalesSlip(response.getResponse()));
                startSuccessActivity(info, response);
            }
        }
    };


    /**
     * Bridges SDK callbacks to the page: state changes are forwarded to messageHandler in order,
     * errors and success are handled directly.
     */
    PayCallStateListener payCallStateListener = new PayCallStateListener() {
        /**
         * @param state
         *            这里对应的是状态码
         * @param msg
         *            表示详细描述
         */
        @Override
        public void onStateCall(String state, String msg) {
            messageHandler.obtainMessage(0,
                    new String[]{state, msg}).sendToTarget();
        }

        @Override
        public void onErrorStateCall(ResultCodes code) {
            // While promptPlaying is set, as after the back key or title button, the error goes
            // through showResultDirect instead.
            if (!promptPlaying) {
                showResultMessage(code, payInfo.getPayType());
            } else {
                showResultDirect(code, payInfo.getPayType());
            }
        }

        @Override
        public void onSuccessCall(String response, Object... extraInfo) {
            // Replaces the noCardInfo read from the intent with one parsed from this reply, then
            // copies the biz code from payInfo before showing the QR code.
            noCardInfo = new NoCardInfo(response);
            noCardInfo.setBizCode(payInfo.getBizCode());
            // 成功 二维码展示 else 提示失败
            if (noCardInfo.isSuccess()) {
                RenneMexPay.getInstance().showQRcode(noCardInfo.getCodeUrl(),noCardInfo.getBizCode()
                        , payCallStateListener);
            } else {
                // 失败，走失败流程
                showResultMessage(RenneMexPay.RESULT_CODE_NO_CARD_PAY, response);
            }
        }
    };



    /**
     * Swaps whatever is in swipeContainer for the given view; a null view or a finishing activity
     * leaves it unchanged.
     */
    private void showContent(View view) {
        // 判断当前页面是否已经结束
        if(view == null || isFinishing()) {
            return;
        }

        // 移除所有的子view
        if(swipeContainer.getChildCount() > 0) {
            swipeContainer.removeAllViews();
        }
        swipeContainer.addView(view);
    }

    /**
     * Drives the container while the scan line moves: with fraction 0.5 the container is scaled to
     * 1.5 and moved half of containerOffset, and the show container half of containerTranslation.
     */
    AnimationHelper.AnimationListener animationListener = new AnimationHelper.AnimationListener() {
        @Override
        public void onProgress(float fraction) {
            swipeContainer.setScaleX(1 + 1 * fraction);
            swipeContainer.setScaleY(1 + 1 * fraction);
            swipeContainer.setTranslationY(NoCardSwiperActivity.this.containerOffset * fraction);
            NoCardSwiperActivity.this.swiperShowContainer.setTranslationY(containerTranslation * fraction);
        }

        @Override
        public boolean isReverse() {
            return false;
        }

        @Override
        public void onStateChange(boolean end) {
            // The hint was hidden at selection; here it returns as a clickable link that opens
            // Bluetooth settings.
            descText.setAlpha(1);
            descText.setText(Html.fromHtml("</font>首次连接请<font color=\"red\"><u>下拉通知栏或点击此处"
                    +"</u></font>进行蓝牙配对"));
            descText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 打开蓝牙配对设置
                    ResourceIdResolver.openBluetoothSettings(NoCardSwiperActivity.this);
                }
            });
            descText.setClickable(true);

            // The chosen device name is passed to the SDK through payInfo before connect, which
            // reports back through payCallStateListener.
            payInfo.setBlInfo(selectedDevice);

            RenneMexPay.getInstance().connect(NoCardSwiperActivity.this, payInfo, payCallStateListener);
        }
    };

    /**
     * Runs once per screen: scanning and the rotation stop, then a fresh row for the chosen
     * position is built by the adapter and pinned to the bottom of swipeViewGroup while the list
     * is hidden.
     */
    private void onDeviceSelected(View itemView, int position) {
        if (deviceSelected == false) {
            deviceSelected = true;
            scanImage.clearAnimation();
            scanController.stopScanDevice();
            // 如果是自动配对，位置就是最后一个位置
            descText.setAlpha(0);
            View deviceConvertView = deviceAdapter.getView(position, null, null);
            // 修改gravity
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM;
            deviceConvertView.setLayoutParams(lp);
            swipeViewGroup.addView(deviceConvertView);

            // 将ListView隐藏
            this.deviceListView.setVisibility(View.INVISIBLE);
            // The guide view comes from the two animNames resources and replaces anything already
            // in swipeContainer.
            showContent(guideAnimator.createGuideViewSafely(this, animNames, false));

            float lineTop = ResourceIdResolver.getViewOffset(this.scanLine);
            // 设置container的偏移
            this.containerOffset = screenHeight / 2 - this.swipeContainer.getHeight()
                    - ResourceIdResolver.getViewOffset(swipeContainer);
            this.containerTranslation = containerOffset * 2 - this.swipeContainer.getHeight();
            // The new row has not been laid out yet, so it is measured with unspecified specs to
            // get a usable measured height.
            deviceConvertView.measure(0, 0);
            // Moves the scan line to stop one dp above the pinned row, e.g. 1920 - 500 - 120 - 3 =
            // 1297 px at density 3. The 1000 ms animation calls animationListener.
            float scanLineOffset = screenHeight - lineTop - deviceConvertView.getMeasuredHeight() - ResourceIdResolver.dp2px(this, 1);
            AnimationHelper.getInstance().animateTranslationY(this.scanLine, 0, scanLineOffset, 1000, this.animationListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is set again on every resume and refreshed with the current static list.
        deviceListView.setAdapter(deviceAdapter);
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 判断是否已被选中，如果没有被选中，那么走后续的逻辑
        if (deviceSelected == false) {
            // Saves the tapped name under "deviceStr" so a later scan can auto-select it in
            // leScan.
            selectedDevice = deviceAdapter.getEntry(position);
            PreferenceUtil.put(this, "deviceStr", selectedDevice);
            onDeviceSelected(view, position);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanController != null) {
            scanController.stopScanDevice();
        }
        // Set after the scan stops; it ends the polling loop, since both the handler and
        // responseCallback check it.
        destroyed = true;
        guideAnimator.stop();
        // scannedDevices is static and outlives this activity, so it is emptied here for the next
        // instance.
        scannedDevices.clear();
        // Dropping the listener means this activity no longer holds it before the SDK instance is
        // destroyed.
        payCallStateListener = null;
        RenneMexPay.getInstance().destroy();
    }

    /**
     * 启动成功页面
     *
     * @param payModel
     * @param response ResponseBuilder
     */
    private void startSuccessActivity(SDKPayInfo2 payModel, ResponseBuilder response) {
        // SuccessActivity receives both the parsed sales-slip model and the raw response string.
        Intent intent = new Intent(this, SuccessActivity.class);
        intent.putExtra("com.rennemex.jfpalpay.payModel", payModel);
        intent.putExtra("com.rennemex.jfpalpay.response", response.getResponse());
        startActivity(intent);
        // Hands the paid order's reply on (code 0000 becomes PAY_CODE) and finishes, so Back from
        // the success page does not return here.
        showResultMessage(RenneMexPay.RESULT_CODE_NO_CARD_PAY, ResponseJsonConverter.toJson(response).toString());
    }

    @Override
    public void onClick(View v) {
        // The title's left button ends the page like the back key, reporting SDK01.
        if(v.getId() == R.id.sdk_ui_title_left_tv){
            promptPlaying = true;
            showResultMessage(ResultCodes.SDK01, payInfo.getPayType());
        }
    }

}
