/*
 * Activity base that adds voice prompts to BaseActivity's result screens. Each result override
 * plays the cancel prompt for SDK01 and the failure prompt for any other code except SDK00, plays
 * nothing for SDK00, then hands over to the parent. Subclasses call the play methods for
 * in-progress prompts, and every prompt goes through the shared VoiceMedia instance.
 */
package com.rennemex.jfpalpay_v2_ui.voice;

import com.rennemex.jfpalpay_v2_ui.act.BaseActivity;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;

public class VoiceBaseActivity extends BaseActivity {
	
	protected static boolean promptPlaying = false;
	@Override
	protected void showResult(ResultCodes resultCodes) {
		// The prompt is requested before the parent shows the result. VoiceMedia still drops it
		// unless both of its prompt flags are on.
		if(!resultCodes.equals(ResultCodes.SDK00)) {
			String voiceName;
			if (resultCodes.equals(ResultCodes.SDK01)) {
				voiceName = VoiceMedia.VOICE_CANCEL;
			}else {
				voiceName=VoiceMedia.VOICE_FAILED;	
			}
			VoiceMedia.getInstance(this).player(voiceName);
		}
		
		super.showResult(resultCodes);
	}
	
	@Override
	protected void showResultMessage(ResultCodes resultCodes, String payType) {
		if(!resultCodes.equals(ResultCodes.SDK00)) {
			String voiceName;
			if (resultCodes.equals(ResultCodes.SDK01)) {
				voiceName = VoiceMedia.VOICE_CANCEL;
			}else {
				voiceName=VoiceMedia.VOICE_FAILED;	
			}
			VoiceMedia.getInstance(this).player(voiceName);
		}
		super.showResultMessage(resultCodes, payType);
	}
	
	@Override
	protected void showResultCode(String resultCode, String errorMessage) {
		if(!resultCode.equals(ResultCodes.SDK00.getCode())) {
			String voiceName;
			if (resultCode.equals(ResultCodes.SDK01.getCode())) {
				voiceName = VoiceMedia.VOICE_CANCEL;
			}else {
				voiceName=VoiceMedia.VOICE_FAILED;	
			}
			VoiceMedia.getInstance(this).player(voiceName);
		}
		super.showResultCode(resultCode, errorMessage);
	}
	
	/**
	 * Calls the parent directly, so the result is shown with no prompt.
	 */
	protected void showResultDirect(ResultCodes resultCodes, String payType) {
		super.showResultMessage(resultCodes, payType);
	}
	
	/**
	 * 取消/点击退出
	 */
	@Override
	protected void onCancel() {
		// Routing cancel through showResultCode with SDK01 is what makes it play the cancel
		// prompt.
		showResultCode(ResultCodes.SDK01.getCode(), ResultCodes.SDK01.getValue());
	}
	
	protected void playSelectBluetooth() {
		VoiceMedia.getInstance(this).player(VoiceMedia.VOICE_BLUETOOTHDEVICE);
	}

	protected void playCardRead() {
		VoiceMedia.getInstance(this).player(VoiceMedia.VOICE_CARDREAD);
	}

	protected void playPin() {
		VoiceMedia.getInstance(this).player(VoiceMedia.VOICE_PIN);
	}

	protected void playSuccess() {
		VoiceMedia.getInstance(this).player(VoiceMedia.VOICE_SUCCESS);
	}
}
