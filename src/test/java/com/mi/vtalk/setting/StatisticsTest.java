/*
 * A Robolectric test that parses each string Me.misc().statistics() gives as JSON and keeps the
 * first whose content holds the single key l1_app_active for this account's vuid. It then checks
 * that item's ac and times, and the report's chan_id.
 */
package com.mi.vtalk.setting;

import com.mi.vtalk.WithServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest extends WithServer {

    /** Once signed in, opening the main screen reports "app active" to the statistics server at once. */
    @Test
    public void mainScreenReportsAppActive() throws Exception {
        Me.signedIn("13800000091");
        JSONObject report = Me.await("app-active report", 10000, () -> {
            for (String s : Me.misc().statistics()) {
                JSONObject o = new JSONObject(s);
                JSONArray content = o.getJSONArray("content");
                // A report with more than one item does not match, and neither does one for
                // another vuid; the vuid is compared as a string.
                if (content.length() == 1 && content.getJSONObject(0).getString("key").equals("l1_app_active")
                        && o.getString("vuid").equals(String.valueOf(Me.sAccount.vuid))) {
                    return o;
                }
            }
            return null;
        });
        JSONObject item = report.getJSONArray("content").getJSONObject(0);
        assertEquals("ac_button_times", item.getString("ac"));
        assertEquals(1, item.getInt("times"));
        assertEquals("default", report.getString("chan_id"));
    }
}
