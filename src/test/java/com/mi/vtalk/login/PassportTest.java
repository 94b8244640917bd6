package com.mi.vtalk.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.activity.SignInActivity;
import com.mi.vtalk.business.manager.VTAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A number that has a sign-in (passport) account signs on with
 * its password in SignInActivity and gets the number's VoIP account. Nothing in the app starts
 * these screens (SystemSignOnActivity, their entry, is started by no one): the test opens
 * SignInActivity as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class PassportTest extends WithServer {

    private static Dialog dialogShowing(int id) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && (id == 0 || d.findViewById(id) != null)) {
                    return d;
                }
            }
            assertTrue("no dialog", System.currentTimeMillis() < end);
            AppHost.idle(100);
            Thread.sleep(20);
        }
    }

    @Test
    public void registeredNumberSignsOnWithPasswordAndGetsItsVoipAccount() throws Exception {
        Accounts.MiUser user = AppHost.server().accounts().createMiUser("13600000001", "secret");
        SignIn.runStartedServices();
        SignInActivity screen = AppHost.launch(SignInActivity.class, null);
        ((EditText) screen.findViewById(R.id.cell_phone_number)).setText("13600000001");
        screen.findViewById(R.id.get_verify_code_button).performClick();

        // the number has a sign-in account: no code is sent, the password is asked for
        AlertDialog password = (AlertDialog) dialogShowing(R.id.password_dialog_password_input);
        ((EditText) password.findViewById(R.id.password_dialog_password_input)).setText("wrong");
        password.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        long end = System.currentTimeMillis() + 5000;
        AlertDialog failed;
        while ((failed = (AlertDialog) ShadowDialog.getLatestDialog()) == password) {
            assertTrue(System.currentTimeMillis() < end);
            AppHost.idle(100);
            Thread.sleep(20);
        }
        assertTrue(AppHost.visibleTexts(failed.getWindow().getDecorView()).contains(screen.getString(2131296975)));
        assertFalse(VTAccountManager.getInstance().hasActivated());

        screen.findViewById(R.id.get_verify_code_button).performClick();
        password = (AlertDialog) dialogShowing(R.id.password_dialog_password_input);
        ((EditText) password.findViewById(R.id.password_dialog_password_input)).setText("secret");
        password.getButton(Dialog.BUTTON_POSITIVE).performClick();

        // its own number needs no code: the VoIP account is made and bound to the user at once
        end = System.currentTimeMillis() + 5000;
        Intent main;
        while ((main = shadowOf(screen).getNextStartedActivity()) == null
                || !MiVTalkMainActivity.class.getName().equals(main.getComponent().getClassName())) {
            assertTrue("no main screen", System.currentTimeMillis() < end);
            AppHost.idle(100);
            Thread.sleep(20);
        }
        Accounts.Account account = AppHost.server().accounts().byPhone("13600000001");
        assertNotNull(account);
        assertEquals(user.userId, account.miId);
        assertEquals(account.vuid, VTAccountManager.getInstance().getVoipIdAsLong());
        assertEquals(user.userId, VTAccountManager.getInstance().getMiId());
        assertEquals(user.passToken, VTAccountManager.getInstance().getPassToken());
        assertTrue(VTAccountManager.getInstance().hasActivated());
        assertTrue(screen.isFinishing());
    }
}
