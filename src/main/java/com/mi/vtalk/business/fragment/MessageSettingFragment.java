/*
 * Builds the chat settings screen for one conversation target taken from the fragment arguments.
 * Depending on the buddy type, it shows either one contact's avatar and name, or a group's name,
 * member grid and leave button. createView reads the target, wires the views and the pin switch,
 * then calls updateView, which reads the user or group from the in-memory caches only. For groups,
 * loadData fetches members off the main thread into mGroupMemberList, which GridViewAdapter
 * renders. EventBus cache events and member table callbacks re-run updateView or loadData, rename
 * and leave results return through the GroupSettingManager delegate methods, and createView's
 * registrations are undone in onDestroy.
 */
package com.mi.vtalk.business.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.BaseActivity;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.cache.AvatarDataCache;
import com.mi.vtalk.business.cache.GroupCache;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.DatabaseDataChangeListener;
import com.mi.vtalk.business.database.GroupDao;
import com.mi.vtalk.business.database.GroupMemberDao;
import com.mi.vtalk.business.database.ThreadDao;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.database.pojo.GroupMember;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.GroupSettingManager;
import com.mi.vtalk.business.manager.ImageCacheManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.SwitchButton;
import com.mi.vtalk.business.view.UserAvatarImage;
import com.mi.vtalk.business.view.VoipTitleBar;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

/**
 * Serves as the click handler for the user area, clear-records row and leave button, and as the
 * delegate that GroupSettingManager calls back after a rename or a leave request.
 */
public class MessageSettingFragment extends BaseTabHostFragment implements View.OnClickListener, GroupSettingManager.GroupSettingDelegate {
    private VoipTitleBar mTitleBar;

    private SwitchButton mSetTop; // 设为置顶
    private View mClearRecords; // 清空本地聊天记录
    private RelativeLayout mGroupName; // 群昵称
    private TextView mExitGroupText;
    /**
     * Voip id of the contact or group this screen configures, read from the "extra_target"
     * argument; it is the key for every cache lookup, thread pin and clear call, and group DAO
     * update below.
     */
    private long mTarget;
    /**
     * Chooses the layout and the statistics keys: 0 takes the single-user branches and 1 the group
     * branches; any other value skips both, so updateView changes nothing and no statistic is
     * sent.
     */
    private int mBuddyType;
    /**
     * Cached user for a one-to-one target; it stays null until the user appears in the cache, and
     * both the user-area click and the clear-records name check it first.
     */
    private User mInfo;
    /**
     * Cached group, re-read on each updateView; the rename dialog and onTaskExecuteSuccess read
     * and change it directly.
     */
    private Group mGroup;

    private View mUserOnlyArea;
    private View mGroupOnlyArea;

    private ImageView mImage;
    private ImageWorker mImageWorker;
    private TextView mName;
    private GridView mGroupMemberGridView;
    private GridViewAdapter mGridViewAdapter;
    /**
     * Members from the last finished loadData; null until then, which the adapter shows as an
     * empty grid.
     */
    private List<GroupMember> mGroupMemberList;

    /**
     * Set in onPreExecute and cleared in onPostExecute, so a database change callback that arrives
     * while a member query is running does not start a second one.
     */
    private boolean mIsLoading = false;

    /**
     * Set to the grid member whose avatar tap opened a contact detail page.
     */
    private User mUser;
    private ArrayList<User> mDetailListUsers = new ArrayList<User>();
    /**
     * Phone number put into the contact edit intent in onActivityResult; that branch starts
     * nothing while it is empty.
     */
    private String mTelephoneNumber;

    /**
     * Text size and row height for the c1 proposal at the user's current font setting, computed
     * once per fragment instance; they size the clear-records and group-name rows, while the d1
     * pair below sizes the leave-group button.
     */
    private float TEXT_SIZE_C1_LEVEL1 = FontSizeUtils.getSize("font_size_level_1", "font_proposal_type_c1",
            TextSizeUtils.getFontSize());
    private float LIST_ITEM_HEIGHT_C1 = FontSizeUtils.getSize("list_height", "font_proposal_type_c1",
            TextSizeUtils.getFontSize());

