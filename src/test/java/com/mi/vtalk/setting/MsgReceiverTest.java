/*
 * A Robolectric test that sends the app MiLink's message, token-request, token-expired and
 * invalid-packet broadcasts in turn and checks what each one causes. The first two are judged by
 * the PacketProcessService start they leave behind, which startedPacketProcess finds among all
 * recorded service starts. The log upload is then judged by a feedback entry, and the token
 * renewal by a changed token. Every step uses the same main activity, and the expired-token step
 * compares against the token read just before its broadcast.
 */
package com.mi.vtalk.setting;

import android.app.AlertDialog;
import android.content.Intent;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.ipc.MiLinkClient;
import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.service.PacketProcessService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.channels.FileChannel;
import java.util.ArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MsgReceiverTest extends WithServer {

    /**
     * The MiLink service's broadcasts: packets go through PacketProcessService to their handlers (here a
     * log request), a token request starts it with none, an expired token is renewed, an invalid packet
     * asks the user to update.
     */
    @Test
    public void milinkBroadcastsReachTheApp() throws Exception {
        Me.file(Me.LOG_DIR, "broadcast.log", "via broadcast\n".getBytes());
        MiVTalkMainActivity main = Me.signedIn("13800000101");
        SignIn.runStartedServices();

        PacketData packet = new PacketData();
        // A push packet with command milink.push.uploadlog and no data, so the command alone has
        // to lead to the log upload.
        packet.setCommand("milink.push.uploadlog");
        packet.setIsPushPacket(true);
        ArrayList<PacketData> packets = new ArrayList<>();
        packets.add(packet);
        FileChannel turn = Me.logTurn();
        main.sendBroadcast(new Intent("com.mi.milink.ACTION_MSG").setPackage(main.getPackageName())
                .putParcelableArrayListExtra("extra_msg_ary", packets));
        AppHost.idle(100);
        Intent started = startedPacketProcess();
        // getBooleanExtra defaults to false, so a start without force_init also fails here.
        assertTrue(started.getBooleanExtra("force_init", false));
        SignIn.runStartedServices();
        Me.await("log report", 10000, () -> {
            for (String f : Me.misc().feedback()) {
                // An entry counts only if it names this account's vuid and ends in .zip, e.g.
                // "from 42: logs.zip"; the lambda gives null while no entry matches.
                if (f.startsWith("from " + Me.sAccount.vuid + ": ") && f.endsWith(".zip")) {
                    return f;
                }
            }
            return null;
        });
        turn.close();

        main.sendBroadcast(new Intent("com.mi.milink.ACTION_GET_ST").setPackage(main.getPackageName()));
        AppHost.idle(100);
        started = startedPacketProcess();
        // A token request carries no packets, so the service start it causes must have no
        // extra_msg_ary.
        assertFalse(started.hasExtra("extra_msg_ary"));
        SignIn.runStartedServices();

        // an expired service token is renewed with the pass token, and MiLink logs in with the new one
        String expired = VTAccountManager.getInstance().getServiceToken();
        // expired was read before this broadcast, so the check below can tell a renewed token from
        // the old one.
        main.sendBroadcast(new Intent("com.mi.milink.ACTION_ST_EXPIRED").setPackage(main.getPackageName()));
        Me.await("renewed login", 10000, () -> {
            String token = VTAccountManager.getInstance().getServiceToken();
            return token != null && !token.isEmpty() && !token.equals(expired) && MiLinkClient.isMiLinkLogined();
        });
        assertTrue(VTAccountManager.getInstance().hasActivated());

        main.sendBroadcast(new Intent("com.mi.milink.ACTION_INVALID_PACKET").setPackage(main.getPackageName()));
        // The lambda gives Robolectric's latest AlertDialog, or null while none exists.
        AlertDialog d = Me.await("update prompt", 5000, () -> ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(d.isShowing());
        assertTrue(AppHost.visibleTexts(d.getWindow().getDecorView())
                .contains(main.getString(R.string.invalid_packet_update_content)));
    }

    /** The PacketProcessService start since services last ran; others, such as a contacts upload, may start meanwhile. */
    private static Intent startedPacketProcess() {
        // Other services can be started too and may come first in the list, so the loop picks the
        // first start whose component class is PacketProcessService.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (PacketProcessService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        // Throwing here, instead of returning null, fails the test at this point with a named
        // cause.
        throw new AssertionError("PacketProcessService not started");
    }
}
