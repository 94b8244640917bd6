/*
 * Shows a swipeable full-screen preview of the image paths passed in "extra_image_list". The user
 * can mark each image as chosen and toggle a high-quality flag. mImageList holds every image, and
 * mPosition follows the gallery's selected item through onItemSelected. mChosedList holds the
 * chosen paths, capped by maxSelectedCount, and mTotalSize keeps a running byte sum of those that
 * exist on disk. Done returns the selection with RESULT_OK; cancel or back returns it with
 * RESULT_CANCELED. The adapter binds GIFs through GifDrawable and other images through a cached
 * ImageWorker. It keeps weak references to its views so onDestroy can detach drawables, and a
 * CallActionEvent with action 100 closes the screen.
 */
package com.mi.vtalk.business.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.manager.ImageCacheManager;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.ImageUtils;
import com.mi.vtalk.business.view.ComposeFileImage;
import com.mi.vtalk.business.view.ImageNavigatorView;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.MultiTouchView;
import com.mi.vtalk.business.view.TopButtonV6;
import com.mi.vtalk.controller.CallActionController;
import com.mi.vtalk.log.VoipLog;
import com.xiaomi.channel.common.giflib.GifDrawable;
import com.xiaomi.channel.common.giflib.GifImageView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MultiImagePreviewActivity extends BaseActivity {

	private ImageNavigatorView mFullImageGallery;
	private TopButtonV6 mBackBtn;
	private TopButtonV6 mSendBtn;
	private CheckBox mIsChosedCb;
	private CheckedTextView mHighQualityCtv;
	private TextView mTitleIndexTv;
	private TextView mHighQualitySizeTv;

	private List<String> mImageList;
	private ArrayList<String> mChosedList = new ArrayList<String>();
	/**
	 * Weak references let recycled views be collected. A new WeakReference is added on every
	 * getView call, and WeakReference compares by identity, so one view can be listed several
	 * times.
	 */
	private HashSet<WeakReference<MultiTouchView>> mViewSet = new HashSet<WeakReference<MultiTouchView>>();
	private ImageWorker mImgWorker;

	private FullImageAdapter mFullImageAdapter;
	/**
	 * Index into mImageList of the image on screen. It starts from "extra_position" and is then
	 * updated by the gallery's selection listener.
	 */
	private int mPosition = 0;
	private boolean mIsHighQuality = false;
	/**
	 * Sum of file lengths of the chosen paths whose files exist; missing files count as 0.
	 */
	private long mTotalSize = 0;
	/**
	 * Defaults to 20 when the intent does not carry "max_selected_count".
	 */
	int maxSelectedCount = 0;
	boolean isFromWall = false;
	String titleText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_image_preview);
        // Registered before the empty-list check, so the early return below still pairs with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);

		mImageList = getIntent().getStringArrayListExtra("extra_image_list");
		mIsHighQuality = getIntent().getBooleanExtra("result_is_high_quality",
				false);

		// With no images the screen finishes before any view is set up. The methods that index
		// mImageList therefore never see an empty list.
		if (mImageList == null || mImageList.size() == 0) {
			finish();
			VoipLog.e("MultiImagePreviewActivity no image!");
			return;
		}

		maxSelectedCount = getIntent().getIntExtra("max_selected_count", 20);
		isFromWall = getIntent().getBooleanExtra("extra_is_from_wall", false);

		ArrayList<String> extraChoseList = getIntent().getStringArrayListExtra("extra_chosed_list");
		// Preselected paths are copied as given, without the cap or GIF-size checks applied in
		// addPathToChosedList, and they need not be in mImageList.
		if (extraChoseList!=null && extraChoseList.size() > 0) {
			mChosedList.addAll(extraChoseList);
		}

		titleText = getString(isFromWall ? R.string.multi_image_picker_done_for_wall : R.string.multi_image_picker_done);
		mImgWorker = new ImageWorker(this);
		mImgWorker.setImageCache(ImageCacheManager.get(this,
				"common_image_cache_2"));
		// initView must run first. The gallery listener and updateDoneBtnText use the views it
		// looks up.
		initView();
		setupFullImageGallery();
		updateDoneBtnText();
		computeTotalSize();

	}

	@Override
	protected String getTag() {
		return "MultiImagePreviewActivity";
	}

	private void updateDoneBtnText() {
		int selSize = mChosedList.size();
		// Builds labels such as the done text followed by "(3/20)" for 3 chosen out of a cap of
		// 20.
		mSendBtn.setText(titleText + "(" + selSize + "/"
				+ maxSelectedCount + ")");
	}

	private void computeTotalSize() {
		long size = 0;
		for (String path : mChosedList) {
			File file = new File(path);
			if (file.exists()) {
				size = size + file.length();
			}
		}
		updateTotalSize(size);
	}

	private void initView() {
		mBackBtn = (TopButtonV6) findViewById(R.id.title_cancel);
		mSendBtn = (TopButtonV6) findViewById(R.id.title_ok);
		mTitleIndexTv = (TextView) findViewById(R.id.title_index);
		mHighQualityCtv = (CheckedTextView) findViewById(R.id.highquality_ctv);
		mHighQualitySizeTv = (TextView) findViewById(R.id.highquality_size);
		mIsChosedCb = (CheckBox) findViewById(R.id.ischosed_check);

		mBackBtn.setOnClickListener(mClickListener);
		mSendBtn.setOnClickListener(mClickListener);
		mHighQualityCtv.setOnClickListener(mClickListener);
		mIsChosedCb.setOnClickListener(mClickListener);

		int padding = DisplayUtils.dip2px(10);
		mSendBtn.setPadding(padding, 0, padding, 0);
	}

	private void onClickDone() {
		Intent it = new Intent();
		it.putStringArrayListExtra("result_image_list", mChosedList);
		it.putExtra("result_is_high_quality", mIsHighQuality);
		setResult(RESULT_OK, it);
		finish();
	}

	private void onClickChangeQuality() {
		mIsHighQuality = !mIsHighQuality;
		mHighQualityCtv.setChecked(mIsHighQuality);
		// Switching high quality on with nothing chosen also tries to choose the current image and
		// ticks its box.
		if (mIsHighQuality && mChosedList.size() == 0) {
			String path = mImageList.get(mPosition);
			addPathToChosedList(path);
			mIsChosedCb.setChecked(true);
		}
	}

	private void onClickChangeChosed() {
		String path = mImageList.get(mPosition);
		// Toggles membership of the current image. updateChosedCb then re-reads the list, so the
		// checkbox falls back to unchecked if the add was refused by the cap or the GIF size
		// check.
		if (mChosedList.contains(path)) {
			removePathFromChosedList(path);
		} else {
			addPathToChosedList(path);
		}
		updateChosedCb();
	}

	private void updateChosedCb() {
		String path = mImageList.get(mPosition);
		mIsChosedCb.setChecked(mChosedList.contains(path));
	}

	private void updateTotalSize(long size) {
		mTotalSize = size;
		mHighQualityCtv.setChecked(mIsHighQuality);
	}

	private void removePathFromChosedList(String path) {
		// Only when the path was chosen. The size is subtracted only if the file still exists,
		// matching how it was added.
		if (mChosedList.contains(path)) {
			mChosedList.remove(path);
			File file = new File(path);
			if (file.exists()) {
				updateTotalSize(mTotalSize - file.length());
			}
			updateDoneBtnText();
		}
	}

	private void addPathToChosedList(String path) {
		// Checks run in order: a duplicate is ignored silently, a full list shows a dialog, and an
		// oversized GIF shows a toast. Only a path that passes all three is added and counted.
		// With maxSelectedCount 20 and 20 chosen, a 21st path only shows the dialog.
		if (!mChosedList.contains(path)) {
			if (mChosedList.size() < maxSelectedCount) {
				if (ImageUtils.isGIFSizeExceed(this, Uri.fromFile(new File(path)))) {
					// 8 is only passed as the format argument of the toast string.
					Toast.makeText(this,getString(R.string.max_size_to_post_gif,8),Toast.LENGTH_SHORT).show();
				} else {
					mChosedList.add(path);
					File file = new File(path);
					if (file.exists()) {
						updateTotalSize(mTotalSize + file.length());
					}
					if (mChosedList.size() > 0) {
						mSendBtn.setEnabled(true);
					}
					updateDoneBtnText();
				}
			} else {
				DialogUtils.showNormalDialog(this, "", getString(R.string.alert_image_size, maxSelectedCount), R.string.ok, 0, null, null);
			}
		}
	}

	private void onCancel() {
		Intent it = new Intent();
		// Cancel still hands back the current selection and quality flag, only with
		// RESULT_CANCELED.
		it.putStringArrayListExtra("result_image_list", mChosedList);
		it.putExtra("result_is_high_quality", mIsHighQuality);
		setResult(RESULT_CANCELED, it);
		finish();
	}

	@Override
	public void onBackPressed() {
		onCancel();
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Routes clicks by view id; views with any other id are ignored.
			switch (v.getId()) {
				case R.id.title_cancel:
					onCancel();
					break;
				case R.id.title_ok:
					onClickDone();
					break;
				case R.id.highquality_ctv:
					onClickChangeQuality();
					break;
				case R.id.ischosed_check:
					onClickChangeChosed();
					break;
			}
		}
	};

	boolean isGif(String path) {
		// Case-insensitive extension test: "a.GIF" is true, while an empty or null path is false.
		return !TextUtils.isEmpty(path) && path.toLowerCase().endsWith(".gif");
	}

	private void setupFullImageGallery() {
		mFullImageAdapter = new FullImageAdapter(this);
		mFullImageGallery = (ImageNavigatorView) findViewById(R.id.gallery);
		mFullImageGallery.setAdapter(mFullImageAdapter);
		mFullImageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView,
									   View view, int position, long l) {

				mPosition = position;
				// Shows a one-based index, e.g. position 0 of 5 images gives "1/5".
				mTitleIndexTv.setText((position + 1) + "/"
						+ mImageList.size());
				updateChosedCb();

				String path = mImageList.get(position);

				File file = new File(path);
				// The size line is refreshed only when the file exists; otherwise the previous
				// text stays.
				if (file.exists()) {
					String sizeStr = ShowPicToSubmitOrCancel.getFormatFileSize(file.length());
					String tip = getString(R.string.original_image);
					String picSize = String.format(getString(R.string.format_string_pic_size), sizeStr);
					String showText = tip + picSize;
					mHighQualitySizeTv.setText(showText);
					mHighQualityCtv.setChecked(mIsHighQuality);
				}

				// GIFs are bound again on selection so the one now on screen gets a fresh, started
				// animation.
				if (isGif(path)){
					bindGif(mFullImageGallery.getCurrentMultiTouchViewChild(), path);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		// The listener is attached before the starting position is applied.
		mPosition = this.getIntent().getIntExtra("extra_position", 0);
		mFullImageGallery.setSelection(mPosition);
	}

	private class FullImageAdapter extends BaseAdapter {

		private final Context mContext;

		public FullImageAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mImageList.size();
		}

		@Override
		public Object getItem(int position) {
			// No item objects are exposed; views are identified by position alone.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled view when there is one, and a new MultiTouchView otherwise.
			if (null == convertView) {
				convertView = new MultiTouchView(mContext);
			}
			// Positions beyond the list return the view unbound.
			if(position < mImageList.size()){
				String path = mImageList.get(position);
				MultiTouchView view = (MultiTouchView) convertView;
				mViewSet.add(new WeakReference<MultiTouchView>(view));

				if (!TextUtils.isEmpty(path)) {
					bindView(view, path);
				}
			}
			return convertView;
		}

	}

	private void bindGif(GifImageView imageView, String path) {
		GifDrawable gifShow = null;
		// If decoding fails the IOException is only printed and gifShow stays null, which selects
		// the else branch.
		try {
			gifShow = new GifDrawable(path);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (null != gifShow) {
			imageView.setImageDrawable(gifShow);
			imageView.startDrawableAnimation();
		} else {
			new ComposeFileImage(path, GlobalData.screenWidth,
					GlobalData.screenHeight, "");
		}
	}

	private void bindView(MultiTouchView view, String path) {

		view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		Drawable drawable = view.getDrawable();
		// A recycled view may still hold a GIF from an earlier binding. A playing one is stopped
		// and recycled before the new image is loaded.
		if (drawable != null && drawable instanceof GifDrawable) {
			GifDrawable gif = ((GifDrawable) drawable);
			if (gif.isPlaying()) {
				gif.stop();
				gif.recycle();
			}
		}

		if (!TextUtils.isEmpty(path)) {
			// The path is stored as the view's tag before loading starts.
			view.setTag(path);

			if (isGif(path)){
				bindGif(view, path);
			} else {
				ComposeFileImage item = new ComposeFileImage(path,
						GlobalData.screenWidth, GlobalData.screenHeight, "");
				// Non-GIF images are decoded at screen size through ImageWorker, which uses the
				// cache set in onCreate.
				mImgWorker.loadImage(item, view);
			}
		}
	}

	private void unbindDrawables(View view) {
		// Clears drawable callbacks so they no longer refer to the view, recursing into children
		// and then removing them.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}

		if (view instanceof MultiTouchView) {
			MultiTouchView multiTouchView = (MultiTouchView) view;
			Drawable drawable = multiTouchView.getDrawable();

			if (drawable instanceof LayerDrawable) {
				//真实显示的Drawable
				LayerDrawable ld = (LayerDrawable) drawable;
				if (ld != null) {
					ld.setCallback(null);
				}
			}
		}

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Views already collected are skipped. The rest have their drawables detached before the
		// set is cleared and the image worker stopped.
		for (WeakReference<MultiTouchView> wf : mViewSet) {
			if (wf.get() != null) {
				unbindDrawables(wf.get());
			}
		}

		mViewSet.clear();

		// Null when onCreate returned early for an empty list.
		if (mImgWorker != null) {
			mImgWorker.stop();
		}
        EventBus.getDefault().unregister(this);
	}

    public void onEventMainThread(CallActionController.CallActionEvent event) {
        if (event!= null){
            VoipLog.w(getTag() + " onEventMainThread: CallActionEvent action=" + event.action);
            switch (event.action){
                // Action 100 closes the preview; all other actions are only logged.
                case 100:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
}
