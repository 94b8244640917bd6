/*
 * Shows the list of intercepted threads and lets the user open, call, unblock or clear them. A
 * background AsyncQueryTask reads every row from InterceptThreadDao, sorts it and hands the list
 * to InterceptListAdapter on the UI thread. DAO change callbacks and user-cache events re-run that
 * query, and the mIsLoading and mPendingNewQuery flags fold overlapping requests into one
 * follow-up query. createView builds the list, footers and title bar and registers both listeners,
 * which onDestroy removes, while onActivityCreated relies on the mListView that createView set.
 * Long-pressing a row offers calls, adding as a contact, or, for type 1026 users, unblocking
 * through AsyncDeleteBlackListTask.
 */
package com.mi.vtalk.business.fragment;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.adapter.InterceptListAdapter;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.DatabaseDataChangeListener;
import com.mi.vtalk.business.database.InterceptThreadDao;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.business.database.pojo.InterceptThread;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.VoipTitleBar;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;
import com.mi.vtalk.chat.ChatManager;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.user.BlackListManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Serves as both click and long-click listener for its own list, reading each row's
 * InterceptThread from the row view's tag.
 */
public class InterceptListFragment extends BaseTabHostFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private final String TAG = InterceptListFragment.class.getSimpleName();

    private ListView mListView;

    private VoipTitleBar mTitleBar;

    /**
     * Last query result, null until the first query finishes; onPreExecute shows the loading
     * footer only while it is still null, so later reloads keep the old rows visible without the
     * loading footer.
     */
    private ArrayList<InterceptThread> mInterceptThreadList;

    private InterceptListAdapter mAdapter;

    private ImageWorker mImageWorker;

    /**
     * True from onPreExecute until onPostExecute of the running query; while set, startQueryForAll
     * only records a pending request instead of starting a second task.
     */
    private volatile boolean mIsLoading;

    /**
     * Set when a reload is asked for during a query; onPostExecute clears it and starts exactly
     * one more query, so any number of requests during a load collapse into one.
     */
    private volatile boolean mPendingNewQuery;

    private ViewGroup mLoadingFooterView, mEmptyFooterView;

    /**
     * Right text button of the title bar, used as the clear-all action and hidden unless the last
     * query returned rows.
     */
    private TextView mRightTopBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageWorker = GlobalData.getImageWorker();
        VoipLog.v(TAG + " onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations made in createView so the fragment gets no callbacks after
        // destruction.
        EventBus.getDefault().unregister(this);
        InterceptThreadDao.getInstance().removeDatabaseDataChangeListener(mDatabaseDataChangeListener);
    }

    /**
     * Called by EventBus after the register in createView; any user cache change reloads the whole
     * list so rows are rebuilt from fresh data.
     */
    public void onEvent(VtalkEvent.UserCacheChangeEvent event) {
        startQueryForAll();
    }

    /**
     * Ignores operation and sids: any change to intercept threads triggers a full reload rather
     * than an incremental update.
     */
    private DatabaseDataChangeListener mDatabaseDataChangeListener = new DatabaseDataChangeListener() {
        @Override
        public void onDatabaseDataChanged(int operation, HashSet<String> sids) {
            startQueryForAll();
        }
    };

    @SuppressWarnings("deprecation")
	@Override
    protected View createView(LayoutInflater inflater, ViewGroup parent) {
        // Footer inflated without a parent; it holds both the loading and the empty-state views,
        // which AsyncQueryTask toggles.
        View footerView = inflater.inflate(R.layout.contact_list_footer_view, null);
        mLoadingFooterView = (ViewGroup) footerView.findViewById(R.id.list_loading_footer_view);
        mEmptyFooterView = (ViewGroup) footerView.findViewById(R.id.list_empty_footer_view);
        TextView empty = (TextView) mEmptyFooterView.findViewById(R.id.message_tv);
        empty.setText(getString(R.string.no_spam_phone_numbers));
        empty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.no_spam_phone_numbers, 0, 0);
        empty.setCompoundDrawablePadding(50);
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) empty.getLayoutParams();
        // Pushes the empty message down by 170 dp, converted to pixels for the layout params.
        lp2.topMargin = DisplayUtils.dip2px(170f);
        empty.setLayoutParams(lp2);
        empty.setTextColor(getResources().getColor(R.color.call_log_footer_text_color));
        // Text size follows the app's font-size setting; any other value keeps the size from the
        // layout.
        switch (TextSizeUtils.getFontSize()) {
            case TextSizeUtils.fontSizeBig: {
                empty.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                        .getDimensionPixelSize(R.dimen.voip_text_small_item_name_itemtextsizesmall));
                break;
            }
            case TextSizeUtils.fontSizeMiddle: {
                empty.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                        R.dimen.voip_text_standard_item_name_itemtextsizestandard));
                break;
            }
            case TextSizeUtils.fontSizeStandard: {
                empty.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.voip_text_big_item_name_itemtextsizebig));
                break;
            }
            default:
                break;
        }

        View v = inflater.inflate(R.layout.list_with_title, parent, false);
        v.setOnClickListener(null);
        // Swallow touches so they don't reach views underneath this fragment
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mTitleBar = (VoipTitleBar) v.findViewById(R.id.new_msg_title_bar);
        mListView = (ListView) v.findViewById(R.id.contact_list_vt);
        // ListView before API 19 only accepts footers added before setAdapter, which
        // onActivityCreated calls later.
        mListView.addFooterView(footerView);
        mListView.setDivider(null);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        setHasOptionsMenu(false);
        mTitleBar.setTitle(R.string.spam_list);
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                mTitleBar.setEnableBackButton(false);
            }
        });
        mRightTopBar = mTitleBar.getRightTextBtn();
        // Stays hidden until onPostExecute finds at least one row.
        mRightTopBar.setVisibility(View.GONE);
        mRightTopBar.setText(getString(R.string.str_clear));
        mRightTopBar.setTextColor(getResources().getColor(R.color.action_bar_title_text_base));
        mRightTopBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showClearDialog();
			}
		});
        EventBus.getDefault().register(this);
        InterceptThreadDao.getInstance().addDatabaseDataChangeListener(mDatabaseDataChangeListener);
        ChatManager.getInstance().sendSyncUnreadThreadRequestAsync(2, false);
        // First load; later loads come from the two listeners registered just above.
        startQueryForAll();
        return v;
    }
    
    private void showClearDialog(){
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.clear_all_spam_list_message);
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		// Deletes every intercepted thread; the clear button is hidden at once instead of
        		// waiting for a reload.
        		InterceptThreadDao.getInstance().deleteAllInterceptThread();
        		mRightTopBar.setVisibility(View.GONE);
        	}
		});
        builder.setNegativeButton(2131296394, null);
        V6AlertDialog dialog = builder.create();
        dialog.show();
    }
    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new InterceptListAdapter(getActivity());
        // The adapter shares the global ImageWorker and its avatar bitmap cache for row avatars.
        mAdapter.setImageWorker(mImageWorker, mImageWorker.avatarBmpCache);
        mListView.setAdapter(mAdapter);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps that CommonUtils treats as a fast double click are ignored, so one double tap opens
        // the detail page once.
        if (!CommonUtils.isFastDoubleClick()) {
            InterceptThread mInterceptThread = (InterceptThread) view.getTag();
            if (null != mInterceptThread) {
                User user = mInterceptThread.getTargetUser();
                if (user != null) {
                    if (getActivity().getClass().equals(MiVTalkMainActivity.class)) {
                        ContactDetailFragment.openContactDetailFragment(getActivity(), user.getVoipID(),
                                user.getBuddyType(), user.getLocalContactId(), user.getPhoneNumber(),
                                user.getType(), false);
                    } else {
                        ContactDetailFragment.openContactDetailFragment(getActivity(),
                                user.getVoipID(), user.getBuddyType(), user.getLocalContactId(),
                                user.getPhoneNumber(), user.getType(), false);
                    }
                }
            }
        }
    }

    /**
     * Either starts a query or, if one is running, sets mPendingNewQuery; for example, three calls
     * during one load cause a single query afterwards, not three.
     */
    private void startQueryForAll() {
        if (mIsLoading) {
            mPendingNewQuery = true;
        } else {
            AsyncTaskUtils.exe(new AsyncQueryTask());
        }
    }

    private void notifyAdapter() {
        mAdapter.setInterceptThreadList(mInterceptThreadList);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Loads all intercept threads off the UI thread; onPostExecute publishes the result, updates
     * the footers and clear button, and reruns the query if a request arrived meanwhile.
     */
    private class AsyncQueryTask extends AsyncTask<Void, Void, ArrayList<InterceptThread>> {

        @Override
        protected void onPreExecute() {
            mIsLoading = true;
            if (mInterceptThreadList == null) {
                mLoadingFooterView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<InterceptThread> doInBackground(Void... params) {
            // ps and pe bracket the query for timing in the log, linked by the returned code.
            int code = VoipLog.ps("Intercept Thread List Query");
            ArrayList<InterceptThread> list = new ArrayList<InterceptThread>();
            Cursor c = null;
            try {
                // Null selection and order fetch every row with the full projection; ordering is
                // applied in memory afterwards.
                c = InterceptThreadDao.getInstance().query(InterceptThreadDao.FULL_PROJECTION, null, null, null);
                // A null or empty cursor yields an empty list, never null.
                if (c != null && c.moveToFirst()) {
                    InterceptThread thread;
                    do {
                        thread = new InterceptThread(c);
                        list.add(thread);
                    } while (c.moveToNext());
                }
                if (!list.isEmpty()) {
                    // Sorted by InterceptThread's natural order.
                    Collections.sort(list);
                }
            } finally {
                // Closed in finally so the cursor is released even if building a row throws.
                if (c != null) {
                    c.close();
                }
            }
            VoipLog.pe(code);
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<InterceptThread> contacts) {
            // If the fragment has lost its activity, the result is dropped without touching any
            // views.
            if (InterceptListFragment.this.isDetached() || InterceptListFragment.this.getActivity() == null) {
                return;
            }
            mIsLoading = false;
            mInterceptThreadList = contacts;
            notifyAdapter();
            mLoadingFooterView.setVisibility(View.GONE);
            // The follow-up query starts after this result is published, so the current rows stay
            // on screen while it runs.
            if (mPendingNewQuery) {
                mPendingNewQuery = false;
                startQueryForAll();
            }
            // An empty result shows the empty footer and hides the clear button; otherwise the
            // reverse.
            if (mInterceptThreadList == null || mInterceptThreadList.isEmpty()) {
                mEmptyFooterView.setVisibility(View.VISIBLE);
                mRightTopBar.setVisibility(View.GONE);
            } else {
                mEmptyFooterView.setVisibility(View.GONE);
                mRightTopBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        InterceptThread mInterceptThread = (InterceptThread) view.getTag();
        if (null != mInterceptThread) {
            String[] items = getResources().getStringArray(R.array.menu_thread_long_click_items);
            // Prefers the cached user for the thread's target, falling back to the user stored on
            // the thread; with neither, the long press is consumed and no menu appears.
            User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(mInterceptThread.getTarget());
            if (user == null) {
                user = mInterceptThread.getTargetUser();
            }
            if (user == null) {
                return true;
            }
            final User finalUser = user;
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Indexes match the items array built below: 0 and 1 call the user with the
                    // flag true or false, and 2 is the contact action.
                    switch (which) {
                        case 0:
                            MakeCallController.callToUser(finalUser, true,
                                    InterceptListFragment.this.getActivity());
                            break;
                        case 1:
                            MakeCallController.callToUser(finalUser, false,
                                    InterceptListFragment.this.getActivity());
                            break;
                        case 2:
                            // Blocked user: unblock it together with the other numbers of the same local contact
                            if ((finalUser.getType() & 0x400) == 1024
                                    && (finalUser.getType() ^ 0x400) == 2) {
                                // The condition holds only for type 1026, since 1026 & 0x400 is
                                // 1024 and 1026 ^ 0x400 is 2. The list starts with this user and
                                // gains every cached friend with the same local contact id but
                                // another VoIP id.
                                List<User> deleteUserList = new ArrayList<User>();
                                deleteUserList.add(finalUser);
                                Collection<User> allUserList = UserCache.getInstance().getAllFirendUser();
                                for (User user : allUserList) {
                                    if (user.getLocalContactId() == finalUser.getLocalContactId() && user.getVoipID() != finalUser.getVoipID()) {
                                        deleteUserList.add(user);
                                    }
                                }
                                AsyncTaskUtils.exe(new AsyncDeleteBlackListTask(), deleteUserList);
                            } else {
                                // Any other type opens the system add-contact screen prefilled
                                // with the user's phone number.
                                CommonUtils.startSystemAddContact(getActivity(), finalUser.getPhoneNumber());
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

            // The dialog title is the user's name passed through the phone-number formatter.
            String title = VTPhoneNumUtils.formatPhoneNum(user.getName());
            // Type 1026 keeps the default items but renames item 2 to the
            // remove-from-intercept-list string; type 2 swaps in the contact item array; all other
            // types keep the defaults.
            if ((user.getType() & 0x400) == 1024) {
                if ((user.getType() ^ 0x400) == 2) {
                    items[2] = getResources().getString(R.string.str_remove_from_intercept_list);
                }
            } else if (user.getType() == 2) {
                items = getResources().getStringArray(R.array.menu_thread_long_click_items_contact);
            }
            V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
            builder.setItems(items, listener).setTitle(title).show();
        }
        // Returns true on every path so the long press is consumed and no click follows.
        return true;
    }
    
    /**
     * Receives the list built in the long-press handler as params[0] and removes those users from
     * the blacklist in one synchronous call.
     */
    private class AsyncDeleteBlackListTask extends AsyncTask<List<User>, Void, Boolean> {
        
        @Override
        protected Boolean doInBackground(List<User>... params) {
            int code = VoipLog.ps("Add Black List");
            List<Long> deleteUserVuids = new ArrayList<Long>();
            for (User user : params[0]) {
                deleteUserVuids.add(user.getVoipID());
            }
            // Local user types are changed only on success, so a failed request leaves the user
            // database as it was.
            boolean result = BlackListManager.getInstance().deleteBlackListSync(deleteUserVuids);
            VoipLog.pe(code);
            if (result) {
                List<User> users = new ArrayList<User>();
                for (User user : params[0]) {
                    // Clears bit 0x400, so 1026 becomes 2 and a friend without it stays 2. The
                    // users are then written back to the database.
                    user.setType(user.getType() & ~0x400);
                    users.add(user);
                }
                UserDao.getInstance().bulkInsert(users);
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                ToastUtils.showToast(GlobalData.app(), GlobalData.app().getString(R.string.string_remove_from_spamList_success));
            } else {
                ToastUtils.showToast(GlobalData.app(), GlobalData.app().getString(R.string.string_remove_from_spamList_fail));
            }
        }
    }

}
