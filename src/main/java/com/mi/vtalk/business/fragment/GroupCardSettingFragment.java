/*
 * Shows a group card settings screen with member avatars, the group name and a background color
 * picker. createView finds the target group in GroupCache, draws up to four member avatars and
 * marks the stored color as checked, or a color derived from the group's voip id. Taps on the
 * color buttons go through onClick, which updates the preview, the checked mark and the save
 * button. The save button stores the choice on ThreadPool through GroupSettingManager and, on
 * success, GroupDao. The photo take, pick and crop helpers chain through onActivityResult by
 * request codes 1, 2 and 3, ending in an upload of the cropped file.
 */
package com.mi.vtalk.business.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.CropActivity;
import com.mi.vtalk.business.activity.ImageViewAndDownloadActivity;
import com.mi.vtalk.business.activity.UserProfileImageActivity;
import com.mi.vtalk.business.adapter.UserProfileImageViewDataAdapter;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.cache.AvatarDataCache;
import com.mi.vtalk.business.cache.GroupCache;
import com.mi.vtalk.business.data.ImageViewData;
import com.mi.vtalk.business.database.GroupDao;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.manager.GroupSettingManager;
import com.mi.vtalk.business.manager.UserLoginManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.AvatarUtils;
import com.mi.vtalk.business.utils.Constants;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.HttpImage;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.VoipTitleBar;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

/**
 * The color buttons and the group name text view both send their clicks to this fragment's
 * onClick.
 */
public class GroupCardSettingFragment extends BaseTabHostFragment implements View.OnClickListener {

    private ImageWorker mImageWorker;

    private final String LOG_TAG = GroupCardSettingFragment.class.getSimpleName();
    private VoipTitleBar mTitleBar;
    private Group mGroup;
    /**
     * Static, so the tap count for the test feature is shared by every instance and survives
     * recreation of the fragment.
     */
    private static int onClickCount = 0;
    /**
     * Chooses which picker onActivityResult reopens when crop returns -2: 0 reopens the gallery
     * pick and 1 reopens the camera.
     */
    private int recordClickItem = 0;
    /**
     * Voip id of the group, read from the "extra_target" argument; it stays 0 when no arguments
     * were passed.
     */
    private long mTarget;
    private int mBuddyType;
    /**
     * Lower-case extensions accepted by fileIsImage, which compares them ignoring case.
     */
    private static final String[] imageExts = {".png", ".jpg", ".jpeg", ".bmp", ".gif"};
    /**
     * Four avatar slots that setAvatar fills in member-list order; index 0 is the my_icon view.
     */
    private static final int[] GROUP_MEMBER_AVATAR_RES_ID = new int[]{
        R.id.my_icon,
        R.id.iv_group_avatar_01,
        R.id.iv_group_avatar_02,
        R.id.iv_group_avatar_03
    };
    /**
     * Five color button ids; createView tags button i with Constants.BG_COLOR_RES_ID[i], so one
     * index links the button, the color resource and the saved color number.
     */
    private static final int[] GROUP_COLOR_SELECT_BTN = new int[]{
        R.id.btn_color_select_01,
        R.id.btn_color_select_02,
        R.id.btn_color_select_03,
        R.id.btn_color_select_04,
        R.id.btn_color_select_05
    };
    private ImageView mBackgroundIv;

    private RelativeLayout mButtonView;
    /**
     * View id of the color button that currently shows the checked drawable; onCheckedChanged
     * swaps it.
     */
    private int mCheckedId;
    private ImageView avatar[] = new ImageView[4];

    /**
     * Color resource last known as saved; the save button is enabled only while mColorSelectResId
     * differs from it.
     */
    private int mColorResId;
    /**
     * Color resource currently previewed but not yet saved.
     */
    private int mColorSelectResId;
    private int mMaxGroupNum = 4;
    private int mMaxSelectBtnNum = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageWorker = GlobalData.getImageWorker();
        // onEventMainThread receives account change events only while this registration holds;
        // onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {

