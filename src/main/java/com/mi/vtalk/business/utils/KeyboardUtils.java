/*
 * Opens and closes the soft keyboard and measures screen areas around it from an Activity's
 * window. showKeyBoard focuses an EditText and posts a forced toggle 200 ms later.
 * hideSoftInput(Activity) cancels that pending toggle before hiding, through the one static
 * runnable reference the two share. getKeyboardHeight derives the keyboard height from the visible
 * window frame, stores any nonzero result in preferences, and otherwise falls back to the stored
 * value or a default picker height. getAboveLayoutHeight subtracts that height from the screen.
 */
package com.mi.vtalk.business.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.preference.PreferenceUtils;

/**
 * 需要选择输入软键盘的时候,调用该类,实现开关键盘
 */
public abstract class KeyboardUtils {

	private static final String TAG = "KeyboardUtils";
	private static final String PREF_KEY_KEBOARD_HEIGHT = "pref_key_keboard_height";
	/**
	 * Filled from a dimen resource on the first getKeyboardHeight call with a non-null activity;
	 * until then it stays 0.
	 */
	private static int DEFAULT_PICKER_HEIGHT = 0;
	/**
	 * Only the most recently posted show runnable is held, so hideSoftInput(Activity) can cancel
	 * just that one.
	 */
	private static ShowKeyBoardRunnable mShowKeyBoardRunnable = null;

	/**
	 * <br>类描述:键盘只主动显示，采用该方法
	 */
	private static class ShowKeyBoardRunnable implements Runnable {

		@Override
		public void run() {
			InputMethodManager systemService = (InputMethodManager) GlobalData
					.app().getSystemService(Context.INPUT_METHOD_SERVICE);
			systemService.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * 打开软键盘
	 * 
	 * @param editText
	 *            输入框
	 */
	public static void showKeyBoard(EditText editText) {
        VoipLog.d(TAG, "showKeyBoard");
		editText.requestFocus();
		mShowKeyBoardRunnable = new ShowKeyBoardRunnable();
		// The toggle runs 200 ms later on the view's message queue, after the focus request. A
		// hideSoftInput(Activity) call within that window removes it before it runs.
		editText.postDelayed(mShowKeyBoardRunnable, 200);
	}

	/**
	 * 隐藏软键盘
	 * 
	 * @param mEditText
	 *            输入框
	 */
	public static void hideSoftInput(Context ct, EditText mEditText) {
		InputMethodManager imm = (InputMethodManager) ct
				.getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏软键盘
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}

	/**
	 * 隐藏软键盘
	 * 
	 * @param act
	 *            当前焦点为输入框的Activity
	 */
	public static void hideSoftInput(Activity act) {
		if (act == null) {
			return;
		}
		// Only a focused EditText is handled. With no focus, or another view focused, nothing is
		// hidden and a pending show runnable stays queued.
		if (act.getCurrentFocus() != null
				&& (act.getCurrentFocus() instanceof EditText)) {
			final EditText et = (EditText) act.getCurrentFocus();
            VoipLog.d(TAG, " hideSoftInput");
			if (mShowKeyBoardRunnable != null) {
				et.removeCallbacks(mShowKeyBoardRunnable);
				mShowKeyBoardRunnable = null;
			}
			hideSoftInput(act, et);
		}
	}
	
	/**
	 * 判断键盘是否打开。
	 * 
	 * @param editText
	 *            输入框
	 * @return 是否
	 */
	public static boolean isSoftInputOpen(EditText editText) {
		InputMethodManager imm = (InputMethodManager) GlobalData.app()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm.isActive(editText);
	}
	
	/**
	 * 获取键盘高度.
	 * @param activity
	 * @return
	 */
	public static int getKeyboardHeight(Activity activity) {
		int keyBoardHeight = 0;
		if (DEFAULT_PICKER_HEIGHT == 0 && activity != null) {
			// 默认 picker 高度的 dimen 资源
			DEFAULT_PICKER_HEIGHT = (int) activity.getResources().getDimension(2131362122);
		}
		if (activity == null) {
			return DEFAULT_PICKER_HEIGHT;
		} else {
			// Height saved by an earlier nonzero measurement, or 0 if there is none.
			int savedHeight = PreferenceUtils.getSettingInt(activity, PREF_KEY_KEBOARD_HEIGHT, 0);
			Rect r = new Rect(); 
			Window window = activity.getWindow();
		    //获取状态栏高度
			window.getDecorView().getWindowVisibleDisplayFrame(r);
		    int statusBarHeight = r.top;
			//虚拟键盘高度
			keyBoardHeight = getScreenHeight(activity) - statusBarHeight - r.height() - getBottomBarHeight(activity);  
			// A zero measurement means no keyboard is covering the frame now, so the saved height
			// is used, and the default only if that is also 0. A nonzero result, even a negative
			// one, is raised to at least DEFAULT_PICKER_HEIGHT and persisted.
			if (keyBoardHeight != 0) {
				keyBoardHeight = Math.max(keyBoardHeight, DEFAULT_PICKER_HEIGHT);
				PreferenceUtils.setSettingInt(activity, PREF_KEY_KEBOARD_HEIGHT, keyBoardHeight);
			} else if (savedHeight != 0) {
				keyBoardHeight = Math.max(savedHeight, DEFAULT_PICKER_HEIGHT);
			} else {
				keyBoardHeight = DEFAULT_PICKER_HEIGHT;
			}
		}
		
		return keyBoardHeight;
	}
	
	/**
	 * 获取键盘以上页面的高度.
	 * @param activity
	 * @return
	 */
	public static int getAboveLayoutHeight(Activity activity) {
		// Calling this also runs getKeyboardHeight, which may write a new height to preferences.
		int height = getScreenHeight(activity) - getStatusBarHeight(activity)
				- getKeyboardHeight(activity) - getBottomBarHeight(activity);
		return height;
	}
	
	/**
	 * 获取屏幕高度.
	 * @param activity
	 * @return
	 */
	public static int getScreenHeight(Activity activity) {
		Window window = activity.getWindow();
		// 获取屏幕分辨率！
		Display mDisplay = window.getWindowManager().getDefaultDisplay();
		int mScreenHeight = mDisplay.getHeight();//屏幕高度（包括栏） 
		return mScreenHeight;
	}
	
	/**
	 * 获取底部虚拟键高度.
	 * @param activity
	 * @return
	 */
	public static int getBottomBarHeight(Activity activity) {
		Window window = activity.getWindow();
		int mScreenHeight = getScreenHeight(activity);
		View decorV = window.getDecorView();
		int decorH = decorV.getHeight();
		// Before the decor view is laid out its height is 0, so this then returns the full screen
		// height.
		return mScreenHeight - decorH;
	}
	
	/**
	 * 获取状态栏高度.
	 * @param activity
	 * @return
	 */
	public static int getStatusBarHeight(Activity activity) {
		Rect r = new Rect(); 
		Window window = activity.getWindow();
	    //获取状态栏高度
		window.getDecorView().getWindowVisibleDisplayFrame(r);
	    return r.top;
	}
}
