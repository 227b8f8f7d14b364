/*
 * Plays short WAV prompts from the app assets through one shared MediaPlayer. getInstance returns
 * a process-wide instance and stores the latest context, which player uses to open assets and the
 * switch methods use for preferences. A prompt plays only while both static flags, openPrompt and
 * startPrompt, are true. openPrompt mirrors a stored preference through setOpenPrompt and
 * getOpenPrompt.
 */
package com.rennemex.jfpalpay_v2_ui.voice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.rennemex.jfpalpay_v2_ui.util.PreferenceUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VoiceMedia {

	//语音资源
	public final static String VOICE_SUCCESS = "sdk_voice_success.wav";
	public final static String VOICE_FAILED = "sdk_voice_faild.wav";
	public final static String VOICE_PIN = "sdk_voice_pin.wav";
	public final static String VOICE_CARDREAD = "sdk_voice_cardread.wav";
	public final static String VOICE_BLUETOOTHDEVICE = "sdk_voice_selectbluetoothdevice.wav";
	public final static String VOICE_CANCEL = "sdk_voice_cancel.wav";

	public static boolean startPrompt = false;
	
	@SuppressLint("StaticFieldLeak")
	private static VoiceMedia voiceMedia = null;
	private static MediaPlayer mediaPlayer = null;
	@SuppressLint("StaticFieldLeak")
	private static Context context = null;
	private static HashMap<String, Object> voiceMap = new  HashMap<String, Object>();
	
	public static boolean openPrompt =false;
	/**
	 * 私有构造
	 */
	private VoiceMedia() {
	}
	
	/**
	 * Adds the descriptor only when its name is not cached yet, so the first descriptor opened for
	 * a file is reused by every later call.
	 */
	private void addCache(String returnCode,
            Object cache) {
		boolean replaced = false;
		for (Map.Entry<String, Object> entry : voiceMap.entrySet()) {
			if(returnCode.equals(entry.getKey())) {
				replaced = true;
				break;
			}
		}
		if(!replaced) {
			voiceMap.put(returnCode, cache);
		}
	}

	/**
	 * 获取实例
	 */
	public static VoiceMedia getInstance(Context context) {
		// Each call replaces the stored context, so assets and preferences are read through
		// whichever context called last.
		if(mediaPlayer ==null) {
			mediaPlayer = new MediaPlayer();
		}
		if (voiceMedia == null) {
			voiceMedia = new VoiceMedia();
		}
		VoiceMedia.context = context;
		return voiceMedia;
	}

	/**
	 * 播放指定语音提示
	 */
	public void player(String resName) {
		
		if(openPrompt && startPrompt){
			// A success or failure prompt ends the sequence by clearing startPrompt, so later
			// prompts stay silent until startPrompt is set true again.
			if(resName.equals(VoiceMedia.VOICE_SUCCESS)||resName.equals(VoiceMedia.VOICE_FAILED)){
				startPrompt=false;
			}
			
			try {
				AssetFileDescriptor fileDescriptor = (AssetFileDescriptor) voiceMap.get(resName);
				if(fileDescriptor==null) {
					fileDescriptor = context.getAssets().openFd(resName);
					addCache(resName, fileDescriptor);
				}
				// Resetting the single player stops any prompt still playing, so a new request
				// cuts off the previous one. Playback starts in the prepared callback once async
				// preparation ends.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
		                   fileDescriptor.getStartOffset(),fileDescriptor.getLength());
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * 是否打开语音语音 true 打开语音 false 关闭语音
	 */
	public void setOpenPrompt(String key,boolean openPrompt) {
		VoiceMedia.openPrompt = openPrompt;
		PreferenceUtil.put(context, key, openPrompt);
	}
	
	/**
	 * 获取语音开关
	 */
	public boolean getOpenPrompt(String key) {
		// Reads the stored switch, defaulting to false, and also updates the static openPrompt
		// that player checks.
		return openPrompt = (Boolean) PreferenceUtil.get(context, key, false);
	}
}
