/*
 * Drives TrimVideoActivity under Robolectric with real video files made by TestSupport, each
 * registered with ShadowMediaPlayer so that preparing it reports a duration. playable must run
 * before open, because the activity checks the video while it is being set up and closes at once
 * if the check fails. The pickFirstTwoSecondsAndSave helper then moves the end of the trimmer's
 * range and presses Save. The tests wait on the background trim and check the saved file, its
 * MediaStore row, the result screen and toast, and progress under a comma-decimal locale. They
 * also cover a cancel during or before the run, a failed publish, and a video that can't be
 * opened.
 */
package com.velradex.video.editor.maker.all.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.TestSupport;
import com.velradex.video.editor.maker.all.VideoSaveActivity;
import com.velradex.video.editor.maker.all.media.Media;
import com.velradex.video.editor.maker.all.videoTrimming.K4LVideoTrimmer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TrimVideoActivityTest {

    /**
     * Robolectric's application for the running test; its cache dir holds the inputs and its
     * external files dir receives the outputs.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A player opening path reports durationMs, as a device's would. */
    private static void playable(String path, int durationMs) {
        // The key must equal the exact path string the activity opens. The second MediaInfo
        // argument is the preparation delay, 0 here, so preparing finishes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    private TrimVideoActivity open(String path) {
        // The extra key is the one the activity reads its source from; setup() takes the activity
        // through create, start and resume, so any check made at creation has already run when
        // this returns.
        Intent intent = new Intent(app, TrimVideoActivity.class).putExtra("selectedVideoPath", path);
        return Robolectric.buildActivity(TrimVideoActivity.class, intent).setup().get();
    }

    /**
     * Pre-order depth-first walk that includes root itself when it matches, so the list follows
     * layout order and get(0) is the first match.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The video prepares, the end thumb is dragged to 2/3 of the bar (2 s of 3 s), then Save. */
    private void pickFirstTwoSecondsAndSave(TrimVideoActivity activity, String path) {
        // Robolectric's VideoView never prepares on its own, so the prepared callback is called by
        // hand with a player built from the same path; that player's duration is the one
        // registered by playable.
        K4LVideoTrimmer trimmer = activity.findViewById(R.id.k4lvideotrimmer);
        VideoView videoView = views(trimmer, VideoView.class).get(0);
        shadowOf(videoView).getOnPreparedListener().onPrepared(MediaPlayer.create(app, Uri.parse(path)));

        // The range bar is taken as the third child of the trimmer's first child, so this depends
        // on the trimmer's layout order.
        ViewGroup content = (ViewGroup) trimmer.getChildAt(0);
        View bar = content.getChildAt(2);
        // The 10 dp thumb is converted to pixels. x is the thumb plus 2/3 of the width between the
        // thumbs; for example, density 1 and a 320 px bar give 10 + 300 × 2/3 = 210.
        float thumb = 10 * app.getResources().getDisplayMetrics().density;
        float x = thumb + (bar.getWidth() - 2 * thumb) * 2 / 3;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point make a drag of zero length that places the thumb at x.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        // Every button reading "Save" is clicked, so a layout with two such buttons would start
        // two saves.
        for (Button button : views(trimmer, Button.class)) {
            if ("Save".contentEquals(button.getText())) {
                button.performClick();
            }
        }
    }

    @Test
    public void savingARangeWritesThatPartPublishesItAndOpensTheResultScreen() throws Exception {
        File video = TestSupport.makeVideo(new File(app.getCacheDir(), "clip.mp4"), 3, true);
        playable(video.getPath(), 3000);
        TrimVideoActivity activity = open(video.getPath());
        pickFirstTwoSecondsAndSave(activity, video.getPath());

        // The trim and publish run off the main thread; the result screen is the last step, so the
        // test waits up to 20 s for it.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoSaveActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Video created successfully!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Exactly one output in the hidden folder shows that no temporary or duplicate file is
        // left beside the trimmed one.
        File[] outputs = new File(app.getExternalFilesDir(null), ".MyVideoEditor").listFiles();
        assertEquals(1, outputs.length);
        assertTrue(outputs[0].getName().matches("trimmedVideo\\d+\\.mp4"));
        // 2/3 of 3 s is 2 s; the 0.15 s tolerance allows for cuts landing on frame or keyframe
        // boundaries.
        assertEquals(2.0, Double.parseDouble(TestSupport.probe(outputs[0], "format=duration")), 0.15);

        // The Media's path is the content Uri of the published copy, so the MediaStore row is
        // looked up through it.
        Media media = next.getParcelableExtra("media_object");
        try (Cursor row = app.getContentResolver().query(Uri.parse(media.getPath()), new String[]{
                MediaStore.Video.Media.RELATIVE_PATH, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The trailing slash is stripped because RELATIVE_PATH may be stored with or without
            // one.
            assertEquals("Movies/MyVideoEditor", row.getString(0).replaceAll("/$", ""));
            assertTrue(row.getString(1).matches("trimmedVideo\\d+\\.mp4"));
            assertEquals(outputs[0].length(), row.getLong(2));
        }
    }

    @Test
    public void cancellingARunningTrimLeavesNoOutputAndStaysOnTheTrimmer() throws Exception {
        // ffmpeg waits on a pipe that gets the video only after cancel: a run cancel failed to stop would succeed.
        File pipe = TestSupport.makePipe(new File(app.getCacheDir(), "held.mp4"));
        File video = TestSupport.makeVideo(new File(app.getCacheDir(), "clip.mkv"), 3, false);
        // The player entry uses the pipe's path, because that is the path the activity is given.
        playable(pipe.getPath(), 3000);
        TrimVideoActivity activity = open(pipe.getPath());
        pickFirstTwoSecondsAndSave(activity, pipe.getPath());
        // Cancel must be tapped only once ffmpeg has the pipe open, so the test covers a running
        // trim and not one that has not started.
        TestSupport.waitUntil(() -> TestSupport.ffmpegRunningOn(pipe), 10000);

        activity.progressDialog.findViewById(R.id.cancelCreationOfVideo_imgb).performClick();
        TestSupport.feedPipe(pipe, video);
        TestSupport.waitUntil(() -> !TestSupport.ffmpegRunningOn(pipe), 10000);
        // Three seconds of main-looper time let callbacks posted after the process ends run before
        // the assertions.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertFalse(activity.progressDialog.isShowing());
        assertFalse(activity.isFinishing());
        TestSupport.assertNothingSaved(activity);
    }

    @Test
    public void progressIsTheShareOfTheTrimmedRangeAlsoWithACommaDecimalSeparator() throws Exception {
        // The default locale is saved and restored in finally, because it is JVM-wide and would
        // leak into later tests.
        Locale locale = Locale.getDefault();
        // The German locale formats decimals with a comma, so the progress sum must not depend on
        // locale-formatted numbers.
        Locale.setDefault(Locale.GERMANY);
        try {
            File video = TestSupport.makeVideo(new File(app.getCacheDir(), "long.mp4"), 6, true);
            playable(video.getPath(), 6000);
            TrimVideoActivity activity = open(video.getPath());
            // Dragging to 2/3 of 6000 ms gives a 4000 ms range, so ffmpeg reaching about time=4.0
            // s should put the arc near 4000/4000 × 100 = 100.
            pickFirstTwoSecondsAndSave(activity, video.getPath()); // 4 s of the 6 s video

            // The arc as the run left it, before the result screen's own 100 at its opening.
            float[] shown = new float[1];
            TestSupport.waitUntil(() -> {
                boolean opened = shadowOf(activity).peekNextStartedActivity() != null;
                if (!opened) {
                    // The private progress field is read on each poll until the result screen
                    // starts, so shown[0] holds the last value the trim set.
                    shown[0] = ReflectionHelpers.getField(activity.progressView, "progress");
                }
                return opened;
            }, 20000);
            assertEquals(100f, shown[0], 5f);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void cancelTappedBeforeTheTrimHasStartedStopsIt() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the trim task exists but stays idle until
        // the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        File video = TestSupport.makeVideo(new File(app.getCacheDir(), "clip.mp4"), 3, true);
        playable(video.getPath(), 3000);
        TrimVideoActivity activity = open(video.getPath());
        pickFirstTwoSecondsAndSave(activity, video.getPath());
        // Idling runs the pre-execute step on the main thread, which shows the progress dialog.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.progressDialog.isShowing());

        activity.progressDialog.findViewById(R.id.cancelCreationOfVideo_imgb).performClick();
        // The held task runs only after cancel was tapped, on its own thread as an executor would
        // run it; join waits for it to end.
        Thread task = new Thread(held.get(0));
        task.start();
        task.join();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

        // A null session shows the task saw the cancel and started no ffmpeg process at all.
        assertNull(ReflectionHelpers.getField(activity, "ffmpegSession"));
        assertFalse(activity.progressDialog.isShowing());
        assertFalse(activity.isFinishing());
        TestSupport.assertNothingSaved(activity);
    }

    @Test
    public void aTrimThatCannotBePublishedOpensNoResultScreen() throws Exception {
        // Publishing is blocked before the activity opens, so the trim itself can still finish and
        // write outputPath.
        TestSupport.blockPublishing();
        File video = TestSupport.makeVideo(new File(app.getCacheDir(), "clip.mp4"), 3, true);
        playable(video.getPath(), 3000);
        TrimVideoActivity activity = open(video.getPath());
        pickFirstTwoSecondsAndSave(activity, video.getPath());

        // A set outputPath with the dialog hidden marks the end of the run, since this case starts
        // no result screen to wait for.
        TestSupport.waitUntil(() -> activity.outputPath != null && !activity.progressDialog.isShowing(), 20000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No toast at all, so neither the success message nor any other was shown.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aVideoThatCannotBeOpenedOrHasNoLengthClosesTheScreenWithAToast() {
        // No player entry is registered for this missing file, so the first check fails and gives
        // the message without dots.
        TrimVideoActivity missing = open(new File(app.getCacheDir(), "gone.mp4").getPath());
        assertEquals("This video can't process", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());

        // This path exists only as a player entry with duration 0. Its different message, with
        // dots, shows that a second, length check closed the screen.
        playable("/sdcard/empty.mp4", 0);
        TrimVideoActivity empty = open("/sdcard/empty.mp4");
        assertEquals("This video can't process...", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }
}
