/*
 * Drives MainActivity's live tab in Robolectric against a CameraStub on loopback ports, each test
 * starting from Host.prepare and, in most tests, open(), which launches through the intro and
 * waits for a drawn frame. Clicks go through tap, which first runs the looper 600 ms so the app's
 * double-tap guard lets them through. Because answers come back on the app's own threads, results
 * are awaited with Host.runUntil rather than checked at once. The app keeps connection and tab
 * state in statics of MainProtocol, MainFreeView and Utils, so setUp and tearDown reset or release
 * them to keep one test from leaking into the next.
 */
package com.lanrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbelor.w350.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubs.CameraStub;

/**
 * The live tab (MainFreeView) against the camera stand-in: its buttons, the camera's own messages,
 * leaving the app and the path off the camera's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    private CameraStub camera;
    /**
     * Set by open(), or directly by the tests that build MainActivity without the intro; used to
     * step pause, stop and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Channel 1 is the front view every test expects at start; a switch to 2 in an earlier
        // test would otherwise carry over through this static.
        MainFreeView.flag_CH = 1;
        // the double-tap guard's last tap, as a fresh process has it
        Field lastTap = Utils.class.getDeclaredField("sLastClickTime");
        // setAccessible because the field is not public to this test.
        lastTap.setAccessible(true);
        lastTap.setLong(null, -500);
        camera = Host.prepare();
    }

    @After
    public void tearDown() throws Exception {
        MainFreeView.freeviewstop_flag = 1;
        camera.stop();
        // Null when this test made no connection, since prepare nulled it.
        if (MainProtocol.mSock != null)
            MainProtocol.mSock.close();
        // A short real-time pause after closing, before the next test's prepare resets the statics
        // the app's threads read.
        Thread.sleep(200);
    }

    /** Starts MainActivity as the intro does and waits until the live tab draws frames. */
    private void open() {
        controller = Host.launch(camera);
        main = controller.get();
        // Both must hold: a BitmapDrawable on musicimage means a frame was decoded and shown, and
        // the enabled voice button is what later taps rely on.
        assertTrue("live view up", Host.runUntil(15000, () ->
                ((ImageView) main.findViewById(R.id.musicimage)).getDrawable() instanceof BitmapDrawable
                        && main.findViewById(R.id.edit_button).isEnabled()));
    }

    /** Taps a view after the app's double-tap guard has passed. */
    private void tap(int id) {
        // Runs 600 ms of looper time, in real-time steps, so the click lands at least that long
        // after any earlier one.
        Host.run(600);
        main.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Compares resource ids, not drawables: Robolectric's shadow remembers which resource a
        // background was made from.
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** Waits for the showing alert with the given title. */
    private AlertDialog alert(int title) {
        // One-slot array so the lambda can hand the match back; a later matching dialog in the
        // list replaces an earlier one.
        AlertDialog[] found = new AlertDialog[1];
        assertTrue(main.getString(title), Host.runUntil(3000, () -> {
            // ShadowDialog keeps every dialog shown in this test, so isShowing drops dismissed
            // ones and the title picks the wanted alert.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && d.isShowing()
                        && main.getString(title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                    found[0] = (AlertDialog) d;
            return found[0] != null;
        }));
        return found[0];
    }

    private static SharedPreferences mirror() {
        // The preferences file and key the mirror choice is stored under, read and written
        // directly to set up and check it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("seve_camreversed", Context.MODE_PRIVATE);
    }

    private WifiManager wifi() {
        return (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void switchCameraFollowsTheCamera() {
        open();
        assertEquals("Front view", text(R.id.main_ch));
        tap(R.id.edit_button2);
        // Polled, because the label changes only after the camera's answer comes back on the app's
        // threads.
        assertTrue(Host.runUntil(3000, () -> text(R.id.main_ch).equals("Rear view")));
        assertEquals(2, camera.camera);
        tap(R.id.edit_button2);
        assertTrue(Host.runUntil(3000, () -> text(R.id.main_ch).equals("Front view")));
        assertEquals(1, camera.camera);
    }

    @Test
    public void framesThatComeInPieces() {
        camera.segment = 3; // every frame reaches the phone in 3-byte pieces
        open();
        tap(R.id.edit_button2);
        // Getting a whole frame in open() and then the rear label shows the split stream is read
        // back into whole messages.
        assertTrue(Host.runUntil(5000, () -> text(R.id.main_ch).equals("Rear view")));
    }

    @Test
    public void cameraUnreachableThenLeftForAWhile() throws Exception {
        camera.stop(); // on the camera's Wi-Fi, but nothing answers
        // Built directly, not through Host.launch, so there is no wait for a preview that can
        // never come.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.run(1500);
        assertTrue("connect error shown", ShadowDialog.getLatestDialog().isShowing());
        controller.pause();
        // No assertion follows: the test passes if nothing throws while the looper runs past that
        // frame.
        Host.run(1000); // the preview-off frame is due 500 ms after the pause
    }

    @Test
    public void failedSwitchShowsAlertAndKeepsCamera() {
        open();
        camera.failNext.add(41014);
        tap(R.id.edit_button2);
        alert(R.string.cam_change_title);
        assertEquals("Front view", text(R.id.main_ch));
        assertEquals(1, camera.camera);
        assertEquals(1, MainFreeView.flag_CH);
    }

    @Test
    public void voiceButtonFollowsTheCamerasAnswer() {
        camera.putInt(CameraStub.OFF_MUTE, 1);
        open();
        assertEquals(R.drawable.icon_video_sound_off_normal, icon(R.id.edit_button));
        tap(R.id.edit_button);
        assertFalse(main.findViewById(R.id.edit_button).isEnabled());
        assertTrue(Host.runUntil(3000, () -> main.findViewById(R.id.edit_button).isEnabled()));
        assertEquals(0, camera.getInt(CameraStub.OFF_MUTE));
        assertEquals(R.drawable.icon_video_sound_on_normal2, icon(R.id.edit_button));
        tap(R.id.edit_button);
        assertTrue(Host.runUntil(3000, () -> camera.getInt(CameraStub.OFF_MUTE) == 1));
        assertTrue(Host.runUntil(3000, () -> icon(R.id.edit_button) == R.drawable.icon_video_sound_off_normal));
    }

    @Test
    public void failedVoiceToggleShowsAlertAndButtonComesBack() {
        open();
        // Unlike the success path, the button stays disabled while the alert shows and comes back
        // only after its positive button, with icon and mute still off and 1.
        camera.failNext.add(40973);
        tap(R.id.edit_button);
        AlertDialog alert = alert(R.string.preview_voice_record_title);
        assertFalse(main.findViewById(R.id.edit_button).isEnabled());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertTrue(main.findViewById(R.id.edit_button).isEnabled());
        assertEquals(R.drawable.icon_video_sound_off_normal, icon(R.id.edit_button));
        assertEquals(1, camera.getInt(CameraStub.OFF_MUTE));
    }

    @Test
    public void photoTakenIsInTheCamerasList() {
        open();
        int before = camera.photo.size();
        tap(R.id.edit_button4);
        // A fixed wait covering the round trip; no toast afterwards means no error was reported.
        Host.run(1400);
        assertEquals(before + 1, camera.photo.size());
        // The new entry sits at index before, with a name ending in _J.jpeg.
        assertTrue(camera.photo.get(before).name.endsWith("_J.jpeg"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoWithoutAnswerShowsToast() {
        open();
        camera.dropNext.add(40904);
        tap(R.id.edit_button4);
        assertTrue(Host.runUntil(3000, () -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(main.getString(R.string.setting_error_ver), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mirrorPreferenceAndFullScreen() {
        // Stored before launch, so the rear camera's mirror state below comes from the preference,
        // not from a tap.
        mirror().edit().putInt("seve_camreversed", 2).commit();
        open();
        // the front camera is not mirrored
        tap(R.id.edit_button3);
        // On the front camera the button only shows the preview_cam_revers toast and leaves the
        // stored 2 alone.
        assertEquals(main.getString(R.string.preview_cam_revers), ShadowToast.getTextOfLatestToast());
        assertEquals(2, mirror().getInt("seve_camreversed", 0));
        // rear camera: the stored preference is read back
        tap(R.id.edit_button2);
        // Waits on the static the app keeps for the current camera.
        assertTrue(Host.runUntil(3000, () -> MainFreeView.flag_CH == 2));
        Host.run(100);
        assertEquals(R.drawable.icon_cam_right_reversed, icon(R.id.edit_button3));
        tap(R.id.edit_button3);
        Host.run(100);
        // On the rear camera one tap flips the stored value from 2 to 1 and the icon to the
        // left-reversed one.
        assertEquals(1, mirror().getInt("seve_camreversed", 0));
        assertEquals(R.drawable.icon_cam_leftreversed, icon(R.id.edit_button3));

        // Full screen turns the activity landscape and hides the top bar, bottom bar and tab
        // widget; the second tap restores portrait and all three.
        tap(R.id.btn_full_screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertEquals(View.GONE, main.findViewById(R.id.main_top_relativelayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_bottom).getVisibility());
        assertEquals(View.GONE, MainActivity.mTabHost.getTabWidget().getVisibility());
        tap(R.id.btn_full_screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_top_relativelayout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_bottom).getVisibility());
        assertEquals(View.VISIBLE, MainActivity.mTabHost.getTabWidget().getVisibility());
    }

    @Test
    public void heartbeatAnsweredAndCameraStopShowsAlert() throws Exception {
        // Heartbeats every 200 ms, so two answers fit well within the 6 s wait.
        camera.heartbeatMillis = 200;
        open();
        assertTrue(Host.runUntil(6000, () -> camera.heartbeatAnswers >= 2));
        camera.stop();
        assertEquals(1, camera.count(40889));
        AlertDialog alert = alert(R.string.blackbox_error_title);
        // The positive button kills the process, which ShadowProcess records for the check below.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void backAsksAndYesLeavesTheApp() {
        open();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // True: the activity consumes back and asks with the app_exit alert.
        assertTrue(main.dispatchKeyEvent(back));
        AlertDialog ask = alert(R.string.app_exit);
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(300);
        assertEquals(1, camera.count(41022));
        assertTrue(camera.joined && wifi().isWifiEnabled() && !MainProtocol.mSock.isClosed());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        assertTrue(main.dispatchKeyEvent(back));
        ask = alert(R.string.app_exit);
        // Yes this time; assertLeft expects the second 41022.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertLeft();
    }

    @Test
    public void onStopTearsDown() {
        open();
        // Leaving by lifecycle alone, with no dialog, must end in the same state as answering yes.
        controller.pause().stop();
        assertLeft();
    }

    /** The app has left: 41022 with 0 sent (the second 41022), socket closed, Wi-Fi off, killed. */
    private void assertLeft() {
        assertTrue(Host.runUntil(2000, () -> !camera.joined));
        assertEquals(2, camera.count(41022));
        assertTrue(MainProtocol.mSock.isClosed());
        assertFalse(wifi().isWifiEnabled());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void offTheCamerasWifi() throws Exception {
        Host.joinWifi("10.0.0.1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Lets the check run and show both the toast and the custom dialog.
        Host.run(800);
        String need = main.getString(R.string.wifi_connection_required);
        assertEquals(need, ShadowToast.getTextOfLatestToast());
        assertEquals(need, text(R.id.main_ssid));
        Dialog box = ShadowDialog.getLatestDialog();
        assertTrue(box instanceof CustomDialog && box.isShowing());
        // The right button dismisses without starting any activity.
        box.findViewById(R.id.custom_dialog_right).performClick();
        assertFalse(box.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        tap(R.id.edit_button2);
        // A live button while off the camera's Wi-Fi shows a second toast and sends nothing.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(camera.received.isEmpty());

        // Resuming shows the dialog again; its left button opens the Wi-Fi settings.
        controller.pause().resume();
        box = ShadowDialog.getLatestDialog();
        assertTrue(box.isShowing());
        box.findViewById(R.id.custom_dialog_left).performClick();
        assertFalse(box.isShowing());
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        // the Wi-Fi settings cover the app: no teardown
        controller.pause().stop();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(wifi().isWifiEnabled());
        assertTrue(camera.received.isEmpty());
    }
}
