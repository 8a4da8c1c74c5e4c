/*
 * Checks that starting the main activity leaves it running with Recent, Contacts and Settings tabs
 * in that order. It also checks that the contacts list is shown, that RuntimeData holds the
 * carrier's user id, and that a WebrtcClient instance exists.
 */
package org.dalnetia.carrier.webrtc.demo.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.Menu;

import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.dalnetia.carrier.webrtc.WebrtcClient;
import org.dalnetia.carrier.webrtc.demo.apprtc.carrier.CarrierClient;
import org.dalnetia.carrier.webrtc.demo.apprtc.model.RuntimeData;
import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsThreeTabsAndContacts() throws Exception {
        startMain();
        assertFalse(main.isFinishing());
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertEquals("Recent", menu.getItem(0).getTitle());
        assertEquals("Contacts", menu.getItem(1).getTitle());
        assertEquals("Settings", menu.getItem(2).getTitle());
        // The nav host opens on the contacts destination, not on the first tab, Recent.
        assertEquals(R.id.navigation_contacts, Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertNotNull(main.findViewById(R.id.contact_list_view));
        assertEquals(CarrierClient.getInstance(main).getCarrier().getUserId(), RuntimeData.getInstance().getUserId());
        assertNotNull(WebrtcClient.getInstance());
    }
}
