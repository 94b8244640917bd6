/*
 * Builds the settings tab: it shows the user's avatar and formatted phone number, sizes rows and
 * labels from the current font-size setting, and sends taps to the profile image viewer,
 * sub-fragments, a version check or a log-off confirmation. createView wires the views and
 * registers with EventBus, and onDestroyView unregisters, so the account-change handler only runs
 * while the view hierarchy exists. setAvatar is shared by createView and that handler, and relies
 * on mImageWorker being set in onCreate before either runs. Log-off goes through a dialog that
 * clears local account state, then posts a UserLogOffEvent for other components to react to.
 */
package com.mi.vtalk.business.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.ImageViewAndDownloadActivity;
import com.mi.vtalk.business.activity.UserProfileImageActivity;
import com.mi.vtalk.business.adapter.UserProfileImageViewDataAdapter;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.data.ImageViewData;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.event.UserLogOffEvent;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.task.VersionCheckTask;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.Constants;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.NotificationUtils;
import com.mi.vtalk.business.utils.ReleaseChannelUtils;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.business.utils.RoundAvatarWithPaddingFilter;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.view.HttpImage;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.UserAvatarImage;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;
import com.mi.vtalk.preference.BlackListPreference;

import de.greenrobot.event.EventBus;

public class SettingFragment extends BaseTabHostFragment implements View.OnClickListener, View.OnLongClickListener {

    private TextView settingsText;
    private TextView mSetIp;
    private TextView mGetIp;

    private TextView mAboutText;
    private View mUpdate;
    private TextView mUpdateText;
    private View mFeedback;
    private TextView mFeedbackText;


    private ImageView mContactImageView;
    private TextView mPhoneNumber;
    private TextView mExit;

    private View settingsLayout;
    private View mAbout;
    private ViewGroup mConnectionModeArea;

    /**
     * Evaluated once, when the fragment instance is constructed, from the font-size level at that
     * moment, so a later font change only shows in a new instance; callers apply it with
     * COMPLEX_UNIT_PX, so it is treated as pixels.
     */
    private float TEXT_SIZE_D1 = FontSizeUtils.getSize("font_size_level_1", "font_proposal_type_d1",
			TextSizeUtils.getFontSize());

	/**
	 * Row height in pixels, shared by the update, feedback, settings and about rows; the int cast
	 * truncates, so a value of 143.7 becomes 143.
	 */
	private float LIST_ITEM_HEIGHT_D1 = FontSizeUtils.getSize("list_height",
			"font_proposal_type_d1", TextSizeUtils.getFontSize());

