/*
 * Lets the user pick one image from the device's MediaStore and returns its file path as the
 * activity result. A two-page pager shows camera photos on page 0 and a folder list on page 1; the
 * folder list loads only the first time page 1 is shown. Tapping a folder sets mode to 2, which
 * hides the pager and shows that folder's images in a separate list backed by a second
 * PhotoAdapter. Queries run in AsyncTasks and swap cursors on the UI thread, closing the old
 * cursor first. The shared mode field, read when a query finishes, decides which adapter gets the
 * result, and onDestroy closes every cursor still open.
 */
package com.mi.vtalk.business.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.manager.ImageCacheManager;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.ImageUtils;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.PhotoPickerViewPager;
import com.mi.vtalk.business.view.ThumbnailImage;
import com.mi.vtalk.business.view.listview.MLBaseListView;

import java.io.File;

/**
 * 图片选取的显示界面
 * 照片(相机目录下的照片), 图库(按目录归类)
 */
public class AvatarPickerActivity extends BaseActivity {

    private PhotoPickerViewPager mViewPager;
    private MLBaseListView photoView, libView;
    private ListView photoListView; //图片的详细列表
    private Cursor libCursor;
    private PhotoAdapter photoAdapter, mLibDetailAdapter;
    private ImageWorker imageWorker;
    private View backView; // 详细列表使用的返回按钮
    private View cancelView; //取消按钮
    private View mPhotoDetailArea; //返回区域
    private TextView mPhotoDetailTitle; //图片细节的标题
    private LibAdapter libAdapter;
    private int imageSize;
    /**
     * Drives both the visible views (through changeMode) and which PhotoAdapter getPhotoAdapter
     * returns, so a photo query's result lands in whichever list matches the mode at completion
     * time.
     */
    private int mode; // 1表示资源管理器, 2表示详细列表
    /**
     * Path from the most recent check-icon selection; read later when the thumbnail in the
     * selected bar is tapped.
     */
    private String selectedSet; //选中的路径
    /**
     * A single empty hint is shared by the photo page, the folder page and the folder detail list,
     * so each refresh recomputes it from the count just loaded.
     */
    private View emptyMsg;  //无数据提示

    /**
     * When true, a GIF whose size check fails is rejected with a toast instead of being returned.
     */
    private boolean gifSizeLimit = false;
    /**
     * Makes the folder query run once, on the first visit to page 1; later visits reuse the loaded
     * cursor.
     */
    private boolean libLoaded = false;
    /**
     * When true, the per-photo check icons are hidden, leaving only the tap-to-return path.
     */
    private boolean mIsSingleSelected = false;

    boolean isFromWall = false;

