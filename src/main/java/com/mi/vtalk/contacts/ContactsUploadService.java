/*
 * Syncs the phone book with the server on the IntentService worker thread. onHandleIntent reads a
 * first-upload flag and a long value, times upload and records the duration. upload may first
 * clear the server's contacts, then loads existing user-table state into three maps and compares
 * each phone contact against them. Additions and changes go out in batches of 500 with operation
 * 1, changed user rows are written back in one bulk insert, and abandoned numbers are sent for
 * deletion. Contacts deleted on the phone follow as operation 2, and the static running flag is
 * cleared only in onDestroy.
 */
package com.mi.vtalk.contacts;

import android.app.IntentService;
import android.content.Intent;
import android.util.Pair;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.vtalk.business.data.UserContactInfo;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 *
 * 通讯录Service类
 */
public class ContactsUploadService extends IntentService {
    private static final String TAG = ContactsUploadService.class.getSimpleName();

    /**
     * 上传是否正在进行的标志<br/>
     * @attention 只能用于同一个进程的Service或Activity，<br/>
     *        如果多个进程共享，则以通讯录上传Service所在的进程为准
     */
    private static boolean sIsRunning = false;

    public ContactsUploadService() {
        // The worker thread is named after the class's simple name.
        super(TAG);
    }

    /**
     * 上传是否正在进行的标志
     * @attention 只能用于同一个进程的Service或Activity，<br/>
     *        如果多个进程共享，则以通讯录上传Service所在的进程为准
     */
    public static boolean isRunning() {
        return sIsRunning;
    }

