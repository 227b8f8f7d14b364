/*
 * Collects the cardholder's signature on a drawing view, then runs two server calls in sequence:
 * the card payment, and only after it succeeds, the signature upload. The order model arrives as a
 * serializable extra and gains the PNG and the parsed slip. It then goes on to SuccessActivity
 * together with the payment's raw reply. Back, the title's left button and every failure end the
 * flow through sendPayResult, which broadcasts the code to the waiting pay screen.
 */
package com.rennemex.jfpalpay_v2_ui.act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.NetworkFacade;
import com.rennemex.jfpalpay_v2_ui.request.QrPayResult;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.request.parser.ResponseParser;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;

import java.io.ByteArrayOutputStream;

/**
 * 签名: the cardholder signs, then the card payment is sent, its slip kept, the signature uploaded
 * and the success page opened. A refusal or a failed upload ends the payment with its code.
 */
public class HandSignActivity extends VoiceBaseActivity implements View.OnClickListener {

	/**
	 * Passed as the request tag for both server calls of this screen.
	 */
	private final String tag = "HandSignActivity";
	private SDKPayInfo2 payModel;
	private SignView signView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdk_ui_act_hand_sign);
		payModel = (SDKPayInfo2) getIntent().getSerializableExtra("com.rennemex.jfpalpay.payModel");
		findViewById(R.id.sdk_ui_title_left_tv).setOnClickListener(this);
		((TextView) findViewById(R.id.sdk_ui_title_tip_tv)).setText("持卡人签名");
		findViewById(R.id.sdk_ui_sign_clear).setOnClickListener(this);
		findViewById(R.id.sdk_ui_sign_confirm).setOnClickListener(this);
		signView = new SignView(this);
		((FrameLayout) findViewById(R.id.sdk_ui_sign_container)).addView(signView);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.sdk_ui_title_left_tv) {
			onCancel();
		} else if (id == R.id.sdk_ui_sign_clear) {
			signView.clear();
		} else if (id == R.id.sdk_ui_sign_confirm) {
			pay();
		}
	}

	private void pay() {
		// Stored on the model before any request because uploadSign later reads the PNG from this
		// same model; cardPay itself does not send it.
		payModel.setSignBitmapByte(signView.toPng());
		showLoading();
		NetworkFacade.getInstance().cardPay(payModel, tag, new QrPayResult() {
			@Override
			protected void onSuccess(ResponseBuilder response) {
				// The slip parsed from the payment reply is what SuccessActivity displays.
				payModel.setModel(new ResponseParser().parseSalesSlip(response.getResponse()));
				// The upload starts only after a successful payment. The payment reply is passed
				// along so that its body, not the upload's, reaches the success page.
				uploadSign(response);
			}

			@Override
			protected void onFailure(ResponseBuilder response) {
				sendPayResult(response.getCode(), response.getResponse());
			}
		});
	}

	private void uploadSign(final ResponseBuilder payment) {
		NetworkFacade.getInstance().uploadSign(payModel, tag, new QrPayResult() {
			@Override
			protected void onSuccess(ResponseBuilder response) {
				hideLoading();
				Intent intent = new Intent(HandSignActivity.this, SuccessActivity.class);
				intent.putExtra("com.rennemex.jfpalpay.payModel", payModel);
				// SuccessActivity rebuilds the final code and message from this string when it
				// closes.
				intent.putExtra("com.rennemex.jfpalpay.response", payment.getResponse());
				startActivity(intent);
				finish();
			}

			@Override
			protected void onFailure(ResponseBuilder response) {
				sendPayResult(response.getCode(), response.getResponse());
			}
		});
	}

	@Override
	protected void onCancel() {
		sendPayResult(ResultCodes.SDK01.getCode(), ResultCodes.SDK01.getValue());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			onCancel();
		}
		return false;
	}

	/**
	 * 签名板: the strokes drawn with a finger, black on white.
	 */
	static final class SignView extends View {
		/**
		 * One path holds all strokes. Each ACTION_DOWN starts a new sub-path with moveTo, so
		 * separate strokes are not joined by a line.
		 */
		private final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		SignView(Context context) {
			super(context);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(6);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				path.moveTo(event.getX(), event.getY());
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				path.lineTo(event.getX(), event.getY());
			}
			// Redraws after every event, including ACTION_UP, which adds no point.
			invalidate();
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		void clear() {
			path.reset();
			invalidate();
		}

		byte[] toPng() {
			// Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero width or
			// height, as a view has before layout.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Filled white first because a new ARGB_8888 bitmap is transparent. The PNG then shows
			// black strokes on white, the same as the screen.
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return out.toByteArray();
		}
	}
}
