/*
 * Builds avatar URLs from an account id and avatar key, derives a 320-pixel variant by adding a
 * query parameter, and loads the current account's avatar into an ImageView. The loading goes
 * through ImageWorker, a named image cache, and a round or rectangular filter.
 */
package com.mi.vtalk.business.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import com.mi.vtalk.business.cache.AvatarBmpCache;
import com.mi.vtalk.business.manager.ImageCacheManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.view.HttpImage;
import com.mi.vtalk.business.view.ImageWorker;

/**
 * Avatar URLs: the file of an avatar bound by key, its 320-pixel variant, and loading the own
 * account's avatar into a view.
 */
public class AvatarUtils {

    /** E.g. vuid 144, key 1443084605, type "jpg" give http://voip.example/files/144_1443084605.jpg */
    public static String genAvatarUrl(long vuid, long avatarKey, String avatarType) {
        // A missing type defaults to jpg.
        String type = TextUtils.isEmpty(avatarType) ? "jpg" : avatarType;
        return "http://voip.example/files/" + vuid + "_" + avatarKey + "." + type;
    }

    /** The avatar at 320 pixels; "" for no avatar. */
    public static String getAvatarThumbnailUrl_320(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // The width parameter is joined with "?" or, when a query already exists, with "&"; e.g.
        // ".../a.jpg" becomes ".../a.jpg?w=320" and ".../a.jpg?v=2" becomes ".../a.jpg?v=2&w=320".
        return url + (url.contains("?") ? "&" : "?") + "w=320";
    }

    /** Shows the own account's avatar in iv, round when isRound, the default one meanwhile. */
    public static void downloadXiaoAccountAvatar(ImageView iv, boolean isRound) {
        if (iv == null) {
            return;
        }
        String url = VTAccountManager.getInstance().getAvatarUrl();
        // With no avatar url, the default image is set and nothing is loaded.
        if (TextUtils.isEmpty(url)) {
            iv.setImageBitmap(AvatarBmpCache.getInstance().getDefaultLoadingBmp());
            return;
        }
        ImageWorker worker = new ImageWorker(iv.getContext());
        // A new worker is built per call but shares the cache named "common_image_cache_2".
        worker.setImageCache(ImageCacheManager.get(iv.getContext(), "common_image_cache_2"));
        // The 320-pixel url is loaded, and the full url goes to HttpImage as its second argument.
        HttpImage image = new HttpImage(getAvatarThumbnailUrl_320(url), url);
        image.filter = isRound ? new RoundAvatarFilter() : new RectAvatarFilter();
        image.loadingBitmap = AvatarBmpCache.getInstance().getDefaultLoadingBmp();
        worker.loadImage(image, iv);
    }
}
