/*
 * Serves as an invisible notification target that reads the int "destination" from the intent
 * extras and then always finishes. Destination 0 brings the main activity to the front, passing
 * the target id and buddy type. Destination 1 removes the floating video window and resumes the
 * call fragment. Any other value only finishes.
 */
package com.mi.vtalk.business.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.view.FloatVideoWindow;
import com.mi.vtalk.controller.MakeCallController;

public class NotificationJumpActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (getIntent() != null){
            Bundle bundle = getIntent().getExtras();
            if (bundle != null){
                // A missing "destination" key reads as 0 from the Bundle, so it takes the first
                // branch.
                switch (bundle.getInt("destination")){
                    case 0:
                        Intent notificationJumpIntent = new Intent(this, MiVTalkMainActivity.class);
                        notificationJumpIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        notificationJumpIntent.putExtra("open_from_login", true);
                        // Missing "targetId" or "buddyType" values are passed on as 0.
                        notificationJumpIntent.putExtra("targetId", bundle.getLong("targetId"));
                        notificationJumpIntent.putExtra("buddyType",bundle.getInt("buddyType"));
                        notificationJumpIntent.putExtra("from notification jump activity", true);
                        startActivity(notificationJumpIntent);

                        break;
                    case 1:
                        FloatVideoWindow.getInstance().removeFloatVideoView();
                        MakeCallController.resumeCallFragment();
                        break;
                }
            }
        }
        finish();
    }
}
