/*
 * Robolectric tests that drive LauncherActivity from startup: the launch-time permission request
 * and consent gate, the banner space and its collapse when offline, the Start button's bounce
 * followed by one-at-a-time permission asks before MenuActivity opens, and the link buttons and
 * privacy icon. One local server serving the stubs folder is started before all tests and stopped
 * after them, so every launch in the class can reach its feeds. Each test builds its own activity
 * through launch(), which idles the main looper so that work posted during startup has run before
 * anything is asserted.
 */
package com.velradex.video.editor.maker.all.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.application.VideoEditorApplication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import preferences.PreferenceHelper;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** The stand-in servers of stubs/ that the started app reaches (the exit-ads feed, stickers). */
    private static StubServer server;

    @BeforeClass
    public static void startStubServer() throws IOException {
        // The folder is a relative path, so the tests must run with the module root as the working
        // directory. It is started once per class rather than per test, since every test launches
        // the app.
        server = StubServer.start(new File("stubs"));
    }

    @AfterClass
    public static void stopStubServer() {
        server.stop();
    }

    private static LauncherActivity launch() {
        // setup() takes the activity through create, start and resume. The idle that follows runs
        // whatever the activity posted on the main looper during that time, so the blocker, banner
        // and folder state checked later is final.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Taps a launcher button and lets its bounce end (the launcher acts in onAnimationEnd). */
    private static void tap(LauncherActivity activity, int id) {
        activity.findViewById(id).performClick();
        // The activity acts only in onAnimationEnd, so the looper clock must move forward past the
        // bounce. Advancing it by one second is enough; a plain idle() would not advance the
        // clock.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The user grants the single permission asked last; Android hands it to onRequestPermissionsResult. */
    private static String grantLastRequest(LauncherActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Each single-permission ask is expected under request code 33, which is distinct from the
        // 34 of the launch-time batch checked in the first test.
        assertEquals(33, request.requestCode);
        // Granting through the application shadow first makes the activity's later permission
        // checks see the permission as held. Calling onRequestPermissionsResult alone would only
        // deliver the answer. The idle afterwards lets the activity post its next ask, so the
        // following call reads a new request.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(33, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();
        // Only the first name is returned, so the caller relies on each request naming exactly one
        // permission.
        return request.requestedPermissions[0];
    }

    @Test
    public void appStartAsksPermissionsPassesConsentShowsBannerSpaceAndEmptiesWorkFolder() throws Exception {
        // A leftover file in the app's work folder under external files; the launch is expected to
        // empty it.
        File work = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), ".MyVideoEditor");
        File leftover = new File(work, "trimmedVideo1.mp4");
        // mkdirs returns false when the folder already exists, so setup fails here rather than
        // testing against a folder left by something else.
        assertTrue(work.mkdirs() && leftover.createNewFile());

        LauncherActivity activity = launch();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // At launch all three permissions are asked at once, in this order, under code 34.
        assertEquals(34, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // the consent answer arrived: blocker gone, ads allowed
        assertEquals(View.GONE, activity.findViewById(R.id.blocker_layout).getVisibility());
        assertTrue(PreferenceHelper.getPreferences(activity).getBoolean("can_request_ads", false));
        View banner = activity.findViewById(R.id.ad_view_container);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The container's height must equal the ads manager's banner size in pixels for this
        // activity, so the layout reserves exactly the ad's space. The positive check keeps the
        // equality from passing on two zeros.
        int bannerHeight = VideoEditorApplication.getInstance().getAdsManager().getBannerAdSize()
                .getHeightInPixels(activity);
        assertTrue(bannerHeight > 0);
        assertEquals(bannerHeight, banner.getLayoutParams().height);
        // The file being gone shows that the work folder was emptied during startup.
        assertFalse(leftover.exists());
    }

    @Test
    public void offlineLauncherCollapsesTheBanner() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the activity finds itself offline when it is launched.
        shadowOf(manager).setActiveNetworkInfo(null);

        LauncherActivity activity = launch();

        // The view is GONE rather than INVISIBLE, so the banner takes no space at all.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view_container).getVisibility());
    }

    @Test
    public void startBouncesAsksStorageAndMicrophoneThenOpensMenu() {
        LauncherActivity activity = launch();

        View start = activity.findViewById(R.id.start);
        start.performClick();
        // The click only starts the bounce animation, and nothing is asked until it ends. So the
        // animation must already be attached right after the click.
        assertNotNull(start.getAnimation());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Android 13+: media audio, then the microphone, then media video, one dialog each
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, grantLastRequest(activity));
        assertEquals(Manifest.permission.RECORD_AUDIO, grantLastRequest(activity));
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, grantLastRequest(activity));

        Intent next = shadowOf(activity).getNextStartedActivity();  // the latest one
        // Only after the third grant does the activity move on to MenuActivity.
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void linkButtonsOpenTheirPagesAndPrivacyIconShowsTheConsentForm() {
        LauncherActivity activity = launch();
        // buttons and links are parallel arrays: the button at index i must open an ACTION_VIEW
        // intent whose data is links[i]. The first two links are read from string resources.
        int[] buttons = {R.id.more_apps, R.id.rateus, R.id.photog, R.id.video_recorder};
        String[] links = {activity.getString(R.string.more_apps_from_visu_entertainment),
                activity.getString(R.string.app_url_for_rate_us),
                "https://play.google.com/store/apps/details?id=com.example.photog.frames&hl=en",
                "https://play.google.com/store/apps/details?id=com.example.screen.recorder.all&hl=en"};
        for (int i = 0; i < buttons.length; i++) {
            tap(activity, buttons[i]);
            // tap() has already waited out the bounce, so the started intent is there when it is
            // read.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(links[i], intent.getDataString());
        }

        // The icon shows where GDPR applies (the consent stand-in never requires it); the tap clears
        // can_request_ads and the dismissed form sets it again.
        View privacy = activity.findViewById(R.id.user_consent_image_view);
        privacy.setVisibility(View.VISIBLE);
        privacy.performClick();
        assertEquals(View.GONE, privacy.getVisibility());
        assertTrue(PreferenceHelper.getPreferences(activity).getBoolean("can_request_ads", false));
    }
}
