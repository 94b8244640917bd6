/*
 * Full-screen image viewer that pages through the items of an ImageViewDataAdapter taken from its
 * arguments, building one MultiTouchView per page through the inner FullImageAdapter and filling
 * it with a local file, a cached or downloaded image, or an animated GIF through an ImageWorker.
 * Selecting a page updates mCurrentData and mPosition, the file-info panel and the "view original"
 * button. Download callbacks post to the UI thread and act only if the adapter's item at mPosition
 * is still the item they were started for. A ContentObserver on the download provider rebinds the
 * current page shortly after its download reaches the attachment's size. Taps close the viewer in
 * mode 0 and toggle the operation panel in mode 1, and back reports a result to the data listener
 * before popping the fragment.
 */
package com.mi.vtalk.business.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.ImageViewAndDownloadActivity;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.cache.DiskLruCache;
import com.mi.vtalk.business.common.IModeSwitchable;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.data.ImageViewData;
import com.mi.vtalk.business.manager.ImageCacheManager;
import com.mi.vtalk.business.utils.AttachmentManagerUtils;
import com.mi.vtalk.business.utils.AttachmentUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.HttpDownloader;
import com.mi.vtalk.business.utils.HttpUtils;
import com.mi.vtalk.business.utils.ImageLoader;
import com.mi.vtalk.business.utils.InputStreamLoader;
import com.mi.vtalk.business.utils.Network;
import com.mi.vtalk.business.view.BaseImage;
import com.mi.vtalk.business.view.ComposeFileImage;
import com.mi.vtalk.business.view.ComposeHttpImage;
import com.mi.vtalk.business.view.HttpImage;
import com.mi.vtalk.business.view.ImageNavigatorView;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.MultiTouchView;
import com.mi.vtalk.business.view.ScablableFileImage;
import com.mi.vtalk.business.view.TopButtonV6;
import com.mi.vtalk.upload.AttachmentDownloadProvider;
import com.xiaomi.channel.common.giflib.GifDrawable;
import com.xiaomi.channel.common.giflib.GifImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * 放大图片并下载图片查看器的Fragment类
 */
public class ImageViewAndDownloadFragment extends VoipBaseFragment implements IModeSwitchable {
    private FullImageAdapter mFullImageAdapter;
    /**
     * Filled from the default display in onCreate, before onCreateView runs; its pixel sizes are
     * the decode target for local files and are passed to every ScablableFileImage.
     */
    private final DisplayMetrics mMetrics = new DisplayMetrics();
    private final int HIDE_AVATAR = 3321;
    private final int SHOW_SENDER_INFO = 3322;

    private View mRootView;
    /**
     * Only 0 or 1, because setMode throws for any other value before assigning it; 0 means the
     * operation panel is hidden.
     */
    private int mMode;
    private View mOperationView;
    private TopButtonV6 mViewOriginPicBtn;
    /**
     * Set by setLoadingUI and cleared by setDownloadingEndUI; while it is true, switchMode ignores
     * taps so the panel cannot toggle during a download.
     */
    private boolean isLoadingOriPic = false;
    private Animation mFadeOutAnim = null;
    private View mTitleBar;
    private ImageView mMoreIv;
    private boolean mIsShowDoodle = false;
    private String mDesc;
    private boolean mIsFromAlbum = false;
    /**
     * Read from "extra_source" with default 3; value 1 shows the locate area and the text tip,
     * while 2 and every other value show the save area.
     */
    private int mSource = 0;

    /**
     * Item of the selected page; the save button, refreshImageInfo and the GIF download started
     * from bindGif all read it, so it must be updated before refreshImageInfo runs.
     */
    private ImageViewData mCurrentData;

    private ImageWorker mImgWorker;

    /**
     * The adapter's default selection, read once and handed to the gallery at the end of
     * setupFullImageGallery.
     */
    private int mCurrentSelectIndex;
    private ImageViewAndDownloadActivity.ImageViewDataAdapter mDataAdapter;

    private ImageNavigatorView mFullImageGallery;
    /**
     * Weak references to every view handed out by getView, so onDestroy can detach drawables from
     * views that are still alive without keeping dead ones in memory. WeakReference compares by
     * identity, so a reused view gets a new entry on each getView call.
     */
    private HashSet<WeakReference<MultiTouchView>> mViewSet = new HashSet<WeakReference<MultiTouchView>>();
    private boolean mResultHasShown = false;
    /**
     * mResultTTL comes from "extra_ttl"; a value above 0 makes the window secure, keeps the
     * operation panel hidden in mode 1 and turns the back result into RESULT_OK with the TTL,
     * message id and shown flag.
     */
    private int mTTL;
    private View mLocateArea;
    private long mResultMsgId;
    private int mResultTTL;
    private long mInitialSeq;

