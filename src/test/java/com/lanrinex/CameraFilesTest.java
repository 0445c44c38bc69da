/*
 * Takes the camera tab of MainActivity through listing, sorting, downloading and playing
 * recordings, while a CameraStub answers on the network and the tests move time on with Host.run
 * and Host.runUntil. Most tests begin with openCameraTab, which launches MainActivity, waits out
 * the live tab's lock and opens the third tab; innerTab then switches the camera tab's own tabs.
 * Many checks go through static fields of the list classes, such as mListView, mProgressDialog2,
 * btn_descend and mTabHost, so they always see the latest activity's views. setUp puts
 * MainFileListView_blackbox1.flag_black back to 2, so every test starts from the same value of
 * that static.
 */
package com.lanrinex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.CameraStub;

/** The camera's files through the third tab, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraFilesTest {

    private CameraStub camera;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        MainFileListView_blackbox1.flag_black = 2;
        camera = Host.prepare();
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    // ---- lists ----

    @Test
    public void listsEachKindAndKeepsTheSortOrder() {
        // The eight added names, 090000 to 090007, join the one event file the stub already holds,
        // which makes nine.
        for (int i = 0; i < 8; i++) // 9 event files: the camera sends two parts
            camera.event.add(new CameraStub.Rec("20240302_09000" + i + "_E.mp4", false, null));
        openCameraTab();
        // The first visit lists the two normal recordings in the stub's order, 10:15 before 10:20.
        assertEquals(List.of("20240301_101500_I.mp4", "20240301_102000_I.mp4"), rows(MainFileListView_blackbox2.mListView));
        assertFalse("loading dialog closed by the last part", MainFileListView_blackbox2.mProgressDialog2.isShowing());

        // Toggling the order asks the camera again, raising the count to 2, then shows newest
        // first and stores 1 under save_edit.
        MainFileListView_blackbox1.btn_descend.performClick();
        assertTrue(Host.runUntil(3000, () -> camera.count(40997) == 2 && rows(MainFileListView_blackbox2.mListView).size() == 2));
        assertEquals(List.of("20240301_102000_I.mp4", "20240301_101500_I.mp4"), rows(MainFileListView_blackbox2.mListView));
        assertEquals(1, main.getSharedPreferences("save_edit", Context.MODE_PRIVATE).getInt("save_edit", -1));

        innerTab(1); // event: a new visit keeps the stored order
        List<String> events = rows(MainFileListView_blackbox2.mListView);
        assertFalse("closed once both parts are in", MainFileListView_blackbox2.mProgressDialog2.isShowing());
        assertEquals(9, events.size());
        // Newest first across both parts: the added 09:00:07 file of the later day heads the list,
        // and the stub's own 10:30 file of the day before ends it.
        assertEquals(List.of("20240302_090007_E.mp4", "20240301_103000_E.mp4"), List.of(events.get(0), events.get(8)));
        innerTab(2);
        assertEquals(List.of("20240301_220000_P.mp4"), rows(MainFileListView_blackbox2.mListView));
        innerTab(3);
        // The photo tab follows the same stored newest-first order, 10:45 before 10:40.
        assertEquals(List.of("20240301_104500_J.jpeg", "20240301_104000_J.jpeg"), rows(MainFileListView_blackbox5.mListView));

        MainFileListView_blackbox1.btn_descend.performClick(); // photo tab: back to camera order
        assertTrue(Host.runUntil(3000, () -> rows(MainFileListView_blackbox5.mListView).size() == 2
                && rows(MainFileListView_blackbox5.mListView).get(0).startsWith("20240301_104000")));
        // The toggle on the photo tab stored 0 over the 1 set earlier.
        assertEquals(0, main.getSharedPreferences("save_edit", Context.MODE_PRIVATE).getInt("save_edit", -1));
    }

    @Test
    public void emptyListClosesTheLoadingDialog() {
        // With no normal files on the stub, the reply holds no names, yet the loading dialog must
        // still close.
        camera.normal.clear();
        openCameraTab();
        assertEquals(List.of(), rows(MainFileListView_blackbox2.mListView));
        assertFalse(MainFileListView_blackbox2.mProgressDialog2.isShowing());
    }

    /** MainActivity started again in the same process, as after the camera's reboot: the camera tab is built anew. */
    @Test
    public void aSecondMainActivityShowsTheCameraTab() {
        openCameraTab();
        // A second MainActivity is launched on the same process state, so the static tab host and
        // list fields are taken over by the new one.
        main = Host.launch(camera).get();
        Host.run(3200);
        MainActivity.mTabHost.getTabWidget().getChildTabViewAt(2).performClick();
        // A count of 2, one request from the first activity's visit and one from the new camera
        // tab, shows the tab was built again and asked the camera.
        assertTrue(Host.runUntil(4000, () -> camera.count(40997) == 2));
        // The static btn_descend must be the second activity's view, not the one left from the
        // first.
        assertSame(MainFileListView_blackbox1.btn_descend, main.findViewById(R.id.btn_descend));
    }

    // ---- video download ----

    @Test
    public void downloadsARearVideoAsMp4() throws Exception {
        camera.audioDelayMillis = 4000; // the PCM ends well after the video
        openCameraTab();
        // Row 1 is 10:20, the recording with a rear channel; its send button opens a menu of
        // channels.
        row(MainFileListView_blackbox2.mListView, 1).findViewById(R.id.sendBtn).performClick();
        Host.run(50);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, menu.getListView().getAdapter().getCount()); // front and rear
        // Item 1 is the rear channel.
        shadowOf(menu).clickOnItem(1);
        assertTrue(Host.runUntil(20000, () -> alertShowing(R.string.file_download_complete)));

        // The rear download is saved under the camera's name with IB in place of I.
        Uri uri = savedVideo("Movies/talbelor/Normal/", "20240301_102000_IB.mp4");
        assertNotNull("MP4 in MediaStore", uri);
        List<String> tracks = new ArrayList<>();
        File copy = new File(main.getCacheDir(), "check.mp4");
        // Copies the MediaStore entry to a plain file, because IsoFile opens by path.
        Files.write(copy.toPath(), bytes(uri));
        try (IsoFile mp4 = new IsoFile(copy.getPath())) {
            for (TrackBox t : mp4.getMovieBox().getBoxes(TrackBox.class))
                tracks.add(t.getMediaBox().getHandlerBox().getHandlerType() + " "
                        + t.getSampleTableBox().getSampleSizeBox().getSampleCount());
        }
        // rear.h264 has 25 frames; its 16000 bytes of PCM make 8 frames of 1024 samples
        assertEquals(List.of("vide 25", "soun 8"), tracks);
        // The external files directory must be empty, so the pieces used to build the MP4 were
        // removed.
        assertEquals("temporary files gone", 0, main.getExternalFilesDir(null).listFiles().length);

        // After the completion alert is dismissed, the phone's file tab must list the saved file
        // as its only row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivity.mTabHost.getTabWidget().getChildTabViewAt(1).performClick(); // the phone's files
        assertTrue(Host.runUntil(5000, () -> MainFileListView.activity != null
                && MainFileListView.activity.mListView.getAdapter().getCount() == 1
                && ((String) MainFileListView.activity.mListView.getAdapter().getItem(0)).startsWith("20240301_102000_IB.mp4")));
    }

    @Test
    public void failedDownloadShowsTheError() {
        openCameraTab();
        // Queues a failure for the next 8200 the stub receives; it must be in place before the
        // download is asked for.
        camera.failNext.add(8200);
        row(MainFileListView_blackbox2.mListView, 0).findViewById(R.id.sendBtn).performClick();
        Host.run(50);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, menu.getListView().getAdapter().getCount()); // front only
        shadowOf(menu).clickOnItem(0);
        assertTrue(Host.runUntil(20000, () -> alertShowing(R.string.file_download_error)));
        // A failed download must leave no MediaStore row under the front file's name.
        assertNull(savedVideo("Movies/talbelor/Normal/", "20240301_101500_IA.mp4"));
    }

    // ---- photo download ----

    @Test
    public void downloadsAPhoto() throws Exception {
        openCameraTab();
        innerTab(3);
        row(MainFileListView_blackbox5.mListView, 1).findViewById(R.id.sendBtn).performClick();
        Uri[] uri = new Uri[1];
        // Polls MediaStore until the photo's row appears; the one-element array lets the lambda
        // hand the Uri out.
        assertTrue(Host.runUntil(10000, () -> (uri[0] = saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "Pictures/talbelor/Photo/", "20240301_104500_J.jpeg")) != null));
        // Row 1 in newest-first order is 10:45, and the saved bytes must equal photo2.jpg exactly.
        assertArrayEquals(Files.readAllBytes(new File(CameraStub.MEDIA, "photo2.jpg").toPath()), bytes(uri[0]));
    }

    @Test
    public void failedPhotoDownloadSaysSo() throws Exception {
        openCameraTab();
        innerTab(3);
        camera.failNext.add(8200); // the camera refuses the photo: its port sends nothing
        row(MainFileListView_blackbox5.mListView, 1).findViewById(R.id.sendBtn).performClick();
        // A toast count of exactly 1 shows the failure was reported once.
        assertTrue(Host.runUntil(10000, () -> ShadowToast.shownToastCount() == 1));
        assertEquals(main.getString(R.string.file_download_error), ShadowToast.getTextOfLatestToast());
        assertNull(saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/talbelor/Photo/", "20240301_104500_J.jpeg"));

        try (ServerSocket closed = new ServerSocket(0)) {
            MainProtocol.FILEDOWNPORT = closed.getLocalPort(); // nothing listens there once closed
        }
        // A second failure, this time at connect, must give a second error toast and close the
        // downloading dialog.
        row(MainFileListView_blackbox5.mListView, 1).findViewById(R.id.sendBtn).performClick();
        assertTrue(Host.runUntil(10000, () -> ShadowToast.shownToastCount() == 2));
        assertEquals(main.getString(R.string.file_download_error), ShadowToast.getTextOfLatestToast());
        assertFalse("downloading dialog closed", ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- playing ----

    @Test
    public void playsARecordingAndStopsOnBack() {
        List<byte[]> played = new ArrayList<>();
        // Each buffer written to an AudioTrack is cloned, so a later write into the same array
        // cannot change what was captured.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.clone()));
        // newest first: row 0 is the camera's file 1, the one with a rear recording
        RuntimeEnvironment.getApplication().getSharedPreferences("save_edit", Context.MODE_PRIVATE)
                .edit().putInt("save_edit", 1).commit();
        openCameraTab();
        ListView list = MainFileListView_blackbox2.mListView;
        assertEquals("20240301_102000_I.mp4", rows(list).get(0));
        // Tapping the row itself, not its send button, plays the file; with a rear channel a
        // channel menu comes first.
        list.performItemClick(row(list, 0), 0, 0);
        Host.run(50);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // rear
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MainFileFreeView.class.getName(), intent.getComponent().getClassName());
        // file_index 1 and file_ch 1: the camera's file 1, rear channel.
        assertEquals(1, intent.getIntExtra("file_index", -1));
        assertEquals(1, intent.getIntExtra("file_ch", -1));

        ActivityController<MainFileFreeView> player = Robolectric.buildActivity(MainFileFreeView.class, intent).setup();
        MainFileFreeView view = player.get();
        SeekBar seek = view.findViewById(R.id.file_preview_seekbar);
        TextView time = view.findViewById(R.id.file_preview_current_time);
        // Waits until the time text has left 00:00 and at least two audio buffers were played.
        assertTrue(Host.runUntil(8000, () -> !"00:00".equals(time.getText().toString()) && played.size() >= 2));
        assertEquals(25, seek.getMax()); // rear.pcm: 1 s at 25 fps
        // Progress equal to the maximum means playback reached the last frame.
        assertEquals(25, seek.getProgress());
        assertEquals("00:01", ((TextView) view.findViewById(R.id.file_preview_duration)).getText().toString());
        assertFalse(alertShowing(R.string.file_playback_error));
        byte[] pcm = readMedia("rear.pcm");
        byte[] first = played.get(0);
        // The first buffer played must match the start of rear.pcm byte for byte.
        assertArrayEquals(java.util.Arrays.copyOf(pcm, first.length), first);

        // BACK must stop playback and finish the screen within 5 s.
        view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Host.runUntil(5000, view::isFinishing));
    }

    @Test
    public void backWhilePreparingLeavesNoLateAlert() {
        openCameraTab();
        ListView list = MainFileListView_blackbox2.mListView;
        list.performItemClick(row(list, 0), 0, 0); // a front-only recording: no camera menu
        ActivityController<MainFileFreeView> player = Robolectric.buildActivity(MainFileFreeView.class,
                shadowOf(main).getNextStartedActivity()).setup();
        player.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.pause().stop().destroy(); // Android finishes the screen on BACK
        Host.run(21000); // past the 19 s of the player's watchdog
        // No playback error alert may turn up after the screen is gone.
        assertFalse(alertShowing(R.string.file_playback_error));
    }

    // ---- helpers ----

    /** The start as Start does it, then the third tab; waits for the normal list. */
    private void openCameraTab() {
        main = Host.launch(camera).get();
        Host.run(3200); // the live tab keeps the others locked for 3 s
        MainActivity.mTabHost.getTabWidget().getChildTabViewAt(2).performClick();
        // Waits for the first list request and for the loading dialog to close; 300 ms more let
        // the list settle before rows are read.
        assertTrue(Host.runUntil(4000, () -> camera.count(40997) == 1
                && !MainFileListView_blackbox2.mProgressDialog2.isShowing()));
        Host.run(300);
    }

    /** Clicks a tab of the camera tab's own tab host and waits for its list. */
    private void innerTab(int index) {
        Host.run(1100); // the previous switch locks the tabs for 1 s
        // Counting before the click lets the wait succeed on any new request, however many came
        // earlier.
        int before = camera.count(40997);
        TabWidget tabs = MainFileListView_blackbox1.mTabHost.getTabWidget();
        tabs.getChildTabViewAt(index).performClick();
        assertTrue(Host.runUntil(4000, () -> camera.count(40997) > before));
        Host.run(400);
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((String) list.getAdapter().getItem(i)).substring(0, list == MainFileListView_blackbox5.mListView ? 22 : 21));
        return names;
    }

    private static View row(ListView list, int position) {
        // getChildAt counts only rows on screen, so the position is shifted by the first visible
        // one; a row scrolled out of view gives null and fails.
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " shown", v);
        return v;
    }

    private static boolean alertShowing(int message) {
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        // Checks only the latest alert, and only while it is showing.
        return a != null && a.isShowing()
                && RuntimeEnvironment.getApplication().getString(message).equals(shadowOf(a).getMessage().toString());
    }

    private Uri savedVideo(String path, String name) {
        return saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path, name);
    }

    private Uri saved(Uri table, String path, String name) {
        // Looks up the row by relative_path and _display_name, the MediaStore columns for folder
        // and file name; returns null when nothing matches.
        try (Cursor c = main.getContentResolver().query(table, new String[]{"_id"},
                "relative_path = ? AND _display_name = ?", new String[]{path, name}, null)) {
            return c != null && c.moveToFirst() ? Uri.withAppendedPath(table, c.getString(0)) : null;
        }
    }

    private byte[] bytes(Uri uri) throws Exception {
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * Turns an IOException into an AssertionError, so tests without a throws clause can call it.
     */
    private static byte[] readMedia(String name) {
        try {
            return Files.readAllBytes(new File(CameraStub.MEDIA, name).toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
