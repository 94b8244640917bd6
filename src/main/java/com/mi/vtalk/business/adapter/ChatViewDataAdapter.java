/*
 * Backs a chat list view with messages and draws each row through a holder chosen by message type.
 * Type-2 rows get a PhotoViewHolder wired to the data-change listeners and the upload-progress
 * map, type-1 rows get a TextViewHolder, and other types keep the bare inflated view.
 * setTalkViewData replaces and sorts the messages. setCallToUsers supplies the member map passed
 * to the holders and gives each member uid an index by sort order. The constructor takes over the
 * list view's scroll listener to pause image loading while flinging and to fade the top two
 * visible rows. getSingleView draws only the last message into a view the caller supplies.
 */
package com.mi.vtalk.business.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.ImageCacheManager;
import com.mi.vtalk.business.model.PhotoUploadItem;
import com.mi.vtalk.business.model.PhotoViewHolder;
import com.mi.vtalk.business.model.TalkInfoBaseItem;
import com.mi.vtalk.business.model.TextViewHolder;
import com.mi.vtalk.business.view.ChatListView;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatViewDataAdapter extends BaseAdapter {

    private ArrayList<ChatMessage> mMsgList = new ArrayList<ChatMessage>();
    private LayoutInflater mInflater;
    private ListView mChatListView;
    private Map<String, User> mGroupMembersHashMap;
    /**
     * Maps each member uid to its rank in string order. It is filled only by setUidToColorMap and
     * never cleared, so uids from earlier member maps keep their old index.
     */
    private Map<String, Integer> mMapToColorId = new HashMap<String, Integer>();
    /**
     * Each photo holder receives this same map instance. Because setUploadPhotoPercentMap clears
     * and refills it instead of replacing it, holders created earlier also see new progress
     * values.
     */
    private Map<Long, PhotoUploadItem> mUploadPhotoPercentMap = new HashMap<Long, PhotoUploadItem>();
    private Context mContext;
    private int[] mLocation = new int[2];
    private ImageWorker mImageWorker;
    /**
     * add and remove lock on this list. Holders receive the list itself, so listeners added later
     * also reach them.
     */
    protected final List<ChatListView.ChatViewDataChangeListener> mChatViewDataChangeListenerList = new ArrayList<ChatListView.ChatViewDataChangeListener>();
    
    public interface OnImaLoadCallback{
        void onDownloadSucc(Bitmap mAvator, String key, ImageView mImage); 
    }

    /**
     * Replaces any scroll listener already set on listView. The groupType argument is not read
     * here.
     */
    public ChatViewDataAdapter(Context context, ListView listView, boolean groupType) {
        mInflater = LayoutInflater.from(context);
        this.mContext = context;
        mImageWorker = new ImageWorker(mContext);
        mImageWorker.setImageCache(ImageCacheManager.get(mContext, "common_image_cache_2"));
        // init ChatListView
        mChatListView = listView;
        initListener();
    }

    /**
     * Set Data 
     * @param callToUsers
     */
    public void setCallToUsers(Map<String, User> callToUsers) {
        mGroupMembersHashMap = callToUsers;
        setUidToColorMap(mGroupMembersHashMap);
    }

    private void initListener() {
        mChatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                VoipLog.v("ChatViewDataAdapter","onScrollStateChanged scrollState="+scrollState);
                // Image loading pauses only during a fling and resumes for every other scroll
                // state.
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                {
                    mImageWorker.pause();
                }
                else
                {
                    mImageWorker.resume();
                }
                // When scrolling stops and the first child is the list's first item with its top
                // at or below the list top, it is set back to full opacity. This undoes a partial
                // fade that onScroll left behind.
                if(scrollState == 0/*SCROLL_STATE_IDLE*/) { 
                    View child = ChatViewDataAdapter.this.mChatListView.getChildAt(0);
                    if(child != null && child.getTop() >= 0 && !child.isOpaque()
                            && ChatViewDataAdapter.this.mChatListView.getPositionForView(child)  == 0) {
                        child.setAlpha(1);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // For the first two visible rows, alpha = (screen y - list getTop() + 10) / 80,
                // clamped to the range 0 to 1. For example, a screen y of 130 with a list top of
                // 100 gives 40 / 80 = 0.5. A screen y of 170 or more gives full opacity.
                if(visibleItemCount > 1) {
                    for(int i = 0; i < visibleItemCount; i++) {
                        View child = ChatViewDataAdapter.this.mChatListView.getChildAt(i);
                        if(i <= 1) {
                            child.getLocationOnScreen(mLocation);
                            float value = mLocation[1] - view.getTop() + 10;
                            float alpha = value / 80.0f;
                            if(alpha < 0) {
                                alpha = 0.0f;
                            } else if(alpha > 1) {
                                alpha = 1.0f;
                            }
                            child.setAlpha(alpha);
                        } else {
                            // Rows from the third one onward are reset to full opacity if an
                            // earlier fade left them translucent.
                            if(!child.isOpaque()) {
                                child.setAlpha(1.0f); 
                            }
                        }
                    }
                } else if (visibleItemCount == 1) {
                    if(!ChatViewDataAdapter.this.mChatListView.getChildAt(0).isOpaque())
                        ChatViewDataAdapter.this.mChatListView.getChildAt(0).setAlpha(1.0f);
                }
            }
        });
    }
    
    /**
     * For Set data.
     */
    
    public void addDataChangeListener(ChatListView.ChatViewDataChangeListener l) {
        if (l != null) {
            synchronized(mChatViewDataChangeListenerList) {
                mChatViewDataChangeListenerList.add(l);
            }
        }
    }

    public void removeDataChangeListener(ChatListView.ChatViewDataChangeListener l) {
        if (l != null) {
            synchronized(mChatViewDataChangeListenerList) {
                mChatViewDataChangeListenerList.remove(l);
            }
        }
    }

    public void setTalkViewData(Collection<ChatMessage> list) {
        mMsgList.clear();
        mMsgList.addAll(list);
        Collections.sort(mMsgList, mComparator);
        notifyDataSetChanged();
    }
    
    /**
     * Messages with a nonzero seq come first, ordered by seq. Those with seq 0 follow, ordered by
     * sent time. For example, seq 5, seq 0 at time 200, seq 2 and seq 0 at time 100 sort to 2, 5,
     * 0@100, 0@200.
     */
    private Comparator<ChatMessage> mComparator = new Comparator<ChatMessage>() {
        public int compare(ChatMessage object1, ChatMessage object2) {
            // 记录条件  0 < seqNum
            // 未发记录 0 == seqNum，按发送时间排序
            if (0 == object1.getSeq() && 0 != object2.getSeq()) return 1;
            if (0 != object1.getSeq() && 0 == object2.getSeq()) return -1;
            if (0 == object1.getSeq() && 0 == object2.getSeq()) {
                if (object1.getSentTime() > object2.getSentTime()) {
                    return 1;
                } else if (object1.getSentTime() < object2.getSentTime()) {
                    return -1;
                }
            }
            // This also covers two seq-0 messages with the same sent time, which compare as 0
            // here.
            return (object1.getSeq() > object2.getSeq()) ? 1 :
                    (object1.getSeq() < object2.getSeq()) ? -1 :
                            0;
        }
    };

    /**
     * Move to first line.
     */
    public void moveToFirstItem() {
        if (mChatListView.getCount() > 0) {
            mChatListView.setSelection(0);
        }
    }
    
    /**
     * Copies the entries into the existing map instead of keeping the caller's map, so holders
     * already holding that map see the update.
     */
    public void setUploadPhotoPercentMap(Map<Long, PhotoUploadItem> map) {
        if (mUploadPhotoPercentMap != null) {
            mUploadPhotoPercentMap.clear();
            mUploadPhotoPercentMap.putAll(map);
        }
    }

    /**
     * Sorts the entries by uid string and assigns indexes from 0. The order is lexicographic, so
     * uids "9", "10" and "2" get "10"→0, "2"→1 and "9"→2.
     */
    public void setUidToColorMap(final Map<String, User> map) {
        List<Map.Entry<String, User>> userIdList = new ArrayList<Map.Entry<String, User>>(map.entrySet());
        Collections.sort(userIdList, new Comparator<Map.Entry<String, User>>() {   
            @Override
            public int compare(Map.Entry<String, User> uid_one, Map.Entry<String, User> uid_two) {
                return uid_one.getKey().toString().compareTo(uid_two.getKey());
            }
        });
        for (int i = 0; i < userIdList.size(); i++) {
            mMapToColorId.put(userIdList.get(i).getKey(), i);
        }
    }

    /**
     * For adapter.
     */
    @Override
    public int getCount() {
        return mMsgList.size();
    }

    @Override
    public Object getItem(int position) {
        return mMsgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TalkInfoBaseItem holder = null;
        // With no messages, convertView is returned unchanged, and it may be null.
        if (mMsgList.isEmpty()) {
            return convertView;
        }
        ChatMessage vtalkInfo = mMsgList.get(position);
        if (null == convertView) {
            // One inflated layout serves both holder types. A new holder is created on every call
            // and bound to the view through initHolder, rather than being kept in a tag.
            convertView = mInflater.inflate(2130903071, null);
        }
        if (vtalkInfo.getMsgType() == 2) {
            holder = new PhotoViewHolder();
            if (mChatViewDataChangeListenerList != null) {
                holder.setDataChangeListener(mChatViewDataChangeListenerList);
            }
            holder.setUploadPhotoPercentMap(mUploadPhotoPercentMap);
        } else if (vtalkInfo.getMsgType() == 1){
            holder = new TextViewHolder();
        }
        if (holder != null) {
            holder.initHolder(convertView);
            holder.processView(mContext, vtalkInfo, mGroupMembersHashMap, mMsgList, mImageWorker, position);
        } else {
            Log.d("ChatViewDataAdapter", "tuning test holder is null");
        }
        return convertView;
    }
    
    /**
     * Binds the last message in sort order, which is an unsent seq-0 message if any exists, into
     * the caller's view without inflating. convertView must therefore already have the layout that
     * initHolder expects.
     */
    public View getSingleView(View convertView) {
        TalkInfoBaseItem holder = null;
        if (mMsgList.isEmpty()) {
            return convertView;
        }
        ChatMessage vtalkInfo = mMsgList.get(mMsgList.size() - 1);
        if (vtalkInfo.getMsgType() == 2) {
            holder = new PhotoViewHolder();
            if (mChatViewDataChangeListenerList != null) {
                holder.setDataChangeListener(mChatViewDataChangeListenerList);
            }
            holder.setUploadPhotoPercentMap(mUploadPhotoPercentMap);
        } else if (vtalkInfo.getMsgType() == 1){
            holder = new TextViewHolder();
        }
        if (holder != null) {
            holder.initHolder(convertView);
            holder.processView(mContext,vtalkInfo, mGroupMembersHashMap, mMsgList, mImageWorker, mMsgList.size()-1);
        } else {
            Log.d("ChatViewDataAdapter", "getSingleView tuning test holder is null");
        }
        return convertView;
    }
}
