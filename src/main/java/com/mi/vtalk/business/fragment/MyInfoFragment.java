/*
 * Lets the signed-in user view and change their avatar and their card background color. The avatar
 * flow goes from a chooser dialog to the gallery or the camera, then through CropActivity into a
 * temp file keyed by the account's MiId, and that file's path is uploaded once cropping returns.
 * recordClickItem remembers which source was used, so a crop cancel reopens it. The color flow
 * previews each pick on the header background, keeps the committed color in mColorResId and the
 * pending pick in mSelectedId, and uploads on a pool thread when Save is tapped. Avatar changes
 * made elsewhere arrive through EventBus between onCreate and onDestroy.
 */
package com.mi.vtalk.business.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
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
import com.mi.vtalk.business.data.ImageViewData;
import com.mi.vtalk.business.manager.UserLoginManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.Constants;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.ReleaseChannelUtils;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.view.HttpImage;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.VoipTitleBar;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.user.UserProfileManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Random;

/**
 * This fragment is used to set Card Attribute
 * like user avatar, user card color.
 */
public class MyInfoFragment extends BaseTabHostFragment implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell camera, gallery and crop results apart.
     */
    private static final int REQUEST_TAKE_IMAGE = 1;
    private static final int REQUEST_PICK_IMAGE = 2;
    private static final int REQUEST_CROP_IMAGE = 3;
    /**
     * Result code checked in onActivityResult whatever the request code; when it is seen, the last
     * chosen image source is opened again.
     */
    private static final int CORPACTIVITY_CODE_CANCEL = -2;

    /**
     * Static, so the count survives across instances of this fragment; see the csvc_vuid_text case
     * in onClick.
     */
    private static int onClickCount = 0; // 记录点击号码的次数

    /**
     * Extensions accepted by fileIsImage, matched case-insensitively against the picked file's
     * suffix.
     */
    private static final String[] imageExts = new String[]{
            ".png", ".jpg", ".jpeg", ".bmp", ".gif"
    };

    /**
     * Button ids in the same order as Constants.BG_COLOR_RES_ID: setcheckedResId tags the button
     * at index i with the color at index i, so both arrays must stay aligned.
     */
    private static final int[] USER_COLOR_SELECT_BTN = new int[]{
            R.id.user_line_green_select_btn,
            R.id.user_line_blue_select_btn,
            R.id.user_line_red_select_btn,
            R.id.user_line_orange_select_btn,
            R.id.user_line_purple_select_btn,
    };

    private int mCheckedId; // 颜色选择按钮中当前打勾的按钮 id
    /**
     * Color resource id of the button tapped last; it equals mColorResId until the user picks a
     * different one, which is what enables Save.
     */
    private int mSelectedId;
    private int mColorResId; // 客户端查看的颜色，本色的颜色；mSelectedId 表示本次选的颜色，但在提交之前不是最终颜色。

    private ImageView mContactImageView;
    private ImageView mBackgroundIv;
    private VoipTitleBar mTitleBar;
    private ImageWorker mImageWorker;

    private RelativeLayout mViewSelectBtn;
    private RelativeLayout mCardColorView;  //名片颜色选择
    private RelativeLayout mButtonView;     //背景颜色选择按钮

    private TextView save_tv;

    private View avatar;
    private int recordClickItem = 0; // 记录弹出的某个item是什么（拍照或者相册）
    private final String LOG_TAG = MyInfoFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageWorker = GlobalData.getImageWorker();
        EventBus.getDefault().register(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {

        View v = inflater.inflate(R.layout.my_attribute_layout, null);
        // Consumes every touch on the root so it does not fall through to views under this
        // fragment.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });

        mTitleBar = (VoipTitleBar) v.findViewById(R.id.edit_card_title_bar);
        mTitleBar.setTitle(R.string.change_attribute);
        mTitleBar.getRightImageBtn().setVisibility(View.GONE);
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this fragment, then turns off the back button.
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                mTitleBar.setEnableBackButton(false);
            }
        });

        //名片 边框及背景 选择区域
        mCardColorView = (RelativeLayout) v.findViewById(R.id.card_background_layout);

        save_tv = (TextView) mCardColorView.findViewById(R.id.user_card_bg_save_tv);

        //cancel 按钮（在名片 边框及背景 中）
        mCardColorView.findViewById(R.id.user_card_bg_cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the mark on the pending pick; setcheckedResId then redraws the mark and
                // header color from the stored account color, discarding the preview.
                setCheckedStateForView(mCheckedId, false);
                //保留以前的选择
                setcheckedResId();

                mCardColorView.setVisibility(View.GONE);
                mViewSelectBtn.setVisibility(View.VISIBLE);
            }
        });

        //save 按钮（在名片 边框及背景 中）
        save_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCardColorView.setVisibility(View.GONE);
                mViewSelectBtn.setVisibility(View.VISIBLE);

                // Runs off the UI thread. mColorResId takes the pick before the upload, so it
                // holds the new color whether or not the upload succeeds. The uploaded value is
                // the 1-based position from colorIdParseIndex; a color not in BG_COLOR_RES_ID
                // gives -1 and nothing is sent.
                ThreadPool.runOnPool(() -> {
                        mColorResId = mSelectedId;
                        if(colorIdParseIndex(mColorResId) >= 0){
                            boolean res = UserProfileManager.getInstance().uploadUserAttributes(
                                    colorIdParseIndex(mColorResId));
                            if(res){
                                VTAccountManager.getInstance().setAvatarBackgroundColor(mColorResId);
                                // UI updates are posted back through save_tv because this callback
                                // runs on a pool thread.
                                save_tv.post(() -> {
                                    ToastUtils.showToast(getActivity(), R.string.user_card_bg_change_success);
                                    //save按钮不可点
                                    save_tv.setEnabled(false);
                                    save_tv.setTextColor(getResources().getColor(R.color.text_gray_5));
                                });

                            } else {
                                save_tv.post(() -> ToastUtils.showToast(getActivity(), R.string.user_card_bg_change_fail));
                            }
                        }
                });
            }
        });

        //更换头像，切换颜色按钮进入（在个人详情页中）
        mViewSelectBtn = (RelativeLayout) v.findViewById(R.id.view_select_layout);
        mViewSelectBtn.setVisibility(View.VISIBLE);

        //改变头像 按钮
        mViewSelectBtn.findViewById(R.id.change_avatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeAvatarDialog();//弹出改变头像的选择选项
            }
        });


        //切换背景字体或边框颜色
        mViewSelectBtn.findViewById(R.id.change_color_border).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Save starts disabled because no new color has been picked yet; the color button
                // case in onClick enables it.
                save_tv.setEnabled(false);
                save_tv.setTextColor(getResources().getColor(R.color.text_gray_5));

                mViewSelectBtn.setVisibility(View.GONE);
                mCardColorView.setVisibility(View.VISIBLE);
            }
        });

        // avatar and mContactImageView are the same view, found by the same id, and both point at
        // onClick.
        avatar = v.findViewById(R.id.csvc_avatar);
        avatar.setOnClickListener(this);

        mContactImageView = (ImageView) v.findViewById(R.id.csvc_avatar);
        mContactImageView.setOnClickListener(this);
        setAvatar();

        mBackgroundIv = (ImageView) v.findViewById(R.id.title_bar_back_view_ll);

        //颜色选择按钮
        mButtonView = (RelativeLayout) v.findViewById(R.id.user_color_select_layout);

        //初始化颜色选择按钮的点击事件
        setcheckedResId();
        v.findViewById(R.id.csvc_vuid_text).setOnClickListener(this);
        TextView phoneNumber = (TextView) v.findViewById(R.id.csvc_vuid_text);
        // The raw account number is normalized first, then formatted for display.
        phoneNumber.setText(VTPhoneNumUtils.formatPhoneNum(VTPhoneNumUtils.normalizePhoneNumber(VTAccountManager.getInstance().getPhoneNumber())));

        //DEBUG 渠道长按号码显示 Vuid
        if(ReleaseChannelUtils.getReleaseChannel().equals("DEBUG")){
            phoneNumber.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ToastUtils.showToast(GlobalData.app(), "您的Vuid:" + VTAccountManager.getInstance().getVoipId());
                    return true;
                }
            });
        }
        return v;
    }

    /**
     * 抽取每种颜色资源背景值对应的index
     * @param ColorResId
     * @return
     */
    public int colorIdParseIndex(int ColorResId){

        // The counter is bumped before the comparison, so the result is 1-based: a match on the
        // first entry returns 1 and on the third returns 3; no match returns -1.
        int size = 0;
        for(int index: Constants.BG_COLOR_RES_ID){
            size++;
            if(ColorResId == index){
                return size;
            }
        }
        return -1;
    }

    //获得当前的颜色

    private void setcheckedResId() {
        // Tags each button with its color id so onClick can read the color from the tapped view.
        // Cancel runs this again, which re-sets the same listeners and tags.
        for (int i = 0; i < USER_COLOR_SELECT_BTN.length; i++) {
            mButtonView.findViewById(USER_COLOR_SELECT_BTN[i]).setOnClickListener(this);
            mButtonView.findViewById(USER_COLOR_SELECT_BTN[i]).setTag(Constants.BG_COLOR_RES_ID[i]);
        }
        // Random index into USER_COLOR_SELECT_BTN, used only when no color is stored;
        // Constants.MAX_BG_COLOR_NUM must not exceed that array's five entries.
        int num = new Random().nextInt(Constants.MAX_BG_COLOR_NUM);
        mColorResId = VTAccountManager.getInstance().getUserCardColorResId();
        // Zero or negative means no stored color: a random button is chosen and its color adopted
        // as the own color.
        if (mColorResId <= 0) {
            mCheckedId = USER_COLOR_SELECT_BTN[num];
            mColorResId = (Integer) mButtonView.findViewById(mCheckedId).getTag();
            //设置为本色
            setBackgroundColorResId(mColorResId);
            ((ImageView) mButtonView.findViewById(mCheckedId)).setImageResource(R.drawable.check_on);

        } else {
            setBackgroundColorResId(mColorResId);
            int size = 0;
            // Checks the button whose color matches the stored one; if none matches, mCheckedId
            // keeps its previous value and no mark is drawn.
            for (int index : Constants.BG_COLOR_RES_ID) {
                if (mColorResId == index) {
                    ((ImageView) mButtonView.findViewById(USER_COLOR_SELECT_BTN[size])).setImageResource(R.drawable.check_on);
                    mCheckedId = USER_COLOR_SELECT_BTN[size];
                }
                size++;
            }
        }
        // The pending pick starts equal to the committed color, so Save stays disabled until a
        // different color is tapped.
        mSelectedId = mColorResId;
    }

    private void setBackgroundColorResId(int colorResId) {
        // Expects the header view's background to be a GradientDrawable; only its fill color
        // changes, so its shape is kept.
        GradientDrawable colorDrawable = (GradientDrawable) mBackgroundIv.getBackground();
        colorDrawable.setColor(getResources().getColor(colorResId));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //点击头像查看大图
            case R.id.csvc_avatar:
                // Opens the full-size avatar viewer; the adapter carries the current avatar URL,
                // and the custom key computer lets the viewer find the rounded avatar in memory
                // cache.
                String avatarUrl = VTAccountManager.getInstance().getAvatarUrl();
                UserProfileImageViewDataAdapter adapter = new UserProfileImageViewDataAdapter(avatarUrl);
                adapter.setMemCacheKeyComputer(new UserProfileMemKeyComputer());
                Intent intent = new Intent(getActivity(), UserProfileImageActivity.class);
                intent.putExtra("ext_data_adapter", adapter);
                intent.putExtra("ext_doodle", false);
                getActivity().startActivity(intent);
                break;
            case R.id.csvc_vuid_text:
                // Clicks 1 to 5 raise the count from 0 to 5; the sixth resets it to 0 and, on
                // daily or debug builds only, calls bindIcon with blank arguments.
                if (onClickCount < 5) {
                    ++onClickCount;
                } else {
                    onClickCount = 0;
                    if (Constants.isDailyBuild || Constants.isDebugBuild) {
                        ToastUtils.showToast(getActivity(), "开启测试者模式，您的头像将被换成空头像");
                        UserLoginManager.bindIcon("", "", "");
                    }
                }
                break;
            default:
                break;
            case R.id.user_line_green_select_btn:
            case R.id.user_line_blue_select_btn:
            case R.id.user_line_red_select_btn:
            case R.id.user_line_orange_select_btn:
            case R.id.user_line_purple_select_btn:
                // The tag holds the color resource id set in setcheckedResId; the color is
                // previewed at once but committed only by Save.
                mSelectedId = (Integer) v.getTag();
                setBackgroundColorResId(mSelectedId);
                //设置选中按钮的样式
                onCheckedChanged(v.getId());
                // Save is enabled only when the pick differs from the committed color; tapping
                // back to the current color disables it again.
                if(mSelectedId != mColorResId){
                    save_tv.setEnabled(true);
                    save_tv.setTextColor(getResources().getColor(R.color.text_gray_6));

                } else {
                    save_tv.setEnabled(false);
                    save_tv.setTextColor(getResources().getColor(R.color.text_gray_5));
                }
                break;
        }
    }

    private void onCheckedChanged(int checkedId) {
        // Re-tapping the checked button changes nothing; otherwise the new mark is drawn before
        // the old one is cleared, then the id is updated.
        if (checkedId != mCheckedId) {
            //要选中的对勾
            setCheckedStateForView(checkedId, true);
            //去掉之前的对勾
            setCheckedStateForView(mCheckedId, false);
            //修改mCheckedId
            mCheckedId = checkedId;
        }
    }

    private void setCheckedStateForView(int CheckedId, boolean isChecked) {
        View view = mButtonView.findViewById(CheckedId);
        if (view != null && view instanceof ImageView) {
            // Unchecking sets resource 0, which removes the image; ids that are not found or are
            // not ImageViews are ignored.
            if (isChecked) {
                ((ImageView) view).setImageResource(R.drawable.check_on);
            } else {
                ((ImageView) view).setImageResource(0);
            }
        }
    }

    private void showChangeAvatarDialog() {
        final V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.request_user_action);
        builder.setItems(R.array.pick_picture_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 opens the gallery and item 1 the camera; the choice is kept in
                // recordClickItem for the retry after a crop cancel.
                switch (which) {
                    case 0:
                        recordClickItem = 0;
                        onPickClick();
                        break;
                    case 1:
                        recordClickItem = 1;
                        onTakeClick();
                        break;
                }
            }
        });

        builder.show();
    }

    private void onTakeClick() {
        // Removes any earlier capture at this fixed path before the camera is asked to write there
        // through EXTRA_OUTPUT.
        File tempFile = new File(getTakeImagePath());
        if (tempFile.exists()) {
            tempFile.delete();
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        startActivityForResult(intent, REQUEST_TAKE_IMAGE);
    }

    private void onPickClick() {
        Intent intent = new Intent();
        // Gallery request through ACTION_GET_CONTENT for any image type; the chosen image's URI
        // comes back as the result Intent's data.
        intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * Fixed for each account (MiId), so onActivityResult can rebuild the capture path without
     * storing it.
     */
    public static String getTakeImagePath() {
        return getImageTempPath("avatar_temp_take_" + VTAccountManager.getInstance().getMiId());
    }

    private static String getImageTempPath(String name) {
        // Temp folder under the external storage root, created on first use; every name gets a
        // .jpg suffix.
        File tempPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                "/VoipTalk/images/temp");

        if (!tempPath.exists()) {
            tempPath.mkdirs();
        }

        return new File(tempPath.getAbsolutePath(), name + ".jpg").getAbsolutePath();
    }

    /**
     * Called by EventBus on the main thread for account change events.
     */
    public void onEventMainThread(VtalkEvent.VoipAccountChangeEvent event) {
        // 3：头像变化
        if (event.getEventType() == 3) {
            setAvatar();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checked before RESULT_OK and independent of requestCode; recordClickItem decides which
        // source to reopen.
        if (resultCode == CORPACTIVITY_CODE_CANCEL) {
            switch (recordClickItem) {
                case 0: // 相册点击取消时，需重新进入相册
                    onPickClick();
                    break;
                case 1: // 拍照点击取消时，需重新进入拍照
                    onTakeClick();
                    break;
                default:
                    Log.d(LOG_TAG, "When resultCode is CORPACTIVITY_CODE_CANCEL, recordClickItem meet bug");
                    break;
            }

        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_TAKE_IMAGE) {
                // The camera wrote to the fixed capture path, so the URI is rebuilt from that path
                // rather than read from data.
                Uri uri = Uri.fromFile(new File(getTakeImagePath()));
                startCropActivity(uri, true);
            } else if (requestCode == REQUEST_PICK_IMAGE) {
                Uri uri = data.getData();
                startCropActivity(uri, false);
            } else if (requestCode == REQUEST_CROP_IMAGE) {
                // The cropped image sits at getCropImagePath, the path given to CropActivity as
                // storepath.
                UserLoginManager.startUploadTask(getCropImagePath());
            }
        }
    }

    private void startCropActivity(Uri uri, boolean fromTakePhoto) {
        String fName = uri.getPath();

        // The extension check runs only when a dot follows the first character: "/x/a.PNG" gives
        // ".png" and passes, "/x/a.txt" shows a toast and stops, and a path with no dot skips the
        // check.
        int index = fName.lastIndexOf(".");
        if (index > 0) {
            String fileExt = fName.substring(index, fName.length()).toLowerCase();
            if (!fileIsImage(fileExt)) {
                ToastUtils.showToast(GlobalData.app(), R.string.file_not_image);
                return;
            }
        }

        // Removes an earlier crop result so the file at storepath comes only from this crop.
        File tempFile = new File(getCropImagePath());
        if (tempFile.exists()) {
            tempFile.delete();
        }

        Intent intent = new Intent(getActivity(), CropActivity.class);
        intent.setDataAndType(uri, "image/*");

        intent.putExtra("storepath", tempFile.getAbsolutePath());
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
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

    private void setAvatar() {
        String myAvatar = VTAccountManager.getInstance().getAvatarUrl();
        // A null or empty URL shows the built-in default icon; otherwise the avatar is loaded
        // round, with a loading placeholder.
        if (!TextUtils.isEmpty(myAvatar)) {
            HttpImage hi = new HttpImage(myAvatar);
            hi.filter = new RoundAvatarFilter();
            hi.loadingBitmap = mImageWorker.avatarBmpCache.getCallDefaultLoadingBmp();
            mImageWorker.loadImage(hi, mContactImageView);
        } else {
            mContactImageView.setImageResource(R.drawable.voip_contactlistitem_icon);
        }
    }

    /**
     * Builds the memory cache key the same way setAvatar builds its HttpImage, with the same URL
     * and RoundAvatarFilter, so the viewer and this fragment compute matching keys.
     */
    private static class UserProfileMemKeyComputer extends ImageViewAndDownloadActivity.MemCacheKeyComputer {
        @Override
        public String computeMemCachKey(ImageViewData data) {
            String thumbnailUrl = data.getAttachment().url;
            HttpImage httpImg = new HttpImage(thumbnailUrl);
            httpImg.filter = new RoundAvatarFilter();
            return httpImg.getMemCacheKey();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate so events stop reaching this fragment once it is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

}
