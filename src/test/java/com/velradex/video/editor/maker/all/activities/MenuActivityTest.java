package com.velradex.video.editor.maker.all.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps the tool's button, waits out its bounce and answers the video picker it opens. */
    private static void pick(MenuActivity menu, int button, int resultCode, Uri picked) {
        menu.findViewById(button).performClick();
        // 400 ms of looper time covers the button's bounce, after which the activity starts the
        // picker.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals("video/*", request.intent.getType());
        // A start for result also appears among the plain started activities. Draining it here
        // lets getNextStartedActivity return the tool that the result opens, or null when none
        // opens.
        shadowOf(menu).getNextStartedActivity();  // the picker itself
        // A null Uri delivers no data Intent, as a cancelled pick does.
        shadowOf(menu).receiveResult(request.intent, resultCode, picked == null ? null : new Intent().setData(picked));
    }

    @Test
    public void eachToolButtonPicksAVideoAndOpensItsToolWithThePickedPath() throws Exception {
        // The gallery's row for a camera clip, its bytes written through the resolver as on a device.
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        // The relative path and name given here decide where the row's file lives, which is why
        // the tool's path is expected under DCIM/Camera.
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "DCIM/Camera");
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
        Uri picked = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // The video made by TestSupport is copied into the row so that the resolved file has a
        // known length to compare against.
        File made = TestSupport.makeVideo(new File(app.getCacheDir(), "clip.mp4"), 1, false);
        try (OutputStream out = resolver.openOutputStream(picked)) {
            Files.copy(made.toPath(), out);
        }

        // buttons, tools and modes are parallel arrays. Both speed buttons open
        // ChangeVideoSpeedActivity and differ only in the comingFor extra, which is null for every
        // other tool.
        int[] buttons = {R.id.addImageAsOverlay, R.id.add_audio, R.id.fastForwardVideo_btn,
                R.id.slowMotionVideo_btn, R.id.trimVideo_btn, R.id.horizontalFlipVideo_btn,
                R.id.compressVideo_btn, R.id.convertVideo_btn};
        Class<?>[] tools = {ImageOverlayToVideoActivity.class, AddAudioToVideoActivity.class,
                ChangeVideoSpeedActivity.class, ChangeVideoSpeedActivity.class, TrimVideoActivity.class,
                FlipVideoActivity.class, CompressVideoActivity.class, ConvertVideoFormatesActivity.class};
        String[] modes = {null, null, "FAST_MOTION", "SLOW_MOTION", null, null, null, null};

        // One menu serves all eight picks, so each pass of the loop must consume exactly the one
        // tool start it caused.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        for (int i = 0; i < buttons.length; i++) {
            pick(menu, buttons[i], Activity.RESULT_OK, picked);
            Intent tool = shadowOf(menu).getNextStartedActivity();
            assertEquals(tools[i].getName(), tool.getComponent().getClassName());
            File path = new File(tool.getStringExtra("selectedVideoPath"));
            assertTrue(path.getPath().contains("/DCIM/Camera/"));
            // An equal length shows that the path points at the bytes written above, not just at a
            // file with the right name.
            assertEquals(made.length(), path.length());
            assertEquals(modes[i], tool.getStringExtra("comingFor"));
        }
    }

    @Test
    public void onlyAPickThatGivesAFilePathOpensATool() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        pick(menu, R.id.trimVideo_btn, Activity.RESULT_CANCELED, null);
        // A cancelled pick starts nothing, and the user stays on the menu.
        assertNull(shadowOf(menu).getNextStartedActivity());

        // A row the store does not hold resolves to no path: the user stays on the menu.
        pick(menu, R.id.compressVideo_btn, Activity.RESULT_OK,
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 99));
        assertNull(shadowOf(menu).getNextStartedActivity());

        // A file Uri is taken as its path.
        pick(menu, R.id.horizontalFlipVideo_btn, Activity.RESULT_OK, Uri.parse("file:///sdcard/DCIM/a.mp4"));
        Intent tool = shadowOf(menu).getNextStartedActivity();
        assertEquals(FlipVideoActivity.class.getName(), tool.getComponent().getClassName());
        // The tool receives only the Uri's path part, without the file scheme.
        assertEquals("/sdcard/DCIM/a.mp4", tool.getStringExtra("selectedVideoPath"));
    }
}
