/*
 * Robolectric tests for the image overlay screen that check real ffmpeg output. open() makes a
 * fixture video of the requested length, registers its duration and 160x120 size, builds the
 * screen, and prepare() fires the prepared listener with a player reporting that size. tapTile()
 * opens the frame list, taps a tile and returns the request it made; tests hand results back with
 * receiveResult, tap createVideo, and inspect outputVideoPath using probes and raw rgb24 frames.
 * open() must run first, because it sets video and controller, which prepare() and the closing
 * test read.
 */
package com.velradex.video.editor.maker.all.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velradex.video.editor.maker.all.Crop.CropImage;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ImageOverlayToVideoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open() and read by prepare(), so prepare() may only follow an open().
     */
    private File video;
    private ActivityController<ImageOverlayToVideoActivity> controller;

    /**
     * Opens the screen on a 160x120 video of durationMs (2 s for 0) that the player and retriever
     * report as a device would.
     */
    private ImageOverlayToVideoActivity open(int durationMs) throws Exception {
        // 800 ms gives a 0.8 s clip; 0 still writes a 2 s file, so only the reported duration is
        // zero.
        video = TestSupport.makeVideo(new File(app.getCacheDir(), "source.mp4"), durationMs > 0 ? durationMs / 1000.0 : 2, false);
        DataSource source = DataSource.toDataSource(video.getPath());
        // The zero preparation delay lets player.prepare() below complete at once.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        controller = Robolectric.buildActivity(ImageOverlayToVideoActivity.class,
                new Intent(app, ImageOverlayToVideoActivity.class).putExtra("selectedVideoPath", video.getPath())).setup();
        ImageOverlayToVideoActivity activity = controller.get();
        shadowOf(activity.videoView).setDuration(durationMs);
        prepare(activity);
        return activity;
    }

    private void prepare(ImageOverlayToVideoActivity activity) throws Exception {
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getPath());
        player.prepare();
        // The player's frame size is set on its shadow, so the prepared listener reads 160x120
        // from it.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 160);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 120);
        shadowOf(activity.videoView).getOnPreparedListener().onPrepared(player);
    }

    /** Opens the frame list and taps the Sticker or Photo tile at its start; returns the request made. */
    private ShadowActivity.IntentForResult tapTile(ImageOverlayToVideoActivity activity, int tile) throws Exception {
        activity.findViewById(R.id.pickImage).performClick();
        RecyclerView frames = activity.findViewById(R.id.framesRecyclerview);
        // Waits until the first frame tile is bound before tapping inside it.
        TestSupport.waitUntil(() -> frames.findViewHolderForAdapterPosition(0) != null, 5000);
        frames.findViewHolderForAdapterPosition(0).itemView.findViewById(tile).performClick();
        // Returns the request the tap started, or null if it started none.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void stickerIsOverlaidOnTheVideo() throws Exception {
        ImageOverlayToVideoActivity activity = open(2000);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = tapTile(activity, R.id.addSticker);
        assertEquals(StickersActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The result names a drawable resource, flagged by IS_DRAWABLE, as the sticker picker
        // returns it.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("IS_DRAWABLE", true).putExtra("SELECTED_STICKER", R.drawable.smily_emoji));
        // Clears the sticker request, so the wait below can be satisfied only by a newly started
        // screen.
        shadow.clearNextStartedActivities();

        activity.findViewById(R.id.createVideo).performClick();
        TestSupport.waitUntil(() -> shadow.peekNextStartedActivity() != null, 30000);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(VideoSaveActivity.class.getName(), next.getComponent().getClassName());
        Media media = next.getParcelableExtra("media_object");
        // The save screen gets a media store content URI, not the work file's path.
        assertTrue(media.getPath().startsWith("content://media/") && media.getName().startsWith("overlayvideo"));
        File out = new File(activity.outputVideoPath);
        assertTrue(out.getParent().endsWith("/.MyVideoEditor") && out.getName().startsWith("overlayvideo"));
        // The overlay keeps the source's 160x120 frame size.
        assertEquals("160,120", TestSupport.probe(out, "stream=width,height").replace('\n', ','));
        // The sticker's pixels replace the video's in the first frame (without the overlay none differ).
        int changed = changed(firstFrame(video), firstFrame(out));
        assertTrue("changed: " + changed, changed > 300);
    }

    @Test
    public void aClipUnderASecondShowsProgressWithACommaDecimalSeparatorAndKeepsTheStickerToItsEnd() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale formats decimals with a comma, which the progress readout must still
        // handle.
        Locale.setDefault(Locale.GERMANY);
        try {
            ImageOverlayToVideoActivity activity = open(800);
            ShadowActivity.IntentForResult pick = tapTile(activity, R.id.addSticker);
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().putExtra("IS_DRAWABLE", true).putExtra("SELECTED_STICKER", R.drawable.smily_emoji));
            shadowOf(activity).clearNextStartedActivities();
            activity.findViewById(R.id.createVideo).performClick();

            // The arc as the run left it, before the save screen's own 100 at its opening.
            float[] shown = new float[1];
            TestSupport.waitUntil(() -> {
                boolean opened = shadowOf(activity).peekNextStartedActivity() != null;
                if (!opened) {
                    // Read only while no screen has opened, so the value is the run's own and not
                    // the save screen's 100.
                    shown[0] = ReflectionHelpers.getField(activity.arcProgress, "progress");
                }
                return opened;
            }, 30000);
            assertTrue("shown: " + shown[0], shown[0] > 50); // the last time= is that of the last frame
            // Compares the last frames, so the sticker must still be present at the clip's end.
            int changed = changed(lastFrame(video), lastFrame(new File(activity.outputVideoPath)));
            assertTrue("changed: " + changed, changed > 300);
        } finally {
            // Restores the default locale, so later tests in the same JVM are unaffected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void cancelTappedBeforeTheRunHasStartedStopsIt() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the test controls when the background run
        // starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ImageOverlayToVideoActivity activity = open(2000);
        activity.findViewById(R.id.createVideo).performClick();
        TestSupport.waitUntil(() -> !held.isEmpty(), 5000);
        assertTrue(activity.progressDialog.isShowing());

        // Cancel is tapped while the run is still held and has not begun.
        activity.progressDialog.findViewById(R.id.cancelCreationOfVideo_imgb).performClick();
        // The held run starts only after cancel, on its own thread; join waits for it to finish.
        Thread task = new Thread(held.get(0));
        task.start();
        task.join();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        // No ffmpeg session was ever stored, so the held run did not start ffmpeg after the
        // cancel.
        assertNull(ReflectionHelpers.getField(activity, "ffmpegSession"));
        assertFalse(activity.progressDialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aVideoThatCannotBePublishedOpensNoSaveScreen() throws Exception {
        TestSupport.blockPublishing();
        ImageOverlayToVideoActivity activity = open(2000);
        activity.findViewById(R.id.createVideo).performClick();

        // Waits for a finished run that has not been published: an output path is set and the
        // dialog is closed.
        TestSupport.waitUntil(() -> activity.outputVideoPath != null && !activity.progressDialog.isShowing(), 30000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The failure to publish shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingTheScreenEndsItsProgressLoop() throws Exception {
        open(2000); // the prepare starts the loop
        TestSupport.assertNothingQueuedAfterClosing(controller);
    }

    @Test
    public void galleryPhotoIsCroppedIntoASticker() throws Exception {
        ImageOverlayToVideoActivity activity = open(2000);
        File photo = new File(app.getCacheDir(), "photo.png");
        // Writes a 100x80 solid red PNG to use as the gallery photo.
        TestSupport.run(Arrays.asList("ffmpeg", "-y", "-nostdin", "-loglevel", "error", "-f", "lavfi",
                "-i", "color=c=red:s=100x80", "-frames:v", "1", photo.getPath()));
        ShadowActivity.IntentForResult pick = tapTile(activity, R.id.addGalleryImage);
        // The gallery tile opens a chooser, not a specific screen.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The picked photo leads straight to a crop request for result.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        // The crop screen is built from that same intent and saved, so its output is written to
        // the path in "image-path".
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        cropper.findViewById(R.id.cropSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        File copy = new File(crop.intent.getStringExtra("image-path"));
        // The cropped copy saved from the 100x80 photo is 80x64.
        assertEquals("80,64", TestSupport.probe(copy, "stream=width,height").replace('\n', ','));
        // The crop result carries no data; the screen relies on the requested path.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);

        View stickers = activity.findViewById(R.id.stickerRelativeLayout);
        // Draws the sticker layer into a bitmap the size of its view.
        Bitmap drawn = Bitmap.createBitmap(stickers.getWidth(), stickers.getHeight(), Bitmap.Config.ARGB_8888);
        stickers.draw(new Canvas(drawn));
        int red = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                int pixel = drawn.getPixel(x, y);
                // Counts only opaque pixels that are strongly red, which come from the red photo.
                red += Color.alpha(pixel) == 255 && Color.red(pixel) > 200 && Color.green(pixel) < 50 ? 1 : 0;
            }
        }
        assertTrue("red pixels: " + red, red > 1000);
    }

    @Test
    public void closesWithoutAUsableVideo() throws Exception {
        // No "selectedVideoPath" extra is given, so the screen closes during setup.
        ImageOverlayToVideoActivity missing = Robolectric.buildActivity(ImageOverlayToVideoActivity.class).setup().get();
        assertTrue(missing.isFinishing());
        // Stopped before the player: on a device setVideoPath(null) throws.
        assertNull(shadowOf(missing.videoView).getOnPreparedListener());

        ImageOverlayToVideoActivity empty = open(0);
        // The prepare inside open(0) leaves the screen open.
        assertFalse(empty.isFinishing());
        // A further prepared callback with zero duration shows the toast and closes the screen.
        prepare(empty);
        assertEquals("This video can't process...", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    /** How many colour values differ by more than 64 between two frames. */
    private static int changed(byte[] before, byte[] after) {
        int changed = 0;
        for (int i = 0; i < before.length; i++) {
            changed += Math.abs((before[i] & 0xff) - (after[i] & 0xff)) > 64 ? 1 : 0;
        }
        return changed;
    }

    private byte[] lastFrame(File video) throws Exception {
        // The ".all.rgb" suffix keeps this dump apart from firstFrame's ".rgb" file of the same
        // video.
        File raw = new File(video.getPath() + ".all.rgb");
        TestSupport.run(Arrays.asList("ffmpeg", "-y", "-nostdin", "-loglevel", "error", "-i", video.getPath(),
                "-f", "rawvideo", "-pix_fmt", "rgb24", raw.getPath()));
        byte[] all = Files.readAllBytes(raw.toPath());
        // Every frame is decoded; the last 160 * 120 * 3 = 57600 bytes are the final frame.
        return Arrays.copyOfRange(all, all.length - 160 * 120 * 3, all.length);
    }

    private byte[] firstFrame(File video) throws Exception {
        File raw = new File(video.getPath() + ".rgb");
        TestSupport.run(Arrays.asList("ffmpeg", "-y", "-nostdin", "-loglevel", "error", "-i", video.getPath(),
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", raw.getPath()));
        // One frame in rgb24 is 57600 bytes, matching lastFrame's slice so both can be compared
        // with changed().
        return Files.readAllBytes(raw.toPath());
    }
}
