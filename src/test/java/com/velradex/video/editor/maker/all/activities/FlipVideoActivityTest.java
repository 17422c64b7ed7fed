/*
 * Robolectric tests that run real flips on a 160x120 fixture video and judge them by comparing
 * first frames pixel by pixel. start() prepares the screen and waits for the flip card, then
 * flip() picks a choice in the sheet and taps Done. firstFrame() extracts each frame as grey bytes
 * with ffmpeg, and difference() averages the absolute grey difference, optionally mirroring the
 * second frame. A flip passes when the output is close to the input mirrored on the expected axis
 * (mean below 8) and far from it on the other axis (above 15).
 */
package com.velradex.video.editor.maker.all.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.TestSupport;
import com.velradex.video.editor.maker.all.VideoSaveActivity;
import com.velradex.video.editor.maker.all.media.Media;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FlipVideoActivityTest {
    /**
     * Must match the fixture's frame size, because difference() indexes each frame as W * H bytes.
     */
    private static final int W = 160, H = 120;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void horizontalFlipMirrorsTheFrameAndOpensTheSaveScreen() throws Exception {
        File input = TestSupport.makeVideo(folder.newFile("in.mp4"), 2, true);
        FlipVideoActivity activity = start(input);
        flip(activity, R.id.horizontalFlipSelection_btn);

        Intent next = TestSupport.nextStartedActivity(activity, 30000);
        assertEquals(VideoSaveActivity.class.getName(), next.getComponent().getClassName());
        Media media = next.getParcelableExtra("media_object");
        assertTrue(media.getName(), media.getName().matches("myHFlipVideo\\d+\\.mp4"));
        assertEquals("Movies/MyVideoEditor", TestSupport.relativePath(activity, Uri.parse(media.getPath())));
        // The output is read from the work file with the "myHFlipVideo" prefix.
        byte[] in = firstFrame(input), out = firstFrame(TestSupport.workFile(activity, "myHFlipVideo"));
        // Mirrored left-right, the input matches the output to within 8 grey levels on average.
        assertTrue(difference(out, in, true, false) < 8);
        // Without mirroring the mean difference is above 15, so the frame really changed.
        assertTrue(difference(out, in, false, false) > 15);
    }

    @Test
    public void verticalChoiceFlipsTopToBottom() throws Exception {
        File input = TestSupport.makeVideo(folder.newFile("in.mp4"), 2, true);
        FlipVideoActivity activity = start(input);
        flip(activity, R.id.verticalFlipSelection_btn);

        TestSupport.nextStartedActivity(activity, 30000);
        // The vertical result is also stored under the "myHFlipVideo" prefix.
        byte[] in = firstFrame(input), out = firstFrame(TestSupport.workFile(activity, "myHFlipVideo"));
        assertTrue(difference(out, in, false, true) < 8);
        assertTrue(difference(out, in, true, false) > 15);
    }

    @Test
    public void leavingTheScreenEndsItsRefreshLoop() throws Exception {
        File video = TestSupport.makeVideo(folder.newFile("in.mp4"), 2, true);
        // Built through the controller instead of start(), because the closing helper needs the
        // controller.
        ActivityController<FlipVideoActivity> controller = Robolectric.buildActivity(
                FlipVideoActivity.class, new Intent().putExtra("selectedVideoPath", video.getPath())).setup();
        TestSupport.prepare(controller.get().videoView, video, 2000); // starts the loop
        TestSupport.assertNothingQueuedAfterClosing(controller);
    }

    private FlipVideoActivity start(File video) throws Exception {
        Intent intent = new Intent().putExtra("selectedVideoPath", video.getPath());
        FlipVideoActivity activity = Robolectric.buildActivity(FlipVideoActivity.class, intent).setup().get();
        TestSupport.prepare(activity.videoView, video, 2000);
        // The flip card becomes visible only after the prepared callback has run, so the sheet is
        // not opened earlier.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.flipCardview).getVisibility() == View.VISIBLE, 5000);
        return activity;
    }

    /** Opens the flip sheet, taps the choice, lets its bounce end, then taps Done. */
    private static void flip(FlipVideoActivity activity, int choice) throws InterruptedException {
        activity.findViewById(R.id.fliptypeBtn).performClick();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(choice).performClick();
        // Done is tapped only after 500 ms, so the bounce animation has ended first.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        sheet.findViewById(R.id.flip_done_btn).performClick();
    }

    /** The first frame as 8-bit grey pixels. */
    private byte[] firstFrame(File video) throws Exception {
        // Named after the video, so the input and output frames land in different files.
        File raw = new File(folder.getRoot(), video.getName() + ".gray");
        // One frame in the "gray" pixel format is one byte per pixel, 160 * 120 = 19200 bytes.
        TestSupport.run(Arrays.asList("ffmpeg", "-y", "-nostdin", "-loglevel", "error", "-i", video.getPath(),
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", raw.getPath()));
        return Files.readAllBytes(raw.toPath());
    }

    /** Mean grey difference between a and b, with b mirrored left-right and/or top-bottom. */
    private static double difference(byte[] a, byte[] b, boolean mirrorX, boolean mirrorY) {
        long sum = 0;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // With mirrorX, x = 0 reads b's column 159, and x = 159 reads column 0.
                int bx = mirrorX ? W - 1 - x : x, by = mirrorY ? H - 1 - y : y;
                // & 0xff turns Java's signed bytes into 0..255 before subtracting.
                sum += Math.abs((a[y * W + x] & 0xff) - (b[by * W + bx] & 0xff));
            }
        }
        // The summed difference is divided by the 19200 pixels, giving a mean in 0..255.
        return (double) sum / (W * H);
    }
}
