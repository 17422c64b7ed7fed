/*
 * Robolectric tests that run the compress screen end to end against real encoded output. Each test
 * registers a 160x120 size and a duration for a path, builds the activity with the
 * "selectedVideoPath" extra, and fires the video view's prepared listener by hand. It then taps
 * through the level sheet and waits for the background run to start the next activity. Results are
 * checked by probing the file left in the app's external ".MyVideoEditor" folder and by querying
 * the media store row of the published copy. openPrepared must run before compressAt, and it
 * stores the controller that the closing test reads.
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
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.TestSupport;
import com.velradex.video.editor.maker.all.VideoSaveActivity;
import com.velradex.video.editor.maker.all.media.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CompressVideoActivityTest {

    /**
     * Robolectric's application, used for cache paths, intents and the content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each openPrepared call, so it holds only the most recently opened screen.
     */
    private ActivityController<CompressVideoActivity> controller;

    /** The screen for a 160x120 video at path, its preview prepared as a device's player would. */
    private CompressVideoActivity openPrepared(String path, int durationMs) throws Exception {
        // Registered before the activity is built so that anything reading this path during
        // setup() already sees the size.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        // The second MediaInfo argument is the preparation delay; 0 lets player.prepare() below
        // return at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        Intent intent = new Intent(app, CompressVideoActivity.class).putExtra("selectedVideoPath", path);
        // setup() takes the activity through create, start and resume before the preview is
        // prepared.
        controller = Robolectric.buildActivity(CompressVideoActivity.class, intent).setup();
        CompressVideoActivity activity = controller.get();

        // Robolectric's player has no frame size; a device's reports the video's.
        MediaPlayer player = new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return 160;
            }

            @Override
            public int getVideoHeight() {
                return 120;
            }
        };
        // The shadow player's prepare succeeds only because MediaInfo was registered for this same
        // path above.
        player.setDataSource(path);
        player.prepare();
        // The VideoView shadow keeps its own duration, separate from the player's, so both are set
        // to durationMs.
        shadowOf(activity.videoView).setDuration(durationMs);
        // Calls the listener the activity registered on its video view, as the framework would
        // once playback is ready.
        shadowOf(activity.videoView).getOnPreparedListener().onPrepared(player);
        // Lets callbacks that the prepared handler posts run before the test starts tapping.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    /** Opens the level sheet, taps the level, then Compress. */
    private static void compressAt(CompressVideoActivity activity, int levelButton) {
        // The idle after this tap lets the sheet show, so getLatestDialog returns it and not an
        // older dialog.
        activity.findViewById(R.id.selectCompressLevel).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // There is no idle between the level tap and the Compress tap, so both land on the same
        // sheet.
        ShadowDialog.getLatestDialog().findViewById(levelButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.compressVideo).performClick();
        // Only lets the progress dialog appear; the encoding itself runs off the main thread, so
        // callers wait on it separately.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void compressingAtHalfWritesAHalfSizeVideoPublishesItAndOpensTheResultScreen() throws Exception {
        File video = TestSupport.makeVideo(new File(app.getCacheDir(), "clip.mp4"), 2, true);
        // 2000 ms matches the 2 s fixture, so the screen never sees a zero duration.
        CompressVideoActivity activity = openPrepared(video.getPath(), 2000);
        compressAt(activity, R.id.btn_50);

        // Polls for up to 20 s because the result screen is started only after the background
        // encode and publish finish.
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoSaveActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Video created successfully!", ShadowToast.getTextOfLatestToast());

        // Exactly one file is expected, so leftover temporary files from the run would also fail
        // this check.
        File[] outputs = new File(app.getExternalFilesDir(null), ".MyVideoEditor").listFiles();
        assertEquals(1, outputs.length);
        assertTrue(outputs[0].getName().matches("myCompress50video\\d+\\.mp4"));
        // At 50 %, the 160x120 source gives 80x60; the probe prints each stream value on its own
        // line.
        assertEquals("80\n60", TestSupport.probe(outputs[0], "stream=width,height"));
        // The video stream comes first, then the audio, so the fixture's audio track survives
        // compression.
        assertEquals("mpeg4\naac", TestSupport.probe(outputs[0], "stream=codec_name"));

        // The Media object's path is a content URI into the media store, not a file path.
        Media media = next.getParcelableExtra("media_object");
        try (Cursor row = app.getContentResolver().query(Uri.parse(media.getPath()), new String[]{
                MediaStore.Video.Media.RELATIVE_PATH, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The trailing slash that RELATIVE_PATH may carry is stripped before the comparison.
            assertEquals("Movies/MyVideoEditor", row.getString(0).replaceAll("/$", ""));
            assertTrue(row.getString(1).matches("myCompress50video\\d+\\.mp4"));
            // The published row's size must equal the work file's length, so the full output was
            // copied.
            assertEquals(outputs[0].length(), row.getLong(2));
        }
    }

    @Test
    public void cancellingARunningCompressionLeavesNoOutputAndStaysOnTheScreen() throws Exception {
        // ffmpeg waits on a pipe that gets the video only after cancel: a run cancel failed to stop would succeed.
        File pipe = TestSupport.makePipe(new File(app.getCacheDir(), "held.mp4"));
        // This real clip is written into the pipe only after cancel has been tapped.
        File video = TestSupport.makeVideo(new File(app.getCacheDir(), "clip.mkv"), 2, false);
        // The screen is opened on the pipe path, so all metadata is registered for that path.
        CompressVideoActivity activity = openPrepared(pipe.getPath(), 2000);
        compressAt(activity, R.id.btn_65);
        // Cancel is tapped only once ffmpeg is blocked reading the pipe, so the run has really
        // started.
        TestSupport.waitUntil(() -> TestSupport.ffmpegRunningOn(pipe), 10000);

        activity.progressDialog.findViewById(R.id.cancelCreationOfVideo_imgb).performClick();
        // Feeding the pipe unblocks ffmpeg; a run that cancel did not stop would now finish and
        // write output.
        TestSupport.feedPipe(pipe, video);
        TestSupport.waitUntil(() -> !TestSupport.ffmpegRunningOn(pipe), 10000);
        // Two seconds of main-looper time let the cancel's UI callbacks close the dialog.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertFalse(activity.progressDialog.isShowing());
        assertFalse(activity.isFinishing());
        TestSupport.assertNothingSaved(activity);
    }

    @Test
    public void compressingWithNoLevelChosenKeepsFourFifthsOfEachSide() throws Exception {
        File video = TestSupport.makeVideo(new File(app.getCacheDir(), "clip.mp4"), 2, true);
        CompressVideoActivity activity = openPrepared(video.getPath(), 2000);
        activity.findViewById(R.id.selectCompressLevel).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // No level button is tapped, unlike compressAt; only the Compress button in the sheet.
        ShadowDialog.getLatestDialog().findViewById(R.id.compressVideo).performClick();

        TestSupport.nextStartedActivity(activity, 20000);
        assertEquals("128\n96", TestSupport.probe(TestSupport.workFile(activity, "myCompress20video"), "stream=width,height"));
    }

    @Test
    public void aVideoThatCannotBePublishedOpensNoResultScreen() throws Exception {
        // Called before the screen opens, so publishing is already blocked when the run finishes.
        TestSupport.blockPublishing();
        File video = TestSupport.makeVideo(new File(app.getCacheDir(), "clip.mp4"), 2, true);
        CompressVideoActivity activity = openPrepared(video.getPath(), 2000);
        compressAt(activity, R.id.btn_50);
        // Waits on the dialog closing instead of on a started activity, because none is expected.
        TestSupport.waitUntil(() -> !activity.progressDialog.isShowing(), 20000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void leavingTheScreenStopsItsPlaybackTicker() throws Exception {
        openPrepared(TestSupport.makeVideo(new File(app.getCacheDir(), "clip.mp4"), 2, true).getPath(), 2000);
        // The prepared screen is running its ticker when it is closed.
        TestSupport.assertNothingQueuedAfterClosing(controller);
    }

    @Test
    public void anEmptyOrUnreadableVideoClosesTheScreenWithAToast() throws Exception {
        // A file that is gone: the retriever fails on it as on a device, then the player reports an error.
        String gone = new File(app.getCacheDir(), "gone.mp4").getPath();
        // The retriever throws for this path, so the screen cannot read the video's size.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(gone), new IllegalArgumentException());
        Intent intent = new Intent(app, CompressVideoActivity.class).putExtra("selectedVideoPath", gone);
        CompressVideoActivity missing = Robolectric.buildActivity(CompressVideoActivity.class, intent).setup().get();
        // The player error is delivered by hand with an unknown error and an I/O extra, as a
        // device player reports for a missing file.
        shadowOf(missing.videoView).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("This video can't play.", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());

        // A duration of 0 is reported to both the player and the video view, which produces the
        // "can't process" toast.
        CompressVideoActivity empty = openPrepared("/sdcard/empty.mp4", 0);
        assertEquals("This video can't process...", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }
}
