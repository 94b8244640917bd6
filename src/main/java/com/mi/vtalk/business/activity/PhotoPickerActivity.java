package com.mi.vtalk.business.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.mi.vtalk.business.fragment.FragmentDataListener;
import com.mi.vtalk.business.fragment.PhotoPickerFragment;

import java.util.ArrayList;

/**
 * Picks photos for a screen that asks with startActivityForResult: it shows PhotoPickerFragment
 * with the intent's extras ("max_selected_count", "selected_photo", "gif_size_limit", ...) and
 * answers with the chosen paths under "selected_photo".
 */
public class PhotoPickerActivity extends BaseFragmentActivity implements FragmentDataListener {

    private static final int REQUEST_PICK = 0;

    private PhotoPickerFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        if (args.getStringArrayList("selected_photo") == null) {
            args.putStringArrayList("selected_photo", new ArrayList<String>());
        }
        FragmentManager fm = getSupportFragmentManager();
        mFragment = (PhotoPickerFragment) fm.findFragmentByTag(PhotoPickerFragment.class.getName());
        if (mFragment == null) {
            mFragment = new PhotoPickerFragment();
            mFragment.setArguments(args);
            mFragment.initDataResult(REQUEST_PICK, this);
            fm.beginTransaction().add(android.R.id.content, mFragment, PhotoPickerFragment.class.getName())
                    .addToBackStack(PhotoPickerFragment.class.getName()).commit();
        } else {
            mFragment.initDataResult(REQUEST_PICK, this);
        }
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // the picker closed itself
                if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !isFinishing()) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        if (requestCode != REQUEST_PICK) {
            return;
        }
        Intent result = new Intent();
        if (data != null) {
            result.putExtras(data);
        }
        setResult(resultCode, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        // the picker steps back from an album first; it reports a cancel itself
        if (mFragment != null && mFragment.isAdded() && mFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
