/*
 * Replaces the user's avatar. A dialog offers two options: choose an image through
 * AvatarPickerActivity (request 2) or take a photo with the camera (request 1). Either result is
 * checked by extension and passed to CropActivity (request 3), which writes to a per-account crop
 * path. When cropping returns OK, the upload starts and the activity closes. Temporary files are
 * stored in a VoipTalk/images/temp folder on external storage, named with the account's Mi id.
 */
package com.mi.vtalk.business.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.manager.UserLoginManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;

import java.io.File;

/*让用户更换头像页面*/
public class UserProfileImageActivity extends ImageViewAndDownloadActivity implements View.OnClickListener {
    /**
     * Entries include the leading dot because startCropActivity extracts the extension together
     * with its dot.
     */
    private static final String[] imageExts = {".png", ".jpg", ".jpeg", ".bmp", ".gif"};

    private View changeAvatarImage;
    /**
     * Records the dialog choice: 0 for the picker, 1 for the camera.
     */
    private int recordClickItem = 0;
    /**
     * Set to an empty string in onCreate; it later holds the path the picker returned.
     */
    private String mImagePath;

    @Override
    protected void setCurrentActivityContentView() {
        setContentView(R.layout.user_profile_image_layout);
        changeAvatarImage = findViewById(R.id.change_img);
        changeAvatarImage.setOnClickListener(this);
    }


    @Override
    protected void setMode(int mode) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_img:
                showChangeAvatarDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImagePath = "";
    }

    /**
     * 上传头像
     */
    private void showChangeAvatarDialog() {
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(this);
        builder.setTitle(R.string.chatting_image_change);
        // 处理单击
        builder.setItems(R.array.chatting_image_changes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        recordClickItem = 0;
                        onPickClick();
                        break;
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


    private void onTakeClick() {
        // Any earlier capture at the fixed path is deleted, so the file read back in
        // onActivityResult can only come from this capture.
        File file = new File(getTakeImagePath());
        if (file.exists()) {
            file.delete();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        // Asks the camera app to open the front-facing camera.
        intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Request code 1 is matched in onActivityResult, which reads the photo back from the same
        // path.
        startActivityForResult(intent, 1);
    }

    private void onPickClick() {
        Intent intent = new Intent(this, AvatarPickerActivity.class);
        // Request code 2, with the picker limited to a single image.
        intent.putExtra("max_selected_count", 1);
        intent.putExtra("extra_is_from_wall", true);
        intent.putExtra("gif_size_limit", true);   //限制gif大小
        startActivityForResult(intent, 2);
    }

    public static String getTakeImagePath() {
        // The name includes the account's Mi id, so each account has its own capture file and a
        // new capture overwrites the old one.
        String temp = "avatar_temp_take_" + VTAccountManager.getInstance().getMiId();
        return getImageTempPath(temp);
    }

    private static String getImageTempPath(String name) {
        // Builds <external storage>/VoipTalk/images/temp, creating it on demand, and returns <that
        // dir>/<name>.jpg, for example avatar_temp_take_<id>.jpg.
        String dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/VoipTalk/images/temp").getAbsolutePath();
        File mediaStorageDir = new File(dir);
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        File file = new File(mediaStorageDir.getAbsolutePath(), name + ".jpg");
        return file.getAbsolutePath();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result is ignored and the screen stays open.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if (requestCode == 1) {
                uri = Uri.fromFile(new File(getTakeImagePath()));
                startCropActivity(uri);
            } else if (requestCode == 2) {
                mImagePath = data.getStringExtra("selected_photo");
                uri = Uri.fromFile(new File(mImagePath));
                startCropActivity(uri);
            } else if (requestCode == 3) {
                // The cropped file from CropActivity is uploaded and this screen closes.
                UserLoginManager.startUploadTask(getCropImagePath());
                finish();
            }
        }
    }

    private void startCropActivity(Uri uri) {
        String fName = uri.getPath();
        String fileExt;
        // Example: "/x/a.JPG" gives ".JPG", lowercased to ".jpg", which passes. A path with no dot
        // after index 0 skips the check and goes straight to cropping.
        int lastDotIndex = fName.lastIndexOf(".");
        if (lastDotIndex > 0) {
            fileExt = fName.substring(lastDotIndex, fName.length());
            fileExt = fileExt.toLowerCase();
            if (!fileIsImage(fileExt)) {
                ToastUtils.showToast(GlobalData.app(), R.string.only_support_image);
                return;
            }
        }
        // Deletes the previous crop so a stale file can't be uploaded. CropActivity receives the
        // target path in "storepath".
        File file = new File(getCropImagePath());
        if (file.exists()) {
            file.delete();
        }

        Intent intent = new Intent(this, CropActivity.class);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("storepath", file.getAbsolutePath());
        startActivityForResult(intent, 3);
    }

    public static String getCropImagePath() {
        String temp = "avatar_temp_crop_" + VTAccountManager.getInstance().getMiId();
        return getImageTempPath(temp);
    }

    private boolean fileIsImage(String fileExt) {
        for (String ext : imageExts) {
            if (ext.equalsIgnoreCase(fileExt))
                return true;
        }
        return false;
    }
}
