/*
 * Keeps the phone's address book in step with the VoIP server's contact relations. It reads system
 * contacts into add and delete lists, sends upload, new-friend and profile requests over MiLink,
 * and applies the replies to the local user store. Incoming packets and local triggers become
 * numbered messages on one ContactsProcessor thread, which parses each reply and updates UserDao.
 * Upload requests that carry contact lists are remembered by request id until their reply arrives
 * or their timeout fires, so the reply can be tied back to the contacts sent. Two watermarks in
 * private preferences, whose setters only ever raise them, decide whether a push alert triggers a
 * new request.
 */
package com.mi.vtalk.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Pair;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.data.UserContactInfo;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.PermissionManager;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.common.CustomHandlerThread;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;
import com.mi.vtalk.milinkclient.VoipMnsPacketDispatcher;
import com.mi.vtalk.preference.VoipPreferenceUtils;
import com.mi.vtalk.proto.UploadContactsProto;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the dispatcher's handler contract: isAcceptPacket selects the relation and user
 * commands, and processPacketData queues them for the worker thread.
 */
public class ContactsManager implements VoipMnsPacketDispatcher.PacketDataHandler {
	private static final String TAG = "ContactsManager";
	/**
	 * Created eagerly when the class loads, so the constructor's preference, content observer and
	 * EventBus setup run then and need GlobalData.app() to be ready.
	 */
	private static ContactsManager sInstance = new ContactsManager();
	
	public static ContactsManager getInstance() {
		return sInstance;
	}
	/**
	 * Runs on the global UI handler. Each notification calls checkNeedUpload, whose
	 * cancel-then-post of message 1 folds a burst of changes into one pending upload check.
	 */
	private ContentObserver mContactsChangeObserver = new ContentObserver(GlobalData.globalUIHandler) {
		@Override
        public void onChange(boolean selfChange) {
            VoipLog.v("ContactsManager 系统联系人有变化");
            checkNeedUpload();
        }};
    /**
     * Column order matters: getPhoneContacts reads index 0 as name, 1 as number, 2 as raw contact
     * id and 3 as phone type.
     */
    private static final String[] PHONES_PROJECTION = new String[] { 
        Phone.DISPLAY_NAME,
        Phone.NUMBER,
        Phone.RAW_CONTACT_ID,
        Phone.TYPE
    };
    /**
     * Worker thread that runs queued messages one by one; all reply parsing and every upload
     * service start happen on it.
     */
    private ContactsProcessor mProcessor = new ContactsProcessor();
    /**
     * Upload send events keyed by request id. addUploadContactSendEvent fills it, the timeout
     * message 3 clears entries, and processMsgUploadContacts looks replies up here.
     */
    private HashMap<Long, VtalkEvent.UploadContactSendEvent> mUploadContactSendEventMap = new HashMap<Long, VtalkEvent.UploadContactSendEvent>();
    /**
     * Private preference file holding both watermarks, the first-upload flag and the last upload
     * time.
     */
    private SharedPreferences mSp;

    public void clearAllPreference() {
        VoipPreferenceUtils.clearPreference(mSp);
    }

    public Handler getHandler() {
        return mProcessor.getHandler();
    }
	
	/**
	 * The observer watches only Contacts.CONTENT_URI itself, not its descendants; EventBus
	 * registration lets onEvent receive send events posted elsewhere.
	 */
	private ContactsManager() {
        mSp = GlobalData.app().getSharedPreferences("contacts_manager", Context.MODE_PRIVATE);
		GlobalData.app().getContentResolver().registerContentObserver(
              Contacts.CONTENT_URI, false, mContactsChangeObserver);
		EventBus.getDefault().register(this);
	}
	
	/**
	 * Contact upload watermark, 0 before any reply has set one; it is sent with upload and
	 * new-friend requests.
	 */
	public long getUploadContactWL() {
	    return VoipPreferenceUtils.getSettingLong(mSp, "pref_key_upload_contact_wl",0);
	}
	
