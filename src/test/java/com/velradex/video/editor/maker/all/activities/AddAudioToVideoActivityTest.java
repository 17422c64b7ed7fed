/*
 * Tests AddAudioToVideoActivity under Robolectric by adding sound to a generated silent video,
 * either from a picked file, a MediaStore row or a recording. The helpers build on one another:
 * open prepares the screen's VideoView, chooseSource taps a card of the source sheet, openPicker
 * and pick hand a picker result back to the screen, pickUntrimmed closes the trim sheet, and save
 * reads the published video's row back from MediaStore. Shadow players only accept files whose
 * length was registered through playable, so each test registers the files its players will open.
 * The @Before hook makes misused players report errors instead of failing inside the shadow.
 */
package com.velradex.video.editor.maker.all.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velradex.video.editor.maker.all.CustomAudioSelectionActivity;
import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.StoragePathHelper;
import com.velradex.video.editor.maker.all.TestSupport;
import com.velradex.video.editor.maker.all.VideoSaveActivity;
import com.velradex.video.editor.maker.all.media.Media;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AddAudioToVideoActivityTest {

    /**
     * Work directory where the screen's trimmed and recorded files are expected to appear; tests
     * register paths here before the files exist so the shadow players can open them later.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final String dumpTemp = StoragePathHelper.getStoragePath(app) + "/MyVideoEditor/.dump_temp/";
    /**
     * Kept so the teardown test can drive pause, stop and destroy on the same instance open
     * created.
     */
    private ActivityController<AddAudioToVideoActivity> controller;

    /** Players used in a wrong state report an error, as on a device, instead of failing in the shadow. */
    @Before
    public void playersReportWrongStatesAsOnADevice() {
        // The listener runs for each MediaPlayer created afterwards, so it also reaches the
        // players the activity creates itself.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /** Tells the shadow players the length of a file, as a device's codecs would. */
    private static String playable(String path, int ms) {
        // MediaInfo takes the duration in ms and a preparation delay of 0; registration is by
        // path, so a file registered before it is written still plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
        return path;
    }

    private String tone(String name) throws Exception {
        // The tone is written 4 s long and registered as 4000 ms; the two numbers must stay in
        // step for length checks to hold.
        return playable(TestSupport.makeAudio(new File(app.getCacheDir(), name), 4).getPath(), 4000);
    }

    /** Opens the screen on a silent 2 s video and lets its VideoView report prepared. */
    private AddAudioToVideoActivity open() throws Exception {
        String video = playable(TestSupport.makeVideo(new File(app.getCacheDir(), "silent.mp4"), 2, false).getPath(), 2000);
        // The retriever is seeded with "2000" for the video's Uri so the screen's metadata lookups
        // see a 2 s clip.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(video)), 9, "2000");
        controller = Robolectric.buildActivity(AddAudioToVideoActivity.class,
                new Intent(app, AddAudioToVideoActivity.class).putExtra("selectedVideoPath", video)).setup();
        AddAudioToVideoActivity activity = controller.get();
        // A real prepared player is passed to the VideoView's prepared listener by hand, and the
        // duration is set first so code in the listener that reads it gets 2000.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video);
        player.prepare();
        shadowOf(activity.videoView).setDuration(2000);
        shadowOf(activity.videoView).getOnPreparedListener().onPrepared(player);
        return activity;
    }

    /** Taps "add audio", then one of the two cards of the sheet. */
    private void chooseSource(AddAudioToVideoActivity activity, int card) throws Exception {
        activity.findViewById(R.id.pickAudio).performClick();
        // The sheet appears asynchronously, so this waits up to 5 s for the latest dialog to hold
        // the card instead of clicking at once.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(card) != null, 5000);
        ShadowDialog.getLatestDialog().findViewById(card).performClick();
    }

    /** Goes to the audio file picker; returns its request. */
    private ShadowActivity.IntentForResult openPicker(AddAudioToVideoActivity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        chooseSource(activity, R.id.audioFileSelection_AddAudio);
        TestSupport.waitUntil(() -> shadow.peekNextStartedActivityForResult() != null, 5000);
        // The card also records a plain started activity; popping it here keeps later
        // peekNextStartedActivity checks, as in save and the refused-save test, from seeing the
        // picker's intent.
        shadow.getNextStartedActivity();
        return shadow.getNextStartedActivityForResult();
    }

    private void pick(AddAudioToVideoActivity activity, String path) throws Exception {
        // The path may be null, which the refused-save test uses to deliver an empty choice.
        shadowOf(activity).receiveResult(openPicker(activity).intent, Activity.RESULT_OK, new Intent().putExtra("SELECTED_AUDIO_PATH", path));
    }

    /** Taps save, waits for the result screen and returns the published video's file. */
    private File save(AddAudioToVideoActivity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.addAudioToVideoButton).performClick();
        // Saving runs the merge in the background, so up to 30 s is allowed for the save screen to
        // start.
        TestSupport.waitUntil(() -> shadow.peekNextStartedActivity() != null, 30000);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(VideoSaveActivity.class.getName(), next.getComponent().getClassName());
        Media media = next.getParcelableExtra("media_object");
        // The Media extra holds a content Uri; DATA gives the file to probe and DISPLAY_NAME the
        // published name, which must begin with audioAddedVideo.
        try (Cursor row = app.getContentResolver().query(Uri.parse(media.getPath()),
                new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME}, null, null, null)) {
            row.moveToFirst();
            assertTrue(row.getString(1).startsWith("audioAddedVideo"));
            return new File(row.getString(0));
        }
    }

    private <T extends View> T inTrimSheet(int id) {
        // Looks in the most recent dialog only, so it finds trim-sheet views only while that sheet
        // is the latest dialog shown.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Picks the file and closes the trim sheet once it has loaded, keeping the whole file. */
    private void pickUntrimmed(AddAudioToVideoActivity activity, String path) throws Exception {
        pick(activity, path);
        // The end field stays empty until the file has loaded, so its first text marks the point
        // at which closing keeps the whole length.
        TestSupport.waitUntil(() -> ((TextView) inTrimSheet(R.id.end_time_edit_text_aa)).length() > 0, 20000);
        inTrimSheet(R.id.img_close).performClick();
    }

    @Test
    public void audioPickedFromTheDeviceIsTrimmedAndAddedToTheVideo() throws Exception {
        // Two rows, alarm then tone, are inserted so the picker lists more than one entry and the
        // click on position 1 must resolve to the tone's DATA path, as asserted after it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, "alarm.mp3");
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, "tone.mp3");
        Uri row = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        String audio;
        try (Cursor cursor = app.getContentResolver().query(row, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            audio = cursor.getString(0);
        }
        // MediaStore only supplies a path, so the directory is created and a real 4 s tone is
        // written there and registered as 4000 ms.
        new File(audio).getParentFile().mkdirs();
        playable(TestSupport.makeAudio(new File(audio), 4).getPath(), 4000);
        // The trim output is registered at 2000 ms ahead of time, 4 s minus the default 2 s start,
        // because the screen plays it after writing it.
        playable(dumpTemp + "trimmedAudio.mp3", 2000);
        AddAudioToVideoActivity activity = open();

        ShadowActivity.IntentForResult request = openPicker(activity);
        assertEquals(222, request.requestCode);
        // The real picker is built from the screen's own request intent, so both its list and its
        // result format are exercised.
        CustomAudioSelectionActivity picker = Robolectric.buildActivity(CustomAudioSelectionActivity.class, request.intent).setup().get();
        ListView list = picker.findViewById(R.id.audioListView);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(audio, shadowOf(picker).getResultIntent().getStringExtra("SELECTED_AUDIO_PATH"));
        // The picker's own result intent is forwarded, not a hand-built one.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // The default selection, 2 s to the end of the 4 s tone, is written when the sheet is done.
        TestSupport.waitUntil(() -> ((TextView) inTrimSheet(R.id.end_time_edit_text_aa)).length() > 0, 20000);
        inTrimSheet(R.id.audioTrimDone).performClick();
        File trimmed = new File(dumpTemp + "trimmedAudio.mp3");
        // Growing past 512 bytes is taken as the trim having written data before it is probed; 2.0
        // ± 0.1 s is the 4 s tone cut from 2 s to its end.
        TestSupport.waitUntil(() -> trimmed.length() > 512, 20000);
        assertEquals(2.0, Double.parseDouble(TestSupport.probe(trimmed, "format=duration")), 0.1);

        // The probe prints one codec_type per line, so "video\naudio" means exactly one video
        // stream followed by one audio stream.
        assertEquals("video\naudio", TestSupport.probe(save(activity), "stream=codec_type"));
    }

    @Test
    public void recordingFromTheMicrophoneIsAddedToTheVideo() throws Exception {
        // Registered at 3000 ms before the recording exists, matching the 3 s file written for it
        // below.
        String recorded = playable(dumpTemp + "recordedAudio.mp3", 3000);
        AddAudioToVideoActivity activity = open();
        chooseSource(activity, R.id.audioRecordSelection_AddAudio);
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.recordAudio) != null, 5000);
        Dialog recorder = ShadowDialog.getLatestDialog();

        recorder.findViewById(R.id.recordAudio).performClick();
        // While recording, the done button must not accept taps.
        assertEquals(false, recorder.findViewById(R.id.doneAudioRecording).isClickable());
        TestSupport.makeAudio(new File(recorded), 3); // what the microphone gives the recorder's file
        // The second tap on the record button ends recording, and only then is done tapped.
        recorder.findViewById(R.id.recordAudio).performClick();
        recorder.findViewById(R.id.doneAudioRecording).performClick();

        assertEquals("video\naudio", TestSupport.probe(save(activity), "stream=codec_type"));
    }

    /** "Mark start" and "mark end" set their own marker to the playing position, and only while playing. */
    @Test
    public void markStartAndMarkEndMoveTheirOwnMarkerWhilePlaying() throws Exception {
        AddAudioToVideoActivity activity = open();
        pick(activity, tone("tone.mp3"));
        TextView start = inTrimSheet(R.id.start_time_edit_text_aa);
        TextView end = inTrimSheet(R.id.end_time_edit_text_aa);
        TestSupport.waitUntil(() -> end.length() > 0, 20000);
        String fileEnd = end.getText().toString();

        // Tapped while nothing plays, mark end must leave the end at the file's end.
        inTrimSheet(R.id.mark_end_aa).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(fileEnd, end.getText().toString());
        View play = inTrimSheet(R.id.play_button_aa);
        CharSequence pause = activity.getText(R.string.pause_song);
        // Play is tapped again each round until the button shows the pause description, so the
        // marks are set only after playback has started.
        TestSupport.waitUntil(() -> {
            if (!pause.equals(play.getContentDescription())) {
                play.performClick();
            }
            return pause.equals(play.getContentDescription());
        }, 5000);
        // Playback starts at the default 2.0 s start, so marking after 0.5 s gives 2.5 and marking
        // again after another 0.5 s gives 3.0, within 0.05.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        inTrimSheet(R.id.mark_start_aa).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        inTrimSheet(R.id.mark_end_aa).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(2.5, Double.parseDouble(start.getText().toString()), 0.05);
        assertEquals(3.0, Double.parseDouble(end.getText().toString()), 0.05);
    }

    /** A file whose name holds a quote, comma and colon is looped under the video like any other. */
    @Test
    public void audioWhoseNameHoldsQuotesCommasAndColonsIsLoopedUnderTheVideo() throws Exception {
        // A 1 s tone under a name with a quote, comma and colon, registered at 1000 ms.
        String audio = playable(TestSupport.makeAudio(new File(app.getCacheDir(), "Rock 'n' Roll, Vol. 2: Intro.mp3"), 1).getPath(), 1000);
        AddAudioToVideoActivity activity = open();
        pickUntrimmed(activity, audio);

        File saved = save(activity);
        assertEquals("video\naudio", TestSupport.probe(saved, "stream=codec_type"));
        // The saved video keeps the 2 s length of the silent clip although the audio lasts only 1
        // s.
        assertEquals(2.0, Double.parseDouble(TestSupport.probe(saved, "format=duration")), 0.1);
    }

    /** Where the decimal separator is a comma, ffmpeg's reports still move the ring before the save screen. */
    @Test
    public void progressMovesWhereTheDecimalSeparatorIsAComma() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is global to the JVM, so the finally block restores it for later
        // tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            AddAudioToVideoActivity activity = open();
            pickUntrimmed(activity, tone("tone.mp3"));

            activity.findViewById(R.id.addAudioToVideoButton).performClick();
            // The ring's private progress is read by reflection; a value above 0 shows that a
            // progress report was parsed, and the dialog still showing rules out a value set on
            // closing.
            TestSupport.waitUntil(() -> ReflectionHelpers.<Float>getField(activity.arcProgress, "progress") > 0, 30000);
            assertTrue(activity.progressDialog.isShowing());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Cancel tapped before the merge task has started ffmpeg ends the merge, and nothing is saved. */
    @Test
    public void cancelTappedBeforeTheMergeStartsSavesNothing() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // AsyncTask runnables are collected instead of run, so cancel can be tapped before the
        // merge task starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        AddAudioToVideoActivity activity = open();
        pickUntrimmed(activity, tone("tone.mp3"));

        activity.findViewById(R.id.addAudioToVideoButton).performClick();
        TestSupport.waitUntil(() -> activity.progressDialog.isShowing(), 5000);
        activity.progressDialog.findViewById(R.id.cancelCreationOfVideo_imgb).performClick();
        held.get(held.size() - 1).run(); // the merge task, on this thread, so anything it throws fails the test
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        // No ffmpeg session may have been created once the held task runs after cancel.
        assertNull(ReflectionHelpers.getField(activity, "ffmpegSession"));
        assertFalse(activity.progressDialog.isShowing());
        TestSupport.assertNothingSaved(activity);
    }

    /** Leaving the screen ends its self-reposting refreshes and releases its players. */
    @Test
    public void leavingTheScreenEndsItsRefreshLoopsAndReleasesThePlayers() throws Exception {
        AddAudioToVideoActivity activity = open();
        pick(activity, tone("tone.mp3"));
        // The trim player exists only once the picked file has loaded in the sheet, so the test
        // waits for it before reading both players.
        TestSupport.waitUntil(() -> ReflectionHelpers.getField(activity, "trimPlayer") != null, 20000);
        MediaPlayer audio = ReflectionHelpers.getField(activity, "audioPlayer");
        MediaPlayer trim = ReflectionHelpers.getField(activity, "trimPlayer");

        // Drives the full teardown on the instance open created.
        controller.pause().stop().destroy();
        assertFalse(activity.handler.hasCallbacks(ReflectionHelpers.getField(activity, "uiUpdater")));
        // Message 22 is the one the progress handler posts; none may remain queued after destroy.
        assertFalse(ReflectionHelpers.<Handler>getField(activity, "progressHandler").hasMessages(22));
        // A shadow player reaches END only through release, so both players must have been
        // released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(audio).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(trim).getState());
    }

    @Test
    public void savingWithoutAnAudioFileIsRefused() throws Exception {
        AddAudioToVideoActivity activity = open();
        pick(activity, null);
        // The toast includes the path itself, here the literal null, after two spaces.
        assertEquals("Please select valid file  null", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.addAudioToVideoButton).performClick();
        TestSupport.waitUntil(() -> "Please add audio file".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // A refused save starts no activity and shows no progress dialog.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertEquals(false, activity.progressDialog.isShowing());
    }

    /** A file the waveform refuses by its name is counted and, with alerts allowed, reported by its extension. */
    @Test
    public void audioOfAnUnsupportedTypeIsReportedByItsExtension() throws Exception {
        File tone = new File(tone("tone.mp3"));
        // Copies of the 4 s tone under an upper-case odd extension and under no extension, both
        // registered at 4000 ms.
        String odd = playable(Files.copy(tone.toPath(), new File(app.getCacheDir(), "clip.XYZ").toPath()).toString(), 4000);
        String bare = playable(Files.copy(tone.toPath(), new File(app.getCacheDir(), "clip").toPath()).toString(), 4000);
        AddAudioToVideoActivity activity = open();
        // Setting this preference to 1 lets the screen show its alert for a refused file.
        activity.getPreferences(0).edit().putInt("err_server_allowed", 1).commit();

        pick(activity, odd);
        Dialog sheet = ShadowDialog.getLatestDialog();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        // The extension is reported in lower case: "XYZ" becomes "xyz".
        assertEquals("This audio file type is not supported: xyz", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(activity.soundFile);

        // The sheet is closed before the second pick so the next pick opens a fresh sheet.
        sheet.findViewById(R.id.img_close).performClick();
        pick(activity, bare);
        // The count reaches 2 with one per refused file, the odd extension then the bare name.
        TestSupport.waitUntil(() -> activity.getPreferences(0).getInt("error_count", 0) == 2, 20000);
        assertEquals("The audio file has no extension", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
