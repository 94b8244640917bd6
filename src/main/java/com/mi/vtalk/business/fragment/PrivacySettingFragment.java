/*
 * Builds the privacy settings screen and saves each choice the user makes there. configView runs
 * once from onCreateView: it finds each row, applies a row height and text size taken from the
 * user's font-size setting, and wires up the click and switch listeners. Each of the three
 * switches writes its new state through SettingsPreferenceUtils and records an on or off
 * statistics event; the stranger-call switch also calls a static listener. The face-beauty row
 * opens a sub-fragment only when no call is active. Its on/off label is refreshed in onResume and
 * by a callback from that sub-fragment, and both depend on configView having set faceBeautyStatus.
 */
package com.mi.vtalk.business.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.SwitchButton;
import com.mi.vtalk.business.view.VoipTitleBar;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.preference.SettingsPreferenceUtils;

/**
 * 隐私设置
 */

public class PrivacySettingFragment extends VoipBaseFragment {
    private String TAG = "PrivacySettingFragment";
    private VoipTitleBar titleBar;
    private LinearLayout saveImageAutoLayout;
    private TextView saveImageAutoText;
    private View rejectedCallsBtn;
    private LinearLayout strangerCallToggleLayout;
    private TextView strangerCallToggleText;
    private LinearLayout flowReminderLayout;
    private TextView flowReminderText;
    private TextView rejectCallText;
    private TextView faceBeautyText, faceBeautyStatus;
    private View faceBeautyBtn;

    /**
     * Computed once when the instance is created, from the font-size setting at that moment. It is
     * used as a size in raw pixels (COMPLEX_UNIT_PX), so a later change to the setting only shows
     * up in a new instance of this fragment.
     */
    private float TEXT_SIZE_B1 = FontSizeUtils.getSize("font_size_level_1",
            "font_proposal_type_d1", TextSizeUtils.getFontSize());
    /**
     * Row height in pixels, shared by all five rows. Each row casts it to int, so a value such as
     * 143.7 becomes a height of 143 px.
     */
    private float LIST_ITEM_HEIGHT_B1 = FontSizeUtils.getSize("list_height",
            "font_proposal_type_d1", TextSizeUtils.getFontSize());

    /**
     * Static, so one listener is shared by every instance and stays after a fragment is destroyed.
     * While it is null, toggling the stranger-call switch notifies no one.
     */
    private static PreferenceListener mStrangerChangeListener;

    /**
     * Replaces any earlier listener. Passing null stops the notifications.
     */
    public static void setStrangerChangeListener(PreferenceListener listener) {
        mStrangerChangeListener = listener;
    }

    /**
     * Reads the stored face-beauty flag and shows the matching on or off string. It is called on
     * every resume and again whenever FaceBeautyFragment reports a change.
     */
    private void updateStatus() {
        faceBeautyStatus.setText(SettingsPreferenceUtils.getStateFaceBeauty() ? GlobalData.app().getString(R.string.setting_item_on) : GlobalData.app().getString(R.string.setting_item_off));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the label when the user comes back to this screen, so a change made in
        // FaceBeautyFragment is shown.
        updateStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When there is no container, nothing is inflated and configView does not run, so every
        // view field stays null.
        if (container == null) {
            return null;
        }
        View rootView = inflater.inflate(R.layout.fragment_permacy_settings, container, false);
        blockEvent(rootView);
        configView(rootView);
        return rootView;
    }

