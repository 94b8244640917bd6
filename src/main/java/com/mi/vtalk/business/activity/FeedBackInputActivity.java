/*
 * Collects a feedback text, up to five images and a network check flag, then starts an upload task
 * and closes. loadImages rebuilds the image strip from mImagePaths each time that list changes.
 * The add tile opens PhotoPickerActivity (request 0), whose result replaces the whole list.
 * Tapping an image either offers delete for a GIF or opens ImageFilterActivity (request 1), whose
 * result replaces or removes the entry at mEditPosition. The send button is enabled only while
 * there is text, an attached image or a ticked box, and this test is repeated after text edits,
 * box toggles and each reload.
 */
package com.mi.vtalk.business.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.manager.ImageCacheManager;
import com.mi.vtalk.business.task.UpLoadLogTask;
import com.mi.vtalk.business.utils.AttachmentUtils;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.KeyboardUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.MultiImageView;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 填写反馈内容并可附带图片的Activity
 */
public class FeedBackInputActivity extends BaseActivity {
    /**
     * Character cap shared by the input's LengthFilter and the remaining-count label.
     */
    private final int mCharNum = 200;

    private EditText mInputEdit;
    private TextView mCount;
    private TextView mSendFeedBack;
    private MultiImageView mImageView;

    private ArrayList<String> mImagePaths;
    private ImageWorker mImageWorker;

    private CheckedTextView mCheckedTv;

    // Used for edit image
    private String mCapturedImagePath;
    /**
     * Index of the image sent to the editor; onActivityResult applies the edit result to this
     * slot.
     */
    private int mEditPosition;

    private int uploadCounts = 0;
    private Problem mProblem;

