/*
 * Shows the result of a finished card payment from two extras. The model's parsed slip fills the
 * text views, and its signature PNG, when present, is decoded into the image. The raw payment
 * reply supplies the order number and, on close, the code and body that sendPayResult broadcasts.
 * Both buttons and Back close the screen the same way.
 */
package com.rennemex.jfpalpay_v2_ui.act;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.bean.SalesSlipInfo;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.request.parser.ResponseParser;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;

/**
 * 交易成功: the slip of the payment and the signature when there is one. Closing it ends the
 * payment with the reply's code and body.
 */
public class SuccessActivity extends VoiceBaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdk_ui_act_success);
		findViewById(R.id.sdk_ui_title_left_tv).setOnClickListener(this);
		findViewById(R.id.sdk_ui_success_done).setOnClickListener(this);
		((TextView) findViewById(R.id.sdk_ui_title_tip_tv)).setText("交易成功");

		SDKPayInfo2 payModel = (SDKPayInfo2) getIntent().getSerializableExtra("com.rennemex.jfpalpay.payModel");
		// The slip must already be on the model, as HandSignActivity sets it before opening this
		// screen; the lines below read it directly.
		SalesSlipInfo slip = payModel.getModel();
		show(R.id.sdk_ui_success_amount, "交易金额: ￥" + slip.getAmount());
		show(R.id.sdk_ui_success_card, "卡号: " + slip.getCardNo());
		show(R.id.sdk_ui_success_merchant, "商户: " + slip.getMerchantName() + " " + slip.getMerchantNo());
		show(R.id.sdk_ui_success_terminal, "终端号: " + slip.getTerminalId());
		show(R.id.sdk_ui_success_time, "交易时间: " + slip.getDateTime());
		show(R.id.sdk_ui_success_type, "交易类型: " + slip.getTransactionType());
		// The slip of a card payment or a query carries no order number; the reply itself does.
		show(R.id.sdk_ui_success_order, "订单号: " + new ResponseParser().parsePayOrderSlip(
				getIntent().getStringExtra("com.rennemex.jfpalpay.response")).getPayOrderId());
		show(R.id.sdk_ui_success_select, "授权号: " + slip.getSelectNo());
		byte[] sign = payModel.getSignBitmapByte();
		// Without a signature, the image view stays as the layout defines it.
		if (sign != null) {
			((ImageView) findViewById(R.id.sdk_ui_success_sign))
					.setImageBitmap(BitmapFactory.decodeByteArray(sign, 0, sign.length));
		}
		playSuccess();
	}

	private void show(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	private void close() {
		// The stored reply is parsed again here, so the final code comes from the payment reply
		// that the signing screen passed in.
		ResponseBuilder response = new ResponseBuilder(getIntent().getStringExtra("com.rennemex.jfpalpay.response"));
		sendPayResult(response.getCode(), response.getResponse());
	}

	@Override
	public void onClick(View v) {
		// Both registered views lead here, so any click closes.
		close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			close();
		}
		return false;
	}
}
