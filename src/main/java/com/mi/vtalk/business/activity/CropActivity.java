/*
 * Shows a picked image in a ClipImageLayout and writes the chosen crop to a path given by the
 * caller. onCreate reads the image Uri and the "storepath" extra, then waits for the first layout
 * pass so the view's measured size is known. setCutView then decodes the image limited by the
 * smaller side and rotates it when the Uri path is a real file. The right title button cuts the
 * image to the store path and returns RESULT_OK with a cropSuccess flag; the left one returns
 * result code -2.
 */
package com.mi.vtalk.business.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.utils.ImageUtils;
import com.mi.vtalk.business.utils.InputStreamLoader;
import com.mi.vtalk.business.view.ClipImageLayout;
import com.mi.vtalk.log.VoipLog;

import java.io.File;

public class CropActivity extends BaseActivity implements View.OnClickListener{


    private ClipImageLayout mClipImageLayout ;
    private TextView cutBtn;
    private Bitmap mBitmap = null ;
    private Uri uri;
    /**
     * Both sizes stay -1 until the first layout pass; the global layout listener treats a negative
     * value as "not yet measured".
     */
    private int mCutViewWidth = -1;
    private int mCutViewHeight = -1;

    // 截取后保存的图片的路径
    private String mCutImageStorePath = null;

    @Override
    protected String getTag() {
        return "CropActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bindphone_cover_crop_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        if (intent != null) {
            uri = intent.getData();
            mCutImageStorePath = intent.getStringExtra("storepath");
        }
        mClipImageLayout = (ClipImageLayout) findViewById(R.id.id_clipImageLayout);
        cutBtn = (TextView)findViewById(R.id.title_btn_right);
        cutBtn.setOnClickListener(this);
        findViewById(R.id.title_btn_left).setOnClickListener(this);

        // Listener allows us to monitor changes to the view or ViewTree that it is attached to
        mClipImageLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                // The listener fires on every layout pass, and this check keeps the image from
                // being decoded again. A measured size of 0 also counts as set, since only
                // negative values pass the check.
                if(mCutViewHeight < 0 || mCutViewWidth < 0) {
                    // Set the cutView's width and height if we have not set
                    mCutViewWidth = mClipImageLayout.getMeasuredWidth();
                    mCutViewHeight = mClipImageLayout.getMeasuredHeight();
                    VoipLog.d("cutView cutView.getMeasuredWidth() == " + mClipImageLayout.getMeasuredWidth()
                            + " cutView.getMeasuredHeight() == " + mClipImageLayout.getMeasuredHeight());
                    setCutView(uri, mCutViewWidth, mCutViewHeight);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_btn_left:
                // Returns -2 with no data, a code distinct from RESULT_OK (-1) and RESULT_CANCELED
                // (0).
                setResult(-2);
                finish();
                break;
            case R.id.title_btn_right:
                // Without a store path this button does nothing and the activity stays open.
                if (mCutImageStorePath != null) {
                    VoipLog.d("cutView mCutImageStorePath == " + mCutImageStorePath);
                    boolean cropSuccess = mClipImageLayout.doCutImage(mCutImageStorePath);
                    Intent ret = new Intent();
                    ret.putExtra("cropSuccess", cropSuccess);
                    setResult(RESULT_OK, ret);
                    finish();
                }
                break;
        }

    }

    /**
     * Set the cutView's content view
     * @param uri to get the uri
     * @param width the width of the cutView
     * @param height the height of the cutView
     */
    public void setCutView(Uri uri, int width, int height) {
        InputStreamLoader inputStream = null;
        try {
            inputStream = new InputStreamLoader(GlobalData.app().getApplicationContext(), uri);
            // The smaller measured side becomes the decode limit, e.g. a 1080x1920 layout passes
            // 1080 to getBitmapWithMax.
            int sampleSize = (width < height) ? width : height;
            mBitmap = ImageUtils.getBitmapWithMax(inputStream, sampleSize);
            if (mBitmap != null) {
                VoipLog.d("CropActivity uri.getPath()=" + uri.getPath());
                File file = new File(uri.getPath());
                // Rotation reads the file at the Uri's path, so it applies only when that path
                // names an existing file; any other Uri keeps the decoded orientation.
                if (file != null && file.exists()) {
                    mBitmap = ImageUtils.rotateBitmap(mBitmap, file.getAbsolutePath());
                }
                mClipImageLayout.setBitmap(mBitmap);
            } else {
                VoipLog.v("No bitmap");
            }
        } finally {
            // Closed in finally so the loader is released even when decoding or rotation throws.
            if (inputStream != null)
                inputStream.close();
        }
    }
}
