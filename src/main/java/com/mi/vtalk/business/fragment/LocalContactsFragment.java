/*
 * Shows the phone contacts that are not yet friends as an A–Z indexed list, where each row has an
 * invite button that sends an SMS. An AsyncQueryTask reads contact rows from UserDao on an IO
 * thread, leaving out the local contact ids of current friends, and groups the rows by local
 * contact id. It hands sorted snapshots to onProgressUpdate and onPostExecute, which store them in
 * mUserList and mLocalIdToUserMap. refreshView then posts to MyHandler, which swaps the list into
 * the adapter's mAdapterUserList. Refreshes wait until the fragment's enter animation has ended,
 * and queries requested during a load are merged into a single follow-up query.
 */
package com.mi.vtalk.business.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.AvatarBmpCache;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.DatabaseDataChangeListener;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.UserAvatarImage;
import com.mi.vtalk.business.view.VoipTitleBar;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;
import com.mi.vtalk.business.view.listview.IndexableListView;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.pinyin.PinyinUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class LocalContactsFragment extends BaseTabHostFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    // 索引栏字母
    private static final String INDEXER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

    /**
     * Created on the fragment's construction thread; its message 0 is the only path that publishes
     * a new list to the adapter.
     */
    private MyHandler mHandler = new MyHandler() ;
    private IndexableListView mListView;
    private LocalContactsAdapter mAdapter;
    /**
     * The list the adapter and section indexer actually read; it changes only inside MyHandler, on
     * the handler's thread, so the adapter never sees a list mid-update.
     */
    private ArrayList<User> mAdapterUserList;
    /**
     * Latest sorted query result, waiting to be copied into mAdapterUserList by the next handler
     * message.
     */
    private ArrayList<User> mUserList;
    private VoipTitleBar mTitleBar;

    /**
     * Set when a query is requested while one is running; onPostExecute clears it and starts one
     * non-paged query, so any number of requests during a load cause one rerun.
     */
    private volatile boolean mPendingNewQuery;
    private volatile boolean mIsLoading;
    /**
     * Stays false until the enter animation ends (or there is none); until then refreshView does
     * nothing.
     */
    private boolean mFragAnimationEnd;
    // 上次Item被点击时间
    private long mLastItemClickTime;

    private ImageWorker mImageWorker;
    private AvatarBmpCache mAvatarBmpCache;

    private ViewGroup mLoadingFooterView;
    private ViewGroup mEmptyFooterView;

    /**
     * Filled in doInBackground with the local contact id of every friend from UserCache and joined
     * into the NOT IN clause of the query.
     */
    private ArrayList<Long> mExcludeLocalContactIdList = new ArrayList<Long>();

    /**
     * Maps a local contact id to all rows returned for it, one row per phone number; the first row
     * is the one shown in the list, and the invite button reads the rest from here.
     */
    private Map<Long, ArrayList<User>> mLocalIdToUserMap = new HashMap<Long, ArrayList<User>>();
    /**
     * Both sizes are read once, when the fragment is constructed, from the font size setting
     * current at that time, and are applied to every row built by the adapter.
     */
    private float TEXT_SIZE_B1_LEVEL1 = FontSizeUtils.getSize("font_size_level_1", "font_proposal_type_b1", TextSizeUtils.getFontSize());
    private float LIST_ITEM_HEIGHT_B1 = FontSizeUtils.getSize("list_height", "font_proposal_type_b1", TextSizeUtils.getFontSize());

    /**
     * Any change reported by UserDao reloads the whole list without paging, since a list is
     * usually already on screen.
     */
    private DatabaseDataChangeListener mDatabaseDataChangeListener = new DatabaseDataChangeListener() {
        @Override
        public void onDatabaseDataChanged(int type, HashSet<String> changedIdSet) {
            // 不分页查询
            startQueryForAll(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The avatar cache comes from the shared ImageWorker, so avatars loaded here are shared
        // with the rest of the app.
        mImageWorker = GlobalData.getImageWorker();
        mAvatarBmpCache = mImageWorker.avatarBmpCache;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        mLastItemClickTime = 0;
        View root = inflater.inflate(R.layout.ui_layout_locl_contacts, null);
        View footerView = inflater.inflate(R.layout.ui_layout_default_list_footer, null);
        root.setOnClickListener(null);
        // Consuming every touch on the root keeps touches from falling through to the views below
        // this fragment.
        root.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });

        mLoadingFooterView = (ViewGroup) footerView.findViewById(R.id.loading_container);
        mEmptyFooterView = (ViewGroup) footerView.findViewById(R.id.empty_container);
        TextView emptyTv = (TextView) mEmptyFooterView.findViewById(R.id.empty_text);
        emptyTv.setText(getString(R.string.empty_phone_contact_txt));
        emptyTv.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_placeholding), null, null);

        mTitleBar = (VoipTitleBar) root.findViewById(R.id.title_bar);
        mListView = (IndexableListView)root.findViewById(R.id.listview);
        mListView.addFooterView(footerView);
        mTitleBar.setTitle(R.string.local_contact_txt);
        mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back button is disabled right after the pop, so repeated taps during the
                // exit animation cannot pop further fragments.
                FragmentNaviUtils.popFragmentFromStack(getActivity());
                mTitleBar.setEnableBackButton(false);
            }
        });
        mListView.setDivider(null);
        setHasOptionsMenu(false);
        mAdapter = new LocalContactsAdapter(getActivity());
        mListView.setSectionIndexer(mSectionIndexer);
        mListView.enableHighlightIndexBar(true);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Registered here and removed in onDestroy; database changes during the fragment's life
        // trigger startQueryForAll(false).
        UserDao.getInstance().addDatabaseDataChangeListener(mDatabaseDataChangeListener);
        // The first load is paged, so the first rows appear before the whole table has been read.
        startQueryForAll(true);
        return root;
    }

    /**
     * While a query runs, only the pending flag is set, and the running task starts the next
     * query when it ends.
     */
    public void startQueryForAll(boolean isNeedPaging) {
        if (mIsLoading) {
            mPendingNewQuery = true;
        } else {
            // The flag is passed on as params[0] of doInBackground.
            AsyncTaskUtils.exeIOTask(new AsyncQueryTask(), isNeedPaging);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps that come too soon after the last one are dropped, so one contact's detail page
        // opens only once.
        if(CommonUtils.isFastDoubleClick()){
            return;
        }
        // getView tags each row with its User under the default tag key; a view without that tag
        // is ignored.
        User user = (User) view.getTag();
        if (user != null) {
            ContactDetailFragment.openContactDetailFragment(getActivity(), user.getVoipID(), user.getBuddyType(), user.getLocalContactId(),user.getPhoneNumber(), user.getType(),false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    private class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Message 0 swaps in the pending list and redraws; it runs on the handler's thread,
            // where the adapter's list is read.
            case 0:
                mAdapterUserList = mUserList;
                mAdapter.notifyDataSetChanged();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Reads only mAdapterUserList, so a running query never changes what the list is drawing.
     */
    private class LocalContactsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public LocalContactsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return mAdapterUserList == null ? 0 : mAdapterUserList.size();
        }
        @Override
        public Object getItem(int position) {
            return mAdapterUserList == null ? null : mAdapterUserList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions past the data, such as the footer added to the list, get back the
            // convertView unchanged.
            if (position < getCount()) {
                // 视图复用
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.ui_local_contact_list_item, null);
                    // 设置定制列表高度
                    AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
                    if (params != null) {
                        // The row height is forced to the font-dependent list height whether or
                        // not the inflated layout already had params.
                        params.height = (int) LIST_ITEM_HEIGHT_B1;
                    } else {
                        params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) LIST_ITEM_HEIGHT_B1);
                    }
                    convertView.setLayoutParams(params);
                    // 使用ViewHolder缓存控件，方便控件频繁获取时的性能提示
                    ViewHolder holder = new ViewHolder();
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    // 统一处理文字尺寸
                    holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1_LEVEL1);
                    // 邀请按钮
                    holder.inviteBtn = (TextView) convertView.findViewById(R.id.invite_btn);
                    // 统一处理文字尺寸
                    switch (TextSizeUtils.getFontSize()) {
                    // With no default branch, a font size other than these three leaves the invite
                    // button at the size set in the layout.
                    case TextSizeUtils.fontSizeBig:
                        holder.inviteBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_h9));
                        break;
                    case TextSizeUtils.fontSizeMiddle:
                        holder.inviteBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_h7));
                        break;
                    case TextSizeUtils.fontSizeStandard:
                        holder.inviteBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalData.app().getResources().getDimensionPixelSize(R.dimen.font_h5));
                        break;
                    }
                    holder.avatarIv = (ImageView) convertView.findViewById(R.id.avatar);
                    // 缓存ViewHolder
                    convertView.setTag(R.layout.ui_local_contact_list_item, holder);
                }
                // 从缓存中获取ViewHolder
                ViewHolder holder = (ViewHolder)convertView.getTag(R.layout.ui_local_contact_list_item);
                // A recycled row keeps its old text, listener and image until reset, so this must
                // run before the new user is bound.
                resetViewHolder(holder);
                final User user = (User)getItem(position);
                if (user != null) {
                    // The holder is stored under the layout id key, so this default-key tag can
                    // hold the User for onItemClick without replacing the holder.
                    convertView.setTag(user);
                    holder.name.setText(VTPhoneNumUtils.formatPhoneNum(user.getName()));
                    holder.inviteBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The map holds every row for this contact's local id. For example, a
                            // contact with two numbers gives a list of two and opens the number
                            // picker; with one number the SMS goes straight to that number.
                            ArrayList<User> contactList = mLocalIdToUserMap.get(user.getLocalContactId());
                            if (contactList.size() > 1) {
                                showInviteDialog(contactList);
                            } else {
                                doSendSMSTo(user.getPhoneNumber(), getString(R.string.invite_phone_default));
                            }
                        }
                    });
                    loadAvatar(user, holder.avatarIv);
                }
            }
            return convertView;
        }
    }

    /**
     * Caches a row's child views so that getView does not search the layout again when a row is
     * reused.
     */
    static class ViewHolder {
        public TextView name;
        public TextView inviteBtn;
        public ImageView avatarIv;
    }

    /**
     * Clears the text, the invite listener and the image so that a reused row shows nothing from
     * its previous contact while the new avatar loads.
     */
    static void resetViewHolder(ViewHolder holder) {
        holder.name.setText("");
        holder.inviteBtn.setOnClickListener(null);
        holder.avatarIv.setImageResource(0);
    }

    private void doSendSMSTo(String phoneNumber, String message) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            // An smsto URI with an sms_body extra opens an SMS composer with the number and the
            // invite text filled in; an empty number does nothing at all.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
            intent.putExtra("sms_body", message);
            // Without an app that can handle the intent, a notice dialog is shown instead of
            // calling startActivity.
            if (CommonUtils.isIntentAvailable(getActivity(), intent)) {
                startActivity(intent);
            } else {
                DialogUtils.showNormalDialog(getActivity(), 0, R.string.no_mms_app, R.string.delete_ok, 0, null, null);
            }
        }
    }

    private void showInviteDialog(ArrayList<User> users) {
        // One item for each number plus a last Cancel item; for two numbers, items has length 3
        // and index 2 is Cancel.
        final String[] items = new String[users.size() + 1];
        items[users.size()] = getString(R.string.cancel);
        for (int i = 0; i < users.size(); i++) {
            items[i] = VTPhoneNumUtils.formatPhoneNum(users.get(i).getPhoneNumber());
        }
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                // Every index below the last is a number; the SMS goes to the formatted number
                // string shown in the dialog, and Cancel just lets the dialog close.
                if (position < items.length - 1) {
                    doSendSMSTo(items[position], getString(R.string.invite_phone_default));
                }
            }
        };

        V6AlertDialog.Builder dialogBuilder = new V6AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.invite_friend_txt);
        dialogBuilder.setItems(items, clickListener);
        V6AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void loadAvatar(User user, ImageView imageView) {
        UserAvatarImage userAvatarImage = new UserAvatarImage(user);
        // 设置默认头像
        userAvatarImage.filter = new RoundAvatarFilter();
        // The default loading bitmap is shown until ImageWorker delivers the real avatar, which
        // gets the round filter.
        userAvatarImage.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
        mImageWorker.loadImage(userAvatarImage, imageView);
    }

    /**
     * One run loads the contact rows, publishes growing partial lists while paging, and ends with
     * the full sorted list and its id-to-rows map.
     */
    private class AsyncQueryTask extends AsyncTask<Boolean, ArrayList<User>, ArrayList<User>> {
        int code;
        boolean isNeedPaging = true;
        /**
         * Built only on the background thread; handed to the fragment in onPostExecute.
         */
        private Map<Long, ArrayList<User>> localIdToUserMap = new HashMap<Long, ArrayList<User>>();
        /**
         * A copy of localIdToUserMap, written on the background thread just before publishProgress
         * and read in onProgressUpdate on the main thread.
         */
        private volatile Map<Long, ArrayList<User>> progressMap;

        /**
         * Copies the map and each list in it, so the copy given to the main thread does not change
         * while the background thread keeps adding rows.
         */
        private Map<Long, ArrayList<User>> copyUserMap(Map<Long, ArrayList<User>> src) {
            Map<Long, ArrayList<User>> copy = new HashMap<Long, ArrayList<User>>();
            for (Map.Entry<Long, ArrayList<User>> entry : src.entrySet()) {
                copy.put(entry.getKey(), new ArrayList<User>(entry.getValue()));
            }
            return copy;
        }

        @Override
        protected void onPreExecute() {
            // Set on the main thread before the task starts, so a startQueryForAll arriving during
            // the load only sets the pending flag.
            mIsLoading = true;
            code = VoipLog.ps("localContact List Query");
            // The loading footer is shown only before the first list exists; a reload keeps the
            // current list on screen.
            if (mAdapterUserList == null) {
                if (mLoadingFooterView != null && mEmptyFooterView != null) {
                    mLoadingFooterView.setVisibility(View.VISIBLE);
                    mEmptyFooterView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected ArrayList<User> doInBackground(Boolean... params) {
            // Starts from an empty map, so rows from an earlier run of this task are not kept.
            localIdToUserMap.clear();
            ArrayList<User> friendList = UserCache.getInstance().getAllFirendUser();
            for (User user : friendList) {
                mExcludeLocalContactIdList.add(user.getLocalContactId());
            }
            // Read here so that the paging check below decides whether partial lists are
            // published.
            isNeedPaging = params[0];
            ArrayList<User> ret = new ArrayList<User>();
            Cursor cursor = null;
            // The system property set first makes Collections.sort use the older merge sort, which
            // does not throw on a comparator that breaks its contract, as the newer TimSort can.
            try {
                // 强制JDK7按照老API排序
                System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                // The friends' local contact ids go into a NOT IN clause, and the clause is
                // combined with type = 1.
                String where = "local_contact_id" + " NOT IN (" + StringUtils.join(mExcludeLocalContactIdList, ",") + ")";
                StringBuilder builder = new StringBuilder();
                builder.append("type");
                builder.append("=");
                builder.append(1);
                builder.append(" AND ");
                builder.append(where);
                cursor = UserDao.getInstance().query(UserDao.FULL_PROJECTION, builder.toString(), null, null);
                // An empty cursor leaves ret empty, and the page then shows the empty footer.
                if (cursor != null && cursor.moveToFirst()) {
                    int position = 1;
                    do {
                        User user = new User(cursor);
                        // 去掉重复的号码
                        ArrayList<User> contactList = localIdToUserMap.get(user.getLocalContactId());
                        // The first row seen for a local contact id becomes the list entry, and
                        // later rows with the same id are only added to the map as extra numbers.
                        if (contactList == null) {
                            contactList = new ArrayList<User>();
                            contactList.add(user);
                            localIdToUserMap.put(user.getLocalContactId(), contactList);
                            ret.add(user);
                            // 分页后显示，效率最高
                            if (isNeedPaging && ret.size() % (position * 5) == 0) {
                                // position doubles after each publish, so partial lists go out
                                // when ret reaches 5, 10, 20, 40, 80 rows and so on, and fewer
                                // updates are sent as the list grows.
                                position *= 2;
                                progressMap = copyUserMap(localIdToUserMap);
                                publishProgress(new ArrayList<User>(ret));
                            }
                        } else {
                            // Another number for a contact already in the list; it is used only by
                            // the invite dialog.
                            contactList.add(user);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                // The cursor is closed even when reading a row throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
            Comparator<User> mComparator = new Comparator<User>() {
                @Override
                public int compare(User lhs, User rhs) {
                    return UserCache.compareUser(lhs, rhs);
                }
            };
            Collections.sort(ret, mComparator);
            return ret;
        }

        @Override
        protected void onProgressUpdate(ArrayList<User>... values) {
            // 克隆一份引用，避免引用交叉的排序错误
            ArrayList<User> ret = new ArrayList<User>(values[0]);
            // The published list is copied and sorted here on the main thread, so sorting never
            // touches the list the background thread is still filling.
            Comparator<User> mComparator = new Comparator<User>() {
                @Override
                public int compare(User lhs, User rhs) {
                    return UserCache.compareUser(lhs, rhs);
                }
            };
            // 排序后，再刷新界面
            Collections.sort(ret, mComparator);
            // The map is replaced together with the list, so every row shown has an entry when its
            // invite button is tapped.
            mUserList = ret;
            // The partial map matches the partial list, because the copy was made just before
            // publishProgress.
            mLocalIdToUserMap = progressMap;
            refreshView();
        }

        @Override
        protected void onPostExecute(ArrayList<User> result) {
            VoipLog.pe(code);
            // doInBackground as written always returns a list, so this branch runs at the end of
            // every load.
            if (result != null) {
                // The final map replaces the partial ones before the list is shown, so invite
                // lookups see every number of every contact.
                mLocalIdToUserMap = localIdToUserMap;
                // Loading is cleared before the pending check, so the startQueryForAll call below
                // starts a new task instead of setting the flag again.
                mIsLoading = false;
                mUserList = result;
                refreshView();
                // Requests that arrived during this load are served by one non-paged query.
                if (mPendingNewQuery) {
                    mPendingNewQuery = false;
                    startQueryForAll(false);
                }
            }
        }
    };

    protected void notifyAdapter() {
        // Removing queued messages first merges quick successive refreshes, such as paged updates,
        // into one adapter redraw.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessage(0);
    }

    private void refreshView() {
        // Before the enter animation ends, nothing changes; the animation-end listener calls this
        // method again to show what has loaded by then.
        if (mFragAnimationEnd) {
            mLoadingFooterView.setVisibility(View.GONE);
            // An empty or missing result hides the letter index bar and shows the empty footer.
            if (mUserList == null || mUserList.isEmpty()) {
                mListView.hideIndexBar();
                mEmptyFooterView.setVisibility(View.VISIBLE);
            } else {
                mListView.showIndexBar();
                mEmptyFooterView.setVisibility(View.GONE);
            }
            notifyAdapter();
        }
    }

    /**
     * Links the letter index bar to list positions using the pinyin first letter of each contact
     * name.
     */
    private SectionIndexer mSectionIndexer = new SectionIndexer() {
        @Override
        public Object[] getSections() {
            // Each character of INDEXER becomes one section, 27 in all, with '#' last.
            String[] sections = new String[INDEXER.length()];
            for (int i = 0; i < INDEXER.length(); i++) {
                sections[i] = String.valueOf(INDEXER.charAt(i));
            }
            return sections;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // 0 is returned when there is no list yet.
            int position = 0;
            if (mAdapterUserList != null) {
                // When no name starts with the chosen letter, the search moves to earlier letters.
                // For example, tapping D with no D names but a C name at index 7 jumps to index 7
                // plus the header count.
                for (int i = sectionIndex; i >= 0; i--) {
                    // Reaching A, index 0, stops the search at the top of the list without
                    // checking any names.
                    if (i == 0) {
                        position = i;
                        break;
                    } else {
                        for (int j = 0; j < mAdapterUserList.size(); j++) {
                            User user = mAdapterUserList.get(j);
                            char firstChar = PinyinUtils.getFirstLetterByName(user.getName());
                            // The list is scanned from the start, so the match is the first
                            // contact with that letter in sorted order.
                            if (String.valueOf(INDEXER.charAt(i)).equalsIgnoreCase(String.valueOf(firstChar))) {
                                // Header views come before the adapter's rows, so their count is
                                // added to turn a list index into a ListView position.
                                position = mListView.getHeaderViewsCount() + j;
                                return position;
                            }
                        }
                    }
                }
            }
            return position;
        }
        @Override
        public int getSectionForPosition(int position) {
            int index = position;
            // Positions inside the headers are returned unchanged as section numbers.
            if (position >= mListView.getHeaderViewsCount()) {
                if (mAdapterUserList != null && !mAdapterUserList.isEmpty()) {
                    User user = mAdapterUserList.get(position - mListView.getHeaderViewsCount());
                    char firstChar = PinyinUtils.getFirstLetterByName(user.getName());
                    // String.indexOf gives the letter's section index, or -1 if the first letter
                    // is not in INDEXER.
                    index = INDEXER.indexOf(firstChar);
                } else {
                    // With no data loaded, any row position maps to the first section.
                    index = 0;
                }
            }
            return index;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in createView, so database changes stop starting queries once
        // the fragment is destroyed.
        UserDao.getInstance().removeDatabaseDataChangeListener(mDatabaseDataChangeListener);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        // If the base class gives no animation, the enter animation is loaded from nextAnim, so
        // the end of that animation can be detected.
        if (animation == null && nextAnim != 0 && enter) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }
        if (animation != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Loaded data is shown only now, so rebuilding the list does not happen while
                    // the fragment is still animating in.
                    mFragAnimationEnd = true;
                    refreshView();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            // With no animation there is nothing to wait for, so later refreshView calls take
            // effect at once.
            mFragAnimationEnd = true;
        }
        return animation;
    }
}
