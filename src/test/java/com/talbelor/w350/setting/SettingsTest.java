/*
 * Exercises MainActivity's settings tab end to end against a CameraStub under Robolectric. open
 * prepares the camera through Host, lets the test change its record or make a command fail
 * (failNext) or go unanswered (dropNext), launches MainActivity with the live view on, then clicks
 * the fourth tab and finds the settings list. Rows are read through the adapter's getView and
 * tapped with performItemClick; screens they start are built from the started intent, and results
 * go back to MainActivity through receiveResult. Assertions check both the screen and the camera
 * side: commands counted, record ints and stored passwords.
 */
package com.talbelor.w350.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lanrinex.Host;
import com.lanrinex.MainActivity;
import com.lanrinex.MainProtocol;
import com.lanrinex.R;
import com.lanrinex.db.WiFiDBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Consumer;

import stubs.CameraStub;

/** The settings tab of MainActivity and the screens its rows open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Stopped in tearDown, which closes the camera's listening ports so the next test can bind
     * them again.
     */
    private CameraStub camera;
    private MainActivity main;
    private ListView list;

    @After
    public void tearDown() {
        // Null when a test failed before open assigned it.
        if (camera != null)
            camera.stop();
    }

    /** MainActivity as the start opens it, live tab connected, then a tap on the settings tab. */
    private void open(Consumer<CameraStub> setUp, Consumer<CameraStub> beforeTab) throws Exception {
        // Kills are recorded statically and assertRestart checks wasKilled, so restarts from
        // earlier tests must not count here.
        ShadowProcess.clearKilledProcesses();
        camera = Host.prepare();
        // setUp runs before MainActivity is launched, so record changes and failNext or dropNext
        // entries are in place for the app's first requests.
        setUp.accept(camera);
        main = Host.launch(camera).get();
        // The camera received 511, so the live view was on before the settings tab opens.
        assertTrue(camera.preview);
        // Runs after the live view is up but before the tab click, e.g. to drop the 41012 the app
        // sends for the settings record.
        beforeTab.accept(camera);
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(3).performClick();
        Host.run(200);
        list = (ListView) main.findViewById(R.id.setting_listview);
        assertNotNull(list);
    }

    private void openLoaded(Consumer<CameraStub> setUp) throws Exception {
        open(setUp, c -> { });
        // loaded, and the settings tab's own wait dialog closed again
        assertTrue(Host.runUntil(5000, () -> adapter().getEnable() && !ShadowDialog.getLatestDialog().isShowing()));
    }

    /**
     * getEnable turns true once the settings record has loaded, and is false again while a format
     * is under way.
     */
    private ActivitySetting.SettingListviewAdapter adapter() {
        return (ActivitySetting.SettingListviewAdapter) list.getAdapter();
    }

    /**
     * A fresh view from getView with no convertView, so it reflects the adapter's state now rather
     * than what the ListView last laid out.
     */
    private static View row(ListView l, int pos) {
        return l.getAdapter().getView(pos, null, l);
    }

    private static TextView text(View v, int id) {
        return (TextView) v.findViewById(id);
    }

    /** Subtitle of a settings row as the user sees it, null when hidden. */
    private String value(int pos) {
        TextView sub = text(row(list, pos), R.id.textViewSubTitle);
        return sub.getVisibility() == View.VISIBLE ? sub.getText().toString() : null;
    }

    private static void tap(ListView l, int pos) {
        // The row position doubles as the item id.
        l.performItemClick(row(l, pos), pos, pos);
    }

    private static int checked(ListView l) {
        // -1 when no row shows the accept mark, that row's index when exactly one does, -2 when
        // exactly two do; e.g. marks on rows 2 and 5 give -2.
        int found = -1;
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (row(l, i).findViewById(R.id.imageViewNavigationAccept).getVisibility() == View.VISIBLE)
                found = found < 0 ? i : -2;
        return found;
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String[] array(int id) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(id);
    }

    private static CharSequence alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when there is no dialog or the latest one is closed, so waits can poll it.
        return d != null && d.isShowing() ? shadowOf((AlertDialog) d).getMessage() : null;
    }

    private static boolean progressShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof ProgressDialog && d.isShowing();
    }

    private static void idle(long seconds) {
        // Advances the main looper's clock, running delayed posts without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Taps a sub row and opens the option screen it starts for a result. */
    private IntentForResult startSelect(int pos, Class<?> screen) {
        tap(list, pos);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** BACK in the option screen, its result handed back to MainActivity as Android would. */
    private void back(Activity select, IntentForResult started) {
        // The key goes straight to the option screen's onKeyDown, which must finish with
        // RESULT_OK.
        select.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // The result reaches MainActivity only through this call, paired with the intent that
        // started the screen.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        Host.run(50);
    }

    /** The 50 s / 10 s wait, then 41022 (0), MainActivity started again, process killed. */
    private void assertRestart(Activity from, long seconds, String notice) {
        // The progress dialog is the newest dialog and also carries the notice text that
        // alertMessage reads.
        assertTrue(progressShown());
        assertEquals(notice, alertMessage().toString());
        // Joins sent earlier are counted first, so only the leave sent by the restart can raise
        // the count.
        int leaves = camera.count(41022);
        // One second short of the wait no 41022 may have gone out; e.g. with 10 s, none after 9 s,
        // the leave after the tenth.
        idle(seconds - 1);
        assertEquals(leaves, camera.count(41022));
        idle(1);
        // joined turning false means the camera took it as a leave from the joined connection.
        assertTrue(Host.runUntil(5000, () -> camera.count(41022) > leaves && !camera.joined));
        Intent again = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void rowsShowTheCameraValues() throws Exception {
        openLoaded(c -> {
            // 4 * field is the byte offset of a record int: field 2 gets 3, field 15 gets 0.
            c.putInt(4 * 2, 3);  // nNormalImpactSensitivity
            c.putInt(4 * 15, 0); // nPartition
        });
        String[] titles = array(R.array.setting_list);
        for (int pos = 0; pos < 24; pos++) {
            View v = row(list, pos);
            assertEquals(titles[pos], text(v, R.id.textViewTitle).getText().toString());
            // Rows 3 to 17 except 12, and row 19, have a subtitle view; rows 0 to 2, 12, 18 and 20
            // to 23 have none.
            boolean sub = pos >= 3 && pos <= 17 && pos != 12 || pos == 19;
            assertEquals("row " + pos, sub, text(v, R.id.textViewSubTitle) != null);
        }
        // A subtitle is the option at the field's value: 3 gives index 3 here and 0 gives index 0
        // for partition, while row 11 shows switch_screen_v2, as the firmware text has no BP10.
        assertEquals(array(R.array.normal_impact_sensitivity)[3], value(4));
        assertEquals(array(R.array.partition)[0], value(19));
        assertEquals(array(R.array.record_quality)[0], value(3));
        assertEquals(array(R.array.switch_screen_v2)[2], value(11));
    }

    @Test
    public void tapBeforeTheSettingsCameShowsError() throws Exception {
        // The 41012 sent for the settings record goes unanswered, so the list never loads.
        open(c -> { }, c -> c.dropNext.add(41012));
        Host.run(1000);
        assertNull(value(4));
        tap(list, 4);
        // A sub row and row 1 both give the same toast and start nothing while no settings are
        // loaded.
        assertEquals(str(R.string.setting_error), ShadowToast.getTextOfLatestToast());
        tap(list, 1);
        assertEquals(str(R.string.setting_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void bp10FirmwareGreysRows7And11() throws Exception {
        // With BP10 in the firmware text, rows 7 and 11 are greyed, show no value and refuse taps
        // with setting_error_ver.
        openLoaded(c -> c.setFirmware("STUB BP10 FH"));
        for (int pos : new int[]{7, 11}) {
            assertEquals(Color.parseColor("#888888"), text(row(list, pos), R.id.textViewTitle).getCurrentTextColor());
            assertNull(value(pos));
            tap(list, pos);
            assertEquals(str(R.string.setting_error_ver), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).getNextStartedActivityForResult());
        }
        // Row 8 keeps its normal colour, and row 16 uses parking_optime rather than
        // parking_optime_v2, showing the default 0.
        assertEquals(Color.BLACK, text(row(list, 8), R.id.textViewTitle).getCurrentTextColor());
        assertEquals(array(R.array.parking_optime)[0], value(16));
    }

    @Test
    public void selectChangesTheSetting() throws Exception {
        openLoaded(c -> { });
        IntentForResult started = startSelect(4, ActivitySelect.class);
        ActivitySelect select = Robolectric.buildActivity(ActivitySelect.class, started.intent).setup().get();
        ListView options = (ListView) select.findViewById(R.id.setting_select_listview);
        assertEquals(array(R.array.normal_impact_sensitivity).length, options.getAdapter().getCount());
        // Field 2 defaults to 5, so option 5 starts checked.
        assertEquals(5, checked(options));

        tap(options, 2);
        // The tap routes the camera's replies to the select screen.
        assertEquals(MainProtocol.ACTIVITY_ID_SETTING_SELECT, MainProtocol.targetActivity);
        // The check moves only after the camera accepts the value; in
        // refusedValueShowsAlertAndKeepsTheValue it stays put.
        assertTrue(Host.runUntil(5000, () -> checked(options) == 2));
        assertTrue(options.isEnabled());
        assertEquals(2, camera.getInt(4 * 2));

        back(select, started);
        // Row 4 shows the new value only after the result came back through back().
        assertEquals(array(R.array.normal_impact_sensitivity)[2], value(4));
    }

    @Test
    public void refusedValueShowsAlertAndKeepsTheValue() throws Exception {
        // The camera answers the next 40961, which sets record quality, with -1.
        openLoaded(c -> c.failNext.add(40961));
        IntentForResult started = startSelect(3, ActivitySelect.class);
        ActivitySelect select = Robolectric.buildActivity(ActivitySelect.class, started.intent).setup().get();
        ListView options = (ListView) select.findViewById(R.id.setting_select_listview);
        tap(options, 1);
        assertTrue(Host.runUntil(5000, () -> alertMessage() != null));
        assertEquals(str(R.string.setting_save_error), alertMessage().toString());
        // The check stays on option 0, the camera's value, and the list is usable again.
        assertEquals(0, checked(options));
        assertTrue(options.isEnabled());
        assertEquals(0, camera.getInt(0));

        back(select, started);
        assertEquals(array(R.array.record_quality)[0], value(3));
    }

    @Test
    public void partitionSelect() throws Exception {
        openLoaded(c -> { });
        IntentForResult started = startSelect(19, ActivityPartitionSelect.class);
        assertEquals(19, started.intent.getIntExtra("talbelor.w350.menu.position", -1));
        // ActivityPartitionSelect is assignable to ActivitySelect and uses the same option list
        // view.
        ActivitySelect select = Robolectric.buildActivity(ActivityPartitionSelect.class, started.intent).setup().get();
        ListView options = (ListView) select.findViewById(R.id.setting_select_listview);
        assertEquals(2, checked(options));
        tap(options, 0);
        assertTrue(Host.runUntil(5000, () -> checked(options) == 0));
        // Exactly one 40882 went out for the tap.
        assertEquals(1, camera.count(40882));
        assertEquals(0, camera.getInt(4 * 15));
        back(select, started);
        assertEquals(array(R.array.partition)[0], value(19));
    }

    private ActivityWifiPassword openWifiPassword() throws Exception {
        openLoaded(c -> { });
        return openWifiPasswordScreen();
    }

    private ActivityWifiPassword openWifiPasswordScreen() {
        // Row 1 starts its screen with startActivity, not for a result, so it is read with
        // getNextStartedActivity.
        tap(list, 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityWifiPassword.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityWifiPassword.class, started).setup().get();
    }

    private static void confirm(Activity a, String pw, String again) {
        ((EditText) a.findViewById(R.id.edittext_wifi_password)).setText(pw);
        ((EditText) a.findViewById(R.id.edittext_wifi_password_confirm)).setText(again);
        a.findViewById(R.id.button_wifi_password_confirm).performClick();
    }

    @Test
    public void wifiPasswordIsSentStoredAndTheAppRestarts() throws Exception {
        ActivityWifiPassword screen = openWifiPassword();
        confirm(screen, "newpass1", "newpass1");
        // The progress dialog shows once the camera has accepted the 41009 and the restart wait
        // has begun.
        assertTrue(Host.runUntil(5000, SettingsTest::progressShown));
        assertEquals("newpass1", camera.wifiPassword);
        // The new password is also kept in the app's Wi-Fi database, under the network name
        // Host.SSID.
        assertEquals("newpass1", storedPassword(screen, Host.SSID));
        assertRestart(screen, 10, str(R.string.setting_wifi_password_conplete2));
    }

    private static String storedPassword(Activity screen, String ssid) {
        try (Cursor c = new WiFiDBHelper(screen).getReadableDatabase()
                .rawQuery("select password from wifilist where ssid = ?", new String[]{ssid})) {
            // Null when no row has that network name.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void passwordIsStoredUnderTheNameTheNetworkReports() throws Exception {
        openWifiPassword().finish(); // the screen once on the camera's network
        // a network name that is not UTF-8 is reported in hex, without quotes
        WifiInfo info = new WifiInfo.Builder().setSsid(new byte[]{(byte) 0xc0, (byte) 0xff, (byte) 0xee}).build();
        shadowOf((WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ActivityWifiPassword screen = openWifiPasswordScreen();
        confirm(screen, "newpass1", "newpass1");
        assertTrue(Host.runUntil(5000, SettingsTest::progressShown));
        assertEquals("newpass1", storedPassword(screen, "c0ffee"));
    }

    @Test
    public void passwordChecksInOrder() throws Exception {
        ActivityWifiPassword screen = openWifiPassword();
        // Each case passes every check before its own and fails exactly that one: 7 characters
        // fail the password length, 9 the confirmation length, 8 pass both, and a space fails once
        // the lengths pass.
        String[][] cases = {
                {"", "", "setting_wifi_password_empty"},
                {"abcd1234", "", "setting_wifi_password_confirm_empty"},
                {"abcd123", "abcd12345", "setting_wifi_password_length"},
                {"abcd1234", "abcd12345", "setting_wifi_password_confirm_length"},
                {"abcd 234", "abcd 234", "setting_wifi_password_space"},
                {"abcd1234", "abcd 234", "setting_wifi_password_confirm_space"},
                {"abcd1234", "abcd9999", "setting_wifi_password_not_match"},
        };
        for (String[] k : cases) {
            confirm(screen, k[0], k[1]);
            // The table holds resource names, resolved to ids here so the message can be compared.
            int id = screen.getResources().getIdentifier(k[2], "string", screen.getPackageName());
            assertEquals(k[2], str(id), alertMessage().toString());
            // Dismissed so the next case reads its own alert rather than this one.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // With every check passed the request goes out once; the camera answers -1, so the error
        // alert shows and no password is stored.
        camera.failNext.add(41009);
        confirm(screen, "abcd1234", "abcd1234");
        assertTrue(Host.runUntil(5000, () -> alertMessage() != null));
        assertEquals(str(R.string.setting_wifi_password_error), alertMessage().toString());
        assertEquals(1, camera.count(41009));
        assertNull(camera.wifiPassword);
    }

    @Test
    public void dateAndTimeSetsTheCameraClock() throws Exception {
        openLoaded(c -> { });
        // Row 12 opens the date and time screen, which sends a time to the camera as 40977.
        tap(list, 12);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityDateAndTime.class.getName(), started.getComponent().getClassName());
        ActivityDateAndTime screen = Robolectric.buildActivity(ActivityDateAndTime.class, started).setup().get();
        assertEquals(MainProtocol.ACTIVITY_ID_SETTING_DATE_AND_TIME, MainProtocol.targetActivity);
        TextView result = (TextView) screen.findViewById(R.id.textview_date_time_result);
        // The completion text appears after the camera answered 40978.
        assertTrue(Host.runUntil(5000, () -> str(R.string.setting_date_time_complete).equals(result.getText().toString())));
        int[] t = camera.clock;
        // The time on screen is the one the camera stored, year first.
        assertEquals(String.format("%04d/%02d/%02d %02d:%02d:%02d", t[0], t[1], t[2], t[3], t[4], t[5]),
                text(screen.getWindow().getDecorView(), R.id.textview_date_time).getText().toString());
    }

    private void confirmDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void formatConfirmsClearsAndReboots() throws Exception {
        openLoaded(c -> { });
        tap(list, 18);
        assertEquals(str(R.string.setting_sdcard_format_info), alertMessage().toString());
        // Cancelling sends no 40991 and leaves the recordings in place.
        confirmDialog(DialogInterface.BUTTON_NEGATIVE);
        Host.run(300);
        assertEquals(0, camera.count(40991));
        assertFalse(camera.normal.isEmpty());

        tap(list, 18);
        confirmDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming clears the camera's lists, and the settings list is disabled during the
        // reboot wait.
        assertTrue(Host.runUntil(5000, SettingsTest::progressShown));
        assertTrue(camera.normal.isEmpty() && camera.photo.isEmpty());
        assertFalse(adapter().getEnable());
        assertRestart(main, 50, str(R.string.blackbox_reboot_info));
    }

    @Test
    public void factoryResetFailureShowsAlertThenSuccessRestoresDefaults() throws Exception {
        openLoaded(c -> {
            c.putInt(4 * 2, 1);
            // The first 41044 gets -1.
            c.failNext.add(41044);
        });
        tap(list, 20);
        assertEquals(str(R.string.setting_factory_format_info), alertMessage().toString());
        confirmDialog(DialogInterface.BUTTON_POSITIVE);
        // String.valueOf turns a null message into "null", so polling does not throw before the
        // alert shows.
        assertTrue(Host.runUntil(5000, () -> str(R.string.setting_factory_format_error).equals(String.valueOf(alertMessage()))));
        // Field 2 keeps its 1 and the list is usable again.
        assertEquals(1, camera.getInt(4 * 2));
        assertTrue(adapter().getEnable());
        ShadowDialog.getLatestDialog().dismiss();

        tap(list, 20);
        confirmDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.runUntil(5000, SettingsTest::progressShown));
        // The second reset restores the camera defaults, 5 in field 2, and shows the reboot
        // notice.
        assertEquals(5, camera.getInt(4 * 2));
        assertEquals(str(R.string.blackbox_reboot_info), alertMessage().toString());
    }

    @Test
    public void firmwareAndAppInfoScreens() throws Exception {
        openLoaded(c -> c.setFirmware("CAM FH V2.3.4"));
        tap(list, 22);
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity firmware = Robolectric.buildActivity(ActivityFirmware.class, started).setup().get();
        // The firmware screen shows the whole firmware text.
        assertEquals("CAM FH V2.3.4", text(firmware.getWindow().getDecorView(), R.id.textview_version).getText().toString());

        tap(list, 23);
        started = shadowOf(main).getNextStartedActivity();
        Activity info = Robolectric.buildActivity(ActivityAppInfo.class, started).setup().get();
        String versionName = info.getPackageManager().getPackageInfo(info.getPackageName(), 0).versionName;
        assertEquals("1.0.0", versionName);
        assertEquals(versionName, text(info.getWindow().getDecorView(), R.id.textview_version).getText().toString());
    }

    @Test
    public void backAsksAgainAfterTheQuestionIsDismissed() throws Exception {
        openLoaded(c -> { });
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // BACK on MainActivity is consumed and asks whether to leave.
        assertTrue(main.dispatchKeyEvent(back));
        assertEquals(str(R.string.app_exit_quest), alertMessage().toString());
        ShadowDialog.getLatestDialog().cancel(); // BACK or a touch outside it
        Host.run(50);
        // After the question was cancelled, BACK asks again and the process stays alive.
        main.dispatchKeyEvent(back);
        assertEquals(str(R.string.app_exit_quest), String.valueOf(alertMessage()));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
