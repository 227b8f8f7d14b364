/*
 * Takes a six-key PIN on a KeyboardGridView built from the order's keyboards. Each press reports
 * the key's order value rather than a digit. The values collect in a list that is shown only as
 * dots. The sixth press joins them into the card password on the model, which goes on to
 * HandSignActivity while this screen finishes. Back or the title's left button cancels with SDK01
 * through a broadcast.
 */
package com.rennemex.jfpalpay_v2_ui.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;
import com.rennemex.jfpalpay_v2_ui.wid.KeyboardGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入密码: the card PIN on the order's random keyboard. Each key adds its order; six keys make
 * the card password, and the signature follows.
 */
public class PasswordActivity extends VoiceBaseActivity implements View.OnClickListener {

	private static final int PASSWORD_LENGTH = 6;
	private SDKPayInfo2 payModel;
	private TextView passwordText;
	/**
	 * Order values of the pressed keys, in press order. Its size is the count of keys entered so
	 * far.
	 */
	private final List<String> orders = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdk_ui_act_password);
		payModel = (SDKPayInfo2) getIntent().getSerializableExtra("com.rennemex.jfpalpay.payModel");
		findViewById(R.id.sdk_ui_title_left_tv).setOnClickListener(this);
		((TextView) findViewById(R.id.sdk_ui_title_tip_tv)).setText("输入密码");
		passwordText = (TextView) findViewById(R.id.sdk_ui_password_tv);

		KeyboardGridView keyboard = new KeyboardGridView(this, payModel.getKeyboards());
		keyboard.setOnKeyboardClickListener(new KeyboardGridView.OnKeyboardClickListener() {
			@Override
			public void onDelete() {
				// Delete on an empty entry only redraws the dots.
				if (!orders.isEmpty()) {
					orders.remove(orders.size() - 1);
				}
				showEntered();
			}

			@Override
			public void onKeyClick(View view, String order, int id) {
				orders.add(order);
				showEntered();
				// Reaching exactly six submits. For example, orders "3","0","7","1","9","2" become
				// the password "307192".
				if (orders.size() == PASSWORD_LENGTH) {
					onPasswordEntered();
				}
			}
		});
		keyboard.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		((FrameLayout) findViewById(R.id.sdk_ui_keyboard_container)).addView(keyboard);
		playPin();
	}

	private void showEntered() {
		StringBuilder masked = new StringBuilder();
		for (int i = 0; i < orders.size(); i++) {
			// One dot per entry, so the text shows how many keys were pressed, never their values.
			masked.append("●");
		}
		passwordText.setText(masked);
	}

	private void onPasswordEntered() {
		StringBuilder password = new StringBuilder();
		for (String order : orders) {
			password.append(order);
		}
		payModel.setCardPassword(password.toString());
		Intent intent = new Intent(this, HandSignActivity.class);
		intent.putExtra("com.rennemex.jfpalpay.payModel", payModel);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCancel() {
		sendPayResult(ResultCodes.SDK01.getCode(), ResultCodes.SDK01.getValue());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sdk_ui_title_left_tv) {
			onCancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			onCancel();
		}
		return false;
	}
}
