/*
 * Exercises the phone-side file lists in MainActivity's second tab. Files are put into
 * Robolectric's MediaStore with add, the app is launched through the intro, and open() switches to
 * tab 1 and one of its inner tabs, returning the photo list for kind 3 and MainFileListView's list
 * otherwise. Rows are driven by synthetic touch sequences from gesture, which asserts the row
 * slides back, so tap, long press and swipe differ only in hold time and sideways distance.
 * Opening plays or views a file, a long press sends a chooser, a swipe asks file_remove_quest, and
 * exists() checks the MediaStore row directly.
 */
package com.lanrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbelor.w350.setting.ActivitySetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.CameraStub;

/** The files saved on the phone, from MainActivity's second tab. */
@RunWith(RobolectricTestRunner.class)
public class PhoneFilesTest {

    /**
     * Relative paths the lists read; NORMAL is shown by inner tab 0, while the Event folder
     * belongs to inner tab 1.
     */
    private static final String NORMAL = "Movies/talbelor/Normal/";
    private static final String PHOTO = "Pictures/talbelor/Photo/";

    private CameraStub camera;
    private ActivityController<MainActivity> main;

    @Before
    public void start() throws Exception {
        // A fresh process: no settings tab seen yet, no socket, teardown armed.
        ActivitySetting.mContext = null;
        MainFileListView.mShareValue = 0;
        // Clears wasKilled so a kill in an earlier test can't fail the checks below.
        ShadowProcess.reset();
        camera = Host.prepare();
    }

    @After
    public void stop() {
        camera.stop();
    }

    /** Starts from the launcher as the README's start does, then opens tab 1 and its tab "kind". */
    private ListView open(int kind) {
        main = Host.launch(camera);
        assertTrue(camera.preview);
        // Tab 1 of MainActivity holds the file lists; idle moves only the looper clock, with no
        // real-time wait.
        MainActivity.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
        idle(300);
        // Kind 0 stays on the inner tab selected first.
        if (kind > 0) {
            MainFileListViewEntry.mTabHost.getTabWidget().getChildTabViewAt(kind).performClick();
            idle(300);
        }
        idle(500);
        // Photos have their own list; every video kind shares MainFileListView.activity, which is
        // why tab switches are checked through it.
        return kind == 3 ? MainFileListViewPhoto.mListView : MainFileListView.activity.mListView;
    }

    private static Uri add(Uri collection, String name, String path, String mime, byte[] bytes) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // The row gets name, relative path and MIME type first; the bytes are then written through
        // the returned uri so the entry has content.
        Uri uri = resolver.insert(collection, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    private static Uri video(String name, String path) throws Exception {
        // 64 zero bytes are enough for the list, play and share checks here.
        return add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, name, path, "video/mp4", new byte[64]);
    }

