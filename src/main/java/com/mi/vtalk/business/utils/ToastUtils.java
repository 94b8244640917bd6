/*
 * Shows short toasts from any thread. Each String overload posts its work to the UI thread through
 * HandlerManager, builds and shows the toast there, and logs any exception instead of throwing it.
 * The int overloads first resolve the string resource on the calling thread, then delegate. A null
 * context makes every method do nothing. The variants differ only in layout and position.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.vtalk.R;
import com.mi.vtalk.business.manager.HandlerManager;
import com.mi.vtalk.log.VoipLog;

/**
 * toast封装，呼叫toast，呼叫feeds
 */
public class ToastUtils {

	public static void showToast(final Context activity, final int resId) {
		if(activity != null){
			// getString runs outside any try, so an unknown resource id throws here on the
			// caller's thread instead of being logged.
			showToast(activity, activity.getResources().getString(resId));
		}		
	}

	public static void showToast(final Context activity, final String tips) {
		if(activity != null){
			// The Runnable keeps the context until it runs, so the context is used on the UI
			// thread after this method has already returned.
			HandlerManager.getInstance().postOnUI(new Runnable() {
				@Override
				public void run() {
					try {
						View toastView = LayoutInflater.from(activity).inflate(R.layout.toastpresend, null);
						TextView tv = (TextView) toastView.findViewById(R.id.toastcontent);
						tv.setText(tips);
						Toast toast = new Toast(activity);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setView(toastView);
						toast.show();
					} catch (Exception e) {
						VoipLog.v("MIVTALK", e
								.getMessage());
					}
				}
			});
		}		
	}
	
	public static void showCustomToast(final Context activity, final String tips) {
		if(activity != null){
			HandlerManager.getInstance().postOnUI(new Runnable() {
				@Override
				public void run() {
					try{
						View view = LayoutInflater.from(activity).inflate(R.layout.custom_toast_view, null);
				        TextView text = (TextView) view.findViewById(R.id.text);
				        text.setText(tips);
				        Toast toast = new Toast(activity);
						// Pinned to the top edge and stretched to the full width, unlike the other
						// variants, which keep the default position or anchor to the bottom.
						toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setView(view);
						toast.show();
					} catch (Exception e) {
						VoipLog.v("MIVTALK", e
								.getMessage());
					}
				}
			});
		}		
	}

	public static void showCallToast(final Context activity, final int resId) {
		if(activity != null){
			showCallToast(activity, activity.getResources().getString(resId));
		}				
	}

	public static void showCallToast(final Context activity, final String tips) {
		if(activity != null){
			HandlerManager.getInstance().postOnUI(new Runnable() {
				@Override
				public void run() {
					try {
						Toast toast = Toast.makeText(activity, tips,
								Toast.LENGTH_SHORT);
						// Anchored to the bottom with a 180dp offset, converted to pixels by
						// DisplayUtils.dip2px. The feeds toast uses 106.67dp, so it sits closer to
						// the bottom edge.
						toast
								.setGravity(Gravity.BOTTOM,
										0, DisplayUtils
												.dip2px(180f));
						toast.show();
					} catch (Exception e) {
						VoipLog.v("MIVTALK", e.getMessage());
					}
				}
			});
		}
		
	}

	public static void showFeedsToast(final Context activity, final int resId) {
		if(activity != null){
			showFeedsToast(activity, activity.getResources().getString(resId));
		}		
	}
	
	public static void showFeedsToast(final Context activity, final String tips) {
		if(activity != null){
			HandlerManager.getInstance().postOnUI(new Runnable() {
				@Override
				public void run() {
					try {
						Toast toast = Toast.makeText(activity, tips,
								Toast.LENGTH_SHORT);
						toast
								.setGravity(Gravity.BOTTOM,
										0, DisplayUtils
												.dip2px(106.67f));
						toast.show();
					} catch (Exception e) {
						VoipLog.v("MIVTALK", e.getMessage());
					}
				}
			});	
		}		
	}
	
}
