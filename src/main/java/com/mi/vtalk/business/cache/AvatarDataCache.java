package com.mi.vtalk.business.cache;

import android.text.TextUtils;

import com.mi.vtalk.business.database.AvatarDataDao;
import com.mi.vtalk.business.database.pojo.AvatarData;
import com.mi.vtalk.business.utils.MD5;
import com.mi.vtalk.eventbus.VtalkEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Avatar URL by voip id, for group avatars and in-call views. A change posts
 * AvatarDataCacheChangeEvent with the voip ids whose URL changed.
 */
public class AvatarDataCache {

    private static AvatarDataCache sInstance = new AvatarDataCache();

    private final ConcurrentHashMap<Long, String> mUrls = new ConcurrentHashMap<Long, String>();

    private final ConcurrentHashMap<String, String> mMd5s = new ConcurrentHashMap<String, String>();

    public static AvatarDataCache getInstance() {
        return sInstance;
    }

    private AvatarDataCache() {
    }

    void loadAll() {
        onAvatarDataUpdated(AvatarDataDao.getInstance().getAllAvatarData());
    }

    /** "" when the voip id has no avatar. */
    public String getAvatarUrlByVoipId(long vuid) {
        String url = mUrls.get(vuid);
        return url != null ? url : "";
    }

    /** The hex MD5 of the URL, "" for an empty one; used in image cache keys. */
    public String getUrlMd5(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String md5 = mMd5s.get(url);
        if (md5 == null) {
            md5 = MD5.MD5_32(url);
            mMd5s.put(url, md5);
        }
        return md5;
    }

    public void onAvatarDataUpdated(List<AvatarData> dataList) {
        ArrayList<Long> changed = new ArrayList<Long>();
        if (dataList != null) {
            for (AvatarData data : dataList) {
                String url = data.getUrl() != null ? data.getUrl() : "";
                String old = mUrls.put(data.getVuid(), url);
                if (!url.equals(old)) {
                    changed.add(data.getVuid());
                }
            }
        }
        if (!changed.isEmpty()) {
            EventBus.getDefault().post(new VtalkEvent.AvatarDataCacheChangeEvent(changed));
        }
    }
}
