/*
 * Lets the user set an account avatar from an in-app picker or the camera, crops the chosen image
 * and starts its upload. Tapping the avatar opens a dialog whose choice is stored in
 * recordClickItem before the picker (request 100002) or camera (request 100001) is launched.
 * onActivityResult routes each result to a handler, which checks the file extension and opens
 * CropActivity (request 100003) with the shared crop path. When the crop succeeds, an upload task
 * is started from that path. The avatar view updates when an account-change event of type 3
 * arrives over EventBus; registration happens in onCreate and unregistration in onDestroy. Skip
 * and complete both record statistics and finish with RESULT_OK.
 */
package com.mi.vtalk.business.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.manager.ImageCacheManager;
import com.mi.vtalk.business.manager.UserLoginManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.AvatarUtils;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.HttpImage;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;

import de.greenrobot.event.EventBus;

import java.io.File;

public class SetAvatarActivity extends BaseLoginActivity implements View.OnClickListener {

	/**
	 * Kept so that a later resultCode of -2 in onActivityResult can re-run the same action without
	 * showing the dialog again.
	 */
	private int recordClickItem = 0;// 0-图库 ；1-拍照

	/** 用来比较是否是可以显示图片图片的后缀 **/
	private static final String[] imageExts = { ".png", ".jpg", ".jpeg", ".bmp", ".gif" };

	/** 显示的头像 **/
	private ImageView mAvatar;

