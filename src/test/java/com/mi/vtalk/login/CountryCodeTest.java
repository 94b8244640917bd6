/*
 * Checks that choosing a country in the selector sets the phone screen's prefix, digit limit and
 * formatting, and the number the server receives. The selector's result is delivered back to the
 * login screen by hand. The row to click is found by its index in the list VTPhoneNumUtils
 * returns, so the selector's rows must follow that list's order.
 */
package com.mi.vtalk.login;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.activity.CountryCodeSelectorActivity;
import com.mi.vtalk.business.activity.LoginActivity;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The country picked in CountryCodeSelectorActivity rules the phone screen and the number sent.
 * A class of its own: GetVoipTicketFragment keeps the picked country's lengths in a static.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryCodeTest extends WithServer {

    @Test
    public void chosenCountryCodeReachesTheServer() throws Exception {
        SignIn.runStartedServices();
        LoginActivity login = AppHost.launch(LoginActivity.class, null);
        login.findViewById(R.id.country_code).performClick();
        Intent pick = shadowOf(login).getNextStartedActivity();
        CountryCodeSelectorActivity selector = AppHost.launch(CountryCodeSelectorActivity.class, pick);
        ListView list = (ListView) selector.findViewById(R.id.country_code_list);
        List<VTPhoneNumUtils.CountryPhoneNumData> countries = VTPhoneNumUtils.getCountryPhoneNumDataList();
        // The scan does not stop at a match, so if "44" appears more than once the last index
        // wins.
        int uk = -1;
        for (int i = 0; i < countries.size(); i++) {
            if ("44".equals(countries.get(i).countryCode)) {
                uk = i;
            }
        }
        list.performItemClick(null, uk, uk);
        assertTrue(selector.isFinishing());
        // The selector's result code and intent are handed to the login screen, as the platform
        // would do, so the login screen applies the choice.
        shadowOf(login).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

        assertEquals("+44", ((TextView) login.findViewById(R.id.country_code)).getText().toString());
        EditText number = (EditText) login.findViewById(R.id.input_phone_number);
        TextView next = (TextView) login.findViewById(R.id.get_ticket_btn);
        // Nine digits is one short of this country's length, so the button stays off.
        number.setText("791112222");
        assertFalse(next.isEnabled());
        // the UK's numbers have 10 digits: no more can be typed, and no +86 grouping
        number.setText("79111222334");
        assertEquals("7911122233", number.getText().toString());
        assertTrue(next.isEnabled());
        next.performClick();
        SignIn.await(login, R.id.verify_code_input, "code screen");
        // The server received the number with the +44 prefix and all ten digits, and the code
        // screen shows it with a space after the prefix.
        assertNotNull(SignIn.lastCode("+447911122233"));
        assertTrue(AppHost.visibleTexts(login.getWindow().getDecorView()).contains("+44 7911122233"));
    }
}
