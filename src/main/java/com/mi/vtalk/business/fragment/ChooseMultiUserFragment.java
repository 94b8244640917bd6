/*
 * Shows the user's friends as a letter-indexed list and lets them pick several, with a search box
 * that filters the list. The picks are then either handed back to a listener or used to create a
 * group. Friends load off the UI thread through FetchUsersQueryTask, which refreshData throttles
 * with mIsLoading and mPendingNewQuery. Searches are delayed through mHandler and run in
 * mQueryTask, and notifyAdapter decides from mCurrentSearchKey which of the two lists the adapter
 * shows. The adapter reports selection changes through onChooseItem and onAntiChooseItem, which
 * show or hide a bottom PopupWindow whose row of avatar slots mirrors the selection.
 * initDataResult sets how the confirm and back buttons report results, and the EventBus
 * registration made in onCreateView is undone in onDestroy.
 */
package com.mi.vtalk.business.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.BaseActivity;
import com.mi.vtalk.business.activity.SingleCallActivity;
import com.mi.vtalk.business.adapter.ChooseMultiUsersAdapter;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.GroupCache;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.GroupMemberDao;
import com.mi.vtalk.business.database.SearchUserDao;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.database.pojo.GroupMember;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.GroupSettingManager;
import com.mi.vtalk.business.manager.ImageCacheManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.KeyboardUtils;
import com.mi.vtalk.business.utils.NetworkUtils;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.UserAvatarImage;
import com.mi.vtalk.business.view.VoipTitleBar;
import com.mi.vtalk.business.view.listview.IndexableListView;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.pinyin.PinyinUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment is itself the text watcher, click, scroll and adapter-selection listener, and the
 * group-creation delegate, so the same instance is passed wherever one of these is needed.
 */