	/**
	 * Only moves forward: with 100 stored, 90 or 100 is ignored and 120 is saved, so a late or
	 * repeated reply can't roll the mark back.
	 */
	public void setUploadContactWL(long newWL) {
	    if (newWL > getUploadContactWL()) {
	        VoipPreferenceUtils.setSettingLong(mSp, "pref_key_upload_contact_wl",newWL);
        }
	}

	/**
	 * Profile watermark, 0 when unset; push alerts with a timestamp at or below it are ignored.
	 */
	public long getUserProfileWL() {
	    return VoipPreferenceUtils.getSettingLong(mSp, "pref_key_user_profile_wl",0);
	}
	
	/**
	 * Same forward-only rule as the upload watermark.
	 */
	public void setUserProfileWL(long newWL) {
	    if (newWL > getUserProfileWL()) {
	        VoipPreferenceUtils.setSettingLong(mSp, "pref_key_user_profile_wl",newWL);
        }
	}
	
	/**
	 * 添加上传联系人事件
	 */
	private void addUploadContactSendEvent(VtalkEvent.UploadContactSendEvent event) {
        // Events with a request id of 0 or less are neither stored nor timed.
        if (event != null && event.getRid() > 0) {
            VoipLog.d(TAG, "event rid = " + event.getRid());
            mUploadContactSendEventMap.put(event.getRid(), event);
            // Message 3 carries this same event object, so processMsgUploadContacts can cancel
            // exactly this timeout with removeMessage(3, event).
            sendMessageDelayed(3, event, event.getTimeout());
        }
	}

    public void recordUploadTime(){
        VoipPreferenceUtils.setSettingLong(mSp, "pref_key_last_upload_time", System.currentTimeMillis());
    }

    public void setIsFirstUploadFalse() {
        VoipPreferenceUtils.setSettingBoolean(mSp, "pref_key_is_first_upload", false);
    }

    /**
     * Defaults to true while the flag has never been written.
     */
    public boolean isFirstUpload() {
		 return VoipPreferenceUtils.getSettingBoolean(mSp, "pref_key_is_first_upload", true);
    }

    public void checkNeedUpload() {
        checkNeedUpload(0);
    }

    /**
     * Removing any queued message 1 first keeps at most one check pending. The first-upload flag
     * is read when the message is posted, not when it runs.
     */
    public void checkNeedUpload(long delayMillis) {
		VoipLog.v("ContactsManager checkNeedUpload() delayMillis=" + delayMillis);
        mProcessor.removeMessage(1);
        sendMessageDelayed(1, isFirstUpload(), delayMillis);
    }
	
	/**
	 * EventBus callback chosen by method name; events posted on the bus join the pending map the
	 * same way as those created by the UserContactInfo upload overload.
	 */
	public void onEvent(final VtalkEvent.UploadContactSendEvent event) {
	    addUploadContactSendEvent(event);
	}
	
	/**
	 * The service receives the first-upload flag and the current upload watermark as extras; a
	 * SecurityException from startService is logged and swallowed.
	 */
	private void startContactsUploadService(Context context, boolean isFirstUpload) {
		try {
            Intent i = new Intent(context, ContactsUploadService.class);
            i.putExtra("extra_is_first_upload", isFirstUpload);
            i.putExtra("extra_upload_contact_wl", getUploadContactWL());
            context.startService(i);
		} catch (SecurityException e) {
		    VoipLog.e(TAG, "ContactsManager startUploadContact error = " + e);
		}
	}
	
