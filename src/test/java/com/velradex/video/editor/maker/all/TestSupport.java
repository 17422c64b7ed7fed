package com.velradex.video.editor.maker.all;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.VideoView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared by the job tests: real media made by the system ffmpeg, and waiting on background work. */
public final class TestSupport {

    private TestSupport() {
    }

    /** A small test-pattern video (160x120, 10 fps), with a sine audio track when withAudio. */
    public static File makeVideo(File file, double seconds, boolean withAudio) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=" + seconds));
        if (withAudio) {
            args.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "aac"));
        }
        args.addAll(Arrays.asList("-c:v", "mpeg4", "-pix_fmt", "yuv420p", file.getAbsolutePath()));
        run(args);
        return file;
    }

    /** A short sine tone in the format the name's extension gives. */
    public static File makeAudio(File file, double seconds) throws Exception {
        run(Arrays.asList("ffmpeg", "-y", "-nostdin", "-loglevel", "error", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=" + seconds, file.getAbsolutePath()));
        return file;
    }

    /** ffprobe's value(s) of one entry, e.g. "format=duration" or "stream=codec_type". */
    public static String probe(File file, String entries) throws Exception {
        return run(Arrays.asList("ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "default=noprint_wrappers=1:nokey=1", file.getAbsolutePath())).trim();
    }

    public static String run(List<String> command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(command + " failed: " + out);
        }
        return out;
    }

    /** Runs the main looper until the condition holds (background threads post to it), or fails. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /**
     * Publishes src with the app's own MediaFileUtils into relDir (e.g. "Movies/MyVideoEditor") as
     * prefix + millis + ".mp4", then gives the row the bucket a device's MediaProvider gives it (the
     * folder's own name); Robolectric's fake provider takes the first path segment instead.
     */
    public static Uri publishVideo(Context context, File src, String relDir, String prefix) throws Exception {
        Uri uri = MediaFileUtils.insertVideoToMediaStore(context, src.getAbsolutePath(), new File(relDir), prefix, ".mp4");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, new File(relDir).getName());
        context.getContentResolver().update(uri, values, null, null);
        return uri;
    }

    /**
     * Does what the device does once a VideoView's source is ready: a MediaPlayer prepared on the
     * view's Uri (duration, frame size) is handed to the view's prepared listener.
     */
    public static MediaPlayer prepareVideoView(VideoView view, int durationMs, int width, int height) throws Exception {
        ShadowVideoView shadow = shadowOf(view);
        String source = shadow.getVideoURIString();
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(source),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(source);
        player.prepare();
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", width);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", height);
        shadow.setDuration(durationMs);
        shadow.getOnPreparedListener().onPrepared(player);
        return player;
    }

    /**
     * A named pipe: ffmpeg reading it waits until feedPipe writes to it, so a run can be caught
     * while it is still going (e.g. to cancel it).
     */
    public static File makePipe(File file) throws Exception {
        run(Arrays.asList("mkfifo", file.getAbsolutePath()));
        return file;
    }

    /** Writes content into the pipe from a daemon thread (it blocks until a reader opens it). */
    public static void feedPipe(File pipe, File content) {
        Thread feeder = new Thread(() -> {
            try (OutputStream out = new FileOutputStream(pipe)) {
                Files.copy(content.toPath(), out);
            } catch (IOException readerLeft) {
                // the reader ended before taking it all
            }
        });
        feeder.setDaemon(true);
        feeder.start();
    }

    /** Whether an ffmpeg started by this test (the FFmpegKit stand-in's) still has input among its arguments. */
    public static boolean ffmpegRunningOn(File input) {
        return ProcessHandle.current().descendants()
                .anyMatch(p -> p.info().commandLine().orElse("").contains(input.getAbsolutePath()));
    }

    /** What the device's player does once it has opened the file: the VideoView reports it prepared. */
    public static void prepare(VideoView view, File file, int durationMs) throws Exception {
        shadowOf(view).setDuration(durationMs);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(file.getPath());
        player.prepare();
        shadowOf(view).getOnPreparedListener().onPrepared(player);
    }

    /** The next activity the activity starts, waiting for it while background work finishes. */
    public static Intent nextStartedActivity(Activity activity, long timeoutMs) throws InterruptedException {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, timeoutMs);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The RELATIVE_PATH of a published MediaStore row, e.g. "Movies/MyVideoEditor". */
    public static String relativePath(Activity activity, Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Video.Media.RELATIVE_PATH}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new AssertionError("no row for " + uri);
            }
            return cursor.getString(0);
        }
    }

    /** The one file in the app's work folder (.MyVideoEditor) whose name starts with prefix. */
    public static File workFile(Activity activity, String prefix) {
        File[] files = new File(activity.getExternalFilesDir(null), ".MyVideoEditor").listFiles((dir, name) -> name.startsWith(prefix));
        if (files == null || files.length != 1) {
            throw new AssertionError("expected one " + prefix + " file, found " + (files == null ? 0 : files.length));
        }
        return files[0];
    }

    /** No result screen started, nothing left in the work folder, no MediaStore row. */
    public static void assertNothingSaved(Activity activity) {
        org.junit.Assert.assertNull(shadowOf(activity).getNextStartedActivity());
        org.junit.Assert.assertEquals(0, new File(activity.getExternalFilesDir(null), ".MyVideoEditor").list().length);
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            org.junit.Assert.assertEquals(0, rows.getCount());
        }
    }

    /** Closes the screen, lets its one-off tasks run out, and checks that no loop of it stays queued. */
    public static void assertNothingQueuedAfterClosing(ActivityController<?> controller) {
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        org.junit.Assert.assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    /** A plain file where the shared Movies/MyVideoEditor folder goes, so publishing a result fails. */
    public static void blockPublishing() throws IOException {
        File taken = new File(Environment.getExternalStorageDirectory(), "Movies/MyVideoEditor");
        org.junit.Assert.assertTrue(taken.getParentFile().mkdirs() && taken.createNewFile());
    }
}
