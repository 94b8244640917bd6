/*
 * Runs a local search screen: each edit of the input field is debounced for 300 ms through a
 * Handler, and then an AsyncTask matches the lowercased keyword against conversation targets and
 * contacts. The task builds one list of conversation hits followed by contact hits, and the inner
 * adapter renders it with section headers and keyword highlighting. Conversations are read from
 * the thread database once; their search keys go into a static index, and the thread list is
 * cached in a field for later searches. Any click other than the clear button closes the screen by
 * popping the fragment and posting ShowSearchTabEvent. Tapping a result opens the message feed for
 * its voip id and buddy type.
 */
package com.mi.vtalk.business.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.BaseActivity;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.AvatarBmpCache;
import com.mi.vtalk.business.cache.GroupCache;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.SearchUserDao;
import com.mi.vtalk.business.database.ThreadDao;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.database.pojo.Thread;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.event.ShowSearchTabEvent;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.view.FloatVideoView;
import com.mi.vtalk.business.view.GroupAvatarImage;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.UserAvatarImage;
import com.mi.vtalk.common.SearchIndexItem;
import com.mi.vtalk.log.VoipLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SearchLocalFragment extends BaseTabHostFragment implements
        TextWatcher, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener{

    /**
     * Search keys keyed by conversation target id, filled by loadThreadData on the worker thread
     * and read by searchThread. The map is static, so it is shared by every instance of this
     * fragment and outlives each one; this class only adds or overwrites entries and never removes
     * them.
     */
    private static final Map<Long, SearchIndexItem> SEARCH_MAP = new ConcurrentHashMap<Long, SearchIndexItem>();

    /**
     * Message code for the debounced search posted by startSearch and handled by mHandler.
     */
    private final int MSG_START_SEARCH = 0;

    /**
     * Stays null until the first search task finishes while the fragment is attached; onPreExecute
     * then hands it to later tasks so the thread table is not read again.
     */
    private ArrayList<Thread> mThreadList;

    /**
     * The most recent search task; cancelQueryTask stops it before a new search starts or when the
     * input becomes empty.
     */
    private AsyncTask<Void, Void, ArrayList<SearchResult>> mQueryTask;

    /**
     * Lowercased, trimmed keyword of the last search started. startSearch compares new input
     * against it, so typing "AB" or "ab " after a search for "ab" schedules nothing new.
     */
    private String mCurrentSearchKey;

    private EditText mInputView;
    private ImageView mClearBtn;
    private ListView mResultListView;
    private TextView mNoSearchTv;
    private LinearLayout mLoadingFooter;
    private View mEmptyView;
    private View rootView;
    private View maskCover;


    private SearchResultAdapter mAdapter;

    private ImageWorker mImageWorker;

    /**
     * The current keyword split by CommonUtils.getCharSequenceArray; getView passes it on to
     * highlight matches in each row's name.
     */
    private CharSequence[] mSearchKeyAry;

    private final int RIGHT = DisplayUtils.dip2px(38);

    /**
     * Set true when the keyboard is scheduled and false on close, so a delayed keyboard request
     * does nothing once the screen is leaving.
     */
    private boolean isFragShown = false;

    /**
     * Pixel sizes resolved once at construction from the current font size setting; getView
     * applies them to the name, summary and row height.
     */
    private float TEXT_SIZE_A1_LEVEL1;
    private float TEXT_SIZE_A1_LEVEL2;
    private float LIST_ITEM_HEIGHT_A1;

    public SearchLocalFragment() {
        super();
        TEXT_SIZE_A1_LEVEL1 = FontSizeUtils.getSize("font_size_level_1",
                "font_proposal_type_a1", TextSizeUtils.getFontSize());
        TEXT_SIZE_A1_LEVEL2 = FontSizeUtils.getSize("font_size_level_2",
                "font_proposal_type_a1", TextSizeUtils.getFontSize());
        LIST_ITEM_HEIGHT_A1 = FontSizeUtils.getSize("list_height",
                "font_proposal_type_a1", TextSizeUtils.getFontSize());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageWorker = GlobalData.getImageWorker();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.search_local_fragment, container,
                false);

        RelativeLayout mTitleBarRoot = (RelativeLayout) v.findViewById(R.id.title_bar_root);
        // On MIUI V6 the title bar is pushed down by the status bar height, and a coloured strip
        // of that height is added at the top of the root so the status bar area keeps the search
        // background. The cast of v relies on the layout root being a RelativeLayout.
        if (BaseActivity.isMIUIV6) {
            RelativeLayout.LayoutParams lpTitleBar = (RelativeLayout.LayoutParams) mTitleBarRoot
                    .getLayoutParams();
            lpTitleBar.topMargin = FloatVideoView.getStatusBarHeight();
            mTitleBarRoot.setLayoutParams(lpTitleBar);

            RelativeLayout rl = new RelativeLayout(getActivity());
            rl.setBackgroundColor(getResources().getColor(
                            R.color.color_search_base_bg));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    FloatVideoView.getStatusBarHeight());
            lp.topMargin = 0;
            rl.setLayoutParams(lp);
            ((RelativeLayout)v).addView(rl);
        }
        // A click on the root has no case of its own in onClick, so it falls into the default
        // branch and closes the screen.
        v.setOnClickListener(this);
        v.findViewById(R.id.cancel_btn).setOnClickListener(this);
        mInputView = (EditText) v.findViewById(R.id.input);
        mInputView.addTextChangedListener(this);

        mClearBtn = (ImageView) v.findViewById(R.id.clear_btn);
        mClearBtn.setOnClickListener(this);
        mClearBtn.setVisibility(View.GONE);
        mResultListView = (ListView) v.findViewById(R.id.result_list);
        mResultListView.setDivider(null);
        mResultListView.setOnItemClickListener(this);
        mResultListView.setOnScrollListener(this);
        mNoSearchTv = (TextView) v.findViewById(R.id.no_search_tv);
        mNoSearchTv.setVisibility(View.GONE);
        // The footer holds a loading indicator and a blank area; the blank area shows until
        // results arrive, and clicking it closes the screen like the mask does.
        View footer = inflater.inflate(R.layout.search_local_list_footer, null);
        mLoadingFooter = (LinearLayout) footer.findViewById(R.id.loading_footer);
        mLoadingFooter.setVisibility(View.GONE);
        mEmptyView = footer.findViewById(R.id.empty);
        mEmptyView.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mEmptyView.getLayoutParams();
        // Screen height makes the blank area cover everything below the results, so a tap anywhere
        // under the list reaches its click listener.
        params.height = DisplayUtils.getScreenHeight();
        mEmptyView.setLayoutParams(params);
        mEmptyView.setOnClickListener(this);
        mResultListView.addFooterView(footer);
        mAdapter = new SearchResultAdapter(getActivity());
        mAdapter.setImageWorker(mImageWorker, mImageWorker.avatarBmpCache);
        mResultListView.setAdapter(mAdapter);
        maskCover = v.findViewById(R.id.search_mask_layer);
        maskCover.setOnClickListener(this);
        showSoftInput();
        rootView = v;
        return v;
    }

    @Override
    public boolean onBackPressed() {
        // Runs the same close steps as the cancel button and returns true to report the back press
        // as handled.
        isFragShown = false;
        hideSoftInput();
        FragmentNaviUtils.popFragmentFromStack(getActivity());
        EventBus.getDefault().post(new ShowSearchTabEvent());
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit, including the setText("") done by the clear button, goes through
        // startSearch, which debounces or resets.
        startSearch();
    }

    @Override
    public void onClick(View v) {
        // The clear button empties the input, which resets the results through afterTextChanged,
        // and restores the search background and mask. Every other id closes the screen; disabling
        // the clicked view keeps a quick second tap from popping the stack again.
        switch (v.getId()) {
            case R.id.clear_btn:
                mInputView.setText("");
                rootView.setBackgroundColor(
                        getResources().getColor(
                                R.color.search_bg));
                maskCover.setVisibility(View.VISIBLE);
                break;
            case R.id.cancel_btn:
            default:
                isFragShown = false;
                hideSoftInput();
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                EventBus.getDefault().post(new ShowSearchTabEvent());
                v.setEnabled(false);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Drops a second tap that comes too soon, so the feed is not opened twice.
        if (CommonUtils.isFastDoubleClick()) {
            return;
        } else {
            // getView sets each row's plain tag to its SearchResult. The footer row's tag is never
            // set here, so it gives null and the null check skips it.
            SearchResult result = (SearchResult) view.getTag();
            hideSoftInput();
            if (result != null) {
                MessageFeedsFragment.openMessageFeedsFragment(getActivity(), result.voipID, result.buddyType);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        // Any change in scroll state hides the keyboard so the list can be browsed.
        hideSoftInput();
    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i2, int i3) {
    }

    private void showSoftInput() {
        // The keyboard is requested 300 ms later, after the view is laid out; the flag guards
        // against a close that happens in that time.
        isFragShown = true;
        // The keyboard is requested 300 ms later. The flag and activity check skip it if the
        // fragment was closed or removed in the meantime.
        GlobalData.globalUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFragShown && getActivity() != null) {
                    mInputView.setFocusable(true);
                    mInputView.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mInputView, 0);
                }
            }
        }, 300);
    }

    private void hideSoftInput() {
        // Uses the activity and the input's window token, so it is called while the fragment is
        // still attached.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInputView.getWindowToken(), 0);
    }

    private String getSearchKeyWord() {
        // Trimmed but not lowercased; startSearch and search lowercase it themselves.
        return mInputView.getText().toString().trim();
    }

    private Handler mHandler = new Handler() {
        // The keyword is read again when the message fires, so the search uses the text present
        // after the last keystroke rather than the text when it was posted.
        public void handleMessage(android.os.Message msg) {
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
     * Debounces typing: each call removes the pending message first. For example, typing "a",
     * "ab", "abc" less than 300 ms apart leaves one message, and only "abc" is searched, 300 ms
     * after the last key.
     */
    private void startSearch() {
        mHandler.removeMessages(MSG_START_SEARCH);
        String keyword = getSearchKeyWord();
        // Empty input cancels the running task, clears the list and shows the blank footer.
        // Resetting mCurrentSearchKey to "" makes typing the same word again start a fresh search.
        if (TextUtils.isEmpty(keyword)) {
            cancelQueryTask();
            mCurrentSearchKey = "";
            mNoSearchTv.setVisibility(View.GONE);
            mAdapter.setResultList(null);
            mEmptyView.setVisibility(View.VISIBLE);
            mClearBtn.setVisibility(View.GONE);
        } else if(!TextUtils.equals(mCurrentSearchKey, keyword.toLowerCase())) {
            mClearBtn.setVisibility(View.VISIBLE);
            Message message = mHandler.obtainMessage();
            message.what = MSG_START_SEARCH;
            mHandler.sendMessageDelayed(message, 300);
        }
    }

    /**
     * Cancels any running task, records the lowercased key and its highlight pieces, then starts a
     * new task through AsyncTaskUtils.
     */
    private void search(final String keyword) {
        cancelQueryTask();

        mCurrentSearchKey = keyword.toLowerCase();

        mSearchKeyAry = CommonUtils.getCharSequenceArray(mCurrentSearchKey);

        mQueryTask = new AsyncTask<Void, Void, ArrayList<SearchResult>>() {

            private ArrayList<Thread> threadList;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The loading footer appears only when no results are shown, so earlier results
                // stay on screen while the user refines the keyword.
                if (!isDetached() && getActivity() != null) {
                    mNoSearchTv.setVisibility(View.GONE);
                    // 没有结果的时候正在搜索显示loading
                    if (mAdapter.getResultList() == null || mAdapter.getResultList().isEmpty()) {
                        mLoadingFooter.setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);
                    }
                    // Takes the cached list on the main thread so doInBackground does not read the
                    // shared field.
                    if (mThreadList != null) {
                        threadList = mThreadList;
                    }
                }
            }

            @Override
            protected ArrayList<SearchResult> doInBackground(Void... params) {
                ArrayList<SearchResult> results = new ArrayList<SearchResult>();
                // 如果第一次进入，没有thread的缓存，则先初始化
                if (threadList == null) {
                    //加载对话
                    threadList = loadThreadData();
                }
                // 对话搜索
                ArrayList<Thread> resultThreads = searchThread(threadList);
                // Target ids of one-to-one conversation hits; searchContacts leaves these users
                // out, so a person appears only once, in the conversation section.
                ArrayList<Long> threadVoipIds = new ArrayList<Long>();
                for (Thread thread : resultThreads) {
                    SearchResult result = new SearchResult();
                    result.type = SearchResult.TYPE_THREAD;
                    result.voipID = thread.getTarget();
                    result.buddyType = thread.getBuddyType();
                    // Buddy type 0 rows show a User and type 1 rows a Group. The in-memory cache
                    // copy is preferred, and the object stored with the thread is the fallback.
                    if (thread.getBuddyType() == 0) {
                        threadVoipIds.add(thread.getTarget());
                        User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(result.voipID);
                        if (user == null) {
                            user = thread.getTargetUser();
                        }
                        result.targetUser = user;
                    } else if (thread.getBuddyType() == 1) {
                        Group group = GroupCache.getInstance().getGroupByVoipIdOnlyInCache(result.voipID);
                        if (group == null) {
                            group = thread.getTargeGroup();
                        }
                        result.targetGroup = group;
                    }
                    // The summary line is built from the conversation's last message when there is
                    // one; otherwise item2 stays null.
                    if (thread.getLastMsg() != null && thread.getLastMsg().getMessage() != null) {
                        ChatMessage msg = thread.getLastMsg().getMessage();
                        if (msg != null) {
                            result.item2 = msg.generateMessageSummary();
                        }
                    }
                    results.add(result);
                }
                // 联系人筛选
                ArrayList<User> resultUsers = searchContacts(threadVoipIds);
                for (User user : resultUsers) {
                    SearchResult result = new SearchResult();
                    result.voipID = user.getVoipID();
                    result.buddyType = user.getBuddyType();
                    result.type = SearchResult.TYPE_CONTACTS;
                    result.avatarUrl = user.getAvatarUrl();
                    result.item1 = user.getDisplayName();
                    result.targetUser = user;
                    // Users of type 1 get their formatted number wrapped in the default_name
                    // string; other users show the formatted number alone.
                    if (user.getType() == 1) {
                        result.item2 = GlobalData.app().getString(R.string.default_name, VTPhoneNumUtils.formatPhoneNum(user.getPhoneNumber()));
                    } else {
                        result.item2 = VTPhoneNumUtils.formatPhoneNum(user.getPhoneNumber());
                    }
                    results.add(result);
                }
                return results;
            }

            @Override
            protected void onPostExecute(ArrayList<SearchResult> results) {
                super.onPostExecute(results);
                if (!isDetached() && getActivity() != null) {
                    // The thread list is cached only when the task completes while attached; a
                    // cancelled task reaches onCancelled instead, so neither the cache nor the
                    // list changes.
                    mThreadList = threadList;
                    mLoadingFooter.setVisibility(View.GONE);
                    mAdapter.setResultList(results);
                    rootView.setBackgroundColor(
                            getResources().getColor(
                                    R.color.global_window_bg));
                    maskCover.setVisibility(View.GONE);
                    // 显示搜索无结果
                    if (results == null || results.isEmpty()) {
                        mNoSearchTv.setVisibility(View.VISIBLE);
                        CommonUtils.highlightSubStr(mNoSearchTv,
                                getString(R.string.search_no_result,
                                keyword),
                                keyword,
                                getResources().getColor(
                                        R.color.status_bar_bg));
                    }
                }
            }
        };
        AsyncTaskUtils.exe(mQueryTask);
    }

    private void cancelQueryTask() {
        // Only a task in the RUNNING state is cancelled; cancel(true) may interrupt the worker
        // thread.
        if (mQueryTask != null
                && mQueryTask.getStatus() == AsyncTask.Status.RUNNING) {
            mQueryTask.cancel(true);
        }
    }

    /**
     * Reads every thread row with the full projection and builds a Thread for each one. It also
     * rebuilds that target's search keys in SEARCH_MAP.
     */
    private ArrayList<Thread> loadThreadData() {
        Cursor cursor = null;
        ArrayList<Thread> threadList = new ArrayList<Thread>();
        try {
            cursor = ThreadDao.getInstance().query(ThreadDao.FULL_PROJECTION,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Thread t = new Thread(cursor);
                    threadList.add(t);
                    SearchIndexItem item = new SearchIndexItem();
                    // Keys come from the group name, or the default group name when the name is
                    // empty, for group threads; from the user's name for user threads; and from ""
                    // when there is neither.
                    SearchIndexItem.generateSearchKeys(t.getTargeGroup() != null ? (
                            !TextUtils.isEmpty(t.getTargeGroup().getName()) ? t.getTargeGroup().
                                    getName() : t.getTargeGroup().getDefaultGroupName())
                            : (t.getTargetUser() != null ? t.getTargetUser().getName() : ""),
                            item);
                    if (t.getBuddyType() == 0 && t.getTargetUser() != null
                            && t.getTargetUser().getPhoneNumber() != null) {
                        // For one-to-one threads the phone number also becomes a key with every
                        // "+86" removed, so "+86123" is indexed as "123".
                        String phoneNum = t.getTargetUser().getPhoneNumber().replace("+86", "");
                        SearchIndexItem.generateSearchKeyByPhoneNum(phoneNum, item);
                    }
                    // Keyed by target, so two rows with the same target leave only the later row's
                    // keys.
                    SEARCH_MAP.put(t.getTarget(), item);
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed in finally even if building a Thread throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return threadList;
    }

    /**
     * Works in two passes: first collects every target in the index whose keys match the current
     * key, then keeps only threads in the given list with such a target. Index entries whose
     * target is not in the list add nothing. The result is sorted by Thread's natural order.
     */
    private ArrayList<Thread> searchThread(ArrayList<Thread> list) {
        ArrayList<Thread> result = new ArrayList<Thread>();
        if (SEARCH_MAP != null) {
            HashSet<Long> matchSet = new HashSet<Long>();
            Iterator iterator = SEARCH_MAP.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, SearchIndexItem> entry = (Map.Entry) iterator.next();
                if (entry.getValue().isMatch(mCurrentSearchKey)) {
                    matchSet.add(entry.getKey());
                }
            }
            if (list != null) {
                Iterator resultIter = list.iterator();
                while (resultIter.hasNext()) {
                    Thread t = (Thread) resultIter.next();
                    if (matchSet.contains(t.getTarget())) {
                        result.add(t);
                    }
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Queries SearchUserDao with the current key limited to user type 2, then sorts type 2 users
     * first and the rest by UserCache.compareUser. It then copies into a new list, skipping nulls,
     * users whose number contains the account's own number, and users already shown as
     * conversation hits.
     */
    private ArrayList<User> searchContacts(final ArrayList<Long> threadVuids) {
        Set<Integer> userTypes = new HashSet<Integer>();
        userTypes.add(2);
        ArrayList<User> list = SearchUserDao.getInstance().query(mCurrentSearchKey,
                userTypes);
        Collections.sort(list, new Comparator<User>() {
            @Override
            public int compare(User lhs, User rhs) {
                if (lhs.getType() == 2 && rhs.getType() != 2) {
                    return -1;
                } else if (lhs.getType() != 2 && rhs.getType() == 2) {
                    return 1;
                } else {
                    return UserCache.compareUser(lhs, rhs);
                }
            }
        });
        // 合并
        ArrayList<User> mergeList = new ArrayList<User>();
        HashSet<String> set = new HashSet<String>();
        String myPhoneNumber = VTAccountManager.getInstance().getPhoneNumber();
        for (User u : list) {
            if (u == null) {
                continue;
            }
            if (u.getPhoneNumber() != null && u.getPhoneNumber().contains(myPhoneNumber)) {
                continue;
            }
            if (threadVuids != null && threadVuids.contains(u.getVoipID())) {
                continue;
            }
            mergeList.add(u);
        }
        // The queried list is emptied after the copy; only mergeList is returned.
        list.clear();
        return mergeList;
    }

    /**
     * One row of the result list. type picks the section; item1 holds a contact's display name and
     * item2 the summary line. Conversation rows take their name from targetUser or targetGroup
     * instead.
     */
    private class SearchResult {

        public static final int TYPE_THREAD = 1;
        public static final int TYPE_CONTACTS = 2;

        public int type;
        public long voipID;
        public String item1;
        public String item2;

        public int buddyType;

        public String avatarUrl;
        public User targetUser;
        public Group targetGroup;
    }

    /**
     * Stored under the layout id as tag key, which leaves the plain tag free for the SearchResult
     * that onItemClick reads.
     */
    static class ViewHolder {

        public ImageView avatar;

        public TextView name;
        public TextView summary;

        public TextView firstLetterIndex;

        public View line;
    }

    /**
     * Renders the merged results. A header appears above the first row of each section, and the
     * divider is hidden on the last row of a section.
     */
    private class SearchResultAdapter extends BaseAdapter {

        private ArrayList<SearchResult> mResultList;

        private LayoutInflater mInflater;

        private ImageWorker mImageWorker;

        private AvatarBmpCache mAvatarBmpCache;

        public SearchResultAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public void setImageWorker(ImageWorker imageWorker, AvatarBmpCache avatarBmpCache) {
            mImageWorker = imageWorker;
            mAvatarBmpCache = avatarBmpCache;
        }

        /**
         * Replaces the list reference and redraws; null gives zero rows.
         */
        public void setResultList(ArrayList<SearchResult> list) {
            this.mResultList = list;
            this.notifyDataSetChanged();
        }

        public ArrayList<SearchResult> getResultList() {
            return this.mResultList;
        }

        @Override
        public int getCount() {
            return mResultList == null ? 0 : mResultList.size();
        }

        @Override
        public Object getItem(int position) {
            return mResultList == null ? null : mResultList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions past the data return convertView unchanged.
            if (position < getCount()) {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.search_local_list_item, null);

                    View middleArea = convertView.findViewById(R.id.right_part_container);
                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams) middleArea.getLayoutParams();
                    if (params != null) {
                        // The row's middle area gets the height from the font configuration; new
                        // params are made if the layout supplied none.
                        params.height = (int) LIST_ITEM_HEIGHT_A1;
                    } else {
                        params = new RelativeLayout.
                                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                (int) LIST_ITEM_HEIGHT_A1);
                    }
                    middleArea.setLayoutParams(params);

                    ViewHolder holder = new ViewHolder();

                    holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);

                    holder.name = (TextView) convertView.findViewById(R.id.username);
                    holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_A1_LEVEL1);

                    holder.summary = (TextView) convertView.findViewById(R.id.summary);
                    holder.summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_A1_LEVEL2);

                    holder.firstLetterIndex = (TextView) convertView.findViewById(R.id.first_letter_index);

                    holder.line = convertView.findViewById(R.id.line);

                    convertView.setTag(R.layout.search_local_list_item, holder);
                }

                ViewHolder holder = (ViewHolder) convertView.getTag(R.layout.search_local_list_item);

                // reset all
                resetViewHolder(holder);

                SearchResult result = (SearchResult) getItem(position);

                // The plain tag now points at this row's result for onItemClick.
                convertView.setTag(result);

                if (result != null) {
                    // Row 0 gets a header labelled by its own type. A later row gets one only
                    // where its type differs from the previous row, and that header always uses
                    // the contact label because conversation hits come first. For [T, T, C, C],
                    // headers show at rows 0 and 2.
                    if (position == 0) {
                        holder.firstLetterIndex.setVisibility(View.VISIBLE);
                        if (result.type == SearchResult.TYPE_THREAD) {
                            holder.firstLetterIndex.setText(GlobalData.app().getString(R.string.contact_book_page_title));
                        } else if (result.type == SearchResult.TYPE_CONTACTS) {
                            holder.firstLetterIndex.setText(GlobalData.app().getString(R.string.search_local_add_contact));
                        }
                    } else {
                        SearchResult lastResult = (SearchResult) getItem(position - 1);
                        if (lastResult != null && result.type != lastResult.type) {
                            holder.firstLetterIndex.setVisibility(View.VISIBLE);
                            holder.firstLetterIndex.setText(GlobalData.app().getString(R.string.search_local_add_contact));
                        }
                    }

                    // The divider is hidden on a row whose next row starts another section; in [T,
                    // T, C, C] that is row 1.
                    if (position + 1 < getCount()) {
                        SearchResult nextResult = (SearchResult) getItem(position + 1);
                        if (nextResult != null && nextResult.type != result.type) {
                            holder.line.setVisibility(View.GONE);
                        }
                    }

                    // A conversation row whose user or group is null stays blank after the reset.
                    if (result.type == SearchResult.TYPE_THREAD) {
                        if (result.buddyType == 0 && result.targetUser != null) {
                            holder.name.setText(result.targetUser.getDisplayName());
                            holder.summary.setText(result.item2);
                            setAvatar(result.targetUser, holder.avatar);
                        } else if (result.buddyType == 1 && result.targetGroup != null) {
                            holder.name.setText(!TextUtils.isEmpty(result.targetGroup.getName())
                                    ? result.targetGroup.getName() : result.targetGroup.getDefaultGroupName());
                            GroupAvatarImage gi = new GroupAvatarImage(result.targetGroup);
                            gi.loadingBitmap = this.mImageWorker.avatarBmpCache.getGroupDefaultLoadingBmp();
                            this.mImageWorker.loadImage(gi, holder.avatar);
                            holder.summary.setText(result.item2);
                        }
                    } else if (result.type == SearchResult.TYPE_CONTACTS) {
                        holder.name.setText(result.item1);
                        holder.summary.setText(result.item2);
                        // Cancels any load still pending for this recycled image view before
                        // starting the contact's avatar.
                        mImageWorker.cancel(holder.avatar);
                        setAvatar(result.targetUser, holder.avatar);
                    }

                    // Highlights the keyword pieces in whichever name was just set.
                    CommonUtils.highlightKeyword(holder.name,
                            holder.name.getText(), mSearchKeyAry,
                            getResources().getColor(R.color.status_bar_bg), true, true);
                }
            }

            return convertView;
        }

        /**
         * Cancels the view's pending load, then loads a round avatar with the default placeholder;
         * a null user is only logged and leaves the image empty.
         */
        private void setAvatar(User user, ImageView avatar) {
            if (user != null) {
                mImageWorker.cancel(avatar);
                UserAvatarImage hi = new UserAvatarImage(user);
                hi.filter = new RoundAvatarFilter();
                hi.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
                mImageWorker.loadImage(hi, avatar);
            } else {
                VoipLog.e("SearchLocalFragment load avatar error is : user = null");
            }
        }
    }

    /**
     * Restores a row to its blank state: empty texts, no image, no header, divider shown.
     */
    static void resetViewHolder(ViewHolder holder) {
        holder.name.setText("");
        holder.summary.setText("");

        holder.avatar.setImageDrawable(null);

        holder.firstLetterIndex.setVisibility(View.GONE);

        holder.line.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a new instance into the content container with a fade in/out animation.
     */
    public static void openSearchLocalFragment(FragmentActivity fragmentActivity) {
        FragmentNaviUtils.addFragmentWithFadeInOutAnimation(fragmentActivity, R.id.content_container,
                SearchLocalFragment.class, null, true, true, true);
    }
}
