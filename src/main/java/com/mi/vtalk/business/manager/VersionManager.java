/*
 * Records the app's version code across launches and reports release channel and version details.
 * The singleton constructor remembers the version code saved by the previous launch, then
 * overwrites it with the current one, and onVersionUpdate uses that pair to trigger a one-time
 * logoff.
 */
package com.mi.vtalk.business.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.event.UserLogOffEvent;
import com.mi.vtalk.business.utils.ReleaseChannelUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.preference.VoipPreferenceUtils;

import de.greenrobot.event.EventBus;

public class VersionManager {

	private static VersionManager sInstance;

	private int mOldVersionCode = 0; // 0 means the old version doesnot have version code

	private int mCurrentVersionCode = 0;

	public static synchronized VersionManager getsInstance() {
		if (sInstance == null) {
			sInstance = new VersionManager();
		}
		return sInstance;
	}

	/**
	 * The read must come before the write; swapping them would make the old and current codes
	 * always equal.
	 */
	private VersionManager() {
		mCurrentVersionCode = getCurrentVersionCode(GlobalData.app());
		mOldVersionCode = VoipPreferenceUtils.getSettingInt(GlobalData.app(),
			"key_version_code", 0);
		VoipPreferenceUtils.setSettingInt(GlobalData.app(),
			"key_version_code", mCurrentVersionCode);
	}

	public void onVersionUpdate() {
		// Fires only when crossing from below 36 to 36 or above, unless "key_need_clear" was
		// stored false; it shows a toast and posts a logoff event on the default EventBus.
		if (mOldVersionCode < 36 && mCurrentVersionCode >= 36) {
			if (VoipPreferenceUtils.getSettingBoolean(GlobalData.app(),
				"key_need_clear", true)) {
				ToastUtils.showToast(GlobalData.app(), R.string.clearAccount);
				EventBus.getDefault().post(
					new UserLogOffEvent("Logoff for version update to 36", true));
			}
		}
	}

	public static int getCurrentSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			// Any exception is swallowed, leaving "" as the result.
			versionName = info.versionName;
		} catch (Exception localException) {
		}
		return versionName;
	}

	public static int getCurrentVersionCode(Context context) {
		int versionCode = 0;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			// Any exception is swallowed, leaving 0, the same value the constructor treats as
			// having no recorded version.
			versionCode = info.versionCode;
		} catch (Exception localException) {
		}
		return versionCode;
	}

	public static boolean isKitkatOrLater() {
		return getCurrentSdkVersion() >= Build.VERSION_CODES.KITKAT;
	}

	public static String getChannelId(Context context) {
		return "VoipMns";
	}

	public static String getReleaseChannel(Context context) {
		// Lowercases only the exact "DEBUG" channel; any other value passes through unchanged.
		return ReleaseChannelUtils.getReleaseChannel().equals("DEBUG") ? "debug"
			: ReleaseChannelUtils.getReleaseChannel();
	}
	
}
