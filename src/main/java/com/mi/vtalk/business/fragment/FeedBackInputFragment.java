/*
 * Lets the user write a feedback message of up to 200 characters, attach up to five images and
 * choose whether logs are uploaded, then sends all three with an UpLoadLogTask. Unsent text is
 * kept as a draft through FeedbackManager: it is restored when the view is built, saved on back
 * and cleared after sending. Images are picked in PhotoPickerActivity and edited in
 * ImageFilterActivity, and their results come back through onActivityResult into mImagePaths, with
 * each change redrawn by loadImages. The send button is disabled only when the text is empty, no
 * image is attached and log upload is unchecked.
 */
package com.mi.vtalk.business.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.BaseActivity;
import com.mi.vtalk.business.activity.ImageFilterActivity;
import com.mi.vtalk.business.activity.PhotoPickerActivity;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.manager.FeedbackManager;
import com.mi.vtalk.business.manager.ImageCacheManager;
import com.mi.vtalk.business.task.UpLoadLogTask;
import com.mi.vtalk.business.utils.AttachmentUtils;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.KeyboardUtils;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.FloatVideoView;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.MultiImageView;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FeedBackInputFragment extends VoipBaseFragment {

    /**
     * Maximum input length; used both by the length filter and as the denominator of the counter
     * text, e.g. 37/200.
     */
    private final int mCharNum = 200;

    private TextView mCount;

    private EditText mInputEdit;

    private CheckedTextView mCheckedTv;

    private MultiImageView mImageView;

    private TextView mSendFeedBack;

    /**
     * Local paths of the attached images in display order; positions in this list match the tags
     * of the image tiles.
     */
    private ArrayList<String> mImagePaths;

    /**
     * File the editor is asked to save to; read back in onActivityResult to replace the edited
     * image.
     */
    private String mCapturedImagePath;

    /**
     * Index in mImagePaths of the image sent to the editor, so the edited result goes back into
     * the same slot.
     */
    private int mEditPosition;

    private ImageWorker mImageWorker;

    private float TITLE_TEXT_SIZE = FontSizeUtils.getSize("font_size_level_1", "font_proposal_type_e2", TextSizeUtils.getFontSize());
    private TextView titleView;
    private int uploadCounts = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // With no container there is nothing to attach to, so no view is built.
        if (container == null) {
            return null;
        }
        View _content = inflater.inflate(
                R.layout.feedback_input_fragement, container, false);

        blockEvent(_content);
        configView(_content);

        RelativeLayout mTitleBarRoot = (RelativeLayout) _content.findViewById(R.id.title_bar_root);
        // MIUI V6 下，对标题栏移位处理
        if (BaseActivity.isMIUIV6) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTitleBarRoot.getLayoutParams();
            lp.topMargin = FloatVideoView.getStatusBarHeight();
            mTitleBarRoot.setLayoutParams(lp);
        }

        return _content;
    }

    private void configView(View v) {

        // Saves the current text as a draft, hides the keyboard and pops the fragment, then drops
        // the arrow's listener so a second tap on the arrow cannot pop again.
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveFeedBackContent(mInputEdit.getText().toString());
                KeyboardUtils.hideSoftInput(getActivity());
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                v.findViewById(R.id.back_arrow).setOnClickListener(null);
            }
        };

        View mBackBtn = v.findViewById(R.id.back_arrow);
        mBackBtn.setOnClickListener(backListener);

        titleView = (TextView) v.findViewById(R.id.title_text);
        titleView.setOnClickListener(backListener);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TITLE_TEXT_SIZE);

        mSendFeedBack = (TextView) v.findViewById(R.id.send_feedback);
        // Disables itself after sending so repeated taps do not start another upload.
        mSendFeedBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String txt = mInputEdit.getText().toString();
                sendFeedBack(txt);
                mSendFeedBack.setEnabled(false);
            }
        });

        mInputEdit = (EditText) v.findViewById(R.id.input_feedback);

        KeyboardUtils.showKeyBoard(mInputEdit);

        // Input beyond 200 characters is cut off by the filter rather than rejected with a
        // message.
        mInputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mCharNum)});

        // Restores the saved draft and moves the cursor to its end so typing continues after it.
        mInputEdit.setText(FeedbackManager.getInstance().getPrefFeedbackContent());

        mInputEdit.setSelection(mInputEdit.length());

        mCheckedTv = (CheckedTextView) v.findViewById(R.id.upload_log);
        // Log upload starts checked, which alone keeps the send button enabled even with empty
        // text and no images.
        mCheckedTv.setChecked(true);

        mCheckedTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckedTv.setChecked(!mCheckedTv.isChecked());
            }
        });

        mCount = (TextView) v.findViewById(R.id.count);
        mCount.setText(0 + "/" + String.valueOf(mCharNum));

        mImageView = (MultiImageView) v.findViewById(R.id.select_image);
        mImageView.setParams(
                GlobalData.screenWidth - getResources().getDimensionPixelSize(R.dimen.multi_image_outter_paddings),
                getResources().getDimensionPixelSize(R.dimen.multi_image_view_height),
                getResources().getDimensionPixelSize(R.dimen.multi_image_view_height),
                false);
        mImageView.setColumnCount(5);

        // A private worker with its own named cache, stopped in onDestroy.
        mImageWorker = new ImageWorker(GlobalData.app());
        mImageWorker.setImageCache(ImageCacheManager.get(GlobalData.app(),
                "common_image_cache_2"));

        // Starts with an empty list so loadImages works on a non-null list and sets the initial
        // send state.
        mImagePaths = new ArrayList<String>();
        loadImages();

        mInputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Updates the counter and re-applies the send rule on every edit; e.g. clearing all
            // text with no images and logs unchecked greys out and disables send.
            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                mCount.setText(str.length() + "/" + mCharNum);
                if (TextUtils.isEmpty(s.toString()) &&
                        (mImagePaths == null || mImagePaths.size() == 0) && !mCheckedTv.isChecked()) {
                    mSendFeedBack.setEnabled(false);
                    mSendFeedBack.setTextColor(getResources().getColor(R.color.theme_primary_50));
                } else {
                    mSendFeedBack.setEnabled(true);
                    mSendFeedBack.setTextColor(getResources().getColor(R.color.theme_primary_500));
                }
            }
        });

        // Toggles log upload and then re-applies the send rule, since the box alone can keep send
        // enabled.
        mCheckedTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCheckedTv.setChecked(!mCheckedTv.isChecked());
                if (TextUtils.isEmpty(mInputEdit.getText().toString()) &&
                        (mImagePaths == null || mImagePaths.size() == 0) && !mCheckedTv.isChecked()) {
                    mSendFeedBack.setEnabled(false);
                    mSendFeedBack.setTextColor(getResources().getColor(R.color.theme_primary_50));
                } else {
                    mSendFeedBack.setEnabled(true);
                    mSendFeedBack.setTextColor(getResources().getColor(R.color.theme_primary_500));
                }
            }
        });
        // Picks input and send text sizes from the current font size level; any other level keeps
        // the layout's sizes.
        switch (TextSizeUtils.getFontSize()) {
            case TextSizeUtils.fontSizeBig:
                mInputEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_level_1_inputTextSize_dp));
                mSendFeedBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_level_1_textSize_dp));
                break;
            case TextSizeUtils.fontSizeMiddle:
                mInputEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_level_0_inputTextSize_dp));
                mSendFeedBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_level_0_textSize_dp));
                break;
            case TextSizeUtils.fontSizeStandard:
                mInputEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_level_N1_inputTextSize_dp));
                mSendFeedBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_level_N1_textSize_dp));
                break;
            default:
                break;
        }
    }


    /**
     * Rebuilds the image strip from mImagePaths and refreshes the send button; called after every
     * change to the list.
     */
    private void loadImages() {
        List<Attachment> atts = new ArrayList<Attachment>();
        Attachment att;
        for (String path : mImagePaths) {
            att = new Attachment();
            att.localPath = path;
            att.mimeType = AttachmentUtils.getMimeType(2, path);
            atts.add(att);
        }
        boolean showEdit = true;
        // At five images showEdit becomes false, matching the picker's limit of five; four images
        // still leave it true.
        if (mImagePaths.size() >= 5) {
            showEdit = false;
        }
        mImageView.startEditImages(atts,
                mImageWorker,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideSoftInput(getActivity());
                        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
                        // The tile's tag holds its index in the list, which also indexes atts.
                        final Integer position = (Integer) v.getTag();
                        // 消息类型 5 为 GIF 图片
                        boolean isGIF = (AttachmentUtils
                                .getMessageTypeFromMimeType(atts.get(position).mimeType) == 5);
                        // A GIF gets a dialog whose single item is the second entry of the GIF
                        // menu array, so which is 0 for it and maps to delete; other images go
                        // straight to the editor.
                        if (isGIF) {
                            builder.setItems(
                                    new String[]{getResources().getStringArray(R.array.menu_attachment_item_for_gif)[1]},
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0:
                                                    deleteImage(position);
                                                    break;
                                            }
                                        }
                                    }
                            );
                            builder.show();
                        } else {
                            editImage(position);
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the keyboard before opening the picker.
                        KeyboardUtils.hideSoftInput(getActivity());
                        pickImageFromLib();
                    }
                }, showEdit);

        // Same send rule as the text watcher, needed here because adding or removing images can
        // change it without any text edit.
        if (TextUtils.isEmpty(mInputEdit.getText().toString()) &&
                (mImagePaths == null || mImagePaths.size() == 0) && !mCheckedTv.isChecked()) {
            mSendFeedBack.setEnabled(false);
            mSendFeedBack.setTextColor(getResources().getColor(R.color.theme_primary_50));
        } else {
            mSendFeedBack.setEnabled(true);
            mSendFeedBack.setTextColor(getResources().getColor(R.color.theme_primary_500));
        }
    }


    private void pickImageFromLib() {
        // 通过相册选图片
        Intent intent = new Intent(getActivity(), PhotoPickerActivity.class);

        // Passes the current selection so the picker returns the whole new list, which replaces
        // mImagePaths under request code 0.
        intent.putExtra("max_selected_count", 5);
        intent.putExtra("extra_is_from_wall", true);
        intent.putStringArrayListExtra("selected_photo", mImagePaths);
        intent.putExtra("gif_size_limit", true);

        startActivityForResult(intent, 0);
    }

    private void editImage(int position) {
        Intent intent = new Intent(getActivity(), ImageFilterActivity.class);
        intent.setData(Uri.fromFile(new File(mImagePaths.get(position))));

        // The save name is built in the attachment directory from today's date in yyyyMMdd form
        // with a .jpg suffix.
        mCapturedImagePath = CommonUtils.getUniqueFileName(AttachmentUtils.makeDirsIfNeeded(2),
                DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString() + ".jpg");
        intent.putExtra("extra_save_file_path", mCapturedImagePath);

        // Thumbnail key size is 320 when only one image is attached and 150 otherwise, e.g. path
        // /sdcard/a.jpg among three images gives thumbnail/sdcard/a.jpg-150X150.
        int size = 150;
        if (mImagePaths.size() == 1) {
            size = 320;
        }

        String due = "thumbnail" + mImagePaths.get(position) + "-" + size + "X" + size;
        intent.putExtra("extra_thumbnail_key", due);
        mEditPosition = position;

        // Request code 1 marks the editor result in onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void deleteImage(int position) {
        // Removes by index, shifting later images down one position, then redraws.
        mImagePaths.remove(position);
        loadImages();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the worker created in configView.
        mImageWorker.stop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results change nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 0) {
            // 选取照片
            mImagePaths = data.getStringArrayListExtra("selected_photo");
            loadImages();
        } else if (requestCode == 1) {
            boolean isDeleted = data.getBooleanExtra("result_is_deleted",
                    false);
            // Skips the result if no save path was set or the index is negative.
            if (TextUtils.isEmpty(mCapturedImagePath) || mEditPosition < 0) {
                return;
            } else if (isDeleted) {
                deleteImage(mEditPosition);
            } else {
                File f = new File(mCapturedImagePath);
                // Only swaps in the new path if the editor actually wrote the file; otherwise the
                // original stays and the strip is just redrawn.
                if (f.isFile()) {
                    mImagePaths.set(mEditPosition, mCapturedImagePath);
                }
                loadImages();
            }
        }
    }

    private void sendFeedBack(String feedbackTxt) {

        // Starts the upload with the images, the text and whether logs are included.
        UpLoadLogTask upLoadLogTask = new UpLoadLogTask(false,
                mImagePaths, feedbackTxt, mCheckedTv.isChecked());
        upLoadLogTask.execute(new Void[0]);

        ToastUtils.showToast(GlobalData.app(), R.string.upload_log);
        KeyboardUtils.hideSoftInput(getActivity());
        // Closes the screen right away without waiting for the upload, then clears the draft so it
        // is not restored next time.
        FragmentNaviUtils.popFragmentFromStack(getActivity());
        saveFeedBackContent("");
    }

    private void saveFeedBackContent(String feedbackTxt) {
        // Null is ignored and leaves the previous draft; an empty string clears it.
        if (feedbackTxt != null) {
            FeedbackManager.getInstance().setPrefFeedbackContent(feedbackTxt);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Saves the text as a draft before the default back handling.
        saveFeedBackContent(mInputEdit.getText().toString());
        return super.onBackPressed();
    }
}
