/*
 * Tests StickersActivity's grid and its pack downloads. The grid lists 48 built-in drawables
 * first, then the image files in the app's .stickers folder. A tapped item ends the activity with
 * a result that says which kind it was. Downloads come from a local server for the stubs folder:
 * each pack chosen in the pack dialog is fetched into the folder, recorded in the download_history
 * preferences and added to the grid. Two further tests cover leaving the screen mid-download,
 * which closes both dialogs, and going offline, which shows a toast and no dialog.
 */
package com.velradex.video.editor.maker.all.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.StoragePathHelper;
import com.velradex.video.editor.maker.all.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StickersActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private File stickersDir() {
        // This is the folder the activity reads own and downloaded stickers from, built on
        // StoragePathHelper's storage path.
        return new File(StoragePathHelper.getStoragePath(app) + "/MyVideoEditor/.stickers");
    }

    private static int gridCount(StickersActivity activity) {
        // The adapter's count covers built-in and own stickers together.
        return ((RecyclerView) activity.findViewById(R.id.stickersRecyclerv)).getAdapter().getItemCount();
    }

    /** Taps the sticker at position in the activity's grid, scrolling it into view first. */
    private static void tapSticker(StickersActivity activity, int position) throws InterruptedException {
        RecyclerView grid = activity.findViewById(R.id.stickersRecyclerv);
        // RecyclerView binds holders only for rows laid out on screen. So the position is scrolled
        // to, and waited on for up to five seconds, before its holder is read; reading it at once
        // could give null.
        grid.scrollToPosition(position);
        TestSupport.waitUntil(() -> grid.findViewHolderForAdapterPosition(position) != null, 5000);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.stickers_item_imagev).performClick();
    }

    @Test
    public void tappedStickerIsReturned() throws Exception {
        File dir = stickersDir();
        dir.mkdirs();
        File own = new File(dir, "1owl.png");
        Files.copy(new File("stubs/stickers/owl.png").toPath(), own.toPath());
        // A non-png file is placed next to the sticker; the count of 48 + 1 below shows that only
        // the .png joins the grid.
        Files.write(new File(dir, "notes.txt").toPath(), new byte[]{1});

        StickersActivity activity = Robolectric.buildActivity(StickersActivity.class).setup().get();
        assertEquals(48 + 1, gridCount(activity));
        tapSticker(activity, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("IS_DRAWABLE", false));
        // Position 0 is a built-in item, returned as a drawable resource id with IS_DRAWABLE true.
        assertEquals(R.drawable.smily_emoji, result.getIntExtra("SELECTED_STICKER", 0));
        assertTrue(activity.isFinishing());

        StickersActivity again = Robolectric.buildActivity(StickersActivity.class).setup().get();
        // Own stickers come after all 48 built-ins, so position 48 is the first own file. It is
        // returned as its absolute path with IS_DRAWABLE false.
        tapSticker(again, 48);
        result = shadowOf(again).getResultIntent();
        assertFalse(result.getBooleanExtra("IS_DRAWABLE", true));
        assertEquals(own.getAbsolutePath(), result.getStringExtra("SELECTED_STICKER"));
    }

    @Test
    public void everyPackDownloadsIntoTheGrid() throws Exception {
        StubServer server = StubServer.start(new File("stubs"));
        try {
            StickersActivity activity = Robolectric.buildActivity(StickersActivity.class).setup().get();
            assertEquals(48, gridCount(activity));
            for (int pack = 1; pack <= 22; pack++) {
                activity.findViewById(R.id.download_button).performClick();
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                GridView packs = dialog.findViewById(R.id.gridview);
                // Downloaded packs drop out of the dialog, so the first round offers 22 and the
                // last offers 1. Item 0 is always a pack not yet held.
                assertEquals(23 - pack, packs.getAdapter().getCount());
                packs.performItemClick(packs.getAdapter().getView(0, null, packs), 0, 0);
                // The dialog closing marks the end of a download; the test waits up to ten seconds
                // for it.
                TestSupport.waitUntil(() -> !dialog.isShowing(), 10000);
                // The history is comma-separated and starts as a single "0" entry. After n packs
                // it therefore has n + 1 entries; for example, after pack 1 it has 2.
                assertEquals(pack + 1, history().split(",").length);
                // The grid always equals 48 plus the files now in the folder, so each pack's files
                // show up at once.
                assertEquals(48 + stickersDir().list().length, gridCount(activity));
            }
            // Across all 22 packs, 144 files are added in total.
            assertEquals(48 + 144, gridCount(activity));
            assertEquals(View.GONE, activity.findViewById(R.id.download_button).getVisibility());
            StickersActivity next = Robolectric.buildActivity(StickersActivity.class).setup().get();
            // A fresh activity also hides the button, so the all-downloaded state is read back
            // from storage, not kept only in the first screen.
            assertEquals(View.GONE, next.findViewById(R.id.download_button).getVisibility());
            assertEquals(48 + 144, gridCount(next));
        } finally {
            server.stop();
        }
    }

    /** Leaving the screen while a pack downloads closes the pack and progress dialogs. */
    @Test
    public void leavingTheScreenDuringADownloadClosesItsDialogs() {
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the download stays under way
        ActivityController<StickersActivity> controller = Robolectric.buildActivity(StickersActivity.class).setup();
        controller.get().findViewById(R.id.download_button).performClick();
        Dialog packs = ShadowDialog.getLatestDialog();
        GridView grid = packs.findViewById(R.id.gridview);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Picking a pack opens a second dialog for progress, while the pack dialog stays shown.
        assertTrue(packs.isShowing() && progress != packs && progress.isShowing());

        // Tearing the screen down must dismiss both dialogs, even though the download task never
        // ran.
        controller.pause().stop().destroy();
        assertFalse(packs.isShowing());
        assertFalse(progress.isShowing());
    }

    @Test
    public void offlineDownloadShowsNoInternetToast() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        StickersActivity activity = Robolectric.buildActivity(StickersActivity.class).setup().get();
        activity.findViewById(R.id.download_button).performClick();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        // The connection check comes before any dialog is built, so none exists.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private String history() {
        // The history is kept under key_name1; "0" is returned when nothing has been saved yet.
        return app.getSharedPreferences("download_history", Context.MODE_PRIVATE).getString("key_name1", "0");
    }
}
