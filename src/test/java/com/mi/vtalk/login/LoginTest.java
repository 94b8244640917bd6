/*
 * Runs LoginActivity's phone and code screens against the in-process server: a full sign-in
 * through the avatar step, a wrong code, an exhausted SMS quota, number length and formatting, the
 * first-run guide, and the resend countdown. SignIn helpers reach the code screen or a signed-in
 * state. dialogText and awaitActivated wait, with bounds, on asynchronous server replies. SMS
 * quota counts read straight from the server show how many codes were sent.
 */
package com.mi.vtalk.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.activity.CountryCodeSelectorActivity;
import com.mi.vtalk.business.activity.LoginActivity;
import com.mi.vtalk.business.activity.SetAvatarActivity;
import com.mi.vtalk.business.database.VoipAccountDao;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone number and SMS code: LoginActivity's phone and code screens against the server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends WithServer {

    /** The text of the dialog shown last, waiting (bounded) for one to show. */
    static String dialogText() throws InterruptedException {
        // Waits up to 5 seconds of wall time for the latest dialog to exist and be showing, then
        // returns its visible text. A dialog that was already dismissed keeps the loop waiting.
        long end = System.currentTimeMillis() + 5000;
        Dialog d;
        while ((d = ShadowDialog.getLatestDialog()) == null || !d.isShowing()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no dialog");
            }
            AppHost.idle(100);
            Thread.sleep(20);
        }
        return AppHost.visibleTexts(d.getWindow().getDecorView());
    }

    @Test
    public void phoneAndCodeSignInGoesThroughAvatarStepToMainScreen() throws Exception {
        Accounts.Account me = SignIn.as("13800000001");
        // A fresh sign-in stores the server's vuid, the default +86 prefix, and the new-user flag.
        assertEquals(me.vuid, VTAccountManager.getInstance().getVoipIdAsLong());
        assertEquals("+86", VTAccountManager.getInstance().getCountryCode());
        assertTrue(VTAccountManager.getInstance().isNewUser());
        // the account is stored: a restart finds it
        assertEquals(me.vuid, VoipAccountDao.getInstance().getAllVoipAccounts().get(0).getVoipId());

        LoginActivity login = SignIn.sLogin;
        // A new user is sent to the avatar screen first; skipping it returns a result with no
        // data, which must be passed back by hand for login to continue.
        Intent avatar = shadowOf(login).getNextStartedActivity();
        assertEquals(SetAvatarActivity.class.getName(), avatar.getComponent().getClassName());
        SetAvatarActivity set = AppHost.launch(SetAvatarActivity.class, avatar);
        set.findViewById(R.id.btn_skip).performClick();
        assertTrue(set.isFinishing());
        shadowOf(login).receiveResult(avatar, shadowOf(set).getResultCode(), null);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MiVTalkMainActivity.class.getName(), main.getComponent().getClassName());
        // Login then starts the main screen, marked as opened from login, and finishes itself.
        assertTrue(main.getBooleanExtra("open_from_login", false));
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongCodeKeepsTheCodeScreenAndSameUserIsNotNew() throws Exception {
        LoginActivity login = SignIn.codeScreen("13800000002");
        String code = SignIn.lastCode("13800000002");
        EditText input = (EditText) login.findViewById(R.id.verify_code_input);
        // Choosing between two fixed values guarantees a mismatch with the sent code; for example,
        // a sent code of 000000 makes the input 111111.
        input.setText(code.equals("000000") ? "111111" : "000000");
        assertTrue(dialogText().contains("wrong verify code"));
        assertTrue(input.isEnabled());
        // A wrong code must not create the account on the server.
        assertNull(AppHost.server().accounts().byPhone("13800000002"));

        // the code that was sent still works after a wrong one
        input.setText(code);
        // Once the right code is accepted, the account appears on the server, and awaitActivated
        // waits for the client's voip id to match it.
        Accounts.Account me = awaitActivated("13800000002");
        assertTrue(VTAccountManager.getInstance().isNewUser());
        // signing in again as the same user keeps the local data
        SignIn.as("13800000002");
        assertEquals(me.vuid, VTAccountManager.getInstance().getVoipIdAsLong());
        // The second sign-in keeps the same vuid and is no longer treated as a new user.
        assertFalse(VTAccountManager.getInstance().isNewUser());
    }

    @Test
    public void tooManyCodeRequestsShowTheLocalMessage() throws Exception {
        String phone = "13800000003";
        // Spends the number's whole SMS quota directly on the server, so the app's first request
        // is already over the limit.
        while (AppHost.server().accounts().smsQuota(phone) > 0) {
            AppHost.server().accounts().sendCode(phone);
        }
        SignIn.runStartedServices();
        LoginActivity login = AppHost.launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.input_phone_number)).setText(phone);
        TextView next = (TextView) login.findViewById(R.id.get_ticket_btn);
        // +86 numbers are shown grouped 3-4-4 with spaces.
        assertEquals("138 0000 0003", ((EditText) login.findViewById(R.id.input_phone_number)).getText().toString());
        next.performClick();
        assertTrue(dialogText().contains(login.getString(R.string.fetch_ticket_frequently)));
        // The code screen never appears, and the button stays usable for another try.
        assertNull(login.findViewById(R.id.verify_code_input));
        assertTrue(next.isEnabled());
    }

    @Test
    public void phoneScreenOnlyAcceptsFullNumbers() throws Exception {
        LoginActivity login = AppHost.launch(LoginActivity.class, null);
        EditText number = (EditText) login.findViewById(R.id.input_phone_number);
        TextView next = (TextView) login.findViewById(R.id.get_ticket_btn);
        // Seven digits is not a full number, so the button stays off.
        number.setText("1380000");
        assertFalse(next.isEnabled());
        number.setText("138000000041234");
        // +86: formatted as "XXX XXXX XXXX" and cut to 13 characters
        assertEquals("138 0000 0004", number.getText().toString());
        assertTrue(next.isEnabled());
        // An 11-digit number starting with 2 passes the length check but is refused with a
        // message; the quota staying at 10 shows no code was sent.
        number.setText("23800000004");
        next.performClick();
        assertTrue(dialogText().contains(login.getString(2131296771)));
        assertEquals(10, AppHost.server().accounts().smsQuota("23800000004"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void firstRunGuideLeadsToThePhoneScreenOnce() throws Exception {
        LoginActivity login = AppHost.launch(LoginActivity.class, null);
        ViewPager pages = (ViewPager) login.findViewById(R.id.beginnger_guide_viewpager);
        // The guide has 5 pages; jumping to index 4, the last, exposes its complete button.
        assertEquals(5, pages.getAdapter().getCount());
        assertNull(login.findViewById(R.id.input_phone_number));
        pages.setCurrentItem(4, false);
        AppHost.idle(100);
        login.findViewById(R.id.beginner_guide_complete_btn).performClick();
        SignIn.await(login, R.id.input_phone_number, "phone screen");

        // seen once: the next start goes straight to the phone screen
        LoginActivity again = AppHost.launch(LoginActivity.class, null);
        assertNull(again.findViewById(R.id.beginnger_guide_viewpager));
        assertNotNull(again.findViewById(R.id.input_phone_number));

        // after an upgrade from an older version: the one-page guide
        RuntimeEnvironment.getApplication().getSharedPreferences("voip_upgrade", 0).edit()
                .putInt("current_version", 1).commit();
        LoginActivity upgraded = AppHost.launch(LoginActivity.class, null);
        pages = (ViewPager) upgraded.findViewById(R.id.beginnger_guide_viewpager);
        // With the stored version set to 1, the guide shows a single page instead of five.
        assertEquals(1, pages.getAdapter().getCount());
    }

    @Test
    public void resendAfterTheCountdownSendsANewCode() throws Exception {
        String phone = "13800000005";
        LoginActivity login = SignIn.codeScreen(phone);
        String first = SignIn.lastCode(phone);
        View resend = SignIn.codeFragment(login).getView().findViewById(R.id.resend_ticket_button);
        assertFalse(resend.isShown());
        // 31 seconds of looper time outlast the countdown, after which the resend button shows.
        AppHost.idle(31000);
        assertTrue(resend.isShown());
        resend.performClick();
        long end = System.currentTimeMillis() + 5000;
        // Waits until a different code has arrived and the resend button has hidden again; either
        // one alone is not enough.
        while (first.equals(SignIn.lastCode(phone)) || resend.isShown()) {
            assertTrue("no new code", System.currentTimeMillis() < end);
            AppHost.idle(100);
            Thread.sleep(20);
        }
        // Two codes sent from a quota of 10 leave 8.
        assertEquals(8, AppHost.server().accounts().smsQuota(phone));
        // the countdown runs again
        assertTrue(SignIn.codeFragment(login).getView().findViewById(R.id.verify_timer).isShown());
    }

    /**
     * Waits up to 5 seconds for the server to hold an account for the number and for the client's
     * voip id to equal its vuid, then returns that account.
     */
    private static Accounts.Account awaitActivated(String phone) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        Accounts.Account me;
        while ((me = AppHost.server().accounts().byPhone(phone)) == null
                || VTAccountManager.getInstance().getVoipIdAsLong() != me.vuid) {
            assertTrue("not activated", System.currentTimeMillis() < end);
            AppHost.idle(100);
            Thread.sleep(20);
        }
        return me;
    }

    private static void assertNull(Object o) {
        org.junit.Assert.assertNull(o);
    }
}
