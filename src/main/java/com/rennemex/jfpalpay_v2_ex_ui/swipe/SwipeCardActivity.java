/*
 * Runs the card-payment screen: order authorisation, a scan for card readers, picking a reader, a
 * connect animation, then card guidance. onCreate requests authorisation, and
 * payCallback.onStateCall posts each state to handler as message 0. On auth success, handler
 * starts the scan, and found devices fill the static list behind deviceAdapter. A found device
 * equal to the saved one, or a tapped row, starts startSwipeAnimation, whose end callback connects
 * with that device. Later states swap the effect view in animContainer, and message 20 re-enables
 * cancelling.
 */
package com.rennemex.jfpalpay_v2_ex_ui.swipe;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.util.PreferenceUtil;
import com.rennemex.jfpalpay_v2_ui.util.ResourceIdResolver;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：刷卡支付界面
 */
public class SwipeCardActivity extends VoiceBaseActivity implements View.OnClickListener , AdapterView.OnItemClickListener {

    //记录搜索到的所有设备名
    private static final List<String> scannedDevices = new ArrayList<>();

    //刷卡器展示容器
    private LinearLayout showContainer;

    /**
     * 当前选择的设备，创建时从本地读取，选择设备时保存
     */
    private String selectedDevice = null;

    //扫描到的设备列表以及适配器
    private ListView deviceList;
    private DeviceListAdapter deviceAdapter;

    private View scanLine;
    private FrameLayout swipeGroup;
    private ImageView scanIcon;
    private TextView statusText;

    /**
     * 设备相关其他操作
     */
    //蓝牙搜索控制器
    private BluetoothScanController scanController;
    //动画控制器
    private SwipeGuideAnimator guideAnimator;
    //特效承载的容器
    private FrameLayout animContainer;
    private float screenHeight = 0.0f;

    //特效辅助参数,屏幕偏移的位移量
    private float containerOffsetY = 0.0f;
    private float showOffsetY = 0.0f;
    //动画是否正在进行
    private boolean animating;

    /**
     * These drawable names are passed to the guide animator for the waiting, reader-found and
     * IC-check effects.
     */
    private String[] waitAnimations = new String[]{"sdk_ex_ui_wait_swipecard_1"};
    private String[] detectedAnimations = new String[]{"sdk_ex_ui_detected_anim_1","sdk_ex_ui_detected_anim_7"};
    private String[] iccAnimations = new String[]{"sdk_ex_ui_detected_icc_1","sdk_ex_ui_detected_icc_2","sdk_ex_ui_red_scan_line"};

    /**
     * 支付相关其他参数
     */

    //参与标记是否可点击退出
    private boolean cancellable = true;
    private PayInfo payInfo;

