/*
 * Exposes Android location services to the Cordova web page through five named actions. Each
 * action runs on the UI thread and is answered with an OK result whose fields are joined by "|".
 * Two actions query the system directly: which providers are switched on, and the newest
 * last-known fix. initListener registers a GeoUpdateHandler that copies each fix into the static
 * fields of Configs, and nativGPS reads those fields back, so it reports live data only after
 * initListener succeeded. The system lookups go through Configs.context and are gated by the
 * permission flags that MainActivity sets.
 */
package ro.dordebex.turtaxi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class LocationPlug extends CordovaPlugin {

    /**
     * Empty, so a registered listener stays active across pause and resume; only removeListener or
     * onDestroy releases it.
     */
    public void onPause(boolean multitasking) {

    }

    public void onResume(boolean multitasking) {

    }

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    public void onDestroy() {
        removeMyListener();
    }

    /**
     * Set by initListener and reused by both removal methods; null until initListener has run.
     */
    protected LocationManager locmanag;

    protected GeoUpdateHandler gps_handler;

    /**
     * Returns true only for the five known action names; for any other name Cordova reports an
     * invalid action. The work is posted to the UI thread, so the callback is answered after this
     * method returns.
     */
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        boolean result2 = false;

        if (action.equals("checkloc")) {
            result2 = true;
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    checkLocationSources("all", callbackContext);
                }
            });
        }

        if (action.equals("lastloc")) {
            result2 = true;
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    getlastLocation("all", callbackContext);
                }
            });
        }

        if (action.equals("initListener")) {
            result2 = true;
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    initListener("all", callbackContext);
                }
            });
        }

        if (action.equals("removeListener")) {
            result2 = true;
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    removeListener("all", callbackContext);
                }
            });
        }
        if (action.equals("nativgps")) {
            result2 = true;
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    nativGPS("all", callbackContext);
                }
            });
        }

        return result2;
    }

    private void checkLocationSources(String s, final CallbackContext callbackContext) {
        LocationManager locmanager = (LocationManager) Configs.context.getSystemService(Context.LOCATION_SERVICE);

        boolean locintstatus = false;
        boolean locnetstatus = false;

        // Only the system switches are read, not this app's permissions, so "1|1" can be reported
        // while both permission flags in Configs are false.
        locintstatus = locmanager.isProviderEnabled( LocationManager.GPS_PROVIDER );
        locnetstatus = locmanager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );

        // reported as 1/0 flags: "gps|network"
        String output = (locintstatus ? 1 : 0)+"|"+(locnetstatus ? 1 : 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, output);
        // Keeping the callback lets the page receive further results on it; every reply in this
        // class does this.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    private void getlastLocation(String s, final CallbackContext callbackContext) {
        LocationManager locationManager = (LocationManager) Configs.context.getSystemService(Context.LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers, so a disabled provider's cached fix is
        // never used.
        List<String> providers = locationManager.getProviders(true);
        Location location = null;
        double lat = 0.0d;
        double lon = 0.0d;
        double acc = 0.0d;
        // Without either permission flag the system is not queried and the reply is "0.0|0.0|0.0",
        // the same as when no provider holds a cached fix.
        if(Configs.permisiuneWifi || Configs.permisiuneGPS) {
            // Walks the list from its end and stops at the first cached fix, so later providers in
            // the list take precedence.
            for (int i = providers.size() - 1; i >= 0; i--) {
                location = locationManager.getLastKnownLocation(providers.get(i));
                if (location != null) break;
            }
            if(location != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();
                acc = location.getAccuracy();
            }
        }
        // Example: a fix at 44.43, 26.10 with 12 m accuracy becomes "44.43|26.1|12.0", because
        // double concatenation drops trailing zeros.
        String output = lat+"|"+lon+"|"+acc;
        PluginResult result = new PluginResult(PluginResult.Status.OK, output);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    private void initListener(String s, final CallbackContext callbackContext) {
        locmanag = (LocationManager) Configs.context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is used when it is both enabled and permitted; the network provider is tried only
        // otherwise.
        if ( locmanag.isProviderEnabled( LocationManager.GPS_PROVIDER ) && Configs.permisiuneGPS ) {
            // removeListener and removeMyListener use this flag to decide whether locmanag and
            // gps_handler hold a live registration; a listener from an earlier call is removed first.
            if ( Configs.IHaveListener ) locmanag.removeUpdates( gps_handler );
            Configs.IHaveListener = true;
            gps_handler = new GeoUpdateHandler();
            // Requests updates at most every 1000 ms with no minimum distance; because this runs
            // on the UI thread, fixes arrive on the main looper.
            locmanag.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 0, gps_handler );
            PluginResult result = new PluginResult(PluginResult.Status.OK, "ok");
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } else {
            // When neither provider is both enabled and permitted, nothing is registered and no
            // result is sent on the callback.
            if ( locmanag.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) && Configs.permisiuneWifi ) {
                if ( Configs.IHaveListener ) locmanag.removeUpdates( gps_handler );
                Configs.IHaveListener = true;
                gps_handler = new GeoUpdateHandler();
                locmanag.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 1000, 0, gps_handler );
                PluginResult result = new PluginResult(PluginResult.Status.OK, "ok");
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        }
    }

    private void removeListener(String s, final CallbackContext callbackContext) {
        // The flag guard lets a call without a prior registration still answer "ok" without
        // touching locmanag.
        if ( Configs.IHaveListener ) {
            locmanag.removeUpdates( gps_handler );
            Configs.IHaveListener = false;
            gps_handler = null;
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, "ok");
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    private void nativGPS(String s, final CallbackContext callbackContext) {
        // Reads what GeoUpdateHandler last stored: "0.0|0.0|0.0" before any fix, and the last fix
        // after removeListener, since the fields are not reset.
        String output = Configs.gLat+"|"+Configs.gLon+"|"+Configs.gAcc;
        PluginResult result = new PluginResult(PluginResult.Status.OK, output);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
        }

    private void removeMyListener() {
        if ( Configs.IHaveListener ) {
            locmanag.removeUpdates( gps_handler );
            Configs.IHaveListener = false;
        }
        // This second call runs regardless of the flag; any exception from it, such as with a null
        // locmanag when initListener never ran, is swallowed by the catch.
        try {
            locmanag.removeUpdates( gps_handler );
        } catch (Exception e) {
            // manager or listener may not exist; nothing to release
        }
    }

    /**
     * Copies each fix into Configs for nativGPS. The provider callbacks are empty, so disabling a
     * provider leaves the last fix in place.
     */
    public class GeoUpdateHandler implements LocationListener {

        public void onLocationChanged( Location location ) {
            Configs.gLat = location.getLatitude();
            Configs.gLon = location.getLongitude();
            Configs.gAcc = location.getAccuracy();
        }

        public void onProviderDisabled( String provider ) {
        }

        public void onProviderEnabled( String provider ) {
        }

        public void onStatusChanged( String provider, int status, Bundle extras ) {
        }
    }
}
