/*
 * Shows the user's friends as an alphabetically indexed list, with a footer that switches between
 * a permission prompt, a loading prompt, an invite prompt, and rows for local contacts, the
 * blacklist and a total count. refreshData starts AsyncQueryTask, which reads friends from
 * UserCache off the UI thread, drops the user's own number and duplicate local contacts, and sorts
 * by name. Its onPostExecute stores the list in mUserList, pushes it into the adapter through
 * notifyAdapter and redraws the footer through updateFooterView. EventBus cache-change events
 * rerun the query and the blacklist count. mIsLoading and mPendingNewQuery turn overlapping
 * refresh requests into one queued rerun.
 */
package com.mi.vtalk.business.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.adapter.ContactListAdapter;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.event.ShowSearchTabEvent;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.PermissionManager;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.VoipTabHost;
import com.mi.vtalk.business.view.listview.IndexableListView;
import com.mi.vtalk.business.view.listview.XMBaseListView;
import com.mi.vtalk.contacts.ContactsManager;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.pinyin.PinyinUtils;
import com.mi.vtalk.preference.BlackListPreference;
import com.mi.vtalk.user.BlackListManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Tab page that listens to its own list for scroll state and row clicks; it also receives EventBus
 * events through the onEvent and onEventMainThread methods below.
 */
