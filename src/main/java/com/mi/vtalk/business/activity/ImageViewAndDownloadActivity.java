package com.mi.vtalk.business.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mi.vtalk.R;
import com.mi.vtalk.business.data.ImageViewData;
import com.mi.vtalk.business.fragment.FragmentListener;
import com.mi.vtalk.business.fragment.ImageViewAndDownloadFragment;

import java.io.Serializable;

/**
 * The picture viewer as a screen of its own: it shows ImageViewAndDownloadFragment over its
 * content, with the intent's extras ("ext_data_adapter" and the others) as the fragment's
 * arguments, and closes when the fragment does.
 */
public class ImageViewAndDownloadActivity extends BaseFragmentActivity {

    /** Computes the memory-cache key under which a picture's thumbnail is cached. */
    public static abstract class MemCacheKeyComputer implements Serializable {
        public abstract String computeMemCachKey(ImageViewData data);
    }

    /** Told when an adapter has loaded its pictures in the background. */
    public interface ImageDatasetChangedListener {
    }

    /** The pictures the viewer pages through. */
    public static abstract class ImageViewDataAdapter implements Serializable {
        private MemCacheKeyComputer mMemCacheKeyComputer;

        public abstract int getCount();

        public abstract ImageViewData getData(int position);

        public abstract int getDefaultSelection();

        public void setMemCacheKeyComputer(MemCacheKeyComputer computer) {
            mMemCacheKeyComputer = computer;
        }

        /** Key of the thumbnail already cached for data, shown while the picture loads. */
        public String getThumbnailMemCacheKey(ImageViewData data) {
            return mMemCacheKeyComputer == null || data == null ? "" : mMemCacheKeyComputer.computeMemCachKey(data);
        }

        public void setImageDatasetChangeListener(ImageDatasetChangedListener listener) {
        }

        /** Whether the pictures still have to be loaded by loadDataAysnc, which tells the
         * listener when they are there. */
        public boolean needAsyncLoading() {
            return false;
        }

        public void loadDataAysnc() {
        }

        public void setCurrentPosition(int position) {
        }
    }

    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCurrentActivityContentView();
        setMode(0);

        // the viewer goes under whatever the screen's own layout shows
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        ViewGroup root = content.getChildCount() > 0 && content.getChildAt(0) instanceof ViewGroup
                ? (ViewGroup) content.getChildAt(0) : content;
        FrameLayout holder = new FrameLayout(this);
        holder.setId(R.id.fragment_container);
        root.addView(holder, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        FragmentManager fm = getSupportFragmentManager();
        mFragment = fm.findFragmentByTag(ImageViewAndDownloadFragment.class.getName());
        if (mFragment == null) {
            mFragment = new ImageViewAndDownloadFragment();
            mFragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            fm.beginTransaction().add(holder.getId(), mFragment, ImageViewAndDownloadFragment.class.getName())
                    .addToBackStack(ImageViewAndDownloadFragment.class.getName()).commit();
        }
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // the viewer closed itself
                if (getSupportFragmentManager().getBackStackEntryCount() == 0 && !isFinishing()) {
                    finish();
                }
            }
        });
    }

    /** Sets the screen's own layout; the viewer is added beneath its content. */
    protected void setCurrentActivityContentView() {
        setContentView(new FrameLayout(this));
    }

    /** Mode 0 shows the picture full screen; 1 brings the status bar back. */
    protected void setMode(int mode) {
        if (mode == 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onBackPressed() {
        if (mFragment instanceof FragmentListener && mFragment.isAdded()
                && ((FragmentListener) mFragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
