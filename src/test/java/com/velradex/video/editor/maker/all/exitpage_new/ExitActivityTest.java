/*
 * Tests the exit page two ways. In the first, the launcher downloads its feed from a local stub
 * server, a back press starts ExitActivity for a result, and the tiles show the feed's six apps
 * with fetched icons. Tapping a tile opens its store page, and a cancelled result from the exit
 * page finishes the launcher. In the second, with no feed, the tiles fall back to DefaultApps, and
 * the rating dialog either sends feedback mail or opens the store, depending on how many stars are
 * set. The nested decoder shadow is installed for every test in the class through @Config.
 */
package com.velradex.video.editor.maker.all.exitpage_new;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.SimpleRatingBar;
import com.velradex.video.editor.maker.all.TestSupport;
import com.velradex.video.editor.maker.all.activities.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import stubserver.StubServer;

/**
 * The shadow takes part only because it is listed here; without it, the tiles' content-Uri icons
 * would not decode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExitActivityTest.ShadowFdImageDecoder.class)
public class ExitActivityTest {

    /**
     * Robolectric's ImageDecoder lacks the file-descriptor decoder that SDK 35 uses for content
     * Uris (the tiles' FileProvider icons): decode the descriptor's bytes as a device would.
     */
    @Implements(ImageDecoder.class)
    public static class ShadowFdImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source source) throws IOException {
            // Reads from the descriptor's current position to its end, then decodes through the
            // byte-array path that Robolectric does support.
            byte[] data = new FileInputStream(fd).readAllBytes();
            return nCreate(data, 0, data.length, preferAnimation, source);
        }
    }

    /**
     * TITLES and IMAGES are index-aligned: entry i of each belongs to the same tile, in on-screen
     * order.
     */
    private static final int[] TITLES = {R.id.app_title_1, R.id.app_title_2, R.id.app_title_3,
            R.id.app_title_4, R.id.app_title_5, R.id.app_title_6};
    private static final int[] IMAGES = {R.id.app_image_1, R.id.app_image_2, R.id.app_image_3,
            R.id.app_image_4, R.id.app_image_5, R.id.app_image_6};

    @Test
    public void backOpensExitPageWithTheFeedsSixAppsAndItsResultFinishesTheLauncher() throws Exception {
        // Serves files from the local "stubs" directory for the launcher's downloads; stopped in
        // finally so a failing assert leaves no server running.
        StubServer server = StubServer.start(new File("stubs"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            // storage is held, so the launcher starts ExitTask at once
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            // The launcher's download writes the feed here; its existence means the fetch has
            // finished.
            File feed = new File(app.getExternalFilesDir(null), ".Visu/scripts/vs_exitAds.txt");
            TestSupport.waitUntil(feed::exists, 20000);

            launcher.onBackPressed();
            // The exit page must be started for a result, so the launcher can act on what it
            // returns.
            ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
            assertEquals(40, request.requestCode);
            assertEquals(ExitActivity.class.getName(), request.intent.getComponent().getClassName());

            // A separate controller builds the exit page from the very intent the launcher sent,
            // because Robolectric does not start it on its own.
            ExitActivity exit = Robolectric.buildActivity(ExitActivity.class, request.intent).setup().get();
            String[] names = {"Collage Maker", "GIF Maker", "Video Cutter", "Ringtone Maker", "Photo Frames",
                    "Video Merger"};
            for (int i = 0; i < 6; i++) {
                assertEquals(names[i], ((TextView) exit.findViewById(TITLES[i])).getText().toString());
                assertNotNull(((ImageView) exit.findViewById(IMAGES[i])).getDrawable());  // the fetched icon
            }
            // The second tile is the feed's second app, so its store page is expected.
            exit.findViewById(R.id.app_image_2).performClick();
            assertEquals("https://play.google.com/store/apps/details?id=com.velradex.gifmaker",
                    shadowOf(exit).getNextStartedActivity().getDataString());

            exit.findViewById(R.id.exit).performClick();
            assertTrue(exit.isFinishing());
            // The exit page's cancelled result is delivered to the launcher by hand, which then
            // finishes as well.
            shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            assertTrue(launcher.isFinishing());
        } finally {
            server.stop();
        }
    }

    /** The user taps the star at the given fraction of the bar's width. */
    private static void touch(SimpleRatingBar bar, float fraction) {
        // x is a fraction of the bar's width and y its vertical middle, so the fraction selects
        // which of the five stars is hit.
        float x = bar.getWidth() * fraction;
        float y = bar.getHeight() / 2f;
        // Zero down and event times suffice, since only the position decides the rating.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void withoutFeedTilesAreDefaultAppsAndThreeStarsMailFeedbackFourOpenTheStore() {
        // an activity context, as on a device: the feedback mail reads the activity's display
        System.setProperty("robolectric.createActivityContexts", "true");
        ExitActivity exit;
        try {
            exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        } finally {
            // Cleared in finally so later tests get Robolectric's default contexts again.
            System.clearProperty("robolectric.createActivityContexts");
        }
        for (int i = 0; i < 6; i++) {
            // With no feed file, the tile names come from DefaultApps in its own order.
            assertEquals(DefaultApps.appNames[i], ((TextView) exit.findViewById(TITLES[i])).getText().toString());
        }

        exit.findViewById(R.id.rate_us).performClick();
        // Idling lets the rating dialog show before it is looked up as the latest dialog.
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SimpleRatingBar bar = dialog.findViewById(R.id.simple_rating_bar);
        TextView submit = dialog.findViewById(R.id.rate_5_stars);

        touch(bar, 0.5f);  // 3rd of 5 stars
        // At three stars or fewer, the button offers feedback; clicking it opens a mail chooser
        // and leaves the dialog open.
        assertEquals(exit.getString(R.string.feedback), submit.getText().toString());
        submit.performClick();
        Intent chooser = shadowOf(exit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // The mail is addressed to the feedback address from the app's configuration, given in the
        // first EXTRA_EMAIL entry.
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(dialog.isShowing());

        touch(bar, 0.7f);  // 4th star
        // At 0.7 of the width the fourth star is set, and the same button switches to the store
        // prompt.
        assertEquals(exit.getString(R.string.rate_5_star), submit.getText().toString());
        submit.performClick();
        Intent store = shadowOf(exit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link carries the app's own package, and this choice also dismisses the dialog.
        assertEquals("market://details?id=" + exit.getPackageName(), store.getDataString());
        assertFalse(dialog.isShowing());
    }
}