	/**
	 * Created in onCreate and backed by the "common_image_cache_2" cache; loadAvatar uses it for
	 * loading and for the default bitmap.
	 */
	private ImageWorker mImageWorker;
	private TextView mSkipButton;
	private TextView mCompleteBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The worker and the views from configViews must exist before EventBus registration,
		// because onEventMainThread touches mCompleteBtn, mAvatar and mImageWorker.
		mImageWorker = new ImageWorker(this);
		mImageWorker.setImageCache(ImageCacheManager.get(this, "common_image_cache_2"));
		setContentView(R.layout.activity_set_avatar);
		configViews();
		BaseActivity.setStatusBar(this, getResources().getColor(R.color.tab_item_select_color), true);
		EventBus.getDefault().register(this);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(VtalkEvent.VoipAccountChangeEvent event) {
		switch (event.getEventType()) {
		case 3:
			String url = VTAccountManager.getInstance().getAvatarUrl();
			if (!TextUtils.isEmpty(url)) {
				mCompleteBtn.setEnabled(true);
				loadAvatar(VTAccountManager.getInstance().getAvatarUrl(), mAvatar);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 重新执行上次选择的操作
		if (resultCode == -2) {
			switch (recordClickItem) {
			// 从本地获取
			case 0:
				onPickClick();
				break;
			// 拍照
			case 1:
				onTakeClick();
				break;

			}
		} else if (requestCode == 100001) {
			handleRequestCodeTakeImage(resultCode, data);
		} else if (requestCode == 100002) {
			handleRequestCodePickImage(resultCode, data);
		} else if (requestCode == 100003) {
			handleRequestCodeCropImage(resultCode, data);
		}
	}

	/**
	 * Uploads only on RESULT_OK with a true "cropSuccess" extra. The file uploaded is at
	 * getCropImagePath, the same path passed as "storepath" in startCropActivity. Setting
	 * RESULT_OK here means the caller sees success even if the user later leaves with the back
	 * key.
	 */
	private void handleRequestCodeCropImage(int resultCode, Intent data) {

		VoipLog.d("handleRequestCodeCropImage REQUEST_CODE_CROP_IMAGE resultCode == " + resultCode);
		if (resultCode == RESULT_CANCELED) {
			VoipLog.d("REQUEST_CODE_CROP_IMAGE canceled");
		} else if (resultCode == RESULT_OK) {
			VoipLog.d("REQUEST_CODE_CROP_IMAGE OK");
			boolean success = data.getBooleanExtra("cropSuccess", false);
			if (success) {
				UserLoginManager.startUploadTask(getCropImagePath());
				setResult(RESULT_OK);
			} else {
				VoipLog.d("裁剪图像没有保存成功");
			}
		} else {
			VoipLog.d("REQUEST_CODE_CROP_IMAGE unknown resultCode");
		}

	}

	private void handleRequestCodeTakeImage(int resultCode, Intent data) {
		VoipLog.d("handleRequestCodeCropImage REQUEST_CODE_TAKE_IMAGE resultCode == " + resultCode);
		 if (resultCode == RESULT_CANCELED) {
		 VoipLog.d("REQUEST_CODE_TAKE_IMAGE canceled");
		 } else if (resultCode == RESULT_OK) {
		 VoipLog.d("REQUEST_CODE_TAKE_IMAGE OK");
		 // The camera was told to write to getTakeImagePath through EXTRA_OUTPUT in onTakeClick,
		 // so the path is rebuilt here rather than read from the returned intent.
		 Uri uri = Uri.fromFile(new File(getTakeImagePath()));
		 startCropActivity(uri);
		 } else {
		 VoipLog.d("REQUEST_CODE_TAKE_IMAGE unknown resultCode");
		 }
	}

	private void handleRequestCodePickImage(int resultCode, Intent data) {
		VoipLog.d("handleRequestCodeCropImage REQUEST_CODE_PICK_IMAGE resultCode == " + resultCode);
		 if (resultCode == RESULT_CANCELED) {
		 VoipLog.d("REQUEST_CODE_PICK_IMAGE canceled");
		 } else if (resultCode == RESULT_OK) {
		 VoipLog.d("REQUEST_CODE_PICK_IMAGE OK");
		 // The picker returns the chosen file's path as a string in the "selected_photo" extra.
		 String mImagePath = data.getStringExtra("selected_photo");
		 Uri uri = Uri.fromFile(new File(mImagePath));
		 startCropActivity(uri);
		 } else {
		 VoipLog.d("REQUEST_CODE_PICK_IMAGE unknown resultCode");
		 }

	}

	/**
	 * For example, "/a/b.JPG" gives ".jpg" and is accepted, while "/a/b.txt" shows a toast and
	 * stops. A path with no dot, or with a dot only at index 0, skips the check and goes on to the
	 * crop.
	 */
	private void startCropActivity(Uri uri) {

		/** 在这里对图片的后缀进行判断，判断是否可以显示图像 **/
		String fName = uri.getPath();
		int dotIndex = fName.lastIndexOf(".");
		boolean isImage = true;
		if (dotIndex > 0) {
			String fileExt = fName.substring(dotIndex, fName.length()).toLowerCase();
			isImage = fileIsImage(fileExt);
			if (isImage == false) {
				ToastUtils.showToast(GlobalData.app(), R.string.not_a_image);
				return;
			}
		}
		// -------验证结束-------

		File tempFile = new File(getCropImagePath());
		// Removes an earlier crop result so that whatever CropActivity reports can refer only to a
		// file written this time.
		if (tempFile.exists()) {
			tempFile.delete();
		}

		Intent intent = new Intent(this, CropActivity.class);
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("storepath", tempFile.getAbsolutePath());
		startActivityForResult(intent, 100003);
	}

	private void configViews() {
		mSkipButton = (TextView) findViewById(R.id.btn_skip);
		mAvatar = (ImageView) findViewById(R.id.avatar);
		mAvatar.setOnClickListener(this);
		mSkipButton.setOnClickListener(this);
		mCompleteBtn = (TextView) findViewById(R.id.btn_complete);
		mCompleteBtn.setOnClickListener(this);
	}

	/**
	 * Shared by the skip and complete buttons: it records an L3_OK count, then finishes with
	 * RESULT_OK.
	 */
	private void onSkipClick() {
		// 统计埋点
		StatisticsWorker.getsInstance().sendRealTimeCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.L3_OK, 1L);
		StatisticUtils.getInstance();
		StatisticUtils.recordCountEvent(null, StatisticWorkerKey.L3_OK);

		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 统计埋点
		StatisticsWorker.getsInstance().sendRealTimeCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.L3_VIEW, 1L);
		StatisticUtils.getInstance();
		StatisticUtils.recordCountEvent(null, StatisticWorkerKey.L3_VIEW);
	}

