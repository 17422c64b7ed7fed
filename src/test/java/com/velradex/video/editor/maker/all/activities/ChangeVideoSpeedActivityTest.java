/*
 * Tests ChangeVideoSpeedActivity under Robolectric with real conversions of generated clips. start
 * opens the screen for a video in FAST_MOTION or SLOW_MOTION mode and waits for the speed card,
 * openSheet shows the speed sheet, slide taps a slider at a fraction of its track, and the convert
 * button then runs the conversion, whose output is measured with probes. Fast output must last the
 * input length divided by the speed, slow output the input length times the size of the negative
 * value. Cancel tests read from a pipe file, so an ffmpeg that cancel did not stop would only
 * finish once the pipe is fed.
 */
package com.velradex.video.editor.maker.all.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ChangeVideoSpeedActivityTest {

    /**
     * Input files live here and are removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Overwritten by every start, so in tests that start twice only the last activity is held.
     */
    private ActivityController<ChangeVideoSpeedActivity> controller;

    @Test
    public void fastMotionAtTwoHalvesTheVideoAndOpensTheSaveScreen() throws Exception {
        File input = TestSupport.makeVideo(folder.newFile("in.mp4"), 2, true);
        ChangeVideoSpeedActivity activity = start(input, "FAST_MOTION");
        Dialog sheet = openSheet(activity);
        slide(sheet.findViewById(R.id.bubbleSeekbar), 2 / 3f); // 1.0 .. 2.5: 2.0
        sheet.findViewById(R.id.convertVideoButton).performClick();

        Intent next = TestSupport.nextStartedActivity(activity, 30000);
        assertEquals(VideoSaveActivity.class.getName(), next.getComponent().getClassName());
        Media media = next.getParcelableExtra("media_object");
        // The published name is fastforwardedVideo followed by digits, stored under
        // Movies/MyVideoEditor.
        assertTrue(media.getName(), media.getName().matches("fastforwardedVideo\\d+\\.mp4"));
        assertEquals("Movies/MyVideoEditor", TestSupport.relativePath(activity, Uri.parse(media.getPath())));
        File output = TestSupport.workFile(activity, "fastforwardedVideo");
        assertEquals(duration(input) / 2, duration(output), 0.25); // 10 fps: a frame or two more
        assertEquals("Video created successfully!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slidersAtNormalSpeedArePushedBackWithAToast() throws Exception {
        File input = TestSupport.makeVideo(folder.newFile("in.mp4"), 2, true);
        ChangeVideoSpeedActivity fast = start(input, "FAST_MOTION");
        Dialog sheet = openSheet(fast);
        // At 1.0 the fast slider is refused with a toast and the label returns to 1.5x, the speed
        // the sheet opens with.
        slide(sheet.findViewById(R.id.bubbleSeekbar), 0); // 1.0
        assertEquals("1.0 speed will give you normal video only...", ShadowToast.getTextOfLatestToast());
        assertEquals("1.5x", ((TextView) sheet.findViewById(R.id.present_speed_value_tv)).getText().toString());

        ChangeVideoSpeedActivity slow = start(input, "SLOW_MOTION");
        sheet = openSheet(slow);
        // The slow track spans 0 to -6, so 4/6 of it gives -4; dropping to 0 is refused and the
        // label shows -2.0, not the previous -4.
        slide(sheet.findViewById(R.id.bubbleSeekbar_slow), 4 / 6f); // -4
        slide(sheet.findViewById(R.id.bubbleSeekbar_slow), 0); // 0, back to -2
        assertEquals("0 speed will give you normal video only...", ShadowToast.getTextOfLatestToast());
        assertEquals("-2.0", ((TextView) sheet.findViewById(R.id.present_speed_value_tv)).getText().toString());
        sheet.findViewById(R.id.convertVideoButton).performClick();
        TestSupport.nextStartedActivity(slow, 30000);
        // At -2 the slowed video lasts twice the input, 2 s becoming 4 s, within 0.25.
        assertEquals(duration(input) * 2, duration(TestSupport.workFile(slow, "slowMotionVideo")), 0.25);
    }

    @Test
    public void cancelStopsTheConversion() throws Exception {
        // ffmpeg waits on a pipe that gets the video only after cancel: a run cancel failed to stop would succeed.
        File video = TestSupport.makeVideo(folder.newFile("video.mkv"), 2, true);
        File input = TestSupport.makePipe(new File(folder.getRoot(), "in.mkv"));
        ChangeVideoSpeedActivity activity = start(input, "SLOW_MOTION");
        openSheet(activity).findViewById(R.id.convertVideoButton).performClick();
        TestSupport.waitUntil(() -> TestSupport.ffmpegRunningOn(input), 10000);

        activity.progressDialog.findViewById(R.id.cancelCreationOfVideo_imgb).performClick();
        // The dialog must close at once on cancel, before ffmpeg has ended.
        assertFalse(activity.progressDialog.isShowing());
        // The video reaches the pipe only after cancel; a run still alive would now finish and
        // open the save screen.
        TestSupport.feedPipe(input, video);
        TestSupport.waitUntil(() -> !TestSupport.ffmpegRunningOn(input), 10000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // No save screen may have started after the run ended.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void soundAndPictureBothTakeTheSpeedTheSheetShows() throws Exception {
        File input = TestSupport.makeVideo(folder.newFile("in.mp4"), 4, true);
        // From a 4 s input: 4/1.5 ≈ 2.67 s, 4/2.5 = 1.6 s and 4 × 6 = 24 s, for both streams.
        assertBothStreamsLast(4 / 1.5, input, "FAST_MOTION", null); // 1.5x, as the sheet opens
        assertBothStreamsLast(4 / 2.5, input, "FAST_MOTION", 1f); // 2.5x
        assertBothStreamsLast(4 * 6, input, "SLOW_MOTION", 1f); // -6
    }

    @Test
    public void cancelTappedBeforeTheConversionStartsKeepsItFromStarting() throws Exception {
        // EncodeTask waits until cancel is tapped; an ffmpeg it then started would wait on the pipe.
        PausedExecutorService background = new PausedExecutorService();
        // The encode task is held in this executor until runAll, so cancel is tapped before it
        // begins.
        ShadowPausedAsyncTask.overrideExecutor(background);
        File input = TestSupport.makePipe(new File(folder.getRoot(), "in.mkv"));
        ChangeVideoSpeedActivity activity = start(input, "FAST_MOTION");
        openSheet(activity).findViewById(R.id.convertVideoButton).performClick();
        TestSupport.waitUntil(() -> activity.progressDialog.isShowing(), 5000);

        activity.progressDialog.findViewById(R.id.cancelCreationOfVideo_imgb).performClick();
        background.runAll();
        Thread.sleep(1000); // a started ffmpeg would be up by now
        // No ffmpeg may be reading the pipe, and the dialog must close with nothing saved.
        assertFalse(TestSupport.ffmpegRunningOn(input));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(activity.progressDialog.isShowing());
        TestSupport.assertNothingSaved(activity);
    }

    @Test
    public void aVideoThatCannotBePublishedOpensNoSaveScreen() throws Exception {
        TestSupport.blockPublishing();
        ChangeVideoSpeedActivity activity = start(TestSupport.makeVideo(folder.newFile("in.mp4"), 2, true), "FAST_MOTION");
        openSheet(activity).findViewById(R.id.convertVideoButton).performClick();
        TestSupport.waitUntil(() -> activity.progressDialog.isShowing(), 5000);
        // The dialog is first awaited showing, then gone, so the check runs after the failed
        // publish instead of before the run starts.
        TestSupport.waitUntil(() -> !activity.progressDialog.isShowing(), 30000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void progressMovesWhereNumbersTakeADecimalComma() throws Exception {
        File input = TestSupport.makeVideo(folder.newFile("in.mp4"), 2, true);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ChangeVideoSpeedActivity activity = start(input, "SLOW_MOTION");
            openSheet(activity).findViewById(R.id.convertVideoButton).performClick();
            // Progress is read from the view's private field by reflection; a value above 0 shows
            // a report was parsed under the German locale.
            TestSupport.waitUntil(() -> ReflectionHelpers.<Float>getField(activity.progressView, "progress") > 0, 30000);
            assertTrue(activity.progressDialog.isShowing()); // the run's own progress, not the 100 it closes with
            // Waits for the save screen so the run ends before the locale is restored.
            TestSupport.nextStartedActivity(activity, 30000);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void leavingTheScreenStopsItsPlaybackTick() throws Exception {
        start(TestSupport.makeVideo(folder.newFile("in.mp4"), 2, true), "FAST_MOTION");
        // Closes the screen through the controller and checks that nothing stays queued.
        TestSupport.assertNothingQueuedAfterClosing(controller);
    }

    private ChangeVideoSpeedActivity start(File video, String mode) throws Exception {
        Intent intent = new Intent().putExtra("selectedVideoPath", video.getPath()).putExtra("comingFor", mode);
        controller = Robolectric.buildActivity(ChangeVideoSpeedActivity.class, intent).setup();
        ChangeVideoSpeedActivity activity = controller.get();
        TestSupport.prepare(activity.videoView, video, 2000);
        // The speed card becomes visible only after the prepare step, so tests do not tap buttons
        // before the screen is ready.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.speedCardview).getVisibility() == View.VISIBLE, 5000);
        return activity;
    }

    private static Dialog openSheet(ChangeVideoSpeedActivity activity) throws InterruptedException {
        activity.findViewById(R.id.fastBtn).performClick();
        // Waits until the latest dialog is showing and holds the fast slider; both modes' sheets
        // are found through this id.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.bubbleSeekbar) != null, 5000);
        return ShadowDialog.getLatestDialog();
    }

    /** A finger put down and lifted at this fraction of the slider's track. */
    private static void slide(View bar, float fraction) {
        // An 18 dp margin is assumed at each end: with width 400 px and density 1, pad is 18 and
        // fraction 0.5 gives x = 18 + 0.5 × 364 = 200.
        float pad = 18 * bar.getResources().getDisplayMetrics().density;
        float x = pad + fraction * (bar.getWidth() - 2 * pad);
        // A down and an up at the same point and time 0 act as a tap, not a drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
    }

    /** Converts (the slider at fraction, or as the sheet opens) and checks the video and audio streams' lengths. */
    private void assertBothStreamsLast(double seconds, File input, String mode, Float fraction) throws Exception {
        ChangeVideoSpeedActivity activity = start(input, mode);
        Dialog sheet = openSheet(activity);
        // A null fraction leaves the slider where the sheet opens it.
        if (fraction != null) {
            slide(sheet.findViewById(mode.equals("FAST_MOTION") ? R.id.bubbleSeekbar : R.id.bubbleSeekbar_slow), fraction);
        }
        sheet.findViewById(R.id.convertVideoButton).performClick();
        TestSupport.nextStartedActivity(activity, 60000);
        File output = TestSupport.workFile(activity, mode.equals("FAST_MOTION") ? "fastforwardedVideo" : "slowMotionVideo");
        // One duration per stream; exactly two must exist, video and audio, each within 0.3 s.
        String[] streams = TestSupport.probe(output, "stream=duration").split("\n");
        assertEquals(2, streams.length);
        for (String stream : streams) {
            assertEquals(seconds, Double.parseDouble(stream), 0.3); // 10 fps: up to a few frames more
        }
        // The output is deleted so the next run in the same test leaves only its own file under
        // the shared name prefix.
        assertTrue(output.delete());
    }

    private static double duration(File file) throws Exception {
        // Reads the container's duration in seconds from the probe's text.
        return Double.parseDouble(TestSupport.probe(file, "format=duration"));
    }
}