    /**
     * 处理支付状态回调,更新UI
     */
    Handler handler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 0 carries {state, message} from onStateCall, and only the state in
                // result[0] is read.
                case 0:{
                    String[] result = (String[]) msg.obj;
                    if(PayCallStateListener.ID_ORDER_AUTH.equals(result[0])){
                        showLoading();
                    }else if(PayCallStateListener.ID_ORDER_AUTH_SUCCESS.equals(result[0])){
                        hideLoading();
                        playSelectBluetooth();
                        // The scan icon turns once every 4 seconds until startSwipeAnimation
                        // clears it.
                        AnimationHelper.getInstance().startRotation(scanIcon, 4000, false);
                        scanController.startScanDevice();//开始扫描设备
                    }else if(PayCallStateListener.ID_AWAIT_SWIPE_CARD.equals(result[0])){
                        hideLoading();
                        playCardRead();
                        statusText.setClickable(false);
                        statusText.setText("连接成功，请插卡或云闪付");
                        setContainerView(guideAnimator.createGuideViewSafely(SwipeCardActivity.this, waitAnimations, false));
                    }else if(PayCallStateListener.ID_CHECK_CARD.equals(result[0])){
                        // enableCancel below sets it back to true after 10 seconds.
                        cancellable = false;
                        setContainerView(guideAnimator.createGuideViewSafely(SwipeCardActivity.this, iccAnimations,true));
                        statusText.setText("正在检测IC卡");
                        enableCancel();
                    }else if(PayCallStateListener.ID_SWIPE_CARD_COMPLETE.equals(result[0])){
                        guideAnimator.stop();
                    }
                    break;
                }
                // Posted 10 seconds after ID_CHECK_CARD by enableCancel, and removed in onDestroy
                // if still pending.
                case 20:{
                    cancellable = true;
                    break;
                }
            }
        }
    };

    /**
     * 本方法可用于设置、更换特效View
     */
    private void setContainerView(View view){
        // A null view or a finishing activity leaves the current effect in place. Otherwise the
        // old effect is removed so the container holds one child.
        if(view == null || isFinishing()){
            return;
        }
        if(animContainer.getChildCount() > 0){
            animContainer.removeAllViews();
        }
        animContainer.addView(view);
    }

    private void startSwipeAnimation(View clicked,int position) {
        // Once set, animating stays true for the life of this screen. Only the first device
        // chosen, tapped or matched, is animated and connected.
        if(animating){
            return;
        }
        animating = true;
        scanIcon.clearAnimation();
        scanController.stopScanDevice();
        // The text stays hidden until animationCallback.onStateChange restores alpha 1.
        statusText.setAlpha(0.0f);

        // A detached copy of the chosen row, pinned to the bottom of swipeGroup, stands in for the
        // list. The list becomes INVISIBLE and keeps its space.
        View view = deviceAdapter.getView(position, null, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        view.setLayoutParams(params);
        swipeGroup.addView(view);
        deviceList.setVisibility(View.INVISIBLE);
        setContainerView(guideAnimator.createGuideViewSafely(this, detectedAnimations,false));

        // These offsets feed onProgress. For example, screenHeight 1920, container height 300 and
        // container offset 200 give containerOffsetY 960 − 300 − 200 = 460 and showOffsetY 2 × 460
        // − 300 = 620; both shifts are reached in full at progress 1.
        final float lineTop = ResourceIdResolver.getViewOffset(scanLine);
        //动画容器的纵向偏移量
        containerOffsetY = (screenHeight / 2.0f - animContainer.getHeight() - ResourceIdResolver.getViewOffset(animContainer));
        //展示容器的纵向偏移量
        showOffsetY = containerOffsetY * 2.0f - animContainer.getHeight();
        //扫描线的移动距离
        view.measure(0, 0);
        // measure(0, 0) uses UNSPECIFIED in both directions to get the row's natural height before
        // layout. The line then travels to 1dp above that bottom-pinned row, e.g. 1920 − 400 − 160
        // − 3 = 1357px at 3px per dp.
        float distance = screenHeight - lineTop - view.getMeasuredHeight() - ResourceIdResolver.dp2px(this, 1.0f);
        // The line moves for one second, and its progress and end are delivered to
        // animationCallback.
        AnimationHelper.getInstance().animateTranslationY(scanLine, 0.0f, distance, 1000, animationCallback);
    }

    private AnimationHelper.AnimationListener animationCallback = new AnimationHelper.AnimationListener(){

        @Override
        public boolean isReverse() {
            // Progress is the plain animated fraction, rising from 0 to 1.
            return false;
        }

        @Override
        public void onStateChange(boolean end) {
            // end is not checked, so any state change from the helper runs these steps. They show
            // the pairing hint, make the text open Bluetooth settings, and connect with
            // selectedDevice.
            statusText.setAlpha(1.0f);
            statusText.setText(Html.fromHtml("</font>首次连接请<font color=\"red\"><u>下拉通知栏或点击此处</u></font>进行蓝牙配对"));
            statusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResourceIdResolver.openBluetoothSettings(SwipeCardActivity.this);
                }
            });
            statusText.setClickable(true);
            payInfo.setBlInfo(selectedDevice);
            RenneMexPay.getInstance().connect(SwipeCardActivity.this, payInfo, payCallback);
        }

        @Override
        public void onProgress(float progress) {
            //动画容器
            animContainer.setScaleX(1.0f + progress * 1.0f);
            // At progress 1 the container is drawn at double size and both containers have moved
            // by their full offsets. At 0.5 the scale is 1.5 and they have moved half the offsets.
            animContainer.setScaleY(1.0f + progress * 1.0f);
            animContainer.setTranslationY(progress * containerOffsetY);
            showContainer.setTranslationY(progress * showOffsetY);
        }
    };

    private void enableCancel(){
        // The delayed message 20 restores cancellable after 10 seconds.
        handler.sendEmptyMessageDelayed(20,10000);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The title's left view cancels only while cancellable, showing SDK01. promptPlaying is
        // set first, so later errors take the direct path in onErrorStateCall.
        if ((id == R.id.sdk_ui_title_left_tv) && cancellable) {
            promptPlaying = true;
            showResultMessage(ResultCodes.SDK01, payInfo.getPayType());
        }else if(id == R.id.sdk_ui_title_right_tv){
            startActivity(new Intent(this, HelpActivity.class));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ex_ui_act_swipe_card);

        promptPlaying = false;
        // The intent must carry a PayInfo under this key, or the next line throws
        // NullPointerException.
        payInfo = (PayInfo) getIntent().getSerializableExtra("com.rennemex.jfpalpay.payInfo");
        payInfo.setBizCode(null);
        // Element 1 of getScreenSize's result serves as the height in startSwipeAnimation's offset
        // math.
        screenHeight = ResourceIdResolver.getScreenSize(this)[1];

        findViewById(R.id.sdk_ui_title_left_tv).setOnClickListener(this);
        TextView helpView = (TextView) findViewById(R.id.sdk_ui_title_right_tv);
        helpView.setVisibility(View.VISIBLE);
        helpView.setText("帮助");
        helpView.setOnClickListener(this);
        ((TextView) findViewById(R.id.sdk_ui_title_tip_tv)).setText("刷卡支付");

        swipeGroup = (FrameLayout) findViewById(R.id.pay_sdk_swipe_viewGroup);
        animContainer = (FrameLayout) findViewById(R.id.pay_sdk_swipe_container);
        showContainer = (LinearLayout) findViewById(R.id.pay_sdk_swiper_show_container);
        scanIcon = (ImageView) findViewById(R.id.pay_sdk_swiper_scan);
        scanLine = findViewById(R.id.pay_sdk_swiper_line);
        statusText = (TextView) findViewById(R.id.pay_sdk_swipe_tv_des);
        deviceList = (ListView) findViewById(R.id.pay_sdk_swipe_listView);

        // The adapter shares the static scannedDevices list, which onDestroy clears.
        deviceAdapter = new DeviceListAdapter(this, scannedDevices);
        deviceList.setOnItemClickListener(this);
        guideAnimator = new SwipeGuideAnimator();

        /**
         * 上次选择的设备。扫描到的设备与其相同时自动连接，
         * 否则列出所有的设备让用户手动选择。
         */
        selectedDevice = (String) PreferenceUtil.get(this, "deviceStr", "");
        // The saved string is empty when nothing was stored, which turns off auto-connect in
        // leScan.
        scanController = new BluetoothScanController(this, payInfo.getSwiperList(), payInfo.getSnList(), new ScanListener() {
            @Override
            public void leScan(String device, boolean refresh) {
                //动画进行中时忽略扫描结果
                if(device != null && !animating){
                    scannedDevices.add(device);
                    deviceAdapter.notifyDataSetChanged();
                    //若当前扫描的设备为已保存的设备，则启动滑动特效
                    if(!TextUtils.isEmpty(selectedDevice) && selectedDevice.equals(device)){
                        // The row just appended sits at size − 1, so the saved device is animated
                        // without a tap.
                        startSwipeAnimation(null,scannedDevices.size() - 1);
                    }
                }
            }
        });

        // Authorisation comes first, and scanning starts only once ID_ORDER_AUTH_SUCCESS reaches
        // handler.
        RenneMexPay.getInstance().orderAuth(this, payInfo, payCallback);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(scanController != null){
            scanController.stopScanDevice();
        }
        guideAnimator.stop();
        // The list is static, so it is emptied here so that the next screen starts with no
        // devices.
        scannedDevices.clear();
        // Drops pending state updates and the delayed re-enable, so none of them runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        payCallback = null;
        RenneMexPay.getInstance().destroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(!animating){
            // The tapped entry becomes the saved device that the next onCreate reads.
            selectedDevice = deviceAdapter.getEntry(position);
            PreferenceUtil.put(this, "deviceStr", selectedDevice);
            startSwipeAnimation(view,position);
        }
    }

    /**
     * 支付状态监听
     */
    PayCallStateListener payCallback = new PayCallStateListener() {

        @Override
        public void onErrorStateCall(final ResultCodes codes) {
            // While a cancel prompt is playing, errors use showResultDirect instead of
            // showResultMessage.
            if(!promptPlaying) {
                showResultMessage(codes, payInfo.getPayType());
            }else{
                showResultDirect(codes, payInfo.getPayType());
            }
        }

        @Override
        public void onStateCall(String deviceState, String stateMessage) {
            // Posted to handler, so UI updates run on the looper that was current when the
            // activity was constructed.
            handler.obtainMessage(0, new String[]{deviceState, stateMessage}).sendToTarget();
        }

        @Override
        public void onSuccessCall(String flowID, Object... data) {
            showResultMessage(RenneMexPay.RESULT_CODE_CARD_PAY,flowID);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) && cancellable) {
            promptPlaying = true;
            showResultMessage(ResultCodes.SDK01, payInfo.getPayType());
        }
        // Returns false whether or not the back key started a cancel.
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is set again on each resume and then told to refresh.
        deviceList.setAdapter(deviceAdapter);
        deviceAdapter.notifyDataSetChanged();
    }
}
