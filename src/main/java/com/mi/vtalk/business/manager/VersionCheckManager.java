/*
 * Checks a remote upgrade service for a newer build of the running app, shows an upgrade dialog,
 * downloads the APK and hands it to the system installer. checkNewVersion sends the device,
 * channel, current version and a SHA-1 of the installed APK. parseResult stores the reply in
 * instance fields that showUpgradeDialog, startDownload and installLocalPackage read later, so a
 * check that returned 0 or 1 must come before the dialog. The "voip_upgrade" preferences hold the
 * last check time, the forced-update flag, the dialog flag and a recorded version marker.
 */
package com.mi.vtalk.business.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.HttpUtils;
import com.mi.vtalk.business.utils.IOUtils;
import com.mi.vtalk.business.utils.NotificationUtils;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;
import com.mi.vtalk.log.VoipLog;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckManager {

	private static VersionCheckManager sInstance;

	/**
	 * Stays -1 until a reply reports an update; it appears in the dialog text and in the
	 * downloaded file name.
	 */
	private int mRemoteAppVersion = -1;

	private String mRemoteApkUrl;

	private String mUpdateMessage;

	private String mFullPackageHash;

	private String mAdditionalUrl;

	/**
	 * Filled from the reply's "fullSize" and shown as the update size; -1 when the reply omits it.
	 */
	private int mAdditionalSize;

	/**
	 * True only when the reply carries both an additional URL and a full-package hash.
	 */
	private boolean mIsAdditionalUpgrade;
	
	/**
	 * Set while a download task is running; startDownload refuses to start a second one and
	 * checkNewVersion returns 4 instead of querying.
	 */
	private boolean mIsUpgrading = false;

	/**
	 * Lazily creates one shared instance; synchronized so concurrent first calls cannot create
	 * two.
	 */
	public static synchronized VersionCheckManager getInstance() {
		if (sInstance == null) {
			sInstance = new VersionCheckManager();
		}
		return sInstance;
	}

	/**
	 * check version
	 * @return 0:"force to version", 1:"version need to update", 2:"version is the last",
	 *         3:"error", 4:"downloading"
	 */
	public int checkNewVersion() {
		SimpleRequest.StringContent result = null;
		int checkResult = 0;

		// A running download short-circuits the check, so no request goes out and the parsed
		// fields stay as they were.
		if (mIsUpgrading){
			//in downloading, maybe download task will generate a popup
			checkResult = 4;
		} else {
			String miId = VTAccountManager.getInstance().getVoipId();
			if(TextUtils.isEmpty(miId)){
				// With no account id, "0" is used so that both the URL path and the uuid parameter
				// still get a value.
				miId = "0";
			}
			VoipLog.d("VersionCheckManager miId == " + miId);
			String url = String.format("http://api.upgrade.example/v2/user/%s/grayupgarde",miId);

			List<NameValuePair> postBody = new ArrayList<NameValuePair>();
			postBody.add(new BasicNameValuePair("uuid", miId));
			postBody.add(new BasicNameValuePair("app", "mivtalk"));
			postBody.add(new BasicNameValuePair("platform", "android"));
			postBody.add(new BasicNameValuePair("system", String.valueOf(Build.VERSION.SDK_INT)));
			postBody.add(new BasicNameValuePair("channel", VersionManager.getReleaseChannel(VTalkApplication.getInstance()
				.getApplicationContext())));
			postBody.add(new BasicNameValuePair("device", Build.MODEL));
			postBody.add(new BasicNameValuePair("currentVersion", String.valueOf(VersionCheckManager.getCurrentVersion(VTalkApplication
				.getInstance().getApplicationContext()))));
			postBody.add(new BasicNameValuePair("language", Locale.getDefault().toString()));
			postBody.add(new BasicNameValuePair("updateId", "0"));

			// The installed APK is hashed so the server can compare it; the hash parameter is left
			// out when the path or digest cannot be obtained.
			final String packagePath = VersionCheckManager.getPackagePath(VTalkApplication.getInstance()
				.getApplicationContext());
			String packageHash = VersionCheckManager.getPackageHash(VTalkApplication.getInstance()
				.getApplicationContext(), packagePath);
			if (!TextUtils.isEmpty(packageHash)) {
				postBody.add(new BasicNameValuePair("hash", packageHash));
			}

			// Any of these failures only logs, leaving result null so parseResult returns 3.
			try {
				VoipLog.d("VersionCheck Get Request Params : " + postBody);
				result = HttpUtils.doV2Get(url, postBody);
				VoipLog.d("VersionCheck return : " + result);
			} catch (IOException e) {
				VoipLog.e(e);
			} catch (AccessDeniedException e) {
				VoipLog.e(e);
			} catch (AuthenticationFailureException e) {
				VoipLog.e(e);
			}
			// The time is recorded even when the request failed, so canAutoCheck waits another 30
			// minutes after any attempt.
			setCheckTime();
			checkResult = parseResult(result);
		}
		return checkResult;
	}

	/**
	 *
	 * @param result
	 *            return 0:"force to version",1:"version need to update 2"
	 *            :"version is the last 3:"error"
	 */
	private int parseResult(SimpleRequest.StringContent result) {
		// 3 is the fallback for a null reply, an empty body, a non-"ok" result or a JSON error.
		int returnValue = 3;

		if (result == null) {
			return returnValue;
		}

		String jsonString = result.getBody();
		if (TextUtils.isEmpty(jsonString)) {
			return returnValue;
		}

		try {
			JSONObject resultObj = new JSONObject(jsonString);
			if (!resultObj.has("result") || !"ok".equalsIgnoreCase(resultObj.getString("result"))) {
				return returnValue;
			}

			VoipLog.v("updateResult" + resultObj.toString());
			JSONObject dataObj = resultObj.getJSONObject("data");
			// getBoolean throws when "newUpdate" is missing, which ends in the catch and returns
			// 3.
			boolean shouldUpdate = dataObj.getBoolean("newUpdate");

			if (!shouldUpdate) {
				return 2;
			}
			// "toVersion" and "downloadUrl" are required and throw when absent; the remaining
			// fields use opt getters and fall back to "" or -1.
			mRemoteAppVersion = dataObj.getInt("toVersion");
			mRemoteApkUrl = dataObj.getString("downloadUrl");
			mUpdateMessage = dataObj.optString("remark");
			mAdditionalUrl = dataObj.optString("additionalUrl");
			mAdditionalSize = dataObj.optInt("fullSize", -1);
			mFullPackageHash = dataObj.optString("fullHash");

			mIsAdditionalUpgrade = !TextUtils.isEmpty(mAdditionalUrl) && !TextUtils.isEmpty(mFullPackageHash);

			JSONObject custom = dataObj.optJSONObject("custom");
			boolean shouldForceUpdate = false;
			if (custom != null) {
				shouldForceUpdate = custom.optBoolean("forced", false);
			}

			// Both branches mark GlobalData.needUpdateApp and persist the forced flag for
			// needForceCheck. A reply whose custom object is {"forced":true} returns 0; no custom
			// object, or forced false, returns 1.
			if (shouldForceUpdate) {
				GlobalData.needUpdateApp = true;
				setForceToVersion(true);
				returnValue = 0;
			} else {
				GlobalData.needUpdateApp = true;
				setForceToVersion(false);
				returnValue = 1;
			}

			return returnValue;
		} catch (JSONException e) {
			VoipLog.e(e);
			return returnValue;
		}
	}

	/**
	 * Returns -1 when the package info cannot be read.
	 */
	public static int getCurrentVersion(Context context) {
		int thisVersion = -1;
		final PackageInfo pInfo = getPackageInfo(context);
		if (pInfo != null) {
			thisVersion = pInfo.versionCode;
		}
		return thisVersion;
	}

	public  static String getCurrentVersionName(Context context) {
		String thisVersion = null;
		final PackageInfo pInfo = getPackageInfo(context);
		if (pInfo != null) {
			thisVersion = pInfo.versionName;
		}
		return thisVersion;
	}

	/**
	 * Returns null on lookup failure or a runtime error from the package manager; callers fall
	 * back to their own defaults.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (final PackageManager.NameNotFoundException e) {
			VoipLog.e(e.getMessage());
		} catch (RuntimeException e) {
			VoipLog.e(e);
		}
		return pInfo;
	}

	/**
	 * Returns the installed APK's source path, or null when the package lookup fails.
	 */
	private static String getPackagePath(Context context) {
		ApplicationInfo info;
		try {
			info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			return info.sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			VoipLog.e("error in get package path...", e);
		}
		return null;
	}

	/**
	 * Produces a hex string of the file's SHA-1 digest, or null when the digest is null or hashing
	 * throws.
	 */
	private static String getPackageHash(Context context, String packagePath) {
		try {
			byte[] sha1Byte = IOUtils.getFileSha1Digest(packagePath);
			if (sha1Byte != null) {
				return StringUtils.getHexString(sha1Byte);
			}
		} catch (NoSuchAlgorithmException e) {
			VoipLog.e("error in calc package sha1...", e);
		} catch (IOException e) {
			VoipLog.e("error in calc package sha1...", e);
		}

		return null;
	}

	/**
	 * Reads the fields from the last parseResult, so it belongs after a check that returned 0 or
	 * 1. The dialog can never be dismissed by back or an outside touch; when canCancled is false
	 * it has only the update button, so the user's only way out is to start the download.
	 */
	public void showUpgradeDialog(Activity activity, final boolean isManualCheck, boolean canCancled) {

		V6AlertDialog.Builder builder = new V6AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(GlobalData.app());
		View updateView = inflater.inflate(R.layout.v6_activity_update_version_dialog, null);
		TextView version = (TextView) updateView.findViewById(R.id.version);
		version.setText(StringUtils.getString(R.string.newversion, String.valueOf(mRemoteAppVersion)));

		TextView size = (TextView) updateView.findViewById(R.id.size);
		// Shows -1 when the reply had no "fullSize".
		size.setText(StringUtils.getString(R.string.update_size, String.valueOf(mAdditionalSize)));

		TextView update_content = (TextView) updateView.findViewById(R.id.update_content);
		update_content.setText(StringUtils.getString(R.string.update_hint, mUpdateMessage));

		builder.setView(updateView, 0, 0, 0, 0);

		if (canCancled) {
			builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startDownload();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining an automatic prompt restarts the 30-minute wait; a manual check
					// leaves the last-check time alone.
					if (!isManualCheck) {
						setCheckTime();
					}
				}
			});
		} else {
			builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startDownload();
				}
			});
		}

		V6AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	/**
	 * make sure upgrade apk or package don't generate repeat new task
	 */
	private void startDownload() {

		ToastUtils.showToast(VTalkApplication.getInstance().getApplicationContext(), R.string.start_download);
		// The toast appears even when the guard skips the download because one is already running.
		if (!mIsUpgrading) {
			// For example, remote version 40 gives "<packageName>_40.apk" in the cache directory;
			// installLocalPackage rebuilds this exact name, so the two formats must stay in step.
			final String localFileName = String.format("%s_%d.apk", VTalkApplication.getInstance()
				.getApplicationContext().getPackageName(), mRemoteAppVersion);

			final AsyncTask<Void, Void, Boolean> downloadTask = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					mIsUpgrading = true;
					final File destFile = new File(VersionCheckManager.getCachePath(localFileName));
					// Downloads into the cache file; every terminal callback clears mIsUpgrading
					// and the progress notification so a later attempt can start.
					return HttpUtils.downloadFile(mRemoteApkUrl, destFile, new HttpUtils.OnDownloadProgress() {
						long lastNotifyTime = 0;
						final int NOTIFY_GAP = 500;

						@Override
						public void onFailed() {
							mIsUpgrading = false;
							dismissNotification();
							ToastUtils.showToast(VTalkApplication.getInstance().getApplicationContext(),
								R.string.download_failure);
						}

						@Override
						public void onDownloaded(long downloaded, long totalLength) {
							// Skips progress when the total length is 0, which would otherwise
							// divide by zero.
							if (totalLength == 0) {
								return;
							}
							// Computed in long before the cast, e.g. 2,500,000 of 10,000,000 bytes
							// gives 25.
							int percentage = (int) (100 * downloaded / totalLength);
							long now = System.currentTimeMillis();
							// Throttles notification updates to at most one per 500 ms.
							if (now - lastNotifyTime >= NOTIFY_GAP) {
								String percStr = VTalkApplication.getInstance().getApplicationContext()
									.getString(R.string.download_percent, percentage);
								showNotification(percStr);
								lastNotifyTime = now;
							}
						}

						@Override
						public void onCompleted(String localPath) {
							mIsUpgrading = false;
							dismissNotification();
							ToastUtils.showToast(VTalkApplication.getInstance().getApplicationContext(),
								R.string.have_read_download);
							// Installation starts right after a completed download, from the
							// callback.
							installLocalPackage();
						}

						@Override
						public void onCanceled() {
							mIsUpgrading = false;
							dismissNotification();
						}
					});
				}
			};
			downloadTask.executeOnExecutor(HttpUtils.ONLINE_FILE_TASK_EXECUTOR);
		}
	}

	/**
	 * Moves the downloaded file to a "_local.apk" name, checks its signatures against the
	 * installed app and only then launches the installer. A mismatching archive is deleted and
	 * reported as a download failure.
	 */
	public void installLocalPackage() {
		String localFileName = VersionCheckManager.getCachePath(String.format("%s_%d.apk", VTalkApplication
			.getInstance().getApplicationContext().getPackageName(), mRemoteAppVersion));
		String newFileName = VersionCheckManager.getCachePath(String.format("%s_%d_local.apk", VTalkApplication
			.getInstance().getApplicationContext().getPackageName(), mRemoteAppVersion));
		File f = new File(localFileName);
		File newFile = new File(newFileName);
		// Removes a copy left over from an earlier run before the rename.
		if (newFile.exists()) {
			newFile.delete();
		}
		f.renameTo(newFile);
		Context context = VTalkApplication.getInstance().getApplicationContext();
		if (!hasInstalledPackageSignatures(context, newFile.getAbsolutePath())) {
			VoipLog.e("downloaded package does not match installed package signatures");
			newFile.delete();
			ToastUtils.showToast(context, R.string.download_failure);
			return;
		}
		// ACTION_VIEW with the APK MIME type opens the system installer; FLAG_ACTIVITY_NEW_TASK is
		// needed because the start comes from the application context, not an Activity.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(newFile), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		VTalkApplication.getInstance().getApplicationContext().startActivity(intent);
	}

	/**
	 * True only when the archive parses, has signatures, declares this app's package name, and its
	 * signature set equals the installed one; order is ignored, but an extra or missing signer
	 * fails.
	 */
	private static boolean hasInstalledPackageSignatures(Context context, String archivePath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
			|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures)).equals(
				new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			VoipLog.e(e);
			return false;
		}
	}

	/**
	 * The cache directory sits under external storage and is created when absent; the name is
	 * joined onto it and returned as an absolute path.
	 */
	private static String getCachePath(String name) {
		final File tempPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/VoipTalk/cache/");
		if (!tempPath.exists()){
			tempPath.mkdirs();
		}
		return new File(tempPath.getAbsolutePath(), name).getAbsolutePath();
	}

	/**
	 * Persists the dialog flag in "voip_upgrade"; getShowUpgradeDialog defaults to false when it
	 * was never written.
	 */
	public void setShowUpgradeDialog(boolean show) {
		SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext()
			.getSharedPreferences("voip_upgrade", 0);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean("show_upgrade_dialog", show);
		ed.commit();
	}

	public boolean getShowUpgradeDialog() { //share Preference file name is voip_upgrade
		SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext()
			.getSharedPreferences("voip_upgrade", 0);
		return pref.getBoolean("show_upgrade_dialog", false);
	}

	public void setCheckTime() {
		SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext()
			.getSharedPreferences("voip_upgrade", 0);
		SharedPreferences.Editor ed = pref.edit();
		ed.putLong("last_check", System.currentTimeMillis());
		ed.commit();
	}

	/**
	 * Allows an automatic check once 30 minutes (1,800,000 ms) have passed since setCheckTime.
	 * With no stored time the default 0 makes it true.
	 */
	public boolean canAutoCheck() { //share Preference file name is voip_upgrade
		SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext()
			.getSharedPreferences("voip_upgrade", 0);
		long last = pref.getLong("last_check", 0);
		VoipLog.d("canAutoCheck last == " + last);
		long now = System.currentTimeMillis();
		long testday = 30 * 60 * 1000L;
		return now - last >= testday;
	}

	private void showNotification(String message) {
		NotificationUtils.showDownloadNotification(message);
	}

	private void dismissNotification() {
		NotificationUtils.removeNotification(VTalkApplication.getInstance().getApplicationContext(),
			NotificationUtils.UPDATE_DOWNLOADING);
	}

	/**
	 * Written by parseResult on every reply that reports an update, so a later unforced reply
	 * clears an earlier forced flag.
	 */
	public void setForceToVersion(boolean need) { //share Preference file name is voip_upgrade
		SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext()
			.getSharedPreferences("voip_upgrade", 0);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean("force_to", need);
		ed.commit();
	}

	public boolean needForceCheck() { //share Preference file name is voip_upgrade
		SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext()
			.getSharedPreferences("voip_upgrade", 0);
		boolean need_force_to_version = pref.getBoolean("force_to", false);
		VoipLog.d("need_force_to_version == " + need_force_to_version);
		return need_force_to_version;
	}

	public static String getLocalAppVersionInfo(){
		return getCurrentVersionName(VTalkApplication.getInstance().getApplicationContext());
	}

	/**
	 * Records the marker value 2 that isVersionNewInstalled and isVersionUpdated compare against.
	 */
	public static void updateCurrentVersion() { //share Preference file name is voip_upgrade
		SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext()
			.getSharedPreferences("voip_upgrade", 0);
		SharedPreferences.Editor ed = pref.edit();
		ed.putInt("current_version", 2);
		ed.commit();
	}

	/**
	 * True only while the marker has never been written.
	 */
	public static boolean isVersionNewInstalled() { //share Preference file name is voip_upgrade
		SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext()
			.getSharedPreferences("voip_upgrade", 0);
		int currentRecordVersion = pref.getInt("current_version", -1);
		return currentRecordVersion == -1;
	}

	/**
	 * True only when a marker exists and is below 2; after updateCurrentVersion has run, the
	 * stored 2 makes this false.
	 */
	public static boolean isVersionUpdated() { //share Preference file name is voip_upgrade
		SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext()
			.getSharedPreferences("voip_upgrade", 0);
		int currentRecordVersion = pref.getInt("current_version", -1);
		if (currentRecordVersion == -1) {
			return false;
		}
		return currentRecordVersion < 2;
	}

	/**
	 * Guide pages need either a fresh install or an older marker, and also a Chinese-language
	 * setting.
	 */
	public static boolean isShowGuidePages() {
		return (isVersionNewInstalled() || isVersionUpdated()) && CommonUtils.isZhSetting();
	}
	
}