    private ImageWorker mImageWorker;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shared image worker kept for setAvatar, which uses both its loader and its avatar bitmap
		// cache.
		mImageWorker = GlobalData.getImageWorker();
	}

	@Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        final View rootView = inflater.inflate(R.layout.setting_fragment, container, false);
        mContactImageView = (ImageView)rootView.findViewById(R.id.my_avatar);

		mConnectionModeArea = (ViewGroup)rootView.findViewById(R.id.connection_mode);
		mSetIp = (TextView)rootView.findViewById(R.id.settings_set_ip);
		mSetIp.setOnClickListener(this);

		mGetIp = (TextView)rootView.findViewById(R.id.settings_get_ip);
		mGetIp.setOnClickListener(this);

        // The set-IP and get-IP entries are only kept on the "forserver" release channel;
        // everywhere else they are GONE, so they take no space in the layout.
        if(!"forserver".equals(ReleaseChannelUtils.getReleaseChannel())) {
            mSetIp .setVisibility(View.GONE);
            mGetIp.setVisibility(View.GONE);
        }

		mContactImageView.setOnClickListener(this);
        // Must come after mContactImageView is found, because setAvatar loads straight into that
        // view.
        setAvatar(VTAccountManager.getInstance().getMyInfoAsUser());

        mPhoneNumber = (TextView)rootView.findViewById(R.id.my_phone);
        mPhoneNumber.setText(VTPhoneNumUtils.formatPhoneNum(VTAccountManager.getInstance().getPhoneNumber()));
        mPhoneNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_D1);

        // The connection-mode row is only made visible and clickable when the manual-channel flag
        // is on; otherwise it keeps whatever visibility the layout gives it.
        if (Constants.isManualChannel) {
            mConnectionModeArea.setVisibility(View.VISIBLE);
            mConnectionModeArea.setOnClickListener(this);
        }

        mUpdate = rootView.findViewById(R.id.update);
        mUpdate.setOnClickListener(this);

        // The cast requires the row's parent to be a LinearLayout, or it throws
        // ClassCastException; setting the params back afterwards makes the new height take effect
        // on the next layout pass.
        LinearLayout.LayoutParams mUpdateParams = (LinearLayout.LayoutParams) mUpdate.getLayoutParams();
        mUpdateParams.height = (int) LIST_ITEM_HEIGHT_D1;
        mUpdate.setLayoutParams(mUpdateParams);

        mUpdateText = (TextView) rootView.findViewById(R.id.update_text);
        mUpdateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_D1);

        mFeedback = rootView.findViewById(R.id.feedback);
        mFeedback.setOnClickListener(this);

        LinearLayout.LayoutParams mFeedbackParams = (LinearLayout.LayoutParams) mFeedback.getLayoutParams();
        mFeedbackParams.height = (int) LIST_ITEM_HEIGHT_D1;
        mFeedback.setLayoutParams(mFeedbackParams);

        mFeedbackText = (TextView) rootView.findViewById(R.id.feedback_text);
        mFeedbackText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_D1);

        settingsLayout = rootView.findViewById(R.id.settings);
        settingsLayout.setOnClickListener(this);
        LinearLayout.LayoutParams mSettingsParams = (LinearLayout.LayoutParams) settingsLayout
                .getLayoutParams();
        mSettingsParams.height = (int) LIST_ITEM_HEIGHT_D1;
        settingsLayout.setLayoutParams(mSettingsParams);

        settingsText = (TextView)rootView.findViewById(R.id.settings_text);
        settingsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_D1);

        mAbout = rootView.findViewById(R.id.about);
        mAbout.setOnClickListener(this);

        LinearLayout.LayoutParams mAboutParams = (LinearLayout.LayoutParams) mAbout.getLayoutParams();
        mAboutParams.height = (int) LIST_ITEM_HEIGHT_D1;
        mAbout.setLayoutParams(mAboutParams);

        mAboutText = (TextView) rootView.findViewById(R.id.about_text);
        mAboutText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_D1);

        mExit = (TextView)rootView.findViewById(R.id.exit);
        LinearLayout.LayoutParams mExitParams = (LinearLayout.LayoutParams) mExit.getLayoutParams();

        // The exit button gets its own height per font-size level instead of LIST_ITEM_HEIGHT_D1;
        // if the level matches none of the three cases, the height from the XML stays.
        switch (TextSizeUtils.getFontSize()) {
            case TextSizeUtils.fontSizeBig:
                mExitParams.height = (int) getResources().getDimension(R.dimen.N1e);
                break;
            case TextSizeUtils.fontSizeMiddle:
                mExitParams.height = (int) getResources().getDimension(R.dimen.D1e);
                break;
            case TextSizeUtils.fontSizeStandard:
                mExitParams.height = (int) getResources().getDimension(R.dimen.S1e);
                break;
        }
        mExit.setLayoutParams(mExitParams);

        mExit.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_D1);
        mExit.setOnClickListener(this);


        // Paired with the unregister in onDestroyView, so each created view hierarchy registers
        // exactly once and receives onEventMainThread.
        EventBus.getDefault().register(this);

        return rootView;
    }



    @Override
    public void onClick(View v) {
        // fast double click protection
        if (CommonUtils.isFastDoubleClick()) {
            return;
        }

        switch(v.getId()) {
            case R.id.my_avatar:
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.M1_BTN_SHOW_MYIMG, 1L);
                // The adapter carries the current avatar URL; the custom key computer lets the
                // viewer look the image up in the memory cache under a key built with the
                // round-avatar filter.
                UserProfileImageViewDataAdapter viewDataAdapter = new UserProfileImageViewDataAdapter(VTAccountManager.getInstance().getAvatarUrl());
                viewDataAdapter.setMemCacheKeyComputer(new UserProfileMemKeyComputer());
                Intent i = new Intent(getActivity(), UserProfileImageActivity.class);
                i.putExtra("ext_data_adapter", viewDataAdapter);
                i.putExtra("ext_doodle", false);
                getActivity().startActivity(i);
                break;

            case R.id.settings:
                // Each row opens its screen as a fragment added into the main container of the
                // hosting activity.
                FragmentNaviUtils.addFragment(getActivity(), R.id.main_fragment_container, PrivacySettingFragment.class, null, true, true, true);
                break;

            case R.id.feedback:
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.M1_BTN_FEEDBACK, 1L);
                FragmentNaviUtils.addFragment(getActivity(), R.id.main_fragment_container, FeedBackInputFragment.class, null, true, true, true);
                break;

            case R.id.about:
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", "action_button_version_times", 1L);
                FragmentNaviUtils.addFragment(getActivity(), R.id.main_fragment_container, AboutFragment.class, null, true, true, true);
                break;

            case R.id.update:
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.M1_BTN_UPDATE, 1L);
                // A new task object is made on every tap and started with execute().
                VersionCheckTask versionCheckTask = new VersionCheckTask(getActivity(), true);
                versionCheckTask.execute();
                break;

            case R.id.connection_mode:
                FragmentNaviUtils.addFragment(getActivity(), R.id.main_fragment_container, ConnectionModeSettingFragment.class, null, true, true, true);
                break;

            case R.id.exit:
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.M1_BTN_EXIT, 1L);
                showExitDialog();
                break;

			default:
				break;
        }
	}

    /**
     * Builds the memory-cache key the way an HttpImage for the attachment URL with a
     * RoundAvatarFilter would, so the viewer's lookup depends on both the URL and that filter.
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
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only events whose type is 3 refresh the avatar; all other types are ignored. The latest
     * avatar URL is copied from the account manager onto the user object before loading. The
     * main-thread variant is needed because setAvatar touches views.
     */
    public void onEventMainThread(final VtalkEvent.VoipAccountChangeEvent event) {
        if (event.getEventType() == 3) {
            User user = VTAccountManager.getInstance().getMyInfoAsUser();
            user.setAvatarUrl(VTAccountManager.getInstance().getAvatarUrl());
            setAvatar(user);
        }
    }

    /**
     * Returns true only for the my_account view, so long presses on any other view are reported as
     * unhandled and fall through to default handling.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean handled = false;

        if (v.getId() == R.id.my_account) {
            V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
            // The title joins fixed text with the current VoIP id; the positive button has a null
            // listener, so pressing it just closes the dialog.
            builder.setTitle("我的视频电话帐号" + VTAccountManager.getInstance().getVoipId());
            builder.setPositiveButton("确定", null);
            V6AlertDialog dialog = builder.create();
            dialog.show();
            handled = true;
        }

        return handled;
    }

    /**
     * Cancel has a null listener and only closes the dialog. On confirm, local state is cleared in
     * order: the blacklist, then the account, which is then recorded, then the link client logs
     * off and notifications are removed. The log-off event is posted last, so its subscribers see
     * the state already cleared.
     */
    private void showExitDialog() {
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.exit_confirm);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                VoipLog.v("VoipLogOff", "logoff: user pressed log off button start logoff");
                // 清空黑名单
                BlackListPreference.clearBlackList();
                VTAccountManager.getInstance().clearAccount();
				VTAccountManager.getInstance().recordMyAccount();
                MiLinkClientAdapter.getsInstance().logoff();
                NotificationUtils.removeAllNotification(GlobalData.app());

                VoipLog.v("VoipLogOff","logoff success");
                EventBus.getDefault().post(new UserLogOffEvent("User pressed log off button", true));
            }
        });
        builder.setNegativeButton(R.string.CANCEL, null);

        V6AlertDialog dialog = builder.create();
        dialog.show();
    }

	@Override
	public void onResume() {
		super.onResume();
		// Counts one view of this screen each time the fragment resumes.
		StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.M1_VIEW, 1L);
	}

    /**
     * The avatar is drawn round with a padding of 3, sized to the settings_list_big_avatar
     * dimension in pixels, on a white background. The worker's default loading bitmap is the
     * placeholder shown until loadImage fills mContactImageView.
     */
    private void setAvatar(User user) {
        UserAvatarImage userAvatarImage = new UserAvatarImage(user);
        userAvatarImage.filter = new RoundAvatarWithPaddingFilter(3,
                getResources().getDimensionPixelSize(R.dimen.settings_list_big_avatar), getResources().getColor(R.color.white));
        userAvatarImage.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
        mImageWorker.loadImage(userAvatarImage, mContactImageView);
    }
}
