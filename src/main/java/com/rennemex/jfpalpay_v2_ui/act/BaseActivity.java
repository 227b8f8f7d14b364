package com.rennemex.jfpalpay_v2_ui.act;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;

import org.json.JSONObject;

/**
 * The pay screens' base: a loading dialog whose cancel is onCancel(), and the results that end a
 * screen, handed back with the extras RenneMexPay.PAY_CODE, PAY_MSG and PAY_PAY_INFO.
 */
public class BaseActivity extends Activity {

	private ProgressDialog loading;

	protected void showLoading() {
		if (loading == null) {
			loading = new ProgressDialog(this);
			loading.setMessage("请稍候...");
			loading.setCanceledOnTouchOutside(false);
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					BaseActivity.this.onCancel();
				}
			});
		}
		if (!loading.isShowing() && !isFinishing()) {
			loading.show();
		}
	}

	protected void hideLoading() {
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
	}

	/**
	 * 取消/点击退出
	 */
	protected void onCancel() {
		showResult(ResultCodes.SDK01);
	}

	protected void showResult(ResultCodes resultCodes) {
		finishWith(resultCodes, null);
	}

	protected void showResultMessage(ResultCodes resultCodes, String payType) {
		finishWith(resultCodes, payType);
	}

	protected void showResultCode(String resultCode, String errorMessage) {
		finishWith(ResultCodes.SDK00.getCode().equals(resultCode) ? RESULT_OK : RESULT_CANCELED,
				resultCode, errorMessage, null);
	}

	/**
	 * The reply of a payment: resultCode is RenneMexPay.RESULT_CODE_*, data the reply's JSON,
	 * whose code becomes PAY_CODE.
	 */
	protected void showResultMessage(int resultCode, String data) {
		String code = "";
		try {
			code = new JSONObject(data).optString("code");
		} catch (Exception notJson) {
		}
		finishWith(resultCode, code, data, null);
	}

	private void finishWith(ResultCodes resultCodes, String payType) {
		finishWith(resultCodes == ResultCodes.SDK00 ? RESULT_OK : RESULT_CANCELED, resultCodes.getCode(),
				resultCodes.getValue(), payType);
	}

	private void finishWith(int resultCode, String code, String message, String payType) {
		Intent data = new Intent();
		data.putExtra(RenneMexPay.PAY_CODE, code);
		data.putExtra(RenneMexPay.PAY_MSG, message);
		data.putExtra(RenneMexPay.PAY_PAY_INFO, payType);
		setResult(resultCode, data);
		hideLoading();
		finish();
	}

	/**
	 * Ends a card payment: the pay screen that waits for it (RenneMexPay.trade / orderAuth) is sent
	 * the code and message.
	 */
	protected void sendPayResult(String code, String message) {
		Intent intent = new Intent("com.rennemex.jfpalpay.pay.result");
		intent.setPackage(getPackageName());
		intent.putExtra(RenneMexPay.PAY_CODE, code);
		intent.putExtra(RenneMexPay.PAY_MSG, message);
		sendBroadcast(intent);
		hideLoading();
		finish();
	}
}
