/*
 * Prints observations instead of asserting them, so it reports what the app shows even when
 * something is missing.
 */
package com.lanrinex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lanrinex.intro.MainIntro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.CameraStub;

/**
 * The start: does the host's part (Host), then starts intro.MainIntro as Android would, follows the
 * activity it starts, runs the main looper while the live tab connects to the camera stand-in and
 * prints what the screen shows. Left out of the test run; the README runs it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        CameraStub camera = Host.prepare();
        MainIntro intro = Robolectric.buildActivity(MainIntro.class).setup().get();
        say("intro version label: " + ((TextView) intro.findViewById(R.id.textview_firmware)).getText());
        // 1200 ms of looper time for the intro to start its next activity; unlike Host.launch
        // there is no polling.
        Host.run(1200);
        Intent next = shadowOf(intro).getNextStartedActivity();
        say("intro started: " + (next == null ? "nothing" : next.getComponent().getClassName()));
        if (next == null)
            return;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Seconds from the start.seconds system property, 8 when unset, turned into milliseconds.
        Host.run(Long.getLong("start.seconds", 8) * 1000);

        TabWidget tabs = MainActivity.mTabHost.getTabWidget();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.append(i == 0 ? "" : " | ")
                    .append(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
        say("tabs: " + titles + " (current: " + MainActivity.mTabHost.getCurrentTabTag() + ")");
        say("SSID: " + ((TextView) main.findViewById(R.id.main_ssid)).getText());
        say("camera label: " + ((TextView) main.findViewById(R.id.main_ch)).getText());
        Drawable frame = ((ImageView) main.findViewById(R.id.musicimage)).getDrawable();
        // No BitmapDrawable on the image means no frame was decoded within the run.
        say("live image: " + (frame instanceof BitmapDrawable
                ? "frame " + ((BitmapDrawable) frame).getBitmap().getWidth() + "x"
                + ((BitmapDrawable) frame).getBitmap().getHeight() + " from the renderer stand-in"
                : "no frame drawn"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing is reported, by its title.
        say("open dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none"));
        say("firmware text read: " + camera.firmware() + " (VER_CHECK=" + MainProtocol.VER_CHECK
                + ", FHD_CHECK=" + MainProtocol.FHD_CHECK + ")");
        say("camera: joined=" + camera.joined + ", preview=" + camera.preview + ", commands received="
                + camera.received);
        camera.stop();
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
