/*
 * Robolectric tests for the creations list, built from padded blank files published into the media
 * store under a folder and a name prefix. open() builds the screen and waits for its asynchronous
 * load to end in either a list or the empty state. rows() then reads every row back as the user
 * sees it: a section header's title or a tile's size label. The tests cover grouping by name
 * prefix into tool sections, newest-first order within a section, filtering by folder, long-press
 * selection, deletion through the sheet or onDelete, and a declined system delete confirmation.
 */
package com.velradex.video.editor.maker.all.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velradex.video.editor.maker.all.DeleteBottomSheetFragment;
import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreationsActivityTest {
    /**
     * The folder the list shows; "Movies/Other" is used as a folder it must ignore.
     */
    static final String FOLDER = "Movies/MyVideoEditor";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** A file of n KB and a half, so its tile reads "n.50 KB". */
    private Uri publish(String prefix, int kb, String folder) throws Exception {
        File file = tmp.newFile();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // kb * 1024 + 512 bytes: for example, 2 gives 2560 bytes, which shows as "2.50 KB".
            out.setLength(kb * 1024L + 512);
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));  // a later date_taken for each
        // Returns the content URI of the new media store row, which later tests query or delete
        // through.
        return TestSupport.publishVideo(context, file, folder, prefix);
    }

    static CreationsActivity open(Intent intent) throws Exception {
        CreationsActivity activity = Robolectric.buildActivity(CreationsActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.creationsRecyclerview);
        // Either outcome ends the wait: an adapter set on the list, or the empty view shown.
        TestSupport.waitUntil(() -> list.getAdapter() != null
                || activity.findViewById(R.id.no_videos).getVisibility() == View.VISIBLE, 5000);
        return activity;
    }

    static View row(CreationsActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.creationsRecyclerview);
        // Scrolling first binds the row, because findViewHolderForAdapterPosition returns null for
        // an unbound position.
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Each row as the user reads it: a header's title or a tile's size label. */
    static List<String> rows(CreationsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.creationsRecyclerview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View view = row(activity, i);
            TextView header = view.findViewById(R.id.creationsTextview);
            // Only header rows have creationsTextview, so a null lookup means a video tile and its
            // size label is read instead.
            rows.add((header != null ? header : (TextView) view.findViewById(R.id.video_size)).getText().toString());
        }
        return rows;
    }

    private static int visibility(CreationsActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String count(CreationsActivity activity) {
        return ((TextView) activity.findViewById(R.id.delete_count)).getText().toString();
    }

    @Test
    public void creationsButtonListsTheFolderGroupedByTool() throws Exception {
        // Grants the media and audio permissions up front, so the launcher opens the creations
        // screen without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.RECORD_AUDIO);
        publish("trimmedVideo", 1, FOLDER);
        publish("overlayvideo", 2, FOLDER);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.creations).performClick();
        TestSupport.waitUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null, 5000);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CreationsActivity.class.getName(), intent.getComponent().getClassName());

        CreationsActivity activity = open(intent);
        // Overlay is listed before Trim even though the trim video was published first, so
        // sections follow tool order, not publish order.
        assertEquals(List.of("Overlay :", "2.50 KB", "Trim :", "1.50 KB"), rows(activity));
        assertEquals(View.GONE, visibility(activity, R.id.no_videos));
    }

    @Test
    public void sectionsComeInToolOrderNewestFirstAndOnlyMarkedVideosOfTheFolder() throws Exception {
        // The file at index i is i + 1 KB, so each size label identifies which prefix it came
        // from.
        String[] prefixes = {"trimmedVideo", "conv", "overlayvideo", "myHFlipVideo", "myCompress50video",
                "slowMotionVideo", "fastforwardedVideo", "audioAddedVideo", "convertVideo", "trimmedVideo", "snapshot"};
        for (int i = 0; i < prefixes.length; i++) {
            publish(prefixes[i], i + 1, FOLDER);
        }
        // A 12 KB trim in another folder must not appear.
        publish("trimmedVideo", 12, "Movies/Other");

        CreationsActivity activity = open(new Intent(context, CreationsActivity.class));
        // Trim lists 10.50 before 1.50, so it is newest first; "conv" (2.50) joins convertVideo
        // (9.50) under Converter; the snapshot (11.50) is absent.
        assertEquals(List.of("Overlay :", "3.50 KB", "Audio :", "8.50 KB", "SpeedUp :", "7.50 KB",
                "Slow Motion :", "6.50 KB", "Compress :", "5.50 KB", "Flip :", "4.50 KB",
                "Trim :", "10.50 KB", "1.50 KB", "Converter :", "9.50 KB", "2.50 KB"), rows(activity));
    }

    @Test
    public void noMarkedVideoInTheFolderShowsTheEmptyState() throws Exception {
        publish("snapshot", 1, FOLDER);
        publish("trimmedVideo", 2, "Movies/Other");

        CreationsActivity activity = open(new Intent(context, CreationsActivity.class));
        assertEquals(View.VISIBLE, visibility(activity, R.id.no_videos));
        // The empty state leaves the list with no adapter at all, not an empty one.
        assertNull(((RecyclerView) activity.findViewById(R.id.creationsRecyclerview)).getAdapter());
    }

    @Test
    public void longPressThenDeleteSheetRemovesTheVideo() throws Exception {
        publish("trimmedVideo", 1, FOLDER);
        Uri overlay = publish("overlayvideo", 2, FOLDER);
        CreationsActivity activity = open(new Intent(context, CreationsActivity.class));

        // Row 0 is the "Overlay :" header, so row 1 is the overlay tile.
        row(activity, 1).findViewById(R.id.creationsImgv).performLongClick();
        assertEquals("1", count(activity));
        activity.findViewById(R.id.delete_videos).performClick();
        shadowOf(getMainLooper()).idle();
        // The sheet is looked up by the tag the delete button uses to show it.
        DeleteBottomSheetFragment sheet = (DeleteBottomSheetFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("Bottom Sheet Delete Dialog");
        sheet.getView().findViewById(R.id.delete_sheet_delete_button).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(List.of("Trim :", "1.50 KB"), rows(activity));
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast());
        // A query on the deleted URI returns no rows, so the media store entry is gone, not only
        // the list row.
        try (Cursor cursor = context.getContentResolver().query(overlay, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        assertEquals(View.GONE, visibility(activity, R.id.delete_videos));
        assertFalse(sheet.isAdded());
    }

    @Test
    public void deletingKeepsTheHeaderUntilItsGroupIsEmptyThenShowsTheEmptyState() throws Exception {
        publish("trimmedVideo", 1, FOLDER);
        publish("trimmedVideo", 2, FOLDER);
        CreationsActivity activity = open(new Intent(context, CreationsActivity.class));

        // Each pass deletes row 1: first the 2.50 tile leaves "Trim :" with 1.50, then the last
        // tile takes its header with it.
        for (String[] expected : new String[][]{{"Trim :", "1.50 KB"}, {}}) {
            row(activity, 1).findViewById(R.id.creationsImgv).performLongClick();
            activity.onDelete();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(List.of(expected), rows(activity));
        }
        assertEquals(View.VISIBLE, visibility(activity, R.id.no_videos));
    }

    @Test
    public void cancellingTheSystemDeleteConfirmationDropsTheSelection() throws Exception {
        publish("trimmedVideo", 1, FOLDER);
        publish("trimmedVideo", 2, FOLDER);
        CreationsActivity activity = open(new Intent(context, CreationsActivity.class));
        row(activity, 1).findViewById(R.id.creationsImgv).performLongClick();
        row(activity, 2).findViewById(R.id.creationsImgv).performLongClick();
        activity.onDelete();  // two files: one system confirmation (Robolectric's media provider makes none)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));

        // The cancelled result is handed straight to onActivityResult with the request code as
        // given, standing in for the user declining the system dialog.
        activity.onActivityResult(40047, Activity.RESULT_CANCELED, null);  // the user turns it down
        assertEquals(List.of("Trim :", "2.50 KB", "1.50 KB"), rows(activity));
        // The row still exists, but its check mark is hidden, so the selection was dropped.
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.done_image_view).getVisibility());
        row(activity, 2).findViewById(R.id.creationsImgv).performLongClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.delete_videos));
        // A new long press starts the count from 1 again, not from the two items selected before.
        assertEquals("1", count(activity));
    }

    @Test
    public void selectionCountsFollowLongPressesAndTapsAndBackClearsIt() throws Exception {
        publish("trimmedVideo", 1, FOLDER);
        publish("trimmedVideo", 2, FOLDER);
        CreationsActivity activity = open(new Intent(context, CreationsActivity.class));
        View first = row(activity, 1).findViewById(R.id.creationsImgv);
        View second = row(activity, 2).findViewById(R.id.creationsImgv);

        // A long press starts selection mode: the delete bar shows and the title hides.
        first.performLongClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.delete_videos));
        assertEquals(View.GONE, visibility(activity, R.id.creations_text_view));
        second.performClick();
        assertEquals("2", count(activity));
        second.performClick();
        assertEquals("1", count(activity));
        // Long-pressing the only selected item unselects it, and a count of 0 ends selection mode.
        first.performLongClick();
        assertEquals("0", count(activity));
        assertEquals(View.GONE, visibility(activity, R.id.delete_videos));
        assertNull(shadowOf(activity).getNextStartedActivity());  // taps while selecting open nothing

        second.performLongClick();
        // Back while selecting clears the selection; the screen stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, visibility(activity, R.id.delete_count));
        assertEquals(View.GONE, row(activity, 2).findViewById(R.id.done_image_view).getVisibility());
        row(activity, 2).findViewById(R.id.creationsImgv).performClick();  // no longer selecting: opens the share screen
        assertEquals(ShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
