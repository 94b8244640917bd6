/*
 * Wraps a ListView with a ChatViewDataAdapter, passing it the message data, call-target users and
 * data-change listeners, and adds alpha and scroll helpers. The constructor installs the adapter,
 * and every other method depends on that. setTalkViewNotify refreshes the photo upload percentages
 * and redraws 100 ms later through HandlerUtils.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mi.vtalk.business.adapter.ChatViewDataAdapter;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.HandlerUtils;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.upload.PhotoUploadTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatListView {
	private ListView mListView = null;
	private ChatViewDataAdapter adapter = null;
	private String TAG = "ChatListView";
	/**
	 * Collects the users given to setCallToUser, keyed by voip ID. Entries are never removed here,
	 * so successive calls add to the same map handed to the adapter.
	 */
	private Map<String, User> mSingleCallToUsers = new HashMap<String, User>();
	
	public ChatListView(ListView lv , Context context, boolean isGroup) {
		mListView = lv;
		adapter = new ChatViewDataAdapter(context, mListView, isGroup);
		mListView.setAdapter(adapter);
		// Child views cannot take focus, so list items can still receive focus and clicks.
		mListView.setItemsCanFocus(false);//不允许子控件获得焦点
		adapter.notifyDataSetChanged();
	}
	
	public void setAlpha(float a) {
		mListView.setAlpha(a);
	}
	
	public float getAlpha() {
		return mListView.getAlpha();
	}
		
	public void setCallToUsers(Map<String, User> callToUsers) {
		adapter.setCallToUsers(callToUsers);
	}
	
	public void setCallToUser(User callToUser){
		// Rejects a null user or one without a voip ID, and logs an error.
		if(callToUser == null || callToUser.getVoipIDAsString() == null){
			VoipLog.e(TAG, "call to user is null");
			return;
		}
		mSingleCallToUsers.put(callToUser.getVoipIDAsString(), callToUser);
		// Adds an empty User under the local account's voip ID, so the local side also has an
		// entry in the map.
		mSingleCallToUsers.put(VTAccountManager.getInstance().getVoipId(), new User());
		adapter.setCallToUsers(mSingleCallToUsers);
	}
	
	public void setTalkViewData(Collection<ChatMessage> list) {
		adapter.setTalkViewData(list);
	}
	
	public void clearTalkViewData(){
		// Clears by passing an empty list rather than null.
		adapter.setTalkViewData(new ArrayList<ChatMessage>());
	}
	
	public void setTalkViewNotify() {
		// After 100 ms the current upload percentages are pushed to the adapter before it redraws.
		HandlerUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				adapter.setUploadPhotoPercentMap(PhotoUploadTask.getInstance()
						.getPhotoUploadPercent());
				adapter.notifyDataSetChanged();
			}
		}, 100);
	}

	public void setDataChangeListener(ChatViewDataChangeListener chatViewDataChangeListener) {
		adapter.addDataChangeListener(chatViewDataChangeListener);
	}
	
	public void removeDataChangeListener(ChatViewDataChangeListener chatViewDataChangeListener) {
		adapter.removeDataChangeListener(chatViewDataChangeListener);
	}
	
	public void moveToFirstItem() {
		adapter.moveToFirstItem();
	}
	
	public void moveToLastItem() {
		mListView.setSelection(adapter.getCount());
	}
	
	public ListView getListView() {
		return mListView;
	}
	
	public BaseAdapter getAdapter() {
		return adapter;
	}
	
	public interface ChatViewDataChangeListener {
		public void onStartUploadPhoto(ChatMessage message, List<Attachment> photoList);
	}

}