    /**
     * A single Toast shared by all network-failure paths, created on first use and shown again on
     * later failures instead of creating new ones.
     */
    private Toast mToast;
    /**
     * Registered in initImageDataAdapter and unregistered in onDestroy; it runs on the global UI
     * handler and only reacts when the item at mPosition has a downloading attachment whose
     * progress exactly equals its fileSize while the gallery is not flinging.
     */
    private ContentObserver mAttObserver = new ContentObserver(GlobalData.globalUIHandler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            final ImageViewData data = mDataAdapter.getData(mPosition);
            if (data != null) {
                Attachment att = data.getAttachment();
                if (att != null && AttachmentManagerUtils.isResourceDownloading(getResId(att))) {
                    // Progress and the downloading check both use getResId, so an attachment
                    // without a resourceId is tracked by its URL. For fileSize 2048, progress 2048
                    // schedules a rebind while progress 1024 does nothing.
                    long downloaded = AttachmentManagerUtils
                            .getResourceDownloadingProgress(getResId(att));
                    if (downloaded > 0 && att.fileSize > 0 && downloaded == att.fileSize
                            && !mFullImageGallery.isFling()) {
                        // The 500 ms delay runs the rebind later on the UI handler; because the
                        // fragment or the selection may change in that time, everything is
                        // re-checked inside run.
                        GlobalData.globalUIHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the rebind when the fragment is no longer attached to a
                                // live activity or the gallery and adapter are gone.
                                if (getActivity() != null
                                        && !getActivity().isFinishing()
                                        && mDataAdapter != null
                                        && mFullImageGallery != null) {
                                    ImageViewData ivd = mDataAdapter.getData(mPosition);
                                    MultiTouchView v = mFullImageGallery.getCurrentMultiTouchViewChild();
                                    // 如果和viewholder对应的data不一致，或者没有显示大图，跳过
                                    if (data == ivd && v != null && null != ivd) {
                                        bindView(v, data, mPosition);
                                    }
                                }
                            }
                        }, 500);
                    }
                }
            }
        }

    };
    /**
     * 放大操作浏览图片的按钮监听
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_save_layout:
                case R.id.btn_save:
                    // Resolves the file through getFilePathOfAttachment and writes it back to
                    // att.localPath so later lookups take the fast local branch; an empty path
                    // means nothing is saved. The more button shares this listener, but its id
                    // reaches the default branch and does nothing.
                    Attachment att = mCurrentData.getAttachment();
                    String localPath = getFilePathOfAttachment(att);
                    if (!TextUtils.isEmpty(localPath)) {
                        att.localPath = localPath;
                        // 保存到相册
                        AttachmentUtils.saveMultimedia(localPath, mCurrentData.getAttachment().filename, mCurrentData.getAttachment().mimeType);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 大图查看器监听
     */
    private MultiTouchView.OnSetImageDrawableListener mSetImageListener = new MultiTouchView.OnSetImageDrawableListener() {
        @Override
        public void onImageDrawableSet(Drawable drawable) {
            // Called once a drawable is set on a page, ending the loading state started by
            // showLoadingPb in bindView.
            hideLoadingPb();
        }
    };
    private int mPosition;
    private FragmentDataListener mDataListener;
    private int mRequestCode;

    /**
     * Walks the view tree depth-first, clearing the callback of each background and of a
     * LayerDrawable shown by a MultiTouchView so those drawables no longer reference the views;
     * each ViewGroup has its children processed first and then removed.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof MultiTouchView) {
            MultiTouchView mt=(MultiTouchView)view;
            Drawable d = mt.getDrawable();
            if(d instanceof LayerDrawable) {
                LayerDrawable lDrawable = (LayerDrawable) d;
                if(lDrawable!=null)
                    lDrawable.setCallback(null);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getContentResolver().unregisterContentObserver(mAttObserver);

        for (WeakReference<MultiTouchView> mv : mViewSet) {
            if (mv.get() != null)
                unbindDrawables(mv.get());
        }
        mViewSet.clear();
        mImgWorker.stop();

        mImgWorker.recycleLayerDrawable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        mRootView = inflater.inflate(R.layout.full_image_activity, container, false);
        createView();
        blockEvent(mRootView);
        return mRootView;
    }

    private void createView() {
        // Reads every argument before initImageDataAdapter and setupClickEvents, which depend on
        // mSource and the TTL values.
        mSource = getArguments().getInt("extra_source", 3);
        mResultTTL = getArguments().getInt("extra_ttl", 0);
        mTTL = mResultTTL;
        mResultMsgId = getArguments().getLong("extra_burn_msg_id", 0);
        mInitialSeq = getArguments().getLong("extra_initial_seq", 0);
        // FLAG_SECURE keeps the window contents out of screenshots and non-secure displays while a
        // timed item is shown.
        if (mResultTTL > 0) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        initImageDataAdapter();
        mImgWorker = new ImageWorker(getActivity());
        mImgWorker.setImageFadeIn(false);
        // The same cache name is used by bindGif to locate the disk cache directory, so both paths
        // see the same files.
        mImgWorker.setImageCache(ImageCacheManager.get(getActivity(), "common_image_cache_2"));

        mOperationView = mRootView.findViewById(R.id.browse_light_operation);
        // An empty click listener makes the send panel clickable, so taps on it are consumed
        // instead of reaching the gallery behind it.
        mOperationView.findViewById(R.id.send_btn_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        setupClickEvents();

        mViewOriginPicBtn = (TopButtonV6)mRootView.findViewById(R.id.view_origin_btn);
        // Hidden until refreshViewOriginBtn decides, per page, whether an original still has to be
        // downloaded.
        mViewOriginPicBtn.setVisibility(View.GONE);
        mTitleBar = mRootView.findViewById(R.id.full_image_title_bar);
        // Starts in mode 0, where the operation panel is invisible and a tap closes the viewer.
        setMode(0);
    }

    private void initImageDataAdapter() {
        // The adapter arrives serialized in the arguments under "ext_data_adapter", and
        // mCurrentData must be set before the gallery is configured, because its selection and
        // info panel read it.
        mDesc = getArguments().getString("txt_msg");
        // 取得图片数据适配器
        mDataAdapter = (ImageViewAndDownloadActivity.ImageViewDataAdapter)getArguments().getSerializable("ext_data_adapter");

        // 对图片数据适配器设置接受异步线程获取图片数据成功后的回调监听接口
        mDataAdapter.setImageDatasetChangeListener(new ImageViewAndDownloadActivity.ImageDatasetChangedListener() {

        });

        // 获取选定图片位置索引
        mCurrentSelectIndex = mDataAdapter.getDefaultSelection();
        // 获取需放大显示的图片数据
        mCurrentData = mDataAdapter.getData(mCurrentSelectIndex);

        // 配置大图查看器
        setupFullImageGallery();

        // 需要时异步加载图片数据
        if (mDataAdapter.needAsyncLoading()) {
            mDataAdapter.loadDataAysnc();
        }
        // The second argument is true, so changes to any URI beneath the provider's content URI
        // also trigger the observer.
        getActivity().getContentResolver().registerContentObserver(AttachmentDownloadProvider.CONTENT_URI, true,
                mAttObserver);
    }

    /**
     * 配置放大图片操作按钮
     */
    private void setupClickEvents() {
        // mIsShowDoodle defaults to true and mIsFromAlbum to false when the arguments omit them.
        mIsShowDoodle = getArguments().getBoolean("ext_doodle", true);
        mIsFromAlbum = getArguments().getBoolean("ext_is_from_album", false);
        mMoreIv = (ImageView)mRootView.findViewById(R.id.btn_more);
        View saveArea = mRootView.findViewById(R.id.btn_save_layout);
        saveArea.setOnClickListener(mClickListener);
        View saveIv = mRootView.findViewById(R.id.btn_save);
        saveIv.setOnClickListener(mClickListener);
        // 右上角更多按钮
        mMoreIv.setOnClickListener(mClickListener);

        // Only the save area's visibility is switched here; mLocateArea is shown for source 1.
        switch (mSource) {
            case 1:
                mLocateArea.setVisibility(View.VISIBLE);
                break;
            case 2:
                saveArea.setVisibility(View.VISIBLE);

                if (mIsShowDoodle) {
                }

                break;

            default:
                saveArea.setVisibility(View.VISIBLE);
                break;

        }
    }

    /**
     * 从存储介质取得附件文件对应的文件路径
     *
     * @param att 附件
     * @return 取得附件文件对应在存储介质的文件路径
     */
    private String getFilePathOfAttachment(Attachment att) {
        // Returns "" for a null attachment or when nothing is found. Lookup order: an existing
        // att.localPath, then the full image in the worker's cache keyed by the URL, then a
        // ComposeHttpImage built with the message id of mCurrentData rather than of the
        // attachment's own item.
        String localPath = "";
        if (att != null) {
            if (!TextUtils.isEmpty(att.localPath) && new File(att.localPath).exists()) {
                localPath = att.localPath;
            } else {
                if (!TextUtils.isEmpty(att.url)) {
                    HttpImage hi = new HttpImage(att.url);
                    localPath = hi.getLocalFilePath(mImgWorker.getImageCache());
                    if (TextUtils.isEmpty(localPath)) {
                        ComposeHttpImage chi = new ComposeHttpImage(att, mCurrentData.getMsgId(), 1);
                        localPath = chi.getLocalFilePath(mImgWorker.getImageCache());
                    }
                }
            }
        }

        return localPath;
    }

    /**
     * 配置大图显示画廊
     */
    private void setupFullImageGallery() {
        // Builds the page adapter, wires the tap, long-press and selection listeners, and finally
        // selects mCurrentSelectIndex.
        mFullImageAdapter = new FullImageAdapter(getActivity());
        mFullImageGallery = (ImageNavigatorView)mRootView.findViewById(R.id.fim_gallery);
        mFullImageGallery.setAdapter(mFullImageAdapter);
        mFullImageGallery.setHostActivity(this);
        mFullImageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 模式0下点击大图关闭查看器，否则切换模式
                if (mMode == 0) {
                    finish();
                } else {
                    switchMode();
                }
            }
        });

        mFullImageGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean isHandle = false;
                // A long press only has an effect in mode 0, where it switches to mode 1; in mode
                // 1 it returns false so the event is not consumed.
                if (mMode == 0) {
                    switchMode();
                    isHandle = true;
                }
                return isHandle;
            }
        });

        mFullImageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Records every position that has been selected; duplicates are not added twice.
            Set set = new HashSet();

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!set.contains(position)) {
                    set.add(position);
                }
                // 刷新
                mCurrentData = mDataAdapter.getData(position);
                refreshImageInfo();
                mDataAdapter.setCurrentPosition(position);
                mPosition = position;
                MultiTouchView mv = mFullImageGallery.getCurrentMultiTouchViewChild();
                if (mv != null && mCurrentData != null && mCurrentData.getAttachment() != null) {
                    refreshViewOriginBtn(mCurrentData, position, mv);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        mFullImageGallery.setSelection(mCurrentSelectIndex);
    }

    /**
     * Decides the button for one page: hidden for a null attachment or a GIF, shown only when no
     * cached original exists, no local file exists and a URL is present, and hidden otherwise.
     */
    private void refreshViewOriginBtn(final ImageViewData data, final int position, final MultiTouchView gv) {
        final Attachment att = data.getAttachment();
        if (att == null || isGIF(att.mimeType)) {
            mViewOriginPicBtn.setVisibility(View.GONE);
            return;
        }

        boolean isOriginFileExist = false;
        // The original counts as present only when the cache gives a path and that file actually
        // exists on disk.
        if (!TextUtils.isEmpty(att.url)) {
            HttpImage hi = new HttpImage(att.url);
            String originPath = hi.getLocalFilePath(mImgWorker.getImageCache());
            if (!TextUtils.isEmpty(originPath) && new File(originPath).exists()) {
                isOriginFileExist = true;
            } else {
                isOriginFileExist = false;
            }
        }

        if (!isOriginFileExist && (TextUtils.isEmpty(att.localPath) || !new File(att.localPath).exists()) && !TextUtils.isEmpty(att.url)) {

            mViewOriginPicBtn.setVisibility(View.VISIBLE);
            // When no download is running, the label carries the formatted size if it is known and
            // the click starts downloadOriginImage; during a download it shows a percentage and is
            // not clickable.
            if (!AttachmentUtils.isResourceDownloading(att.resourceId)) {
                if (att.fileSize > 0) {
                    mViewOriginPicBtn.setText(getString(
                            R.string.view_the_original,
                            " " + Formatter.formatFileSize(getActivity(), att.fileSize)));
                } else {
                    mViewOriginPicBtn.setText(getString(R.string.view_the_original, ""));
                }
                mViewOriginPicBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadOriginImage(att, data, position, gv);
                    }
                });
            } else {
                long progress = AttachmentUtils
                        .getResourceDownloadingProgress(att.resourceId);
                int rate = 0;
                if (att.fileSize > 0) {
                    // Computed in long before the cast to avoid overflow; with fileSize 400000 and
                    // progress 100000 the label reads 25%, and an unknown size of 0 leaves it at
                    // 0%.
                    rate = (int)(progress * 100 / att.fileSize);
                }
                mViewOriginPicBtn.setText(rate + "%");
                mViewOriginPicBtn.setOnClickListener(null);
            }
        } else {

            mViewOriginPicBtn.setVisibility(View.GONE);
        }
    }

    void hideLoadingPb() {
    }

    void showLoadingPb() {
    }

    private void bindGif(final Attachment att, int position, final GifImageView gv) {
        // Non-GIF attachments and a null attachment are ignored. Lookup order is the cached full
        // image for the URL, then att.localPath, then the GIF path derived from getResId and the
        // mime type.
        if (att != null && isGIF(att.mimeType)) {
            // 先查看缓存中是否有此文件
            HttpImage image = new HttpImage(att.url);
            File diskCacheDir = new File(ImageCacheManager.get(getActivity(), "common_image_cache_2")
                    .getDiskLruCache().getDirectory(), image.getFullImgDiskCacheKey());
            String path = image.getLocalFilePath(mImgWorker.getImageCache());
            if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                if (!TextUtils.isEmpty(att.localPath) && new File(att.localPath).exists()) {
                    path = att.localPath;
                } else {
                    path = AttachmentUtils.getGifFilePath(getResId(att), att.mimeType);
                }
            }
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                // A found path is stored into att.localPath only when that field is empty, so an
                // existing value is never overwritten.
                if (TextUtils.isEmpty(att.localPath)) {
                    att.localPath = path;
                }
                GifDrawable drawable = null;
                // When the file cannot be decoded as a GIF, it is loaded as a still image sized to
                // the screen through the worker instead.
                try {
                    drawable = new GifDrawable(path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (drawable != null) {
                    gv.setImageDrawable(drawable);
                    gv.startDrawableAnimation();
                } else {
                    ComposeFileImage fileImage = new ComposeFileImage(path,GlobalData.screenWidth, GlobalData.screenHeight,"");
                    mImgWorker.loadImage(fileImage, gv);
                }

            } else {
                // No file anywhere: marks loading and downloads; progress checks in downloadGif
                // compare against mCurrentData, not necessarily the item at this position.
                setLoadingUI();
                downloadGif(att, mCurrentData, position, gv);
            }
        }
    }

    /**
     * Loads the full-size original for a page on request: it builds a ScablableFileImage with the
     * same 2 that initDownloadCallBack passes when it chooses the original, attaches success,
     * failure and progress callbacks, and hands it to the worker.
     */
    private void downloadOriginImage(final Attachment mNeedDownloadAtt, final ImageViewData data, final int position,
                                     final MultiTouchView gv) {
        Attachment att = data.getAttachment();

        String originPath = "";
        if (!TextUtils.isEmpty(att.url)) {
            HttpImage hi = new HttpImage(att.url);
            originPath = hi.getLocalFilePath(mImgWorker.getImageCache());
        }
        if (TextUtils.isEmpty(originPath) && !TextUtils.isEmpty(att.localPath)) {
            originPath = att.localPath;
        }
        ScablableFileImage fileImage = new ScablableFileImage(att, data.getMsgId(), mMetrics, 2);
        fileImage.setLoadImageListener(new BaseImage.LoadImageSuccessListener() {
            @Override
            public void successLoadImage(int w, int h) {
                // 如果和viewholder对应的data不一致，或者没有显示大图，跳过
                ImageViewData ivd = mDataAdapter.getData(mPosition);
                // Only when the selected item is still the one requested does success refresh the
                // info panel, clear the loading flag and hide the button.
                if (ivd != null && data == ivd) {
                    refreshImageInfo();
                    setDownloadingEndUI(data);
                    mViewOriginPicBtn.setVisibility(View.GONE);
                }
            }
        });
        fileImage.setAdditionDownloadProgress(new HttpDownloader.OnDownloadDiskCacheProgress() {
            @Override
            public void onCompleted(DiskLruCache.Snapshot snapShot) {

            }

            @Override
            public void onFailed() {
                // Without a network the loading flag is cleared and the shared toast shown; with a
                // network, the button shows the retry text, but only if the page is still current.
                if (!Network.hasNetwork(GlobalData.app())) {
                    ThreadPool.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            setDownloadingEndUI(data);
                            if (mToast == null) {
                                mToast = Toast.makeText(GlobalData.app(),
                                        R.string.network_erro,
                                        Toast.LENGTH_SHORT);
                            }
                            mToast.show();
                        }
                    });
                } else {
                    ThreadPool.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            // 如果和viewholder对应的data不一致，或者没有显示大图，跳过
                            ImageViewData ivd = mDataAdapter.getData(mPosition);
                            if (ivd == null || data != ivd) {
                                return;
                            } else {
                                mViewOriginPicBtn.setVisibility(View.VISIBLE);
                                mViewOriginPicBtn.setText(R.string.retry);
                            }
                        }
                    });
                }
            }

            @Override
            public void onDownloaded(final long downloaded, final long totalLength) {

                ThreadPool.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // 如果和viewholder对应的data不一致，或者没有显示大图，跳过
                        ImageViewData ivd = mDataAdapter.getData(mPosition);
                        if (ivd == null || data != ivd) {
                            return;
                        }
                        // Ignores reports without a positive size; for 3 MB of 4 MB the rate is 75
                        // and the button shows 75% without a click action, and at 100 the button
                        // is hidden.
                        if (downloaded > 0 && totalLength > 0) {
                            hideLoadingPb();
                            setLoadingUI();
                            int rate = (int)(downloaded * 100 / totalLength);
                            if (rate < 100) {
                                mViewOriginPicBtn.setText(rate + "%");
                                mViewOriginPicBtn.setOnClickListener(null);
                            } else {
                                mViewOriginPicBtn.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        });
        // The page's current bitmap becomes the loading placeholder, so the thumbnail stays
        // visible while the original downloads.
        Drawable oldDrawable = gv.getDrawable();
        if (oldDrawable != null && oldDrawable instanceof BitmapDrawable) {
            fileImage.loadingBitmap = ((BitmapDrawable)oldDrawable).getBitmap();
        }
        mImgWorker.loadImage(fileImage, gv);
    }

    /**
     * Downloads a GIF attachment through AttachmentUtils.downloadResource and, when done, rebinds
     * it into the same view only if that view still shows the same position.
     */
    private void downloadGif(final Attachment mNeedDownloadAtt, final ImageViewData data, final int position,
                             final GifImageView gv) {
        setLoadingUI();
        HttpUtils.OnDownloadProgress callback = new HttpUtils.OnDownloadProgress() {
            @Override
            public void onDownloaded(long downloaded, long totalLength) {
                // Progress goes through the shared onDownloaded, which hops to the UI thread
                // itself.
                ImageViewAndDownloadFragment.this.onDownloaded(downloaded, totalLength, data);
            }

            @Override
            public void onCompleted(String localPath) {
                ThreadPool.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null) {
                            setDownloadingEndUI(data);
                        }
                        // getView tags each view with its position; a view recycled for another
                        // page carries a different tag, so the finished GIF is not bound into it.
                        if (gv.getTag() != null) {
                            int pos = Integer.parseInt(String.valueOf(gv.getTag()));
                            if (pos == position) {
                                refreshImageInfo();
                                bindGif(mNeedDownloadAtt, position, gv);
                            }
                        }
                    }
                });
            }

            @Override
            public void onCanceled() {
                ThreadPool.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // Cancellation only clears the loading flag so the mode can switch again.
                        setDownloadingEndUI(data);
                    }
                });
            }

            @Override
            public void onFailed() {
                if (!Network.hasNetwork(GlobalData.app())) {
                    ThreadPool.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            setDownloadingEndUI(data);
                            if (mToast == null) {
                                mToast = Toast.makeText(GlobalData.app(),
                                        R.string.network_erro,
                                        Toast.LENGTH_SHORT);
                            }
                            mToast.show();
                        }
                    });
                } else {
                    ThreadPool.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            // 如果和viewholder对应的data不一致，或者没有显示大图，跳过
                            ImageViewData ivd = mDataAdapter.getData(mPosition);
                            if (ivd == null || data != ivd) {
                                return;
                            } else {
                                mViewOriginPicBtn.setVisibility(View.VISIBLE);
                                mViewOriginPicBtn.setText(R.string.retry);
                            }
                        }
                    });
                }
            }
        };
        // The message type is derived from the mime type, and the GIF view is passed along with
        // the callback.
        AttachmentUtils.downloadResource(getActivity(),
                mNeedDownloadAtt, 0, AttachmentUtils.getMessageTypeFromMimeType(mNeedDownloadAtt.mimeType), gv, callback);
    }

    private void refreshImageInfo() {
        // Returns without touching views once the activity is finishing, the fragment is detached
        // or no item is selected.
        if (getActivity() == null || getActivity().isFinishing() || isDetached() || mCurrentData == null)  {
            return;
        }
        Attachment att = mCurrentData.getAttachment();
        String filePath = getFilePathOfAttachment(att);
        // With a resolved file, the name label prefers att.filename over the file's own name, the
        // dimensions come from the bitmap size read from the file, and the size is the file's
        // length formatted for display.
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            TextView text = (TextView)mRootView.findViewById(R.id.file_name);
            text.setText((String)getResources().getText(R.string.file_name) +
                    (TextUtils.isEmpty(att.filename) ? file.getName() : att.filename));
            text.setVisibility(View.VISIBLE);
            TextView text_tip = (TextView)mRootView.findViewById(R.id.text_tip);
            // The tip text is visible only for source 1, matching the locate area shown in
            // setupClickEvents.
            if (mSource != 1) {
                text_tip.setVisibility(View.GONE);
            } else {
                text_tip.setVisibility(View.VISIBLE);
            }
            text_tip = (TextView)mRootView.findViewById(R.id.image_width);
            int mWidth;
            int mHeight;
            BitmapFactory.Options options = ImageLoader.getBitmapSize(new InputStreamLoader(filePath));
            mWidth = options.outWidth;
            mHeight = options.outHeight;
            text_tip.setVisibility(View.VISIBLE);
            text_tip.setText((String)getResources().getText(R.string.size) +
                    String.format("%dx%d", mWidth, mHeight));
            text = (TextView)mRootView.findViewById(R.id.file_size);
            text.setText(getString(R.string.file_size) + Formatter.formatFileSize(getActivity(), file.length()));
            text.setVisibility(View.VISIBLE);
            // The description appears only when "txt_msg" was supplied.
            if (!TextUtils.isEmpty(mDesc)) {
                text_tip = (TextView)mRootView.findViewById(R.id.description);
                text_tip.setText(getString(R.string.privacy_image_desc, mDesc));
                text_tip.setVisibility(View.VISIBLE);
            }
        } else {
            // Without a file all five info views are hidden, so a page without a file shows no
            // stale details from the previous one.
            TextView text = (TextView)mRootView.findViewById(R.id.file_name);
            text.setVisibility(View.GONE);
            TextView text_tip = (TextView)mRootView.findViewById(R.id.text_tip);
            text_tip.setVisibility(View.GONE);
            text_tip = (TextView)mRootView.findViewById(R.id.image_width);
            text_tip.setVisibility(View.GONE);
            text_tip = (TextView)mRootView.findViewById(R.id.file_size);
            text_tip.setVisibility(View.GONE);
            text_tip = (TextView)mRootView.findViewById(R.id.description);
            text_tip.setVisibility(View.GONE);
        }
    }

    /**
     * Null gives false; the prefix test also accepts mime strings with parameters after
     * "image/gif".
     */
    public static boolean isGIF(String mMimeType) {
        return mMimeType != null ? mMimeType.startsWith("image/gif") : false;
    }

    /**
     * 设置大图显示画廊的视图
     *
     * @param multiTouchView 显示画廊子视图
     * @param data           数据信息
     * @param position       图片列表中选中图片位置
     */
    private void bindView(MultiTouchView multiTouchView, final ImageViewData data, final int position) {
        // Every page fills the gallery and reports drawable changes to mSetImageListener; GIFs go
        // to bindGif, other images to bindImageView, and a null attachment leaves the page empty.
        Attachment att = data.getAttachment();
        multiTouchView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        multiTouchView.setOnSetImageDrawableListener(mSetImageListener);

        showLoadingPb();

        if (att != null) {
            if (isGIF(att.mimeType)) {
                bindGif(att, position, multiTouchView);
            } else {
                // An item of type 0 without a URL gets a loading placeholder before bindImageView
                // tries its local file.
                if (TextUtils.isEmpty(att.url) && data.getType() == 0) {
                    multiTouchView.setImageResource(R.drawable.img_detect_loading);
                }
                bindImageView(data, att, multiTouchView, position);
            }
        }
    }

    /**
     * 加载图片到视图窗口
     *
     * @param data           数据信息
     * @param att            附件
     * @param multiTouchView 显示窗口
     * @param position       图片列表中选中图片位置
     */
    private void bindImageView(ImageViewData data, Attachment att, MultiTouchView multiTouchView,
                               int position) {
        // The thumbnail is looked up in the memory cache with the adapter's key and serves as the
        // placeholder while the full image loads.
        Bitmap thumbnail = mImgWorker.getImageCache().getBitmapFromMemCache(
                mDataAdapter.getThumbnailMemCacheKey(data)
        );
        // 如果有本地文件，直接加载本地文件进行显示
        // 如果无本地文件，则查看是否有原图URL地址，如果有，则加载此URL进行显示
        if (!TextUtils.isEmpty(att.localPath) && new File(att.localPath).exists()) {
            ComposeFileImage fileImage = new ComposeFileImage(att.localPath, mMetrics.widthPixels, mMetrics.heightPixels,"");
            // 设置现在需要显示的图像的缓存的缩略图
            fileImage.loadingBitmap = thumbnail;
            mImgWorker.loadImage(fileImage, multiTouchView);
        } else if (!TextUtils.isEmpty(att.url)) {
            // A memory-cache miss falls back to the disk-cached thumbnail, read on the UI thread.
            if (thumbnail == null) {
                // 内存中没有缩略图时从磁盘缓存读取
                ComposeHttpImage chi = new ComposeHttpImage(att, data.getMsgId(), true);
                thumbnail = chi.getBmpFromDiskCacheInUi(mImgWorker.getImageCache());
            }
            showLoadingPb();
            ScablableFileImage fileImage = initDownloadCallBack(data, position, multiTouchView);
            String localPath = fileImage.getLocalFilePath(mImgWorker.getImageCache());
            if (TextUtils.isEmpty(localPath) && !TextUtils.isEmpty(att.localPath)) {
                localPath = att.localPath;
            }
            fileImage.loadingBitmap = thumbnail;
            mImgWorker.loadImage(fileImage, multiTouchView);
        }
    }

    /**
     * The key for download progress and GIF paths: resourceId when present, otherwise the URL.
     */
    public static String getResId(Attachment att) {
        return TextUtils.isEmpty(att.resourceId) ? att.url : att.resourceId;
    }

    /**
     * 加载大图并初始化下载完成后的回调监听接口
     *
     * @param data     显示数据信息
     * @param position 选中图片位置
     * @return 显示图片信息
     */
    private ScablableFileImage initDownloadCallBack(final ImageViewData data, final int position, final MultiTouchView mv) {
        // Builds the image to load for a URL-backed page, choosing the original when it is already
        // cached, a local file exists, or the size is at most 153600 bytes; otherwise it builds
        // the smaller variant 1.
        final Attachment att = data.getAttachment();
        String originPath = "";
        if (!TextUtils.isEmpty(att.url)) {
            HttpImage hi = new HttpImage(att.url);
            originPath = hi.getLocalFilePath(mImgWorker.getImageCache());
        }
        if (TextUtils.isEmpty(originPath) && !TextUtils.isEmpty(att.localPath)) {
            originPath = att.localPath;
        }
        boolean showOrigin = false;
        // 如果原图已存在或者文件较小，直接加载原图
        if (!TextUtils.isEmpty(originPath) && new File(originPath).exists() || att.fileSize <= 150 * 1024) {
            showOrigin = true;
        }
        ScablableFileImage fileImage = null;
        if (showOrigin) {
            fileImage = new ScablableFileImage(att, data.getMsgId(), mMetrics, 2);
        } else {
            fileImage = new ScablableFileImage(att, data.getMsgId(), mMetrics, 1);
        }
        // 注册图片加载成功后的回调接口
        fileImage.setLoadImageListener(new BaseImage.LoadImageSuccessListener() {
            @Override
            public void successLoadImage(int w, int h) {
                // 如果和viewholder对应的data不一致，或者没有显示大图，跳过
                ImageViewData ivd = mDataAdapter.getData(mPosition);
                // On success for the current page it refreshes the info panel, clears the loading
                // flag and re-evaluates the view-original button, since a downloaded original
                // hides it.
                if (ivd == null || data != ivd) {
                    return;
                } else {
                    refreshImageInfo();
                    setDownloadingEndUI(data);
                    refreshViewOriginBtn(data, position, mv);
                }
            }
        });
        // 注册下载监听接口
        fileImage.setAdditionDownloadProgress(new HttpDownloader.OnDownloadDiskCacheProgress() {
            @Override
            public void onDownloaded(final long downloaded, final long totalLength) {
                ImageViewAndDownloadFragment.this.onDownloaded(downloaded, totalLength, data);
            }

            @Override
            public void onCompleted(DiskLruCache.Snapshot snapShot) {

            }

            @Override
            public void onFailed() {
                // Same failure handling as downloadOriginImage: toast without a network, retry
                // text on the current page with one.
                if (!Network.hasNetwork(GlobalData.app())) {
                    ThreadPool.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            setDownloadingEndUI(data);
                            if (mToast == null) {
                                mToast = Toast.makeText(GlobalData.app(),
                                        R.string.network_erro,
                                        Toast.LENGTH_SHORT);
                            }
                            mToast.show();
                        }
                    });
                } else {
                    ThreadPool.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            // 如果和viewholder对应的data不一致，或者没有显示大图，跳过
                            ImageViewData ivd = mDataAdapter.getData(mPosition);
                            if (ivd == null || data != ivd) {
                                return;
                            } else {
                                mViewOriginPicBtn.setVisibility(View.VISIBLE);
                                mViewOriginPicBtn.setText(R.string.retry);
                            }
                        }
                    });
                }
            }
        });
        return fileImage;
    }

    /**
     * 更新文件下载进度的显示
     *
     * @param downloaded  文件下载的进度
     * @param totalLength 文件下载的总共大小
     * @param data        下载文件相关信息
     */
    private void onDownloaded(final long downloaded, final long totalLength, final ImageViewData data) {
        // Posts to the UI thread because downloaders report from worker threads, then drops the
        // report if the page changed.
        ThreadPool.runOnUi(new Runnable() {
            @Override
            public void run() {
                // 如果和viewholder对应的data不一致，或者没有显示大图，跳过
                ImageViewData ivd = mDataAdapter.getData(mPosition);
                if (ivd == null || data != ivd) {
                    return;
                }
                // A report with zero sizes is ignored; for 512 of 2048 bytes the rate is 25, so
                // the button is made visible with 25% and no click action, and at 100 its text is
                // cleared and it is hidden.
                if (downloaded > 0 && totalLength > 0) {
                    hideLoadingPb();
                    setLoadingUI();
                    int rate = (int)(downloaded * 100 / totalLength);
                    if (rate < 100) {
                        if (mViewOriginPicBtn.getVisibility() != View.VISIBLE) {
                            mViewOriginPicBtn.setVisibility(View.VISIBLE);
                        }
                        mViewOriginPicBtn.setText(rate + "%");
                        mViewOriginPicBtn.setOnClickListener(null);
                    } else {
                        mViewOriginPicBtn.setText("");
                        mViewOriginPicBtn.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * 下载完成后图展示
     *
     * @param data 显示画廊数据信息
     */
    private void setDownloadingEndUI(ImageViewData data) {
        // Clears the flag that blocks switchMode; the data argument is not read.
        isLoadingOriPic = false;
        mDataAdapter.getData(mPosition);
    }

    private void setLoadingUI() {
        isLoadingOriPic = true;
    }

    public void switchMode() {
        // 1 - mMode flips 0 to 1 and 1 to 0; taps are ignored while a download keeps
        // isLoadingOriPic set.
        if (!isLoadingOriPic) {
            setMode(1 - mMode);
        }
    }

    protected void setMode(int mode) {
        switch (mode) {
            case 0:
                mOperationView.setVisibility(View.INVISIBLE);
                break;
            case 1:
                // 隐藏后发送状态要显示出来
                if (mResultTTL == 0) {
                    mOperationView.setVisibility(View.VISIBLE);
                }
                break;

            default:
                // An invalid mode throws before mMode is assigned, so mMode stays 0 or 1.
                throw new IllegalArgumentException("the mode is invalid " + mode);

        }
        mMode = mode;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resets the current page's zoom to 1 after a configuration change so a scale set for the
        // old size is not kept.
        MultiTouchView currentChild = mFullImageGallery.getCurrentMultiTouchViewChild();
        if (currentChild != null) {
            currentChild.zoomTo(1f, 0);
        }
    }

    @Override
    public boolean onTouchDown() {
        return false;
    }

    /**
     * 大图显示适配器类
     */
    private class FullImageAdapter extends BaseAdapter {

        /**
         * Pages are created with the fragment's activity as context.
         */
        private final Context mContext;

        public FullImageAdapter(Context context) {
            mContext = context;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            // Page count follows the data adapter; getItem returns null and the id is the
            // position, so pages are found by position only.
            return mDataAdapter.getCount();
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only this adapter creates the views, so a recycled convertView is always a
            // MultiTouchView.
            View view = (null == convertView) ? new MultiTouchView(mContext) : convertView;
            //在GifImageView上的操作
            ImageViewData data = mDataAdapter.getData(position);
            MultiTouchView multiTouchView = (MultiTouchView) view;
            Drawable drawable = multiTouchView.getDrawable();
            // Only a GIF that is still playing is stopped and recycled before the view is reused
            // for another position.
            if (drawable != null && drawable instanceof GifDrawable) {
                GifDrawable gifDrawable = (GifDrawable) drawable;
                if (gifDrawable.isPlaying()) {
                    gifDrawable.stop();
                    gifDrawable.recycle();
                }
            }
            // The tag lets downloadGif check the position later; cancelling the worker and
            // clearing the drawable keep an earlier load from landing on this reused view.
            multiTouchView.setTag(position);
            multiTouchView.stopDrawableAnimation();
            mImgWorker.cancel(multiTouchView);
            multiTouchView.setImageDrawable(null);
            mViewSet.add(new WeakReference<MultiTouchView>(
                    (MultiTouchView) multiTouchView));
            if (data != null) {
                // 将显示数据和视图进行绑定
                bindView((MultiTouchView) multiTouchView, data, position);
            }
            return view;
        }
    }

    @Override
    public boolean onBackPressed() {
        // With a TTL the listener gets RESULT_OK with the TTL, message id and shown flag,
        // otherwise RESULT_CANCELED; in both cases the fragment is popped and the press is
        // consumed.
        if (mResultTTL > 0) {
            if (mDataListener != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("extra_ttl", mResultTTL);
                bundle.putLong("extra_burn_msg_id", mResultMsgId);
                bundle.putBoolean("extra_has_shown", mResultHasShown);
                mDataListener.onFragmentResult(mRequestCode, Activity.RESULT_OK, bundle);
            }
        } else {
            if (mDataListener != null) {
                mDataListener.onFragmentResult(mRequestCode, Activity.RESULT_CANCELED, null);
            }
        }

        finish();
        return true;
    }

    private void finish(){
        // Pops this fragment from the activity's stack; the tap handler in mode 0 uses it too.
        FragmentNaviUtils.popFragmentFromStack(getActivity());
    }

    @Override
    public boolean onHomePressed() {
        // Returning false leaves the home press to the default handling.
        return false;
    }
}
