package com.mi.vtalk.business.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.GroupCache;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.database.pojo.Thread;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.LRUCache;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.view.GroupAvatarImage;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.UserAvatarImage;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadListAdapter extends BaseAdapter {
    private Activity mActivity;
    private LayoutInflater mInflater;
    private List<Thread> mThreadList = new ArrayList<Thread>();
    private LRUCache<Long, Object> mLRUCache = new LRUCache<Long, Object>(20);
    private OnCommunicationWithParentContainer mCommunicationWithParentContainer;
    private Map<String ,Thread> mCheckedThreadMap = new HashMap<String, Thread>();
    private ImageWorker mImageWorker;

    private float TEXT_SIZE_A1_LEVEL1 = FontSizeUtils.getSize(
            "font_size_level_1", "font_proposal_type_a1",
            TextSizeUtils.getFontSize());
    private float TEXT_SIZE_A1_LEVEL2 = FontSizeUtils.getSize(
            "font_size_level_2", "font_proposal_type_a1",
            TextSizeUtils.getFontSize());

    private float LIST_ITEM_HEIGHT_A1 = FontSizeUtils.getSize("list_height",
            "font_proposal_type_a1", TextSizeUtils.getFontSize());
    
    public interface OnCommunicationWithParentContainer{
        public void updateEditBtns();
        public boolean isBatchEditMode();
    }

    public static class ViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView summary;
        public TextView timeStamp;
        public View alertView;
        public TextView alertCount;
        public ImageView selectCheckBox;

    }

    public ThreadListAdapter(Activity context,
            OnCommunicationWithParentContainer communication) {
        this.mActivity = context;
        this.mCommunicationWithParentContainer = communication;
        this.mInflater = LayoutInflater.from(mActivity);
        this.mImageWorker = GlobalData.getImageWorker();
    }

    public void setThreadList(Collection<Thread> threadList) {
        if (mThreadList != null) {
            mThreadList.clear();
            mThreadList.addAll(threadList);
            Collections.sort(mThreadList);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mThreadList == null ? 0 : mThreadList.size();
    }

    @Override
    public Object getItem(int position) {
        return mThreadList == null ? null : mThreadList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public LRUCache<Long, Object> getLRUCache() {
        return this.mLRUCache;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (position < getCount()) {
            if (view == null) {

                view = mInflater.inflate(R.layout.thread_list_item, null);
                AbsListView.LayoutParams paramsLayout = (AbsListView.LayoutParams) view
                        .getLayoutParams();
                if (paramsLayout != null) {
                    paramsLayout.height = (int) LIST_ITEM_HEIGHT_A1;
                } else {
                    paramsLayout = new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) LIST_ITEM_HEIGHT_A1);
                }
                view.setLayoutParams(paramsLayout);
                ViewHolder holder = new ViewHolder();
                holder.avatar = (ImageView) view.findViewById(R.id.avatar);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        TEXT_SIZE_A1_LEVEL1);
                holder.summary = (TextView) view.findViewById(R.id.summary);
                holder.summary.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        TEXT_SIZE_A1_LEVEL2);
                holder.timeStamp = (TextView) view
                        .findViewById(R.id.timestamp_textview);
                holder.timeStamp.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        TEXT_SIZE_A1_LEVEL2);
                holder.alertView = view.findViewById(R.id.count_bg);
                holder.alertCount = (TextView) view.findViewById(R.id.count);
                holder.selectCheckBox = (ImageView) view
                        .findViewById(R.id.thread_item_selected);
                view.setTag(R.layout.thread_list_item, holder);
            }
            final ViewHolder holder = (ViewHolder) view.getTag(R.layout.thread_list_item);
            resetViewHolder(holder);
            final Thread threadData = (Thread) getItem(position);
            view.setTag(threadData);

            String name = "";
            if (threadData.getUnreadCount() > 0) {
                holder.alertView.setVisibility(View.VISIBLE);
                if (threadData.getUnreadCount() > 99) {
                    holder.alertCount.setText(GlobalData.app().getString(
                            R.string.thread_list_message_number,
                            new Object[] { 99 }));
                } else {

                    holder.alertCount.setText(String.valueOf(threadData
                            .getUnreadCount()));
                }
            }
            boolean isGroupSpeaking = false;

            ChatMessage msg = null;
            if (threadData.getLastMsg() != null
                    && threadData.getLastMsg().getMessage() != null) {
                msg = threadData.getLastMsg().getMessage();
            }
            if (null != msg) {
                holder.timeStamp.setText(threadData.getLastMsg().getMessage()
                        .getFormattedTime(false));
                if (!msg.isInbound() && msg.isSendFailed()
                        && (msg.isVideoMessage() || msg.isAudioMessage())) {
                    holder.summary.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.warning_small, 0, 0, 0);
                }

            }

            if (threadData.getBuddyType() == 0) {
                User info = UserCache.getInstance().getUserByVoipIdOnlyInCache(
                        threadData.getTarget());
                if (info == null) {
                    info = threadData.getTargetUser();
                }
                if (null != info) {
                    if (TextUtils.isEmpty(info.getDisplayName())) {
                        name = GlobalData.app().getString(R.string.unknown_name);
                    } else {
                        name = info.getDisplayName();
                    }
                    mImageWorker.cancel(holder.avatar);
                    loadAvatar(holder.avatar, info);
                } else {
                    VoipLog.v("ThreadListAdapter",
                            "threadData = " + threadData.getTarget());
                }

            } else if (threadData.getBuddyType() == 1) {

                Group group = GroupCache.getInstance().getGroupByVoipIdOnlyInCache(
                        threadData.getTarget());
                if (group == null) {
                    group = threadData.getTargeGroup();
                }
                if (group != null) {
                    if (!TextUtils.isEmpty(group.getName())) {
                        name = group.getName();
                    } else {
                        name = group.getDefaultGroupName();
                    }

                    GroupAvatarImage gi = new GroupAvatarImage(group);
                    gi.loadingBitmap = mImageWorker.avatarBmpCache
                            .getGroupDefaultLoadingBmp();
                    mImageWorker.loadImage(gi, holder.avatar);
                    mLRUCache.put(threadData.getTarget(), null);
                    // show speaking status
                    MiVTalkMainActivity.GroupStatus groupStatus = null;
                    if (null != MiVTalkMainActivity.getsInstance()) {
                        groupStatus = (MiVTalkMainActivity.GroupStatus) MiVTalkMainActivity.getsInstance()
                                .getGroupStatusMap()
                                .get(threadData.getTarget());
                    }
                    if (CallStateManager.getsInstance().isGroupSpeaking(
                            group.getVoipID())
                            || (groupStatus != null && groupStatus.status == 1)) {

                        VoipLog.v(
                                "ThreadListAdapter",
                                GlobalData.app().getString(
                                        R.string.someone_is_speaking));
                        isGroupSpeaking = true;

                    }

                }
            } else if (threadData.getBuddyType() == 101) {
                name = mActivity.getString(R.string.mi_assistant);
                holder.avatar.setImageResource(R.drawable.mi_assistant_default_icon);
            }

            if (msg != null) {
                // compute summary
                if (CallStateManager.getsInstance().isSpeaking(msg.getTarget())
                        || isGroupSpeaking) {
                    holder.timeStamp.setText("");
                    StringBuilder sb = new StringBuilder();
                    if (isGroupSpeaking) {
                        sb.append(GlobalData
                                .app()
                                .getString(
                                        R.string.other_is_speaking_under_meeting_room_item));
                    } else {
                        sb.append(GlobalData.app()
                                .getString(R.string.other_is_speaking));
                    }
                    CommonUtils.highlightKeyword(holder.summary,
                            sb.toString(),
                            sb.toString(), mActivity.getResources().getColor(R.color.color_ff6600));
                } else {
                    CommonUtils.highlightKeyword(holder.summary, msg.generateMessageSummary1(),
                            GlobalData.app().getString(R.string.draft), GlobalData.app().getResources().getColor(R.color.red_ff0000));
                }
            }

            holder.name.setText(name);
            if (mCommunicationWithParentContainer.isBatchEditMode()) {
                initThreadCheckBtn(threadData, holder.selectCheckBox);
                holder.selectCheckBox.setVisibility(View.VISIBLE);
                holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!mCheckedThreadMap.containsKey(threadData
                                .getThreadId())) {
                            holder.selectCheckBox
                                    .setImageResource(R.drawable.btn_check_pressed_holo_light);
                            mCheckedThreadMap.put(threadData.getThreadId(), threadData);
                        } else {
                            holder.selectCheckBox
                                    .setImageResource(R.drawable.btn_check_normal_holo_light);
                            mCheckedThreadMap.remove(threadData.getThreadId());
                        }
                        mCommunicationWithParentContainer.updateEditBtns();
                    }
                });
            } else {
                holder.selectCheckBox.setVisibility(View.GONE);
            }
        }
        return view;
    }

    private void loadAvatar(ImageView avatarTv, User user) {
        UserAvatarImage hi = new UserAvatarImage(user);
        hi.filter = new RoundAvatarFilter();
        hi.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
        mImageWorker.loadImage(hi, avatarTv);
    }

    static void resetViewHolder(ViewHolder holder) {
        holder.avatar.setImageDrawable(null);
        holder.name.setText("");
        holder.summary.setText("");
        holder.summary.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.timeStamp.setText("");
        holder.alertView.setVisibility(View.GONE);
        holder.selectCheckBox.setVisibility(View.GONE);
    }

    private void initThreadCheckBtn(Thread threadData, ImageView selectCheckBox) {
        if (mCheckedThreadMap.containsKey(threadData.getThreadId())) {
            selectCheckBox
                    .setImageResource(R.drawable.btn_check_pressed_holo_light);
        } else {
            selectCheckBox
                    .setImageResource(R.drawable.btn_check_normal_holo_light);
        }
    }

    public Map<String ,Thread> getCheckedMap() {
        return mCheckedThreadMap;
    }

}
