/*
 * Loads a user's avatar as a bitmap and caches it in memory and on disk under one key built from
 * the user's id, initial, avatar URL and filter. getBitmap first tries the disk cache file. Next
 * it downloads the 320 thumbnail of the avatar URL through HttpImage, using the same filter. If
 * that fails, it falls back to a generated picture showing the last character of the name on a
 * color picked from the user id. loadInUiThread is the synchronous path, used by preLoadCheck when
 * doLoadInUiThread is set.
 */
package com.mi.vtalk.business.view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.ImageCache;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.utils.AvatarUtils;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.Constants;
import com.mi.vtalk.business.utils.ImageLoader;
import com.mi.vtalk.business.utils.ImageUtils;
import com.mi.vtalk.log.VoipLog;

import java.io.File;

public class UserAvatarImage extends BaseImage {
    public BitmapFilter filter = null;
    public Bitmap loadingBitmap;
    private HttpImage.DownloadCompletedListener listener;
    protected User user = null;

    public UserAvatarImage(User user) {
        this.user = user;
    }

    public void setDownloadCompletedListener(HttpImage.DownloadCompletedListener l) {
        listener = l;
    }

    @Override
    public Bitmap getHttpBitmap(ImageCache imageCache) {
        // The HTTP path reuses the full sequence of disk lookup, download and fallback.
        return getBitmap(imageCache);
    }

    @Override
    public String getMemCacheKey() {
        return getCacheKey();
    }

    @Override
    public String getDiskCacheKey() {
        return getCacheKey();
    }

    /**
     * The same string serves as both the memory key and the disk key. A change of name, avatar URL
     * or filter gives a new key. The display name is used when the name is empty, and a null user
     * gives an empty key.
     */
    private String getCacheKey() {
        return user == null ? "" :
            user.getVoipID() + "_" +
            CommonUtils.getLastCharOfName(
                            !TextUtils.isEmpty(user.getName()) ?
                                    user.getName() :
                                    user.getDisplayName()) +
                "_" +
                user.getAvatarUrl() +
                " " + (filter == null ? "" : filter.getId());
    }

    @Override
    public Uri getImageUri() {
        return null;
    }

    @Override
    public Bitmap getLoadingBitmap() {
        return loadingBitmap;
    }

    @Override
    public int getAsyncLoadLevel() {
        return 0;
    }

    @Override
    public boolean needGetFromHttp() {
        return super.needGetFromHttp();
    }

    @Override
    public Bitmap getBitmap(ImageCache imageCache) {
        Bitmap targetBmp = null;
        if (user == null) {
            return targetBmp;
        }
        int tk = VoipLog.ps("GroupAvatarImage getBitmap");
        try {
            String filePath = null;
            // A missing cache or cache file skips straight to the download.
            if (imageCache != null && imageCache.getDiskLruCache() != null) {
                filePath = imageCache.getDiskLruCache().getCacheFilePath(getDiskCacheKey());
            }
            if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                targetBmp = ImageLoader.getBitmap(filePath, 40000);
                if (targetBmp != null) {
                    // A disk hit is copied into the memory cache and returned without any network
                    // access.
                    imageCache.addBitmapToMemCache(getMemCacheKey(), targetBmp);
                    return targetBmp;
                }
            }

            String avatarUrl = user.getAvatarUrl();
            // Requests the 320 thumbnail variant, with the original URL passed alongside, and
            // gives the inner image this image's filter.
            HttpImage shi = new HttpImage(AvatarUtils.getAvatarThumbnailUrl_320(avatarUrl), avatarUrl);
            shi.filter = this.filter;
            shi.getFromHttp = true;
            targetBmp = shi.getBitmap(imageCache);
            if (targetBmp == null) {
                // A failed download still yields a picture: the generated default.
                targetBmp = createDefaultBitmap(user);
            }
            if (targetBmp != null) {
                // Downloaded and generated bitmaps are both stored as lossless PNG, so the next
                // call is served from the disk file.
                imageCache.addBitmapToDiskCache(getDiskCacheKey(), targetBmp, Bitmap.CompressFormat.PNG, 100);
                imageCache.addBitmapToMemCache(getMemCacheKey(), targetBmp);
            }
            VoipLog.pe(tk);
        } catch (OutOfMemoryError e) {
            VoipLog.v("Get user avatar image oom");
        }
        return targetBmp;
    }

    private static Bitmap createDefaultBitmap(User user) {
        if (null == user) {
            return null;
        }
        long vuid = user.getVoipID();
        String txt = CommonUtils.getLastCharOfName(
                !TextUtils.isEmpty(user.getName()) ?
                        user.getName()
                        : user.getDisplayName());
        int bgColorRes =0;
        // Positive ids map to a palette color by remainder; for example, with 5 colors, id 12 uses
        // index 2. Zero or negative ids get the stranger color.
        if(vuid >0){
             bgColorRes = Constants.BG_COLOR_RES_ID[(int) (vuid % Constants.MAX_BG_COLOR_NUM)];
        }else {
            bgColorRes = Constants.STRANGER_BG_COLOR;
        }

        int bgColor = GlobalData.app().getResources().getColor(bgColorRes);
        return ImageUtils.defaultUserBitmap(txt, bgColor);
    }

    /**
     * Applies the same color rule for callers that hold only a text and an int id.
     */
    public static Bitmap createDefaultBitmap(String txt, int vuid) {

        int bgColorRes = 0;
        if(vuid >0){
             bgColorRes = Constants.BG_COLOR_RES_ID[vuid % Constants.MAX_BG_COLOR_NUM];

        }else {
             bgColorRes = Constants.STRANGER_BG_COLOR;
        }
        int bgColor = GlobalData.app().getResources().getColor(bgColorRes);
        return ImageUtils.defaultUserBitmap(txt,bgColor);

    }

    public boolean loadInUiThread(ImageCache cache, ImageView iv) {
        Bitmap bmp = cache.getBitmapFromMemCache(getMemCacheKey());
        // 内存缓存没有时再从磁盘缓存读取
        if(bmp == null) {
            String file = cache.getDiskLruCache().getCacheFilePath(getDiskCacheKey());
            if(!TextUtils.isEmpty(file) && new File(file).exists()) {
                bmp = ImageLoader.getBitmap(file, 102400);
            }
            // Bitmaps of 4096 or more on either side are neither cached nor shown.
            if(bmp != null && bmp.getWidth() < 4096 && bmp.getHeight() < 4096){
                cache.addBitmapToMemCache(getMemCacheKey(), bmp);
            }
        }

        if(bmp != null && bmp.getWidth() < 4096 && bmp.getHeight() < 4096){
            iv.setImageBitmap(bmp);
            processImageView(iv, bmp);
        }

        // Returns true whenever a bitmap was found, even one too large to show.
        return bmp != null;
    }

    @Override
    public void processImageView(ImageView imageView, Bitmap bm) {
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(bm);

        if (listener != null) {
            listener.onComplete(imageView, bm);
        }
    }

    @Override
    public boolean preLoadCheck(ImageCache cache, ImageView iv) {
        // Without doLoadInUiThread, nothing is loaded here and false is returned.
        if(doLoadInUiThread) {
            return loadInUiThread(cache, iv);
        } else {
            return false;
        }
    }
}
