package com.mi.vtalk.setting;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.activity.PhotoPickerActivity;
import com.mi.vtalk.business.fragment.FeedBackInputFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends WithServer {

    /** Text, pictures (five at most) and the logs reach the server; a draft is kept on back. */
    @Test
    public void feedbackWithPictureAndLogsReachesServer() throws Exception {
        Me.file(Me.LOG_DIR, "feedback.log", "call dropped\n".getBytes());
        File picture = Me.file(new File(Me.storage(), "DCIM"), "shot.jpg", Me.jpeg());
        MiVTalkMainActivity main = Me.signedIn("13800000031");

        Fragment form = Me.openRow(main, R.id.feedback);
        assertTrue(String.valueOf(form), form instanceof FeedBackInputFragment);
        EditText input = (EditText) form.getView().findViewById(R.id.input_feedback);
        TextView send = (TextView) form.getView().findViewById(R.id.send_feedback);
        CheckedTextView logs = (CheckedTextView) form.getView().findViewById(R.id.upload_log);
        // nothing to send without text, pictures or logs
        logs.performClick();
        assertFalse(send.isEnabled());
        input.setText("calls drop");
        assertTrue(send.isEnabled());
        assertEquals("10/200", ((TextView) form.getView().findViewById(R.id.count)).getText().toString());
        // back keeps the draft
        form.getView().findViewById(R.id.back_arrow).performClick();
        AppHost.idle(600);
        form = Me.openRow(main, R.id.feedback);
        input = (EditText) form.getView().findViewById(R.id.input_feedback);
        assertEquals("calls drop", input.getText().toString());

        // the add cell opens the picker; its answer fills the strip
        ViewGroup strip = (ViewGroup) form.getView().findViewById(R.id.select_image);
        strip.getChildAt(strip.getChildCount() - 1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(5, pick.intent.getIntExtra("max_selected_count", 0));
        String p = picture.getAbsolutePath();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                "selected_photo", new ArrayList<>(Arrays.asList(p))));
        AppHost.idle(200);
        assertEquals(2, strip.getChildCount());
        // five pictures at most: with five the add cell is gone
        strip.getChildAt(1).performClick();
        pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Arrays.asList(p), pick.intent.getStringArrayListExtra("selected_photo"));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                "selected_photo", new ArrayList<>(Arrays.asList(p, p, p, p, p))));
        AppHost.idle(200);
        assertEquals(5, strip.getChildCount());
        assertFalse(strip.getChildAt(4) instanceof TextView);

        FileChannel turn = Me.logTurn();
        form.getView().findViewById(R.id.send_feedback).performClick();
        AppHost.idle(600);
        String got = Me.await("feedback", 10000, () -> Me.misc().feedback().isEmpty() ? null : Me.misc().feedback().get(0));
        turn.close();
        assertTrue(got, got.matches("from " + Me.sAccount.vuid + ": calls drop images http://127.0.0.1:\\d+/files/\\S+"
                + " log http://127.0.0.1:\\d+/files/\\S+\\.zip"));
        assertEquals("", com.mi.vtalk.business.manager.FeedbackManager.getInstance().getPrefFeedbackContent());
    }
}
