/*
 * Exercises VideoSaveActivity, the result screen for a published video, under Robolectric. Each
 * test publishes a real ffmpeg-made file to MediaStore and opens the screen with a Media whose
 * path is the row's Uri. It checks the size text, preview, share buttons, home button and the
 * unplayable-video path. Taps run through a helper that advances the main looper, so delayed
 * actions happen before the started intent is read.
 */
package com.velradex.video.editor.maker.all;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.velradex.video.editor.maker.all.activities.LauncherActivity;
import com.velradex.video.editor.maker.all.activities.VideoPreviewActivity;
import com.velradex.video.editor.maker.all.media.Media;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DecimalFormat;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoSaveActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** The result screen of a video a tool has just published. */
    private VideoSaveActivity open(File video) throws Exception {
        return build(video).get();
    }

    private ActivityController<VideoSaveActivity> build(File video) throws Exception {
        // The video is published under Movies/MyVideoEditor with the trimmedVideo prefix, so the
        // screen gets a content Uri rather than a file path.
        Uri uri = MediaFileUtils.insertVideoToMediaStore(context, video.getAbsolutePath(),
                new File("Movies/MyVideoEditor"), "trimmedVideo", ".mp4");
        Media media = new Media();
        media.setPath(uri.toString());
        Intent intent = new Intent(context, VideoSaveActivity.class).putExtra("media_object", media);
        // setup() moves the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(VideoSaveActivity.class, intent).setup();
    }

    /** Taps a button; share buttons act when their animation ends. */
    private static Intent tap(VideoSaveActivity activity, int id) {
        // Toasts are reset so that getTextOfLatestToast reflects only this tap.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        // Advancing 300 ms lets the button animation end before the started activity is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // Reading the next started activity consumes it, so each tap sees only its own intent;
        // null means nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void resultScreenShowsSizePreviewsAndSharesToInstalledApps() throws Exception {
        File video = TestSupport.makeVideo(tmp.newFile("v.mp4"), 1, true);
        ActivityController<VideoSaveActivity> controller = build(video);
        VideoSaveActivity activity = controller.get();
        String uri = ((Media) activity.getIntent().getParcelableExtra("media_object")).getPath();
        // The size is bytes / 1024 with two decimals. For example, 2048 bytes shows as "2.00 KB".
        assertEquals(new DecimalFormat("0.00").format(video.length() / 1024.0) + " KB",
                ((TextView) activity.findViewById(R.id.video_size)).getText().toString());

        // Hands the view a prepared player of 1000 ms at 160x120, as the device would.
        TestSupport.prepareVideoView(activity.findViewById(R.id.saveVideoview), 1000, 160, 120);
        // Advancing 250 ms lets the work posted after prepare run before visibility and duration
        // are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videosave_cv).getVisibility());
        // 1000 ms is shown as "00:01".
        assertEquals("00:01", ((TextView) activity.findViewById(R.id.video_total_duration_tv_sv)).getText().toString());
        Intent preview = tap(activity, R.id.videosave_cv);
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview receives the MediaStore Uri string as video_path.
        assertEquals(uri, preview.getStringExtra("video_path"));

        // A share target that is not installed starts nothing and shows a toast instead.
        assertNull(tap(activity, R.id.facebook));
        assertEquals("Facebook is not currently installed on your phone", ShadowToast.getTextOfLatestToast());
        tap(activity, R.id.twitter);
        assertEquals("Twitter is not currently installed on your phone", ShadowToast.getTextOfLatestToast());
        tap(activity, R.id.instagram);
        assertEquals("Instagram is not currently installed on your phone", ShadowToast.getTextOfLatestToast());

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Once the package is installed, the WhatsApp button sends straight to it.
        shadowOf(context.getPackageManager()).installPackage(whatsapp);
        Intent send = tap(activity, R.id.whatsapp);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(Uri.parse(uri), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The receiving app needs read permission on the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Intent more = tap(activity, R.id.more);
        assertEquals(Intent.ACTION_CHOOSER, more.getAction());
        assertEquals(Uri.parse(uri), ((Intent) more.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        Intent home = tap(activity, R.id.homeButton_sv);
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        // These two exact flags bring an existing launcher to the top instead of stacking a new
        // one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());

        TestSupport.assertNothingQueuedAfterClosing(controller);  // the progress loop ends with the screen
    }

    @Test
    public void unplayableVideoOffersOpenWithAndSaysSoWhenNoPlayerIsThere() throws Exception {
        // This video has no audio track, and the playback error is raised by hand below.
        VideoSaveActivity activity = open(TestSupport.makeVideo(tmp.newFile("v.mp4"), 1, false));
        VideoView videoView = activity.findViewById(R.id.saveVideoview);
        // The error listener is expected to return true, marking the error as handled.
        assertTrue(shadowOf(videoView).getOnErrorListener().onError(new MediaPlayer(),
                MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sorryLayoutInSave).getVisibility());

        // Tapping the preview of an unplayable video starts nothing and explains why in a toast.
        assertNull(tap(activity, R.id.videosave_cv));
        assertEquals("We can't play this video", ShadowToast.getTextOfLatestToast());

        Intent view = tap(activity, R.id.openWithInSave);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        // checkActivities(true) makes starting an intent that nothing resolves fail. The second
        // Open With therefore finds no player and shows a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(tap(activity, R.id.openWithInSave));
        assertEquals("The device has no inbuilt players to play this mp4", ShadowToast.getTextOfLatestToast());
    }
}