    /**
     * 执行通讯录上传，并统计耗时
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // With a null intent nothing runs and the running flag is left unchanged.
        if (intent != null) {
            // The flag is set for each intent but reset only in onDestroy, so it stays true across
            // queued intents until the service stops.
            sIsRunning = true;
            VoipLog.v(TAG + " is running");
            final boolean isFirstUpload = intent.getBooleanExtra("extra_is_first_upload", false);
            // A missing extra defaults to 0, and the value is passed unchanged to every upload
            // request.
            final long uploadContactWL = intent.getLongExtra("extra_upload_contact_wl", 0);
            long startTime = System.currentTimeMillis();
            upload(isFirstUpload, uploadContactWL);
            // The duration is recorded even when upload returns early after a failed clear.
            StatisticUtils.getInstance().addTime("process.upload.contacts",
                    "upload_contact", System.currentTimeMillis() - startTime);
        }
    }

    /**
     * 对上传状态进行重置
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        sIsRunning = false;
        // Requests a garbage collection once the maps and lists of the finished run are
        // unreachable.
        Runtime.getRuntime().gc();
        VoipLog.v(TAG + " is destroyed");
    }

    /**
     * 真正的上传过程
     */
    private void upload(boolean isFirstUpload, long uploadContactWL) {
        // The code returned here is handed to VoipLog.pe on each of the three exit paths of
        // upload.
        int code = VoipLog.ps(TAG + " start upload contacts ");
        //第一次上传需要先删除云端旧的通讯录
        if (isFirstUpload) {
            int retryTimes = 0;
            // Allows up to four attempts, because retryTimes counts only null responses and the
            // loop runs while it is 0 to 3. For example, four null responses raise it to 4, the
            // loop ends and the check below aborts the upload.
            while (retryTimes <= 3) {
                PacketData packetData = ContactsManager.getInstance()
                        .sendClearAllContactsRequestSync(5000);
                if (packetData == null) {
                    retryTimes++;
                    VoipLog.v(TAG + " sendClearAllContactsRequestSync timeout"
                            + ", try again. retryTimes=" + retryTimes);
                } else {
                    // Any non-null response ends the loop. Success breaks out with retryTimes at
                    // most 3. Failure abandons the whole upload, so nothing is sent and the
                    // first-upload flag stays set for the next run.
                    boolean bRet = ContactsManager.getInstance().parseClearAllContactsResponse(packetData);
                    if (bRet) {
                        break;
                    } else {
                        VoipLog.v(TAG + " sendClearAllContactsRequestSync resultCode is not 200");
                        VoipLog.pe(code);
                        return;
                    }
                }
            }
            // This is reached only with retryTimes at 4, which means every attempt returned null.
            if (retryTimes > 3) {
                VoipLog.v(TAG + " sendClearAllContactsRequestSync timeout, retryTimes exceed 3");
                VoipLog.pe(code);
                return;
            }
        }

        /**
         * phoneNumber2LocalContactIdMap:{phoneNumber->localContactId}
         * localContactId2UserTableListMap:{localContactId->List<localContactId,name>}
         * localContactId2ContactVersionMap:{localContactId->VersionCode}
         *
         */
        HashMap<String, Long> phoneNumber2LocalContactIdMap =
                new HashMap<String, Long>();
        HashMap<Long, ArrayList<User>> localContactId2UserTableListMap =
                new HashMap<Long, ArrayList<User>>();
        HashMap<Long, Integer> localContactId2ContactVersionMap =
                new HashMap<Long, Integer>();
        // The DAO fills all three maps in place. The maps are only read afterwards, while the User
        // objects inside them are modified and collected for the bulk insert.
        UserDao.getInstance().getExistedContactUsersInfo(phoneNumber2LocalContactIdMap,
                localContactId2UserTableListMap, localContactId2ContactVersionMap);

        /**
         * 修改过的需要update到user表中
         */
        ArrayList<User> changedUserList = new ArrayList<User>();
        /**
         * 已被弃用的号码，需要通知云端删除
         */
        ArrayList<String> needDeletedPhoneNumberList =
                new ArrayList<String>();

        // pair.first is processed as additions and changes, and pair.second as contacts deleted on
        // the phone. Either half may be null or empty, and its section is then skipped.
        Pair<ArrayList<UserContactInfo>, ArrayList<UserContactInfo>> pair =
                ContactsManager.getInstance().getPhoneContacts(getBaseContext());
        ArrayList<UserContactInfo> phoneList = pair.first;
        //先处理add类型的
        if (phoneList != null && !phoneList.isEmpty()) {
            VoipLog.v(TAG, " upload phone contacts (add) start ");
            VoipLog.v(TAG, " phone contacts size = " + phoneList.size());

            /**
             * rawId2PhoneNumberSet使用set来去重
             */
            HashMap<Long, HashSet<String>> rawId2PhoneNumberSet =
                    new HashMap<Long, HashSet<String>>();
            // Groups the current phone book's numbers by rawId before the main loop, so later
            // checks can tell whether an old rawId or a stored number still exists on the phone.
            for (UserContactInfo ct : phoneList) {
                HashSet<String> phoneNumberSet = rawId2PhoneNumberSet.get(ct.getLocalContactId());
                if (phoneNumberSet == null) {
                    phoneNumberSet = new HashSet<String>();
                    rawId2PhoneNumberSet.put(ct.getLocalContactId(), phoneNumberSet);
                }
                phoneNumberSet.add(ct.getPhoneNumber());
            }

            ArrayList<UserContactInfo> uploadChangedList
                    = new ArrayList<UserContactInfo>();
            Long localContactId;
            for (UserContactInfo ct : phoneList) {
                localContactId = phoneNumber2LocalContactIdMap.get(ct.getPhoneNumber());
                // A number missing from the user table is queued at once. Its localContactId stays
                // null, so only the version check below can still mark it changed.
                if (localContactId == null) {
                    //此电话本对应的手机号在user表中找不到，直接对这个电话号码增量上传
                    uploadChangedList.add(ct);
                }
                boolean isChanged = false;
                if (localContactId != null) {
                    // The number is known but sits under a different rawId than the one stored in
                    // the user table.
                    if (ct.getLocalContactId() != localContactId) {
                        /**
                         * 电话号码没发生变化。
                         * 可能1、原来rawId为0，导致新增了
                         *     2、原来rawId不0，同步后发生了变化
                         */
                        if (localContactId == 0) {//原来rawId为0，导致新增了
                            // A stored rawId of 0 forces the changed branch for this contact.
                            isChanged = true;
                        } else if (rawId2PhoneNumberSet.get(localContactId) == null
                                || rawId2PhoneNumberSet.get(localContactId).size() == 0) {
                            //同步后发生了变化
                            VoipLog.d(TAG, "old rawId = " + localContactId + ", new rawId = "
                                    + ct.getLocalContactId());

                            // The old rawId has no numbers on the phone any more. Every stored row
                            // under it whose number is contained in the phone number moves to the
                            // new rawId and name, and is queued both for upload and for the bulk
                            // insert. For example, a stored "12345" matches the phone's
                            // "+8612345".
                            for (User u : localContactId2UserTableListMap.get(localContactId)) {
                                if (ct.getPhoneNumber().contains(u.getPhoneNumber())) {
                                    u.setLocalContactId(ct.getLocalContactId());
                                    u.setName(ct.getName());
                                    uploadChangedList.add(ct);
                                    changedUserList.add(u);
                                }
                            }
                        }
                    }
                }
                // The version is looked up by the phone's rawId. A higher phone version marks a
                // change, and a missing entry leaves the flag as it was.
                Integer version = localContactId2ContactVersionMap.get(ct.getLocalContactId());
                if (version != null) {
                    if (ct.getLocalContactVersion() > version) {
                        isChanged = true;
                    }
                }
                if (isChanged) {
                    /**
                     * 遍历user表中该rawId对应的记录，<br/>
                     * 号码一致的更新本地信息，名字变化时放入uploadChangedList等待上传<br/>
                     * 号码已不在电话本中的标记为删除<br/>
                     */
                    VoipLog.v(TAG, "isChanged");
                    // userList is null when the user table holds no rows for this rawId, and then
                    // nothing is updated.
                    ArrayList<User> userList =
                            localContactId2UserTableListMap.get(ct.getLocalContactId());
                    if (userList !=  null) {
                        for (User u : userList) {
                            VoipLog.v(TAG, "traverse userTable List");
                            if (ct.getLocalContactId() == u.getLocalContactId()) {
                                //匹配rawId
                                if (ct.getPhoneNumber().equals(u.getPhoneNumber())) {
                                    // 如果电话本号码和数据库中的号码一致，则本地更新必要的字段信息，名字变化时才上传云端。
                                    VoipLog.v(TAG, " contact changed, phoneNumber not change. ph="
                                            + ct.getPhoneNumber()
                                            + ", company=" + ct.getCompany()
                                            + ", name=" + ct.getName()
                                            + ", version=" + ct.getLocalContactVersion()
                                            + ", phType=" + ct.getPhoneNumberType());
                                    // Only a name change queues an upload. Company, version and
                                    // number type are updated only locally, but the row is still
                                    // added for the rewrite.
                                    if(!ct.getName().equals(u.getName())) {
                                        uploadChangedList.add(ct);
                                        VoipLog.v(TAG, " contact changed, phoneNumber not change,name changed."
                                                + "before change name=" + u.getName() + ",after name=" + ct.getName());
                                    }
                                    u.setName(ct.getName());
                                    u.setCompany(ct.getCompany());
                                    u.setLocalContactVersion(ct.getLocalContactVersion());
                                    u.setPhoneNumberType(ct.getPhoneNumberType());
                                    changedUserList.add(u);
                                } else {//原来rawId相同，但是电话号码不同步，这种情况一般不应该发生，但是要容错处理
                                    // A stored number that is no longer in the phone book's set
                                    // for its rawId becomes a bare number entry with rawId 0 and
                                    // version 0. It is queued both for server deletion and for the
                                    // local rewrite.
                                    if (!rawId2PhoneNumberSet.get(u.getLocalContactId()).contains(u.getPhoneNumber())) {
                                        VoipLog.v(TAG, " contact changed, ph=" + u.getPhoneNumber()
                                                + " has been abondoned, rawId=" + u.getLocalContactId());
                                        u.setName(u.getPhoneNumber());
                                        u.setLocalContactId(0);
                                        u.setCompany(null);
                                        u.setLocalContactVersion(0);
                                        u.setType(0);
                                        needDeletedPhoneNumberList.add(u.getPhoneNumber());
                                        changedUserList.add(u);
                                    }
                                }
                            } else {
                                //user表中出现localContactId==0的情况，更新这条记录
                                if (u.getLocalContactId() == 0 && ct.getPhoneNumber().equals(u.getPhoneNumber())) {
                                    VoipLog.v(TAG, "user表中出现localContactId==0的情况，更新这条记录，ph=" + u.getPhoneNumber());
                                    if(!ct.getName().equals(u.getName())) {
                                        uploadChangedList.add(ct);
                                        VoipLog.v(TAG, " name changed."
                                                + "before change name=" + u.getName() + ",after name=" + ct.getName());
                                    }
                                    u.setName(ct.getName());
                                    u.setCompany(ct.getCompany());
                                    u.setLocalContactId(ct.getLocalContactId());
                                    u.setLocalContactVersion(ct.getLocalContactVersion());
                                    u.setPhoneNumberType(ct.getPhoneNumberType());
                                    changedUserList.add(u);
                                }
                            }
                        }
                    }
                }

                // Each batch is sent when the list reaches 500, and a fresh list is started. For
                // example, 1,203 queued contacts go out as 500 and 500, then 203 after the loop.
                if (uploadChangedList.size() == 500) {
                    ContactsManager.getInstance().sendUploadContactsRequestAsync(
                            uploadChangedList, uploadContactWL, 1);
                    uploadChangedList = new ArrayList<UserContactInfo>();
                }
            }
            //如果上传列表里有未满500条的，再上传一次
            if (!uploadChangedList.isEmpty()) {
                ContactsManager.getInstance().sendUploadContactsRequestAsync(
                        uploadChangedList, uploadContactWL, 1);
            }
            VoipLog.v(TAG, " upload phone contacts (add) end ");
        }
        //把修改或者删除的记录插入user表中
        UserDao.getInstance().bulkInsert(changedUserList);
        // The bulk insert above runs even with an empty list. Abandoned numbers are sent as a
        // single unbatched request with the "d" marker, and the request's returned id is then
        // posted in an event.
        if (!needDeletedPhoneNumberList.isEmpty()) {
            // 提交到服务器进行删除delete操作
            long id = ContactsManager.getInstance().sendUploadContactsRequestAsync(
                    needDeletedPhoneNumberList, "d", uploadContactWL);
            // The event carries the returned request id, a null second argument and 2.
            EventBus.getDefault().post(new VtalkEvent.UploadContactSendEvent(id,
                    null, 2));
        }

        // Contacts deleted on the phone are batched by 500, like the adds, but tracked as operation 2.
        phoneList = pair.second;
        //再处理delete类型的
        if (phoneList != null && !phoneList.isEmpty()) {
            VoipLog.v(TAG, " upload phone contacts (delete) start ");
            ArrayList<UserContactInfo> uploadChangedList
                    = new ArrayList<UserContactInfo>();
            for (UserContactInfo ct : phoneList) {
                VoipLog.v(TAG, "delete phone contact= " + ct.toString());
                uploadChangedList.add(ct);
                if (uploadChangedList.size() == 500) {
                    // 提交到服务器进行删除delete操作
                    ContactsManager.getInstance().sendUploadContactsRequestAsync(
                            uploadChangedList, uploadContactWL, 2);
                    uploadChangedList = new ArrayList<UserContactInfo>();
                }
            }
            if (!uploadChangedList.isEmpty()) {
                ContactsManager.getInstance().sendUploadContactsRequestAsync(
                        uploadChangedList, uploadContactWL, 2);
            }
            VoipLog.v(TAG, " upload phone contacts (delete) end ");
        }

        // The first-upload flag is cleared only on a run that was not aborted. Early returns leave
        // it set, so the next run clears the server again.
        if (isFirstUpload) {
            ContactsManager.getInstance().setIsFirstUploadFalse();
        }
        // The upload time is recorded on every run that reaches the end, even when nothing was
        // sent.
        ContactsManager.getInstance().recordUploadTime();
        VoipLog.pe(code);
    }
}
