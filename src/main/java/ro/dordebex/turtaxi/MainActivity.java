/*
 * Hosts the Cordova web page, keeps the screen on, and at startup asks for location permissions
 * and offers to enable location providers that are switched off. The activity stores a reference
 * to itself and the permission answers, from onRequestPermissionsResult, in Configs, where
 * LocationPlug reads them. Provider prompts are posted to a Handler with a delay and shown as
 * non-cancelable dialogs that can open the system location settings; onDestroy removes any that
 * are still pending.
 */
package ro.dordebex.turtaxi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.WindowManager;
import android.widget.Toast;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    /**
     * Codes 944 and 945 match the fine and coarse requests in onCreate. Each request asks for one
     * permission, so only grantResults[0] matters; an empty array, as when the request is
     * interrupted, counts as denied and shows a toast asking for location access.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // Handle permission request results
        if (requestCode == 944) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Configs.permisiuneGPS = true;
            }else{
                Toast.makeText(this, "Pentru a putea utiliza toate functiile aplicatiei va rugam sa permiteti accesul la locatia dvs.", Toast.LENGTH_SHORT).show();
                Configs.permisiuneGPS = false;
            }
        }
        // The coarse answer sets the flag that gates the network provider in LocationPlug.
        if (requestCode == 945) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Configs.permisiuneWifi = true;
            }else{
                Toast.makeText(this, "Pentru a putea utiliza toate functiile aplicatiei va rugam sa permiteti accesul la locatia dvs.", Toast.LENGTH_SHORT).show();
                Configs.permisiuneWifi = false;
            }
        }
    }

    private LocationManager locmanag;

    /**
     * Built while the activity is constructed on the UI thread, so posted prompts run there, where
     * dialogs must be shown.
     */
    final Handler handler= new Handler();
    /**
     * The runnables are kept as fields so that onDestroy can remove the exact instances that were
     * posted.
     */
    private Runnable noLocationAlert = new Runnable() {
        @Override
        public void run() {
            buildAlertMessageNoLocation();
        }
    };
    private Runnable noGpsAlert = new Runnable() {
        @Override
        public void run() {
            buildAlertMessageNoGps();
        }
    };
    private Runnable noGpsWifiAlert = new Runnable() {
        @Override
        public void run() {
            buildAlertMessageNoGpsWifi();
        }
    };

    @Override
    public void onDestroy() {
        // Drops prompts still waiting out their delay, so no dialog is built for an activity that
        // is being destroyed.
        handler.removeCallbacks(noLocationAlert);
        handler.removeCallbacks(noGpsAlert);
        handler.removeCallbacks(noGpsWifiAlert);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before the page loads, so LocationPlug calls made by the page can use it as a
        // Context.
        Configs.context = this;
        Bundle b = getIntent().getExtras();
        // enable Cordova apps to be started in the background
        if(b!=null) {
            boolean startinback = b.getBoolean("cdvStartInBackground", false); // defaults to false
            if (startinback)
                moveTaskToBack(true);
        }

        // The page loads before permissions are requested, so it can call LocationPlug while the
        // flags in Configs are still false.
        super.loadUrl(launchUrl);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Each request returns early: the coarse check runs only if fine location is already
        // granted, and the provider prompts only if both are, for example on a later launch after
        // the user allowed them.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 944);
            return;
        } else Configs.permisiuneGPS = true;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 945);
            return;
        } else Configs.permisiuneWifi = true;
        // Prompt to enable location sources that are switched off
        locmanag = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Example: both providers off schedules the general prompt, GPS off with network on
        // schedules the GPS prompt, and only network off schedules the mobile-location prompt.
        boolean locintstatus = locmanag.isProviderEnabled( LocationManager.GPS_PROVIDER );
        boolean locnetstatus = locmanag.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
        // At most one prompt is scheduled.
        if (!locintstatus && !locnetstatus) {
            // Delayed by 3000 ms on the UI handler, so onDestroy can still cancel it before it
            // shows.
            handler.postDelayed(noLocationAlert, 3000);
        } else
        if (!locintstatus) {
            handler.postDelayed(noGpsAlert, 3000);
        } else if (!locnetstatus) {
            handler.postDelayed(noGpsWifiAlert, 3000);}
    }

    /**
     * Asks to enable GPS; the three prompt builders differ only in their message text.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) keeps back presses and outside touches from dismissing the dialog,
        // so only the buttons close it: "Da" opens the system location source settings and "Nu"
        // cancels.
        builder.setMessage("Localizarea GPS nu este activa. Activati acum pentru o pozitionare cat mai exacta?")
                .setCancelable(false)
                .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown when only the network provider is off; same buttons and behavior as the GPS prompt.
     */
    private void buildAlertMessageNoGpsWifi() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Localizarea mobile nu este activata. Activati acum?")
                .setCancelable(false)
                .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shown when both providers are off; same buttons and behavior as the other prompts.
     */
    private void buildAlertMessageNoLocation() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Nu aveti nicio sursa de localizare selectata. Doriti sa activati o sursa de localizare pentru o identificare precisa a adresei dvs?")
                .setCancelable(false)
                .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }


}
