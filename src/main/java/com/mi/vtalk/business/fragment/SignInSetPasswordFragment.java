package com.mi.vtalk.business.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mi.vtalk.business.activity.SignInSetPasswordActivity;
import com.mi.vtalk.business.utils.FragmentNaviUtils;

/**
 * The password step of registration, reached from the verify-code fragment: it hands its
 * arguments ("phone_number", "verify_code") to SignInSetPasswordActivity, which sets the
 * password and signs in, and leaves the back stack.
 */
public class SignInSetPasswordFragment extends VoipBaseFragment {

    private boolean mStarted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!mStarted) {
            mStarted = true;
            Intent intent = new Intent(getActivity(), SignInSetPasswordActivity.class);
            if (getArguments() != null) {
                intent.putExtras(getArguments());
            }
            startActivity(intent);
            FragmentNaviUtils.popFragmentFromStack(getActivity());
        }
    }
}
