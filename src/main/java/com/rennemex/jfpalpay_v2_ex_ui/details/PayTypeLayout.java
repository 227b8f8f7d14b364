/*
 * Builds a vertical stack of rows from a comma-separated list of pay-type numbers; each row is a
 * FrameLayout holding up to perRow buttons of equal width. The column count equals the number of
 * types when there are one to three, and is three otherwise. Button width and left margins come
 * from the screen width and a spacing value returned by ResourceIdResolver.getScreenSize. Each
 * button's view id is its pay-type number, and clicks go to the PayTypeListener set with
 * setListener. All layout is done in the constructor, so the listener can be attached afterwards.
 */
package com.rennemex.jfpalpay_v2_ex_ui.details;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.util.ResourceIdResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * 动态生成支付方式的按钮显示
 * 
 * 每行显示多少个按钮会自动识别按钮的个数，
 * 每个按钮平分父控件
 */
public class PayTypeLayout extends LinearLayout implements View.OnClickListener{
    /**
     * One FrameLayout per row, rowCount long; stays null when the list is empty.
     */
    private FrameLayout[] rows;//动态在这里添加按钮行
    private String[] payTypes;//所有支持的支付方式
    /**
     * Keys are the pay-type numbers 0 to 5; any other number gets null button text.
     */
    private Map<Integer, String> labels = new HashMap<>();//支付方式和按钮上显示之间的映射关系;
    private int screenWidth=0, spacing=0, gap=0, buttonWidth=0;//屏幕宽、间隙基数、按钮间隙、按钮宽度
    private PayTypeListener listener = null;//按钮点击后的监听器
    private int currentColumn = 0;//控制列数
    /**
     * Default column count, lowered to the list length when the list has one to three entries.
     */
    private int perRow = 3;//每行支持的支付方式
    private int rowCount = 0;//按钮行数
    private float textSize = 16;

    public PayTypeLayout(Context context, String supportPayTypes) {
        super(context);
        buildRows(context, supportPayTypes);
    }

    /**
     * Gives the button a rounded rectangle with the same stroke and fill colour, white centred
     * text at textSize, and the given params. It returns the same view so it can be passed
     * straight to addView.
     */
    private TextView styleButton(TextView textView, FrameLayout.LayoutParams params) {
        //标准的按钮
        GradientDrawable normal = new GradientDrawable();
        normal.setStroke(1, Color.parseColor("#56b0d4"));
        normal.setColor(Color.parseColor("#56b0d4"));
        normal.setCornerRadius(10);
        normal.setShape(GradientDrawable.RECTANGLE);

        textView.setTextColor(Color.parseColor("#FFFFFFFF"));

        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(textSize);
        textView.setLayoutParams(params);

        ResourceIdResolver.setBackground(textView, normal);

        return textView;
    }

    /**
     * 按钮上显示的标签
     */
    private void initLabels(){
        labels.put(0, "微信支付");//微信
        labels.put(1, "刷卡支付");//银联刷卡
        labels.put(2, "NFC 支付");//NFC
        labels.put(3, "支付宝支付");//支付宝
        labels.put(4, "银联支付");
        labels.put(5, "银联二维码" );
    }

    private void buildRows(Context context, String supportPayTypes){
        setOrientation(LinearLayout.VERTICAL);
        try {
            //1,3,5
            payTypes = supportPayTypes.split(",");
            // For example, "1,3" gives perRow 2, while "0,1,2,3,4" keeps 3.
            if(payTypes.length > 0 && payTypes.length <= 3){
                perRow =  payTypes.length;
            }
        } catch (Exception e) {
            // Reached when supportPayTypes is null. perRow stays 3, so the single button takes
            // only a third of the width.
            payTypes = new String[]{"1"};
        }

        //获取屏幕宽、高
        int[] size = ResourceIdResolver.getScreenSize((Activity)context);
        screenWidth = size[0];
        // The third element of the returned array is the spacing base; gap is half of it.
        spacing = size[2];

        //计算出来间隙和按钮的宽度
        gap = spacing/2;

        // Example: screenWidth 1080 and spacing 40 give gap 20. With perRow 3 that is (1080 -
        // 4*20)/3 = 333 after integer division, and the left margins are 20, 373 and 726.
        buttonWidth = (screenWidth - (perRow+1)*gap)/perRow;
        //初始化按钮上显示的标签
        initLabels();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        int length = payTypes.length;
        // An input such as "," splits to zero entries, so no rows are added.
        if(length <= 0) return;//非法情况
        //按钮行数
        rowCount = (length % perRow == 0 ? length/perRow : length/perRow+1);

        //创建按钮行的父容器, 行数决定因素
        rows = new FrameLayout[rowCount];

        // Height is 2.5 times the text size in dp; 16 * 2.5 = 40 dp, converted to pixels.
        int buttonHeight = ResourceIdResolver.dp2px(context, (int)(textSize*2.5));
        //支付方式索引
        int index = 0;
        for(int i = 0; i < rowCount; i++){

            rows[i] = new FrameLayout(context);
            rows[i].setLayoutParams(params);

            currentColumn = 0;//控制列数
            // index carries across rows, so only the last row can be partly filled.
            for(int j = 0; j < perRow && index < length; j++, index++){

                //创建一个按钮, 支付宝、微信等

                //按钮平分父容器
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT);
                //第一个按钮间隙是一个gap,其他gap值需要 乘以列数
                lp.leftMargin = gap*(currentColumn+1) + currentColumn*buttonWidth;
                lp.topMargin = spacing/2;
                lp.height = buttonHeight;

                //移动列数光标
                currentColumn++;

                TextView buttonView = new TextView(context);
                buttonView.setGravity(Gravity.CENTER);
                // Each entry must be a bare integer. " 3" or "x" throws NumberFormatException, and
                // this sits outside the try, so the constructor fails.
                buttonView.setText(labels.get(Integer.parseInt(payTypes[index])));
                // DetailsActivity branches on this id to decide which screen to open.
                buttonView.setId(Integer.parseInt(payTypes[index]));//支付方式对应ID
                buttonView.setOnClickListener(this);

                //将按钮添加到父控件中
                rows[i].addView(styleButton(buttonView, lp));
            }

            //将一个按钮行添加到主容器
            addView(rows[i]);
        }
    }

    /**
     * 设置按钮点击事件的监听器
     */
    public PayTypeLayout setListener(PayTypeListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks are ignored.
        if(listener != null){
            listener.onPayTypeSelected(v);
        }
    }

    /**
     * 按钮点击的监听器
     */
    interface PayTypeListener{
        void onPayTypeSelected(View view);
    }
}
