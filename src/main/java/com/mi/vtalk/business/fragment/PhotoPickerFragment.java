/*
 * Lets the user pick image files from the device's MediaStore and reports the chosen paths back
 * through a FragmentDataListener. A two-page pager shows the Camera bucket as a three-per-row grid
 * and a list of all buckets. Tapping a bucket switches to mode 2, which shows that bucket's photos
 * in a separate list until back returns to mode 1. Every selection change edits selectedSet,
 * mirrors it in the bottom thumbnail strip, then refreshes the title, the OK button and the size
 * label. Cursors are loaded by AsyncTasks, replace the previous cursor when they arrive, and are
 * closed in onDestroy.
 */
package com.mi.vtalk.business.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.ShowPicToSubmitOrCancel;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.ImageUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.FloatVideoView;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.PhotoPickerViewPager;
import com.mi.vtalk.business.view.ThumbnailImage;
import com.mi.vtalk.business.view.TopButtonV6;
import com.mi.vtalk.business.view.listview.MLBaseListView;
import com.mi.vtalk.log.VoipLog;

import java.io.File;
import java.util.ArrayList;

public class PhotoPickerFragment extends VoipBaseFragment implements FragmentDataListener {

	/**
	 * Cleared to false in onDestroy.
	 */
	public static boolean isShown = false;

	private View mRootView;
	private MLBaseListView photoView;
	private MLBaseListView libView;
	private PhotoAdapter photoAdapter;
	private LibAdapter libAdapter;
	private ListView photoListView;
	private PhotoAdapter mLibDetailAdapter;
	private Cursor libCursor;
	private View cancelView;
	private TopButtonV6 okView;
	private TextView titleView;
	private LinearLayout selectedView;
	private HorizontalScrollView scrollView;
	/**
	 * Chosen file paths in the order they were picked; each index matches the child at the same
	 * index in selectedView, which selectPhoto relies on when it removes a thumbnail.
	 */
	private ArrayList<String> selectedSet;
	/**
	 * Copy of the selection passed in the arguments; cancelFragment restores selectedSet from it.
	 */
	private ArrayList<String> mInitSelectedSet;
	/**
	 * 1 shows the pager, 2 shows the photos of one opened bucket; back steps down by one.
	 */
	private int mode;
	/**
	 * Side of each square thumbnail in pixels: the screen width minus four 2dp gaps, divided by
	 * three. For example, a 1080px screen where dip2px(2) is 6 gives (1080 - 24) / 3 = 352.
	 */
	private int imageSize;
	private ImageWorker imageWorker;
	private View scrollViewContainer;
	private TextView showSizesTView;
	private View emptyMsg;
	private FragmentDataListener mDataListener;
	private int mRequestCode;
	/**
	 * Request code given to MultiImagePreviewFragment; onFragmentResult only reacts when this code
	 * comes back.
	 */
	final int REQUEST_FOR_PREVIEW = 11002;
	private TextView mPreviewTv;
	private CheckedTextView checkedTextView;
	
	/******** Album detail area, shown when a library bucket is opened (mode 2) ********************/
	private View mPhotoDetailArea;
	private View backView;
	private TextView mPhotoDetailTitle;
	
	private PhotoPickerViewPager mViewPager;
	private boolean gifSizeLimit = false;
	/**
	 * Replaced from the arguments in createView, with 20 as the default there.
	 */
	private int maxSelectedCount = 0;
	private boolean mIsHighQuality = false;
	/**
	 * Set after the first switch to the library page, so the bucket query runs once per view.
	 */
	private boolean libLoaded = false;
	/**
	 * Tracks whether the bottom strip is showing, so its slide animations play only on a real
	 * change.
	 */
	private boolean isBottomShown = false;
	private boolean mIsSingleSelected = false;

	/**
	 * Stores the code and listener that are echoed in every result; without a listener, cancel
	 * reports nothing and OK only logs an error before closing.
	 */
	public void initDataResult(int requestCode, FragmentDataListener dataListener) {
		mRequestCode = requestCode;
		mDataListener = dataListener;
	}

	private PhotoPickerViewPager.OnPageSelectedListener mListener = new PageSelectedListener();
	
