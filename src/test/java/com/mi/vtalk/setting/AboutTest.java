package com.mi.vtalk.setting;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.fragment.AboutAllFragment;
import com.mi.vtalk.business.fragment.AboutFragment;
import com.mi.vtalk.business.view.VoipTitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest extends WithServer {

    /** The version, the legal pages and the FAQ in the web view; only the website page can be shared. */
    @Test
    public void aboutOpensLegalPagesAndSharesTheWebsite() throws Exception {
        MiVTalkMainActivity main = Me.signedIn("13800000041");
        Fragment about = Me.openRow(main, R.id.about);
        assertTrue(String.valueOf(about), about instanceof AboutFragment);
        assertEquals("1.0", ((TextView) about.getView().findViewById(R.id.v6_app_version)).getText().toString());

        assertEquals("http://static.vendor.example/pages/duoliao/privacy_policy.html", open(main, about, R.id.privacy, false));
        assertEquals("http://static.vendor.example/pages/duoliao/user_agreement.html", open(main, about, R.id.policy, false));
        assertEquals("http://call.vendor.example/qa/index.html", open(main, about, R.id.FAQ, false));
        assertEquals("http://call.vendor.example/m/index.html", open(main, about, R.id.official_website, true));
        VoipTitleBar bar = (VoipTitleBar) Me.top(main).getView().findViewById(R.id.v6_title_bar);
        bar.getRightImageBtn().performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://call.vendor.example/m/index.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens a row of the about screen; the url its page loaded. The page closes again unless it is kept. */
    private static String open(MiVTalkMainActivity main, Fragment about, int row, boolean keep) throws Exception {
        Thread.sleep(550);
        about.getView().findViewById(row).performClick();
        AppHost.idle(600);
        Fragment page = Me.top(main);
        assertTrue(String.valueOf(page), page instanceof AboutAllFragment);
        View share = ((VoipTitleBar) page.getView().findViewById(R.id.v6_title_bar)).getRightImageBtn();
        assertEquals(keep, share.getVisibility() == View.VISIBLE);
        String url = shadowOf((WebView) page.getView().findViewById(R.id.about_web_view)).getLastLoadedUrl();
        if (!keep) {
            main.onBackPressed();
            AppHost.idle(600);
            assertTrue(Me.top(main) instanceof AboutFragment);
        }
        return url;
    }
}
