package com.mi.vtalk.setting;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.mi.milink.sdk.client.ipc.MiLinkClient;
import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.R;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.fragment.ConnectionModeSettingFragment;
import com.mi.vtalk.business.utils.FragmentNaviUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectionModeTest extends WithServer {

    /**
     * The manual mode connects to the "ip:port" typed in (here the server's loopback port, while the
     * configured address leads nowhere); a malformed address is refused.
     */
    @Test
    public void manualAddressIsUsedAndMalformedOnesRefused() throws Exception {
        MiVTalkMainActivity main = Me.signedIn("13800000071");
        // only the manual channel's builds show the row
        main.changeCurrentTab(2);
        AppHost.idle(600);
        assertEquals(View.GONE, main.findViewById(R.id.connection_mode).getVisibility());
        Fragment f = FragmentNaviUtils.addFragment(main, R.id.main_fragment_container,
                ConnectionModeSettingFragment.class, null, true, true, true);
        AppHost.idle(600);
        View v = f.getView();
        assertEquals(View.GONE, v.findViewById(R.id.edit_ip_area).getVisibility());

        ServerSocket closed = new ServerSocket(0);
        String nowhere = "127.0.0.1:" + closed.getLocalPort();
        closed.close();
        String configured = System.getProperty(MiLinkClient.ADDRESS_PROPERTY);
        System.setProperty(MiLinkClient.ADDRESS_PROPERTY, nowhere);
        try {
            ((CompoundButton) v.findViewById(R.id.cbEnableManual)).setChecked(true);
            assertEquals(View.VISIBLE, v.findViewById(R.id.edit_ip_area).getVisibility());
            // no address given yet: the configured one is dialled and leads nowhere
            Me.await("link down", 5000, () -> !MiLinkClient.isMiLinkLogined());

            EditText ip = (EditText) v.findViewById(R.id.edit_ip);
            String invalid = main.getString(R.string.invaild_custom_ip_port);
            for (String bad : new String[] {"127.0.0.1", "127.0.0.1:port", "300.0.0.1:80", "127.0.0.1:80:1"}) {
                ip.setText(bad);
                v.findViewById(R.id.edit_ip_ok_btn).performClick();
                AppHost.idle(100);
                assertEquals(bad, invalid, Me.lastToast());
                assertTrue(Me.top(main) == f);
            }

            String server = "127.0.0.1:" + AppHost.server().getMilinkPort();
            ip.setText(server);
            v.findViewById(R.id.edit_ip_ok_btn).performClick();
            AppHost.idle(100);
            assertEquals(main.getString(R.string.use_custom_ip_port, server), Me.lastToast());
            Me.await("logged in at " + server, 10000, MiLinkClient::isMiLinkLogined);
        } finally {
            System.setProperty(MiLinkClient.ADDRESS_PROPERTY, configured);
        }
    }
}