public class ChooseMultiUserFragment extends VoipBaseFragment implements
        TextWatcher, View.OnClickListener, AbsListView.OnScrollListener, ChooseMultiUsersAdapter.OnChooseItemListener, GroupSettingManager.GroupSettingDelegate {

    private VoipTitleBar mTitleBar;
    private IndexableListView mListView;
    private View mEmptyPopUp;
    private ChooseMultiUsersAdapter mAdapter;
    private EditText mSearchEditText;
    private ImageWorker mImageWorker;
    private View mLoadingFooterView;
    private ViewGroup mEmptyFooterView;
    private View mRootView;
    private View mSearchArea;
    private static final String TAG = "ChooseMultiUserFragment";
    private TextView mNoSearchTv;
    private ImageView mClearBtn;
    /**
     * Stays null until the first friend load finishes, and onPreExecute uses that null to decide
     * whether to show the loading footer.
     */
    private ArrayList<User> mAllFriendUsers;
    /**
     * Set to null when a search starts, so a redraw before the new result arrives shows no stale
     * matches.
     */
    private ArrayList<User> mSearchedResultList;
    /**
     * Holds the key last applied. Empty or null means the full friend list is shown, and
     * startSearch compares against it to skip scheduling a search for unchanged text.
     */
    private String mCurrentSearchKey;
    private final int MSG_START_SEARCH = 0;
    /**
     * Together with mPendingNewQuery, this keeps at most one friend load running and folds refresh
     * requests made during a load into a single follow-up load.
     */
    private volatile boolean mIsLoading = false;
    private volatile boolean mPendingNewQuery = false;

    private PopupWindow mPopupWindow;
    private RelativeLayout mLayout;
    private View mPopupView;
    private HorizontalScrollView mHorizontalScrollView;
    private LinearLayout mHorizontalLayout;
    private TextView mConfirmButton;
    private boolean mLayoutInited = false;
    /**
     * Both sizes start in dp and are converted to pixels in place by createView, so they hold
     * pixels only after it has run.
     */
    private int mImageAvatarInHorizontalLayoutWidth = 37;// dp
    private int mImageAvatarInHorizontalPadding = 17;// dp
    private int mMaxChoosedUsers;
    private View mSelected;
    private AsyncTask<Void, Void, ArrayList<User>> mQueryTask;
    private ArrayList<String> mBlackListUsers = new ArrayList<>();
    /**
     * Voip ids of people already in the group. When non-empty, the popup stays visible even with
     * nothing newly chosen, these ids are left out of the returned selection, and their avatar
     * slots cannot be tapped.
     */
    private ArrayList<Long> mOriginGroupMembers;
    private ArrayList<User> mJoinedUsers = new ArrayList<>();
    /**
     * Chooses what the confirm button does; any value other than the two handled in onClick makes
     * confirm do nothing.
     */
    private int mRequestCode;
    private FragmentDataListener mDataListener;


    /**
     * Runs the delayed search and reads the search text when the message is delivered, so it
     * always searches the latest text rather than the text at scheduling time.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_SEARCH:
                    search(getSearchKeyWord());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Must be called before the user confirms or goes back; without a listener, results are not
     * delivered, but the fragment still closes.
     */
    public void initDataResult(int requestCode, FragmentDataListener dataListener) {
        mRequestCode = requestCode;
        mDataListener = dataListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_search_text:
                mSearchEditText.setText("");
                break;
            case R.id.title_right_btn:
                // The fast-double-click guard keeps one confirm from delivering a result or
                // creating a group twice.
                if (!CommonUtils.isFastDoubleClick()) {
                    switch (mRequestCode) {
                        case 1001:
                            if (mDataListener != null) {
                                ArrayList<User> selectUsers = new ArrayList<>();
                                for (User user : mAdapter.getSelectedUsers()) {
                                    // Drops users who are already members. For example, with
                                    // original ids [5, 9] and selected users 5, 9 and 12, only
                                    // user 12 goes into the bundle.
                                    if (mOriginGroupMembers != null && mOriginGroupMembers.contains(user.getVoipID())) {
                                        continue;
                                    }
                                    selectUsers.add(user);
                                }
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList("selectedUsers", selectUsers);
                                // The filtered list travels under the key "selectedUsers" with
                                // RESULT_OK.
                                mDataListener.onFragmentResult(mRequestCode, Activity.RESULT_OK, bundle);
                            }
                            // The fragment closes even when no listener was set.
                            finish();

                            break;
                        case 1002:
                            if (null == mAdapter || null == mAdapter.getSelectedUsers()) {
                                VoipLog.e(TAG, "mAdapter is null when REQUEST_START_GROUP_CHAT!");
                                return;
                            }
                            List<Long> vuids = new ArrayList<>();
                            StringBuilder defaultName = new StringBuilder();
                            for (User user : mAdapter.getSelectedUsers()) {
                                vuids.add(user.getVoipID());
                                // Each name is followed by the separator. For users A and B this
                                // gives "A、B、", and the substring below trims the trailing
                                // separator to "A、B".
                                defaultName.append(user.getDisplayName()).append("、");
                            }
                            // The current account's own id is appended so the creator is part of
                            // the new group.
                            vuids.add(VTAccountManager.getInstance().getVoipIdAsLong());
                            // Without a network connection, only a toast is shown and the fragment
                            // stays open; success or failure comes back through
                            // onTaskExecuteSuccess or onTaskExecuteFailed.
                            if (NetworkUtils.hasNetwork(getActivity())) {
                                GroupSettingManager.createGroup(getActivity(), this, defaultName.substring(0, defaultName.length() - 1).toString(), vuids);
                            } else {
                                ToastUtils.showToast(getActivity(), R.string.network_disable);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case R.id.search:
                // Falls through to default after requesting focus, so this case does nothing
                // further.
                mSearchEditText.requestFocus();
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment builds no view, and none of the fields set in createView
        // are initialised.
        if (container == null) {
            return null;
        }
        mRootView = inflater.inflate(R.layout.choose_multi_user_fragment, container, false);
        createView();
        blockEvent(mRootView);
        // Registering here is paired with unregistering in onDestroy.
        EventBus.getDefault().register(this);
        return mRootView;
    }


    public void createView() {
        mLayout = (RelativeLayout) mRootView.findViewById(R.id.layout);
        // Reads everything from the arguments bundle, so the fragment must be created with
        // arguments; maxChoosedUsers defaults to 3 when missing.
        mBlackListUsers = getArguments().getStringArrayList("filterUsers");
        mMaxChoosedUsers = getArguments().getInt("maxChoosedUsers", 3);

        // Converts dp to pixels. At a density of 2.0, 37 dp becomes 74 px and 17 dp becomes 34 px.
        mImageAvatarInHorizontalLayoutWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mImageAvatarInHorizontalLayoutWidth, getResources().getDisplayMetrics());
        mImageAvatarInHorizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mImageAvatarInHorizontalPadding, getResources().getDisplayMetrics());

        mImageWorker = new ImageWorker(getActivity());
        mImageWorker.setImageCache(ImageCacheManager.get(getActivity(), "common_image_cache_2"));

        getActivity().closeOptionsMenu();
        mTitleBar = (VoipTitleBar) mRootView.findViewById(R.id.title_bar_group);
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back reports RESULT_CANCELED with a null bundle before the fragment is
                // popped.
                if (mDataListener != null) {
                    mDataListener.onFragmentResult(mRequestCode, Activity.RESULT_CANCELED, null);
                }
                  finish();
            }
        });
        mTitleBar.setTitle(R.string.title_choose_user);

        mTitleBar.getRightImageBtn().setVisibility(View.GONE);

        mEmptyPopUp = mRootView.findViewById(R.id.empty_ViewList);
        mEmptyPopUp.setVisibility(View.GONE);

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.search_user_head_view, null);
        mSearchEditText = (EditText) headerView.findViewById(R.id.search);
        mSearchEditText.addTextChangedListener(this);
        mSearchEditText.setOnClickListener(this);
        // Maps each global font-size setting to a dimension resource; any other value keeps the
        // size from the layout.
        switch (TextSizeUtils.getFontSize()){
            case TextSizeUtils.fontSizeBig:
                mSearchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.voip_message_text_small));
                break;
            case TextSizeUtils.fontSizeMiddle:
                mSearchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.voip_message_text_normal));
                break;
            case TextSizeUtils.fontSizeStandard:
                mSearchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.voip_message_text_big));
                break;
        }

        mClearBtn = (ImageView) headerView.findViewById(R.id.clear_search_text);
        mClearBtn.setOnClickListener(this);
        mClearBtn.setVisibility(View.GONE);
        mNoSearchTv = (TextView) headerView.findViewById(R.id.tv_no_result);
        mNoSearchTv.setVisibility(View.GONE);
        mSearchArea = headerView.findViewById(R.id.search_area);

        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.user_friend_foot_view, null);
        mLoadingFooterView = footerView.findViewById(R.id.loading);
        mLoadingFooterView.setVisibility(View.GONE);
        mEmptyFooterView = (ViewGroup) footerView.findViewById(R.id.empty_friends);
        TextView empty = (TextView) mEmptyFooterView.findViewById(R.id.empty_ViewList);
        empty.setText(getString(R.string.friend_is_empty));
        Drawable drawable = getResources().getDrawable(R.drawable.empty_leading_img);
        empty.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        mListView = (IndexableListView) mRootView.findViewById(R.id.friend_list);
        mListView.setDivider(null);
        mListView.setOnScrollListener(this);
        // The header comes before the user rows, so the section indexer adds getHeaderViewsCount
        // to convert between adapter indexes and list positions.
        mListView.addHeaderView(headerView);
        mListView.addFooterView(footerView);

        // Touching the list takes focus from the search box and hides the keyboard.
        mListView.setOnTouchFocusClearListener(new IndexableListView.OnTouchEventFocusListener() {
            @Override
            public void onTouchClearFocus() {
                forceLoseEditTextFocus();
            }
        });

        mAdapter = new ChooseMultiUsersAdapter(getActivity());
        mAdapter.setImageWorker(mImageWorker, mImageWorker.avatarBmpCache);
        mAdapter.setOnChooseItemListener(this);
        mAdapter.setMaxChoosed(mMaxChoosedUsers);
        mListView.setSectionIndexer(mSectionIndexer);
        mListView.enableHighlightIndexBar(true);
        mListView.setOnItemClickListener(mAdapter);
        // The bottom margin switches to 5 dp while the selection popup exists and back to 75 dp in
        // hidePopupView.
        mListView.setIndexerMarginTopDp(65);
        mListView.setIndexerMarginBottomDp(75);
        mListView.setAdapter(mAdapter);


        // The first element of the "origin_group_member" list is itself taken as the list of
        // existing member ids.
        ArrayList list = getArguments().getParcelableArrayList("origin_group_member");
        if (null != list) {
            mOriginGroupMembers = (ArrayList<Long>) list.get(0);
            if (null != mAdapter) {
                mAdapter.setOriginGroupMembers(mOriginGroupMembers);
            }
        }
        // The load is asynchronous, so the preselection below runs before the friend list has
        // arrived.
        refreshData();

        // In invite mode, the title changes and the existing members other than the current user
        // are placed in the avatar row by calling onChooseItem directly.
        if (null != mOriginGroupMembers && !mOriginGroupMembers.isEmpty()) {
            mTitleBar.setTitle(R.string.invite_member);
            BaseActivity.setStatusBarOfProfile(getActivity(), true, true);
            // If the call's room id matches no cached group, the call's joined users are shown;
            // otherwise each member is read from the group-member table, and ids missing there are
            // skipped.
            Group group = GroupCache.getInstance().getGroupByVoipId(CallStateManager.getsInstance().getRoomId());
            if (group == null) {
                List<User> mJoinedusers = CallStateManager.getsInstance().getJoinedUsers();
                for (User user : mJoinedusers) {
                    if (user.getVoipID() != VTAccountManager.getInstance().getVoipIdAsLong()) {
                        onChooseItem(user);
                    }
                }
            } else {
                for (long vuid : mOriginGroupMembers) {
                    if (vuid != VTAccountManager.getInstance().getVoipIdAsLong()) {
                        GroupMember groupMember = GroupMemberDao.getInstance().getGroupMember(CallStateManager.getsInstance().getRoomId(), vuid);
                        if (groupMember != null) {
                            onChooseItem(groupMember);
                        }
                    }
                }
            }
        }

    }





    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }



    @Override
    public void afterTextChanged(Editable s) {
        // Every edit goes through startSearch, which either resets immediately or schedules a
        // delayed search.
        startSearch();

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll state change drops search focus. Flinging pauses image loading, and every
        // other state resumes it.
        forceLoseEditTextFocus();

        if (scrollState == SCROLL_STATE_FLING) {
            mImageWorker.pause();
        } else {
            mImageWorker.resume();
        }

        // Once the finger starts dragging, whichever view holds focus in the activity gives it up.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            View view1 = getActivity().getCurrentFocus();
            if (view1 != null) {
                view1.clearFocus();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

    }

    /**
     * The popup content is built only when mPopupView is null, and hidePopupView resets it to
     * null, so each new show cycle starts with three fresh empty slots.
     */
    private void showPopupView() {
        if (mPopupView == null) {
            mPopupView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_bottom_select_bar_group, null);
            mSelected = mPopupView.findViewById(R.id.choose_friend_layout);
            mSelected.setVisibility(View.VISIBLE);
            mHorizontalScrollView = (HorizontalScrollView) mPopupView.findViewById(R.id.hs_seleced_friend);
            mConfirmButton = (TextView) mPopupView.findViewById(R.id.title_right_btn);
            mConfirmButton.setOnClickListener(this);
            mHorizontalLayout = (LinearLayout) mPopupView.findViewById(R.id.ll_horizontal_ellipse);
            // Adds the three empty avatar slots the row always starts with.
            initLayout();
            mSelected.setVisibility(View.VISIBLE);
            mListView.setIndexerMarginBottomDp(5);
        }
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow(mPopupView, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // Lets the soft keyboard appear while the popup is up and resizes the window around
            // it.
            mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            mLayout = (RelativeLayout) mRootView.findViewById(R.id.layout);
            //noinspection ConstantConditions
            mPopupWindow.showAtLocation(LayoutInflater.from(getActivity()).inflate(R.layout.choose_multi_user_fragment, null), Gravity.BOTTOM, 0, 0);
            // This view is visible only while the popup is shown and is hidden again in
            // hidePopupView.
            mEmptyPopUp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the list height to MATCH_PARENT and the 75 dp indexer margin. mPopupWindow is
     * cleared only when it was showing.
     */
    private void hidePopupView() {
        mEmptyPopUp.setVisibility(View.GONE);
        if (mPopupView != null) {
            mSelected.setVisibility(View.GONE);
            mPopupView = null;
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
            param.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            mListView.setLayoutParams(param);
            mListView.setIndexerMarginBottomDp(75);
        }
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    /**
     * Called by the adapter and, in invite mode, directly from createView. The popup is hidden
     * only when both the adapter's selection and the original members are empty.
     */
    @Override
    public void onChooseItem(User user) {
        if (mAdapter == null)
            return;
        List<User> chooseditems = mAdapter.getSelectedUsers();
        if ((null == chooseditems || chooseditems.isEmpty())
                && (null == mOriginGroupMembers || mOriginGroupMembers.isEmpty())) {
            hidePopupView();
        } else {
            showPopupView();
            if (null == chooseditems || chooseditems.isEmpty()) {
                // Confirm is enabled only when something is newly selected. For example, with
                // original members and no new pick, the popup shows a disabled button whose label
                // counts 0.
                mConfirmButton.setEnabled(false);
            } else {
                mConfirmButton.setEnabled(true);
            }
            mConfirmButton.setText(getString(R.string.multi_confirm, chooseditems.size()));
            // Scrolls right by one slot plus its margin (108 px at density 2.0) after 300 ms, so
            // that the row has laid out the newly filled slot first.
            GlobalData.globalUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mHorizontalScrollView.scrollBy(mImageAvatarInHorizontalLayoutWidth + mImageAvatarInHorizontalPadding, 0);
                }
            }, 300L);
            // Fills the leftmost empty slot with this user's avatar.
            setPlaceholderImageView(user);
        }
        //if we click the choose item, try to lose editText's focus
        forceLoseEditTextFocus();
    }


    @Override
    public void onAntiChooseItem(User user) {
        if (mAdapter == null)
            return;
        List<User> chooseditems = mAdapter.getSelectedUsers();
        // The slot is cleared before the visibility check, so an emptied row is already rebuilt if
        // the popup stays.
        clearPlaceholderImageView(user);
        //if we click the choose item, try to lose editText's focus
        forceLoseEditTextFocus();
        if ((null == chooseditems || chooseditems.isEmpty())
                && (null == mOriginGroupMembers || mOriginGroupMembers.isEmpty())) {
            hidePopupView();
        } else {
            showPopupView();
            if (null == chooseditems || chooseditems.isEmpty()) {
                mConfirmButton.setEnabled(false);
            } else {
                mConfirmButton.setEnabled(true);
            }
            mConfirmButton.setText(getString(R.string.multi_confirm, chooseditems.size()));
        }
    }


    /**
     * The slot count is fixed at three and does not depend on mMaxChoosedUsers.
     */
    private void initLayout() {
        for (int i = 0; i < 3; i++)
            addPlaceholderImageView(i);
    }

    /**
     * A null tag marks a slot as empty and shows the add icon. Every slot except the one at index
     * 0 gets a left margin, so the row starts flush.
     */
    private void addPlaceholderImageView(int pos) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setTag(null);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageResource(R.drawable.chatting_setmode_msg_add_btn);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(mImageAvatarInHorizontalLayoutWidth, mImageAvatarInHorizontalLayoutWidth);
        param.gravity = Gravity.CENTER_VERTICAL;
        if (pos != 0) {
            param.setMargins(mImageAvatarInHorizontalPadding, 0, 0, 0);
        }
        mHorizontalLayout.addView(imageView, pos, param);
    }

    /**
     * Filled slots always sit before empty ones, because removal shifts the row left and appends a
     * new empty slot at the end. The scan therefore either finds the user already shown and
     * returns, or stops at the first free slot; when all slots are full, the user gets no avatar.
     */
    private void setPlaceholderImageView(User user) {
        int childCount = mHorizontalLayout.getChildCount();
        ImageView emptyPlaceholder = null;
        for (int i = 0; i < childCount; i++) {
            ImageView imageView = (ImageView) mHorizontalLayout.getChildAt(i);
            if (imageView.getTag() == null) {
                emptyPlaceholder = imageView;
                break;
            } else if (imageView.getTag().equals(user))
                return;
        }
        VoipLog.d(TAG, "setPlaceholderImageView emptyPlaceholder=" + emptyPlaceholder);
        if (emptyPlaceholder != null) {
            emptyPlaceholder.setTag(user);

            UserAvatarImage avatar = new UserAvatarImage(user);
            avatar.filter = new RoundAvatarFilter();
            avatar.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
            mImageWorker.loadImage(avatar, emptyPlaceholder);
            // Slots of existing members get no click listener. Other slots pass their tagged user
            // to the adapter's changeSeletedState when tapped.
            if (mOriginGroupMembers == null || !mOriginGroupMembers.contains(user.getVoipID())) {
                emptyPlaceholder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        User user = (User) v.getTag();
                        mAdapter.changeSeletedState(user);
                    }
                });
            }
        }
    }

    /**
     * Removes the user's slot, clears the new first slot's margin and appends an empty slot, so
     * the count stays constant. For example, [A, B, empty] minus A becomes [B, empty, empty], with
     * B flush left.
     */
    private void clearPlaceholderImageView(User user) {
        int childCount = mHorizontalLayout.getChildCount();
        ImageView targetPlaceholder = null;
        int inc = 0;
        for (int i = 0; i < childCount; i++) {
            ImageView imageView = (ImageView) mHorizontalLayout.getChildAt(i);
            if (imageView.getTag() != null && imageView.getTag().equals(user)) {
                targetPlaceholder = imageView;
                inc = 0;
                break;
            }
        }
        VoipLog.d(TAG, "clearPlaceholderImageView targetPlaceholder=" + targetPlaceholder);
        if (targetPlaceholder != null) {
            mHorizontalLayout.removeView(targetPlaceholder);
            if (inc == 0) {
                View firstElement = mHorizontalLayout.getChildAt(0);
                if (firstElement != null && firstElement.getLayoutParams() != null) {
                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) firstElement
                            .getLayoutParams();
                    param.setMargins(0, 0, 0, 0);
                }
            }
            addPlaceholderImageView(mHorizontalLayout.getChildCount());//when delete one ,add a new one to the view
        }
    }

    /**
     * The keyboard is hidden only when the input method manager reports it as active; focus is
     * cleared either way.
     */
    private void forceLoseEditTextFocus() {
        mSearchEditText.clearFocus();
        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isOpen = inputMgr.isActive();
        if (isOpen) {
            inputMgr.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * While a load runs, the request is only flagged; onPostExecute then starts one more load.
     */
    private void refreshData() {
        if (mIsLoading) {
            mPendingNewQuery = true;
        } else {
            AsyncTaskUtils.exeIOTask(new FetchUsersQueryTask());
        }
    }

    private class FetchUsersQueryTask extends AsyncTask<Boolean, ArrayList<User>, ArrayList<User>> {
        //fetch all friend users
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so refreshData calls from this
            // point on are deferred.
            mIsLoading = true;
            // The spinner appears only on the first load; later refreshes keep the old list on
            // screen.
            if (mAllFriendUsers == null) {
                mLoadingFooterView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<User> doInBackground(Boolean... params) {
            String myPhoneNumber = VTAccountManager.getInstance().getPhoneNumber();
            ArrayList<User> allUser = UserCache.getInstance().getAllFirendUser();
            if (null != allUser && !allUser.isEmpty()) {
                // Removes in place every friend whose phone number contains the user's own number.
                // The index advances only when nothing is removed, so for [me, me, X] both "me"
                // entries go and X stays.
                for (int i = 0; i < allUser.size(); ) {
                    User user1 = allUser.get(i);
                    if (user1.getPhoneNumber().contains(myPhoneNumber)) {
                        allUser.remove(i);
                    } else {
                        i++;
                    }
                }
            }
            // Uses the same ordering as search results, UserCache.compareUser.
            Collections.sort(allUser, new Comparator<User>() {
                @Override
                public int compare(User lhs, User rhs) {
                    return UserCache.compareUser(lhs, rhs);
                }
            });
            return allUser;
        }

        @Override
        protected void onPostExecute(ArrayList<User> result) {
            if (result != null) {
                mIsLoading = false;
                // If the fragment is detached or has no activity, the views are left untouched;
                // mIsLoading has already been cleared.
                if (isDetached()) {
                    return;
                }
                if (getActivity() == null) {
                    return;
                }
                mLoadingFooterView.setVisibility(View.GONE);
                mAllFriendUsers = result;
                // An empty list shows the empty footer and hides both the index bar and the search
                // area.
                if (mAllFriendUsers != null && mAllFriendUsers.size() > 0) {
                    mEmptyFooterView.setVisibility(View.GONE);
                    mListView.showIndexBar();
                    mSearchArea.setVisibility(View.VISIBLE);
                } else {
                    mEmptyFooterView.setVisibility(View.VISIBLE);
                    mListView.hideIndexBar();
                    mSearchArea.setVisibility(View.GONE);
                }

                if (mAdapter != null) {
                    notifyAdapter();
                }

                // Starts the single load that was deferred by refresh requests made during this
                // one.
                if (mPendingNewQuery) {
                    mPendingNewQuery = false;
                    refreshData();
                }

            }
        }

    }

    /**
     * Removing before posting folds a burst of cache-change events into one refresh on the UI
     * handler.
     */
    public void onEvent(VtalkEvent.UserCacheChangeEvent event) {
        GlobalData.globalUIHandler.removeCallbacks(mRefreshTask);
        GlobalData.globalUIHandler.post(mRefreshTask);
    }


    /**
     * Avatar changes need no reload, only a redraw of the visible rows.
     */
    public void onEventMainThread(VtalkEvent.AvatarDataCacheChangeEvent event) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private Runnable mRefreshTask = new Runnable() {
        @Override
        public void run() {
            refreshData();
        }
    };

    /**
     * Tears down in this order: stops event delivery, drops any pending search, cancels a running
     * search, dismisses the popup and stops image loading. The status bar is restored only inside
     * SingleCallActivity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        mHandler.removeMessages(MSG_START_SEARCH);
        cancelQueryTask();
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        mImageWorker.stop();
        if (getActivity() instanceof SingleCallActivity) {
            BaseActivity.setStatusBarOfProfile(getActivity(), false, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        KeyboardUtils.hideSoftInput(getActivity());
    }

    /**
     * Shows an alert dialog when group creation fails; the fragment stays open.
     */
    @Override
    public void onTaskExecuteFailed(int taskID, Object param) {
        DialogUtils.showNormalDialog(getActivity(), 0, R.string.create_group_fail_message, R.string.alert_alert_ok, 0, null, null);
    }

    /**
     * param is expected to be the new conversation's Thread, whose message feed is opened; this
     * method does not pop the fragment.
     */
    @Override
    public void onTaskExecuteSuccess(int taskID, Object param) {
        if (param != null && getActivity() != null && !isDetached()) {
            VoipLog.i(TAG, "create group success");
            com.mi.vtalk.business.database.pojo.Thread thread = (com.mi.vtalk.business.database.pojo.Thread) param;
            MessageFeedsFragment.openMessageFeedsFragment(getActivity(), thread.getTarget(), thread.getBuddyType());

        }
    }


    /**
     * Provides 27 sections, A to Z followed by #, matching the index bar letters.
     */
    private SectionIndexer mSectionIndexer = new SectionIndexer() {
        @Override
        public Object[] getSections() {
            String[] sections = new String["ABCDEFGHIJKLMNOPQRSTUVWXYZ#".length()];
            for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".length(); i++)
                sections[i] = String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".charAt(i));
            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            int pos = 0;
            if (mAdapter.getUserList() != null) {
                // walk back from the requested section to the nearest one that has users
                for (; section >= 0; section--) {
                    if (section == 0) {
                        break;
                    }
                    for (int i = 0; i < mAdapter.getUserList().size(); i++) {
                        User user = mAdapter.getUserList().get(i);
                        char name = PinyinUtils.getFirstLetterByName(user.getName());
                        if (String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".charAt(section)).equalsIgnoreCase(String.valueOf(name))) {
                            pos = i + mListView.getHeaderViewsCount();
                            return pos;
                        }
                    }
                }
            }
            return pos;
        }

        @Override
        public int getSectionForPosition(int position) {
            int section = position;
            if (position >= mListView.getHeaderViewsCount()) {
                if (mAdapter.getUserList() != null && !mAdapter.getUserList().isEmpty()) {
                    User user = mAdapter.getUserList().get(position - mListView.getHeaderViewsCount());
                    char name = PinyinUtils.getFirstLetterByName(user.getName());
                    section = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(name);
                } else {
                    section = 0;
                }
            }
            return section;
        }

    };

    /**
     * Trimming means text made only of spaces counts as empty and resets the list.
     */
    private String getSearchKeyWord() {
        return mSearchEditText.getText().toString().trim();
    }

    /**
     * Empty text resets immediately. New non-empty text schedules a search 300 ms later, and each
     * message that fires searches whatever text is current at that moment.
     */
    private void startSearch() {
        String searchKey = getSearchKeyWord();
        if (TextUtils.isEmpty(searchKey)) {
            cancelQueryTask();
            mCurrentSearchKey = "";
            mNoSearchTv.setVisibility(View.GONE);
            mClearBtn.setVisibility(View.GONE);
            mListView.showIndexBar();
            mAdapter.setSearchKey(mCurrentSearchKey);
            notifyAdapter();
        } else if (!TextUtils.equals(mCurrentSearchKey, searchKey)) {
            mListView.hideIndexBar();
            mClearBtn.setVisibility(View.VISIBLE);
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_START_SEARCH;
            mHandler.sendMessageDelayed(msg, 300L);
        }
    }

    /**
     * Cancels any running search and sets the key on the adapter before the query finishes.
     */
    private void search(final String keyword) {
        cancelQueryTask();
        mCurrentSearchKey = keyword;
        mAdapter.setSearchKey(mCurrentSearchKey);
        mQueryTask = new AsyncTask<Void, Void, ArrayList<User>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mNoSearchTv.setVisibility(View.GONE);
                mSearchedResultList = null;
                mLoadingFooterView.setVisibility(View.VISIBLE);
            }

            @Override
            protected ArrayList<User> doInBackground(Void... params) {
                // Users of type 2 are excluded from the database query.
                Set<Integer> ignoreUserType = new HashSet<Integer>();
                ignoreUserType.add(2);
                ArrayList<User> result = SearchUserDao.getInstance().query(keyword, ignoreUserType);
                ArrayList<User> userList = new ArrayList<User>();
                String myPhoneNumber = VTAccountManager.getInstance().getPhoneNumber();
                for (User u : result) {
                    // Drops null entries and entries whose phone number contains the user's own
                    // number; users with no phone number are kept.
                    if (u != null && (u.getPhoneNumber() == null || !u.getPhoneNumber().contains(myPhoneNumber))) {
                        userList.add(u);
                    }
                }
                Collections.sort(userList, new Comparator<User>() {
                    @Override
                    public int compare(User lhs, User rhs) {
                        return UserCache.compareUser(lhs, rhs);
                    }
                });

                return userList;
            }

            @Override
            protected void onPostExecute(ArrayList<User> result) {
                super.onPostExecute(result);
                mLoadingFooterView.setVisibility(View.GONE);
                mSearchedResultList = result;
                notifyAdapter();
                // An empty result shows the no-result text with the keyword highlighted inside it.
                if (result == null || result.isEmpty()) {
                    mNoSearchTv.setVisibility(View.VISIBLE);
                    CommonUtils.highlightSubStr(mNoSearchTv,
                            getString(R.string.search_no_result, keyword), keyword, getResources().getColor(R.color.red_red_008));
                }
            }
        };
        AsyncTaskUtils.exe(mQueryTask);
    }

    /**
     * The search key, not which task finished last, decides which list the adapter gets.
     */
    private void notifyAdapter() {
        if (TextUtils.isEmpty(mCurrentSearchKey)) {
            mAdapter.setUserList(mAllFriendUsers);
        } else {
            mAdapter.setUserList(mSearchedResultList);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only a task that is currently running is cancelled; a task still pending or already finished
     * is left alone.
     */
    private void cancelQueryTask() {
        if (mQueryTask != null && mQueryTask.getStatus() == AsyncTask.Status.RUNNING) {
            mQueryTask.cancel(true);
        }
    }

    /**
     * Hides the keyboard and dismisses the popup before popping, so neither outlives the
     * fragment's view.
     */
    private void finish() {
        forceLoseEditTextFocus();
        if (null != mPopupWindow && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        FragmentNaviUtils.popFragmentFromStack(getActivity());

    }

    /**
     * Hides the popup and, if the search box is empty but focused, moves focus to the avatar row.
     * It always returns false.
     */
    @Override
    public boolean onBackPressed() {
        hidePopupView();
        if (TextUtils.isEmpty(mSearchEditText.getText().toString()) && mSearchEditText.isFocused()) {
            if (mHorizontalLayout != null) {
                mHorizontalLayout.requestFocus();
            }
        }
        return false;
    }


}