    /**
     * 页面切换监听
     */
    private PhotoPickerViewPager.OnPageSelectedListener mListener = new PhotoPickerViewPager.OnPageSelectedListener() {

        @Override
        public void onPageSelected(int index) {
            // On the first visit, refreshLib updates the empty hint itself after loading; later
            // visits recompute it from the adapter. photoAdapter.getCount counts rows of three,
            // but it is zero exactly when there are no photos, which is all the hint needs.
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
    };

    /**
     * 列表没有数据时显示提示
     * @param adapterCount
     */
    private void updateEmptyView(int adapterCount) {
        if(adapterCount == 0){
            emptyMsg.setVisibility(View.VISIBLE);
        }else{
            emptyMsg.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the picker show over the lock screen and keeps the display on while it is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_photo_picker);
        mode = 1; //默认是资源管理器
        mViewPager = findViewById(R.id.sliding_tabs_layout);
        photoView = new MLBaseListView(this, null);
        libView = new MLBaseListView(this, null);
        photoView.setPullDownEnabled(false);
        libView.setPullDownEnabled(false);
        // The order of addPage fixes the indexes the page listener checks: photos are index 0,
        // folders index 1.
        mViewPager.addPage(getString(R.string.tab_default_photo_name), photoView);
        mViewPager.addPage(getString(R.string.tab_default_dir_name), libView);
        mViewPager.registerPageSelListener(mListener);
        photoListView = findViewById(R.id.lib_detail_lv);
        cancelView = findViewById(R.id.cancel_tv);
        mPhotoDetailArea = findViewById(R.id.detail_header_area);
        backView = findViewById(R.id.back_tv); //资路径详细列表界面的返回
        mPhotoDetailTitle = findViewById(R.id.detail_header_title);
        emptyMsg = findViewById(R.id.empty_msg);
        isFromWall = getIntent().getBooleanExtra("extra_is_from_wall", false);
        gifSizeLimit = getIntent().getBooleanExtra("gif_size_limit", false);
        mIsSingleSelected = getIntent().getBooleanExtra("extra_single_selected", false);
        // Fits three square cells across the screen with four 2dp gaps. For example, if dip2px(2)
        // returns 6, a 1080-pixel width gives (1080 - 24) / 3 = 352 pixels per cell.
        imageSize = (GlobalData.screenWidth - DisplayUtils.dip2px(2) * 4) / 3;
        imageWorker = new ImageWorker(getApplicationContext());
        imageWorker.setImageCache(ImageCacheManager.get(this, "common_image_cache_2"));

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From the folder detail list (mode 2) this goes back to the pager (mode 1).
                changeMode(mode - 1); //回退
            }
        });
        //初始化adapter并设置适配器
        photoAdapter = new PhotoAdapter();
        photoView.setAdapter(photoAdapter);
        // A second adapter instance, so the folder detail list has its own cursor and the camera
        // list keeps its own.
        mLibDetailAdapter = new PhotoAdapter();
        //以列表的形式显示出该目录下所有图片
        photoListView.setAdapter(mLibDetailAdapter);
        //快速滑动时暂停加载图片
        photoView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading pauses only during a fling; any other scroll state resumes it.
                // Only the camera photo page has this listener.
                if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                    imageWorker.pause();
                } else {
                    imageWorker.resume();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
        //查询相机照片显示
        refreshPhoto(null);
        //点击取消按钮关闭界面
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //资源管理器中，初始化的时候还没有任何内容
        libAdapter = new LibAdapter(this, R.layout.lib_list_item, libCursor, false);
        libView.setAdapter(libAdapter);
        //点击目录显示出该目录下的图片列表
        libView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts one to map the list position to the cursor row, so position 1 reads
                // the first folder.
                libCursor.moveToPosition(position - 1);
                // Mode must change before refreshPhoto so that, when the query finishes,
                // getPhotoAdapter returns mLibDetailAdapter and not the camera list's adapter.
                changeMode(2); //显示出图片所在的列表
                String photoDetailTitleName = libCursor
                        .getString(libCursor.getColumnIndex(MediaStore.Images.Media
                                .BUCKET_DISPLAY_NAME));
                if (!TextUtils.isEmpty(photoDetailTitleName) && mPhotoDetailTitle != null) {
                    mPhotoDetailTitle.setText(photoDetailTitleName);
                }
                // Loads the tapped folder's images by its bucket id, read from the same cursor row
                // as the title.
                refreshPhoto(libCursor.getString(libCursor
                        .getColumnIndex(MediaStore.Images.Media.BUCKET_ID)));
            }
        });

        View titleHead = findViewById(R.id.title_head);
        // When the inherited isMIUIV6 flag is set, the title head is made visible but given zero
        // height.
        if (isMIUIV6) {
            titleHead.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(GlobalData
                    .screenWidth, 0);
            titleHead.setLayoutParams(lp);
        }

    }

    @Override
    protected boolean isDoSetStausBar() {
        return false;
    }

    /**
     * 确定选中的图片
     * @param path
     */
    private void onClickOk(String path) {
        // The cell tap path: returns the file path at once, after the GIF size check when the caller
        // passed gif_size_limit.
        if (gifSizeLimit && ImageUtils
                .isGIFSizeExceed(AvatarPickerActivity.this, Uri.fromFile(new File(path)))) {
            // Shows the limit toast and returns early, so the picker stays open and no result is
            // set.
            Toast.makeText(AvatarPickerActivity.this,
                    getString(R.string.znds_gif_size_exceed_limit, 8), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        // The caller reads the chosen file path under "selected_photo"; the quality flag is always
        // sent as true.
        intent.putExtra("selected_photo", path);
        intent.putExtra("result_is_high_quality", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    PhotoAdapter getPhotoAdapter() {
        // Picks the camera list's adapter in mode 1 and the folder detail adapter otherwise; both
        // refreshPhoto and selectPhoto rely on this.
        return mode == 1 ? photoAdapter : mLibDetailAdapter;
    }

    /**
     * 更改模式
     *
     * @param mode
     */
    private void changeMode(int mode) {
          // Any value other than 1 or 2 is stored but changes no views.
          this.mode = mode;
        switch (mode) {
            case 1: {
            	mViewPager.setVisibility(View.VISIBLE);
            	photoListView.setVisibility(View.GONE);
            	cancelView.setVisibility(View.VISIBLE);
            	mPhotoDetailArea.setVisibility(View.GONE);
                break;
            }
            case 2: {
            	mViewPager.setVisibility(View.GONE);
            	photoListView.setVisibility(View.VISIBLE);
            	cancelView.setVisibility(View.VISIBLE);
            	mPhotoDetailArea.setVisibility(View.VISIBLE);
                break;
            }
            default:
        }
    }
    
    @Override
    public void onBackPressed() {
        // In the detail list, back returns to the pager instead of closing the activity.
        if (mode == 1) {
            super.onBackPressed();
        } else {
            changeMode(mode - 1);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes all three cursors still open (both photo adapters' and the folder cursor) and
        // stops the image worker, checking isClosed so a cursor closed earlier is not closed
        // twice.
        super.onDestroy();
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
        imageWorker.stop();
        mViewPager.unRegisterPageSelListener(mListener);
    }

    /**
     * 图片列表Adapter
     * 每行显示三张图片
     */
    private class PhotoAdapter extends BaseAdapter {

        // 返回DCIM下Camera目录中的照片
        @SuppressLint("NewApi")
        private Cursor loadPhoto() {
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA//全路径名
                    , MediaStore.Images.Media.BUCKET_ID//图片路径序号
                    , MediaStore.Images.Media.BUCKET_DISPLAY_NAME};//父类目录名
            String selection;
            String[] selectionArgs;
            // Keeps only images whose bucket name is "Camera" and whose path contains the DCIM
            // directory name.
            selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?" + " AND "
                    + MediaStore.Images.Media.DATA + " like ?";
            selectionArgs = new String[]{"Camera", "%" + Environment.DIRECTORY_DCIM + "%"};
            // Sorting by _ID descending puts the most recently added images first.
            String sortOrder = MediaStore.Images.Media._ID + " DESC";
            return getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);
        }

        // 返回指定目录下的图片
        private Cursor loadPhoto(String bucketId) {
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media
                    .BUCKET_DISPLAY_NAME};
            String selection;
            String[] selectionArgs;
            // Filters by the bucket id taken from the tapped folder row.
            selection = MediaStore.Images.Media.BUCKET_ID + "=?";
            selectionArgs = new String[]{bucketId};
            String sortOrder = MediaStore.Images.Media._ID + " DESC";
            return getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);
        }
        
        /**
         * Owned by this adapter: refreshPhoto closes and replaces it, and onDestroy closes it. It
         * stays null until the first query finishes, and getCount then returns 0.
         */
        private Cursor photoCursor;

        @Override
        public int getCount() {
            // Row count is the photo count divided by three, rounded up. For example, 7 photos
            // give 7 / 3 = 2, plus 1 for the remainder, so 3 rows, the last holding one photo.
            return photoCursor == null ? 0 : (photoCursor.getCount() % 3 == 0 ? photoCursor
                    .getCount() / 3 : photoCursor.getCount() / 3 + 1);
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return placeholders because clicks are handled by listeners
            // set on each cell, not through the list's item-click callback.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given; otherwise inflates a row holding three
            // cell views.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.image_parent_item, null);
            }

            int[] subIds = new int[]{R.id.item_root0, R.id.item_root1, R.id.item_root2};
            for (int i = 0; i < 3; i++) {
                View subRoot = convertView.findViewById(subIds[i]);
                ImageView photoIv = subRoot.findViewById(R.id.photo);
                ImageView checkIv = subRoot.findViewById(R.id.check2);
                ImageView maskIv = subRoot.findViewById(R.id.mask);

                // Cell i of row r shows cursor row r * 3 + i. moveToPosition fails past the end,
                // so with 7 photos, row 2 shows index 6 and hides cells 1 and 2. The cursor is
                // never null here, because getCount returns 0 while it is.
                if (photoCursor.moveToPosition(position * 3 + i)) {
                    subRoot.setVisibility(View.VISIBLE);
                    photoIv.setVisibility(View.VISIBLE);
                    // The placeholder is shown uncropped; the completion listener switches to
                    // CENTER_CROP once the real thumbnail arrives.
                    photoIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    checkIv.setVisibility(mIsSingleSelected ? View.INVISIBLE : View.VISIBLE);
                    ViewGroup.LayoutParams para = photoIv.getLayoutParams();
                    // Sizes the photo and its mask to the same square computed in onCreate.
                    para.height = imageSize;
                    para.width = imageSize;
                    photoIv.setLayoutParams(para);
                    maskIv.setLayoutParams(para);
                    // The path is read now, while the cursor sits on this row, because the cursor
                    // moves on for the next cell.
                    final String path = photoCursor.getString(photoCursor
                            .getColumnIndex(MediaStore.Images.Media.DATA));
                    checkIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectPhoto(path);
                        }
                    });
                    ThumbnailImage image = new ThumbnailImage(path, imageSize, imageSize);
                    image.setCompletedListener(new ThumbnailImage.CompletedListener() {
                        @Override
                        public void onComplete(ImageView v, Bitmap bmp) {
                            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    });
                    image.loadingImage = ((BitmapDrawable) AvatarPickerActivity.this
                            .getResources().getDrawable(R.drawable.common_place_holder))
                            .getBitmap();
                    imageWorker.loadImage(image, photoIv);

                    final Cursor photoCursor = this.photoCursor;

                    // Tapping anywhere on the cell returns that photo at once, while the check
                    // icon above goes through selectPhoto.
                    subRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickOk(path);
                        }
                    });
                } else {
                    subRoot.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

    /**
     * 异步查询图片后, 调用本方法刷新这张界面
     *
     * @param bucketId 为空时获取相机目录下的照片
     */
    private void refreshPhoto(final String bucketId) {
        new AsyncTask<Void, Void, Cursor>() {

            @Override
            protected Cursor doInBackground(Void... params) {
                // Both queries are called on photoAdapter even for the folder detail list; they
                // use only the content resolver, and the result is handed to the right adapter in
                // onPostExecute.
                return TextUtils.isEmpty(bucketId) ? photoAdapter.loadPhoto() :
                        photoAdapter.loadPhoto(bucketId);
            }

            @Override
            protected void onPostExecute(Cursor result) {
                super.onPostExecute(result);
                if (result != null) {
                    // The target adapter is chosen from mode at completion time, not when the task
                    // started.
                    PhotoAdapter adapter = getPhotoAdapter();
                    Cursor c = adapter.photoCursor;
                    // Closes the previous cursor before replacing it, so each refresh leaves one
                    // open cursor per adapter.
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                    adapter.photoCursor = result;
                    adapter.notifyDataSetChanged();
                    // The hint uses the raw photo count, so an empty folder or an empty camera
                    // directory shows it.
                    updateEmptyView(result.getCount());
                } else {
                    // On a failed query, the old cursor and the list contents are left as they
                    // were.
                    String errorMsg = getString(R.string.load_image_error_text);
                    Toast.makeText(AvatarPickerActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * 查询图库, 按目录分组并统计每个目录的图片数
     * @return
     */
    private Cursor loadLib() {

        // count(_id) comes first so that bindView can read each folder's image count with
        // getInt(0).
        String[] projection = {"count(_id)", MediaStore.Images.Media._ID
                , MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID
                , MediaStore.Images.Media.BUCKET_DISPLAY_NAME,};
        // The selection closes the parenthesis the provider puts around the WHERE clause and
        // appends GROUP BY bucket id, so the query returns one row per folder; "0=0" is always
        // true and filters nothing.
        String selection = "0=0" + ") GROUP BY (" + MediaStore.Images.Media.BUCKET_ID;

        // Groups are ordered by DATE_MODIFIED, newest first.
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";

        return getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                selection, null, sortOrder);
    }

    /**
     * 刷新图库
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
                    // Closes the previous folder cursor before giving the new one to the adapter
                    // and to the item-click handler, which reads libCursor directly.
                    if (libCursor != null && !libCursor.isClosed()) {
                        libCursor.close();
                    }
                    libCursor = result;
                    libAdapter.changeCursor(libCursor);
                    libAdapter.notifyDataSetChanged();
                } else {
                    String errorMsg = getString(R.string.load_image_error_text);
                    Toast.makeText(AvatarPickerActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
                // Runs on both success and failure, so the hint reflects whatever the folder list
                // holds afterwards.
                updateEmptyView(libAdapter.getCount());
            }
        }.execute();
    }

    /**
     * Binds one row per folder from the grouped cursor made by loadLib; the row layout is inflated
     * by the ResourceCursorAdapter base.
     */
    private class LibAdapter extends ResourceCursorAdapter {

        public LibAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
            super(context, layout, c, autoRequery);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageView photoIv = view.findViewById(R.id.photo);
            photoIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The DATA value of a grouped row is one image path from that folder, which is used as
            // the folder's cover thumbnail.
            ThumbnailImage image = new ThumbnailImage(cursor.getString(cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA)), imageSize, imageSize);
            image.loadingImage = ((BitmapDrawable) AvatarPickerActivity.this.getResources()
                    .getDrawable(R.drawable.load_image_default)).getBitmap();
            image.setCompletedListener(new ThumbnailImage.CompletedListener() {
                @Override
                public void onComplete(ImageView v, Bitmap bmp) {
                    v.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            });
            imageWorker.loadImage(image, photoIv);

            TextView titleTv = view.findViewById(R.id.title);
            // Shows the folder name followed by its image count in parentheses, for example
            // "Camera(12)".
            titleTv.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media
                    .BUCKET_DISPLAY_NAME)) + "(" + cursor.getInt(0) + ")");
        }
    }

    /**
     * 选中图片
     *
     * @param path
     */
    private void selectPhoto(final String path) {
        // Same GIF check as onClickOk, but a rejected image only shows the toast; nothing else
        // changes.
        if (gifSizeLimit && ImageUtils
                .isGIFSizeExceed(AvatarPickerActivity.this, Uri.fromFile(new File(path)))) {
            Toast.makeText(AvatarPickerActivity.this,
                    getString(R.string.znds_gif_size_exceed_limit, 8), Toast.LENGTH_SHORT).show();
        } else {
            // Stores the path so that the bar thumbnail's click handler returns this photo.
            this.selectedSet = path;
            final ImageView photoIv = new ImageView(this);
            // The selected-bar thumbnail is 50dp square with 2dp margins on each side.
            LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(DisplayUtils.dip2px
                    (50), DisplayUtils.dip2px(50));
            para.setMargins(DisplayUtils.dip2px(2), 0, DisplayUtils.dip2px(2), 0);
            photoIv.setLayoutParams(para);
            photoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ThumbnailImage image = new ThumbnailImage(path, imageSize, imageSize);
            imageWorker.loadImage(image, photoIv);
            photoIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the bar thumbnail returns the stored selectedSet path, using the
                    // same extras as onClickOk.
                    getPhotoAdapter().notifyDataSetChanged();
                    Intent intent = new Intent();
                    intent.putExtra("selected_photo", selectedSet);
                    intent.putExtra("result_is_high_quality", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            LinearLayout selectedBar = findViewById(R.id.selected_photo_bar);
            // Clearing the bar first means it only ever holds the latest selection.
            selectedBar.removeAllViews();
            selectedBar.addView(photoIv);
            getPhotoAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected String getTag() {
        // Returns the simple class name, "AvatarPickerActivity", as this screen's tag.
        return AvatarPickerActivity.class.getSimpleName();
    }
}
