/*
 * Shows one contact's detail screen: a header with name, avatar and blurred background; a list of
 * the contact's phone numbers with call and message actions; and a footer whose content depends on
 * the user type. Arguments from openContactDetailFragment seed the target id, local contact id,
 * number and type. refreshData then runs AsyncQueryTask off the main thread, which fills
 * mDetailListUsers and mOpenVoipFriends for the adapter, the header and the footer. Database
 * change callbacks call refreshData again, and the mIsLoading and mPendingNewQuery flags merge
 * overlapping requests into one follow-up query. Title-bar menus toggle blacklist membership
 * through two background tasks; these flip the 0x400 bit in mUserType and in each listed user's
 * type, then save the users with bulkInsert.
 */
package com.mi.vtalk.business.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.BaseActivity;
import com.mi.vtalk.business.activity.ImageViewAndDownloadActivity;
import com.mi.vtalk.business.adapter.UserProfileImageViewDataAdapter;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.data.ImageViewData;
import com.mi.vtalk.business.database.DatabaseDataChangeListener;
import com.mi.vtalk.business.database.UserDao;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.ImageCacheManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.business.utils.BoxBlurFilter;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.Constants;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.PermissionManager;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.business.utils.StaticticsWorkerHelper;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.view.HttpImage;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.UserAvatarImage;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;
import com.mi.vtalk.contacts.ContactsManager;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.user.BlackListManager;
import com.mi.vtalk.user.UserProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Listens for its own header and back clicks. The scroll callbacks are implemented with empty
 * bodies.
 */
public class ContactDetailFragment extends VoipBaseFragment implements View.OnClickListener, AbsListView.OnScrollListener {

    private static String TAG = "ContactDetailFragment";

    /**
     * The contact's numbers as rows, sorted and de-duplicated by AsyncQueryTask. Element 0 drives
     * the header in updateViews. The field stays null until the first non-empty query result
     * arrives.
     */
    private ArrayList<User> mDetailListUsers;
    // 开通VoIP的用户
    private ArrayList<User> mOpenVoipFriends;

    // 手机号码
    private String mTelephoneNumber;

    // 用户voip  id
    private long mTarget;
    /**
     * Read from the arguments; the rest of this class does not read it again.
     */
    private int mBuddyType;

    // 本地通讯录id
    private long mLocalContactsId;
    /**
     * Type code that picks the footer and menu layout. Bit 0x400 (1024) marks a blacklisted user,
     * so 1024 and 1026 are the blacklisted forms of 0 and 2. The value comes from the arguments
     * first and is then overwritten from the first listed user once a query completes.
     */
    private int mUserType;

    /**
     * When true, a successful removal from the blacklist closes this screen instead of refreshing
     * the footer.
     */
    private boolean mIsFromBlackList;

    /**
     * Footer container. updateFooterView sets its visibility and that of its two children, the
     * blacklist tip and operaterBtn.
     */
    private View mFooterView;

    // 黑名单提示
    private View mBlackTip;

    // 底部操作按钮
    private TextView operaterBtn;

    /**
     * The adapter reads mDetailListUsers directly, so it holds no copy of the data;
     * notifyDataSetChanged must follow any change to that list.
     */
    private DetailListAdapter mAdapter;
    private ListView mListView;

    /**
     * Popup built in initPopupMenu; it dismisses itself on a touch outside its bounds.
     */
    private View mPopupView;
    private PopupWindow mPopupMenu;

    private ImageView mContactDetail;

    private TextView mContactName;

    private ImageView backImage;
    private TextView leftTextBtn;
    private ImageWorker mImageWorker;

    /**
     * Background receives the blurred avatar. Foreground is tinted with the overlay colour in init
     * so the title stays readable over it.
     */
    private ImageView mBackgroundIv;
    private ImageView mForegroundIv;

    private ImageView avatar;

    // 开关变量
    private volatile boolean mIsLoading = false;
    /**
     * Set when refreshData is called while a query is running. onPostExecute then starts exactly
     * one more query with isNew false, however many requests arrived meanwhile.
     */
    private volatile boolean mPendingNewQuery = false;

    /**
     * Static, so every instance of this fragment shares the most recently read arguments bundle.
     */
    private static Bundle mBundle;
    /**
     * URL of the first listed user's avatar. onClick opens the full-size viewer only when it is
     * non-empty.
     */
    private String avatarUrl;

