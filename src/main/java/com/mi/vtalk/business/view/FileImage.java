/*
 * Describes an image stored in a local file for the image cache framework. getBitmap decodes the
 * file, limited by a pixel budget when a size is given, and can pass the result through a
 * BitmapFilter. Memory cache keys keep filter and size variants apart, while the disk key is the
 * path alone. There is no network source, and a listener is told the size of the loaded bitmap.
 */
package com.mi.vtalk.business.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.ImageCache;
import com.mi.vtalk.business.utils.BitmapReader;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.ImageLoader;

public class FileImage extends BaseImage {

    public String filePath;
    public BitmapFilter filter = null;
    public Bitmap loadingBitmap = null;
    public Bitmap.Config config;
    public int width = DisplayUtils.dip2px(80);
    public int height = DisplayUtils.dip2px(80);
    private LoadImageSuccessListener  loadListener;

    public FileImage(String file) {
        this(file, 0, 0);
    }

    /**
     * Passing 0 for either dimension makes getBitmap decode without a pixel budget.
     */
    public FileImage(String file, int w, int h) {
        this(file, w, h, null);
    }


    public FileImage(String file, int w, int h, Bitmap.Config bc) {
        filePath = file;
        width = w;
        height = h;
        config = bc;
    }

    public void setLoadImageListener(LoadImageSuccessListener listener){
        loadListener = listener;
    }
    @Override
    public Bitmap getBitmap(ImageCache cache) {
        Bitmap b = null;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = config;

        if (width > 0 && height > 0) {

            // The budget is a pixel count, not dimensions: 160x160 gives 25600.
            int max = width * height;
            b = ImageLoader.getBitmap(filePath, max, opts);

        } else {
            b = BitmapReader.decodeBmpFromFile(filePath, opts);
        }

        if (b != null && filter != null) {
            b = filter.filter(b, GlobalData.app());
        }

        return b;
    }


    public String getMemCacheKey() {
        StringBuilder bitartKey = new StringBuilder();

        // Example: path a.jpg with no filter at 0x0 gives a.jpg-0X0. A filter id goes before the
        // dash, so filtered and plain copies are cached apart.
        bitartKey.append(filePath)
                .append(filter != null ? filter.getId() : "")
                .append("-")
                .append(width).append("X").append(height);

        return bitartKey.toString();
    }

    @Override
    public String getDiskCacheKey() {
        return filePath;
    }

    @Override
    public Bitmap getHttpBitmap(ImageCache cache) {

        return null;
    }


    public Bitmap getLoadingBitmap() {
        return loadingBitmap;
    }

    public void processImageView(ImageView iv, Bitmap bm) {
        if(loadListener != null) {
            // Also called with a null bitmap, in which case the listener receives 0 by 0.
            if(bm != null) {
                loadListener.successLoadImage(bm.getWidth(), bm.getHeight());
            }else{
                loadListener.successLoadImage(0,0);
            }
        }
    }

    @Override
    public int getAsyncLoadLevel() {
        return 0;
    }


    @Override
    public Uri getImageUri() {
        // A null or empty path gives no Uri; otherwise the path is prefixed with the file scheme.
        return !TextUtils.isEmpty(filePath) ? Uri.parse("file://" + filePath) : null;
    }
}
