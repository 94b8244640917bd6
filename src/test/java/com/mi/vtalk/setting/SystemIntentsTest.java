package com.mi.vtalk.setting;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.business.Receiver.HeadsetEventManager;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.service.FeedbackService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemIntentsTest extends WithServer {

    /** FeedbackService's submit command sends the text with the zipped logs it uploaded. */
    @Test
    public void feedbackServiceSubmitsTextWithLogs() throws Exception {
        Me.file(new File(Me.storage(), "Xiaomi/mns/Logs"), "mns.log", "mns\n".getBytes());
        Intent submit = new Intent(VTalkApplication.getInstance(), FeedbackService.class)
                .putExtra("service_command", "submit_feedback")
                .putExtra("feedback_file", "no sound")
                .putExtra("upload_log_command", "upload_logfiles");
        // buildService creates the service, and startCommand(0, 1) calls onStartCommand with the
        // intent, flags 0 and start id 1, as the system would.
        Robolectric.buildService(FeedbackService.class, submit).create().startCommand(0, 1);
        String data = Me.await("feedback data", 10000, () -> {
            for (String f : Me.misc().feedback()) {
                // The feedback data is told apart from other entries by its leading "{", since it
                // is a JSON object.
                if (f.startsWith("{")) {
                    return f;
                }
            }
            return null;
        });
        JSONObject json = new JSONObject(data);
        assertEquals(data, "no sound", json.getString("content"));
        assertTrue(data, json.getString("logFile").matches("http://127.0.0.1:\\d+/files/\\S+"));
        assertEquals("com.mi.vtalk", json.getString("packageName"));
    }

    /** A released headset button reaches the call's audio observers (message 202); a press does not. */
    @Test
    public void headsetButtonReleaseReachesAudioObservers() throws Exception {
        // an install-time permission of the manifest, which Robolectric does not grant by itself
        shadowOf(VTalkApplication.getInstance()).grantPermissions(android.Manifest.permission.BLUETOOTH);
        // Only each message's what is kept, so the list's toString can be compared as text, e.g.
        // "[202]".
        final List<Integer> got = new ArrayList<>();
        HeadsetEventManager headset = new HeadsetEventManager();
        // A Handler bound to the main looper handles its messages only when that looper runs.
        headset.addObserver(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                got.add(msg.what);
            }
        });
        VTalkApplication app = VTalkApplication.getInstance();
        // ACTION_DOWN of KEYCODE_HEADSETHOOK is a press, which must produce no message.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        AppHost.idle(100);
        assertEquals("[]", got.toString());
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        AppHost.idle(100);
        // The release must produce exactly one message, and its what must be 202.
        assertEquals("[202]", got.toString());
        headset.destroy();
    }
}
