/*
 * Builds the discovery tab from a layout with three clickable rows, each given its own click
 * handler, and subscribes the fragment to the default EventBus for as long as it exists.
 * Registration happens when the view is created and is undone in onDestroy, and a voip account
 * change event is received on the main thread.
 */
package com.mi.vtalk.business.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.eventbus.VtalkEvent;

import de.greenrobot.event.EventBus;

public class DiscoveryFragment extends BaseTabHostFragment implements
        View.OnClickListener {

    private View mAddContactLayout;
    private View mTinderLayout;
    private View mMaskLayout;

    private ImageWorker mImageWorker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageWorker = GlobalData.getImageWorker();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {

        View view = inflater.inflate(R.layout.main_discovery_fragment, container, false);

        mAddContactLayout = view.findViewById(R.id.row_add_contact);
        mTinderLayout = view.findViewById(R.id.row_tinder);
        mMaskLayout = view.findViewById(R.id.row_mask);

        mAddContactLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){

            }
        });


        mTinderLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){

            }
        });

        mMaskLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){

            }
        });

        // Registers after the rows are wired; the matching unregister is in onDestroy, so events
        // arrive from view creation until the fragment is destroyed.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * This EventBus library finds handlers by the onEventMainThread name and calls this one on the
     * main thread for each posted VoipAccountChangeEvent.
     */
    public void onEventMainThread(VtalkEvent.VoipAccountChangeEvent voipAccountChangeEvent) {
    }
}