    private float TEXT_SIZE_D1_LEVEL1 = FontSizeUtils.getSize("font_size_level_1", "font_proposal_type_d1",
            TextSizeUtils.getFontSize());
    private float LIST_ITEM_HEIGHT_D1 = FontSizeUtils.getSize("list_height", "font_proposal_type_d1",
            TextSizeUtils.getFontSize());

    /**
     * Posted instead of called directly: each event handler removes any pending copy before
     * posting, so a burst of cache events collapses into one updateView on the UI handler.
     */
    private Runnable mRefreshTask = new Runnable() {
        @Override
        public void run() {
            updateView();
        }
    };

    /**
     * Listens to the group member table; for a group chat, any change, whatever the table type or
     * ids, reloads the whole member list.
     */
    private DatabaseDataChangeListener mDatabaseDataChangeListener = new DatabaseDataChangeListener() {

        @Override
        public void onDatabaseDataChanged(int tableType, HashSet<String> idList) {
            if(mBuddyType == 1) {
                loadData();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in onCreate, before createView runs, because updateView and the grid adapter both
        // load avatars through this worker and its cache.
        mImageWorker = new ImageWorker(getActivity());
        mImageWorker.setImageCache(ImageCacheManager.get(getActivity(), "common_image_cache_2"));
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Without arguments, mTarget and mBuddyType keep their default 0, so the screen takes the
        // single-user branch.
        if (getArguments() != null) {
            mTarget = getArguments().getLong("extra_target");
            mBuddyType = getArguments().getInt("extra_buddy_type");
        }

        // onResume and onPause repeat this call with the same flags; only the back button passes
        // false, just before it pops the fragment.
        BaseActivity.setStatusBarOfProfile(getActivity(), true, true);

        View rootView = inflater.inflate(R.layout.fragment_message_setting, null);
        // A clickable root that consumes every touch keeps taps not taken by child views from
        // reaching the views behind this fragment.
        rootView.setOnClickListener(null);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // 标题
        mTitleBar = (VoipTitleBar) rootView.findViewById(R.id.title_bar);

        // 设为置顶
        mSetTop = (SwitchButton) rootView.findViewById(R.id.fragment_message_settings_switch_button_setTop);

        // 清空本地聊天记录
        mClearRecords = rootView.findViewById(R.id.fragment_message_settings_clear_records);
        // 中间选项字体加大
        RelativeLayout.LayoutParams clearRecordsParams = (RelativeLayout.LayoutParams) mClearRecords.getLayoutParams();
        // The height from the font settings replaces the layout's own height, so the row grows
        // with larger text; setLayoutParams applies the changed params.
        clearRecordsParams.height = (int) (LIST_ITEM_HEIGHT_C1);
        mClearRecords.setLayoutParams(clearRecordsParams);
        TextView clearRecords = ((TextView) mClearRecords.findViewById(R.id.fragment_message_settings_clear_records_text));
        // The size is applied in pixels, matching the pixel row height set just above.
        clearRecords.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_C1_LEVEL1);

        // [单人]
        mUserOnlyArea = rootView.findViewById(R.id.fragment_message_settings_user_only_area);

        // [群组]
        mGroupOnlyArea = rootView.findViewById(R.id.fragment_message_settings_group_only_area);

        // 退出群按钮
        mExitGroupText = (TextView) rootView.findViewById(R.id.fragment_message_settings_group_only_area_exitGroupText);
        RelativeLayout.LayoutParams exitGroupParams = (RelativeLayout.LayoutParams) mExitGroupText.getLayoutParams();
        exitGroupParams.height = (int) (LIST_ITEM_HEIGHT_D1);
        mExitGroupText.setLayoutParams(exitGroupParams);
        mExitGroupText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_D1_LEVEL1);

        mTitleBar.setTitle(R.string.chat_setting);
        // This screen uses no right-hand title button.
        mTitleBar.getRightImageBtn().setVisibility(View.GONE);
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.setStatusBarOfProfile(getActivity(), false, true);
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                // Disabling the back button once the pop is requested stops a quick second tap
                // from popping again.
                mTitleBar.setEnableBackButton(false);
            }
        });
        mTitleBar.setOnClickListener(null);

        // 单聊显示[对方的头像,对方的名字]
        mImage = (ImageView) rootView.findViewById(R.id.image);
        mName = (TextView) rootView.findViewById(R.id.buddy_list_ll_buddy_item_name);

        // 群聊显示[群成员,群昵称]
        mGroupMemberGridView = (GridView) rootView.findViewById(R.id.group_member_gridview);
        mGroupName = (RelativeLayout) rootView.findViewById(R.id.fragment_message_settings_group_only_area_group_name);
        // 中间选项字体加大
        RelativeLayout.LayoutParams groupNameParams = (RelativeLayout.LayoutParams) mGroupName.getLayoutParams();
        groupNameParams.height = (int) (LIST_ITEM_HEIGHT_C1);
        mGroupName.setLayoutParams(groupNameParams);
        TextView peopleName = ((TextView) (mGroupName).findViewById(R.id.fragment_message_settings_group_only_area_group_name_text));
        peopleName.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_C1_LEVEL1);
        TextView groupName = ((TextView) (mGroupName).findViewById(R.id.description));
        groupName.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_C1_LEVEL1);

        // 更新群成员列表
        mGridViewAdapter = new GridViewAdapter(getActivity());
        mGroupMemberGridView.setAdapter(mGridViewAdapter);
        // Grid cells have no item click; taps are handled by the avatar listeners that getView
        // sets on each cell.
        mGroupMemberGridView.setOnItemClickListener(null);

        // 清空本地聊天记录
        mClearRecords.setOnClickListener(this);

        // 设为置顶
        if (ThreadDao.getInstance().isThreadSetTopByTarget(mTarget, mBuddyType)) {
            mSetTop.setChecked(true);
        } else {
            mSetTop.setChecked(false);
        }

        // 置顶监听器
        mSetTop.setOnClickListener(this);
        mSetTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mBuddyType == 0) {
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                            "ac_button_times", StatisticWorkerKey.D3_1V1_BTN_TOP, 1L);
                } else if (mBuddyType == 1) {
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                            "ac_button_times", StatisticWorkerKey.D3_GROUP_BTN_TOP, 1L);
                }
                // Every checked change writes this target's pin state straight to the thread table
                // on the calling thread, after the statistic for the current buddy type.
                ThreadDao.getInstance().setThreadSetTopStatusByTarget(isChecked, mTarget, mBuddyType);
            }
        });

        // updateView runs before the member load, so the area visibility and group name show at
        // once; the grid fills when loadData's task finishes.
        updateView();

        if(mBuddyType == 1) {
            loadData();
        }

        // 添加群成员数据更新监听器
        GroupMemberDao.getInstance().addDatabaseDataChangeListener(mDatabaseDataChangeListener);
        EventBus.getDefault().register(this);
        return rootView;
    }

    /**
     * EventBus delivers plain onEvent on the posting thread, so going through the UI handler is
     * what moves updateView onto the main thread.
     */
    public void onEvent(VtalkEvent.UserCacheChangeEvent event) {
        // 用户信息更新时刷新界面
        GlobalData.globalUIHandler.removeCallbacks(mRefreshTask);
        GlobalData.globalUIHandler.post(mRefreshTask);
    }

    /**
     * Avatar and group cache events already arrive on the main thread, but they still go through
     * the handler so they merge with any refresh already queued.
     */
    public void onEventMainThread(VtalkEvent.AvatarDataCacheChangeEvent event) {
        GlobalData.globalUIHandler.removeCallbacks(mRefreshTask);
        GlobalData.globalUIHandler.post(mRefreshTask);
    }

    public void onEventMainThread(VtalkEvent.GroupCacheChangeEvent event) {
        GlobalData.globalUIHandler.removeCallbacks(mRefreshTask);
        GlobalData.globalUIHandler.post(mRefreshTask);
    }

    /**
     * Reads the target from caches only, never the database. A missing user or group leaves the
     * avatar, name or group name as it was until a later cache event triggers another refresh.
     */
    private void updateView() {
        if (mBuddyType == 0) {
            mGroupOnlyArea.setVisibility(View.GONE);
            mUserOnlyArea.setVisibility(View.VISIBLE);
            mExitGroupText.setVisibility(View.GONE);
            // 进入单人详情页
            mUserOnlyArea.setOnClickListener(this);

            mInfo = UserCache.getInstance().getUserByVoipIdOnlyInCache(mTarget);
            if (mInfo != null) {
                UserAvatarImage avatarImage = new UserAvatarImage(mInfo);
                // The round filter and the default loading bitmap are set before loadImage, which
                // shows the placeholder until the avatar arrives.
                avatarImage.filter = new RoundAvatarFilter();
                avatarImage.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
                mImageWorker.loadImage(avatarImage, mImage);
                mName.setText(mInfo.getDisplayName());
            }
        } else if (mBuddyType == 1) {
            // Overrides the title set in createView with the group chat title.
            mTitleBar.setTitle(R.string.message_setting_group_chat);
            mGroup = GroupCache.getInstance().getGroupByVoipIdOnlyInCache(mTarget);

            // 显示组成员的列表
            mGroupOnlyArea.setVisibility(View.VISIBLE);
            mUserOnlyArea.setVisibility(View.GONE);

            mExitGroupText.setVisibility(View.VISIBLE);
            mExitGroupText.setOnClickListener(this);

            // While the group isn't cached, the name row gets no click listener, so
            // showSetGroupNameDialog, which reads mGroup, can't run with it null.
            if (mGroup != null) {
                // 显示群名
                if (!TextUtils.isEmpty(mGroup.getName())) {
                    ((TextView) mGroupName.findViewById(R.id.description)).setText(mGroup.getName());
                } else {
                    ((TextView) mGroupName.findViewById(R.id.description)).setText(R.string.message_setting_group_chat_for_default);
                }
                // A new listener replaces the old one on every refresh; setting it again has no
                // other effect.
                mGroupName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                                "ac_button_times", StatisticWorkerKey.D3_GROUP_CHANGE_GROUP_NAME, 1L);
                        showSetGroupNameDialog();
                    }
                });
                // Redraws the grid so member names and avatars pick up the refreshed caches
                // without reloading members.
                mGridViewAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_message_settings_user_only_area: {
                // The double-click guard and the null check both have to pass; before the user is
                // cached, the tap does nothing.
                if (!CommonUtils.isFastDoubleClick() && mInfo != null) {
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                            "ac_button_times", StatisticWorkerKey.D3_1V1_BTN_USER_INFO_TOC2, 1L);
                    ContactDetailFragment.openContactDetailFragment(getActivity(), mInfo.getVoipID(), mInfo.getBuddyType(), mInfo.getLocalContactId(), mInfo.getPhoneNumber(), mInfo.getType(), false);
                }
            } break;
            case R.id.fragment_message_settings_clear_records: {
                if (!CommonUtils.isFastDoubleClick()) {
                    // The name stays empty when the user or group isn't cached; otherwise it is
                    // the user's name formatted as a phone number, or the group's own name,
                    // falling back to its default name.
                    String name = "";
                    if (mBuddyType == 0) {
                        if (mInfo != null) {
                            name = VTPhoneNumUtils.formatPhoneNum(mInfo.getName());
                        }
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                                "ac_button_times", StatisticWorkerKey.D3_1V1_BTN_CLEAR, 1L);
                    } else if (mBuddyType == 1) {
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                                "ac_button_times", StatisticWorkerKey.D3_GROUP_BTN_CLEAR, 1L);
                        if (mGroup != null) {
                            if (!TextUtils.isEmpty(mGroup.getName())) {
                                name = mGroup.getName();
                            } else {
                                name = mGroup.getDefaultGroupName();
                            }
                        }
                    }
                    showDeleteDialog(name, mTarget, mBuddyType);
                }
            } break;
            case R.id.fragment_message_settings_group_only_area_exitGroupText: {
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                        "ac_button_times", StatisticWorkerKey.D3_GROUP_BTN_EXIT, 1L);
                showExitGroupDialog();
            } break;
            default:
                break;
        }
    }

    //退出群聊对话框
    private void showExitGroupDialog() {
        // On confirm, an ongoing group call is cancelled before leaveGroup runs with this fragment
        // as delegate; the result comes back through the delegate methods at the end of this
        // class.
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.message_clouds_setting_group_chat_exit_group_title);
        builder.setPositiveButton(R.string.message_clouds_setting_group_chat_exit_group_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(CallStateManager.getsInstance().isGroupSpeaking()) {
                    MakeCallController.cancelGroupCall(true);
                }
                GroupSettingManager.leaveGroup(MessageSettingFragment.this, mTarget);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        V6AlertDialog dialog = builder.create();
        dialog.show();
    }

    //设置群聊昵称对话框
    private void showSetGroupNameDialog() {
        // Final because the save button reads the input view back from this builder.
        final V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.message_setting_group_chat_enter_group_name);
        if (TextUtils.isEmpty(mGroup.getName())) {
            builder.setInputView("");
        } else {
            builder.setInputView(mGroup.getName());
        }
        EditText editText = builder.getInputView();
        //昵称长度不能超过20个字符
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                if (length >= 20) {
                    ToastUtils.showToast(getActivity(), R.string.message_setting_group_chat_name_too_long);
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.bt_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimmed first, so a name of only spaces counts as empty and shows the
                // can't-be-empty toast instead of being sent.
                String gn = builder.getInputView().getText().toString().trim();
                if(!TextUtils.isEmpty(gn)){
                    // Nothing changes locally here; the label, the cached group and the database
                    // change in onTaskExecuteSuccess when a String result arrives.
                    GroupSettingManager.updateGroupName(MessageSettingFragment.this, mGroup.getVoipID(), gn);
                }else{
                    ToastUtils.showToast(getActivity(), R.string.message_setting_group_chat_can_not_empty);
                }
            }
        });

        final V6AlertDialog dialog = builder.create();
        // When the input gains focus, the dialog window asks for the soft keyboard to stay
        // visible.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.hasFocus())
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        dialog.show();
    }

    //删除对话框
    private void showDeleteDialog(String name, final long target, final int buddyType) {
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.cloud_delete_message_or_not));
        builder.setPositiveButton(R.string.message_clouds_setting_popup_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The clear runs on the thread pool to keep the database work off the main thread;
                // the toast follows once clearMessages returns.
                ThreadPool.runOnPool(new Runnable(){
                    @Override
                    public void run() {
                        ThreadDao.getInstance().clearMessages(target, buddyType);
                        ToastUtils.showToast(getActivity(), R.string.cloud_delete_message_or_not_yes);
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        V6AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts one view of the screen per resume, under the 1:1 or group key matching the buddy
        // type.
        if(mBuddyType == 0) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times", StatisticWorkerKey.D3_1V1_VIEW, 1L);
        } else if(mBuddyType == 1) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times", StatisticWorkerKey.D3_GROUP_VIEW, 1L);
        }

        // Reapplied on resume so the status bar matches this screen after returning from another
        // one.
        BaseActivity.setStatusBarOfProfile(getActivity(), true, true);
    }

    @Override
    public void onPause() {
        super.onPause();

        BaseActivity.setStatusBarOfProfile(getActivity(), true, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations from createView.
        GroupMemberDao.getInstance().removeDatabaseDataChangeListener(mDatabaseDataChangeListener);
        EventBus.getDefault().unregister(this);
    }

    //---------------- adapter of Group Member GridView -----------------------------
    private class GridViewAdapter extends BaseAdapter {

        /**
         * Inflates grid cells with the Activity context passed in from createView.
         */
        private LayoutInflater mInflater;

        public GridViewAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * A recycled cell may still show another member's avatar and name; clearing them first
         * keeps stale content off screen while the new avatar loads.
         */
        private void resetViewHolder(ViewHolder viewHolder) {
            viewHolder.avatar.setImageDrawable(null);
            viewHolder.name.setText("");
        }

        /**
         * Reads the fragment's mGroupMemberList on each call, so replacing that list and calling
         * notifyDataSetChanged is the whole update path.
         */
        @Override
        public int getCount() {
            return mGroupMemberList == null ? 0 : mGroupMemberList.size();
        }

        @Override
        public Object getItem(int position) {
            // With a null list, getCount is 0, so getView never reaches this branch.
            return mGroupMemberList == null ? Integer.valueOf(0) : (Serializable) mGroupMemberList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Positions past the current count are left unbound and returned as given.
            if (position < getCount()) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.group_member_item, null);
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.avatar = (ImageView) convertView.findViewById(R.id.image);
                    viewHolder.name = (TextView) convertView.findViewById(R.id.buddy_list_ll_buddy_item_name);
                    // The holder is stored under a keyed tag so the plain tag, set to the member
                    // or user below, can change without losing it.
                    convertView.setTag(R.layout.group_member_item, viewHolder);
                }

                ViewHolder viewHolder = (ViewHolder) convertView.getTag(R.layout.group_member_item);
                resetViewHolder(viewHolder);

                final GroupMember member = (GroupMember) getItem(position);
                // May be null when the member isn't in the user cache; the name and click handling
                // below branch on that, and the avatar is still built from it.
                final User memberInfo = UserCache.getInstance().getUserByVoipIdOnlyInCache(member.getVoipID());
                AvatarDataCache.getInstance().getAvatarUrlByVoipId(member.getVoipID());
                // The plain tag holds the member, replaced by the cached user when one exists.
                convertView.setTag(member);
                // Uses contains, not equals, so a member number that has extra characters around
                // the account's own number is still shown with the "me" label and gets no click
                // listener.
                if(member.getPhoneNumber().contains(VTAccountManager.getInstance().getPhoneNumber())) {
                    VoipLog.v("MessageSettingFragment", "me:" + VTAccountManager.getInstance().getPhoneNumber());
                    viewHolder.name.setText(R.string.account_catagory_name_for_me);
                } else {
                    if(memberInfo != null) { //缓存中有该用户信息, 以内存缓存为准
                        convertView.setTag(memberInfo);
                        // A usable name is shown formatted as a phone number; otherwise the phone
                        // number is shown in its simple format.
                        String name = memberInfo.canUseName() ? VTPhoneNumUtils.formatPhoneNum(memberInfo.getName()) : VTPhoneNumUtils.formatPhoneNumToSimple(memberInfo.getPhoneNumber());
                        viewHolder.name.setText(name);

                        // 添加点击事件
                        if(memberInfo.getType() == 2) {
                            // For cached users of type 2, a tap passes a double-click guard, sends
                            // a statistic and opens the detail page; other types open it only when
                            // they have a phone number, with no guard or statistic.
                            viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(!CommonUtils.isFastDoubleClick()) {
                                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                                                "ac_button_times", StatisticWorkerKey.D3_GROUP_BTN_USER_INFO_TOC2, 1L);
                                        ContactDetailFragment.openContactDetailFragment(getActivity(), memberInfo.getVoipID(), memberInfo.getBuddyType(), memberInfo.getLocalContactId(), memberInfo.getPhoneNumber(), memberInfo.getType(), false);
                                    }
                                }
                            });
                        } else {
                            viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!TextUtils.isEmpty(memberInfo.getPhoneNumber())) {
                                        // Records the tapped member before the detail page opens.
                                        mUser = memberInfo;
                                        ContactDetailFragment.openContactDetailFragment(getActivity(), memberInfo.getVoipID(), memberInfo.getBuddyType(), memberInfo.getLocalContactId(), memberInfo.getPhoneNumber(), memberInfo.getType(), false);
                                    }
                                }
                            });
                        }
                    } else { //缓存中没有该用户信息, 以群成员从DB取出的数据为准
                        // Same name rule as the cached branch, but applied to the group member row
                        // read from the database.
                        String name = member.canUseName() ? VTPhoneNumUtils.formatPhoneNum(member.getName()) : VTPhoneNumUtils.formatPhoneNumToSimple(member.getPhoneNumber());
                        viewHolder.name.setText(name);
                        viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!TextUtils.isEmpty(member.getPhoneNumber())) {
                                    mUser = member;
                                    ContactDetailFragment.openContactDetailFragment(getActivity(), member.getVoipID(), member.getBuddyType(), member.getLocalContactId(), member.getPhoneNumber(), member.getType(), false);
                                }
                            }
                        });
                    }
                }

                // Built from the cached user, which may be null, with the same round filter and
                // placeholder as the single-user avatar.
                UserAvatarImage avatarImage = new UserAvatarImage(memberInfo);
                avatarImage.filter = new RoundAvatarFilter();

                avatarImage.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
                mImageWorker.loadImage(avatarImage, viewHolder.avatar);
            }
            return convertView;
        }
    }

    static class ViewHolder {
        public ImageView avatar;
        public TextView name;
    }
    //---------------- adapter of Group Member GridView -----------------------------

    private void loadData() {
        // When a load is already running, the call is simply dropped; no second query is queued
        // after it.
        if (!mIsLoading) {
            AsyncTaskUtils.exeIOTask(new AsyncTask<Void, Void, List<GroupMember>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mIsLoading = true;
                }

                @Override
                protected List<GroupMember> doInBackground(Void... voids) {
                    // Runs on the IO executor and returns the members of the group whose id is
                    // mTarget.
                    return GroupMemberDao.getInstance().getGroupMembersFromGroup(mTarget);
                }

                @Override
                protected void onPostExecute(List<GroupMember> list) {
                    super.onPostExecute(list);
                    // Cleared before the detach check, so a load that finishes after the fragment
                    // leaves doesn't block later loads.
                    mIsLoading = false;
                    if(isDetached() || getActivity() == null) {
                        return;
                    }
                    // A null result keeps the previous member list on screen.
                    if(list != null) {
                        mGroupMemberList = list;
                        mGridViewAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 200 with RESULT_OK, opens the returned item in an edit screen with
        // mTelephoneNumber added as the phone extra; the new-task and clear-task flags start that
        // editor in a fresh task.
        switch (requestCode) {
            case 200:
                if(resultCode == Activity.RESULT_OK) {
                    if(!TextUtils.isEmpty(mTelephoneNumber)) {
                        Intent intent = new Intent(Intent.ACTION_EDIT, data.getData());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, mTelephoneNumber);
                        startActivity(intent);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Failed rename or leave requests get no handling or message here.
     */
    @Override
    public void onTaskExecuteFailed(int type, Object param) {

    }

    @Override
    public void onTaskExecuteSuccess(int type, Object param) {
        // Type 1 with a String param applies a new group name; type 2 removes the conversation and
        // leaves this screen; other types are ignored.
        switch (type) {
            case 1: {
                if(param instanceof String) {
                    // The "updated" flag in the group's extra JSON is written once: if it is
                    // already true, this block is skipped; a JSON error shows the save-failed
                    // toast and returns before the name is stored.
                    if (!mGroup.getGroupExtraData().toJSONObject().optBoolean("updated", false)) {
                        try {
                            Group.GroupExtraData extraData = new Group.GroupExtraData(mGroup.getGroupExtraData().toJSONObject().put("updated", true).toString());
                            mGroup.setGroupExtraData(extraData);
                            GroupDao.getInstance().updateExtraDataByGroupId(mTarget, extraData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.showToast(getActivity(), R.string.message_setting_group_chat_save_failed);
                            return;
                        }
                    }

                    // The label, the cached group object and the group table are all updated, so
                    // the new name shows at once and survives the next cache reload.
                    String gn = (String) param;
                    ((TextView) mGroupName.findViewById(R.id.description)).setText(gn);
                    mGroup.setName(gn);
                    GroupDao.getInstance().updateGroupNameByGroupId(mTarget, gn);
                    ToastUtils.showToast(getActivity(), R.string.message_setting_group_chat_save_succeed);
                }
            } break;
            case 2: {
                ThreadPool.runOnPool(new Runnable() {
                    @Override
                    public void run() {
                        // Deletes the conversation thread on a pool thread while the UI pops the
                        // whole fragment stack right away, without waiting for the delete to
                        // finish.
                        ThreadDao.getInstance().deleteThreadByTarget(mTarget, mBuddyType);
                    }
                });
                FragmentNaviUtils.popAllFragmentFromStack(getActivity());
            } break;
            default:
                break;
        }
    }
}
