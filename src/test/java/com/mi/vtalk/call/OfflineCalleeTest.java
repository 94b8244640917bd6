/*
 * Calls an account that exists on the server but has no connected client. About 4 s in, the app
 * shows the server's offline result and the recall panel. A tap on that panel returns the app to
 * idle.
 */
package com.mi.vtalk.call;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.activity.SingleCallActivity;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.MakeCallController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accounts;

import static org.junit.Assert.assertTrue;

/** A call to a callee who is offline: the call ends on the recall panel, closed by the user. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCalleeTest extends WithServer {

    @Test
    public void offlineCalleeGetsTheRecallPanelAndCloses() throws Exception {
        CallHost.signIn("13800000101");
        // The account is only created on the server and no Peer connects for it, which is what
        // makes the callee offline.
        Accounts.Account away = AppHost.server().accounts().getOrCreate("13800000102");
        MakeCallController.callToUser(UserCache.getInstance().getUserByVoipIdAndNew(away.vuid, away.phone), false, SignIn.sLogin);
        SingleCallActivity call = CallHost.awaitStarted(SingleCallActivity.class);
        // the app shows the server's 4001 after 4 s
        AppHost.idle(4500);
        CallHost.awaitState(CallState.OFFLINE);
        assertTrue(AppHost.visibleTexts(call.getWindow().getDecorView()).contains(call.getString(R.string.call_float_recall_btn)));
        // No peer connection exists, so no cancel is awaited here; only the return to idle is
        // checked.
        CallHost.tap(call, 135);
        CallHost.awaitState(CallState.IDLE);
    }
}
