/*
 * Shows a full-screen face beauty screen with a camera preview, a title bar that also works as a
 * back button, and one switch that turns the face beauty setting on or off. The preview's camera
 * is opened in onResume and closed in onPause, so it is held only while the fragment is in the
 * foreground. The switch writes the setting to preferences, tells an optional PreferenceListener
 * and records an on or off statistic. Leaving by the arrow, the title or the back key first hides
 * the preview.
 */
package com.mi.vtalk.business.fragment;

import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.BaseActivity;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.view.FaceBeautyPreview;
import com.mi.vtalk.business.view.FloatVideoView;
import com.mi.vtalk.business.view.SwitchButton;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.preference.SettingsPreferenceUtils;

/**
 * Description: 美颜界面
 */
public class FaceBeautyFragment extends BaseTabHostFragment {

    private final String TAG = FaceBeautyFragment.class.getSimpleName();
    private View mBackArrow;
    private TextView mTitle;
    private FaceBeautyPreview mPreview;
    /**
     * Optional callback set by the host; it may be null, so it is checked before each use.
     */
    private PreferenceListener mPreferenceListener;
    /**
     * Title size in pixels, worked out once when the fragment object is built from the current
     * font size setting, and reused for the title and the switch label.
     */
    private float TITLE_TEXT_SIZE = FontSizeUtils.getSize("font_size_level_1", "font_proposal_type_e2", TextSizeUtils.getFontSize());

    public void setPreferenceListener(PreferenceListener l) {
        mPreferenceListener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VoipLog.v(TAG + " onCreate()");
        // Passes false here and true in onDestroy, so the status bar color change lasts only while
        // this screen exists.
        BaseActivity.setStatusColor(getActivity(), false);
    }

    /**
     * Relies on createView having set mPreview; the fragment lifecycle builds the view before
     * onResume, and onPause releases the camera again.
     */
    @Override
    public void onResume() {
        super.onResume();
        VoipLog.v(TAG + " onResume()");
        // 初始化camera
        mPreview.openCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        VoipLog.v(TAG + " onPause()");
        // 释放camera
        mPreview.closeCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BaseActivity.setStatusColor(getActivity(), true);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        VoipLog.v(TAG + " createView()");

        View view = inflater.inflate(R.layout.face_beauty_fragment, container, false);
        view.setOnClickListener(null);
        // Consumes every touch on the root so touches do not fall through to views beneath this
        // full-screen fragment.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mPreview = (FaceBeautyPreview) view.findViewById(R.id.face_beauty_preview);
        mTitle = (TextView) view.findViewById(R.id.title_text);
        mTitle.setText(R.string.camera_beauty);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, TITLE_TEXT_SIZE);
        // From API 19 the title bar's parent is pushed down by the status bar height so it is not
        // drawn under the status bar; the cast expects the bar to sit in a RelativeLayout.
        if (Build.VERSION.SDK_INT >= 19) {
            LinearLayout bar = (LinearLayout)mTitle.getParent();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bar.getLayoutParams();
            lp.topMargin = FloatVideoView.getStatusBarHeight();
            bar.setLayoutParams(lp);
        }
        mBackArrow = view.findViewById(R.id.back_arrow);
        mBackArrow.setOnClickListener(backListener);
        mTitle.setOnClickListener(backListener);
        SwitchButton sb = (SwitchButton) view.findViewById(R.id.face_beauty);
        // Shows the stored state before the listener is attached, so this initial setChecked does
        // not save or count anything.
        sb.setChecked(SettingsPreferenceUtils.getStateFaceBeauty());
        sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves first, so a listener that reads the preference sees the new value.
                SettingsPreferenceUtils.setStateFaceBeauty(isChecked);
                if (mPreferenceListener != null) {
                    mPreferenceListener.onPreferenceChanged();
                }

                // Each toggle is counted twice: once through StatisticUtils and once as a
                // button-times command sent to StatisticsWorker.
                if(isChecked){
                    StatisticUtils.recordCountEvent(null,"s1_btn_BeautyOn");
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes","ac_button_times","s1_btn_BeautyOn",1L);
                } else {
                    StatisticUtils.recordCountEvent(null,"s1_btn_BeautyOff");
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes","ac_button_times","s1_btn_BeautyOff",1L);
                }
            }
        });
        TextView beautyTxt = (TextView) view.findViewById(R.id.face_beauty_txt);
        beautyTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, TITLE_TEXT_SIZE);
        return view;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Shared by the back arrow and the title; hides the preview before popping this fragment off
     * the stack.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mPreview.setVisibility(View.GONE);
            FragmentNaviUtils.popFragmentFromStack(getActivity());
        }
    };

    @Override
    public boolean onBackPressed() {
        // Hides the preview and returns false, leaving the back press to the caller's normal
        // handling.
        mPreview.setVisibility(View.GONE);
        return false;
    }


}