    private void configView(View rootView) {
        titleBar = (VoipTitleBar) rootView.findViewById(R.id.privacy_settings_title_bar);
        titleBar.setTitle(R.string.action_menu_privacy);
        titleBar.setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops this fragment first, then turns off the back button and hides the keyboard.
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                titleBar.setEnableBackButton(false);
                hideSoftKeyboard();
            }
        });

        saveImageAutoLayout = (LinearLayout) rootView.findViewById(R.id.auto_save_layout);
        // The cast requires the row's parent to be a LinearLayout; with any other parent type this
        // line throws ClassCastException. The same cast-and-resize pattern is repeated for the
        // other rows below.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) saveImageAutoLayout.getLayoutParams();
        params.height = (int) LIST_ITEM_HEIGHT_B1;
        saveImageAutoLayout.setLayoutParams(params);

        saveImageAutoText = (TextView) rootView.findViewById(R.id.download_images_auto);
        saveImageAutoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1);
        rejectedCallsBtn = rootView.findViewById(R.id.view_privacy_settings_rejected_calls_btn);
        rejectedCallsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quick repeated taps are filtered out, so one tap adds only one
                // InterceptListFragment.
                if (!CommonUtils.isFastDoubleClick()) {
                    FragmentNaviUtils.addFragment(getActivity(), R.id.fragment_container,
                                InterceptListFragment.class, null, true, true, true);
                }
            }
        });

        params = (LinearLayout.LayoutParams) rejectedCallsBtn.getLayoutParams();
        params.height = (int) LIST_ITEM_HEIGHT_B1;
        rejectedCallsBtn.setLayoutParams(params);

        rejectCallText = (TextView) rootView.findViewById(R.id.view_rejected_calls_text);
        rejectCallText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1);

        strangerCallToggleLayout = (LinearLayout) rootView.findViewById(R.id.reject_stranger_toggle_layout);
        params = (LinearLayout.LayoutParams) strangerCallToggleLayout.getLayoutParams();
        params.height = (int) LIST_ITEM_HEIGHT_B1;
        strangerCallToggleLayout.setLayoutParams(params);

        strangerCallToggleText = (TextView) rootView.findViewById(R.id.reject_stranger_text);
        strangerCallToggleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1);

        flowReminderLayout = (LinearLayout) rootView.findViewById(R.id.flow_reminder_layout);
        params = (LinearLayout.LayoutParams) flowReminderLayout.getLayoutParams();
        params.height = (int) LIST_ITEM_HEIGHT_B1;
        flowReminderLayout.setLayoutParams(params);

        flowReminderText = (TextView) rootView.findViewById(R.id.flow_reminder_text);
        flowReminderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1);

        faceBeautyBtn = rootView.findViewById(R.id.view_set_item_face_beauty);
        faceBeautyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.isFastDoubleClick()) {
                    // While a call is active, the user only sees a toast and no navigation
                    // happens.
                    if (!CallStateManager.getsInstance().isIdle()) {
                        ToastUtils.showToast(getActivity(), R.string.cant_set_in_call);
                    } else {
                        // addFragment returns the fragment it added, cast here to
                        // FaceBeautyFragment so that a listener can be attached.
                        FaceBeautyFragment fragment = (FaceBeautyFragment) FragmentNaviUtils.addFragment(getActivity(), R.id.fragment_container,
                                FaceBeautyFragment.class, null, true, true, true);
                        fragment.setPreferenceListener(new PreferenceListener() {
                            @Override
                            public boolean onPreferenceChanged() {
                                // Redraws the label with the newly stored state and returns true
                                // to the caller.
                                updateStatus();
                                return true;
                            }
                        });
                    }
                }
            }
        });

        params = (LinearLayout.LayoutParams) faceBeautyBtn.getLayoutParams();
        params.height = (int) LIST_ITEM_HEIGHT_B1;
        faceBeautyBtn.setLayoutParams(params);

        faceBeautyText = (TextView) rootView.findViewById(R.id.privacy_face_beauty_set_text);
        faceBeautyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1);

        SwitchButton strangerCallToggle = (SwitchButton) rootView.findViewById(R.id.reject_stranger_toggle_btn);
        // The initial state is loaded before the listener is attached. Loading the saved
        // preference therefore does not write it back, notify mStrangerChangeListener or record a
        // statistics event.
        strangerCallToggle.setChecked(SettingsPreferenceUtils.getStateStrangerCall());
        strangerCallToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is saved before the listener is called, so the listener reads the
                // new value.
                SettingsPreferenceUtils.setStateStrangerCall(isChecked);
                if (mStrangerChangeListener != null) {
                    mStrangerChangeListener.onPreferenceChanged();
                }
                // Each change is counted twice under the same key: once as a local count event and
                // once as a command that adds 1 to ac_button_times.
                if (isChecked) {
                    StatisticUtils.recordCountEvent(null, "s1_btn_FilterOn");
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                            "s1_btn_FilterOn", 1);
                } else {
                    StatisticUtils.recordCountEvent(null, "s1_btn_FilterOff");
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                            "s1_btn_FilterOff", 1);
                }
            }
        });

        SwitchButton downloadImagesAutoToggle = (SwitchButton) rootView.findViewById(
                R.id.download_images_auto_toggle_btn);

        // As with the stranger switch, the stored state is applied before the listener exists, so
        // no event is recorded on load.
        downloadImagesAutoToggle.setChecked(SettingsPreferenceUtils.getStateAutoSaveImage());
        downloadImagesAutoToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                SettingsPreferenceUtils.setStateAutoSaveImage(isChecked);
                if (isChecked) {
                    StatisticUtils.recordCountEvent(null, "s1_btn_SavePicOn");
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", "s1_btn_SavePicOn", 1);
                } else {
                    StatisticUtils.recordCountEvent(null, "s1_btn_SavePicOff");
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", "s1_btn_SavePicOff", 1);
                }
            }
        });

        SwitchButton callOverFlowToggle = (SwitchButton) rootView.findViewById(R.id.flow_reminder_toggle_btn);
        // Same order as the other switches: the state is loaded first, then each later change is
        // saved and counted as DataOn or DataOff.
        callOverFlowToggle.setChecked(SettingsPreferenceUtils.getStateMobileCall());
        callOverFlowToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsPreferenceUtils.setStateMobileCall(isChecked);
                if (isChecked) {
                    StatisticUtils.recordCountEvent(null, "s1_btn_DataOn");
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                            "s1_btn_DataOn", 1);
                } else {
                    StatisticUtils.recordCountEvent(null, "s1_btn_DataOff");
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                            "s1_btn_DataOff", 1);
                }
            }
        });

        faceBeautyStatus = (TextView) rootView.findViewById(R.id.privacy_face_beauty_status_text);
        faceBeautyStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1);

        TextView commonSettingTV = (TextView) rootView.findViewById(R.id.text_download_images_auto);
        TextView privacySettingTv = (TextView) rootView.findViewById(R.id.text_privacy_content);

        // These two section labels use a fixed dimen that goes the opposite way to the font
        // setting. fontSizeBig gets smallest_text_size, fontSizeMiddle gets smaller_text_size and
        // fontSizeStandard gets small_text_size. For any other value, both labels keep the size
        // set in the layout.
        switch(TextSizeUtils.getFontSize()){
            case TextSizeUtils.fontSizeBig:
                commonSettingTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                        R.dimen.smallest_text_size));
                privacySettingTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                        R.dimen.smallest_text_size));
                break;
            case TextSizeUtils.fontSizeMiddle:
                commonSettingTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                        R.dimen.smaller_text_size));
                privacySettingTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                        R.dimen.smaller_text_size));
                break;
            case TextSizeUtils.fontSizeStandard:
                commonSettingTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                        R.dimen.small_text_size));
                privacySettingTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                        R.dimen.small_text_size));
                break;
        }
    }
}