	/**
	 * Looks up the aggregate contact id for one raw contact; returns 0 when no row matches or the
	 * cursor is null.
	 */
	public long getContactIdByRawId(long rawId,Context context){
		long cantactId = 0;
		Cursor rawCursor = null;
		try {
			rawCursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
					new String[] { RawContacts.CONTACT_ID },
					RawContacts._ID + "=" + rawId, 
					null, null);
			if (rawCursor != null && rawCursor.moveToFirst()) {
				cantactId = rawCursor.getLong(0);
			}
		} finally {
			if (rawCursor != null) {
				rawCursor.close();
			}
		}
		return cantactId;
	}
	
	/**
	 * Returns a pair of add and delete lists. Three queries run in order: organization rows give a
	 * company per raw id, raw contact rows give versions and mark rows with no contact id as
	 * deleted, and phone rows become add entries. Stored users of type 1 or 2 whose raw id has no
	 * usable phone row go to the delete list. A SecurityException ends the scan early, and
	 * whatever was collected so far is returned.
	 */
	public Pair<ArrayList<UserContactInfo>, ArrayList<UserContactInfo> > getPhoneContacts(Context context) {
	    VoipLog.v("ContactsManager getPhoneContacts()");
        if (!PermissionManager.getInstance().checkReadContacts(GlobalData.app())) {
            VoipLog.d(TAG, "no read contact permission");
        }
		// HashSets drop entries that UserContactInfo's equals treats as duplicates before the
		// lists are built.
		HashSet<UserContactInfo> needToAddSet = new HashSet<UserContactInfo>();
        HashSet<UserContactInfo> needToDeleteSet = new HashSet<UserContactInfo>();
		HashMap<Long, Integer> rawContactIdToVersionMap  = new HashMap<Long, Integer>();
		Cursor phoneCursor = null, organizationCursor = null, rawCursor = null;
		HashMap<Long, String> rawIdToCompany = new HashMap<Long, String>();
		try{
		    organizationCursor = context.getContentResolver().query(
		            ContactsContract.Data.CONTENT_URI,
		            new String[] {
		            		ContactsContract.Data.RAW_CONTACT_ID,
		            		ContactsContract.CommonDataKinds.Organization.COMPANY },
		            ContactsContract.Data.MIMETYPE + " = ?",
		            new String[] {ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);
			if (organizationCursor != null && organizationCursor.moveToFirst()) {
                do {
                	long rawContactId =  organizationCursor.getLong(0);
                	// Rows with a raw id of 0 or less are skipped; a later row for the same raw id
                	// overwrites the company.
                	if(rawContactId > 0 ){
                 		String company = organizationCursor.getString(1);
                 		rawIdToCompany.put(rawContactId, company);
                	}
                } while (organizationCursor.moveToNext());
            }
			// 读取ContentProvider，获取rawId和对应的version
			rawCursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
							new String[] {RawContacts._ID, RawContacts.VERSION, RawContacts.CONTACT_ID},
							null, null, null);
			if (rawCursor != null && rawCursor.moveToFirst()) {
			    VoipLog.v("ContactsManager getPhoneContacts() rawCursor.count=" + rawCursor.getCount());
			    ArrayList<Long> deletedRawContactIdList = new ArrayList<Long>();
			    do {
					long rawContactId = rawCursor.getLong(0);
					int rawContactVersion = rawCursor.getInt(1);
					String contactId = rawCursor.getString(2);
					// An empty contact id marks a raw contact as no longer in any aggregate, so
					// its stored users become delete candidates. Only rows with a positive id and
					// version enter the version map.
					if (TextUtils.isEmpty(contactId)) {
					    deletedRawContactIdList.add(rawContactId);					    
					} else if (rawContactId > 0 && rawContactVersion > 0) {
					    rawContactIdToVersionMap.put(rawContactId, rawContactVersion);
					}
				} while (rawCursor.moveToNext());
			    if (!deletedRawContactIdList.isEmpty()) {
        			ArrayList<User> needDeletedUserList = UserDao.getInstance().getUsersByLocalContactIds(deletedRawContactIdList);
        			if (needDeletedUserList != null) {
                        for (User u : needDeletedUserList) {
                        	// A user qualifies when its type is exactly 1 or 2, or when bit 0x400
                        	// is set in its type.
                        	if(u.getType() == 1 ||  u.getType() == 2 ||  (u.getType() & 0x400) == 1024){
	                            needToDeleteSet.add(new UserContactInfo(u.getPhoneNumber(), u.getName(), 
	                                    u.getLocalContactId(), u.getLocalContactVersion(), "d"));
                        	}
                        }
        				// This count is of the users found for the deleted ids, before the type
        				// filter.
        				VoipLog.i("ContactsManager getPhoneContacts() needToDeleteList.count=" + needDeletedUserList.size());
        			}
			    }
			}
			// 读取手机联系人，并和上面获取的rawContactId对应起来
			ArrayList<Long> validRawContactIdList = new ArrayList<Long>();
            long rawContactId;
			phoneCursor = context.getContentResolver().query(Phone.CONTENT_URI, 
                            PHONES_PROJECTION,
                            null, null, null);		
			if (phoneCursor != null && phoneCursor.moveToFirst()) {
			    VoipLog.i("ContactsManager getPhoneContacts() phoneCursor.count=" + phoneCursor.getCount());
				do{
				    rawContactId = phoneCursor.getLong(2); 
				    String name = phoneCursor.getString(0);
				    String phoneNumber = phoneCursor.getString(1);
				    // Numbers that normalize to an empty string, such as ones with fewer than six
				    // digits, are skipped, and their raw id is not recorded as valid.
				    String validPhoneNumber = getValidPhoneNumber(phoneNumber);
				    if (TextUtils.isEmpty(validPhoneNumber)) {
				    	VoipLog.i("ContactsManager getPhoneContacts() validPhoneNumber is empty, phoneNumber=" + phoneNumber + ", rawId=" + rawContactId);
				        continue;
				    }
					if (TextUtils.isEmpty(name)) name = "";
				    int phonenumberType = phoneCursor.getInt(3);
                    int version = 0;
                    // A raw id missing from the map, for example one whose version was 0, gets
                    // version 0.
                    Integer versionObj = rawContactIdToVersionMap.get(rawContactId);
                    if (versionObj != null) {
                        version = versionObj;
                	}
                    // Only raw ids with at least one usable number are recorded; the delete pass
                    // below checks against this list.
                    validRawContactIdList.add(rawContactId);
                    UserContactInfo info = new UserContactInfo(
                            validPhoneNumber, name, rawContactId, version);
                    info.setCompany(rawIdToCompany.get(rawContactId));
                    info.setPhoneNumberType(phonenumberType);
                    needToAddSet.add(info);
				} while (phoneCursor.moveToNext());
				VoipLog.i("ContactsManager getPhoneContacts() UserContactInfoList.count=" + needToAddSet.size());
			}
            Set<Integer> types = new HashSet<Integer>();
            types.add(1);
            types.add(2);
            // Any cached user of type 1 or 2 whose local contact id had no usable phone row in
            // this scan is marked with operator "d".
            List<User> allUser = UserCache.getInstance().getAllUserOfType(types);
            for (User user : allUser) {
                if (!validRawContactIdList.contains(user.getLocalContactId())) {
                    needToDeleteSet.add(new UserContactInfo(user.getPhoneNumber(), user.getName(), 
                            user.getLocalContactId(), user.getLocalContactVersion(), "d"));
                }
			}
		} catch (SecurityException e) {
            VoipLog.e(e);
        } finally {
			if (organizationCursor != null) organizationCursor.close();
			if (rawCursor != null) rawCursor.close();
			if (phoneCursor != null) phoneCursor.close();
		}
        VoipLog.v(TAG, " System phone need add size:" + needToAddSet.size() + "  need delete size:"+  needToDeleteSet.size());
		return new Pair<>( new ArrayList<UserContactInfo>(needToAddSet),  new ArrayList<UserContactInfo>(needToDeleteSet));
	}

	/**
	 * Normalizes a number for the server and returns "" when it can't. Steps: trim; keep digits
	 * plus a '+' only in first place; strip a leading 17951, then a leading 17909; reject results
	 * under six characters; turn a leading 00 into +, or a leading 86 on a number longer than 11
	 * characters into +86; reject anything over 20 characters; prepend the account country code
	 * when no + is present.
	 */
	public String getValidPhoneNumber(String pn) {
		
		if (!TextUtils.isEmpty(pn)) {
			pn = pn.trim();
			final StringBuilder sb = new StringBuilder();
			char c;
			for (int i = 0; i < pn.length(); i++) {
				c = pn.charAt(i);
				// '+' counts only at index 0 after trimming; a '+' anywhere else and all
				// separators such as spaces, dashes and brackets are dropped.
				if (c == '+' && i == 0) {
					sb.append(c);

				} else if (c >= '0' && c <= '9') {
					sb.append(c);
				}
			}
			String phoneNumber = sb.toString();
			if(phoneNumber.startsWith("17951")){
				phoneNumber = phoneNumber.replaceFirst("17951", "");
			}
			if(phoneNumber.startsWith("17909")){
                    phoneNumber = phoneNumber.replaceFirst("17909", "");
			}
			// Example: "00 44 1234 5678" becomes "004412345678" and then "+4412345678".
			// "8612345678901" has 13 characters, so it becomes "+8612345678901". "12345678901"
			// matches neither prefix and gets the country code in front.
			if (phoneNumber.length() >= 6) {
				if (phoneNumber.startsWith("00")) {
					phoneNumber = phoneNumber.replaceFirst("00", "+");
				}
				else if ( phoneNumber.startsWith("86") && phoneNumber.length() > 11 ){
					phoneNumber = phoneNumber.replaceFirst("86", "+86");
				}
				// The 20-character limit is checked before the country code is prepended.
				if (phoneNumber.length() > 20) {
					return "";
				}
				if (!phoneNumber.startsWith("+")){
					phoneNumber = VTAccountManager.getInstance().getCountryCode() + phoneNumber;
				}
				return phoneNumber;
			}
		}
		return "";
	}
	
	@Override
	public boolean isAcceptPacket(PacketData data) {
		// Accepts upload-contacts, new-friends and profile-update replies, plus new-login and
		// change-icon pushes.
		return data!= null && ( 
				data.getCommand().equals("voip.relation.uploadcontacts") ||
				data.getCommand().equals("voip.relation.getnewfriends") ||
				data.getCommand().equals("voip.relation.updateuserprofile") ||
				data.getCommand().equals("voip.user.newloginalert") ||
				data.getCommand().equals("voip.user.changeiconalert"));
	}

	@Override
	public boolean processPacketData(PacketData data) {
		// Each accepted command is queued as processor message 0, 4, 5, 6 or 7, so parsing and
		// database work leave the calling thread; the method returns false in every case.
		if(data!= null){			
			if (data.getCommand().equals("voip.relation.uploadcontacts") ){
				sendMessage(0, data);
			} else if(data.getCommand().equals("voip.relation.getnewfriends")){
				sendMessage(4, data);
			}else if (data.getCommand().equals("voip.relation.updateuserprofile")){
				sendMessage(5, data);
			}else if(data.getCommand().equals("voip.user.newloginalert")){
				sendMessage(6, data);
			}else if(data.getCommand().equals("voip.user.changeiconalert")){
				sendMessage(7, data);
			}
				
				
		}
		return false;
	}

	private void sendMessage(int what, Object o) {
	    sendMessageDelayed(what, o, 0);
	}

    /**
     * All messages go to the single processor thread, so they are handled one at a time in post
     * order, subject to their delays.
     */
    private void sendMessageDelayed(int what, Object o, long delayMillis) {
        Message msg = mProcessor.obtainMessage();
        msg.what = what;
        msg.obj = o;
        mProcessor.sendMessageDelayed(msg, delayMillis);
    }
	
	private class ContactsProcessor extends CustomHandlerThread {
		public ContactsProcessor() {
			super("ContactsProcessor");
		}

		@Override
		protected void processMessage(Message msg) {
			switch (msg.what) {
			// The braces give this time variable its own scope so case 5 can declare another;
			// without them the two declarations would clash in the switch body.
			case 0: {
			    long time = System.currentTimeMillis();
			    processMsgUploadContacts((PacketData) msg.obj);
                // Records how long handling the reply took, under the upload_contact statistics
                // group.
                StatisticUtils.getInstance().addTime(
                        "process.msg.upload.contacts", 
                        "upload_contact",
                        System.currentTimeMillis() - time);  
			}
				break;
				
			case 1:
			    processMsgStartUploadService((Boolean) msg.obj);
				break;

			case 3:
			    processUploadContactSendEventTimeOut((VtalkEvent.UploadContactSendEvent) msg.obj);
			    break;
			
			case 4:
			    processGetNewFriendsRsp((PacketData) msg.obj);
			    break;
			    
			case 5:
			    long time = System.currentTimeMillis();
			    processProcessUpdateUserProfileRsp((PacketData) msg.obj);
                StatisticUtils.getInstance().addTime(
                        "process.process.update.user.profile.rsp", 
                        "upload_contact",
                        System.currentTimeMillis() - time);  
			    break;
			    
			case 6:
			    processUserNewLoginPushAlert((PacketData) msg.obj);
			    break;
			    
			case 7:
			    processUserChangeIconPushAlert((PacketData) msg.obj);
			    break;
			    
			default:
				break;
			}
		}
	}

    /**
     * Only an error code of 0 changes anything. The request id links the reply to its pending send
     * event. For adds, the sent users are bulk inserted and then updated from the server's match
     * results. For deletes, stored contacts with the sent phone numbers are removed. The watermark
     * advances even when no event is found.
     */
    private void processMsgUploadContacts(PacketData packetData) {
        try {
            UploadContactsProto.UploadContactsRsp response = 
                    UploadContactsProto.UploadContactsRsp.parseFrom(packetData.getData());
            VoipLog.v("RECV: UploadContactsRsp " + response.toString());
            int errorCode = response.getErrorCode();
            if (errorCode == 0) {
                long rid = response.getReqId();
                VtalkEvent.UploadContactSendEvent event = mUploadContactSendEventMap.get(rid);
                if (event != null && event.getUserList() != null) {
                	if(event.isAddOperation()){
                		   VoipLog.d(TAG, "add operation");
                		   UserDao.getInstance().bulkInsert(event.getUserList());
                		   List<UploadContactsProto.MatchContact> rspContactList = response.getResultsList();
                		   UserDao.getInstance().updateUserAfterServerMatch(rspContactList);
                	}else if(event.isDeleteOperation()){
                		VoipLog.d(TAG, "delete operation");
                		ArrayList<UserContactInfo> list = event.getUserList();
                		ArrayList<String> phList = new ArrayList<String>();
                		if(list != null){
                    		for(UserContactInfo info : list){
                    			phList.add(info.getPhoneNumber());
                    		}
                    		UserDao.getInstance().deleteContactsByPhoneNumber(phList);
                    	}
                	}
                	// Cancels this event's pending timeout message; the event itself stays in the
                	// map.
                	mProcessor.removeMessage(3, event);
                } else {
                    VoipLog.e(TAG, "event is null or userList is null");
                }
                setUploadContactWL(response.getContactWl());
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        }
    }

    /**
     * Does nothing while ContactsUploadService reports itself running, so overlapping checks don't
     * start a second upload.
     */
    private void processMsgStartUploadService(boolean isFirstUpload) {
        if (!ContactsUploadService.isRunning()) {
            startContactsUploadService(GlobalData.app(), isFirstUpload);
        }
    }

    /**
     * Runs when an event's timeout passes without being cancelled; a reply arriving later finds no
     * event and only advances the watermark.
     */
    private void processUploadContactSendEventTimeOut(VtalkEvent.UploadContactSendEvent event) {
        mUploadContactSendEventMap.remove(event.getRid());
    }

    /**
     * On success, applies the server's list of newly matched friends to stored users and advances
     * the upload watermark.
     */
    private void processGetNewFriendsRsp(PacketData packetData) {
        try {
            UploadContactsProto.GetNewFriendsRsp response = 
            UploadContactsProto.GetNewFriendsRsp.parseFrom(packetData.getData());
            VoipLog.v("RECV: GetNewFriendsRsp " + response.toString());
            int errorCode = response.getErrorCode();
            if (errorCode == 0) {
                List<UploadContactsProto.MatchContact> rspContactList = response.getNewFriendListList();
                UserDao.getInstance().updateUserAfterServerMatch(rspContactList);
                setUploadContactWL(response.getContactWl());
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        }
    }

    /**
     * On success, applies the updated profile entries to stored users and advances the profile
     * watermark.
     */
    private void processProcessUpdateUserProfileRsp(PacketData packetData) {
        try {
            UploadContactsProto.UpdateUserProfileRsp response =
                    UploadContactsProto.UpdateUserProfileRsp.parseFrom(packetData.getData());
            VoipLog.v("RECV: UpdateUserProfileRsp " + response.toString());
            int errCode = response.getErrorCode();
            if(errCode == 0){
                List<UploadContactsProto.UpdateUserProfileRsp.Contact> userList = response.getUpdatedIconListList();
                UserDao.getInstance().updateUserProfileAfterServerMatch(userList);
                response.getIcon();
                setUserProfileWL(response.getProfileWl());
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        }
    }
    
    /**
     * A push newer than the profile watermark triggers a new-friends request that carries the
     * stored upload watermark; older or equal pushes are only logged.
     */
    private void processUserNewLoginPushAlert(PacketData packetData) {
        try {
            UploadContactsProto.NewLoginPushAlert pushAlert = 
                    UploadContactsProto.NewLoginPushAlert.parseFrom(packetData.getData());
            VoipLog.v("RECV:NewLoginPushAlert " + pushAlert.toString());
            long timestamp = pushAlert.getTimestamp();
            if(timestamp <= getUserProfileWL() ){
                VoipLog.v("ReceivePushWL < UserWL");
            }else{
                sendGetNewFriendsReqAsync();
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        }
    }
    
    /**
     * A push newer than the profile watermark triggers a profile update request from that
     * watermark; its reply, handled as message 5, then raises the watermark.
     */
    private void processUserChangeIconPushAlert(PacketData packetData) {
        try {
            UploadContactsProto.ChangeIconPushAlert pushAlert = 
                    UploadContactsProto.ChangeIconPushAlert.parseFrom(packetData.getData());
            long timestamp = pushAlert.getTimestamp();
            VoipLog.v("RECV:ChangeIconPushAlert " + pushAlert.toString());
            if(timestamp <= getUserProfileWL() ){
                VoipLog.v("ReceivePushWL < UserWL");
            }else{
                sendUpdateUserProfileReqAsync(getUserProfileWL());
            }
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        }
    }
    
    /**
     * Blocks for up to timeout in sendSync and returns its reply. The request sets init, uses
     * watermark 0 and lists no contacts; no send event is tracked for it.
     */
    public PacketData sendClearAllContactsRequestSync(int timeout) {
        PacketData data = new PacketData();
        data.setCommand("voip.relation.uploadcontacts");

        UploadContactsProto.UploadContactsReq.Builder builder = UploadContactsProto.UploadContactsReq.newBuilder();
        builder.setReqId(GlobalData.getPBRid());
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        builder.setInit(true);
        builder.setContactWl(0);

        data.setData(builder.build().toByteArray());
        VoipLog.v("SEND: ClearAllContactsRequest " + builder.build().toString());
        return MiLinkClientAdapter.getsInstance().sendSync(data, timeout);
    }
    
    /**
     * True only when the reply parses and its error code is 0; a parse failure gives false.
     */
    public boolean parseClearAllContactsResponse(PacketData packetData) {
        try {
            UploadContactsProto.UploadContactsRsp response = 
                    UploadContactsProto.UploadContactsRsp.parseFrom(packetData.getData());
            VoipLog.v("RECV: ClearAllContactsResponse " + response.toString());
            return response.getErrorCode() == 0;
        } catch (InvalidProtocolBufferException e) {
            VoipLog.e(e);
        }
        return false;
    }
    
	/**
	 * add/delete (1-n) contacts
	 */
	public long sendUploadContactsRequestAsync(ArrayList<String> phoneNumberList, String operator, long uploadContactWL) {
        long rid = 0;
        if (phoneNumberList == null || phoneNumberList.isEmpty()) return rid;
        PacketData data = new PacketData();
        data.setCommand("voip.relation.uploadcontacts");
        
        UploadContactsProto.UploadContactsReq.Builder builder = UploadContactsProto.UploadContactsReq.newBuilder();
        rid = GlobalData.getPBRid();
        builder.setReqId(rid);
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        builder.setInit(false);
        builder.setContactWl(uploadContactWL);
        for (String ph : phoneNumberList) {
            if (!TextUtils.isEmpty(ph)) {
                builder.addContacts(UploadContactsProto.UploadContactsReq.Contact.newBuilder()
                        .setPhoneNum(ph)
                        .setO(!TextUtils.isEmpty(operator) ? 
                                operator : "a").build());
            }
        }
        data.setData(builder.build().toByteArray());
        VoipLog.v("SEND: UploadContactsReq " + builder.build().toString());
        MiLinkClientAdapter.getsInstance().sendAsync(data);
        return rid;
    }
	
    /**
     * Returns the request id, or 0 when the list is null or empty. Invalid entries are left out, a
     * missing operator becomes "a", and a missing name becomes "". The send event (operation 1 add,
     * 2 delete) is tracked before the request goes out, so that a quick answer finds it.
     */
    public long sendUploadContactsRequestAsync(ArrayList<UserContactInfo> contactList, long uploadContactWL, int operation) {
        long rid = 0;
        if (contactList == null || contactList.isEmpty()) return rid;
        PacketData data = new PacketData();
        data.setCommand("voip.relation.uploadcontacts");
        
        UploadContactsProto.UploadContactsReq.Builder builder = UploadContactsProto.UploadContactsReq.newBuilder();
        rid = GlobalData.getPBRid();
        builder.setReqId(rid);
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        builder.setInit(false);
        builder.setContactWl(uploadContactWL);
        // The stored event keeps the whole contactList, including entries left out here as
        // invalid; on a successful delete reply, the phone numbers of every entry are passed to
        // the delete.
        for (UserContactInfo info : contactList) {            
            if (info.isValid()) {
                builder.addContacts(UploadContactsProto.UploadContactsReq.Contact.newBuilder()
                		.setPhoneNum(info.getPhoneNumber())
                		.setO(!TextUtils.isEmpty(info.getOperator()) ? info.getOperator() : "a")
                		.setName(!TextUtils.isEmpty(info.getName()) ? info.getName() : "").build());
            }
        }
        data.setData(builder.build().toByteArray());
        VoipLog.v("SEND: UploadContactsReq " + builder.build().toString());
        addUploadContactSendEvent(new VtalkEvent.UploadContactSendEvent(rid, contactList, operation));
        MiLinkClientAdapter.getsInstance().sendAsync(data);
        return rid;
    }
	
    /**
     * Uses the stored upload watermark.
     */
    public long sendGetNewFriendsReqAsync() {
        return sendGetNewFriendsReqAsync(getUploadContactWL());
    }
    
	/**
	 * Sends without tracking; the reply arrives as message 4 and is handled by
	 * processGetNewFriendsRsp.
	 */
	public long sendGetNewFriendsReqAsync(final long uploadContactWL) {
	    long rid = GlobalData.getPBRid();
        PacketData data = new PacketData();
        data.setCommand("voip.relation.getnewfriends");
        
        UploadContactsProto.GetNewFriendsReq.Builder builder = UploadContactsProto.GetNewFriendsReq.newBuilder();
        builder.setReqId(rid);
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        builder.setContactWl(uploadContactWL);

        data.setData(builder.build().toByteArray());
        VoipLog.v("SEND: GetNewFriendsReq " + builder.build().toString());
        MiLinkClientAdapter.getsInstance().sendAsync(data);
        return rid;
    }

	/**
	 * Uses the stored profile watermark.
	 */
	public long sendUpdateUserProfileReqAsync() {
        return sendUpdateUserProfileReqAsync(getUserProfileWL());
    }
	
	/**
	 * Sends without tracking; the reply arrives as message 5, and
	 * processProcessUpdateUserProfileRsp raises the profile watermark from it.
	 */
	public long sendUpdateUserProfileReqAsync(long userProfileWL) {
        long rid = GlobalData.getPBRid();
        PacketData data = new PacketData();
        data.setCommand("voip.relation.updateuserprofile");
        
        UploadContactsProto.UpdateUserProfileReq.Builder builder = UploadContactsProto.UpdateUserProfileReq.newBuilder();
        builder.setReqId(rid);
        builder.setVuid(VTAccountManager.getInstance().getVoipIdAsLong());
        builder.setProfileWl(userProfileWL);
        data.setData(builder.build().toByteArray());

        VoipLog.v("SEND: UpdateUserProfileReq " + builder.build().toString());
        MiLinkClientAdapter.getsInstance().sendAsync(data);
        return rid;
	}
		
}
