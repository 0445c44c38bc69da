/*
 * Drives MainIntro and MainActivity under Robolectric, moving the main looper's clock by hand, to
 * check the intro's permission paths and the live tab's start-up against a CameraStub. Tests that
 * need the camera call Host.prepare before any activity is built. tearDown stops whatever stub a
 * test started and clears MainProtocol's static socket and output stream. Without that, a later
 * test in the same process could find this test's connection still in place.
 */
package com.lanrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lanrinex.intro.MainIntro;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import stubs.CameraStub;

/** The intro and the live tab connecting to the camera, started as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private CameraStub camera;

    @After
    public void tearDown() {
        if (camera != null)
            camera.stop();
        // These are static fields on MainProtocol, so they outlive each activity; nulling them
        // makes the next test start unconnected.
        MainProtocol.mSock = null;
        MainProtocol.m_out_stream = null;
    }

    /** Both permissions granted: MainActivity after 1 s, the intro finished, four tabs shown. */
    @Test
    public void grantedIntroOpensMainActivityWithFourTabs() throws Exception {
        camera = Host.prepare();
        // The start time is taken before setup, so the waits below count from before the intro was
        // built.
        long start = SystemClock.uptimeMillis();
        MainIntro intro = Robolectric.buildActivity(MainIntro.class).setup().get();
        assertEquals("1.0.0", ((TextView) intro.findViewById(R.id.textview_firmware)).getText().toString());
        // No recorded request means the intro took the path where nothing had to be asked.
        assertNull(shadowOf(intro).getLastRequestedPermission());

        // Idles until 900 ms after start, subtracting the time setup already used; at that point
        // nothing has started and the intro is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 900 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertFalse(intro.isFinishing());
        // 200 ms more passes the 1 s mark: at about 1100 ms MainActivity must have been started
        // and the intro must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // Builds MainActivity from the very Intent the intro sent, so whatever it carried reaches
        // the new activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabWidget tabs = MainActivity.mTabHost.getTabWidget();
        String[] titles = new String[tabs.getTabCount()];
        // Reads each tab's title from the platform title view, in tab order, to compare against
        // the four expected strings.
        for (int i = 0; i < titles.length; i++)
            titles[i] = ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString();
        assertEquals(Arrays.asList(main.getString(R.string.tab_live_stream), main.getString(R.string.tab_file_list),
                main.getString(R.string.tab_file_car_list), main.getString(R.string.tab_setting)), Arrays.asList(titles));
        assertEquals(main.getString(R.string.tab_live_stream), MainActivity.mTabHost.getCurrentTabTag());
        assertNotNull(main.findViewById(R.id.musicimage));
    }

    /**
     * Not granted: the intro asks for both at once (code 2); a refusal of either shows the notice
     * dialog, whose button finishes the intro without opening MainActivity.
     */
    @Test
    public void refusedIntroShowsNoticeThatFinishes() {
        // The order matters, because the requested permissions are compared as an ordered list.
        String[] both = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Three refusals: both denied, only the second denied, and an empty result array, which
        // Android delivers when the request is cancelled; each must lead to the notice.
        for (int[] results : new int[][]{{DENIED, DENIED}, {GRANTED, DENIED}, {}}) {
            MainIntro intro = Robolectric.buildActivity(MainIntro.class).setup().get();
            ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
            shadowOf(intro).getNextStartedActivity(); // the system's permission prompt
            assertEquals(2, asked.requestCode);
            assertEquals(Arrays.asList(both), Arrays.asList(asked.requestedPermissions));

            // Delivers the result straight to the activity, as the system would after its prompt;
            // idle then runs what the activity posted so the dialog is up.
            intro.onRequestPermissionsResult(asked.requestCode, both, results);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(notice.isShowing());
            assertEquals(intro.getString(R.string.App_authority), shadowOf(notice).getTitle().toString());
            assertFalse(intro.isFinishing());

            // The positive button plus 2 s of idling must finish the intro without starting any
            // activity.
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(intro.isFinishing());
            assertNull(shadowOf(intro).getNextStartedActivity());
            // Forgets the dialogs shown so far, so the next round's getLatestAlertDialog sees only
            // its own notice.
            ShadowAlertDialog.reset();
        }
    }

    /**
     * On the camera's Wi-Fi the live tab joins the camera, reads its settings, labels the
     * camera, draws frames, closes the "preparing" dialog and sets the camera's clock.
     */
    @Test
    public void liveTabConnectsToCamera() throws Exception {
        camera = Host.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView image = main.findViewById(R.id.musicimage);
        TextView label = main.findViewById(R.id.main_ch);
        // Waits up to 15 s for three things at once: the stub has a clock, the image holds a
        // decoded bitmap, and the channel label has text.
        assertTrue(Host.runUntil(15000, () -> camera.clock != null
                && image.getDrawable() instanceof BitmapDrawable && label.length() > 0));

        assertTrue(camera.joined);
        assertTrue(camera.preview);
        List<Integer> got = camera.received;
        // The first arrival of each value must come in this order; the received list is printed
        // when the check fails.
        assertTrue(got.toString(), got.indexOf(41022) < got.indexOf(41012)
                && got.indexOf(41012) < got.indexOf(8193) && got.indexOf(8193) < got.indexOf(511));
        assertEquals(main.getString(R.string.blackbox_view_camera_front), label.getText().toString());
        // Android reports an SSID wrapped in double quotes, hence the added quotes.
        assertEquals("\"" + Host.SSID + "\"", ((TextView) main.findViewById(R.id.main_ssid)).getText().toString());
        // The dialog is already closed, so it is found through the shadow's record of every dialog
        // shown; the last ProgressDialog wins.
        ProgressDialog preparing = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog)
                preparing = (ProgressDialog) d;
        assertNotNull(preparing);
        assertFalse(preparing.isShowing());
        // Only year and month are compared, so minutes or seconds passing between the camera's
        // receipt and this check do not matter; Calendar months start at 0, hence the +1.
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR), camera.clock[0]);
        assertEquals(now.get(Calendar.MONTH) + 1, camera.clock[1]);
    }
}
