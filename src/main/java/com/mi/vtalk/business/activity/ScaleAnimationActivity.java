package com.mi.vtalk.business.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.view.SelfScaleLayout;
import com.mi.vtalk.log.VoipLog;

/**
 * Shows a scale-animation layout and an image. Clicking the image only writes a debug log, and its
 * options menu consumes the settings item without doing anything else.
 */
public class ScaleAnimationActivity extends Activity implements View.OnClickListener{

    private ImageView mImage = null;
    private AnimationSet animationSet = null;
    private SelfScaleLayout mLayout = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scale_animation);
            mImage = (ImageView)this.findViewById(R.id.huigui);
            mImage.setOnClickListener(this);
            // The root layout is only looked up here; no click listener is attached to it.
            mLayout = (SelfScaleLayout) this.findViewById(R.id.rl_root);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scale_animation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returning true marks the settings item as handled, though nothing else happens.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The rl_root and huigui ids both only log the same debug message.
        switch (v.getId()){
            case R.id.rl_root:
                VoipLog.d("On Click");
                break;
            case R.id.huigui:
                VoipLog.d("On Click");
                break;
        }
    }
}
