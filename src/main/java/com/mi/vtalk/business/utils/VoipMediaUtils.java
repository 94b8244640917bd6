/*
 * Plays call-progress tones, ringing and vibration for voice calls through one shared MediaPlayer,
 * and answers speakerphone and call-volume queries. init must run first: it sets the tone
 * directory that ToneType.getToneFile resolves against, deletes tone files older than
 * TONE_VERSION, and unzips the tone archive on a pool thread, storing success in a preference.
 * initMedia and closeMedia reference-count the MediaPlayer, so playback calls return or report
 * completion until initMedia has run. playTone(CallState) maps a call event to a tone, then the
 * looping or counted playTone variant resets and restarts the player while holding the instance
 * lock.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.common.CustomHandlerThread;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.preference.VoipPreferenceUtils;

import java.io.File;
import java.lang.reflect.Method;

public class VoipMediaUtils implements MediaBlockChangeDetector.OnMediaBlockChangeListener {
	private static final String TAG = VoipMediaUtils.class.getSimpleName() + "-cauhn";
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly constructed
	 * instance.
	 */
	private static volatile VoipMediaUtils mInstance;
	/**
	 * Number of unzip attempts unzipToneFiles makes while the stored flag says the tones are not
	 * unpacked.
	 */
	private static final int RETRY_TIMES = 2;
	/**
	 * Absolute path of the unzipped tone directory, set by init; string concatenation in
	 * getToneFile turns an unset value into the text "null".
	 */
	private static String sExternalTonePath = null;
	private static final String EXTERNAL_TONE_DIR_NAME = "tone";
	private static final String TONE_FILENAME = "tone.zip";
	/**
	 * Compared with the stored preference_media_tone_version_code in init; a lower stored value
	 * deletes the unpacked files and forces a fresh unzip.
	 */
	private static final int TONE_VERSION = 9;

	/**
	 * Used only by runOnThreadDelayed; its processMessage ignores messages, so only posted
	 * Runnables do work.
	 */
	private CustomHandlerThread mHandlerThread;
	private AudioManager mAudioManager = null;
	private Vibrator mVibrator;
	private MediaPlayer mMediaPlayer;
	private SoundPool mVoiceSoundPool;
	private boolean hasInit = false;
	/**
	 * Minimum STREAM_VOICE_CALL volume read by reflection; stays 0 if the lookup fails.
	 */
	private int mSysVoiceCallMinVolume = 0;
	/**
	 * Counts initMedia calls not yet matched by closeMedia; the player is released only when this
	 * falls back to 0.
	 */
	private int mMediaRefCnt = 0;
	private static final int VIBRATOR_TYPE_SHORT = 0;
	private static final int VIBRATOR_TYPE_LONG = 1;
	/**
	 * Vibrator.vibrate patterns in milliseconds: the first entry is the delay before vibrating,
	 * then on and off durations alternate.
	 */
	private static final long PATTERN[] = { 1000, 1000 };
	private static final long TINY_PATTERN[] = { 50, 100 };
	/**
	 * Remaining plays for the counted playback paths, decremented by their completion callbacks.
	 */
	private int mPlayTimes = 0;

	/**
	 * Each tone names a file inside the unzipped archive; NOANSWER_TONE and OFFLINE_TONE share the
	 * same file, and the looping playTone plays the system default ringtone for RING_TONE instead
	 * of its file.
	 */
	public enum ToneType {
		WAITING_TONE("waiting_tone.mp3"), RING_TONE("ring_tone.mp3"), ACCEPT_TONE("accept_tone.mp3"), ENDCALL_TONE("endcall_tone.mp3"), NOANSWER_TONE(
				"vocal_female_noanswer.mp3"), BUSY_TONE("vocal_female_busy.mp3"), BUSY2_TONE(
				"vocal_female_busy2.mp3"), OFFLINE_TONE("vocal_female_noanswer.mp3");

		private String toneFile;

		ToneType(String toneFile) {
			this.toneFile = toneFile;
		}

		public String getToneFile() {
			// Valid only after init has set sExternalTonePath.
			return sExternalTonePath + File.separator + this.toneFile;
		}
	};

	public VoipMediaUtils() {
		if (null == mHandlerThread) {
			mHandlerThread = new CustomHandlerThread(TAG) {

				@Override
				protected void processMessage(Message msg) {

				}
			};
		}
		mAudioManager = (AudioManager) GlobalData.app().getSystemService(
				Context.AUDIO_SERVICE);
		initSysMinVolume();
	}

	/**
	 * Reads the system minimum voice call volume through reflection.
	 */
	private void initSysMinVolume() {
		// Any failure, such as a missing method or a non-Integer result, is caught and leaves the
		// field at 0, and the finally block still logs the value.
		try {
			Method method = AudioManager.class.getMethod("getStreamMinVolume",
					int.class);
			mSysVoiceCallMinVolume = (Integer) method.invoke(mAudioManager,
					AudioManager.STREAM_VOICE_CALL);
		} catch (Exception e) {
			return;
		} finally {
			VoipLog.d(TAG, "mSysVoiceCallMinVolume=" + mSysVoiceCallMinVolume);
		}

	}

	public static VoipMediaUtils getInstance() {
		// The unsynchronized first check avoids taking the class lock once the instance exists;
		// the second check inside the lock stops two threads from both constructing one.
		if (mInstance == null) {
			synchronized (VoipMediaUtils.class) {
				if (mInstance == null)
					mInstance = new VoipMediaUtils();
			}
		}
		return mInstance;
	}

	public void runOnThreadDelayed(Runnable run, long delayMillis) {
		// The runnable is dropped without notice if the handler thread is absent.
		if (null != mHandlerThread) {
			mHandlerThread.postDelayed(run, delayMillis);
		}
	}

	@Override
	public void onMediaBlockChange(MediaBlockChangeDetector.MediaBlockState state) {
	}

	/**
	 * These four are the spoken prompts; the counted playTone refuses them during video calls.
	 */
	private boolean isVoice(ToneType toneType) {
		return toneType == ToneType.BUSY_TONE
				|| toneType == ToneType.NOANSWER_TONE
				|| toneType == ToneType.BUSY2_TONE
				|| toneType == ToneType.OFFLINE_TONE;
	}

	public boolean isSpeakerphoneOn() {
		VoipLog.i(TAG, "isSpeakerphoneOn: " + mAudioManager.isSpeakerphoneOn());
		return mAudioManager.isSpeakerphoneOn();
	}

	/**
	 * Synchronized on the instance, the same lock the playTone variants hold, so a stop cannot
	 * interleave with a player reset and start; a failure in pause or stop is logged and the
	 * vibrator is still cancelled.
	 */
	public synchronized void stopToneAndVibrate() {
		VoipLog.i(TAG, "stopToneAndVibrate");
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			try {
				VoipLog.i(TAG, "stopToneAndVibrate mMediaPlayer is playing, try to stop it");
				mMediaPlayer.pause();
				mMediaPlayer.stop();
			} catch (Exception e) {
				VoipLog.e(TAG, "stopToneAndVibrate Exception: " + e);
				e.printStackTrace();
			}
		}
		
		if(mVibrator != null){
			mVibrator.cancel();
		}
	}

	/**
	 * Whether the voice call volume is at the system minimum.
	 */
	public boolean isMinVolume() {
		// Exact equality with the cached minimum; if the reflective lookup failed, the minimum is
		// 0, so this is true only at volume 0.
		return mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == mSysVoiceCallMinVolume ? true
				: false;
	}

	public void playWaitingTone() {
		playTone(ToneType.WAITING_TONE);
	}

	public void playRingTone() {
		VoipLog.v(TAG, "playRingTone start");
		playTone(ToneType.RING_TONE);
		VoipLog.v(TAG, "playRingTone end");
	}

	private void playTone(ToneType toneType) {

		synchronized (this) {
			VoipLog.i(TAG, "playTone LOOP " + toneType);
			// Unlike the counted variant, the unzip check comes first here. It can start a
			// re-unzip and a toast even when there is no player. The ring tone uses the system
			// ringtone, so it skips the unzip check.
			if ((toneType != ToneType.RING_TONE && !checkUnzipSuccess(VTalkApplication.getInstance()))
					|| checkMediaPlayerIsEmpty()) {
				return;
			}

			// The ring vibrates in both vibrate and normal ringer modes, and the long pattern
			// repeats until stopToneAndVibrate cancels it.
			if (toneType == ToneType.RING_TONE && mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
				startVibrator(VIBRATOR_TYPE_LONG);
			}

			try {
				// In vibrate mode the ring tone only vibrates; every other tone plays whatever the
				// ringer mode.
				if ((toneType == ToneType.RING_TONE && mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) 
						|| toneType != ToneType.RING_TONE) {
					VoipLog.i(TAG, "playTone using mMediaPlayer toneType=" + toneType);
					mMediaPlayer.reset();
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
					// Clears a listener left by a counted playback so it cannot count down or
					// restart this looping tone.
					mMediaPlayer.setOnCompletionListener(null);

					if (toneType == ToneType.RING_TONE) {
						Uri defaultRingTone = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
						mMediaPlayer.setDataSource(GlobalData.app(),
								defaultRingTone);
					} else {
						mMediaPlayer.setDataSource(toneType.getToneFile());
					}

					mMediaPlayer.setLooping(true);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}
			} catch (Exception e) {
				VoipLog.e(TAG, "playTone Loop Exception: " + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Plays a tone file a given number of times and reports once through the listener; every early
	 * exit and failure also calls the listener, except the video-call case.
	 */
	private void playTone(ToneType toneType, int playTimes,
			final OnCompletionListener listener) {
		synchronized (this) {
			VoipLog.i(TAG, "playTone: playTimes=" + playTimes + ", toneType="
					+ toneType + ", listener=" + listener);
			// Spoken prompts are not played during video calls; current tone and vibration are
			// stopped instead and the listener is not called.
			if (isVoice(toneType) && CallStateManager.getsInstance().isVideo()) {
				stopToneAndVibrate();
				return;
			}
			if (checkMediaPlayerIsEmpty()) {
				VoipLog.w(TAG, "playTone times, but mMediaPlayer is empty!");
				if (listener != null) {
					listener.onCompletion();
				}
				return;
			}
			if (!checkUnzipSuccess(VTalkApplication.getInstance())) {
				VoipLog.w(TAG, "playTone times, but unzip tone files failed!");
				if (listener != null) {
					listener.onCompletion();
				}
				return;
			}

			try {
				mMediaPlayer.reset();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				// mPlayTimes is one shared field, so a later playback overwrites this count. With
				// playTimes 3 the file plays three times and the listener fires once, after the
				// third. With 0 or less it still plays once.
				mPlayTimes = playTimes;

				// Each completion restarts the already prepared source without preparing again,
				// until the shared count drops below 1.
				mMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mPlayTimes--;
								if (mPlayTimes < 1) {
									VoipLog.i(TAG,
											"playTone times, mMediaPlayer end onCompletion");
									if (listener != null) {
										listener.onCompletion();
									}
								} else {
									if (mMediaPlayer != null) {
										mMediaPlayer.start();
									} else {
										stopToneAndVibrate();
									}
								}
							}
						});
				mMediaPlayer.setDataSource(toneType.getToneFile());

				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (Exception e) {
				VoipLog.e(TAG, "playTone times, Exception: " + e);
				VoipLog.i(TAG,
						"playTone times, mMediaPlayer failed onCompletion");
				if (listener != null) {
					listener.onCompletion();
				}
			}
		}
	}

	public void playTone(CallState event) {
		VoipLog.i(TAG, "playTone: call state event=" + event);
		// On answer the ringing or waiting loop is stopped, a short vibration runs and the accept
		// tone plays once.
		if (event == CallState.SPEAKING || event == CallState.GROUP_SPEAKING) {
			stopToneAndVibrate();
			startShortVibrator();
			playTone(ToneType.ACCEPT_TONE, 1, new OnCompletionListener() {
				@Override
				public void onCompletion() {
					VoipLog.d(TAG, "onCompletion acceptTone");
				}
			});
			return;
		}

		// Stays null for events that are not listed below, so their counted playback reports to no
		// one.
		OnCompletionListener listener = null;
		final ToneType toneType = getToneTypeByEvent(event);

		if (event == CallState.INVITING_DENY || event == CallState.BUSY
				|| event == CallState.OFFLINE) {
			listener = new OnCompletionListener() {
				@Override
				public void onCompletion() {
				}
			};
		} else if (event == CallState.CALL_TIMEOUT) {
			listener = new OnCompletionListener() {
				@Override
				public void onCompletion() {
				}
			};
		} else if (toneType == ToneType.ENDCALL_TONE) {
			// The end-call tone is not played: the player is stopped and the call state reset, at
			// once for an automatic hangup or otherwise 1000 ms later on the handler thread, which
			// hands the reset to the UI thread.
			stopToneAndVibrate();
			if (CallStateManager.getsInstance().isAutoHangup()) {
				VoipLog.d(TAG,
						"playTone, CallStateManager reset from ENDCALL_TONE with no delay");
				CallStateManager.getsInstance().reset();
			} else {
				runOnThreadDelayed(new Runnable() {
					@Override
					public void run() {
						ThreadPool.runOnUi(new Runnable() {
							@Override
							public void run() {
								VoipLog.d(TAG,
										"playTone, CallStateManager reset from ENDCALL_TONE with delay");
								CallStateManager.getsInstance().reset();
							}
						});
					}
				}, 1000);
			}
			return;
		}

		// Events with no mapping get null from getToneTypeByEvent and play nothing.
		if (toneType != null) {
			playTone(toneType, getPlayCount(toneType), listener);
		}
	}

	/**
	 * Returns 1 for every tone type.
	 */
	private int getPlayCount(ToneType toneType) {
		if (toneType == ToneType.BUSY_TONE || toneType == ToneType.NOANSWER_TONE
				|| toneType == ToneType.BUSY2_TONE
				|| toneType == ToneType.OFFLINE_TONE) {
		}
		return 1;
	}

	private ToneType getToneTypeByEvent(CallState event) {
		ToneType toneType = null;
		switch (event) {
		case INVITING_DENY:
			toneType = ToneType.BUSY_TONE;
			break;

		case BUSY:
			toneType = ToneType.BUSY2_TONE;
			break;

		case CALL_TIMEOUT:
			// A timeout plays the no-answer prompt if the callee's ring was received or this is a
			// group talk, otherwise the offline prompt.
			if (CallStateManager.getsInstance().isRingReceived()
					|| CallStateManager.getsInstance().isGroupTalk()) {
				toneType = ToneType.NOANSWER_TONE;
			} else {
				toneType = ToneType.OFFLINE_TONE;
			}
			break;

		case OFFLINE:
			toneType = ToneType.OFFLINE_TONE;
			break;

		// All four leaving events map to ENDCALL_TONE, which playTone(CallState) handles by
		// resetting the call state rather than playing.
		case LEAVING_ACTIVE:
		case LEAVING_POSITIVE:
		case GROUP_LEAVE_ACTIVE:
		case GROUP_LEAVE_POSITIVE:
			toneType = ToneType.ENDCALL_TONE;
			break;

		default:
			break;
		}
		return toneType;
	}

	private void startVibrator(int type) {
		// Does nothing until init has obtained the vibrator.
		if(mVibrator == null)
			return;
		switch (type) {
		case VIBRATOR_TYPE_SHORT:
			// Repeat index -1 vibrates once; the long pattern's index 0 repeats it until cancel.
			mVibrator.vibrate(TINY_PATTERN, -1);
			break;
		case VIBRATOR_TYPE_LONG:
			mVibrator.vibrate(PATTERN, 0);
			break;

		default:
			break;
		}
	}

	public void startShortVibrator() {
		startVibrator(VIBRATOR_TYPE_SHORT);
	}

	public void setSpeakerphoneOn(boolean on) {
		VoipLog.i(TAG, "setSpeakerphoneOn: " + on);
		// Calls the AudioManager only when the requested state differs from the current one.
		if (on != isSpeakerphoneOn()) {
			mAudioManager.setSpeakerphoneOn(on);
		}
	}

	private boolean checkMediaPlayerIsEmpty() {
		return mMediaPlayer == null;
	}

	public void init(final Context context) {
		// Runs its setup once until release clears hasInit.
		if (!hasInit) {
			mVibrator = (Vibrator) context.getSystemService(
					Context.VIBRATOR_SERVICE);
			if (mVoiceSoundPool == null) {
				mVoiceSoundPool = new SoundPool(1, AudioManager.STREAM_RING, 100);
			}
			File externalFile = context.getDir(EXTERNAL_TONE_DIR_NAME,
					Context.MODE_WORLD_READABLE);
			sExternalTonePath = externalFile.getAbsolutePath();
			VoipLog.i(TAG, "tone directory: " + sExternalTonePath);

			// Outdated tone files are removed and unzipped again
			int versionCode = VoipPreferenceUtils.getSettingInt(context,
					"preference_media_tone_version_code", 0);
			// A missing preference reads as 0, so a first run also takes this branch; clearing the
			// unzip flag makes the pool task below unzip again.
			if (versionCode < TONE_VERSION) {
				VoipLog.i(TAG, "update tone files");
				deleteOldToneFiles(context);
				VoipPreferenceUtils.setSettingBoolean(context,
						"preference_unzip_tone_file", false);
				VoipPreferenceUtils.setSettingInt(context,
						"preference_media_tone_version_code",
						TONE_VERSION);
			}

			// Unzipping runs off the calling thread; until it stores success, tone playback finds
			// the flag false and starts its own unzip through checkUnzipSuccess.
			ThreadPool.runOnPool(new Runnable() {
				@Override
				public void run() {
					unzipToneFiles(context);
				}
			});
			hasInit = true;
		}
	}

	public void initMedia(Context context) {
		// Each call must be matched by one closeMedia, because one player is shared by every
		// caller.
		init(context);
		mMediaRefCnt++;
		// Create MediaPlayer for open telephony tone.
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
		}
	}

	public void closeMedia() {
		// The count drops only while a player exists; at 0 playback stops and the player is
		// released and dropped, so later playback calls find no player.
		if (mMediaPlayer != null && --mMediaRefCnt == 0) {
			stopToneAndVibrate();
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void release() {
		// Turns the speaker off and releases one media reference; the player survives if other
		// initMedia calls are still open, while hasInit false lets a later init redo the version
		// check and unzip.
		setSpeakerphoneOn(false);
		stopToneAndVibrate();
		if (mVoiceSoundPool != null) {
			mVoiceSoundPool.release();
			mVoiceSoundPool = null;
		}
		closeMedia();
		hasInit = false;
	}

	/**
	 * Deletes the previously unzipped tone files.
	 * 
	 * @param context
	 */
	private void deleteOldToneFiles(Context context) {
		File externalFile = context.getDir(EXTERNAL_TONE_DIR_NAME,
				Context.MODE_WORLD_READABLE);
		File[] files = externalFile.listFiles();
		// Only the directory's direct entries are deleted.
		for (File file : files) {
			file.delete();
		}
	}

	/**
	 * Unzips the tone files from the assets.
	 * 
	 * @param context
	 */
	public void unzipToneFiles(Context context) {
		VoipLog.i(TAG, "unzipToneFiles");
		boolean unzipSuccess = getUnzipSuccess(context);
		// A stored success skips the loop; otherwise up to RETRY_TIMES attempts run, stopping at
		// the first success, and the result is stored so a failure leaves the flag false for later
		// retries.
		int retryTimes = RETRY_TIMES;
		while (retryTimes-- > 0 && !unzipSuccess) {
			unzipSuccess = ZipUtils.unzipAsset(context, TONE_FILENAME,
					sExternalTonePath);
		}
		VoipPreferenceUtils.setSettingBoolean(context,
				"preference_unzip_tone_file", unzipSuccess);
		VoipLog.i(TAG, "unzip tone files success? " + unzipSuccess);
	}

	public boolean getUnzipSuccess(Context context) {
		return VoipPreferenceUtils.getSettingBoolean(context,
				"preference_unzip_tone_file", false);
	}

	public boolean checkUnzipSuccess(Context context) {
		// When the flag is false this unzips on the caller's thread, shows a toast and still
		// returns false, so the current playback is skipped even if that unzip succeeds.
		if (!getUnzipSuccess(context)) {
			unzipToneFiles(context);
			ToastUtils.showToast(context, "\u97f3\u9891\u6587\u4ef6\u89e3\u538b\u5931\u8d25\uff01");
			return false;
		} else {
			return true;
		}
	}

	public AudioManager getAudioManager() {
		return mAudioManager;
	}

	public boolean isPlayingUsingMediaPlayer() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	/**
	 * Argument-free callback used by the counted playback paths.
	 */
	public interface OnCompletionListener {
		public void onCompletion();
	}

	/**
	 * Same counted playback as the private playTone, but for any path or URL accepted by
	 * setDataSource and without the unzip or video-call checks; an empty source returns without
	 * calling the listener.
	 */
	public void playAudioMedia(final String sourceUrl, int playTimes,
			final OnCompletionListener listener) {
		if (TextUtils.isEmpty(sourceUrl)) {
			return;
		}
		synchronized (this) {
			VoipLog.i(TAG, "playTone: playTimes=" + playTimes + ", sourceUrl="
					+ sourceUrl + ", listener=" + listener);
			if (checkMediaPlayerIsEmpty()) {
				VoipLog.w(TAG, "playTone times, but mMediaPlayer is empty!");
				if (listener != null) {
					listener.onCompletion();
				}
				return;
			}

			try {
				mMediaPlayer.reset();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				mPlayTimes = playTimes;

				mMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mPlayTimes--;
								if (mPlayTimes < 1) {
									VoipLog.i(TAG,
											"playTone times, mMediaPlayer end onCompletion");
									if (listener != null) {
										listener.onCompletion();
									}
								} else {
									if (mMediaPlayer != null) {
										mMediaPlayer.start();
									} else {
										stopToneAndVibrate();
									}
								}
							}
						});
				mMediaPlayer.setDataSource(sourceUrl);

				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (Exception e) {
				VoipLog.e(TAG, "playTone times, Exception: " + e);
				VoipLog.i(TAG,
						"playTone times, mMediaPlayer failed onCompletion");
				if (listener != null) {
					listener.onCompletion();
				}
			}
		}
	}
}
