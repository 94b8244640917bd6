package com.mi.vtalk.setting;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.fragment.SettingFragment;
import com.mi.vtalk.business.manager.FeedbackManager;
import com.mi.vtalk.business.view.VoipTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends WithServer {

    /** The three tabs, and on Wi-Fi the update check (here a forced update) and the upload of the logs an engine crash left. */
    @Test
    public void signedInUserGetsTabsAndBackgroundWorkOnWifi() throws Exception {
        Me.misc().publishVersion(2, Me.files().put(new byte[] {1, 2, 3}, "application/octet-stream"), "fixes", true);
        Me.file(Me.LOG_DIR, "main-screen.log", "engine crashed\n".getBytes());
        Me.sAccount = com.mi.vtalk.SignIn.as("13800000011");
        Me.wifi(true);
        FeedbackManager.getInstance().setIsGalileoNeedUpload(true);
        FileChannel turn = Me.logTurn();
        MiVTalkMainActivity main = Me.launch();

        VoipTabHost tabs = main.getTabHost();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
            titles.add(AppHost.visibleTexts(tabs.getTabWidget().getChildAt(i)).trim());
        }
        assertEquals("[Calls, Contacts, Me]", titles.toString());
        // a new user starts on the contacts tab
        assertEquals(1, tabs.getCurrentTab());
        assertEquals(View.VISIBLE, tabs.getFloatingActionBtn().getVisibility());
        tabs.getTabWidget().getChildAt(2).performClick();
        AppHost.idle(500);
        assertTrue(tabs.getCurrentFragment() instanceof SettingFragment);
        assertEquals(View.GONE, tabs.getFloatingActionBtn().getVisibility());

        // a forced update can't be put off, and is offered again whenever the screen comes back
        AlertDialog update = Me.await("update dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(AppHost.visibleTexts(update.getWindow().getDecorView()).contains("2"));
        assertFalse(shadowOf(update).isCancelable());
        assertEquals(View.GONE, update.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        Me.sMain.pause().resume();
        Me.await("update offered again", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != update);
        String feedback = Me.await("log upload", 10000, () -> Me.misc().feedback().isEmpty() ? null : Me.misc().feedback().get(0));
        assertTrue(feedback, feedback.matches("from " + Me.sAccount.vuid + ": .* log http://127.0.0.1:\\d+/files/\\S+\\.zip"));
        turn.close();
        assertFalse(FeedbackManager.getInstance().getIsGalileoNeedUpload());
    }
}
