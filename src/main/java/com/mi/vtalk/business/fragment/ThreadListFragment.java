/*
 * Shows the conversation threads stored by ThreadDao as a list: the main list, or, when opened
 * with the "extra_strange_robot" flag, a list of only the threads whose sender counts as a
 * stranger. AsyncQueryTask rebuilds the shared mThreadMap off the UI thread, and the ThreadDao
 * listener callbacks patch that map as rows are added, updated or deleted. Both paths hand the
 * map's values to the adapter and to updateView, which recomputes the unread total. Every redraw
 * goes through notifyAdapter, whose MyHandler throttles bursts. A long press starts batch edit
 * mode on an MLActionBar, with selections held in the adapter's checked map. Group call status is
 * fetched by QueryRoomStatusTask and kept, with timestamps, in the main activity's group status
 * map. Listeners are registered in init, which createView calls, and in onResume, and are all
 * removed in onDestroy.
 */
package com.mi.vtalk.business.fragment;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.vtalk.R;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.activity.BaseActivity;
import com.mi.vtalk.business.adapter.ThreadListAdapter;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.ThreadDao;
import com.mi.vtalk.business.database.pojo.Thread;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.event.ShowSearchTabEvent;
import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.NetAndPermTipsManager;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.MLActionBar;
import com.mi.vtalk.business.view.VoipTabHost;
import com.mi.vtalk.business.view.VoipTitleBar;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;
import com.mi.vtalk.business.view.listview.XMBaseListView;
import com.mi.vtalk.common.SearchIndexItem;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MLinkStatusObserver;
import com.mi.vtalk.preference.SettingsPreferenceUtils;
import com.mi.vtalk.preference.TabUnreadPreference;
import com.mi.vtalk.proto.SignalProto;
import com.mi.vtalk.signal.SignalSenderWorker;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadListFragment
		extends BaseTabHostFragment
		implements TextWatcher, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, ThreadListAdapter.OnCommunicationWithParentContainer {

	private static final Map<Long, SearchIndexItem> SEARCH_MAP = new ConcurrentHashMap<>();

	private ViewGroup mLoadingFooterView;

	/**
	 * True while an AsyncQueryTask is between onPreExecute and onPostExecute; a query requested
	 * during that window only sets mPendingNewQuery, so at most one query runs at a time and later
	 * requests collapse into a single re-run.
	 */
	private volatile boolean mIsLoading = false;
	private volatile boolean mPendingNewQuery = false;
	private volatile boolean mIsNeedClear = true;

	private ImageWorker mImageWorker;

	/**
	 * Carries the delayed REFRESH_VIEW messages that notifyAdapter schedules; it is created on the
	 * thread that builds the fragment.
	 */
	private MyHandler mHandler = new MyHandler();
	/**
	 * Time of the last actual notifyDataSetChanged; notifyAdapter compares against it to decide
	 * between an immediate and a delayed redraw.
	 */
	private long mLastRefreshTime = 0L;

	/**
	 * Set from onScrollStateChanged; while it is true, MyHandler postpones redraws instead of
	 * applying them.
	 */
	private boolean mIsFling = false;

	/**
	 * Read from the fragment arguments in createView, so every filter below knows which of the two
	 * lists this instance shows.
	 */
	private boolean mIsStrangerMode = false;

	private View mSearchArea;

	private int mTotalUnreadNum;
	private LinearLayout mFootView;
	private ThreadListAdapter mAdapter;
	/**
	 * Thread id to thread for the rows currently shown. It stays null until the first query's
	 * onPreExecute, which the listener callbacks check before touching it. It is a
	 * ConcurrentHashMap because the background query, DAO callbacks and UI runnables all read and
	 * write it.
	 */
	private Map<String, Thread> mThreadMap;

	private VoipTitleBar mTitleBar;
	private ViewGroup mTitleContainer;
	private ViewGroup mEmptyFooterView;
	protected View mEditTitleBar; // the custom action bar view for batch edit
	private ViewGroup mBottomContainer; // the custom bottom bar for batch edit
	protected View mBottomBatchEditLayout;
	private TextView mTitleMiddleTv;
	private View mCancelEditModeBtn;
	protected TextView mDeleteBtn;
	private TextView mSelectAllBtn;
	private MLActionBar mStrangerModeActionBar;
	protected boolean mIsEditMode = false; // is current on batchEdit mode
	/**
	 * Holds the delete confirmation dialog so a page drag can dismiss it.
	 */
	private V6AlertDialog mLongClickDialog;

	private XMBaseListView mListView;

	NetAndPermTipsManager mNetAndPermTipsManager;

	private View.OnClickListener mTitleEditModeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.title_cancel:
					exitBatchMode();
					break;
				// Branches on the button label through isAllSelected: when it still reads "select
				// all", every adapter item is put into the checked map and the label flips to
				// "cancel select all"; otherwise the selection is emptied.
				case R.id.title_select_all_btn:
					if (isAllSelected()) {
						for (int i = 0; i < mAdapter.getCount(); i++) {
							Thread data = (Thread) mAdapter.getItem(i);
							mAdapter.getCheckedMap().put(data.getThreadId(), data);
						}
						mSelectAllBtn.setText(getString(R.string.cancel_select_all));
					} else {
						mSelectAllBtn.setText(getString(R.string.select_all));
						mAdapter.getCheckedMap().clear();
					}
					updateEditBtns();
					notifyAdapter(true);
					break;
				default:
					break;
			}
		}
	};

	private MLActionBar.OnShowListener mOnShowListener = new MLActionBar.OnShowListener() {
		@Override
		public void onShowStart() {
			updateEditBtns();
			setIsFabVisible(false);
			notifyAdapter(true);
		}

		@Override
		public void onShowFinished() {

		}
	};

	private MLActionBar.OnHideListener mOnHideListener = new MLActionBar.OnHideListener() {
		@Override
		public void onHideStart() {

		}

		@Override
		public void onHideFinished() {
			ThreadListFragment.this.mIsEditMode = false;
			ThreadListFragment.this.mAdapter.getCheckedMap().clear();
			notifyAdapter(true);
			MLActionBar bar = getMLActionBar();

			bar.reset();
			setIsFabVisible(true);
		}
	};

	/**
	 * Debounced target for group cache changes; a fixed instance lets removeCallbacks cancel an
	 * earlier pending run.
	 */
	private Runnable mRefreshOperation = new Runnable() {

		@Override
		public void run() {
			startQueryForAll(false);
		}
	};

	/**
	 * Separate fixed instance for privacy setting changes, so those refreshes are debounced on
	 * their own.
	 */
	private Runnable mRefreshTask = new Runnable() {

		@Override
		public void run() {
			startQueryForAll(false);
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Ignored in batch edit mode; otherwise the local search page opens and the header
			// search bar is hidden until showSearchArea reveals it again.
			case R.id.search_tip:
				if (!isBatchEditMode()) {
					StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
							"ac_button_times", StatisticWorkerKey.D1_BTN_SEARCH_BAR, 1L);
					SearchLocalFragment.openSearchLocalFragment(getActivity());
					mSearchArea.setVisibility(View.GONE);
				}
				break;
			case R.id.delete_btn:
				// The count comes from the checked map, so with nothing selected showDeleteDialog
				// shows nothing.
				showDeleteDialog(mAdapter.getCheckedMap().size());
				break;
			default:
				break;
		}
	}

	private class MyHandler extends Handler {
		private static final int REFRESH_VIEW = 0;
		private static final int UPDATE_HEADVIEW = 1;

		public MyHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REFRESH_VIEW:
					// While flinging, the message is handed back to notifyAdapter(false) to be
					// scheduled again instead of redrawing, so the adapter is only refreshed after
					// scrolling settles; mLastRefreshTime changes only on a real refresh.
					if (mIsFling) {
						notifyAdapter(false);
					} else {
						mAdapter.notifyDataSetChanged();
						mLastRefreshTime = System.currentTimeMillis();
					}
					break;
				case UPDATE_HEADVIEW:
					updateHeadView();
					break;
				case 2:
					break;
				default:
					VoipLog.v("ThreadListFragment", "handle msg");
			}

		}

	}

	private class AsyncQueryTask extends AsyncTask<Boolean, Integer, Integer> {
		int code;
		boolean isNeedPaging = true;

		@Override
		protected void onPreExecute() {
			mIsLoading = true;
			code = VoipLog.ps("Thread List Query");
			if (mThreadMap == null) {
				mLoadingFooterView.setVisibility(View.VISIBLE);
				mEmptyFooterView.setVisibility(View.GONE);
				mThreadMap = new ConcurrentHashMap<>();
			}
		}

		@Override
		protected Integer doInBackground(Boolean... params) {
			isNeedPaging = params[0];
			// The map is emptied first, so the removals below only matter when an earlier row or a
			// concurrent DAO callback put the same id.
			mThreadMap.clear();
			Thread robot = null;
			Cursor c = null;
			List<Thread> strangerList = new ArrayList<Thread>();
			try {
				c = ThreadDao.getInstance().query(ThreadDao.FULL_PROJECTION, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						do {
							Thread t = new Thread(c);
							if (mIsStrangerMode) {
								if (isSenderStranger(t)) {
									mThreadMap.put(t.getThreadId(), t);
								} else {
									if (mThreadMap.containsKey(t.getThreadId())) {
										mThreadMap.remove(t.getThreadId());
									}
								}
							} else {
								if (t.getBuddyType() == 101) {
									robot = t;
									if (!SettingsPreferenceUtils.getStateStrangerCall()) {
										if (mThreadMap.containsKey(t.getThreadId())) {
											mThreadMap.remove(t.getThreadId());
										}
										continue;
									}
								}
								if (isSenderStranger(t)) {
									// Strangers are collected in normal mode whatever the setting,
									// since the robot rows are refreshed from this list after the
									// cursor closes.
									strangerList.add(t);
									if (SettingsPreferenceUtils.getStateStrangerCall()) {
										if (mThreadMap.containsKey(t.getThreadId())) {
											mThreadMap.remove(t.getThreadId());
										}
										continue;
									}
								}
								mThreadMap.put(t.getThreadId(), t); // 1.自动回复机器人不用显示在会话列表里 2.非通话信任，陌生人也不显示在会话里
							}
						} while (c.moveToNext());
					}
				}
			} finally {
				if (c != null)
					c.close();
			}
			// In normal mode, any stranger thread makes the DAO update the robot rows from the
			// strangers; with no strangers but a robot row present, the robot thread is deleted.
			// In stranger mode neither branch runs, since both values stay empty.
			if (!strangerList.isEmpty()) {
				ThreadDao.getInstance().updateRobot(strangerList, true);
			} else if (robot != null) {
				ThreadDao.getInstance().deleteThreadByTarget(101L, 101);
			}

			return mThreadMap.size();
		}

		@Override
		protected void onPostExecute(Integer size) {
			VoipLog.pe(code);
			mIsLoading = false;
			if (!isDetached() && null != getActivity()) {

				if (mAdapter != null) {
					mAdapter.setThreadList(mThreadMap.values());
				}
				notifyAdapter(false);
				// Only the initial query from init asks for this; the one second delay lets the
				// adapter bind rows and fill its cache before group statuses are requested.
				if (isNeedPaging) {
					GlobalData.globalUIHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							updateGroupStatus();
						}
					}, 1000);
				}
				mLoadingFooterView.setVisibility(View.GONE);
				updateView(mThreadMap.values());
				// A request that arrived mid-query is served now against the latest data.
				if (mPendingNewQuery) {
					mPendingNewQuery = false;
					startQueryForAll(false);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initImageWorker();

	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		VoipLog.d("ThreadListFragment", "this=" + this);
		View view = inflater.inflate(R.layout.thread_list, container, false);

		// set title bar
		mTitleBar = (VoipTitleBar) view.findViewById(R.id.title_bar);
		mTitleContainer = (ViewGroup) view.findViewById(R.id.custom_view_container);
		mBottomContainer = (ViewGroup) view.findViewById(R.id.bottom_container);
		mListView = (XMBaseListView) view.findViewById(R.id.thread_list);

		mListView.setDivider(null);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setPullDownListener(new XMBaseListView.PullDownListener() {
			@Override
			public void onPullDown(int scrollY) {
				showSearchArea();
			}
		});

		// Set by openThreadListFragment when the robot row is tapped.
		if(getArguments() != null){
			mIsStrangerMode = getArguments().getBoolean("extra_strange_robot");
		}

		mFootView = (LinearLayout) inflater.inflate(R.layout.list_footer, null);

		//listview 顶部布局
		View head = inflater.inflate(R.layout.head_search_stranger, null);

		mSearchArea = head.findViewById(R.id.search_tip);
		mSearchArea.setOnClickListener(this);

		TextView searchTextView = (TextView) mSearchArea.findViewById(R.id.search_text);

		// search hint text size follows the font size setting
		switch (TextSizeUtils.getFontSize()) {
			case TextSizeUtils.fontSizeBig:
				searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(R.dimen.text_size_14_sp));
				break;
			case TextSizeUtils.fontSizeMiddle:
				searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(R.dimen.text_size_16_sp));
				break;
			case TextSizeUtils.fontSizeStandard:
				searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimensionPixelSize(R.dimen.text_size_18_sp));
				break;
		}

		mLoadingFooterView = (ViewGroup) mFootView.findViewById(R.id.loading_view);

		// Set empty information in the footor view of List view.
		mEmptyFooterView = (ViewGroup) mFootView.findViewById(R.id.no_more_info);
		TextView empty = (TextView) mEmptyFooterView.findViewById(R.id.tips_text);
		empty.setText(getString(R.string.empty_call_log));
		empty.setTextSize(DisplayUtils.px2dip(getResources().getDimension(R.dimen
				.text_size_middle)));
		empty.setTextColor(getResources().getColor(R.color.text_color_middle_gray));
		empty.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable
				.ic_launcher), null, null);
		empty.setCompoundDrawablePadding(60);

		// Header and footer are added before the adapter is set; the header holds the search bar
		// and the network and permission tips.
		mListView.addFooterView(mFootView);
		mListView.addHeaderView(head);

		if (mIsStrangerMode) {
			changeToStrangeMode();
		}

		mAdapter = new ThreadListAdapter(getActivity(), this);
		mListView.setAdapter(mAdapter);

		// The tips show only on the main list, and the instance is created here so init can start
		// its listener.
		mNetAndPermTipsManager = new NetAndPermTipsManager(getActivity(), head);
		if(mNetAndPermTipsManager != null){
			if(!mIsStrangerMode){
				mNetAndPermTipsManager.show();
			}else{
				mNetAndPermTipsManager.hide();
			}
		}

		init();
		return view;
	}

	/**
	 * Reveals the header search bar only if it is hidden and there is at least one row, so a
	 * pull-down on an empty list leaves it hidden.
	 */
	private void showSearchArea(){
		if(mSearchArea != null &&
		mSearchArea.getVisibility() == View.GONE &&
		mAdapter.getCount()>0){
			mSearchArea.setVisibility(View.VISIBLE);
		}
	}

	private void initImageWorker() {
		mImageWorker = GlobalData.getImageWorker();
	}

	/**
	 * Called at the end of createView. It registers with EventBus and the DAO and starts the first
	 * query with isNeedPaging true; onDestroy undoes the registrations.
	 */
	public void init() {
		if (!mIsStrangerMode) {
			// Only the main list reacts to the stranger privacy setting; the change is debounced
			// by removing any queued mRefreshTask before posting it again.
			PrivacySettingFragment.setStrangerChangeListener(new PreferenceListener() {
				@Override
				public boolean onPreferenceChanged() {
					GlobalData.globalUIHandler.removeCallbacks(mRefreshTask);
					GlobalData.globalUIHandler.post(mRefreshTask);
					return true;
				}
			});
		}

		EventBus.getDefault().register(this);

		ThreadDao.getInstance().addDatabaseDataChangeListener(mThreadDatabaseChangeListner);
		if (null != mNetAndPermTipsManager) {
			mNetAndPermTipsManager.startListen();
		}
		startQueryForAll(true);

	}

	private ThreadDao.ThreadChangeListener mThreadDatabaseChangeListner = new ThreadDao.ThreadChangeListener() {

		@Override
		public void onDatabaseDataChanged(int method, HashSet<String> set) {
			// do nothing here
		}

		@Override
		public void onNewThreadList(Collection<Thread> list) {
			if (list != null && !list.isEmpty()) {
				if (!isDetached() && null != mThreadMap) {
					VoipLog.v("ThreadListFragment", "addThreadDao:" + list.size() + "  ");
					for (Thread thread : list) {
						VoipLog.v("ThreadListFragment", "thread id:" + thread.getThreadId());
						if (mIsStrangerMode) {
							if (isSenderStranger(thread)) {
								mThreadMap.put(thread.getThreadId(), thread);
							}
						} else {
							if (SettingsPreferenceUtils.getStateStrangerCall()) {
								if (isSenderStranger(thread)) {
									continue;
								}
							}
							if (thread.getBuddyType() == 101) {
								if (!SettingsPreferenceUtils.getStateStrangerCall()) {
									continue;
								}
							}
							mThreadMap.put(thread.getThreadId(), thread);
						}
					}
					GlobalData.globalUIHandler.post(new Runnable() {
						@Override
						public void run() {
							mAdapter.setThreadList(mThreadMap.values());
							updateView(mThreadMap.values());
						}
					});
				}
			}
		}

		@Override
		public void onUpdateThreadList(Collection<Thread> list) {
			if (list != null && !list.isEmpty()) {
				if (!isDetached() && null != mThreadMap) {
					VoipLog.v("ThreadListFragment", "updateThreadDao:" + list.size() + "  ");
					for (Thread thread : list) {
						VoipLog.v("ThreadListFragment", "thread id:" + thread.getThreadId());
						if (mIsStrangerMode) {
							if (isSenderStranger(thread)) {
								mThreadMap.put(thread.getThreadId(), thread);
							}
						} else {
							if (SettingsPreferenceUtils.getStateStrangerCall()) {
								if (isSenderStranger(thread)) {
									continue;
								}
							}
							if (thread.getBuddyType() == 101) {
								if (!SettingsPreferenceUtils.getStateStrangerCall()) {
									if (mThreadMap.containsKey(thread.getThreadId())) {
										mThreadMap.remove(thread.getThreadId());
									}
									continue;
								}
							}

							if (mThreadMap.containsKey(thread.getThreadId())) {
								mThreadMap.put(thread.getThreadId(), thread);
							}

						}
					}
					GlobalData.globalUIHandler.post(new Runnable() {
						@Override
						public void run() {

							mAdapter.setThreadList(mThreadMap.values());
							updateView(mThreadMap.values());
						}
					});
				}
			}
		}

		@Override
		public void onDeleteThread(final Collection<Thread> list) {
			if (list != null && !list.isEmpty()) {
				if (!isDetached() && null != mThreadMap) {
					VoipLog.v("ThreadListFragment", "deleteThreads:" + list.size() + "  ");
					for (Thread t : list) {
						if (mThreadMap.containsKey(t.getThreadId())) {
							VoipLog.v("ThreadListFragment", "thread id:" + t.getThreadId());
							mThreadMap.remove(t.getThreadId());
						}
					}
					ThreadPool.runOnPool(new Runnable() {
						@Override
						public void run() {
							if (mThreadMap.isEmpty()) {
								if (mIsStrangerMode) {
									ThreadDao.getInstance().deleteThreadByTarget(101L, 101);
								}
							}
						}
					});
					// values() of a ConcurrentHashMap is a live view, so the posted runnable sees
					// the map as it is when it runs.
					final Collection<Thread> threads = mThreadMap.values();
					GlobalData.globalUIHandler.post(new Runnable() {
						@Override
						public void run() {

							updateView(threads);
							mAdapter.setThreadList(threads);
						}
					});
				}
			}
		}

	};

	/**
	 * Gives the stranger list its own title bar and a private MLActionBar built on this fragment's
	 * containers, so batch edit does not use the main activity's bar.
	 */
	private void changeToStrangeMode() {
		mTitleBar.setTitle(R.string.strange_call_assistant);
		mTitleBar.setVisibility(View.VISIBLE);
		mTitleBar.setBackBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentNaviUtils.popFragmentFromStack(getActivity());
				// The back button is disabled after the first pop, so further taps cannot pop the
				// stack again.
				mTitleBar.setEnableBackButton(false);
			}
		});

		mTitleBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes every touch on the title bar so it does not reach the views beneath it.
				return true;
			}
		});
		mStrangerModeActionBar = new MLActionBar(mTitleContainer, mBottomContainer);
		if (BaseActivity.isMIUIV6) {
			mStrangerModeActionBar.setProfilePadding(true);
		}
	}

	private MLinkStatusObserver.MLinkStatusListener mLinkStatusListener = new MLinkStatusObserver.MLinkStatusListener() {
		@Override
		public void onMLinkConnect() {
			GlobalData.globalUIHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateGroupStatus();
				}
			}, 1000);
		}

		@Override
		public void onMLinkDisconnect() {
			// On disconnect, the adapter cache and the shared status map are emptied on the UI
			// thread, so stale call states disappear and the next updateGroupStatus asks for every
			// cached group again.
			GlobalData.globalUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mAdapter != null) {
						mAdapter.getLRUCache().clear();
					}

					if (MiVTalkMainActivity.getsInstance() != null) {
						MiVTalkMainActivity.getsInstance().getGroupStatusMap().clear();
					}
					notifyAdapter(true);
				}
			});
		}
	};


	@Override
	public void onResume() {
		super.onResume();
		// Added on each resume but removed only in onDestroy.
		MLinkStatusObserver.getInstance().addMLinkStatusListener(mLinkStatusListener);
		if (null != mNetAndPermTipsManager) {
			mNetAndPermTipsManager.updateStatusWithStateCheck();
		}
		StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
				"ac_button_times", StatisticWorkerKey.D1_VIEW, 1L);
	}

	private void updateHeadView() {

	}

	/**
	 * Uses onEvent, so it runs on the posting thread; any user cache change triggers a full query,
	 * since stranger status depends on cached users.
	 */
	public void onEvent(VtalkEvent.UserCacheChangeEvent event) {
		VoipLog.v("ThreadListFragment", "userCache changed");
		startQueryForAll(false);
	}

	public void onEventMainThread(VtalkEvent.MilinkStatusChangeEvent event) {
	}

	public void onEventMainThread(VoipTabHost.PageScrollStateChangeEvent event) {
		if (event != null && event.getScrollState() == ViewPager.SCROLL_STATE_DRAGGING) {
			// A page drag dismisses an open delete dialog and drops its reference.
			if (mLongClickDialog != null && mLongClickDialog.isShowing()) {
				mLongClickDialog.hide();
				mLongClickDialog = null;
			}
		}
	}

	public void onEventMainThread(ShowSearchTabEvent event) {
		showSearchArea();
	}

	public void onEventMainThread(VtalkEvent.RefreshThreadListEvent event) {
		if (event != null) {
			notifyAdapter(false);
		}
	}

	public void onEventMainThread(VtalkEvent.GroupCacheChangeEvent event) {
		if (event != null) {
			// Group cache changes are debounced: repeated events within 500 ms produce one query.
			GlobalData.globalUIHandler.removeCallbacks(mRefreshOperation);
			GlobalData.globalUIHandler.postDelayed(mRefreshOperation, 500);
		}
	}

	public void onEventMainThread(VtalkEvent.GroupStatusQueryEvent event) {
		if (event != null) {
			List<Long> queryGroupIds = new ArrayList<>();
			queryGroupIds.add(event.getGroupId());

			// Queries a single group on demand, on its own outside updateGroupStatus.
			AsyncTaskUtils.exe(new QueryRoomStatusTask(queryGroupIds), new Void[]{});
		}
	}

	public void onEventMainThread(VtalkEvent.GroupStatusUpdateEvent event) {
		if (event != null && event.getGroupId() != 0 && MiVTalkMainActivity.getsInstance() != null) {
			// Accepts the update when no status is stored, when the event carries timestamp 0, or
			// when it is newer. Example: stored 100, event 90 is ignored, while event 0 always
			// overwrites. The stored entry has state 0 and no engine.
			if (MiVTalkMainActivity.getsInstance().getGroupStatusMap().get(event.getGroupId()) == null ||
					event.getTimeStamp() == 0 ||
					MiVTalkMainActivity.getsInstance().getGroupStatusMap().get(event.getGroupId()).timeStamp < event.getTimeStamp()) {
				MiVTalkMainActivity.getsInstance().getGroupStatusMap().put(event.getGroupId(), new MiVTalkMainActivity.GroupStatus(event.getTimeStamp(), 0, null));
				notifyAdapter(false);
			}
		}
	}

	public void onEventMainThread(VtalkEvent.AvatarDataCacheChangeEvent event) {
		notifyAdapter(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ThreadDao.getInstance().removeDatabaseDataChangeListener(mThreadDatabaseChangeListner);

		EventBus.getDefault().unregister(this);

		MLinkStatusObserver.getInstance().removeMLinkStatusListener(mLinkStatusListener);
		if (mNetAndPermTipsManager != null) {
			mNetAndPermTipsManager.stopListen();
		}
	}

	/**
	 * may be run on caller's thread
	 *
	 * @param isNeedPaging	whether to refresh the group status after the query
	 */
	public void startQueryForAll(boolean isNeedPaging) {
		mIsNeedClear = true;
		VoipLog.v( getTag() + " startQueryForAll isNeedPaging=" + isNeedPaging);
		if (mIsLoading) {
			mPendingNewQuery = true;
		} else {
			AsyncTaskUtils.exeIOTask(new AsyncQueryTask(), isNeedPaging);
		}
	}

	/**
	 * Removing queued REFRESH_VIEW messages first merges a burst of calls into one redraw.
	 * Example: the last refresh was 400 ms ago, so the redraw is delayed 200 ms; 1500 ms ago, it
	 * runs at once. refrestNow skips the check.
	 */
	protected void notifyAdapter(boolean refrestNow) {
		mHandler.removeMessages(MyHandler.REFRESH_VIEW);

		if (refrestNow) {
			mHandler.sendEmptyMessage(MyHandler.REFRESH_VIEW);
			return;
		}

		long now = System.currentTimeMillis();
		if (now - mLastRefreshTime > 1000) {
			mHandler.sendEmptyMessage(MyHandler.REFRESH_VIEW);
		} else {
			mHandler.sendEmptyMessageDelayed(MyHandler.REFRESH_VIEW, 200);
		}
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Image loading pauses during a fling; when scrolling settles it resumes and group
		// statuses are requested for the newly cached groups.
		if (scrollState == SCROLL_STATE_FLING) {
			mIsFling = true;
			mImageWorker.pause();
		} else {
			mIsFling = false;
			mImageWorker.resume();
			updateGroupStatus();
		}
	}

	private void updateGroupStatus() {
		// Walks the adapter's cache and requests every group id not yet in the status map. A blank
		// placeholder is stored first, so later calls skip ids already in flight until
		// QueryRoomStatusTask stores or removes them.
		if (MiVTalkMainActivity.getsInstance() != null) {
			List<Long> updateGroupIds = new ArrayList<>();
			Iterator<Map.Entry<Long, Object>> iterator = mAdapter.getLRUCache().getAll().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Long, Object> entry = iterator.next();
				if (!MiVTalkMainActivity.getsInstance().getGroupStatusMap().containsKey(entry.getKey())) {
					updateGroupIds.add(entry.getKey());
					MiVTalkMainActivity.getsInstance().getGroupStatusMap().put(entry.getKey(), new MiVTalkMainActivity.GroupStatus());
				}
			}

			if (updateGroupIds.size() > 0) {
				AsyncTaskUtils.exe(new QueryRoomStatusTask(updateGroupIds), new Void[]{});
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public boolean isBatchEditMode() {
		return mIsEditMode;
	}

	/**
	 * if isEdit
	 * update title save,and bottom delete button
	 */
	@Override
	public void updateEditBtns() {
		updateTitleEditBtns();
		updateBottomEditBtns();
	}


	/**
	 * update title midder string
	 * like 编辑会话，已选择的会话
	 * and cancel,selcetAll btn text
	 */
	protected void updateTitleEditBtns() {
		if (mEditTitleBar != null) {
			// With a selection, the title shows the count, and the select-all label flips once the
			// count reaches the adapter's item count; with none, default texts are restored.
			int size = mAdapter.getCheckedMap().size();
			if (size > 0) {
				mTitleMiddleTv.setText(GlobalData.app().getString(R.string
						.selected_c_threads, size));
				if (size >= mAdapter.getCount()) {
					mSelectAllBtn.setText(GlobalData.app().getString(R.string.cancel_select_all));
				} else {
					mSelectAllBtn.setText(GlobalData.app().getString(R.string.select_all));
				}
			} else {
				mTitleMiddleTv.setText(GlobalData.app().getString(R.string.manage_threads));
				mSelectAllBtn.setText(GlobalData.app().getString(R.string.select_all));
			}
		}
	}

	/**
	 * enable the delete button only when something is selected
	 */
	public void updateBottomEditBtns() {
		// Both bars are inflated lazily, so these updates do nothing before the first batch edit.
		if (mBottomBatchEditLayout != null) {
			int size = mAdapter.getCheckedMap().size();
			if (size <= 0) {
				mDeleteBtn.setEnabled(false);
			} else {
				mDeleteBtn.setEnabled(true);
			}
		}
	}

	/**
	 * long press enter edit mode ...
	 */
	public void startBatchEditMode() {
		// Resets the bar before init so listeners and views from an earlier session do not remain,
		// then shows it; mOnShowListener refreshes the buttons and hides the FAB.
		mIsEditMode = true;
		View bottomBar = getBottomEditBar();
		View titleBar = getTitleEditBar();
		MLActionBar bar = getMLActionBar();
		bar.reset();
		bar.init(titleBar, bottomBar);
		bar.setOnShowListener(mOnShowListener);
		bar.setOnHideListener(mOnHideListener);
		bar.show();
		notifyAdapter(true);
	}

	/**
	 * add or delete one thread in adpter's checkMap
	 *
	 * @param ListViewItem
	 */
	public void addOrRemoveItemToSelectedSet(Thread ListViewItem) {
		// Toggles membership by thread id and refreshes the bars; a null item is ignored.
		if (ListViewItem != null) {
			if (!mAdapter.getCheckedMap().containsKey(ListViewItem.getThreadId())) {
				mAdapter.getCheckedMap().put(ListViewItem.getThreadId(), ListViewItem);
			} else {
				mAdapter.getCheckedMap().remove(ListViewItem.getThreadId());
			}
			updateEditBtns();
		}
	}

	/**
	 * bottom show menu about delete button or others
	 *
	 * @return
	 */
	private View getBottomEditBar() {
		// Inflated once and reused; both the delete button and the layout route clicks to onClick,
		// which acts only on the delete button.
		if (mBottomBatchEditLayout == null) {
			mBottomBatchEditLayout = LayoutInflater.from(getActivity()).inflate(R.layout
					.edit_bottom_bar, null);
			mDeleteBtn = (TextView) mBottomBatchEditLayout.findViewById(R.id.delete_btn);
			mDeleteBtn.setOnClickListener(this);
			mBottomBatchEditLayout.setOnClickListener(this);
		}
		return mBottomBatchEditLayout;
	}

	/**
	 * title edit bar show menu
	 *
	 * @return title view
	 */
	protected View getTitleEditBar() {
		if (mEditTitleBar == null) {
			mEditTitleBar = LayoutInflater.from(getActivity()).inflate(R.layout.edit_title_bar, null);
			mCancelEditModeBtn = mEditTitleBar.findViewById(R.id.title_cancel);
			mTitleMiddleTv = (TextView) mEditTitleBar.findViewById(R.id.title);
			mSelectAllBtn = (TextView) mEditTitleBar.findViewById(R.id.title_select_all_btn);
			// An empty click listener makes the title bar take clicks itself so they do not reach
			// views behind it.
			mEditTitleBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//do nothing
				}
			});
			mCancelEditModeBtn.setOnClickListener(mTitleEditModeListener);
			mSelectAllBtn.setOnClickListener(mTitleEditModeListener);
		}
		return mEditTitleBar;
	}


	/**
	 * the item view's tag is its thread;
	 * opens the thread, or toggles its selection in batch edit mode
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows without a thread tag, such as the header or footer, are only logged.
		Thread t = ((Thread) view.getTag());
		if (t != null) {
			if (!isBatchEditMode()) {
				if (!CommonUtils.isFastDoubleClick()) {
					// The robot row opens this fragment again in stranger mode; other rows open
					// the message feed, with buddy type 0 counted as one-to-one and any other type
					// as group.
					if (t.getBuddyType() == 101) {
						openThreadListFragment(getActivity());
					} else {
						if (t.getBuddyType() == 0) {
							StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
									"ac_button_times", StatisticWorkerKey.D1_BTN_1V1_INFO_TO_D2, 1L);
						} else {
							StatisticsWorker.getsInstance().sendCommand("commandAddTimes",
									"ac_button_times", StatisticWorkerKey.D1_BTN_GROUP_INFO_TO_D2, 1L);
						}
						Bundle bundle = new Bundle();
						bundle.putLong("extra_target", t.getTarget());
						bundle.putInt("extra_buddy_type", t.getBuddyType());
						FragmentNaviUtils.addFragmentJustLikeSingleTask(getActivity(), R.id.content,
								MessageFeedsFragment.class, bundle, true, true, true);
					}
				}
			} else {
				addOrRemoveItemToSelectedSet(t);
				notifyAdapter(true);
			}
		} else {
			VoipLog.e("ThreadListFragment onItemClick thread is null");
		}

	}

	public static void openThreadListFragment(FragmentActivity fragmentActivity) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("extra_strange_robot", true);
		FragmentNaviUtils.addFragment(fragmentActivity, R.id.content, ThreadListFragment
				.class, bundle, true, true);
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press on a thread row selects it and enters batch edit. Returning true consumes
		// the press, so no item click follows; rows without a tag return false.
		Object oThread = view.getTag();
		if (oThread != null) {
			Thread threadData = (Thread) oThread;
			// 长按进入批量删除模式
			if (!isBatchEditMode()) {
				addOrRemoveItemToSelectedSet(threadData);
				startBatchEditMode();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onBackPressed() {
		// Back leaves batch edit mode first; false lets the host handle back normally.
		if (isBatchEditMode()) {
			exitBatchMode();
			return true;
		}
		return false;
	}

	/**
	 * show delete dialog ,and delte choiced thread
	 */
	private void showDeleteDialog(int num) {
		if (num > 0) {
			V6AlertDialog.Builder builder;
			builder = new V6AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.delete_c_threads_tips, num));
			builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletion runs on the pool; the list is updated through the DAO's
					// onDeleteThread callback rather than here.
					ThreadPool.runOnPool(new Runnable() {
						public void run() {
							ThreadDao.getInstance().deleteThreadList(new ArrayList<>(mAdapter
									.getCheckedMap()
									.values()));
							ToastUtils.showToast(getActivity(), R.string.delete_success);
						}
					});
					exitBatchMode();
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			mLongClickDialog = builder.show();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	private void updateView(Collection<Thread> list) {
		// An empty list shows the empty footer and hides the search bar.
		if (list == null || list.isEmpty()) {
			mEmptyFooterView.setVisibility(View.VISIBLE);
			mSearchArea.setVisibility(View.GONE);
		} else {
			mEmptyFooterView.setVisibility(View.GONE);
		}
		// update unread total number
		mTotalUnreadNum = 0;
		// Example: three threads with 2, 0 and 5 unread give 7. Only the main list writes the tab
		// badge total, and a change notification is sent even when the value is unchanged.
		for (Thread thread : list) {
			mTotalUnreadNum += thread.getUnreadCount();
		}
		if (!mIsStrangerMode) {
			if (TabUnreadPreference.getUnreadTotalNum() != mTotalUnreadNum) {
				TabUnreadPreference.setUnreadTotalNum(mTotalUnreadNum);
			}

			TabUnreadPreference.notifyPrefChange("pref_key_unread_total_num", null);
		}
	}


	/**
	 * The sender is the target for buddy type 0 and the last message's sender for type 1; other
	 * types, or a missing last message, give no sender and count as not stranger. Only the cache
	 * is consulted, so a sender not yet cached counts as a stranger, as do users of type 0 or
	 * 1024.
	 */
	private boolean isSenderStranger(Thread t) {
		long senderId = 0;
		if (t.getBuddyType() == 0) {
			senderId = t.getTarget();
		} else if (t.getBuddyType() == 1) {
			if (t.getLastMsg() != null && t.getLastMsg().getMessage() != null) {
				senderId = t.getLastMsg().getMessage().getSender();
			}
		}

		if (senderId > 0) {
			User user = UserCache.getInstance().getUserByVoipIdOnlyInCache(senderId);
			if (user == null ||
					user.getType() == 0 ||
					user.getType() == 1024) {
				return true;
			}
		}

		return false;
	}

	protected MLActionBar getMLActionBar() {
		// Stranger mode uses the bar built in changeToStrangeMode; the main list shares the main
		// activity's bar.
		return mIsStrangerMode ? mStrangerModeActionBar : MiVTalkMainActivity.getsInstance().getMLActionBar();
	}

	protected void exitBatchMode() {
		// Only starts hiding; mOnHideListener clears the selection once the bar is gone.
		MLActionBar bar = getMLActionBar();
		bar.hide();
		mIsEditMode = false;
		onExitBatchEditMode();
	}

	private void setIsFabVisible(boolean visibility) {
		if (MiVTalkMainActivity.getsInstance() != null && MiVTalkMainActivity.getsInstance()
				.getTabHost() != null) {
			if (visibility) {
				MiVTalkMainActivity.getsInstance().getTabHost().getFloatingActionBtn()
						.setVisibility(View.VISIBLE);
			} else {
				MiVTalkMainActivity.getsInstance().getTabHost().getFloatingActionBtn()
						.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the button label reads "select all", meaning a tap should select everything; the
	 * title listener relies on that.
	 */
	protected boolean isAllSelected() {
		return mSelectAllBtn.getText().toString().equals(getString(R.string.select_all));
	}

	protected void onExitBatchEditMode() {
		notifyAdapter(false);
	}

	/**
	 * Asks for the call state of a list of group rooms and writes the results into the main
	 * activity's status map.
	 */
	private class QueryRoomStatusTask extends AsyncTask<Void, Void, PacketData> {
		private List<Long> updateGroupIds;

		public QueryRoomStatusTask(List<Long> updateGroupIds) {
			this.updateGroupIds = updateGroupIds;
		}

		@Override
		protected PacketData doInBackground(Void... voids) {
			// Blocking call on the background thread, with a 30 second timeout.
			return SignalSenderWorker.getInstance().queryRoomStatusSync(updateGroupIds, 30 * 1000);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(PacketData rsp) {
			if (MiVTalkMainActivity.getsInstance() != null) {
				if (rsp != null) {
					try {
						SignalProto.SignalResponse rsqData = SignalProto.SignalResponse.parseFrom(rsp.getData());
						VoipLog.v("query room status response = " + rsqData.toString());
						if (rsqData.getErrorCode() == 0) {
							List<Long> clearGroupIds = new ArrayList<>(updateGroupIds);
							for (SignalProto.RoomStatus roomStatus : rsqData.getRoomStatusesList()) {
								clearGroupIds.remove(Long.valueOf(roomStatus.getRoomId()));
								// a newer local status stops the update of the remaining rooms
								if (MiVTalkMainActivity.getsInstance().getGroupStatusMap().get(roomStatus.getRoomId()) != null &&
										MiVTalkMainActivity.getsInstance().getGroupStatusMap().get(roomStatus.getRoomId()).timeStamp > rsqData.getTimestamp()) {
									break;
								}
								if (roomStatus.getConnectedUserCount() > 0 && roomStatus.getConnectedUserCount() + roomStatus.getConnectingUserCount() > 1) {
									MiVTalkMainActivity.getsInstance().getGroupStatusMap().put(roomStatus.getRoomId(), new MiVTalkMainActivity.GroupStatus(rsqData.getTimestamp(), 1, roomStatus.getEngine()));
								} else {
									MiVTalkMainActivity.getsInstance().getGroupStatusMap().put(roomStatus.getRoomId(), new MiVTalkMainActivity.GroupStatus(rsqData.getTimestamp(), 0, roomStatus.getEngine()));
								}
							}

							for (Long clearGroupId : clearGroupIds) {
								MiVTalkMainActivity.getsInstance().getGroupStatusMap().remove(clearGroupId);
							}

							notifyAdapter(true);
							return;
						}
					} catch (InvalidProtocolBufferException e) {
						e.printStackTrace();
					}
				}

				// A null response, a parse error or a nonzero error code removes every requested
				// id, so the placeholders from updateGroupStatus go away and a later call asks
				// again.
				for (long groupId : updateGroupIds) {
					MiVTalkMainActivity.getsInstance().getGroupStatusMap().remove(groupId);
				}
				notifyAdapter(true);
			}
		}
	}

}
