package ro.dordebex.turtaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The page's side of Cordova's bridge, played as cordova.js plays it: the bridge secret from
 * gap_init, then _cordovaNative.exec with the "all" argument.
 */
class Page {

    final WebView webView;
    private final int secret;
    private int callbackId;

    /**
     * Resets Configs, then launches MainActivity on a device with these providers on and these
     * permissions granted.
     */
    static ActivityController<MainActivity> launch(boolean gps, boolean network, String... permissions) {
        Configs.gLat = Configs.gLon = Configs.gAcc = 0.0d;
        Configs.context = null;
        Configs.IHaveListener = Configs.permisiuneGPS = Configs.permisiuneWifi = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        device().setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        device().setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static ShadowLocationManager device() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    }

    /**
     * A fix from "lat,lon,accuracy".
     */
    static Location fix(String provider, String value) {
        String[] parts = value.split(",");
        Location location = new Location(provider);
        location.setLatitude(Double.parseDouble(parts[0]));
        location.setLongitude(Double.parseDouble(parts[1]));
        location.setAccuracy(Float.parseFloat(parts[2]));
        return location;
    }

    Page(Activity activity) {
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://localhost/", "", "gap_init:3", result);
        secret = Integer.parseInt(result.getStringResult());
    }

    /**
     * Returns the messages that the page receives in reply, in the bridge's encoding, for example
     * "22 S11 LocationPlug1 s1|0" (success, status OK, callback kept), or null when none comes.
     */
    String exec(String action) throws Exception {
        String id = "LocationPlug" + ++callbackId;
        ExposedJsApi bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        return bridge.exec(secret, "LocationPlug", action, id, "[\"all\"]");
    }
}