        if (getArguments() != null)  {
            mTarget = getArguments().getLong("extra_target");
            mBuddyType = getArguments().getInt("extra_buddy_type");
        }
        // The lookup reads only the cache, so mGroup can be null; the name, color and checked mark
        // then keep their layout defaults, and saving returns without an update.
        mGroup = GroupCache.getInstance().getGroupByVoipIdOnlyInCache(mTarget);
        View v = inflater.inflate(R.layout.fragment_group_settings, null);
        // consume touches so they don't reach views underneath
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mTitleBar = (VoipTitleBar) v.findViewById(R.id.voip_title_bar);
        mTitleBar.setTitle(R.string.group_card_settings);
        mTitleBar.getRightImageBtn().setVisibility(View.GONE);
        mTitleBar.getRightTextBtn().setText(R.string.group_card_save);
        mTitleBar.getRightTextBtn().setTextSize(DisplayUtils.px2dip(getResources().getDimensionPixelSize(R.dimen.normal_size)));
        mTitleBar.getRightTextBtn().setBackgroundResource(R.drawable.title_bar_right_text_btn_selector);
        mTitleBar.getRightTextBtn().setTextColor(getResources().getColor(R.color.tabiconcolor_n));
        mTitleBar.getRightTextBtn().setGravity(Gravity.CENTER);
        mTitleBar.getRightTextBtn().setVisibility(View.VISIBLE);
        // Starts disabled because the pending color equals the saved one until a different button
        // is picked.
        mTitleBar.getRightTextBtn().setEnabled(false);
        mTitleBar.getRightTextBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment is popped first and the save runs on a pool thread, so results are
                // reported by toast, not on this screen.
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                mTitleBar.setEnableBackButton(false);
                ThreadPool.runOnPool(new Runnable() {
                    @Override
                    public void run() {
                        // Converts the pending color to a 1-based number: the third entry of
                        // BG_COLOR_RES_ID gives 3. An unknown resource gives -1, which the range
                        // check below rejects, so no update is sent.
                        mColorResId = mColorSelectResId;
                        int groupColor = colorIdParseIndex(mColorResId);
                        if (mGroup == null) {
                            return;
                        }
                        mGroup.setGroupColor(groupColor);
                        if ( groupColor > 0 && groupColor <= Constants.MAX_BG_COLOR_NUM) {
                            boolean flag = GroupSettingManager.updateGroupCardColor(mTarget,mGroup.getName(),groupColor);
                            VoipLog.d(LOG_TAG,"flag = " + flag);
                            if(flag) {
                                // The local database is written only after the update call returns
                                // true, using the group's extra data, which carries the color set
                                // just above.
                                GroupDao.getInstance().updateExtraDataByGroupId(mTarget,mGroup.getGroupExtraData());
                                ToastUtils.showToast(GroupCardSettingFragment.this.getActivity(), R.string.group_save_success);
                            } else
                                ToastUtils.showToast(GroupCardSettingFragment.this.getActivity(), R.string.group_save_faild);
                        }
                    }
                });
            }
        });
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                mTitleBar.setEnableBackButton(false);
            }
        });

        //bind group avatar
        for (int i = 0; i < mMaxGroupNum; i++) {
            avatar[i] = (ImageView) v.findViewById(GROUP_MEMBER_AVATAR_RES_ID[i]);
            // The avatar slots get no click handler; among the views bound below, only the color
            // buttons and the name view are wired.
            avatar[i].setOnClickListener(null);
        }
        setAvatar();

        //bind change group background
        mBackgroundIv = (ImageView) v.findViewById(R.id.iv_group_background);
        mButtonView = (RelativeLayout) v.findViewById(R.id.color_select_layout);
        for (int i = 0; i < mMaxSelectBtnNum; i++) {
            v.findViewById(GROUP_COLOR_SELECT_BTN[i]).setOnClickListener(this);
            // The tag carries the color resource that onClick reads back as an Integer.
            v.findViewById(GROUP_COLOR_SELECT_BTN[i]).setTag(Constants.BG_COLOR_RES_ID[i]);
        }

        //Test Feature
        v.findViewById(R.id.group_card_name_text_view).setOnClickListener(this);


        if (mGroup != null) {
            if (!TextUtils.isEmpty(mGroup.getName()))
                ((TextView) v.findViewById(R.id.group_card_name_text_view)).setText(mGroup.getName());
            else
                ((TextView) v.findViewById(R.id.group_card_name_text_view)).setText(R.string.default_group_name);

            // The stored group color is 1-based, and values outside 1..MAX_BG_COLOR_NUM count as
            // unset; subtracting 1 gives the array index.
            int groupColorIndex = mGroup.getGroupColor() - 1;
            VoipLog.d(LOG_TAG,"　groupCardSettingFragment　mGroup.getGroupColor() = " + groupColorIndex);
            if (groupColorIndex >= 0 && groupColorIndex < Constants.MAX_BG_COLOR_NUM) {
                mColorResId = Constants.BG_COLOR_RES_ID[groupColorIndex];
                setBackgroundColorResId(mColorResId);
            } else {
                // With no stored color, one is derived from the voip id: id 12 with five colors
                // gives index 2, so a group gets the same color each time it opens.
                int num = (int)(mGroup.getVoipID() % Constants.MAX_BG_COLOR_NUM);
                VoipLog.d(LOG_TAG,"random num:"+ num);
                mColorResId = Constants.BG_COLOR_RES_ID[num];
                setBackgroundColorResId(mColorResId);
            }
            // Pending and saved values start equal, which keeps the save button disabled.
            mColorSelectResId = mColorResId;
            int k = 0;
            // k tracks the position, so the matching color index also picks the button at the same
            // index for the checked mark.
            for (int i : Constants.BG_COLOR_RES_ID) {
                if (mColorResId == i) {
                    ((ImageView) mButtonView.findViewById(GROUP_COLOR_SELECT_BTN[k])).setImageResource(R.drawable.tag_rb_checked);
                    mCheckedId = GROUP_COLOR_SELECT_BTN[k];
                }
                k++;
            }
        }
        return v;
    }

    /**
     * Returns the 1-based position of the resource in BG_COLOR_RES_ID, because k is incremented
     * before the comparison, or -1 if it is not found. This reverses the minus one done in
     * createView.
     */
    public int colorIdParseIndex (int ColorResId) {
        int k = 0;
        for (int i : Constants.BG_COLOR_RES_ID) {
            k++;
            if (ColorResId == i) {
                return k;
            }
        }
        return -1;
    }

    private void setBackgroundColorResId(int colorResId){
        // Recolors the existing background drawable instead of replacing it, so
        // iv_group_background must have a GradientDrawable background or the cast throws
        // ClassCastException.
        GradientDrawable myGrad = (GradientDrawable)mBackgroundIv.getBackground();
        myGrad.setColor(getResources().getColor(colorResId));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_icon:
                // Records a button press statistic, then opens the profile image viewer with the
                // current account's avatar URL.
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes","ac_button_times",StatisticWorkerKey.M1_BTN_SHOW_MYIMG, 1L);
                UserProfileImageViewDataAdapter adapter = new UserProfileImageViewDataAdapter(VTAccountManager.getInstance().getAvatarUrl());
                // The custom key computer makes the viewer build memory cache keys from the
                // attachment URL with the round avatar filter.
                adapter.setMemCacheKeyComputer(new UserProfileMemKeyComputer());
                Intent intent = new Intent(getActivity(), UserProfileImageActivity.class);
                intent.putExtra("ext_data_adapter", adapter);
                intent.putExtra("ext_doodle", false);
                getActivity().startActivity(intent);
                break;
            case R.id.btn_color_select_01:
            case R.id.btn_color_select_02:
            case R.id.btn_color_select_03:
            case R.id.btn_color_select_04:
            case R.id.btn_color_select_05:
                mColorSelectResId = (Integer) v.getTag();
                setBackgroundColorResId(mColorSelectResId);
                onCheckedChanged(v.getId());
                // Picking the saved color again disables the save button, so it is active only
                // while a real change is pending.
                if (mColorSelectResId != mColorResId) {
                    mTitleBar.getRightTextBtn().setEnabled(true);
                    mTitleBar.getRightTextBtn().setTextColor(getResources().getColor(R.color.tabiconcolor_s));
                } else {
                    mTitleBar.getRightTextBtn().setEnabled(false);
                    mTitleBar.getRightTextBtn().setTextColor(getResources().getColor(R.color.tabiconcolor_n));
                }
                break;
            case R.id.group_card_name_text_view:
                //Test Feature
                if (onClickCount < 5){
                    onClickCount++;
                    break;
                } else {
                    onClickCount = 0;
                }
                if (Constants.isDebugBuild || Constants.isDailyBuild){
                    ToastUtils.showToast(getActivity(),"开启测试者模式，您的头像将被换成空头像");
                    UserLoginManager.bindIcon("","","");
                }

                break;
        }  //end switch
    }

    /**
     * Moves the checked drawable from the previous button to the new one; tapping the same button
     * again changes nothing.
     */
    private void onCheckedChanged(int checkedId) {
        if (checkedId != mCheckedId) {
            setCheckedStateForView(checkedId, true);
            setCheckedStateForView(mCheckedId, false);
            mCheckedId = checkedId;
        }
    }

    private void setCheckedStateForView(int CheckedId, boolean isChecked) {
        View view = mButtonView.findViewById(CheckedId);
        // Setting image resource 0 clears the drawable from the button when it is unchecked.
        if (view != null && view instanceof ImageView) {
            if (isChecked) {
                ((ImageView) view).setImageResource(R.drawable.tag_rb_checked);
            } else {
                ((ImageView) view).setImageResource(0);
            }
        }
    }


    private void onTakeClick() {
        // Any leftover capture file is deleted so the camera writes a fresh image to the path that
        // onActivityResult reads for request 1.
        File tempFile = new File(getTakeImagePath());
        if (tempFile.exists()) {
            tempFile.delete();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        // Request code 1 marks a camera capture in onActivityResult.
        startActivityForResult(intent, 1);

    }


    private void onPickClick(){
        Intent intent = new Intent();
        intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 2 marks a gallery pick; the picked Uri comes back in the result Intent's
        // data.
        startActivityForResult(intent, 2);
    }

    public static String getTakeImagePath() {
        // The file name includes the Mi id, so each account uses its own capture file.
        return getImageTempPath("avatar_temp_take_" + VTAccountManager.getInstance().getMiId());
    }

    private static String getImageTempPath(String name) {
        // Both temp images live in one folder on external storage, created when it is missing; the
        // returned path always ends in .jpg.
        File cameraDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                "/VoipTalk/images/temp");
        if (!cameraDir.exists()) {
            cameraDir.mkdirs();
        }
        File file = new File(cameraDir.getAbsolutePath(), name + ".jpg");
        return file.getAbsolutePath();
    }

    /**
     * EventBus calls this on the main thread; only event type 3 redraws the avatars.
     */
    public void onEventMainThread(VtalkEvent.VoipAccountChangeEvent e) {
        if (e.getEventType() == 3) {
            setAvatar();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of -2 reopens the picker chosen by recordClickItem, so cancelling the crop
        // returns the user to choosing an image.
        if (resultCode == -2) {
            switch (recordClickItem) {
                case 0:
                    onPickClick();
                    break;
                case 1:
                    onTakeClick();
                    break;
                default:
                    Log.d(LOG_TAG,
                            "When resultCode is CORPACTIVITY_CODE_CANCEL, recordClickItem meet bug");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The camera result carries no Uri here, so the image is read from the fixed capture
            // path that was passed as EXTRA_OUTPUT.
            if (requestCode == 1) {
                Uri uri = Uri.fromFile(new File(getTakeImagePath()));
                startCropActivity(uri, true);
            } else if (requestCode == 2) {
                Uri uri = data.getData();
                startCropActivity(uri, false);
            } else if (requestCode == 3) {
                // Request 3 is the crop result; the file at getCropImagePath is uploaded.
                UserLoginManager.startUploadTask(getCropImagePath());
            }
        }
    }

    private void startCropActivity(Uri uri, boolean fromTakePhoto) {
        String fName = uri.getPath();
        // The extension check runs only when the path has a dot after its first character.
        // "/x/photo.JPG" yields ".jpg" and passes, while a path with no dot goes straight to
        // cropping.
        int dotIndex = fName.lastIndexOf(".");
        if (dotIndex > 0) {
            String fileExt = fName.substring(dotIndex, fName.length()).toLowerCase();
            if (!fileIsImage(fileExt)) {
                ToastUtils.showToast(GlobalData.app(), R.string.wrong_image_type);
                return;
            }
        }
        // The old crop output is deleted so CropActivity writes a fresh file to storepath for the
        // upload after request 3.
        File tempFile = new File(getCropImagePath());
        if (tempFile.exists()) {
            tempFile.delete();
        }
        Intent intent = new Intent(getActivity(), CropActivity.class);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("storepath", tempFile.getAbsolutePath());
        startActivityForResult(intent, 3);
    }

    private boolean fileIsImage(String fileExt) {
        for (String ext : imageExts) {
            if (ext.equalsIgnoreCase(fileExt)) {
                return true;
            }
        }
        return false;
    }

    public static String getCropImagePath() {
        return getImageTempPath("avatar_temp_crop_" + VTAccountManager.getInstance().getMiId());
    }

    //set group avatar
    private void setAvatar() {
        // Reads the group from the cache again, so an account change event redraws from the
        // current member data.
        Group group = GroupCache.getInstance().getGroupByVoipIdOnlyInCache(mTarget);
        if (group != null) {
            if (!TextUtils.isEmpty(group.getName()))
                group.getName();
            else
                group.getDefaultGroupName();
            List<Long> groupMembers = group.getGroupMemberVuidList();
            int i = 0;
            for (long voipId : groupMembers) {
                String avatarUrl = null;
                // The current user's avatar URL comes from the account manager, and other members'
                // URLs come from AvatarDataCache.
                if (voipId == VTAccountManager.getInstance().getVoipIdAsLong()) {
                    avatarUrl = VTAccountManager.getInstance().getAvatarUrl();
                } else {
                    avatarUrl = AvatarDataCache.getInstance().getAvatarUrlByVoipId(voipId);
                }
                if (!TextUtils.isEmpty(avatarUrl)) {
                    avatar[i].setVisibility(View.VISIBLE);
                    loadAvatar(avatarUrl, avatar[i]);
                } else {
                    // Members with no avatar URL show the generic groups drawable.
                    avatar[i].setVisibility(View.VISIBLE);
                    avatar[i].setImageResource(R.drawable.groups);
                }
                // Stops after four members because there are only four slots; slots beyond the
                // member count keep their layout state.
                if (++i >= 4)
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void loadAvatar(String avatarUrl, ImageView avatarTv) {
        if (!TextUtils.isEmpty(avatarUrl)) {
            // Loads the 320 thumbnail URL with the round filter and shows the default loading
            // bitmap until the image arrives.
            HttpImage hi = new HttpImage(AvatarUtils.getAvatarThumbnailUrl_320(avatarUrl), avatarUrl);
            hi.filter = new RoundAvatarFilter();
            hi.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
            mImageWorker.loadImage(hi, avatarTv);
        } else {
            avatarTv.setImageBitmap(mImageWorker.avatarBmpCache.getDefaultLoadingBmp());
        }
    }

    /**
     * Derives the viewer's memory cache key from the attachment URL through an HttpImage that has
     * a RoundAvatarFilter attached.
     */
    private static class UserProfileMemKeyComputer extends
            ImageViewAndDownloadActivity.MemCacheKeyComputer {

        @Override
        public String computeMemCachKey(ImageViewData data) {
            String thumbnailUrl = data.getAttachment().url;
            HttpImage httpImg = new HttpImage(thumbnailUrl);
            httpImg.filter = new RoundAvatarFilter();
            return httpImg.getMemCacheKey();
        }
    }
}