	private void onTakeClick() {

		// Clears the previous photo before the camera writes a new one to the same path.
		File tempFile = new File(getTakeImagePath());
		if (tempFile.exists()) {
			tempFile.delete();
		}

		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));

		// 拍照自动使用前置摄像头
		intent.putExtra("android.intent.extras.CAMERA_FACING", 1);

		startActivityForResult(intent, 100001);
	}

	private void onPickClick() {
		Intent intent = new Intent(this, AvatarPickerActivity.class);
		intent.putExtra("max_selected_count", 1);
		intent.putExtra("extra_is_from_wall", true);
		// 支持拾取gif，但是不允许过大gif
		intent.putExtra("gif_size_limit", true);
		startActivityForResult(intent, 100002);
	}

	/**
	 * Both temp paths include the account's MiId, so each account gets separate take and crop
	 * files.
	 */
	public static String getTakeImagePath() {
		return getImageTempPath("avatar_temp_take_" + VTAccountManager.getInstance().getMiId());
	}

	public static String getCropImagePath() {
		return getImageTempPath("avatar_temp_crop_" + VTAccountManager.getInstance().getMiId());
	}

	/**
	 * Creates the directory if it is missing and adds ".jpg". For example, the name
	 * "avatar_temp_crop_42" becomes "<external
	 * storage>/VoipTalk/images/temp/avatar_temp_crop_42.jpg".
	 */
	private static String getImageTempPath(final String name) {
		File tempPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/VoipTalk/images/temp");
		if (!tempPath.exists()) {
			tempPath.mkdirs();
		}
		return new File(tempPath.getAbsolutePath(), name + ".jpg").getAbsolutePath();
	}

	@Override
	public void onClick(View v) {
		// Skip and complete each record their own event and then call onSkipClick, which records
		// L3_OK as well, so each tap counts two events.
		switch (v.getId()) {
		case R.id.avatar:
			showChangeAvatarDialog();
			break;
		case R.id.btn_skip:
			// 统计埋点
			StatisticsWorker.getsInstance().sendRealTimeCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.L3_SKIP, 1L);
			StatisticUtils.getInstance();
			StatisticUtils.recordCountEvent(null, StatisticWorkerKey.L3_SKIP);

			onSkipClick();
			VoipLog.v("SetAvatarActivity", "skip");
			break;
		case R.id.btn_complete:
			// 统计埋点
			StatisticsWorker.getsInstance().sendRealTimeCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.L3_DONE, 1L);
			StatisticUtils.getInstance();
			StatisticUtils.recordCountEvent(null, StatisticWorkerKey.L3_DONE);

			onSkipClick();
			VoipLog.v("SetAvatarActivity", "complete");

			break;
		default:
			break;
		}
	}

	private void showChangeAvatarDialog() {
		V6AlertDialog.Builder builder = new V6AlertDialog.Builder(this);
		builder.setTitle(R.string.change_avatar);
		builder.setItems(R.array.array_change_avatar, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index follows the order of R.array.array_change_avatar: 0 opens the picker
				// and 1 opens the camera. The choice is stored before launching so that a -2 retry
				// can repeat it.
				switch (which) {
				// 从本地获取
				case 0:
					recordClickItem = 0;
					onPickClick();
					break;
				// 拍照
				case 1:
					recordClickItem = 1;
					onTakeClick();
					break;

				default:
					break;
				}
			}
		});
		builder.show();
	}

	@Override
	protected String getTag() {
		return "SetAvatarActivity";
	}

	/****
	 * 判断是否是图片
	 * 
	 * @param fileExt
	 * @return true 是图片 false 不是图片
	 */
	private boolean fileIsImage(String fileExt) {
		// The match ignores case, although startCropActivity already lowercases the extension.
		for (String ext : imageExts) {
			if (ext.equalsIgnoreCase(fileExt)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Requests the 320 thumbnail URL with the full URL as the second HttpImage argument, applies a
	 * round filter, and shows the default bitmap while loading. An empty URL sets the default
	 * bitmap directly.
	 */
	private void loadAvatar(String url320, ImageView avatarTv) {
		if (!TextUtils.isEmpty(url320)) {
			HttpImage hi = new HttpImage(AvatarUtils.getAvatarThumbnailUrl_320(url320), url320);
			hi.filter = new RoundAvatarFilter();
			hi.loadingBitmap = mImageWorker.avatarBmpCache.getCallDefaultLoadingBmp();
			mImageWorker.loadImage(hi, avatarTv);
		} else {
			avatarTv.setImageBitmap(mImageWorker.avatarBmpCache.getCallDefaultLoadingBmp());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Unregisters before destruction so that no further account events reach this activity's
		// views.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

}
