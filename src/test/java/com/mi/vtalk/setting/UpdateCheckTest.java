/*
 * A Robolectric test that publishes version 3, signed as "0c0d" while the app is signed as "0a0b",
 * then sends the check-update broadcast and accepts the upgrade dialog. It expects the
 * download_failure toast, no install intent and no downloaded file left behind. Updates does the
 * setup and the checks; publish runs before the broadcast, so version 3 is already there when the
 * app checks.
 */
package com.mi.vtalk.setting;

import android.content.Intent;

import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.business.MiVTalkMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends WithServer {

    /** MiLink's "check for update" broadcast offers the new version; a package signed by someone else is not installed. */
    @Test
    public void checkUpdateBroadcastOffersUpdateAndRefusesForeignPackage() throws Exception {
        MiVTalkMainActivity main = Me.signedIn("13800000061");
        Updates.publish(3, "0c0d");
        main.sendBroadcast(new Intent("com.mi.milink.ACTION_CHECK_UPDATE").setPackage(main.getPackageName()));
        Updates.accept();
        String failed = main.getString(R.string.download_failure);
        Me.await("refusal", 10000, () -> failed.equals(Me.lastToast()));
        assertNull(Updates.install());
        assertFalse(Updates.downloaded(3).exists());
    }
}
