/*
 * Lists blocked contacts. On the first load it pulls the block list from the server page by page
 * into the user table. Every load then reads all users and keeps those with the blocked type bit.
 * Loads run in an AsyncTask started from onResume, and a new load is skipped while one is still
 * running. The result replaces the adapter's list and toggles the loading and empty footers.
 * Tapping a row opens that contact's card.
 */
package com.mi.vtalk.business.fragment;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.adapter.BlackListAdapter;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.VoipTitleBar;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.user.BlackListManager;

import java.util.ArrayList;

/**
 * The blocked contacts: fetched from the server page by page into the user table, then listed
 * from it; a row opens the contact's card, where the contact can be unblocked.
 */
public class BlackListFragment extends BaseTabHostFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "BlackListFragment";

    /** The user-type bit of a blocked user. */
    private static final int TYPE_BLACK_BIT = 0x400;

    private VoipTitleBar mTitleBar;
    private ListView mListView;
    private View mLoadingFooterView;
    private View mEmptyFooterView;
    private BlackListAdapter mAdapter;
    private ImageWorker mImageWorker;
    /**
     * Set after the server paging, so later loads of this instance only read the local table.
     */
    private boolean mSynced = false;
    private AsyncTask<Void, Void, ArrayList<User>> mLoadTask;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.list_with_title, container, false);
        blockEvent(v);
        mTitleBar = (VoipTitleBar) v.findViewById(R.id.new_msg_title_bar);
        mTitleBar.setTitle(R.string.black_list);
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                // Disables the back button after popping, so a second tap cannot pop another
                // fragment.
                mTitleBar.setEnableBackButton(false);
            }
        });
        // Both footers live in one view that is added once as a non-selectable footer; only their
        // visibility changes.
        View footerView = inflater.inflate(R.layout.contact_list_footer_view, null);
        mLoadingFooterView = footerView.findViewById(R.id.list_loading_footer_view);
        mEmptyFooterView = footerView.findViewById(R.id.list_empty_footer_view);
        ((TextView) mEmptyFooterView.findViewById(R.id.message_tv)).setText(R.string.no_black_list);
        // Hidden until a finished load finds no blocked users.
        mEmptyFooterView.setVisibility(View.GONE);

        mImageWorker = GlobalData.getImageWorker();
        mAdapter = new BlackListAdapter(getActivity());
        mAdapter.setImageWorker(mImageWorker, mImageWorker.avatarBmpCache);
        mListView = (ListView) v.findViewById(R.id.contact_list_vt);
        // Added before setAdapter, because older ListView versions reject footers added after the
        // adapter is set.
        mListView.addFooterView(footerView, null, false);
        mListView.setDivider(null);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // back from a card the contact may have been unblocked
        load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLoadTask != null) {
            // cancel(false) does not interrupt a running sync, but it stops onPostExecute from
            // running, so a destroyed fragment's views are not touched.
            mLoadTask.cancel(false);
        }
    }

    private void load() {
        // Skips the load while one is pending or running, for example when onResume comes again
        // quickly; such a resume shows no new data.
        if (mLoadTask != null && mLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        mLoadingFooterView.setVisibility(View.VISIBLE);
        mLoadTask = new AsyncTask<Void, Void, ArrayList<User>>() {
            @Override
            protected ArrayList<User> doInBackground(Void... params) {
                if (!mSynced) {
                    // pages until the server has no more
                    int pages = 0;
                    // getBlackListSync runs before the counter test, so a server that keeps
                    // answering true is called at most 51 times and logged 50 times. On the 51st
                    // call pages is already 50, and 50 < 50 stops the loop.
                    while (BlackListManager.getInstance().getBlackListSync() && pages++ < 50) {
                        VoipLog.v(TAG + " black list page " + pages);
                    }
                    // Set however the loop ended, so a failed page is not retried until a new
                    // fragment instance loads.
                    mSynced = true;
                }
                ArrayList<User> blocked = new ArrayList<User>();
                // Reads the whole user table and filters in memory; a null result gives an empty
                // list.
                ArrayList<User> all = UserDao.getInstance().getAllUsers();
                if (all != null) {
                    for (User user : all) {
                        if ((user.getType() & TYPE_BLACK_BIT) != 0) {
                            blocked.add(user);
                        }
                    }
                }
                return blocked;
            }

            @Override
            protected void onPostExecute(ArrayList<User> users) {
                // The task can finish after the fragment has left its activity; its views are not
                // updated then.
                if (getActivity() == null || isDetached()) {
                    return;
                }
                mLoadingFooterView.setVisibility(View.GONE);
                // The empty message shows only when no user carries the blocked bit.
                mEmptyFooterView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
                mAdapter.setUserList(users);
                mAdapter.notifyDataSetChanged();
            }
        };
        mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows whose view tag is not a User do nothing on tap.
        Object tag = view.getTag();
        if (tag instanceof User) {
            User user = (User) tag;
            ContactDetailFragment.openContactDetailFragment(getActivity(), user.getVoipID(), user.getBuddyType(),
                    user.getLocalContactId(), user.getPhoneNumber(), user.getType(), true);
        }
    }
}
