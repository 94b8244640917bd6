package com.mi.vtalk.business.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;

/**
 * The default avatar bitmaps shown while an avatar loads or when there is none, decoded once.
 */
public class AvatarBmpCache {

    private static AvatarBmpCache sInstance = new AvatarBmpCache();

    private Bitmap mDefaultBmp;

    public static AvatarBmpCache getInstance() {
        return sInstance;
    }

    public AvatarBmpCache() {
    }

    private synchronized Bitmap getDefaultBmp() {
        if (mDefaultBmp == null) {
            mDefaultBmp = BitmapFactory.decodeResource(GlobalData.app().getResources(),
                    R.drawable.default_avatar);
        }
        return mDefaultBmp;
    }

    public Bitmap getDefaultLoadingBmp() {
        return getDefaultBmp();
    }

    public Bitmap getCallDefaultLoadingBmp() {
        return getDefaultBmp();
    }

    public Bitmap getGroupDefaultLoadingBmp() {
        return getDefaultBmp();
    }

    /** The default avatar; a tile of a group avatar when isSmall. */
    public Bitmap getDefaultBoyBmp(boolean isSmall) {
        return getDefaultBmp();
    }
}