public class ContactsListFragment extends BaseTabHostFragment implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private final String TAG = ContactsListFragment.class.getSimpleName();
    private ImageWorker mImageWorker;
    private IndexableListView mContactListView;
    private LinearLayout mFooterView;
    private ViewGroup mLoadingFooterView;
    private ViewGroup mEmptyFooterView;
    /**
     * True while the list is flinging; set together with pausing the image worker in
     * onScrollStateChanged.
     */
    private boolean mIsFling = false;

    /**
     * Set in AsyncQueryTask.onPreExecute and cleared in its onPostExecute; while it is true,
     * refreshData only records a pending request.
     */
    private volatile boolean mIsLoading = false;      //表明是否正在加载
    /**
     * Records that a refresh was asked for while a query was running, so onPostExecute starts
     * exactly one more query; any number of requests in that window collapse into this single
     * flag.
     */
    private volatile boolean mPendingNewQuery = false;
    /**
     * Starts true; tapping either the invite or the not-invite button sets it false for the life
     * of the fragment, after which the empty-list invite prompt is no longer chosen.
     */
    private boolean mIsInviteShow = true;
    /**
     * Becomes true the first time showSearchArea reveals the search bar, so later footer redraws
     * show it again.
     */
    private boolean mIsSearchViewShow = false;
    /**
     * Null until the first query finishes, then the deduplicated, name-sorted friends.
     */
    private ArrayList<User> mUserList;
    private ArrayList<User> mSearchedResultList;
    /**
     * When non-empty, notifyAdapter shows mSearchedResultList instead of mUserList and
     * updateFooterView leaves the footer unchanged.
     */
    private String mCurrentSearchKey;
    private ContactListAdapter mAdapter;
    private View mSearchArea;
    private ViewGroup mShowLocalContact;
    private ViewGroup mShowBlackContact;
    private ViewGroup mContactsEmptyPrompt;
    private TextView mCount;


    /**
     * Both values are read once when the fragment is constructed, from the font setting current at
     * that moment; the height is used in pixels for the footer rows.
     */
    private float TEXT_SIZE_B1_LEVEL1 = FontSizeUtils.getSize("font_size_level_1", "font_proposal_type_b1", TextSizeUtils.getFontSize());
    private float LIST_ITEM_HEIGHT_B1 = FontSizeUtils.getSize("list_height", "font_proposal_type_b1", TextSizeUtils.getFontSize());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared global image loader; the list pauses and resumes it as scrolling changes.
        mImageWorker = GlobalData.getImageWorker();
        VoipLog.v(TAG + " onCreate()");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.fragment_as_tab_contacts_list, container, false);
        mContactListView = (IndexableListView) v.findViewById(R.id.contact_list);
        // A null divider removes the lines between rows.
        mContactListView.setDivider(null);
        setHasOptionsMenu(false);
        initView(inflater);
        return v;
    }

    private void initView(LayoutInflater inflater) {
        mAdapter = new ContactListAdapter(getActivity());
        // The adapter gets the worker plus its avatar bitmap cache so rows can draw avatars.
        mAdapter.setImageWorker(mImageWorker, mImageWorker.avatarBmpCache);
        // 初始化footerView
        mFooterView = (LinearLayout) inflater.inflate(R.layout.layout_list_footer, null);
        mLoadingFooterView = (ViewGroup) mFooterView.findViewById(R.id.footer_loading);
        // The loading footer starts hidden.
        mLoadingFooterView.setVisibility(View.GONE);
        mEmptyFooterView = (ViewGroup) mFooterView.findViewById(R.id.empty);
        TextView emptyText = (TextView) mEmptyFooterView.findViewById(R.id.text);
        // 主tab列表为空
        emptyText.setText(getString(R.string.tab_page_frame_empty_msg_invite));
        emptyText.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.img_empty_contacts), null, null);

        // The header carries the inline search bar that pull-down and ShowSearchTabEvent reveal.
        View headerView = inflater.inflate(R.layout.layout_header_and_index_in_contact, null);
        mSearchArea = headerView.findViewById(R.id.search_layout);
        // Tapping opens the full search fragment and hides the inline bar; showSearchArea brings
        // it back later.
        mSearchArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SearchContactFragment.openSearchContactFragment(getActivity());
                mSearchArea.setVisibility(View.GONE);
            }
        });

        TextView sii = (TextView) mSearchArea.findViewById(R.id.search_info_inner_txt);
        // Picks the hint text size for each of the three font settings: Big gets
        // text_size_default, Middle text_size_large, Standard text_size_larger. Any other value
        // keeps the size from the layout.
        switch (TextSizeUtils.getFontSize()) {
            case TextSizeUtils.fontSizeBig:
                sii.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_default));
                break;
            case TextSizeUtils.fontSizeMiddle:
                sii.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_large));
                break;
            case TextSizeUtils.fontSizeStandard:
                sii.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_larger));
                break;
        }

        // Header and footer are added before setAdapter, which older Android list views require.
        mContactListView.addFooterView(mFooterView);
        mContactListView.addHeaderView(headerView);
        // The indexer below maps index-bar letters to list positions and back.
        mContactListView.setSectionIndexer(mSectionIndexer);
        mContactListView.enableHighlightIndexBar(true);
        mContactListView.setOnItemClickListener(this);
        mContactListView.setOnScrollListener(this);
        mContactListView.setAdapter(mAdapter);

        // Index bar insets in dp at the top and bottom of the list.
        mContactListView.setIndexerMarginTopDp(48);
        mContactListView.setIndexerMarginBottomDp(28);
        // The listener is required by the list but deliberately does nothing.
        mContactListView.setOnTouchFocusClearListener(new IndexableListView.OnTouchEventFocusListener() {
            @Override
            public void onTouchClearFocus() {
            }
        });

        // Pulling the list down reveals the search bar, subject to canShowSearchArea.
        mContactListView.setPullDownListener(new XMBaseListView.PullDownListener() {

            @Override
            public void onPullDown(int verticalOffset) {
                showSearchArea();
            }
        });

        // Both footer rows get the B1 list height; when a row has no layout params, new
        // MATCH_PARENT ones are created. The cast assumes the rows sit in a LinearLayout.
        mShowLocalContact = (ViewGroup) mFooterView.findViewById(R.id.show_local_user);
        LinearLayout.LayoutParams level1Params = (LinearLayout.LayoutParams) mShowLocalContact.getLayoutParams();
        if (level1Params != null) {
            level1Params.height = (int) LIST_ITEM_HEIGHT_B1;
        } else {
            level1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) LIST_ITEM_HEIGHT_B1);
        }
        mShowLocalContact.setLayoutParams(level1Params);
        ((TextView) mShowLocalContact.findViewById(R.id.second_row)).setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1_LEVEL1);

        mShowBlackContact = (ViewGroup) mFooterView.findViewById(R.id.show_black_user);
        LinearLayout.LayoutParams blacklevel1Params = (LinearLayout.LayoutParams) mShowBlackContact.getLayoutParams();
        if (blacklevel1Params != null) {
            blacklevel1Params.height = (int) LIST_ITEM_HEIGHT_B1;
        } else {
            blacklevel1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) LIST_ITEM_HEIGHT_B1);
        }
        mShowBlackContact.setLayoutParams(blacklevel1Params);
        ((TextView) mShowBlackContact.findViewById(R.id.second_row)).setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1_LEVEL1);


        mContactsEmptyPrompt = (ViewGroup) mFooterView.findViewById(R.id.contacts_empty_prompt);
        mCount = (TextView) mFooterView.findViewById(R.id.count);
        // Registered here and unregistered in onDestroy, so the event methods below run for the
        // fragment's lifetime.
        EventBus.getDefault().register(this);
        // The blacklist size is fetched in the background, and the first friend query starts right
        // away.
        AsyncTaskUtils.exe(new AsyncGetBlackListSizeTask(), new Void[0]);
        refreshData();
    }

    /**
     * True when friends are loaded or the local-contacts row is showing; an empty or
     * not-yet-loaded list with that row hidden keeps the search bar off.
     */
    private boolean canShowSearchArea() {
        return (mUserList != null && !mUserList.isEmpty()) || mShowLocalContact.getVisibility() == View.VISIBLE;
    }

    /**
     * Acts only when the bar is currently GONE, so repeated calls are harmless. It also sets
     * mIsSearchViewShow so hasPermissionUpdateView re-shows the bar after a redraw.
     */
    private void showSearchArea() {
        if (mSearchArea != null && mSearchArea.getVisibility() == View.GONE && canShowSearchArea()) {
            mIsSearchViewShow = true;
            mSearchArea.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // With contacts permission and a loaded but empty list, an upload check is scheduled one
        // second later. Removing the callback first stops repeated resumes from stacking several
        // runs.
        if (PermissionManager.getInstance().checkReadContacts(GlobalData.app())) {
            if (mAdapter.getUserList() != null && mAdapter.getUserList().isEmpty()) {
                GlobalData.globalUIHandler.removeCallbacks(mUpLoadRunnable);
                GlobalData.globalUIHandler.postDelayed(mUpLoadRunnable, 1000L);
            }
        }
        // Counts each time the tab is shown.
        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                "ac_button_times", StatisticWorkerKey.C1_VIEW, 1L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Rechecks the permission before asking ContactsManager whether an upload is needed, then
     * redraws the footer directly. It is only posted after the adapter list was seen non-null, so
     * mUserList is loaded by then.
     */
    private Runnable mUpLoadRunnable = new Runnable() {
        @Override
        public void run() {
            if (PermissionManager.getInstance().checkReadContacts(ContactsListFragment.this.getActivity())) {
                VoipLog.v("contactListFragment:checkNeedUpload");
                ContactsManager.getInstance().checkNeedUpload();
                hasPermissionUpdateView();
            }
        }
    };

    private int mUploadNum = 3;
    /**
     * Delivered on the main thread; reveals the search bar when allowed.
     */
    public void onEventMainThread(ShowSearchTabEvent event) {
        showSearchArea();
    }

    /**
     * onEvent runs on the posting thread, so the refresh is posted to the UI handler. Removing the
     * pending task first merges a burst of cache changes into a single refresh.
     */
    public void onEvent(VtalkEvent.UserCacheChangeEvent event) {
        VoipLog.v(TAG + " onEvent(UserCacheChangeEvent)");
        GlobalData.globalUIHandler.removeCallbacks(mRefreshTask);
        GlobalData.globalUIHandler.post(mRefreshTask);
    }

    public void onEventMainThread(VoipTabHost.PageScrollStateChangeEvent event) {
        if (event != null) {
            // 1: 页面正在被拖动
            if (event.getScrollState() == 1) {
                if (mContactListView != null) {
                    mContactListView.setIsIndexingIsFalse();
                }
            }

        }
    }

    /**
     * Reloads the friend list and re-reads the blacklist size; run on the UI thread because
     * refreshData starts an AsyncTask.
     */
    private Runnable mRefreshTask = new Runnable() {

        @Override
        public void run() {
            refreshData();
            AsyncTaskUtils.exe(new AsyncGetBlackListSizeTask(), new Void[0]);

        }
    };

    /**
     * Avatar bitmaps changed, so visible rows are redrawn without reloading data.
     */
    public void onEventMainThread(VtalkEvent.AvatarDataCacheChangeEvent event) {
        if(mAdapter!=null){
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing while a search key is set. The permission prompt is chosen only when permission
     * is missing and the loaded list is empty. Example: permission denied but the first query has
     * not finished (list null), so the loading branch runs.
     */
    private void updateFooterView() {
        if (TextUtils.isEmpty(mCurrentSearchKey)) {
            //当有联系人权限时才加载联系人
            if (PermissionManager.getInstance().checkReadContacts(GlobalData.app()) || mAdapter.getUserList() == null || !mAdapter.getUserList().isEmpty()) {
                updateLoadingView();
            } else {
                noPermissionUpdateView();
            }
        }
    }

    /**
     * Hides every normal footer row and the index bar, and turns the prompt into a permission
     * request. Its click opens the permission screen only if the permission is still missing.
     */
    private void noPermissionUpdateView() {
        mShowLocalContact.setVisibility(View.GONE);
        mShowBlackContact.setVisibility(View.GONE);
        mCount.setVisibility(View.GONE);
        mContactListView.hideIndexBar();
        mEmptyFooterView.setVisibility(View.GONE);
        mContactsEmptyPrompt.setVisibility(View.VISIBLE);
        mSearchArea.setVisibility(View.GONE);

        View inviteLocalContact = mFooterView.findViewById(R.id.invite_local_contact);
        TextView inviteBtn = (TextView) mFooterView.findViewById(R.id.invite_btn);
        inviteBtn.setText(R.string.tab_page_frame_get_contact_permission_btn_text);
        ImageView loadContactImage = (ImageView) mFooterView.findViewById(R.id.permission_loading_content);
        loadContactImage.setVisibility(View.GONE);
        inviteBtn.setTextColor(getResources().getColor(R.color.contacts_tab_get_contact_permission_btn_text_color));
        TextView readContactTip = (TextView) mFooterView.findViewById(R.id.tab_read_contacts_btn_tip);
        readContactTip.setText(R.string.tab_page_frame_get_contact_permission_tip);
        readContactTip.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.information_normal_icon, 0, 0);
        inviteLocalContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                        "ac_button_times", StatisticWorkerKey.C1_BTN_GET_CONTACT_ACCESS, 1L);
                if (!PermissionManager.getInstance().checkReadContacts(getActivity())) {
                    PermissionManager.startPermissionManager(getActivity());
                }

            }
        });
    }

    /**
     * A null adapter list means the first query has not returned, so a spinner and loading text
     * are shown. The prompt's click handler is removed so a tap during loading does nothing.
     * Otherwise the regular footer is drawn.
     */
    public void updateLoadingView() {
        if (mAdapter.getUserList() == null) {
            mShowLocalContact.setVisibility(View.GONE);
            mShowBlackContact.setVisibility(View.GONE);
            mCount.setVisibility(View.GONE);
            mContactListView.hideIndexBar();
            mContactsEmptyPrompt.setVisibility(View.VISIBLE);
            mEmptyFooterView.setVisibility(View.GONE);
            mSearchArea.setVisibility(View.GONE);

            View inviteLocalContact = mFooterView.findViewById(R.id.invite_local_contact);
            inviteLocalContact.setOnClickListener(null);
            TextView inviteBtn = (TextView) mFooterView.findViewById(R.id.invite_btn);
            inviteBtn.setText(R.string.tab_page_frame_loading_contact_tip);
            ImageView loadContactImage = (ImageView) mFooterView.findViewById(R.id.permission_loading_content);
            loadContactImage.setVisibility(View.VISIBLE);
            inviteBtn.setTextColor(getResources().getColor(R.color.contacts_tab_permission_loading_text_color));
        } else {
            hasPermissionUpdateView();
        }
    }

    /**
     * Skipped once the fragment has lost its activity or is detached, because the views and
     * resources below need it.
     */
    public void hasPermissionUpdateView() {
        if (getActivity() == null || isDetached()) {
            return;
        }

        // Number of cached users of type 1, shown in the local-contacts row and added to the
        // total.
        final int localCount = UserCache.getInstance().getCountByType(1);
        int blackCount = BlackListPreference.getBlackListSize();

        // Invite prompt only when there are no friends, the prompt has not been dismissed, and the
        // blacklist is empty. Callers reach this only after the list has loaded, so mUserList is
        // non-null here.
        if ((mUserList.size() == 0) && mIsInviteShow && (blackCount <= 0)) {
            mShowLocalContact.setVisibility(View.GONE);
            mShowBlackContact.setVisibility(View.GONE);
            mCount.setVisibility(View.GONE);
            mContactListView.hideIndexBar();
            mContactsEmptyPrompt.setVisibility(View.VISIBLE);
            mSearchArea.setVisibility(View.GONE);

            View inviteLocalContact = mFooterView.findViewById(R.id.invite_local_contact);
            TextView inviteBtn = (TextView) mFooterView.findViewById(R.id.invite_btn);
            inviteBtn.setText(R.string.tab_page_frame_invite_btn_text);
            inviteBtn.setTextColor(getResources().getColor(R.color.contacts_tab_get_contact_permission_btn_text_color));
            ImageView loadContactImage = (ImageView) mFooterView.findViewById(R.id.permission_loading_content);
            loadContactImage.setVisibility(View.GONE);

            TextView readContactTip = (TextView) mFooterView.findViewById(R.id.tab_read_contacts_btn_tip);
            readContactTip.setText(R.string.tab_page_frame_invite_tip);
            readContactTip.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.invite_icon, 0, 0);
            final TextView notInviteBtn = (TextView) mFooterView.findViewById(R.id.not_invite_btn);
            notInviteBtn.setVisibility(View.VISIBLE);
            // Inviting dismisses the prompt and opens the local contacts page. The footer is then
            // redrawn, and with mIsInviteShow false it takes the branch below.
            inviteLocalContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIsInviteShow = false;
                    notInviteBtn.setVisibility(View.GONE);
                    FragmentNaviUtils.addFragment(getActivity(), R.id.main_panel, LocalContactsFragment.class,
                            null, true, true, true);
                    updateFooterView();
                }
            });

            // Dismisses the prompt without navigating; the redraw then shows the local-contacts
            // and count rows.
            notInviteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIsInviteShow = false;
                    notInviteBtn.setVisibility(View.GONE);
                    updateFooterView();
                }
            });

        } else {
            // Normal state: index bar, local-contacts row, optional blacklist row and total count.
            mEmptyFooterView.setVisibility(View.GONE);
            mContactListView.showIndexBar();
            mContactsEmptyPrompt.setVisibility(View.GONE);     // 没有空列表

            mShowLocalContact.setVisibility(View.VISIBLE);

            // Restores the search bar if it had been revealed before this redraw.
            if (mIsSearchViewShow) {
                showSearchArea();
            }

            ((ImageView) mShowLocalContact.findViewById(R.id.first_col)).setImageResource(R.drawable.nofriends_icon);
            ((TextView) mShowLocalContact.findViewById(R.id.second_row)).setText(getString(R.string.tab_show_local_user_text, localCount));

            // Double taps are filtered so the local contacts page is not added twice.
            mShowLocalContact.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!CommonUtils.isFastDoubleClick()) {
                        StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                                "ac_button_times", StatisticWorkerKey.C1_BTN_UNACTIVE, 1L);
                        FragmentNaviUtils.addFragment(getActivity(), R.id.main_panel, LocalContactsFragment.class,
                                null, true, true, true);
                    }

                }
            });

            // The blacklist row appears only for a positive stored count, read from
            // BlackListPreference rather than the task result.
            if (blackCount > 0) {
                // 显示黑名单入口
                mShowBlackContact.setVisibility(View.VISIBLE);
                ((ImageView) mShowBlackContact.findViewById(R.id.first_col)).setImageResource(R.drawable.black_list_icon);
                ((TextView) mShowBlackContact.findViewById(R.id.second_row)).setText(getString(R.string.tab_page_frame_show_black_list, blackCount));
                mShowBlackContact.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!CommonUtils.isFastDoubleClick()) {
                            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                                    "ac_button_times", StatisticWorkerKey.C1_BTN_BLACK, 1L);
                            FragmentNaviUtils.addFragment(getActivity(), R.id.main_panel, BlackListFragment.class,
                                    null, true, true, true);
                        }
                    }
                });
            } else {
                mShowBlackContact.setVisibility(View.GONE);
            }

            // Example: 5 local users and 12 friends show 17; a total of 0 hides the count.
            int totalCount = localCount + (mUserList == null ? 0 : mUserList.size());  //本地好友数加上列表中的用户数

            mCount.setOnClickListener(null);
            if (totalCount > 0) {
                mCount.setVisibility(View.VISIBLE);
                mCount.setText(getString(R.string.tab_show_all_friends_count, totalCount));
            } else {
                mCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a query only when none is running; otherwise marks one to run after the current query
     * finishes.
     */
    private void refreshData() {
        if (mIsLoading) {
            mPendingNewQuery = true;
        } else {
            AsyncTaskUtils.exeIOTask(new AsyncQueryTask(), new Boolean[0]);
        }
    }

    /**
     * 28 index symbols: A to Z at sections 0 to 25, '#' at 26 and '*' at 27.
     */
    private static final String SECTIONS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#*";

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int pos, long arg3) {
        // 过滤快速连续点击
        if (!CommonUtils.isFastDoubleClick()) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
                    "ac_button_times", StatisticWorkerKey.C1_BTN_USER_INFO_TOC2, 1L);
            // The clicked user comes from the row's tag; a null tag is ignored.
            User user = (User) v.getTag();
            if (user != null) {
                ContactDetailFragment.openContactDetailFragment(getActivity(), user.getVoipID(), user.getBuddyType(),
                        user.getLocalContactId(), user.getPhoneNumber(), user.getType(), false);
            }
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loading is paused only while flinging; idle and touch scrolling resume it.
        switch (scrollState) {
            //滚动停止和状态改变时加载图片
            case SCROLL_STATE_FLING:
                mIsFling = true;
                mImageWorker.pause();
                break;
            default:
                mIsFling = false;
                mImageWorker.resume();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Sections come from SECTIONS and positions are offset by the header count, because list
     * positions include the header row.
     */
    private SectionIndexer mSectionIndexer = new SectionIndexer() {
        /**
         * @see android.widget.SectionIndexer#getSections()
         */
        @Override
        public Object[] getSections() {
            // A new array of one-letter strings is built on each call.
            String[] sectionsOb = new String[SECTIONS.length()];
            for (int i = 0; i < SECTIONS.length(); i++) {
                sectionsOb[i] = String.valueOf(SECTIONS.charAt(i));
            }
            return sectionsOb;
        }

        /**
         * @see android.widget.SectionIndexer#getPositionForSection(int)
         */
        @Override
        public int getPositionForSection(int section) {
            // Scans the list for the first user whose pinyin initial matches the section letter,
            // and steps back one section at a time when none match. Section 0 returns 0, the top
            // of the list. Example: one header, no C names, first B name at index 4, so section 2
            // returns 5.
            int position = 0;
            if (mAdapter.getUserList() != null) {
                if (section < 0) {
                    return 0;
                }
                while (section >= 0) {
                    if (section == 0) {
                        return section;
                    }
                    for (int i = 0; i < mAdapter.getUserList().size(); i++) {
                        // ABCDEFGHIJKLMNOPQRSTUVWXYZ#*
                        User user = (User) mAdapter.getUserList().get(i);
                        char firstLetter = PinyinUtils.getFirstLetterByName(user.getDisplayName());
                        String singleLetter = String.valueOf(SECTIONS.charAt(section));
                        if (singleLetter.equalsIgnoreCase(String.valueOf(firstLetter))) {
                            return mContactListView.getHeaderViewsCount() + i;
                        }

                    }
                    section--;
                }

            }

            return position;
        }

        /**
         * @see android.widget.SectionIndexer#getSectionForPosition(int)
         */
        @Override
        public int getSectionForPosition(int position) {
            // Header positions are returned unchanged. For user rows, the result is the SECTIONS
            // index of the name's first letter, or -1 when that letter is not in SECTIONS.
            if (position >= mContactListView.getHeaderViewsCount()) {
                if (mAdapter.getUserList() == null || mAdapter.getUserList().isEmpty()) {
                    return 0;
                }
                User user = (User) mAdapter.getUserList().get(position - mContactListView.getHeaderViewsCount());
                char firstLetter = PinyinUtils.getFirstLetterByName(user.getDisplayName());
                return SECTIONS.indexOf(firstLetter);
            }
            return position;
        }

    };


    private class AsyncQueryTask extends AsyncTask<Boolean, ArrayList<User>, ArrayList<User>> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, so the loading flag is set before
            // any later refreshData call can check it.
            mIsLoading = true;
            if (!isDetached() && getActivity() != null) {
                updateFooterView();
            }
        }

        @Override
        protected ArrayList<User> doInBackground(Boolean... booleans) {
            int code = VoipLog.ps(TAG + " AsyncQueryTask ");
            // Used below to drop the user's own entry from the friends.
            String myPhoneNumber = VTAccountManager.getInstance().getPhoneNumber();

            // The first sort orders by name. Collections.sort is stable, so the next sort keeps
            // that order among users with the same contact id and time.
            ArrayList<User> friendsList = UserCache.getInstance().getAllFirendUser();
            Collections.sort(friendsList, new Comparator<User>() {
                @Override
                public int compare(User user1, User user2) {
                    return UserCache.compareUser(user1, user2);
                }
            });
            // This comparator groups users by local contact id, newest contact first within each
            // id. The list is sorted by name again once duplicates are removed.
            Collections.sort(friendsList, new Comparator<User>() {
                @Override
                public int compare(User user1, User user2) {
                    int intResult = 0;
                    // Same contact id: a larger recent-contact time sorts first. Different ids
                    // sort in ascending order.
                    if (user1.getLocalContactId() == user2.getLocalContactId()) {
                        if (user1.getRecentContactTime() > user2.getRecentContactTime()) {
                            intResult = -1;
                        } else if (user1.getRecentContactTime() == user2.getRecentContactTime()) {
                            intResult = 0;
                        } else {
                            intResult = 1;
                        }
                    } else {
                        intResult = user1.getLocalContactId() < user2.getLocalContactId() ? -1 : 1;
                    }
                    return intResult;
                }
            });
            if (friendsList != null && !friendsList.isEmpty()) {
                ArrayList<User> removeDumpSourceUsers = new ArrayList<User>();
                HashSet<Long> locallistmap = new HashSet<Long>();
                for (User user : friendsList) {
                    // Users whose number contains the user's own number are dropped. For a
                    // positive local contact id, only the first user is kept, which after the sort
                    // is the most recent. Users with id 0 or below are all kept. Example: ids
                    // 7@200, 7@100, 0, 0 keep 7@200 and both 0s.
                    if (user != null && !(user.getPhoneNumber() != null && user.getPhoneNumber().contains(myPhoneNumber))) {
                        if (user.getLocalContactId() > 0L) {
                            if (!locallistmap.contains(user.getLocalContactId())) {
                                removeDumpSourceUsers.add(user);
                                locallistmap.add(user.getLocalContactId());
                            }
                        } else {
                            removeDumpSourceUsers.add(user);
                        }
                    }
                }
                locallistmap.clear();
                friendsList = removeDumpSourceUsers;
                // Name order is restored after deduplication, since the id sort above replaced it.
                Collections.sort(friendsList, new Comparator<User>() {
                    @Override
                    public int compare(User user1, User user2) {
                        return UserCache.compareUser(user1, user2);
                    }
                });
            }
            VoipLog.pe(code);
            return friendsList;
        }

        @Override
        protected void onPostExecute(ArrayList<User> result) {
            // The flag is cleared before the detached check, so a query that finishes after
            // detaching does not block later refreshes.
            mIsLoading = false;
            if (!isDetached() && getActivity() != null) {
                VoipLog.v(TAG, "result size = " + result.size());
                // The search key is not checked here; notifyAdapter decides which list the adapter
                // shows.
                mUserList = result;
                notifyAdapter();
                updateFooterView();
                // Exactly one rerun for every request that arrived while this query was running.
                if (mPendingNewQuery) {
                    mPendingNewQuery = false;
                    refreshData();
                }
            }
        }
    }

    /**
     * Picks the full list or the search results by the current key, then redraws the rows.
     */
    private void notifyAdapter() {
        if (TextUtils.isEmpty(mCurrentSearchKey)) {
            mAdapter.setUserList(mUserList);
        } else {
            mAdapter.setUserList(mSearchedResultList);
        }
        mAdapter.notifyDataSetChanged();
    }

    private class AsyncGetBlackListSizeTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            return BlackListManager.getInstance().getBlackListSizeSync();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Only a positive size is stored and redrawn; a result of 0 writes nothing, so the
            // stored size keeps its previous value.
            if (integer > 0) {
                BlackListPreference.setBlackListSize(integer);
                if (!isDetached() && getActivity() != null) {
                    updateFooterView();
                }
            }
        }
    }
}
