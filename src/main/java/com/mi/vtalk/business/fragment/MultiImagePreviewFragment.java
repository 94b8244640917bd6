/*
 * Bridges a fragment to the full-screen image preview activity. The first onActivityCreated starts
 * the activity with the fragment's arguments as extras. When the result comes back, the fragment
 * pops itself and reports a result bundle to the listener set by initDataResult. The bundle always
 * holds an image list.
 */
package com.mi.vtalk.business.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mi.vtalk.business.activity.MultiImagePreviewActivity;
import com.mi.vtalk.business.utils.FragmentNaviUtils;

import java.util.ArrayList;

/**
 * The photo picker's full-screen preview, reached from a fragment: it opens
 * MultiImagePreviewActivity with its arguments and hands the activity's answer
 * ("result_image_list", "result_is_high_quality") to its data listener, then closes.
 */
public class MultiImagePreviewFragment extends VoipBaseFragment {

    private static final int REQUEST_PREVIEW = 1;

    /**
     * Set through initDataResult before the fragment is shown; the request code is handed back
     * unchanged with the result.
     */
    private FragmentDataListener mDataListener;
    private int mRequestCode;
    /**
     * Ensures a repeated onActivityCreated on the same instance does not open the preview a second
     * time.
     */
    private boolean mStarted = false;

    public void initDataResult(int requestCode, FragmentDataListener dataListener) {
        mRequestCode = requestCode;
        mDataListener = dataListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view; the fragment only relays the activity result.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!mStarted) {
            mStarted = true;
            Intent intent = new Intent(getActivity(), MultiImagePreviewActivity.class);
            if (getArguments() != null) {
                intent.putExtras(getArguments());
            }
            startActivityForResult(intent, REQUEST_PREVIEW);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored.
        if (requestCode != REQUEST_PREVIEW) {
            return;
        }
        // A missing intent or missing extras become an empty bundle, so the fallback below always
        // has something to fill.
        Bundle result = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
        // Without an answer, the listener gets the list from "extra_chosed_list" and the quality
        // flag from the arguments, or an empty list and false when there are no arguments.
        if (!result.containsKey("result_image_list")) {
            // the preview closed without an answer: the selection stays as it was
            ArrayList<String> chosen = getArguments() != null
                    ? getArguments().getStringArrayList("extra_chosed_list") : null;
            result.putStringArrayList("result_image_list", chosen != null ? chosen : new ArrayList<String>());
            result.putBoolean("result_is_high_quality", getArguments() != null
                    && getArguments().getBoolean("result_is_high_quality", false));
        }
        // Pops the fragment before notifying, so the listener works on the screen below.
        FragmentNaviUtils.popFragmentFromStack(getActivity());
        if (mDataListener != null) {
            // Any result code other than RESULT_OK, such as a custom 2, is reported as
            // RESULT_CANCELED.
            mDataListener.onFragmentResult(mRequestCode,
                    resultCode == Activity.RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        }
    }
}
