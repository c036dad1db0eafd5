/*
 * Checks what MainActivity does as it starts: the page it loads, the Cordova plugin it registers,
 * and the window flag and Configs context it sets. It also checks that location permissions are
 * requested one at a time and that their answers set the Configs flags. Finally it checks the
 * delayed prompt about location sources that are off. Devices are set up through Page.launch, and
 * time is moved by idling the main looper, so the delays are checked without waiting.
 */
package ro.dordebex.turtaxi;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Toast text expected after any refusal of fine or coarse location.
     */
    private static final String REFUSAL = "Pentru a putea utiliza toate functiile aplicatiei va rugam sa permiteti accesul la locatia dvs.";

    @Test
    public void launchLoadsTheConfiguredPageAndKeepsTheScreenOn() {
        MainActivity activity = Page.launch(true, true).get();
        Page page = new Page(activity);
        assertEquals("https://localhost/index.html", shadowOf(page.webView).getLastLoadedUrl());
        // The plugin is looked up through the Cordova web view that owns this engine view.
        assertTrue(((CordovaWebViewEngine.EngineView) page.webView).getCordovaWebView().getPluginManager()
                .getPlugin("LocationPlug") instanceof LocationPlug);
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Page.launch clears Configs.context first, so this checks that the launch set it to the
        // activity.
        assertSame(activity, Configs.context);
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // The cdvStartInBackground extra makes the activity move its task to the back right after
        // setup.
        Intent background = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("cdvStartInBackground", true);
        assertTrue(shadowOf(Robolectric.buildActivity(MainActivity.class, background).setup().get()).isTaskMovedToBack());
    }

    @Test
    public void asksForFineLocationThenCoarseAndStoresTheAnswers() {
        // With nothing granted, the launch asks for fine location with code 944. With fine already
        // granted, it asks for coarse location with code 945.
        assertAnswered(Page.launch(true, true).get(), 944, ACCESS_FINE_LOCATION, () -> Configs.permisiuneGPS);
        assertAnswered(Page.launch(true, true, ACCESS_FINE_LOCATION).get(), 945, ACCESS_COARSE_LOCATION,
                () -> Configs.permisiuneWifi);
    }

    /**
     * Checks that the launch asked for this permission alone, that a refusal shows the toast and
     * leaves the flag false, that a grant sets it and that an interrupted request clears it.
     */
    private void assertAnswered(MainActivity activity, int requestCode, String permission, BooleanSupplier flag) {
        // Only the latest request is read, so the launch must have asked for this permission last.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(new String[] {permission}, request.requestedPermissions);
        // Clears toasts from the launch so the assertion below sees only the one caused by the
        // refusal.
        ShadowToast.reset();
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[] {PERMISSION_DENIED});
        assertEquals(REFUSAL, ShadowToast.getTextOfLatestToast());
        assertFalse(flag.getAsBoolean());
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[] {PERMISSION_GRANTED});
        assertTrue(flag.getAsBoolean());
        // Empty arrays are what Android delivers when a request is interrupted, and the flag must
        // drop back to false even after a grant.
        activity.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
        assertFalse(flag.getAsBoolean());
    }

    @Test
    public void promptsThreeSecondsLaterForTheSourcesThatAreOff() {
        // Both sources off, GPS off, network off and both on give three different messages and
        // then no prompt.
        assertPrompt(false, false, "Nu aveti nicio sursa de localizare selectata. Doriti sa activati o sursa de localizare pentru o identificare precisa a adresei dvs?");
        assertPrompt(false, true, "Localizarea GPS nu este activa. Activati acum pentru o pozitionare cat mai exacta?");
        assertPrompt(true, false, "Localizarea mobile nu este activata. Activati acum?");
        assertPrompt(true, true, null);
    }

    /**
     * Checks the prompt's message and that its "Da" opens the location source settings.
     */
    private void assertPrompt(boolean gps, boolean network, String message) {
        // Without this reset, dialogs from an earlier launch would still count as the latest.
        ShadowDialog.reset();
        MainActivity activity = Page.launch(gps, network, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION).get();
        // At 2900 ms no dialog exists yet; 100 ms more reaches 3000 ms, when the prompt must
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        if (message == null) {
            assertNull(prompt);
            return;
        }
        assertEquals(message, shadowOf(prompt).getMessage());
        // The prompt can't be dismissed by back or an outside touch, only by its buttons.
        assertFalse(shadowOf(prompt).isCancelable());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets anything the click posted run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void noClosesThePromptAndDestroyingFirstLeavesNone() {
        // Network is on and GPS is off, so the GPS prompt appears.
        MainActivity activity = Page.launch(false, true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isShowing());
        // Nu only closes the prompt and opens no settings screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowDialog.reset();
        ActivityController<MainActivity> controller = Page.launch(false, true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Because the activity is destroyed before the three seconds pass, no prompt appears
        // afterwards.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
