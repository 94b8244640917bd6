/*
 * Shows a search box over the contact list and lists matching users as the user types. Every edit
 * goes to startSearch. On empty input it clears the results at once; otherwise it posts a message
 * that mHandler delivers after 300 ms. The handler calls search, which cancels any running query
 * and starts an AsyncTask. That task reads SearchUserDao, sorts the matches, drops the account's
 * own number and repeated local contacts, and hands the list to the adapter. mCurrentSearchKey
 * stops the same key from being searched twice. The back key, the cancel button and taps on the
 * background all hide the keyboard, pop the fragment and post ShowSearchTabEvent.
 */
package com.mi.vtalk.business.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.BaseActivity;
import com.mi.vtalk.business.adapter.ContactListAdapter;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.SearchUserDao;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.event.ShowSearchTabEvent;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.view.FloatVideoView;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.common.SearchIndexItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SearchContactFragment extends BaseTabHostFragment implements
        TextWatcher, View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    private final String TAG = SearchContactFragment.class.getSimpleName();
    /**
     * The only message code mHandler acts on. Removing it from the queue cancels a pending delayed
     * search.
     */
    private final int MSG_START_SEARCH = 0;

    private static final Map<Long, SearchIndexItem> SEARCH_MAP = new ConcurrentHashMap<Long, SearchIndexItem>();

    private View rootView;
    private View maskView;
    private EditText mInputView;
    private ImageView mClearBtn;

    private ListView mResultListView;
    private ContactListAdapter mAdapter;

    private AsyncTask<Void, Void, ArrayList<User>> mQueryTask;

    private LinearLayout mLoadingFooter;
    private View mEmptyView;
    private ImageWorker mImageWorker;
    private TextView mNoSearchTv;

    final private int RIGHT = DisplayUtils.dip2px(38);
    /**
     * Lowercased key of the last search started. It is set to "" when the input is cleared, and
     * startSearch compares the lowercased input against it.
     */
    private String mCurrentSearchKey;
    /**
     * Set to true by showSoftInput and to false on every close path. The delayed keyboard task
     * checks it before showing the keyboard.
     */
    private boolean isFragShown = false;//标记Frag是否显示在最前端
    private ArrayList<String> mIndex = new ArrayList<String>();
    private ArrayList<User> mUserList;
    /**
     * Result of the latest completed query. onPreExecute sets it to null and onPostExecute fills
     * it.
     */
    private ArrayList<User> mSearchedResultList;
    private RelativeLayout mTitleBarRoot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here, before createView, because the adapter built there needs the worker and
        // its avatar cache.
        mImageWorker = GlobalData.getImageWorker();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        final View v = inflater.inflate(R.layout.fragment_search_contact, container,
                false);

        mTitleBarRoot = (RelativeLayout) v.findViewById(R.id.title_bar_root);
        // On MIUI V6 the title bar is moved down by the status-bar height, and a coloured strip of
        // that height is added at the top to fill the area behind the status bar. The cast of v
        // requires the layout root to be a RelativeLayout.
        if (BaseActivity.isMIUIV6) {
            RelativeLayout.LayoutParams lpTitleBar = (RelativeLayout.LayoutParams) mTitleBarRoot.getLayoutParams();
            lpTitleBar.topMargin = FloatVideoView.getStatusBarHeight();
            mTitleBarRoot.setLayoutParams(lpTitleBar);
            RelativeLayout rl = new RelativeLayout(getActivity());
            rl.setBackgroundColor(getResources().getColor(R.color.mius_v6_header_color));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, FloatVideoView.getStatusBarHeight());
            lp.topMargin = 0;
            rl.setLayoutParams(lp);
            ((RelativeLayout) v).addView(rl);
        }

        // Taps on the background reach the default branch of onClick, which closes the search. The
        // mask and the empty view below are routed there as well.
        v.setOnClickListener(this);
        v.findViewById(R.id.cancel_search).setOnClickListener(this);

        mInputView = (EditText) v.findViewById(R.id.search_input);
        mInputView.addTextChangedListener(this);

        mClearBtn = (ImageView) v.findViewById(R.id.clear_input);
        mClearBtn.setOnClickListener(this);
        // Stays hidden until the input holds non-blank text.
        mClearBtn.setVisibility(View.GONE);

        mResultListView = (ListView) v.findViewById(R.id.search_result_list);
        mResultListView.setDivider(null);
        mResultListView.setOnItemClickListener(this);
        mResultListView.setOnScrollListener(this);

        mNoSearchTv = (TextView) v.findViewById(R.id.search_hint_no_result);
        mNoSearchTv.setVisibility(View.GONE);

        // The footer holds both the loading row and the empty view. Because it is added as a list
        // footer, it is shown below the results rather than in place of them.
        View footer = inflater.inflate(R.layout.item_query_list_footer, null);
        mLoadingFooter = (LinearLayout) footer.findViewById(R.id.list_loading_footer);
        mLoadingFooter.setVisibility(View.GONE);

        mEmptyView = footer.findViewById(R.id.empty_view);
        TextView emptyTV = (TextView) footer.findViewById(R.id.empty_text_view);
        emptyTV.setText(R.string.no_result);
        mEmptyView.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mEmptyView.getLayoutParams();
        // The empty view is made as tall as the screen, so when there are no results it covers the
        // list area and a tap on it closes the search.
        params.height = DisplayUtils.getScreenHeight();
        mEmptyView.setLayoutParams(params);
        mEmptyView.setOnClickListener(this);

        mResultListView.addFooterView(footer);
        mAdapter = new ContactListAdapter(getActivity());
        mAdapter.setImageWorker(mImageWorker, mImageWorker.avatarBmpCache);
        mResultListView.setAdapter(mAdapter);

        maskView = v.findViewById(R.id.mask_view);
        maskView.setOnClickListener(this);

        rootView = v;

        // Asks for the keyboard as soon as the view is built; the keyboard itself appears 300 ms
        // later.
        showSoftInput();
        return v;
    }

    @Override
    public boolean onBackPressed() {
        // Runs the same close steps as the cancel button, except that no view is disabled.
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
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        startSearch();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.clear_input:
                maskView.setVisibility(View.VISIBLE);
                rootView.setBackgroundColor(getResources().getColor(R.color.full_transparent));
                // Setting the text to empty fires afterTextChanged. startSearch then takes its
                // empty branch and clears the key, the results and the clear button.
                mInputView.setText("");
                break;

            case R.id.cancel_search:
            // The cancel button and any other id (the root view, the mask, the empty view) share
            // this close path. The tapped view is disabled after the pop.
            default:
                isFragShown = false;
                hideSoftInput();
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                view.setEnabled(false);
                EventBus.getDefault().post(new ShowSearchTabEvent());
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        hideSoftInput();
        if (!CommonUtils.isFastDoubleClick()) {
            StatisticsWorker.getsInstance().sendCommand(
                    "commandAddTimes",
                    "ac_button_times",
                    StatisticWorkerKey.C1_BTN_USER_INFO_TOC2, 1);

            // The row's User is read from the view tag. Rows that have no User tag, such as the
            // footer, do nothing.
            User user = (User) view.getTag();
            if (user != null) {
                ContactDetailFragment.openContactDetailFragment(getActivity(), user.getVoipID(),
                        user.getBuddyType(), user.getLocalContactId(), user.getPhoneNumber(), user.getType(), false);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any change of scroll state, including the start of a scroll, hides the keyboard.
        hideSoftInput();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    private void showSoftInput() {
        isFragShown = true;
        // The keyboard is shown after 300 ms, and only if the fragment is still open and attached.
        // Closing it within that window means the keyboard never appears.
        GlobalData.globalUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isFragShown && getActivity() != null){
                    mInputView.setFocusable(true);
                    mInputView.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mInputView, 0);
                }
            }
        },300);
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInputView.getWindowToken(), 0);
    }

    private String getSearchKeyWord() {
        // Surrounding spaces are removed but case is kept, so "  Ab " gives "Ab".
        return mInputView.getText().toString().trim();
    }

    private void startSearch() {
        // Dropping the pending message restarts the 300 ms wait on each edit. Typing "a", "ab" and
        // "abc" less than 300 ms apart therefore runs a single search, for "abc".
        mHandler.removeMessages(MSG_START_SEARCH);
        String keyWord = getSearchKeyWord();
        if (TextUtils.isEmpty(keyWord)) {
            cancelQueryTask();
            mCurrentSearchKey = "";
            mNoSearchTv.setVisibility(View.GONE);
            mAdapter.setResultList(null);
            mEmptyView.setVisibility(View.VISIBLE);
            mClearBtn.setVisibility(View.GONE);
        } else if (!TextUtils.equals(mCurrentSearchKey, keyWord.toLowerCase())) {
            mClearBtn.setVisibility(View.VISIBLE);
            Message message = mHandler.obtainMessage();
            message.what = MSG_START_SEARCH;
            mHandler.sendMessageDelayed(message, 300);
        }
    }


    /**
     * Shows every user while the key is empty, and the latest search results otherwise.
     */
    private void notifyAdapter() {
        if (TextUtils.isEmpty(mCurrentSearchKey)) {
            mAdapter.setUserList(mUserList);
        } else {
            mAdapter.setUserList(mSearchedResultList);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void search(final String keyword) {
        // A cancelled AsyncTask does not run onPostExecute, so an older query cannot overwrite the
        // results of this one.
        cancelQueryTask();

        // The adapter and the key check use the lowercased key, while the DAO and the no-result
        // hint receive the keyword in its original case.
        mCurrentSearchKey = keyword.toLowerCase();
        mAdapter.setSearchKey(mCurrentSearchKey);

        mQueryTask = new AsyncTask<Void, Void, ArrayList<User>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if(!isDetached()&&getActivity()!=null){
                    mNoSearchTv.setVisibility(View.GONE);
                    mSearchedResultList = null;
                    mEmptyView.setVisibility(View.GONE);
                }
            }

            @Override
            protected ArrayList<User> doInBackground(Void... voids) {
                ArrayList<User> list = SearchUserDao.getInstance().query(keyword);
                // Users of type 2 come before all other users; within each of those two groups,
                // UserCache.compareUser sets the order. For example, types [1, 2, 3] give the
                // type-2 user first, then the other two in compareUser order.
                Collections.sort(list, new Comparator<User>() {
                    @Override
                    public int compare(User lhs, User rhs) {
                        if (lhs.getType() == 2 && rhs.getType() != 2) {
                            return -1;
                        } else if (lhs.getType() != 2 && rhs.getType() == 2) {
                            return 1;
                        }
                        return UserCache.compareUser(lhs, rhs);
                    }
                });

                ArrayList<User> mergeList = new ArrayList<User>();

                HashSet<Long> rawIdSet = new HashSet<Long>();
                String myPhoneNumber = VTAccountManager.getInstance().getPhoneNumber();
                // Null entries are skipped, as is any user whose phone number contains the
                // account's own number. Users with no phone number are always kept.
                for (User u : list) {
                    if (u != null && (u.getPhoneNumber() == null || u.getPhoneNumber().contains(myPhoneNumber) == false)) {
                        // A positive local contact id is kept only the first time it appears.
                        // Because the list is already sorted, the higher-ranked entry wins: of two
                        // entries with id 7, one of type 2 and one of type 1, only the type-2
                        // entry remains. Ids of 0 or less are never merged.
                        if (u.getLocalContactId() > 0) {
                            if (!rawIdSet.contains(u.getLocalContactId())) {
                                mergeList.add(u);
                                rawIdSet.add(u.getLocalContactId());
                            }
                        } else {
                            mergeList.add(u);
                        }
                    }
                }
                rawIdSet.clear();
                list.clear();
                return mergeList;
            }

            @Override
            protected void onPostExecute(ArrayList<User> users) {
                super.onPostExecute(users);
                // Results are applied only while the fragment is still attached to an activity.
                if(!isDetached()&&getActivity()!=null){
                    mSearchedResultList = users;
                    rootView.setBackgroundColor(getResources().getColor(R.color.window_background));
                    maskView.setVisibility(View.GONE);
                    notifyAdapter();
                    // When there are no matches, the no-result hint is shown with the keyword
                    // highlighted in blue.
                    if (users == null || users.isEmpty()) {
                        mNoSearchTv.setVisibility(View.VISIBLE);
                        CommonUtils.highlightSubStr(mNoSearchTv, getString(R.string.search_hint_no_result, keyword), keyword, getResources().getColor(R.color.voip_blue));
                    }
                }
            }
        };
        AsyncTaskUtils.exe(mQueryTask);
    }


    private void cancelQueryTask() {
        // Only a task in RUNNING state is cancelled. A task that is pending or has already
        // finished is left as it is.
        if (mQueryTask != null && mQueryTask.getStatus() == AsyncTask.Status.RUNNING) {
            mQueryTask.cancel(true);
        }
    }

    /**
     * Entry point for other screens: adds this fragment to fragment_container with a fade
     * animation.
     */
    public static void openSearchContactFragment(FragmentActivity activity) {
        FragmentNaviUtils.addFragmentWithFadeInOutAnimation(activity, R.id.fragment_container,
                SearchContactFragment.class, null, true, true, true);

    }

    /**
     * Handler is built without a Looper, so it is bound to the thread that creates the fragment.
     * search therefore starts on that thread and hands the query to the background task.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_START_SEARCH:
                    // The keyword is read again when the message fires, so the search always uses
                    // the current input rather than the text at the moment the message was posted.
                    search(getSearchKeyWord());
                    break;
                default:
                    break;
            }
        }
    };

}