    // 设置统一的字体
    private float TEXT_SIZE_C1_LEVEL1 = FontSizeUtils.getSize("font_size_level_1", "font_proposal_type_c1",
            TextSizeUtils.getFontSize());
    private float TEXT_SIZE_C1_LEVEL2 = FontSizeUtils.getSize("font_size_level_2", "font_proposal_type_c1",
            TextSizeUtils.getFontSize());
    /**
     * These sizes are computed once per instance, from the font-size setting in effect when the
     * fragment object is built.
     */
    private float LIST_ITEM_HEIGHT_C1 = FontSizeUtils.getSize("list_height", "font_proposal_type_c1",
            TextSizeUtils.getFontSize());
    private float TITLE_TEXT_SIZE_E2 = FontSizeUtils.getSize("font_size_level_1", "font_proposal_type_e2",
            TextSizeUtils.getFontSize());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The worker is created before onCreateView because both loadBackground and the query
        // results use it. Its cache is a shared named cache obtained from ImageCacheManager.
        mImageWorker = new ImageWorker(getActivity());
        mImageWorker.setImageCache(ImageCacheManager.get(getActivity(), "common_image_cache_2"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceBundle) {
        super.onCreateView(inflater, viewGroup, savedInstanceBundle);
        View view = inflater.inflate(R.layout.contact_detail_fragment, null);
        // blockEvent is called before init, so the root view is set up before any child listeners
        // are attached.
        blockEvent(view);
        init(view);
        return view;
    }

    /**
     * Order matters here. The arguments set mUserType and the ids; the footer is drawn from the
     * argument type; the first query starts with isNew true so the stranger lookup may run; and
     * only then is the database listener registered. If getArguments returns null, every id stays
     * at its default of 0 or null.
     */
    private void init(View view) {
        mBundle = getArguments();
        if (mBundle != null) {
            mTarget = mBundle.getLong("extra_target");
            mBuddyType = mBundle.getInt("extra_buddy_type");
            mLocalContactsId = mBundle.getLong("extra_local_contact_id");
            mTelephoneNumber = mBundle.getString("extra_telephone_number");
            mUserType = mBundle.getInt("extra_user_type");
            mIsFromBlackList = mBundle.getBoolean("extra_is_from_black_list");
        }

        mForegroundIv = (ImageView) view.findViewById(R.id.detail_foreground_iv);
        mBackgroundIv = (ImageView) view.findViewById(R.id.detail_background_iv);

        // Tints the foreground layer so that text drawn over the blurred avatar stays legible.
        mForegroundIv.setBackgroundColor(getResources().getColor(R.color.actionbar_title_overlay_color));

        mContactName = (TextView) view.findViewById(R.id.contect_name);
        mContactDetail = (ImageView) view.findViewById(R.id.contact_detail);
        mContactDetail.setOnClickListener(ContactDetailFragment.this);

        backImage = (ImageView) view.findViewById(R.id.back_image);
        backImage.setOnClickListener(this);

        leftTextBtn = (TextView) view.findViewById(R.id.left_menu_text_button);
        leftTextBtn.setOnClickListener(this);
        leftTextBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, TITLE_TEXT_SIZE_E2);

        mListView = (ListView) view.findViewById(R.id.contact_detail_list_view);
        mFooterView = view.findViewById(R.id.contact_detail_add_blank_button);
        mBlackTip = view.findViewById(R.id.contact_detail_blacklist_tip);
        operaterBtn = (TextView) view.findViewById(R.id.contact_detail_add_operater);
        mAdapter = new DetailListAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        avatar = (ImageView) view.findViewById(R.id.contact_avatar);
        avatar.setOnClickListener(this);

        // Picks the header name size from the user's font setting. Any other setting value leaves
        // the size from the layout.
        switch (TextSizeUtils.getFontSize()){
            case TextSizeUtils.fontSizeBig:
                mContactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_size_level_1_contact_detail_name_px));
                break;
            case TextSizeUtils.fontSizeMiddle:
                mContactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_size_level_2_contact_detail_name_px));
                break;
            case TextSizeUtils.fontSizeStandard:
                mContactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_size_level_3_contact_detail_name_px));
                break;
        }

        // Draws the footer from the argument type right away. Once results arrive, onPostExecute
        // redraws it from the first user's type.
        updateFooterView();
        initPopupMenu();
        refreshData(true);
        UserDao.getInstance().addDatabaseDataChangeListener(mDatabaseDataChangeListener);
    }

    /**
     * Maps the type code to the footer. For example, 0 shows the add-contact button, 1 shows the
     * invite button, and 2 hides the footer but keeps its space (INVISIBLE). 1024 and 1026 show
     * the blacklist tip and hide the button. Any other code, such as 1025, leaves the views as
     * they were.
     */
    private void updateFooterView() {
        switch (mUserType) {
            case 0:
                mFooterView.setVisibility(View.VISIBLE);
                operaterBtn.setText(R.string.contact_detail_add_to_msg);
                operaterBtn.setVisibility(View.VISIBLE);
                operaterBtn.setOnClickListener(operatorListener);
                mBlackTip.setVisibility(View.GONE);
                break;
            case 1:
                mFooterView.setVisibility(View.VISIBLE);
                operaterBtn.setText(R.string.contact_detail_invite_use_xp);
                operaterBtn.setVisibility(View.VISIBLE);
                operaterBtn.setOnClickListener(operatorListener);
                mBlackTip.setVisibility(View.GONE);
                break;
            case 2:
                mFooterView.setVisibility(View.INVISIBLE);
                break;
            case 1024:
                // 黑名单，显示黑名单提示
                mFooterView.setVisibility(View.VISIBLE);
                mFooterView.setVisibility(View.VISIBLE);
                mBlackTip.setVisibility(View.VISIBLE);
                operaterBtn.setVisibility(View.GONE);
                break;
            case 1026:
                // 黑名单，显示黑名单提示
                mFooterView.setVisibility(View.VISIBLE);
                mFooterView.setVisibility(View.VISIBLE);
                mBlackTip.setVisibility(View.VISIBLE);
                 operaterBtn.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }


    /**
     * Takes name, avatar URL, type and local contact id from the first listed user. The list is
     * sorted by type descending, so the highest type, a blacklisted one included, becomes the
     * screen's type. Type 1 gets the plain stranger colour with no image load.
     */
    private void updateViews(){
        if(mDetailListUsers.size()>0&&mDetailListUsers.get(0)!=null){
            User user = mDetailListUsers.get(0);
            String dName = user.getDisplayName();
            avatarUrl =  user.getAvatarUrl();
            mContactName.setText(dName);
            mUserType = user.getType();
            mLocalContactsId = user.getLocalContactId();
            if(mUserType==1){
                mBackgroundIv.setImageResource(R.color.stranger_bg_color);
            }else{
                loadBackground(avatarUrl,mBackgroundIv,user);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        VoipLog.v("pull user by phoneNum:");
        // Each time the screen resumes, asks the profile manager to refresh users by phone number
        // and records a view count for statistics.
        UserProfileManager.getInstance().postUserUpdateRequestByPhoneNum();
        StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.C2_VIEW, 1L);
        BaseActivity.setStatusColor(getActivity(), false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in init so that database changes stop posting refreshes
        // to a destroyed fragment.
        UserDao.getInstance().removeDatabaseDataChangeListener(mDatabaseDataChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        BaseActivity.setStatusColor(getActivity(), true);
    }

    /**
     * @param user
     * @return 获取电话号码类型
     */
    private String getTelephoneType(User user) {
        // Maps the numeric phone type to a label: 1 mobile, 2 work, 3 home, 12 fax. Any other
        // value gives the generic telephone label.
        String type = "";
        switch (user.getPhoneNumberType()) {
            case 1:
                type = getString(R.string.mobile_tip);
                break;
            case 2:
                type = getString(R.string.work_tip);
                break;
            case 3:
                type = getString(R.string.home_tip);
                break;
            case 12:
                type = getString(R.string.fax_tip);
                break;
            default:
                type = getString(R.string.telephone_tip);
        }
        return type;
    }

    /**
     * Caches the row's child views, so that findViewById runs only when a row is first inflated
     * and not on every bind.
     */
    static class ViewHolder {
        public TextView telephoneNumber;
        public TextView phoneMsg;
        public ImageView arrowBtn;
        public ImageView audioBtn;
        public View line;
    }

    /**
     * Inner (non-static) adapter, so it reads mDetailListUsers and mOpenVoipFriends straight from
     * the fragment on every call.
     */
    private class DetailListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public DetailListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows. This covers the time before the first non-empty
            // query result.
            return mDetailListUsers == null ? 0 : mDetailListUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return mDetailListUsers == null ? null : mDetailListUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, final View convertView, ViewGroup viewGroup) {
            ViewHolder vh;
            // Guards against a position past the current size. In that case the recycled view is
            // returned unchanged.
            if (position < getCount()) {
                View view = convertView;
                if (view == null) {
                    view = mInflater.inflate(R.layout.contact_detail_list_item, null);

                    //c1 设置高度
                    AbsListView.LayoutParams params = (AbsListView.LayoutParams) view.getLayoutParams();
                    // Forces the row height to the C1 list height from the font settings. A
                    // freshly inflated row with no parent has no params, so new ones are made.
                    if (params != null) {
                        params.height = (int) LIST_ITEM_HEIGHT_C1;
                    } else {
                        params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) LIST_ITEM_HEIGHT_C1);
                    }
                    view.setLayoutParams(params);

                    vh = new ViewHolder();
                    vh.arrowBtn = (ImageView) view.findViewById(R.id.to_d2);
                    vh.audioBtn = (ImageView) view.findViewById(R.id.contact_audio);

                    // c1 设置标题字体
                    vh.telephoneNumber = (TextView) view.findViewById(R.id.contect_name);
                    vh.telephoneNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX,TEXT_SIZE_C1_LEVEL1);

                    vh.telephoneNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.font_size_level_2_contact_detail_name_px));

                    //c1 设置副标题字体
                    vh.phoneMsg = (TextView) view.findViewById(R.id.phone_msg);
                    vh.phoneMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX,TEXT_SIZE_C1_LEVEL2);

                    vh.line = view.findViewById(R.id.phone_line);
                    // The holder is stored under a keyed tag. This leaves the plain tag free for
                    // the row's User, which is set a few lines below.
                    view.setTag(2130903198, vh);
                }
                // New and recycled rows alike read the holder back through the same key, then
                // clear it. Stale text, listeners or a hidden divider from a previous position
                // therefore never carry over.
                vh = (ViewHolder) view.getTag(2130903198);
                resetViewHolder(vh);
                final User user = (User) getItem(position);
                view.setTag(user);
                // Clears any row click listener left from a previous binding. Only VoIP rows set a
                // new one below.
                view.setOnClickListener(null);
                vh.telephoneNumber.setText(VTPhoneNumUtils.formatPhoneNum(user.getPhoneNumber()));
                // The last row hides its divider. resetViewHolder shows it again when the view is
                // reused at another position.
                if (position == getCount() - 1) {
                    vh.line.setVisibility(View.GONE);
                }
                // VOIPUser
                if (user.getVoipID() > 0) {
                    vh.telephoneNumber.setTextColor(getResources().getColor(R.color.global_primary_text));
                    // Labels the first row as recently used only when the contact has more than
                    // one VoIP number. Row 0 is the highest type and most recent contact after the
                    // sort in AsyncQueryTask.
                    if (mOpenVoipFriends.size() > 1 && position == 0) {
                        vh.phoneMsg.setText(getTelephoneType(user) + ' ' + getString(R.string.telephone_recent_used));
                    } else {
                        vh.phoneMsg.setText(getTelephoneType(user));
                    }
                    // One listener serves the arrow, the audio button and the whole row. The arrow
                    // opens the message feed; any other source places a call. The
                    // fast-double-click check drops repeated taps, but the call-out statistic is
                    // recorded first on every tap.
                    View.OnClickListener listener = new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            StaticticsWorkerHelper.detectCallOut();
                            if (!CommonUtils.isFastDoubleClick()) {
                                if (view.getId() == R.id.to_d2) {
                                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.C2_BTN_TO_D2, 1L);
                                    MessageFeedsFragment.openMessageFeedsFragment(getActivity(), user.getVoipID(), user.getBuddyType());
                                } else {
                                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.C2_BTN_MAKE_CALL, 1L);
                                    MakeCallController.callToUser(user, true, getActivity());
                                }
                            }
                        }
                    };
                    // VoIP rows show both action buttons. Non-VoIP rows hide them and get no click
                    // listener at all.
                    vh.arrowBtn.setVisibility(View.VISIBLE);
                    vh.arrowBtn.setOnClickListener(listener);

                    vh.audioBtn.setVisibility(View.VISIBLE);
                    vh.audioBtn.setOnClickListener(listener);
                    view.setOnClickListener(listener);
                } else {
                    // 非VOIPUser
                    vh.telephoneNumber.setTextColor(getResources().getColor(R.color.global_secondary_text));
                    // Non-VoIP numbers use the secondary text colour and wrap the phone-type label
                    // in the local-contact string.
                    vh.phoneMsg.setText(getString(R.string.local_contact_tip, getTelephoneType(user)));
                    vh.arrowBtn.setVisibility(View.GONE);
                    vh.audioBtn.setVisibility(View.GONE);
                }
                return view;
            }
            // Reached only for an out-of-range position; the possibly null convertView is returned
            // as is.
            return convertView;
        }
    }

    /**
     * Static and used only by getView: resets every field that binding may change, so a reused
     * holder starts blank.
     */
    static void resetViewHolder(ViewHolder vh) {
        vh.telephoneNumber.setText("");
        vh.phoneMsg.setText("");
        vh.arrowBtn.setOnClickListener(null);
        vh.audioBtn.setOnClickListener(null);
        vh.line.setVisibility(View.VISIBLE);
    }

    /**
     * Picks the fill colour first. VoIP users get a palette entry indexed by their id modulo the
     * palette size (with 8 colours, id 19 gives index 3); others get the stranger colour. Then it
     * loads the blurred background from the URL and the round avatar, which shows the default
     * loading bitmap until the image arrives.
     */
    private void loadBackground(String url, ImageView bgiv, User user) {
        int bgColorId;
        if (user.getVoipID() > 0) {
            bgColorId = Constants.BG_COLOR_RES_ID[(int) (user.getVoipID() % Constants.MAX_BG_COLOR_NUM)];
        } else {
            bgColorId = Constants.STRANGER_BG_COLOR;
        }
        int bgColor = GlobalData.app().getResources().getColor(bgColorId);
        //如果图片为透明的背景色，会显示该颜色。
        bgiv.setBackgroundColor(bgColor);
        HttpImage bgHImage = new HttpImage(url);
        bgHImage.filter = new BoxBlurFilter();
        mImageWorker.loadImage(bgHImage, bgiv);

        UserAvatarImage avatarHImage = new UserAvatarImage(user);
        avatarHImage.filter = new RoundAvatarFilter();
        avatarHImage.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
        mImageWorker.loadImage(avatarHImage, avatar);
    }

    /**
     * Packs the arguments under the keys that init reads back, then adds the fragment over the
     * activity's content view through FragmentNaviUtils.
     */
    public static void openContactDetailFragment(FragmentActivity activity, long voipId, int buddyType, long localContactId, String telephoneNumber, int user_type, boolean isFromBlackList) {
        Bundle args = new Bundle();
        args.putLong("extra_target", voipId);
        args.putInt("extra_buddy_type", buddyType);
        args.putLong("extra_local_contact_id", localContactId);
        args.putString("extra_telephone_number", telephoneNumber);
        args.putInt("extra_user_type", user_type);
        args.putBoolean("extra_is_from_black_list", isFromBlackList);
        FragmentNaviUtils.addFragment(activity, android.R.id.content, ContactDetailFragment.class, args, true, true, true);
    }

    /**
     * Starts a query unless one is running; in that case it only marks a pending request. isNew is
     * passed to the task as its first-query flag, and only that flag enables the stranger lookup.
     */
    private void refreshData(boolean isNew) {
        if (mIsLoading) {
            mPendingNewQuery = true;
        } else {
            AsyncTaskUtils.exeIOTask(new AsyncQueryTask(), isNew);
        }
    }

    /**
     * Builds the number list in the background and applies it on the main thread. openVoipFriends
     * is filled during doInBackground and published to mOpenVoipFriends only in onPostExecute.
     */
    private class AsyncQueryTask extends AsyncTask<Boolean, ArrayList<User>, ArrayList<User>> {

        /**
         * Per-task copies, so a later task cannot overwrite this run's results before its
         * onPostExecute reads them.
         */
        ArrayList<User> openVoipFriends;
        boolean firstQuery;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so a refreshData call arriving
            // now sees the flag and defers.
            mIsLoading = true;
        }

        @Override
        protected ArrayList<User> doInBackground(Boolean... isFirstQuery) {
            VoipLog.v(TAG, "doInBackground start");
            // 通过本地的联系人id进行查找对应的联系人信息
            ArrayList<User> users = new ArrayList<User>();
            openVoipFriends = new ArrayList<User>();
            // The first varargs element is read without a length check, so a caller must always
            // pass exactly one Boolean.
            firstQuery = isFirstQuery[0];
            // First tries every user tied to the local contact id. A non-positive id skips
            // straight to the phone-number lookup.
            if (mLocalContactsId > 0) {
                ArrayList<User> usersByLocalContactId = UserDao.getInstance().getUsersByLocalContactId(mLocalContactsId);
                if (usersByLocalContactId != null) {
                    users = usersByLocalContactId;
                }
            }

            // 本地联系人中没有找到时，按手机号码查找
            if (users.isEmpty()) {
                User user = UserDao.getInstance().getUserByPhoneNumber(mTelephoneNumber);
                if (user != null) {
                    users.add(user);
                }
            }

            // 按照默认的排序进行排序
            if (!users.isEmpty()) {
                // Two passes: the first orders by UserCache.compareUser. Collections.sort is
                // stable, so elements the second comparator treats as equal keep the order from
                // the first pass.
                Collections.sort(users, new Comparator<User>() {

                    @Override
                    public int compare(User lhs, User rhs) {
                        return UserCache.compareUser(lhs, rhs);
                    }
                });

                // 然后按类型和最近联系时间降序排序
                Collections.sort(users, new Comparator<User>() {

                    @Override
                    public int compare(User user1, User user2) {
                        // Orders by type descending, then by recent contact time descending. For
                        // example, types 1024 and 2 put the 1024 user first. Equal types with
                        // times 50 and 80 put 80 first. Equal type and time return 0.
                        int result = -1;
                        if (user1.getType() <= user2.getType()) {
                            if (user1.getType() == user2.getType()) {
                                if (user1.getRecentContactTime() <= user2.getRecentContactTime()) {
                                    result = user1.getRecentContactTime() == user2.getRecentContactTime() ? 0 : 1;
                                }
                            } else {
                                result = 1;
                            }
                        }
                        return result;
                    }
                });

                // 去重，移除自己的号码，记录VOIPUser
                User user;
                // Walks the list in place and advances i only when an element is kept. After a
                // removal the next element slides into index i and is checked without skipping.
                // For example, in [A, B, B'] where B' repeats B's number, B' is removed and the
                // loop ends with two users.
                int i = 0;
                String myNumber = VTAccountManager.getInstance().getPhoneNumber();
                Set<String> phoneNumbers = new HashSet<String>();
                while (i < users.size()) {
                    user = users.get(i);
                    // Drops any entry whose number contains the account's own number, and then any
                    // number already seen. Users with a null number are never removed here.
                    if (user.getPhoneNumber() != null && user.getPhoneNumber().contains(myNumber)) {
                        users.remove(i);
                        continue;
                    } else if (user.getPhoneNumber() != null && !phoneNumbers.add(user.getPhoneNumber())) {
                        users.remove(i);
                        VoipLog.v(TAG, "error 重复user :" + user.getPhoneNumber());
                        continue;
                    }
                    // 如果是VOIPUser，加入VOIPUser列表中
                    if (user.getVoipID() > 0) {
                        openVoipFriends.add(user);
                    }
                    // Only kept users reach this point, so openVoipFriends never holds a removed
                    // duplicate or the user's own number.
                    i++;
                }

            } else if (isFirstQuery[0]) { //  当前是陌生人
                VoipLog.d("ContactDetailFragment", "contact detail stranger");
                ArrayList<Long> voipIds = new ArrayList<Long>();
                voipIds.add(mTarget);
                // Stranger path: nothing was found locally and this is a first query, so the
                // target's profile is fetched synchronously by VoIP id.
                List<User> usersOfStranger = UserProfileManager.getInstance().getUsersProfileSync(voipIds);
                if (usersOfStranger != null && !usersOfStranger.isEmpty()) {
                    if (users == null) {
                        users = new ArrayList<User>();
                    }
                    // Stores the fetched profiles locally and looks the target up through
                    // UserCache before the results are added to the list.
                    UserDao.getInstance().bulkInsert(usersOfStranger);
                    UserCache.getInstance().getUserByVoipId(mTarget);
                    users.addAll(usersOfStranger);
                } else {
                    // If no profile comes back, the cache supplies a user for the target id and
                    // number, so the stranger screen still gets one row.
                    User user = UserCache.getInstance().getUserByVoipIdAndNew(mTarget, mTelephoneNumber);
                    if (users == null) {
                        users = new ArrayList<User>();
                    }
                    users.add(user);
                }
            }
            return users;
        }

        @Override
        protected void onPostExecute(ArrayList<User> users) {
            mIsLoading = false;
            // Publishes the VoIP list before the detach check, so even a detached fragment records
            // the last result.
            mOpenVoipFriends = openVoipFriends;
            // Fragment已分离时不再更新界面
            if (isDetached() || getActivity() == null) {
                return;
            }
            // An empty first query leaves the screen as it is. An empty later query retries as a
            // first query. Either way the pending-request check at the end still runs.
            if (users == null || users.isEmpty()) {
                // An empty result from a later refresh queries again with isNew true, which allows
                // the stranger lookup.
                if (!firstQuery) {
                    refreshData(true);
                }
            } else {
                VoipLog.v(TAG + ':' + users.size());

                // The list is created once and then cleared and refilled in place, because the
                // adapter reads this field directly.
                if (mDetailListUsers == null) {
                    mDetailListUsers = new ArrayList<User>();
                }
                mDetailListUsers.clear();
                mDetailListUsers.addAll(users);

                // 通知adapter更新数据
                mAdapter.notifyDataSetChanged();
                // Header and footer are redrawn after the adapter is notified. updateViews may
                // change mUserType, which updateFooterView reads.
                updateViews();
                updateFooterView();
                // Blacklisted screen: if the contact now has several VoIP numbers and any of them
                // is not yet blacklisted, those numbers are blacklisted too.
                if (mUserType >= 1024) {
                    if (mOpenVoipFriends != null && mOpenVoipFriends.size() > 1) {
                        // 一个联系人存在多个开通VOIP的号码
                        boolean needAddToBlack = false;
                        for (User user : mOpenVoipFriends) {
                            if (user.getType() < 1024) {
                                needAddToBlack = true;
                                VoipLog.d(TAG, "need add to black user = " + user.toString());
                            }
                        }

                        // 黑名单联系人编辑后新增了开通VOIP的号码，需要将该号码也加入黑名单
                        if (needAddToBlack) {
                            VoipLog.d(TAG, "edit contact(add a new open number) when type is black type ");
                            // Removing any queued copy before posting keeps at most one pending
                            // run of mAddToBlackList.
                            GlobalData.globalUIHandler.removeCallbacks(mAddToBlackList);
                            GlobalData.globalUIHandler.post(mAddToBlackList);
                        }
                    }
                }
            }
            // Serves requests that arrived during this run with a single follow-up query that does
            // not allow the stranger lookup.
            if (mPendingNewQuery) {
                mPendingNewQuery = false;
                refreshData(false);
            }

        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }


    /**
     * Builds the viewer's memory-cache key from the URL with a RoundAvatarFilter, so the key
     * matches entries cached for that URL and filter.
     */
    private static class UserProfileMemKeyComputer extends ImageViewAndDownloadActivity.MemCacheKeyComputer {

        @Override
        public String computeMemCachKey(ImageViewData data) {
            // Takes the URL from the image data's attachment and makes a throwaway HttpImage only
            // to compute the key.
            String url = data.getAttachment().url;
            HttpImage httpImage = new HttpImage(url);
            httpImage.filter = new RoundAvatarFilter();
            return httpImage.getMemCacheKey();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contact_avatar:
                // With no avatar URL known yet, a tap on the avatar does nothing.
                if (TextUtils.isEmpty(avatarUrl)) {
                    return;
                }
                UserProfileImageViewDataAdapter userProfileImageViewDataAdapter = new UserProfileImageViewDataAdapter(avatarUrl);
                userProfileImageViewDataAdapter.setMemCacheKeyComputer(new UserProfileMemKeyComputer());
                Intent intent  = new Intent(getActivity(),ImageViewAndDownloadActivity.class);
                intent.putExtra("ext_data_adapter",userProfileImageViewDataAdapter);
                intent.putExtra("ext_doodle", false);
                getActivity().startActivity(intent);
                break;
            case R.id.contact_detail:
                StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.C2_BTN_TITLE_MENU, 1L);
                // Types 0 and 1024 get the single-item menu. Every other type gets the
                // edit-or-blacklist menu.
                if (mUserType == 0 || mUserType == 1024) {
                    showRightBtnClickDialogForUncertained();
                } else {
                    showRightBtnClickDialog();
                }
                break;
            case R.id.back_image:
            case R.id.left_menu_text_button:
                // Back arrow and back text both pop this fragment, ignoring rapid repeated taps.
                if (!CommonUtils.isFastDoubleClick()) {
                    FragmentNaviUtils.popFragmentFromStack(getActivity());
                }
                break;

        }
    }


    /**
     * 针对不确定身份号码的点击弹框事件
     */
    private void showRightBtnClickDialogForUncertained() {
        // Item 0 has two meanings. When the contact has no VoIP numbers, the only item is "edit".
        // Otherwise it toggles blacklist membership, based on bit 0x400 of mUserType: set means
        // remove, clear means confirm and add.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // This check must match the one used when building the items below, so
                        // that the clicked index means the same action it displayed.
                        if (mOpenVoipFriends != null && mOpenVoipFriends.isEmpty()) {
                            editContacts();
                            break;
                        }
                        // need to add to black ?
                        if ((mUserType & 0x400) == 1024) {
                            // 需要从黑名单中移除
                            List<Long> delists = new ArrayList<Long>();
                            // Sends the VoIP id of every listed user in the removal request.
                            for (User user : mDetailListUsers) {
                                delists.add(user.getVoipID());
                            }
                            AsyncTaskUtils.exe(new AsyncDeleteBlackListTask(), delists);
                        } else {
                            // 需要加入黑名单
                            showAddToBlackListDialog();
                        }
                        break;
                    default:
                        break;
                }

            }
        };

        // When mOpenVoipFriends is still null, no query has completed, and the menu falls through
        // to the blacklist toggle rather than edit.
        String[] items = {getResources().getString(R.string.contact_detail_remove_from_black)};
        // 无任何VOIPID
        if (mOpenVoipFriends != null && mOpenVoipFriends.isEmpty()) {
            items = new String[1];
            items[0] = getResources().getString(R.string.contact_detail_edit);
        } else {
            // need add to black
            if ((mUserType & 0x400) == 1024) {
                items[0] = getResources().getString(R.string.contact_detail_remove_from_black);
            } else {
                items[0] = getResources().getString(R.string.contact_detail_add_to_black);
            }
        }
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setTitle(mContactName.getText());
        builder.setItems(items, listener);
        V6AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Uses the string array's item 0 for edit and item 1 for the blacklist toggle. With no VoIP
     * numbers it collapses to a single edit item, so index 1 never appears there.
     */
    private void showRightBtnClickDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        editContacts();
                        break;
                    case 1:
                        if ((mUserType & 0x400) == 1024) {
                            //  需要从黑名单中移除
                            List<Long> delists = new ArrayList<Long>();
                            for (User user : mDetailListUsers) {
                                delists.add(user.getVoipID());
                            }
                            AsyncTaskUtils.exe(new AsyncDeleteBlackListTask(), delists);
                        } else {
                            // 需要加入黑名单
                            showAddToBlackListDialog();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // The toggle label replaces index 1 only if the array has more than one entry.
        String[] items = getResources().getStringArray(R.array.contact_edit_or_add_to_black);
        // 无任何VOIPID
        if (mOpenVoipFriends != null && mOpenVoipFriends.isEmpty()) {
            items = new String[1];
            items[0] = getResources().getString(R.string.contact_detail_edit);
        } else if (items.length > 1) {
            // need add to black
            if ((mUserType & 0x400) == 1024) {
                items[1] = getResources().getString(R.string.contact_detail_remove_from_black);
            } else {
                items[1] = getResources().getString(R.string.contact_detail_add_to_black);
            }
        }
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setTitle(mContactName.getText());
        builder.setItems(items, listener);
        V6AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Collects only VoIP users not yet blacklisted and sends them in one add request. It runs on
     * the UI handler because every caller posts it there.
     */
    private Runnable mAddToBlackList = new Runnable() {

        @Override
        public void run() {
            // Users that are not VoIP, or are already blacklisted, are logged and skipped. The
            // request may therefore carry an empty list.
            List<Long> voipIDs = new ArrayList<Long>();
            for (User user : mDetailListUsers) {
                if (user.getVoipID() > 0 && user.getType() < 1024) {
                    voipIDs.add(user.getVoipID());
                } else {
                    VoipLog.d(TAG, " showAddToBlackListDialog user can't add to black list");
                }
            }
            AsyncTaskUtils.exe(new AsyncAddBlackListTask(), voipIDs);
        }
    };

    /**
     * Adds the given ids to the blacklist. mUserType is flipped before the request and flipped
     * back on failure. On success each eligible listed user is flipped and saved.
     */
    private class AsyncAddBlackListTask extends AsyncTask<List<Long>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(List<Long>... voipIDs) {
            int flag = VoipLog.ps("Add Black List");
            // Sets bit 0x400 before the request. For example, 0 becomes 1024 and 2 becomes 1026; a
            // type already at or above 1024 is left as is.
            if (mUserType < 1024) {
                // 更新type
                mUserType = mUserType ^ 0x400;
            }
            // Blocking call made on the background thread. Its boolean result decides whether
            // local types are committed or restored.
            boolean bResult = BlackListManager.getInstance().addBlackListSync(voipIDs[0]);
            VoipLog.pe(flag);
            if (bResult) {
                List<User> updateUsers = new ArrayList<User>();
                // Applies the same filter as mAddToBlackList, so only users that were part of the
                // request change type.
                for (User user : mDetailListUsers) {
                    // 过滤开通VOIP且还不是黑名单类型的用户
                    if (user.getVoipID() > 0 && user.getType() < 1024) {
                        user.setType(user.getType() ^ 0x400);
                        updateUsers.add(user);
                        VoipLog.d(TAG, "AsyncAddBlackListTask" + user.toString());
                    } else {
                        VoipLog.d(TAG, "user is local contact or is black type ,can't add to black type");
                    }
                }
                // 持久化到本地
                UserDao.getInstance().bulkInsert(updateUsers);
            } else {
                // 将刚才的type置回原状
                if (mUserType >= 1024) {
                    // Restores the pre-request value. For example, 1026 goes back to 2.
                    mUserType = mUserType ^ 0x400;
                }
            }
            return bResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread and shows a toast either way. The footer is redrawn only
            // after success, from the already updated mUserType.
            if (result) {
                // 请求成功更新ui
                updateFooterView();
                ToastUtils.showToast(GlobalData.app(), GlobalData.app().getString(R.string.contact_edit_add_to_black));
            } else {
                ToastUtils.showToast(GlobalData.app(), GlobalData.app().getString(R.string.person_op_failed));
            }
        }

    }

    /**
     * Removes the given ids from the blacklist. Local types change only after the server call
     * succeeds, and then only for users whose type is 1024 or higher.
     */
    private class AsyncDeleteBlackListTask extends AsyncTask<List<Long>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(List<Long>... voipIDs) {
            int flag = VoipLog.ps("Add Black List");
            // Blocking call on the background thread. On failure neither mUserType nor any user
            // changes.
            boolean bResult = BlackListManager.getInstance().deleteBlackListSync(voipIDs[0]);
            VoipLog.pe(flag);
            if (bResult) {
                List<User> updateUsers = new ArrayList<User>();
                // 更新type
                mUserType = mUserType ^ 0x400;
                // For example, 1026 becomes 2 and 1024 becomes 0. Users below 1024 are skipped and
                // not saved.
                for (User user : mDetailListUsers) {
                    if (user.getType() >= 1024) {
                        // 更新type
                        user.setType(user.getType() ^ 0x400);
                        updateUsers.add(user);
                    } else {
                        VoipLog.d(TAG, "user type is not black type,can't remove from black");
                    }
                }
                // 持久化到本地数据库
                UserDao.getInstance().bulkInsert(updateUsers);
            }
            return bResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // 请求成功更新ui
                if (mIsFromBlackList) {
                    // 返回
                    if (CommonUtils.isFastDoubleClick()) {
                        // A rapid repeated tap skips both the pop and the success toast.
                        return;
                    }
                    FragmentNaviUtils.popFragmentFromStack(getActivity());
                } else {
                    updateFooterView();
                }
                ToastUtils.showToast(GlobalData.app(), GlobalData.app().getString(R.string.contact_edit_remove_from_black));
            } else {
                ToastUtils.showToast(GlobalData.app(), GlobalData.app().getString(R.string.person_op_failed));
            }
        }

    }

    /**
     * 加入黑名单的alertdialog
     */
    private void showAddToBlackListDialog() {
        // Confirmation before blacklisting. OK posts mAddToBlackList, removing any queued copy
        // first; cancel just closes.
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.contact_detail_dialog_message);
        builder.setPositiveButton(R.string.v6_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // removeCallbacks before post keeps at most one queued copy, even if this and
                // onPostExecute both fire.
                GlobalData.globalUIHandler.removeCallbacks(mAddToBlackList);
                GlobalData.globalUIHandler.post(mAddToBlackList);
            }
        });
        builder.setNegativeButton(R.string.v6_cancel, null);
        V6AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Editing needs contact-read permission; without it, only the permission dialog is shown.
     */
    private void editContacts() {
        // 编辑联系人是需要读取联系人的权限
        if (!PermissionManager.getInstance().checkReadContacts(getActivity())) {
            showPermissionConfirmDialog();
            return;
        }
        // 对已经存在的联系人进行修改时需要先通过raw id查到联系人id
        long contactId = ContactsManager.getInstance().getContactIdByRawId(mLocalContactsId, getActivity());
        // A positive contact id opens the platform editor for that contact. Otherwise a new
        // contact is started with this screen's number.
        if (contactId > 0) {
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.C2_BTN_EDIT_CONTACT, 1L);
            // NEW_TASK with CLEAR_TASK opens the editor in its own cleared task. It starts only if
            // some activity can handle the intent; otherwise the failure is just logged.
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("content://com.android.contacts/contacts/" + contactId));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (CommonUtils.isIntentAvailable(getActivity(), intent)) {
                //调用系统的方法进行编辑
                startActivity(intent);
            } else {
                VoipLog.e(TAG, "No Activity found to handle Intent");
            }
        } else {
            // 未查询到有contactId 则新建联系人
            StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.C2_BTN_CREATE_CONTACT, 1L);
            CommonUtils.startSystemAddContact(getActivity(), mTelephoneNumber);
        }
    }

    /**
     * Builds a focusable, touchable popup from the popup layout. Its touch interceptor dismisses
     * it and consumes the event on an outside touch.
     */
    private void initPopupMenu() {
        mPopupView = LayoutInflater.from(getActivity()).inflate(R.layout.msg_item_popoup_view, null);
        mPopupMenu = new PopupWindow(mPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupMenu.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_hint));
        mPopupMenu.setFocusable(true);
        mPopupMenu.setTouchable(true);
        mPopupMenu.setOutsideTouchable(true);
        // Returning false for inside touches lets them reach the popup's own views.
        mPopupMenu.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mPopupMenu.dismiss();
                    return true;
                }
                return false;
            }
        });
        mPopupView.setFocusableInTouchMode(true);
    }

    /**
     * Explains the missing permission. OK opens the permission manager screen and cancel does
     * nothing.
     */
    private void showPermissionConfirmDialog() {
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.no_permission));
        builder.setPositiveButton(R.string.v6_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionManager.startPermissionManager(getActivity());
            }
        });
        builder.setNegativeButton(R.string.v6_cancel, null);
        V6AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Offers two options for this number: create a new contact, or pick an existing one. The
     * result of the pick arrives in onActivityResult with request code 200.
     */
    private void addContactConfirmDialog() {
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.contact_select_add_type, VTPhoneNumUtils.formatPhoneNum(mTelephoneNumber)));
        // Refreshes mUserType from the cached user for mTarget. getType is called on the result
        // without a null check.
        User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(mTarget);
        mUserType = user.getType();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Create new contact
                        CommonUtils.startSystemAddContact(getActivity(), mTelephoneNumber);
                        break;
                    case 1:
                        // Add to contact
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                        // Request code 200 must match the case in onActivityResult that adds the
                        // number to the picked contact.
                        startActivityForResult(intent, 200);
                        break;
                    default:
                        break;
                }

            }
        };
        String[] items = getResources().getStringArray(R.array.contacts_add);
        builder.setItems(items, listener);
        V6AlertDialog dialog = builder.create();
        dialog.show();
        // Called on the builder after the dialog has already been created and shown.
        builder.setAudoDismiss(true);
    }

    /**
     * For a successful pick with a known number, opens the platform editor on the picked contact
     * with this number prefilled in the phone field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 200: // Add contact
                if (resultCode == Activity.RESULT_OK) {
                    // An empty number or a cancelled pick ends the flow without opening an editor.
                    if (!TextUtils.isEmpty(mTelephoneNumber)) {
                        Intent editInent = new Intent(Intent.ACTION_EDIT, data.getData());
                        editInent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // 添加手机号码
                        editInent.putExtra(ContactsContract.Intents.Insert.PHONE, mTelephoneNumber);
                        startActivity(editInent);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Footer button action: type 0 opens the add-contact choices, type 1 sends an SMS invite, and
     * other types do nothing.
     */
    private View.OnClickListener operatorListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mUserType == 0) {
                addContactConfirmDialog();
            } else if (mUserType == 1) {
                // Several numbers bring up a chooser. A single number invites directly. A null or
                // empty list is only logged.
                if (mDetailListUsers != null && mDetailListUsers.size() > 1) {
                    showInviteDialog(mDetailListUsers);
                } else if (mDetailListUsers != null && mDetailListUsers.size() == 1) {
                    doSendSMSTo(mDetailListUsers.get(0).getPhoneNumber(), getString(R.string.invite_ixiaopai));
                } else {
                    VoipLog.v(TAG, "mDetail list users is empty");
                }
            }
        }
    };

    /**
     * Builds one item per formatted number plus a trailing cancel. For example, 2 users give 3
     * items with cancel at index 2.
     */
    private void showInviteDialog(ArrayList<User> array) {
        String[] items = new String[array.size() + 1];
        items[array.size()] = getString(R.string.v6_cancel);
        for (int i = 0; i < array.size(); i++) {
            items[i] = VTPhoneNumUtils.formatPhoneNum(array.get(i).getPhoneNumber());
        }
        final String[] finalItems = items;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indices below the last one are numbers. The last index, cancel, sends nothing.
                // The formatted number string is what gets passed to the SMS intent.
                if (which < finalItems.length - 1) {
                    doSendSMSTo(finalItems[which], getString(R.string.invite_ixiaopai));
                }
            }
        };
        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.contact_detail_invite_use_xp);
        builder.setItems(items, listener);
        V6AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the SMS composer addressed to the number with the body prefilled. An empty or null
     * number does nothing.
     */
    private void doSendSMSTo(String phoneNumber, String message) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
            intent.putExtra("sms_body", message);
            startActivity(intent);
        }
    }

    /**
     * Registered in init and removed in onDestroy. Every database change, of any type or id set,
     * triggers a refresh.
     */
    private DatabaseDataChangeListener mDatabaseDataChangeListener = new DatabaseDataChangeListener() {
        @Override
        public void onDatabaseDataChanged(int type, HashSet<String> idSet) {
            // Posts to the UI handler so that refreshData and its flags are read and written on
            // the main thread. This matches onPreExecute and onPostExecute.
            GlobalData.globalUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshData(false);
                }
            });
        }
    };

}
