/*
 * Checks VideoPreviewActivity's player screen. build() makes a 2.5 s video in a temporary folder,
 * opens the activity with its path and asserts that the VideoView was given that path. Each test
 * then has TestSupport.prepareVideoView report a duration and frame size, and advances the main
 * looper so the periodic updates run. Together the tests cover the seek bar and mm:ss labels while
 * playing, a pause that stops updates, completion, a zero-length source, and that nothing stays
 * queued once the screen closes.
 */
package com.velradex.video.editor.maker.all.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {

    /**
     * The folder and the video made in it are deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * For tests that never need to destroy the activity.
     */
    private VideoPreviewActivity open() throws Exception {
        return build().get();
    }

    private ActivityController<VideoPreviewActivity> build() throws Exception {
        File video = TestSupport.makeVideo(tmp.newFile("v.mp4"), 2.5, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPreviewActivity.class)
                .putExtra("video_path", video.getAbsolutePath());
        ActivityController<VideoPreviewActivity> controller = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup();
        // The VideoView must hold the absolute path as given, which shows the extra was passed
        // through unchanged.
        assertEquals(video.getAbsolutePath(), shadowOf((VideoView) controller.get().findViewById(R.id.previewVideoview)).getVideoURIString());
        return controller;
    }

    private static String text(VideoPreviewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playsWithSeekBarAndTimeLabelsUntilTheScreenCloses() throws Exception {
        ActivityController<VideoPreviewActivity> controller = build();
        VideoPreviewActivity activity = controller.get();
        VideoView videoView = activity.findViewById(R.id.previewVideoview);
        SeekBar seekBar = activity.findViewById(R.id.videoview_seekbar_preview);
        // Reports 2500 ms at 160×120, as a prepared player would.
        TestSupport.prepareVideoView(videoView, 2500, 160, 120);
        // 250 ms lets the first scheduled update run after preparation.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));

        assertTrue(videoView.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videopreview_cv).getVisibility());
        // The bar counts whole seconds, 2500 ms truncated to 2, and the total label shows the same
        // 2 s.
        assertEquals(2, seekBar.getMax());
        assertEquals("00:00", text(activity, R.id.video_currently_playing_time_tv_preview));
        assertEquals("00:02", text(activity, R.id.video_total_duration_tv_preview));

        // Moving the position stands for playback advancing without real decoding.
        videoView.seekTo(1400);  // the player moves on
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // 1400 ms truncates to 1 s, so both the bar and the label move to 1 once an update runs
        // within the 500 ms.
        assertEquals(1, seekBar.getProgress());
        assertEquals("00:01", text(activity, R.id.video_currently_playing_time_tv_preview));

        // Destroys the activity through the controller and fails if any update is still queued on
        // the looper.
        TestSupport.assertNothingQueuedAfterClosing(controller);
    }

    @Test
    public void pauseStopsTheLabelsAndCompletionFillsTheBar() throws Exception {
        VideoPreviewActivity activity = open();
        VideoView videoView = activity.findViewById(R.id.previewVideoview);
        SeekBar seekBar = activity.findViewById(R.id.videoview_seekbar_preview);
        TestSupport.prepareVideoView(videoView, 2500, 160, 120);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));

        // The same button toggles, so one click from playing means paused.
        activity.findViewById(R.id.video_pause_play_imgbutton_preview).performClick();
        assertFalse(videoView.isPlaying());
        videoView.seekTo(1400);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The label still reads 00:00 after 1 s, so pausing stopped the updates rather than only
        // the player.
        assertEquals("00:00", text(activity, R.id.video_currently_playing_time_tv_preview));

        // The listener is called with a null player, so completion must fill the bar without using
        // its argument.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(2, seekBar.getProgress());
    }

    @Test
    public void sourceWithoutDurationNeitherPlaysNorShowsTheCard() throws Exception {
        VideoPreviewActivity activity = open();
        VideoView videoView = activity.findViewById(R.id.previewVideoview);
        // A zero duration and zero size stand for a source with no playable length.
        TestSupport.prepareVideoView(videoView, 0, 0, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        assertFalse(videoView.isPlaying());
        // INVISIBLE, not GONE, so the card still takes its space in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.videopreview_cv).getVisibility());
    }
}
