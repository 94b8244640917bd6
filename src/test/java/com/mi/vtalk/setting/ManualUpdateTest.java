package com.mi.vtalk.setting;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.business.MiVTalkMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.file.Files;

import standin.HttpRedirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ManualUpdateTest extends WithServer {

    /**
     * "Check for updates" says when the server can't be reached and when the version is the latest;
     * once a new one is out it downloads and installs it.
     */
    @Test
    public void checkSaysLatestThenInstallsNewVersion() throws Exception {
        MiVTalkMainActivity main = Me.signedIn("13800000051");
        String host = System.getProperty(HttpRedirect.PROPERTY);
        ServerSocket closed = new ServerSocket(0);
        System.setProperty(HttpRedirect.PROPERTY, "127.0.0.1:" + closed.getLocalPort());
        closed.close();
        try {
            Me.openRow(main, R.id.update);
            String failed = main.getString(R.string.version_check_failed);
            Me.await("failure toast", 10000, () -> failed.equals(Me.lastToast()));
        } finally {
            System.setProperty(HttpRedirect.PROPERTY, host);
        }
        Me.openRow(main, R.id.update);
        String latest = main.getString(R.string.version_is_latest);
        Me.await("latest toast", 10000, () -> latest.equals(Me.lastToast()));

        byte[] apk = Updates.publish(2, "0a0b");
        Me.openRow(main, R.id.update);
        TextView size = Updates.accept().findViewById(R.id.size);
        assertEquals(main.getString(R.string.update_size, String.valueOf(apk.length)), size.getText().toString());
        Intent install = Me.await("install", 10000, Updates::install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(Updates.downloaded(2)), install.getData());
        assertArrayEquals(apk, Files.readAllBytes(Updates.downloaded(2).toPath()));
    }
}
