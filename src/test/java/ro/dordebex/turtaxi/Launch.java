/*
 * Runs the app once under Robolectric and prints what a user would see at each stage instead of
 * asserting it. Permissions and provider states are set on the shadow application and shadow
 * LocationManager before launch, because MainActivity reads them as it starts. After launch, the
 * pending permission request is answered and the page's calls go through Page in order. The main
 * looper is then advanced three seconds so any prompt about location sources can be shown and
 * tapped.
 */
package ro.dordebex.turtaxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.WindowManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example: Robolectric launches MainActivity as Android does, the device and the user's
 * answers come from -Dgranted, -Danswer, -Dproviders, -Dlast, -Dfix, -Dtap and -Dbackground, and
 * the page's -Dcalls go through Cordova's bridge. Run: mvn -q test -Dtest=Launch [-Dname=value ...]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        List<String> granted = input("granted", "");
        List<String> providers = input("providers", "");
        for (String permission : granted) {
            // Every entry other than "fine" grants coarse location, so -Dgranted=fine,x grants
            // both permissions.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.equals("fine")
                    ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        ShadowLocationManager device = Page.device();
        for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            device.setProviderEnabled(provider, providers.contains(provider));
            // A cached fix is set only for providers that are also switched on, and each of them
            // gets the same "lat,lon,accuracy" value.
            if (providers.contains(provider) && System.getProperty("last") != null) {
                device.setLastKnownLocation(provider, Page.fix(provider, System.getProperty("last")));
            }
        }

        // Boolean.getBoolean is true only when the property reads "true", ignoring case; an absent
        // property means a normal foreground start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("cdvStartInBackground", Boolean.getBoolean("background"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Page reads the bridge secret from the WebView, so it needs the activity fully set up
        // first.
        Page page = new Page(activity);
        System.out.println("loaded: " + shadowOf(page.webView).getLastLoadedUrl());
        System.out.println("screen kept on: "
                + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
        System.out.println("moved to back: " + shadow.isTaskMovedToBack());

        // Only the latest request is answered, and the answer has one result entry, which fits a
        // request for a single permission.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null) {
            // Any answer other than "allow", including no answer, denies.
            boolean allow = System.getProperty("answer", "deny").equals("allow");
            System.out.println("asked: " + String.join(",", request.requestedPermissions) + " (" + request.requestCode + "), "
                    + (allow ? "allowed" : "denied"));
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }

        // An empty -Dcalls runs no call, because input returns an empty list for an empty value.
        for (String call : input("calls", "checkloc,lastloc,initListener,nativgps,removeListener")) {
            System.out.println(call + " -> " + page.exec(call));
            // Fixes are reported only after initListener, one for each listed provider. The looper
            // is then idled so the listener callbacks run before the next call reads them.
            if (call.equals("initListener") && System.getProperty("fix") != null) {
                for (String provider : providers) {
                    device.simulateLocation(Page.fix(provider, System.getProperty("fix")));
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        // Three seconds reaches the delay after which MainActivityTest expects the source prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        if (prompt != null) {
            System.out.println("prompt: " + shadowOf(prompt).getMessage());
            // Anything but "Da" taps the negative button.
            boolean da = System.getProperty("tap", "Nu").equals("Da");
            prompt.getButton(da ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // This is null when the tap started no activity, and it is printed as null.
            Intent started = shadow.getNextStartedActivity();
            System.out.println(da ? "Da started: " + (started == null ? null : started.getAction())
                    : "Nu: dialog showing " + prompt.isShowing());
        }
    }

    /**
     * Splits a comma list taken from a system property. An empty value gives an empty list rather
     * than one empty entry, and the returned list is fixed-size.
     */
    private static List<String> input(String name, String otherwise) {
        String value = System.getProperty(name, otherwise);
        return value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
    }
}
