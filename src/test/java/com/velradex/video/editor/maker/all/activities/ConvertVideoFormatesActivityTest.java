/*
 * Robolectric tests that run real ffmpeg format conversions on fixture videos made in a temporary
 * folder. start() builds the screen on the file and prepares its video view. It then waits for the
 * format card to show, which is when a test may open the format sheet. openSheet() opens the sheet
 * and returns it, and tests then tap a format button and the changeFormate button. Results are
 * checked through the save screen's Media extra, the media store folder of the published copy, and
 * probes of the work file with the "convertVideo" prefix.
 */
package com.velradex.video.editor.maker.all.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.TestSupport;
import com.velradex.video.editor.maker.all.VideoSaveActivity;
import com.velradex.video.editor.maker.all.media.Media;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConvertVideoFormatesActivityTest {

    /**
     * Gives each test a fresh folder that is deleted afterwards, so inputs from different tests
     * never clash.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mp4IsCopiedIntoMkvAndOpensTheSaveScreen() throws Exception {
        // The source is an mp4 and the target is mkv.
        ConvertVideoFormatesActivity activity = start(TestSupport.makeVideo(folder.newFile("in.mp4"), 2, true));
        Dialog sheet = openSheet(activity);
        sheet.findViewById(R.id.mkv_btn).performClick();
        sheet.findViewById(R.id.changeFormate).performClick();

        Intent next = TestSupport.nextStartedActivity(activity, 30000);
        assertEquals(VideoSaveActivity.class.getName(), next.getComponent().getClassName());
        Media media = next.getParcelableExtra("media_object");
        assertTrue(media.getName(), media.getName().matches("convertVideo\\d+\\.mkv"));
        assertEquals("Movies/MyVideoEditor", TestSupport.relativePath(activity, Uri.parse(media.getPath())));
        File output = TestSupport.workFile(activity, "convertVideo");
        // The probe reports Matroska containers under the combined name "matroska,webm".
        assertEquals("matroska,webm", TestSupport.probe(output, "format=format_name"));
        assertEquals("mpeg4\naac", TestSupport.probe(output, "stream=codec_name")); // copied, not encoded
    }

    @Test
    public void theVideosOwnFormatIsRefused() throws Exception {
        ConvertVideoFormatesActivity activity = start(TestSupport.makeVideo(folder.newFile("in.mp4"), 2, true));
        // Only the format sheet is opened, so the waits in start() and openSheet() are the only
        // ones here.
        openSheet(activity).findViewById(R.id.changeFormate).performClick(); // mp4 is preselected
        // Waits up to 5 s because the toast may be posted asynchronously.
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals("Selected video has same formate", ShadowToast.getTextOfLatestToast());
        // The refusal happens before any creation dialog is shown.
        assertFalse(activity.creationDialog.isShowing());
    }

    @Test
    public void tsIsEncodedWithX264() throws Exception {
        // A .ts source converted to mp4 must be re-encoded, unlike the stream copy in the mkv
        // test.
        ConvertVideoFormatesActivity activity = start(TestSupport.makeVideo(folder.newFile("in.ts"), 2, true));
        Dialog sheet = openSheet(activity);
        sheet.findViewById(R.id.mp4_btn).performClick();
        sheet.findViewById(R.id.changeFormate).performClick();

        TestSupport.nextStartedActivity(activity, 30000);
        File output = TestSupport.workFile(activity, "convertVideo");
        assertTrue(output.getName().endsWith(".mp4"));
        // Only the first probe line, the video stream, is compared.
        assertEquals("h264", TestSupport.probe(output, "stream=codec_name").split("\n")[0]);
    }

    @Test
    public void aFormatOutsideThePickerBecomesMp4WhenNoneIsPicked() throws Exception {
        ConvertVideoFormatesActivity activity = start(TestSupport.makeVideo(folder.newFile("in.ts"), 2, true));
        // No format button is tapped, so the .ts source is converted to an .mp4 file.
        openSheet(activity).findViewById(R.id.changeFormate).performClick();

        assertEquals(VideoSaveActivity.class.getName(), TestSupport.nextStartedActivity(activity, 30000).getComponent().getClassName());
        assertTrue(TestSupport.workFile(activity, "convertVideo").getName().endsWith(".mp4"));
    }

    @Test
    public void leavingTheScreenEndsItsRefreshLoop() throws Exception {
        File video = TestSupport.makeVideo(folder.newFile("in.mp4"), 2, true);
        // Built through the controller instead of start(), because the closing helper needs the
        // controller.
        ActivityController<ConvertVideoFormatesActivity> controller = Robolectric.buildActivity(
                ConvertVideoFormatesActivity.class, new Intent().putExtra("selectedVideoPath", video.getPath())).setup();
        TestSupport.prepare(controller.get().videoView, video, 2000); // starts the loop
        TestSupport.assertNothingQueuedAfterClosing(controller);
    }

    private ConvertVideoFormatesActivity start(File video) throws Exception {
        Intent intent = new Intent().putExtra("selectedVideoPath", video.getPath());
        ConvertVideoFormatesActivity activity = Robolectric.buildActivity(ConvertVideoFormatesActivity.class, intent).setup().get();
        TestSupport.prepare(activity.videoView, video, 2000);
        // The format card becomes visible only after the prepared callback has run, so openSheet
        // must not be called earlier.
        TestSupport.waitUntil(() -> activity.findViewById(R.id.formateCardview).getVisibility() == View.VISIBLE, 5000);
        return activity;
    }

    private static Dialog openSheet(ConvertVideoFormatesActivity activity) throws InterruptedException {
        activity.findViewById(R.id.selectFormate).performClick();
        // Requires the dialog to be showing, not just created, before its buttons are tapped.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return ShadowDialog.getLatestDialog();
    }
}
