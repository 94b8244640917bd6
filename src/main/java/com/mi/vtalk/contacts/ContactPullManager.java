/*
 * Schedules a contact pull on the handler that ContactsManager provides. pullDelay removes any
 * pending run of the shared Runnable before posting it again, so repeated calls collapse into one
 * pull after the latest delay. The Runnable asks for new friends and profile updates only after
 * contacts have been uploaded, and records the pull time only then.
 */
package com.mi.vtalk.contacts;

import com.mi.vtalk.log.VoipLog;

/**
 * 通讯录拉取管理类
 *
 * @package com.mi.vtalk.contacts
 */
public class ContactPullManager {
    private static final String TAG = ContactPullManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ContactPullManager sInstance = new ContactPullManager();

    /**
     * 是否在前台
     */
    private boolean mIsForeground = true;

    /**
     * 上次拉取时间
     */
    private long mLastPullTime;

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ContactsManager.getInstance().isFirstUpload()) {  //如果上传过通讯录才做拉取
                ContactsManager.getInstance().sendGetNewFriendsReqAsync();
                ContactsManager.getInstance().sendUpdateUserProfileReqAsync();
                mLastPullTime = System.currentTimeMillis();
            }
        }
    };

    public static ContactPullManager getInstance() {
        return sInstance;
    }

    private ContactPullManager() {

    }

    public void pull() {
        VoipLog.v(TAG + " pull() ");
        pullDelay(0);
    }

    public void pullDelay(long delayTime) {
        VoipLog.v(TAG + " pullDelay(), delayTime=" + delayTime);
        ContactsManager.getInstance().getHandler().removeCallbacks(mRunnable);
        ContactsManager.getInstance().getHandler().postDelayed(mRunnable, delayTime);
    }
}
