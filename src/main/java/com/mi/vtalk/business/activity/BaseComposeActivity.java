/*
 * Abstract base for compose screens that keeps one static map of image dimensions in pixels,
 * shared by all instances. The map is filled once from dimension resources through the application
 * context. The min and max sizes come from one of three resource sets, chosen by the display's
 * pixel width. Subclasses implement the text-watch, click and download-progress callbacks.
 */
package com.mi.vtalk.business.activity;

import android.content.Context;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.utils.HttpUtils;

import java.util.HashMap;

/**
 * 包含图片的界面都要继承的基类，需要对图片的高宽感行初始化
 */
public abstract class BaseComposeActivity extends BaseActivity implements TextWatcher, View
        .OnClickListener, HttpUtils.OnDownloadProgress {

    /**
     * 存放当前分辨率下图片使用的尺寸
     */
    private static final HashMap<String, Integer> sImageSizeMap = new HashMap<String, Integer>();

    /**
     * map size为0的话，初始化map
     * @return
     */
    public static HashMap<String, Integer> getImageSizeMap() {
        // Fills the map on first use. initImageSizeMap also checks for an empty map, so calling it
        // again does not reload the values.
        if (0 == sImageSizeMap.size()) {
            initImageSizeMap();
        }
        return sImageSizeMap;
    }

    /**
     * 图片在不同分辨率下需要的高宽
     */
    public static void initImageSizeMap() {
        if (0 == sImageSizeMap.size()) {
            sImageSizeMap.put("image_default_width", GlobalData.app().getResources()
                    .getDimensionPixelSize(R.dimen.image_default_width));
            sImageSizeMap.put("image_default_height", GlobalData.app().getResources()
                    .getDimensionPixelSize(R.dimen.image_default_height));
            sImageSizeMap.put("image_default_gif_width", GlobalData.app().getResources()
                    .getDimensionPixelSize(R.dimen.image_default_gif_width));
            sImageSizeMap.put("image_default_gif_height", GlobalData.app().getResources()
                    .getDimensionPixelSize(R.dimen.image_default_gif_height));

            //根据屏幕分辨率决定
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) GlobalData.app().getSystemService(Context
                    .WINDOW_SERVICE);
            // Uses the default display's metrics rather than GlobalData.screenWidth to decide
            // which size set applies.
            wm.getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;

            // A width of 1080 or more uses the base dimensions, 720 to 1079 uses the _720 set, and
            // anything narrower, such as 540 or 480, uses the _540 set.
            if (screenWidth >= 1080) {
                sImageSizeMap.put("image_min_size", GlobalData.app().getResources()
                        .getDimensionPixelSize(R.dimen.image_min_size));
                sImageSizeMap.put("image_max_size", GlobalData.app().getResources()
                        .getDimensionPixelSize(R.dimen.image_max_size));
            } else if (screenWidth >= 720) {
                sImageSizeMap.put("image_min_size", GlobalData.app().getResources()
                        .getDimensionPixelSize(R.dimen.image_min_size_720));
                sImageSizeMap.put("image_max_size", GlobalData.app().getResources()
                        .getDimensionPixelSize(R.dimen.image_max_size_720));
            } else {
                sImageSizeMap.put("image_min_size", GlobalData.app().getResources()
                        .getDimensionPixelSize(R.dimen.image_min_size_540));
                sImageSizeMap.put("image_max_size", GlobalData.app().getResources()
                        .getDimensionPixelSize(R.dimen.image_max_size_540));
            }
        }
    }
}