    private static Uri photo(String name, String media) throws Exception {
        // Real JPEG bytes, read from stubs/camera relative to the working directory, because the
        // viewer decodes them and the test checks a bitmap width above 0.
        return add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, PHOTO, "image/jpeg",
                Files.readAllBytes(Paths.get("stubs/camera", media)));
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        // Only rows laid out as children are read, so this covers the visible rows, enough for the
        // short lists here.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvCoustId)).getText().toString());
        return names;
    }

    private static boolean exists(Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            // A deleted uri gives an empty cursor, so moveToFirst returns false.
            return c.moveToFirst();
        }
    }

    private static void touch(ListView list, long down, int action, float x, float y) {
        // Every event of one gesture shares the down time and takes the current uptime, so the
        // list sees one continuous gesture.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger on a row: held for holdMs, moved sideways by dx in steps of 100 ms (no fling), lifted. */
    private static void gesture(ListView list, int row, long holdMs, float dx) {
        View v = list.getChildAt(row);
        // x at one eighth of the width and y at the row's middle keep the finger on that row.
        float x = list.getWidth() / 8f, y = v.getTop() + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, x, y);
        // Hold time tells tap from long press: 30 ms for a tap, 1000 ms for a long press.
        idle(holdMs);
        // Five moves of dx/5, 100 ms apart; for dx of 0.6 width the finger ends at 0.125 + 0.6 =
        // 0.725 of the width, and the slow steps keep it from being a fling.
        for (int i = 1; dx != 0 && i <= 5; i++) {
            touch(list, down, MotionEvent.ACTION_MOVE, x + dx * i / 5, y);
            idle(100);
        }
        touch(list, down, MotionEvent.ACTION_UP, x + dx, y);
        idle(300);
        // Whatever the gesture, the row's translation is back at 0 once it ends, even after a
        // swipe that opens the dialog.
        assertEquals("the row is put back", 0f, v.getTranslationX(), 0f);
    }

    private static void tap(ListView list, int row) {
        gesture(list, row, 30, 0);
    }

    private static void longPress(ListView list, int row) {
        gesture(list, row, 1000, 0);
    }

    private static void swipe(ListView list, int row) {
        // 0.6 of the width; the test with 0.3 shows a shorter swipe opens nothing.
        gesture(list, row, 30, list.getWidth() * 0.6f);
    }

    /** The open remove-confirm dialog, or null. */
    private static AlertDialog confirm() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String quest = RuntimeEnvironment.getApplication().getString(R.string.file_remove_quest);
        // Only a showing alert with the file_remove_quest message counts, so any other alert reads
        // as null.
        return d != null && d.isShowing() && quest.equals(shadowOf(d).getMessage().toString()) ? d : null;
    }

    private static void answer(int button) {
        // Throws NullPointerException when no confirm dialog is open; the 400 ms lets the answer's
        // effects reach the list before the asserts.
        confirm().getButton(button).performClick();
        idle(400);
    }

    private Intent next() {
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private static Intent shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing goes through a chooser; the inner intent carries the uri in EXTRA_STREAM.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void videosListPlayShareAndSwipeDelete() throws Exception {
        Uri b = video("20240301_101500_IA.mp4", NORMAL);
        Uri a = video("20240301_100000_IB.mp4", NORMAL);
        video("20240301_102000_EA.mp4", "Movies/talbelor/Event/");
        ListView list = open(0);
        // Listed in the opposite order to insertion, and the Event file is absent from this tab.
        assertEquals(Arrays.asList("20240301_100000_IB.mp4", "20240301_101500_IA.mp4"), rows(list));

        // Row 1 is b, whose uri string becomes the VideoView's path.
        tap(list, 1);
        Intent play = next();
        assertEquals(MainFileDownView2.class.getName(), play.getComponent().getClassName());
        // Built from the captured intent, since Robolectric records the start but does not run it.
        MainFileDownView2 player = Robolectric.buildActivity(MainFileDownView2.class, play).setup().get();
        MyVideoView video = player.findViewById(R.id.videoView1);
        assertEquals(b.toString(), shadowOf(video).getVideoPath());
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Opening the player leaves OnStopFlag false, where prepare set it true.
        assertFalse(MainProtocol.OnStopFlag);

        longPress(list, 0);
        Intent send = shared(next());
        assertEquals(a, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Neither a tap nor a long press opened the confirm dialog.
        assertNull("a tap or a long press is no swipe", confirm());

        swipe(list, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(exists(b));
        assertTrue(exists(a));
        assertEquals(Arrays.asList("20240301_100000_IB.mp4"), rows(list));

        // Inner tab 1 lists only the Event folder's video.
        MainFileListViewEntry.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
        idle(800);
        assertEquals(Arrays.asList("20240301_102000_EA.mp4"), rows(MainFileListView.activity.mListView));
    }

    @Test
    public void cancelledSwipeKeepsTheVideo() throws Exception {
        Uri a = video("20240301_100000_IA.mp4", NORMAL);
        ListView list = open(0);
        swipe(list, 0);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(exists(a));
        assertEquals(Arrays.asList("20240301_100000_IA.mp4"), rows(list));
    }

    @Test
    public void swipeShorterThanHalfTheRowOpensNoDialog() throws Exception {
        video("20240301_100000_IA.mp4", NORMAL);
        ListView list = open(0);
        gesture(list, 0, 30, list.getWidth() * 0.3f);
        assertNull(confirm());
        gesture(list, 0, 30, list.getWidth() * 0.6f);
        assertNotNull(confirm());
    }

    @Test
    public void photosListViewBackShareAndSwipeDelete() throws Exception {
        Uri p2 = photo("20240301_104500_J.jpeg", "photo2.jpg");
        Uri p1 = photo("20240301_104000_J.jpeg", "photo1.jpg");
        ListView list = open(3);
        assertEquals(Arrays.asList("20240301_104000_J.jpeg", "20240301_104500_J.jpeg"), rows(list));

        tap(list, 1);
        Intent view = next();
        assertEquals(MainPhotoView.class.getName(), view.getComponent().getClassName());
        assertEquals(p2.toString(), view.getStringExtra("filename"));
        // Stepped in Android's order for opening a second activity and coming back: main pauses,
        // the viewer starts, main stops; after back, main restarts and resumes, then the viewer
        // stops.
        main.pause();
        ActivityController<MainPhotoView> photo = Robolectric.buildActivity(MainPhotoView.class, view).setup();
        main.stop();
        ImageView image = photo.get().findViewById(R.id.photoview_image);
        // The JPEG bytes were decoded into a bitmap with a real width.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
        photo.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(photo.get().isFinishing());
        photo.pause();
        main.restart().resume();
        photo.stop().destroy();
        idle(500);
        // Coming back this way must keep the socket, the process and the camera link, and leave
        // OnStopFlag true.
        assertTrue("connection kept", MainProtocol.mSock != null && !MainProtocol.mSock.isClosed());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(camera.joined);
        assertTrue(MainProtocol.OnStopFlag);

        longPress(list, 0);
        assertEquals(p1, shared(next()).getParcelableExtra(Intent.EXTRA_STREAM));

        swipe(list, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(exists(p1));
        assertEquals(Arrays.asList("20240301_104500_J.jpeg"), rows(list));
    }

    /** Tabs chosen one right after the other: each folder's rows land in its own tab's list. */
    @Test
    public void quickSwitchKeepsEachTabsOwnVideos() throws Exception {
        video("20240301_100000_IA.mp4", NORMAL);
        video("20240301_102000_EA.mp4", "Movies/talbelor/Event/");
        main = Host.launch(camera);
        MainActivity.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
        // Only 50 ms before the inner switch, so the first tab's load may still be running when
        // the second starts.
        idle(50);
        MainFileListViewEntry.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
        idle(800);
        // The Event tab must show only its own file, not the Normal one loaded just before.
        assertEquals(Arrays.asList("20240301_102000_EA.mp4"), rows(MainFileListView.activity.mListView));
    }

    /** A photo or video whose name has another length than the app's own opens, shares and deletes. */
    @Test
    public void otherNameLengthsOpenShareAndDelete() throws Exception {
        // Names unlike the app's pattern: a short photo name and a video name with a suffix.
        Uri p = photo("IMG_0001.jpg", "photo1.jpg");
        Uri v = video("20240301_100000_IA (1).mp4", NORMAL);
        ListView list = open(3);
        tap(list, 0);
        assertEquals(p.toString(), next().getStringExtra("filename"));
        longPress(list, 0);
        assertEquals(p, shared(next()).getParcelableExtra(Intent.EXTRA_STREAM));
        swipe(list, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(exists(p));
        // Back to inner tab 0 for the video.
        MainFileListViewEntry.mTabHost.getTabWidget().getChildTabViewAt(0).performClick();
        idle(800);
        tap(MainFileListView.activity.mListView, 0);
        // A video tap carries its uri string in the filename extra too.
        assertEquals(v.toString(), next().getStringExtra("filename"));
    }
}