    @Override
    protected void onCreate(Bundle savedInstantceState) {
        super.onCreate(savedInstantceState);
        setContentView(R.layout.feedback_input);

        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSendFeedBack = (TextView) findViewById(R.id.rc_title_btn_right);
        mSendFeedBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendFeedBack(mInputEdit.getText().toString());
                mSendFeedBack.setEnabled(false);
            }
        });

        mInputEdit = (EditText) findViewById(R.id.input_content);
        mInputEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mCharNum) });

        mCheckedTv = (CheckedTextView) findViewById(R.id.feedback_net_check);
        mCheckedTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCheckedTv.setChecked(!mCheckedTv.isChecked());
            }
        });

        mCount = (TextView) findViewById(R.id.input_count);
        mCount.setText(String.valueOf(mCharNum));

        mImageView = (MultiImageView) findViewById(R.id.multi_image_view);
        mImageView.setParams(
                (GlobalData.screenWidth - getResources().getDimensionPixelSize(R.dimen.add_image_width)),
                getResources().getDimensionPixelSize(2131362182),
                getResources().getDimensionPixelSize(2131362182), false);
        // Five columns match the five-image limit used by loadImages and the picker.
        mImageView.setColumnCount(5);

        Intent intent = getIntent();
        // Read back as the Problem enum through its Serializable form.
        mProblem = (Problem) intent.getSerializableExtra("extra_problem_type");
        // Defaults to checked. A false extra leaves the box in its layout state, since only true
        // is applied.
        boolean isChecked = intent.getBooleanExtra("extra_is_checked",true);
        if(isChecked){
            mCheckedTv.setChecked(isChecked);
        }

        mImageWorker = new ImageWorker(getApplicationContext());
        mImageWorker.setImageCache(ImageCacheManager.get(this, "common_image_cache_2"));

        mImagePaths = new ArrayList<String>();

        // Runs with an empty list here, so the add tile shows and the send button state is set
        // before any text is typed.
        loadImages();

        mInputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();

                int leftCharNumber;

                // Clamps at 0 if the text is ever longer than the cap; otherwise, e.g., 150
                // characters leave 50.
                if (content.length() > mCharNum) {
                    leftCharNumber = 0;
                } else {
                    leftCharNumber = mCharNum - content.length();
                }

                mCount.setText(String.valueOf(leftCharNumber));

                // Send stays disabled only when all three inputs are empty: no text, no image and
                // the box unticked. Any one of them enables it.
                if (TextUtils.isEmpty(s.toString()) && (mImagePaths == null || mImagePaths.size() == 0) && (!mCheckedTv.isChecked())) {
                    mSendFeedBack.setEnabled(false);
                } else {
                    mSendFeedBack.setEnabled(true);
                }
            }
        });
        // This listener replaces the one set earlier on mCheckedTv, adding the send-button check
        // after the toggle.
        mCheckedTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckedTv.setChecked(!mCheckedTv.isChecked());
                if (TextUtils.isEmpty(mInputEdit.getText().toString()) && (mImagePaths == null || mImagePaths.size() == 0) && (!mCheckedTv.isChecked())) {
                    mSendFeedBack.setEnabled(false);
                } else {
                    mSendFeedBack.setEnabled(true);
                }

            }
        });

        setStatusBar(this);
    }

    private void loadImages() {
        List<Attachment> atts = new ArrayList<Attachment>();
        // Each path becomes an Attachment with a mime type from AttachmentUtils, kept in the same
        // order as mImagePaths.
        for (String path : mImagePaths) {
            Attachment att = new Attachment();
            att.localPath = path;
            att.mimeType = AttachmentUtils.getMimeType(2, path);
            atts.add(att);
        }

        boolean showEdit = true;
        // At five images the add option is turned off, matching the picker's max_selected_count of
        // 5.
        if (mImagePaths.size() >= 5) {
            showEdit = false;
        }

        mImageView.startEditImages(atts, mImageWorker, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideSoftInput(FeedBackInputActivity.this);
                final V6AlertDialog.Builder dialogBuilder = new V6AlertDialog.Builder(FeedBackInputActivity.this);
                boolean isGIF = false;
                // The clicked view's tag is read as the image index and used for both atts and
                // mImagePaths.
                final Integer position = (Integer) v.getTag();

                int attType = AttachmentUtils.getMessageTypeFromMimeType(atts.get(position).mimeType);
                // A message type of 5 from AttachmentUtils is handled as a GIF here.
                if (attType == 5) {
                    isGIF = true;
                }

                if (isGIF) {
                    // Can't modify the gif image
                    dialogBuilder.setItems(new String[] {
                            getResources().getStringArray(R.array.post_item_image_operate)[1]
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only one item is shown, the second entry of post_item_image_operate,
                            // so which == 0 is the delete choice.
                            switch (which) {
                                case 0:
                                    // Delete the gif image
                                    deleteImage(position);
                                    break;
                            }
                        }
                    });
                    dialogBuilder.show();
                } else {
                    // Modify other image such as common image
                    editImage(position);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideSoftInput(FeedBackInputActivity.this);
                pickImageFromLib();
            }
        }, showEdit);
        if (TextUtils.isEmpty(mInputEdit.getText().toString()) && (mImagePaths == null || mImagePaths.size() == 0) && (!mCheckedTv.isChecked())) {
            mSendFeedBack.setEnabled(false);
        } else {
            mSendFeedBack.setEnabled(true);
        }
    }

    private void pickImageFromLib() {
        Intent i = new Intent(this, PhotoPickerActivity.class);
        i.putExtra("max_selected_count", 5);
        i.putExtra("extra_is_from_wall", true);
        // Passes the current selection to the picker, whose result later replaces mImagePaths as a
        // whole.
        i.putStringArrayListExtra("selected_photo", mImagePaths);
        i.putExtra("gif_size_limit", true);
        startActivityForResult(i, 0);
    }

    private void editImage(int position) {
        Intent i = new Intent(this, ImageFilterActivity.class);
        Uri cur = Uri.fromFile(new File(mImagePaths.get(position)));
        i.setData(cur);
        // Output path for the edited image: a unique name built from today's date in yyyyMMdd.jpg
        // form, inside the directory from makeDirsIfNeeded(2).
        mCapturedImagePath =
                CommonUtils.getUniqueFileName(AttachmentUtils.makeDirsIfNeeded(2),
                        DateFormat.format("yyyyMMdd",
                                System.currentTimeMillis()).toString() + ".jpg");
        i.putExtra("extra_save_file_path", mCapturedImagePath);

        int px = 150;
        // The thumbnail size depends on the image count: 320 px for a single image, 150 otherwise.
        // For example, "/a.jpg" among three images gives the key "thumbnail/a.jpg-150X150".
        if (mImagePaths.size() == 1) {
            px = 320;
        }

        String thumbnailKey =
                "thumbnail" + mImagePaths.get(position) + "-" + px + "X" + px;
        i.putExtra("extra_thumbnail_key", thumbnailKey);
        mEditPosition = position;

        startActivityForResult(i, 1);
    }

    private void deleteImage(int position) {
        // Removing an image shifts later images down one index; loadImages then rebuilds the strip
        // from the new order.
        mImagePaths.remove(position);
        loadImages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mImageWorker.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, such as a cancel, leaves the image list unchanged.
        if (resultCode == RESULT_OK) {
            final int ADD_IMAGE_REQUEST_CODE = 0;
            final int EDIT_IMAGE_REQUEST_CODE = 1;
            if (requestCode == ADD_IMAGE_REQUEST_CODE) {
                // The picker returns the full selection, which replaces the list rather than being
                // appended to it.
                mImagePaths = data.getStringArrayListExtra("selected_photo");
                loadImages();
            } else if (requestCode == EDIT_IMAGE_REQUEST_CODE) {
                boolean isDeleted = data.getBooleanExtra("result_is_deleted", false);
                // mCapturedImagePath is set only by editImage, so an empty value means no edit was
                // started.
                if (!TextUtils.isEmpty(mCapturedImagePath) && mEditPosition >= 0) {
                    if (isDeleted) {
                        deleteImage(mEditPosition);
                    } else {
                        File outFile = new File(mCapturedImagePath);
                        // The path is swapped in only if the editor wrote a file there. Otherwise
                        // the original image stays, though the strip is still reloaded.
                        if (outFile.isFile()) {
                            mImagePaths.set(mEditPosition, mCapturedImagePath);
                        }
                        loadImages();
                    }
                }
            }
        }
    }

    @Override
    protected String getTag() {
        return "";
    }

    private void sendFeedBack(String feedbackTxt) {
        // Images, text and the checked flag go to UpLoadLogTask; the activity then shows a toast
        // and finishes without waiting for the upload.
        UpLoadLogTask upLoadLogTask = new UpLoadLogTask(false, mImagePaths, feedbackTxt, mCheckedTv.isChecked());
        upLoadLogTask.execute();

        ToastUtils.showToast(getApplicationContext(), R.string.feed_back_toast);
        finish();
    }

    public enum Problem {
        /**
         * Each constant carries a fixed numeric type code stored in type, e.g. NetPro holds 2.
         */
        NetPro(2), CardPro(3), SuggestionPro(5), OtherPro(6), MiGroupPro(20), VoicePro(21), VideoPro(
                22), AccountPro(23), GiftPro(34), GamePro(35), XiaoicePro(36), WallPro(37), TalkPro(
                38), ExpressionPro(39), VotePro(40), MusicPro(41), BbsPro(42), MallPro(43), NearbyPro(
                44);

        private final int type;

        Problem(int type) {
            this.type = type;
        }
    }
}
