/*
 * Checks PermissionHelper's runtime-permission flow on a Robolectric activity at API 35. It covers
 * the batch that setupPermissions asks for, how handlePermissionResult routes results to a
 * listener, the storage check before any request, and the order of single requests. Recorder logs
 * each callback by name, so every test compares ordered lists of calls.
 */
package app.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    /**
     * These are short aliases for the platform result codes used in the fake result arrays.
     */
    static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    static final int DENIED = PackageManager.PERMISSION_DENIED;

    /** Records every callback by name. */
    static class Recorder implements PermissionHelper.PermissionResultListener {
        /**
         * Calls are kept in arrival order, so the assertions also check the order of the
         * callbacks.
         */
        final List<String> calls = new ArrayList<>();
        public void onWriteStorageGranted() { calls.add("write"); }
        public void onReadStorageGranted() { calls.add("read"); }
        public void onContactsGranted() { calls.add("contacts"); }
        public void onNotificationGranted() { calls.add("notification"); }
        public void onMicrophoneGranted() { calls.add("microphone"); }
        public void onContactsRingtoneGranted() { calls.add("ringtone"); }
        /**
         * The enum constant's name is logged, for example READ_13_VIDEO, which tells typed
         * callbacks apart from the named ones above.
         */
        public void onPermissionGranted(PermissionHelper.PermissionType p) { calls.add(p.name()); }
    }

    @Test
    public void setupAsksForVideoAudioAndMicrophoneInOneBatchAndRoutesGrantsByPosition() {
        // The expected permission names are the API 33+ media ones, so the test pins the SDK level
        // before relying on them.
        assertEquals(35, Build.VERSION.SDK_INT);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper.setupPermissions(activity, "Video Editor");

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 34 is the code for the batch request; single requests below use 33.
        assertEquals(34, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        Recorder recorder = new Recorder();
        // Results are matched by position. Granted video maps to READ_13_VIDEO, denied audio is
        // dropped, and granted microphone maps to AUDIO.
        PermissionHelper.handlePermissionResult(activity, 34, request.requestedPermissions,
                new int[]{GRANTED, DENIED, GRANTED}, recorder);
        assertEquals(List.of("READ_13_VIDEO", "AUDIO"), recorder.calls);
    }

    @Test
    public void storageIsNotReportedGrantedBeforeAnyRequestHasRun() throws Exception {
        Field flag = PermissionHelper.class.getDeclaredField("needsRuntimePermission");
        flag.setAccessible(true);
        flag.setBoolean(null, false);  // as the class starts, before any request or setup call
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the flag false and nothing granted, storage reads as not granted. Granting
        // READ_MEDIA_AUDIO alone is then enough to make it read as granted.
        assertFalse(PermissionHelper.isStorageGranted(activity));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        assertTrue(PermissionHelper.isStorageGranted(activity));
    }

    @Test
    public void batchResultLongerThanPendingFallsBackToStorageFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.RECORD_AUDIO);
        // All three permissions are already held, so setup is expected to leave nothing pending.
        PermissionHelper.setupPermissions(activity, "Video Editor");  // nothing pending

        Recorder recorder = new Recorder();
        // There is no pending list to match, so results fall back to a fixed order: position 0 is
        // storage and position 1 is audio. Here only position 1 is granted, which gives AUDIO.
        PermissionHelper.handlePermissionResult(activity, 34, new String[]{"a", "b"},
                new int[]{DENIED, GRANTED}, recorder);
        assertEquals(List.of("AUDIO"), recorder.calls);

        recorder.calls.clear();
        // A single grant at position 0 reports both storage types, READ_13 and then READ_13_VIDEO.
        PermissionHelper.handlePermissionResult(activity, 34, new String[]{"a"}, new int[]{GRANTED}, recorder);
        assertEquals(List.of("READ_13", "READ_13_VIDEO"), recorder.calls);
    }

    @Test
    public void singleRequestsAskAudioThenVideoThenMicrophoneAndRouteByTheStoredCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder recorder = new Recorder();
        List<String> ready = new ArrayList<>();

        PermissionHelper.requestStoragePermission(activity, () -> ready.add("storage"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 33 is the code for single requests.
        assertEquals(33, request.requestCode);
        // Audio is asked for first. Video is asked for only after audio is held, as the second
        // request shows.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, request.requestedPermissions);
        // the argument's own code plays no part: the stored one routes the grant
        PermissionHelper.handlePermissionResult(activity, 33, request.requestedPermissions, new int[]{GRANTED}, recorder);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        PermissionHelper.requestStoragePermission(activity, () -> ready.add("storage"));
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_VIDEO}, request.requestedPermissions);
        PermissionHelper.handlePermissionResult(activity, 33, request.requestedPermissions, new int[]{GRANTED}, recorder);

        PermissionHelper.requestMicrophonePermission(activity, () -> ready.add("microphone"));
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        PermissionHelper.handlePermissionResult(activity, 33, request.requestedPermissions, new int[]{GRANTED}, recorder);
        // The listener hears read twice and then microphone. The test expects the ready callbacks
        // passed to the request methods not to run on a grant result.
        assertEquals(List.of("read", "read", "microphone"), recorder.calls);
        assertEquals(List.of(), ready);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.RECORD_AUDIO);
        // Once every permission is held, each request method is expected to call its callback
        // right away instead of asking.
        PermissionHelper.requestStoragePermission(activity, () -> ready.add("storage"));
        PermissionHelper.requestMicrophonePermission(activity, () -> ready.add("microphone"));
        assertEquals(List.of("storage", "microphone"), ready);
    }
}
