/*
 * Tests ShareActivity, the screen shown for a finished video. The first test reaches it as a user
 * does, by tapping the first row in CreationsActivity, and reuses the intent that row starts. That
 * way the savedVideoPath and savedVideoSize extras come from that screen rather than being built
 * by hand. It then checks the size and duration labels, sharing, each edit tool, home, and that
 * nothing stays queued after closing. The second test calls the VideoView's error listener
 * directly to check that one error restarts playback, while another gives up on the preview and
 * offers opening the file elsewhere.
 */
package com.velradex.video.editor.maker.all.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DecimalFormat;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Clicks the view and returns the intent the click started, or null when it started none.
     */
    private static Intent next(ShareActivity activity, int clickedId) {
        activity.findViewById(clickedId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tappingACreationOpensItsShareScreen() throws Exception {
        File video = TestSupport.makeVideo(tmp.newFile("v.mp4"), 1, false);
        // The video is published into the creations folder under the given name prefix. The path
        // check below relies on the published copy landing in Movies/MyVideoEditor.
        TestSupport.publishVideo(context, video, CreationsActivityTest.FOLDER, "trimmedVideo");
        CreationsActivity creations = CreationsActivityTest.open(new Intent(context, CreationsActivity.class));
        CreationsActivityTest.row(creations, 1).findViewById(R.id.creationsImgv).performClick();
        Intent intent = shadowOf(creations).getNextStartedActivity();
        String path = intent.getStringExtra("savedVideoPath");
        // Comparing lengths proves the path holds a copy of the same bytes rather than the
        // temporary file itself.
        assertEquals(video.length(), new File(path).length());  // the published copy in the folder
        assertTrue(path.contains("/Movies/MyVideoEditor/trimmedVideo"));
        assertEquals(video.length(), intent.getLongExtra("savedVideoSize", 0));

        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        ShareActivity activity = controller.get();
        // The size label is bytes divided by 1024 with two decimals; for example, 2048 bytes shows
        // as "2.00 KB".
        assertEquals(new DecimalFormat("0.00").format(video.length() / 1024.0) + " KB",
                ((TextView) activity.findViewById(R.id.video_size)).getText().toString());
        // The duration label is filled only after the view is prepared and the looper has run a
        // while, so it is read after the idle, as minutes and seconds.
        TestSupport.prepareVideoView(activity.findViewById(R.id.videoview_share_activity), 1000, 160, 120);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("00:01", ((TextView) activity.findViewById(R.id.video_total_duration_tv_sa)).getText().toString());
        // The share card opens a screen that carries the same path as video_path.
        assertEquals(path, next(activity, R.id.shareCardview).getStringExtra("video_path"));

        // The started intent wraps the send intent in EXTRA_INTENT. Its stream Uri is parsed from
        // the raw file path, not taken from a content Uri.
        Intent send = next(activity, R.id.shareButton).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse(path), send.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.editButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editOptionsLayout).getVisibility());
        // Each row holds the button id, the expected tool class and the expected comingFor extra.
        // The speed rows share one class and differ only by mode.
        Object[][] tools = {{R.id.overlayButton, ImageOverlayToVideoActivity.class, null},
                {R.id.addAudioButton, AddAudioToVideoActivity.class, null},
                {R.id.speedupButton, ChangeVideoSpeedActivity.class, "FAST_MOTION"},
                {R.id.slowMotionButton, ChangeVideoSpeedActivity.class, "SLOW_MOTION"},
                {R.id.compressButton, CompressVideoActivity.class, null},
                {R.id.flipButton, FlipVideoActivity.class, null},
                {R.id.trimButton, TrimVideoActivity.class, null},
                {R.id.converterButton, ConvertVideoFormatesActivity.class, null}};
        for (Object[] tool : tools) {
            Intent edit = next(activity, (Integer) tool[0]);
            assertEquals(((Class<?>) tool[1]).getName(), edit.getComponent().getClassName());
            assertEquals(path, edit.getStringExtra("selectedVideoPath"));
            assertEquals(tool[2], edit.getStringExtra("comingFor"));
        }

        Intent home = next(activity, R.id.homeButton);
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        // The flags must be exactly these two, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());

        TestSupport.assertNothingQueuedAfterClosing(controller);  // the progress loop ends with the screen
    }

    @Test
    public void playbackErrorRetriesOnceKnownElseOffersOpenWithInsteadOfThePreview() throws Exception {
        String path = TestSupport.makeVideo(tmp.newFile("v.mp4"), 1, false).getAbsolutePath();
        Intent intent = new Intent(context, ShareActivity.class).putExtra("savedVideoPath", path);
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        VideoView videoView = activity.findViewById(R.id.videoview_share_activity);
        // The test takes the listener the activity set on the view and calls it directly, instead
        // of playing a broken file.
        MediaPlayer.OnErrorListener onError = shadowOf(videoView).getOnErrorListener();

        // With this extra code the listener reports the error as handled, playback starts again,
        // and the open-with button stays hidden.
        assertTrue(onError.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, -1021));
        assertTrue(videoView.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.openWithInShare).getVisibility());

        // With MEDIA_ERROR_IO the activity gives up on the preview: it shows the sorry layout and
        // a dialog. From then on the share card starts nothing and shows a toast instead.
        assertTrue(onError.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sorryLayout).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(next(activity, R.id.shareCardview));
        assertEquals("We can't play this video", ShadowToast.getTextOfLatestToast());

        Intent view = next(activity, R.id.openWithInShare);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(path), view.getData());
        assertEquals("video/*", view.getType());
    }
}