	/**
	 * Page 1 (library) runs its bucket query the first time it is shown; after that, and for page
	 * 0, it only updates the empty message from the adapter's row count.
	 */
	private class PageSelectedListener implements PhotoPickerViewPager.OnPageSelectedListener {
		@Override
		public void onPageSelected(int index) {
			if (index == 1) {
				if (!libLoaded) {
					refreshLib();
					libLoaded = true;
				} else {
					updateEmptyView(libAdapter.getCount());
				}
			} else if (index == 0) {
				updateEmptyView(photoAdapter.getCount());
			}
		}
	}

	/**
	 * Shared by both pages and by the bucket detail list; any count above zero hides the message.
	 */
	private void updateEmptyView(int count) {
		if (count == 0) {
			emptyMsg.setVisibility(View.VISIBLE);
		} else {
			emptyMsg.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// Without a container no view is inflated, so createView and its listeners never run.
		if (container == null) {
			return view;
		}
		mRootView = inflater.inflate(R.layout.photo_picker_fragment, container,
				false);
		// From API 19 the root is padded by the status bar height so the content starts below it.
		if (Build.VERSION.SDK_INT >= 19) {
			mRootView.setPadding(0, FloatVideoView.getStatusBarHeight(), 0, 0);
		}
		createView();

		blockEvent(mRootView);

		return mRootView;
	}

	/**
	 * Running byte total of the selected files. Compound assignment from file.length() narrows the
	 * long to int.
	 */
	private int totalSeltectedSize = 0;

	private void createView() {
		// Mode is set to 1 before the first refreshPhoto, so getPhotoAdapter routes the Camera
		// query into photoAdapter.
		mode = 1;

		mViewPager = (PhotoPickerViewPager)mRootView.findViewById(R.id.photo_pickers);

		photoView = new MLBaseListView(getActivity(), null);
		libView = new MLBaseListView(getActivity(), null);
		
		photoView.setPullDownEnabled(false);
		libView.setPullDownEnabled(false);

		// Pages are added in this order because PageSelectedListener treats index 0 as photos and
		// index 1 as the library.
		mViewPager.addPage(getString(R.string.photo_picker_list_lable),
				photoView);

		mViewPager.addPage(getString(R.string.photo_picker_library),
				libView);
		
		mViewPager.registerPageSelListener(mListener);
		
		photoListView = (ListView) mRootView.findViewById(R.id.mls_library_list);

		showSizesTView = (TextView) mRootView.findViewById(R.id.tv_show_sizes);

		cancelView = mRootView.findViewById(R.id.tv_cancel);
		okView = (TopButtonV6) mRootView.findViewById(R.id.tb_ok);
		titleView = (TextView) mRootView.findViewById(R.id.mls_title_mid);

		mPhotoDetailArea = mRootView.findViewById(R.id.mls_library_list_area);
		backView = mRootView.findViewById(R.id.mls_title_left_layout);
		mPhotoDetailTitle = (TextView) mRootView.findViewById(R.id.mls_title_mid_second);

		selectedView = (LinearLayout) mRootView
				.findViewById(R.id.mls_horscroll_line);
		scrollView = (HorizontalScrollView) mRootView
				.findViewById(R.id.mls_bottom_scrollview);
		scrollViewContainer = mRootView.findViewById(R.id.mls_bottom_area);
		emptyMsg = mRootView.findViewById(R.id.empty);

		// getArguments() must be non-null here; every option is read from it.
		maxSelectedCount = getArguments().getInt("max_selected_count", 20);
		gifSizeLimit = getArguments().getBoolean("gif_size_limit", false);
		mIsSingleSelected = getArguments().getBoolean("extra_single_selected",
				false);

		imageSize = (GlobalData.screenWidth - (DisplayUtils.dip2px(2) * 4)) / 3;

		mIsHighQuality = getArguments().getBoolean("result_is_high_quality",
				false);

		imageWorker = GlobalData.getImageWorker();

		mPreviewTv = (TextView) mRootView
				.findViewById(R.id.tv_preview);
		checkedTextView = (CheckedTextView) mRootView
				.findViewById(R.id.checked_text_view);

		// The check box and the preview label below toggle the same high-quality flag and both
		// recompute the size label.
		checkedTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsHighQuality = !mIsHighQuality;
				checkedTextView.setChecked(mIsHighQuality);
				refreshPicTotalSize();
			}
		});

		mPreviewTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mIsHighQuality = !mIsHighQuality;
				checkedTextView.setChecked(mIsHighQuality);

				refreshPicTotalSize();
			}
		});

		// From mode 2 this returns to the pager.
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMode(mode - 1);
			}
		});
		
		photoAdapter = new PhotoAdapter();
		photoView.setAdapter(photoAdapter);
		
		// The bucket detail list has its own adapter, so the Camera grid keeps its cursor while a
		// bucket is open.
		mLibDetailAdapter = new PhotoAdapter();
		photoListView.setAdapter(mLibDetailAdapter);

		// Image loading pauses during a fling and resumes in any other scroll state.
		photoView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					imageWorker.pause();
				} else {
					imageWorker.resume();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		// A null bucket id makes refreshPhoto run the Camera query.
		refreshPhoto(null);

		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelFragment();

				finish();
			}
		});
		okView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickOk(selectedSet);
			}
		});



		// libCursor is still null here, so the library list stays empty until refreshLib swaps in
		// a cursor.
		libAdapter = new LibAdapter(getActivity(), R.layout.photo_picker_library_item,
				libCursor,
				false);
		libView.setAdapter(libAdapter);

		libView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position is one greater than the cursor row, so tapping position 1
				// opens the first bucket row.
				libCursor.moveToPosition(position - 1);
				// The mode changes before refreshPhoto so that the async result lands in
				// mLibDetailAdapter, not in the Camera grid.
				changeMode(2);
				
				String photoDetailTitleName = libCursor.getString(libCursor.getColumnIndex
						(Images.Media.BUCKET_DISPLAY_NAME));

				if(!TextUtils.isEmpty(photoDetailTitleName) && mPhotoDetailTitle != null){
					mPhotoDetailTitle.setText(photoDetailTitleName);;
				}
				
				refreshPhoto(libCursor.getString(libCursor
						.getColumnIndex(Images.Media.BUCKET_ID)));
			}
		});

		// Preselected paths each get a strip thumbnail, added in list order so that strip indices
		// line up with selectedSet.
		selectedSet = getArguments().getStringArrayList("selected_photo");
		if (selectedSet == null) {
			selectedSet = new ArrayList<String>();
			mInitSelectedSet = new ArrayList<String>();

		} else {
			mInitSelectedSet = new ArrayList<String>(selectedSet);
			for (final String path : selectedSet) {
				ImageView photoIv = new ImageView(getActivity());
				LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
						DisplayUtils.dip2px(46.67f),
						DisplayUtils.dip2px(46.67f));
				para.setMargins(DisplayUtils.dip2px(3.33f), 0, DisplayUtils.dip2px(3.33f), 0);
				photoIv.setLayoutParams(para);
				photoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ThumbnailImage image = new ThumbnailImage(path, imageSize, imageSize);
				image.loadingImage = ((BitmapDrawable)getResources().getDrawable(R.drawable.photo_thumb_phchoto_default)).getBitmap();
				imageWorker.loadImage(image, photoIv);
				selectedView.addView(photoIv);
				photoIv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The index is read from the view at click time, because earlier removals
						// shift the strip's children.
						int index = selectedView.indexOfChild(view);
						if (selectedSet.contains(path)) {
							File file = new File(path);
							totalSeltectedSize -= file.length();
							refreshPicTotalSize();
						}
						selectedSet.remove(path);
						selectedView.removeViewAt(index);
						getPhotoAdapter().notifyDataSetChanged();
						setTitleText();
						refreshPicTotalSize();
					}
				});
			}

			// Posted so the scroll runs after the new thumbnails are laid out, leaving the newest
			// one in view.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
				}
			});
		}
		setTitleText();
		checkedTextView.setChecked(mIsHighQuality);
		refreshPicTotalSize();
	}

	/**
	 * Resets selectedSet in place to the initial copy and sends it back with RESULT_CANCELED.
	 * Nothing is sent when there is no listener.
	 */
	private void cancelFragment() {
		if (mDataListener != null) {
			Bundle bundle = new Bundle();
			selectedSet.clear();
			selectedSet.addAll(mInitSelectedSet);
			bundle.putStringArrayList("selected_photo", selectedSet);
			mDataListener.onFragmentResult(mRequestCode, Activity.RESULT_CANCELED, bundle);
		}
	}

	/**
	 * totalSeltectedSize is a running sum of file lengths, kept up to date by the add and remove
	 * paths. While high quality is on, it is rebuilt from the selected files on every call. An
	 * empty selection always forces it back to 0.
	 */
	void refreshPicTotalSize() {
		if (mIsHighQuality) {
			showSizesTView.setVisibility(View.VISIBLE);
			if (selectedSet != null) {
				// The total is rebuilt from disk here, so it no longer depends on the incremental
				// updates.
				totalSeltectedSize = 0;
				for (String path : selectedSet) {
					File file = new File(path);
					totalSeltectedSize += file.length();
				}
			}
			if(selectedSet == null || (selectedSet!= null && selectedSet.size() == 0)){
				totalSeltectedSize = 0;
			}
			String sizeStr = ShowPicToSubmitOrCancel.getFormatFileSize(totalSeltectedSize);
			showSizesTView.setText(getString(R.string.photo_picker_show_sizes,
					selectedSet.size(), sizeStr));
		} else {
			// INVISIBLE rather than GONE keeps the label's space in the layout.
			showSizesTView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * With an empty list a toast is shown and the picker stays open. Otherwise the given list,
	 * which can be the preview's result rather than selectedSet, goes out with RESULT_OK and the
	 * quality flag, and the fragment closes.
	 */
	private void onClickOk(ArrayList<String> selectedSet) {
		if (selectedSet.size() <= 0) {
			ToastUtils.showToast(getActivity(), R.string.photo_picker_select_at_least_one_pic);
			return;
		} else {
			if (mDataListener != null) {
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("selected_photo", selectedSet);
				bundle.putBoolean("result_is_high_quality", mIsHighQuality);
				mDataListener.onFragmentResult(mRequestCode, Activity.RESULT_OK, bundle);
			} else {
				VoipLog.e("PhotoPickerFragment",
								"mDataListener is null");
			}
			finish();
		}
	}

	/**
	 * Picks the adapter for the current mode. Async query results and selection redraws both go
	 * through it, so they follow whatever mode is active when they run.
	 */
	PhotoAdapter getPhotoAdapter() {
		return mode == 1 ? photoAdapter : mLibDetailAdapter;
	}

	/**
	 * The title shows the selected count. OK is disabled while nothing is selected and hidden in
	 * single-select mode, where the bottom strip is never animated.
	 */
	private void setTitleText() {
		titleView.setText(getString(R.string.photo_picker_title,
				selectedSet.size()));

		if (!mIsSingleSelected) {
			checkBottomVisibility();
		}

		okView.setEnabled(selectedSet.size() == 0 ? false : true);
		okView.setVisibility(mIsSingleSelected ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Only 1 and 2 change visibility; any other value just updates the field. setTitleText runs
	 * after the visibility calls, so its single-select rule decides okView's final visibility.
	 */
	private void changeMode(int mode) {
		this.mode = mode;
		
		switch (mode) {
		case 1:
			mViewPager.setVisibility(View.VISIBLE);
			photoListView.setVisibility(View.GONE);
			cancelView.setVisibility(View.VISIBLE);
			okView.setVisibility(View.VISIBLE);
			mPhotoDetailArea.setVisibility(View.GONE);
			
			setTitleText();
			break;
		case 2:
			mViewPager.setVisibility(View.GONE);
			photoListView.setVisibility(View.VISIBLE);
			cancelView.setVisibility(View.VISIBLE);
			okView.setVisibility(View.VISIBLE);
			
			setTitleText();

			mPhotoDetailArea.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Closes both photo cursors and the library cursor if they are still open, then unregisters
	 * the page listener.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		isShown = false;
		if (photoAdapter != null && photoAdapter.photoCursor != null
				&& !photoAdapter.photoCursor.isClosed()) {
			photoAdapter.photoCursor.close();
		}
		if (mLibDetailAdapter != null && mLibDetailAdapter.photoCursor != null
				&& !mLibDetailAdapter.photoCursor.isClosed()) {
			mLibDetailAdapter.photoCursor.close();
		}
		if (libCursor != null && !libCursor.isClosed()) {
			libCursor.close();
		}
		
		mViewPager.unRegisterPageSelListener(mListener);
	}

	/**
	 * Loads images whose bucket name is Camera and whose path contains the DCIM directory name,
	 * newest _ID first.
	 */
	@SuppressLint("NewApi")
	private Cursor loadPhoto() {
		String[] projection = new String[] { Images.Media._ID,
				Images.Media.DATA, Images.Media.BUCKET_ID,
				Images.Media.BUCKET_DISPLAY_NAME };
		String selection = Images.Media.BUCKET_DISPLAY_NAME
				+ "=? AND " + Images.Media.DATA + " like ?";
		String[] selectionArgs = new String[] { "Camera",
				"%" + Environment.DIRECTORY_DCIM + "%" };
		String sortOrder = Images.Media._ID + " DESC";
		return getActivity()
				.getContentResolver()
				.query(Images.Media.EXTERNAL_CONTENT_URI, projection,
						selection, selectionArgs, sortOrder);
	}

	/**
	 * Loads every image in one bucket, newest _ID first.
	 */
	private Cursor loadPhoto(String bucket_id) {
		String[] projection = new String[] { Images.Media._ID,
				Images.Media.DATA, Images.Media.BUCKET_ID,
				Images.Media.BUCKET_DISPLAY_NAME };
		String selection = Images.Media.BUCKET_ID + "=?";
		String[] selectionArgs = new String[] { bucket_id };
		String sortOrder = Images.Media._ID + " DESC";
		return getActivity()
				.getContentResolver()
				.query(Images.Media.EXTERNAL_CONTENT_URI, projection,
						selection, selectionArgs, sortOrder);
	}

	/**
	 * A null or empty bucket id selects the Camera query. On success the current adapter's old
	 * cursor is closed and replaced, and the empty message is updated from the photo count. A null
	 * cursor shows a toast and keeps the old data.
	 */
	private void refreshPhoto(final String bucket_id) {
		new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				return TextUtils.isEmpty(bucket_id) ? loadPhoto()
						: loadPhoto(bucket_id);
			}

			@Override
			protected void onPostExecute(Cursor result) {
				super.onPostExecute(result);
				if (result != null) {
					PhotoAdapter adapter = getPhotoAdapter();
					Cursor c = adapter.photoCursor;
					if (c != null && !c.isClosed()) {
						c.close();
					}
					adapter.photoCursor = result;
					adapter.notifyDataSetChanged();

					updateEmptyView(result.getCount());
				} else {
					String errorMsg = getString(R.string.load_data_failed);
					ToastUtils.showToast(getActivity(), errorMsg);
				}
			}
		}.execute();
	}

	/**
	 * The count column comes first in the projection, so LibAdapter reads each bucket's photo
	 * count with cursor.getInt(0).
	 */
	private Cursor loadLib() {
		// The selection closes the WHERE clause early to append a GROUP BY per bucket
		String[] projection = new String[] { "count(" + Images.Media._ID + ")",
				Images.Media._ID, Images.Media.DATA, Images.Media.BUCKET_ID,
				Images.Media.BUCKET_DISPLAY_NAME };
		String selection = "0=0) GROUP BY (" + Images.Media.BUCKET_ID;
		String sortOrder = Images.Media.DATE_MODIFIED + " DESC";
		return getActivity()
				.getContentResolver()
				.query(Images.Media.EXTERNAL_CONTENT_URI, projection,
						selection, null, sortOrder);
	}

	/**
	 * On success the old cursor is closed and the new one is passed to the adapter. The empty
	 * message is refreshed even when the query fails.
	 */
	private void refreshLib() {
		new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				return loadLib();
			}

			@Override
			protected void onPostExecute(Cursor result) {
				super.onPostExecute(result);
				if (result != null) {
					if (libCursor != null && !libCursor.isClosed()) {
						libCursor.close();
					}
					libCursor = result;
					libAdapter.changeCursor(libCursor);
					libAdapter.notifyDataSetChanged();
				} else {
					String errorMsg = getString(R.string.load_data_failed);
					ToastUtils.showToast(getActivity(), errorMsg);
				}

				updateEmptyView(libAdapter.getCount());
			}
		}.execute();
	}

	/**
	 * Each list row holds three photos, so the row count is the photo count divided by three and
	 * rounded up. For example, 7 photos give 7 / 3 + 1 = 3 rows. A stale cursor counts as empty.
	 */
	private class PhotoAdapter extends BaseAdapter {
		private Cursor photoCursor;

		@Override
		public int getCount() {
			if (photoCursor == null) {
				return 0;
			} else {
				try {
					return photoCursor.getCount() % 3 == 0 ? photoCursor
							.getCount() / 3 : photoCursor.getCount() / 3 + 1;
				} catch (StaleDataException e) {
					VoipLog.e(e);
					return 0;
				}
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Row p shows cursor rows 3p to 3p+2. Cells whose moveToPosition fails are hidden; with 7
		 * photos, row 2 shows photo 6 and hides the other two cells.
		 */
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(
						R.layout.photo_picker_grid_item, null);
			}
			
			int [] imageIds= new int [] { R.id.pick1, R.id.pick2, R.id.pick3 };
			for (int i = 0; i < 3; i++) {
				final View imageView = view.findViewById(imageIds[i]);
				ImageView photoIv = (ImageView) imageView
						.findViewById(R.id.photo_icon);
				ImageView checkIv = (ImageView) imageView
						.findViewById(R.id.check);
				ImageView maskIv = (ImageView) imageView.findViewById(R.id.mask);

				if (photoCursor.moveToPosition(position * 3 + i)) {
					imageView.setVisibility(View.VISIBLE);
					photoIv.setVisibility(View.VISIBLE);

					// CENTER_INSIDE suits the placeholder; the completion listener below switches
					// to CENTER_CROP once the real bitmap arrives.
					photoIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

					checkIv.setVisibility(mIsSingleSelected ? View.INVISIBLE
							: View.VISIBLE);
					ViewGroup.LayoutParams para = photoIv.getLayoutParams();
					para.height = imageSize;
					para.width = imageSize;
					photoIv.setLayoutParams(para);
					maskIv.setLayoutParams(para);
					
					final String path = photoCursor.getString(photoCursor
							.getColumnIndex(Images.Media.DATA));

					// The check state is derived from the path alone, so the same photo shows as
					// picked in both the Camera grid and the bucket list.
					if (selectedSet.contains(path)) {
						checkIv.setImageDrawable(getResources().getDrawable(
								R.drawable.photo_picked_new));
						maskIv.setVisibility(View.VISIBLE);
					} else {
						checkIv.setImageDrawable(getResources().getDrawable(
								R.drawable.photo_unpick_new));
						maskIv.setVisibility(View.GONE);
					}

					checkIv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							VoipLog.d("PhotoPickerFragment", "tuning test select path  = "+path);
							selectPhoto(path);
						}
					});

					ThumbnailImage image = new ThumbnailImage(path, imageSize, imageSize);

					image.setCompletedListener(new ThumbnailImage.CompletedListener() {
						@Override
						public void onComplete(ImageView imageView, Bitmap bitmap) {
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}

					});
				
					image.loadingImage = ((BitmapDrawable)getResources().getDrawable(R.drawable.photo_thumb_phchoto_default)).getBitmap();
					imageWorker.loadImage(image, photoIv);

					// The cursor bound at this moment is captured, so the preview lists the rows
					// of the list that was tapped.
					final Cursor c = photoCursor;
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// In single-select mode a tap adds the photo and confirms the
							// selection at once. In multi-select mode it opens the preview at that
							// photo.
							if (mIsSingleSelected) {
								selectedSet.add(path);
								File mFile = new File(path);
								totalSeltectedSize += mFile.length();
								refreshPicTotalSize();
								onClickOk(selectedSet);
							} else {
								gotoMultiPreviewAct(path, c);
							}
						}

					});
				} else {
					imageView.setVisibility(View.GONE);
				}
			}

			return view;
		}
	}

	/**
	 * Binds one row per bucket: a thumbnail of the row's DATA path and a title like "Name(12)"
	 * built from the bucket name and the count column.
	 */
	private class LibAdapter extends ResourceCursorAdapter {

		public LibAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
			super(context, layout, c, autoRequery);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView photoIv = (ImageView) view
					.findViewById(R.id.thumb_frame_background);
			photoIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			ThumbnailImage image = new ThumbnailImage(cursor.getString(cursor
					.getColumnIndex(Images.Media.DATA)), imageSize, imageSize);

			image.loadingImage = ((BitmapDrawable)getResources().getDrawable(R.drawable.photo_picker_library_item_default)).getBitmap();
			image.setCompletedListener(new ThumbnailImage.CompletedListener() {
				@Override
				public void onComplete(ImageView imageView, Bitmap bitmap) {
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			});

			imageWorker.loadImage(image, photoIv);

			TextView titleTv = (TextView) view.findViewById(R.id.bottom_text);
			titleTv.setText(cursor.getString(cursor
					.getColumnIndex(Images.Media.BUCKET_DISPLAY_NAME))
					+ "("
					+ cursor.getInt(0) + ")");
		}
	}

	/**
	 * Toggles one path. On removal, the index taken from selectedSet also removes the matching
	 * strip thumbnail. On addition, the limit and GIF checks can refuse the path; otherwise it is
	 * added, the byte total grows, and a 50dp thumbnail is appended to the strip.
	 */
	private void selectPhoto(final String path) {
		if (selectedSet.contains(path)) {
			int index = selectedSet.indexOf(path);
			selectedSet.remove(path);
			File file = new File(path);
			totalSeltectedSize -= file.length();
			refreshPicTotalSize();
			selectedView.removeViewAt(index);
		} else {
			// For example, with a limit of 20 and 20 already chosen, a dialog is shown and nothing
			// changes.
			if (selectedSet.size() >= maxSelectedCount) {
				DialogUtils.showNormalDialog(getActivity(), "",
						getString(R.string.photo_picker_select_at_most_pic, maxSelectedCount),
						R.string.confirm_ok, 0, null,
						null);
				
				return;
			}

			// Only checked when the arguments set gif_size_limit; the toast text receives 8 as its
			// argument.
			if (gifSizeLimit && ImageUtils.isGIFSizeExceed(getActivity(), Uri.fromFile(new File(path)))) {
				ToastUtils.showToast(
						getActivity(),
						getString(R.string.create_group_gif_size_toast, 8));
				return;
			}

			selectedSet.add(path);
			File mFile = new File(path);
			totalSeltectedSize += mFile.length();
			refreshPicTotalSize();
			ImageView photoIv = new ImageView(getActivity());
			LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
					DisplayUtils.dip2px(50), DisplayUtils.dip2px(50));
			para.setMargins(DisplayUtils.dip2px(2), 0, DisplayUtils.dip2px(2), 0);
			photoIv.setLayoutParams(para);
			photoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			ThumbnailImage image = new ThumbnailImage(path, imageSize, imageSize);
			imageWorker.loadImage(image, photoIv);
			selectedView.addView(photoIv);
			photoIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Looks up the current index, because earlier removals shift the strip's
					// children.
					int index = selectedView.indexOfChild(view);

					if (selectedSet.contains(path)) {
						File file = new File(path);
						totalSeltectedSize -= file.length();
						refreshPicTotalSize();
					}
					selectedSet.remove(path);
					selectedView.removeViewAt(index);

					getPhotoAdapter().notifyDataSetChanged();
					setTitleText();

					refreshPicTotalSize();
				}
			});

			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
				}
			});
		}

		// Redraws the list so check marks update, then refreshes the title, the OK state and the
		// strip visibility.
		getPhotoAdapter().notifyDataSetChanged();
		setTitleText();
	}

	/**
	 * Slides the strip in when the selection first becomes non-empty and out when it empties;
	 * isBottomShown stops a state that is already set from replaying its animation.
	 */
	private void checkBottomVisibility() {
		if (selectedSet != null && selectedSet.size() > 0) {
			if (!isBottomShown) {
				Animation bottomShowAnim = AnimationUtils.loadAnimation(
						GlobalData.app(), R.anim.slide_in_bottom_no_delay);
				bottomShowAnim
						.setAnimationListener(new Animation.AnimationListener() {
							@Override public void onAnimationStart(Animation animation) {}
							@Override public void onAnimationRepeat(Animation animation) {}
							@Override public void onAnimationEnd(Animation animation) {}
						});
				scrollViewContainer.startAnimation(bottomShowAnim);
				scrollViewContainer.setVisibility(View.VISIBLE);
				isBottomShown = true;
			}
		} else if (isBottomShown) {
			Animation bottomShowAnim = AnimationUtils.loadAnimation(
					GlobalData.app(), R.anim.slide_out_bottom_no_delay);
			bottomShowAnim
					.setAnimationListener(new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation animation) {}
						@Override public void onAnimationRepeat(Animation animation) {}
						@Override public void onAnimationEnd(Animation animation) {}
					});
			scrollViewContainer.startAnimation(bottomShowAnim);
			scrollViewContainer.setVisibility(View.GONE);
			isBottomShown = false;
		}
	}

	/**
	 * Collects every path in the cursor and finds the tapped one's position, then appends selected
	 * paths from other buckets. For example, cursor [a,b,c] with b tapped and selection [x,b]
	 * gives list [a,b,c,x] at position 1. It opens MultiImagePreviewFragment and registers this
	 * fragment for its result.
	 */
	private void gotoMultiPreviewAct(String path, final Cursor photoCursor) {

		if (photoCursor != null) {
			ArrayList<String> allList = new ArrayList<String>();
			int position = 0;
			int cnt = photoCursor.getCount();
			for (int i = 0; i < cnt; i++) {
				photoCursor.moveToPosition(i);
				String p = photoCursor.getString(photoCursor
						.getColumnIndex(Images.Media.DATA));
				allList.add(p);
				if (p.equals(path)) {
					// If the path is not found, the preview starts at position 0.
					position = i;
				}
			}

			// 将所有选择的图片也添加到预览列表中
			for (String p : selectedSet) {
				if (!allList.contains(p)) {
					allList.add(p);
				}
			}

			Bundle bundle = new Bundle();
			bundle.putInt("max_selected_count", maxSelectedCount);
			bundle.putStringArrayList("extra_image_list", allList);
			bundle.putStringArrayList("extra_chosed_list", selectedSet);
			bundle.putInt("extra_position", position);
			bundle.putBoolean("result_is_high_quality", mIsHighQuality);
			Fragment fragment = FragmentNaviUtils.addFragment(getActivity(),
					android.R.id.content, MultiImagePreviewFragment.class, bundle,
					true, true, true);
			if (fragment instanceof MultiImagePreviewFragment) {
				((MultiImagePreviewFragment) fragment).initDataResult(REQUEST_FOR_PREVIEW, this);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * OK from the preview adopts its quality flag and confirms with its list. Cancel clears the
	 * selection, strip and total, then replays each returned path through selectPhoto, so the
	 * limit and GIF checks apply again and the strip is rebuilt in order.
	 */
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Bundle data) {

		if(requestCode == REQUEST_FOR_PREVIEW) {
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> chosedList = data.getStringArrayList("result_image_list");
				mIsHighQuality = data.getBoolean("result_is_high_quality", false);

				checkedTextView.setChecked(mIsHighQuality);
				refreshPicTotalSize();
				onClickOk(chosedList);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				ArrayList<String> chosedList = data.getStringArrayList("result_image_list");
				mIsHighQuality = data.getBoolean("result_is_high_quality", false);
				checkedTextView.setChecked(mIsHighQuality);
				selectedSet.clear();
				selectedView.removeAllViews();
				totalSeltectedSize = 0;
				refreshPicTotalSize();
				setTitleText();
				getPhotoAdapter().notifyDataSetChanged();

				for (String p : chosedList) {
					selectPhoto(p);
				}
			}
		}
	}

	/**
	 * Pops this fragment from the stack and destroys the pager.
	 */
	private void finish() {
		FragmentNaviUtils.popFragmentFromStack(getActivity());
		mViewPager.destroy();
	}

	@Override
	public boolean onBackPressed() {
		if (mode == 1) {
			cancelFragment();

			finish();
		} else {
			changeMode(mode - 1);
		}
		return true;
	}

	@Override
	public boolean onHomePressed() {
		return false;
	}
}
