/*
 * Checks each LocationPlug action through the page's bridge by comparing the raw reply strings.
 * Each test launches a fresh MainActivity through Page.launch, which resets Configs. Each new Page
 * numbers its callbacks from 1, so the id in a reply counts the calls made on that Page. The
 * leading number of a reply is the length of the rest; for example, "S11 LocationPlug1 s1|0" has
 * 22 characters.
 */
package ro.dordebex.turtaxi;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocationPlugTest {

    /**
     * Idles the main looper so the listener has stored the fix before the next exec reads it.
     */
    private static void report(Location location) {
        Page.device().simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checklocRepliesGpsAndNetworkFlags() throws Exception {
        Page page = new Page(Page.launch(true, false).get());
        // With GPS on and network off, the reply is 1|0.
        assertEquals("22 S11 LocationPlug1 s1|0", page.exec("checkloc"));
    }

    @Test
    public void lastlocRepliesTheCachedFixOfTheLaterProvider() throws Exception {
        Page page = new Page(Page.launch(true, true).get());
        Page.device().setLastKnownLocation(GPS_PROVIDER, Page.fix(GPS_PROVIDER, "44.43,26.1,12"));
        Page.device().setLastKnownLocation(NETWORK_PROVIDER, Page.fix(NETWORK_PROVIDER, "45.5,27.25,40"));
        // Both Configs permission flags are still false from Page.launch, so the cached fixes are
        // not read and zeros come back.
        assertEquals("30 S11 LocationPlug1 s0.0|0.0|0.0", page.exec("lastloc"));

        // getProviders(true) lists gps, passive, network here: network is tried first
        Configs.permisiuneWifi = true;
        assertEquals("34 S11 LocationPlug2 s45.5|27.25|40.0", page.exec("lastloc"));
    }

    @Test
    public void initListenerStoresEachFixForNativgps() throws Exception {
        Page page = new Page(Page.launch(true, true).get());
        // Without granted permissions, initListener sends no reply and registers no listener.
        assertNull(page.exec("initListener"));
        assertTrue(Page.device().getLocationUpdateListeners().isEmpty());

        page = new Page(Page.launch(true, true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION).get());
        assertEquals("30 S11 LocationPlug1 s0.0|0.0|0.0", page.exec("nativgps"));
        assertEquals("21 S11 LocationPlug2 sok", page.exec("initListener"));
        report(Page.fix(NETWORK_PROVIDER, "45.5,27.25,40"));
        report(Page.fix(GPS_PROVIDER, "44.43,26.1,12"));
        // The fix reported last is the one returned, so the GPS values replace the network ones.
        assertEquals("34 S11 LocationPlug3 s44.43|26.1|12.0", page.exec("nativgps"));

        page = new Page(Page.launch(false, true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION).get());
        assertEquals("21 S11 LocationPlug1 sok", page.exec("initListener"));
        report(Page.fix(NETWORK_PROVIDER, "45.5,27.25,40"));
        // With GPS switched off, nativgps returns the network fix.
        assertEquals("34 S11 LocationPlug2 s45.5|27.25|40.0", page.exec("nativgps"));
    }

    @Test
    public void removeListenerAndClosingTheAppStopTheUpdates() throws Exception {
        ActivityController<MainActivity> app = Page.launch(true, true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Page page = new Page(app.get());
        // removeListener replies ok even when no listener is registered.
        assertEquals("21 S11 LocationPlug1 sok", page.exec("removeListener"));
        page.exec("initListener");
        page.exec("initListener");
        // One removeListener after two initListener calls is enough, because the fix reported next
        // leaves nativgps at zeros. The id 4 counts the calls made on this Page.
        assertEquals("21 S11 LocationPlug4 sok", page.exec("removeListener"));
        report(Page.fix(GPS_PROVIDER, "44.43,26.1,12"));
        assertEquals("30 S11 LocationPlug5 s0.0|0.0|0.0", page.exec("nativgps"));

        page.exec("initListener");
        // Destroying the activity while a listener is still active leaves the device with no
        // listener.
        app.pause().stop().destroy();
        assertTrue(Page.device().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void anUnknownActionGetsCordovasInvalidActionResult() throws Exception {
        Page page = new Page(Page.launch(true, true).get());
        // The failure reply F07 carries Cordova's "Invalid action" message.
        assertEquals("33 F07 LocationPlug1 sInvalid action", page.exec("locate"));
    }
}
