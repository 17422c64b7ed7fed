package com.velradex.video.editor.maker.all.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import utils.NetworkUtils;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Statistics;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.velradex.video.editor.maker.all.ArcProgress.ArcProgress;
import com.velradex.video.editor.maker.all.CustomAudioSelectionActivity;
import com.velradex.video.editor.maker.all.FilePathResolver;
import com.velradex.video.editor.maker.all.Markerview.MarkerView;
import com.velradex.video.editor.maker.all.Markerview.WaveformView;
import com.velradex.video.editor.maker.all.PreferenceHelper;
import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.StoragePathHelper;
import com.velradex.video.editor.maker.all.application.VideoEditorApplication;
import com.velradex.video.editor.maker.all.media.Media;
import ads.NativeAdHolder;
import audio.AudioFileEntry;
import audio.AudioMetadata;
import sound.SoundFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the listener for both the waveform and the two markers. Every drag, fling, tap and key
 * step on the trim sheet therefore arrives in the callbacks near the end of the class, changes the
 * shared pixel fields, and ends in updateTrimUi.
 */
public class AddAudioToVideoActivity extends AppCompatActivity implements WaveformView.WaveformListener, MarkerView.MarkerListener {
    /**
     * Milliseconds to add to trimPlayer's position to get a position in the whole audio file. It
     * equals the preview start when only a byte range of the file is loaded, and 0 when the whole
     * file is loaded.
     */
    private int trimPlaybackOffsetMs;
    /**
     * Read from the activity's preferences on a background thread in loadAudioFile. When true,
     * playFromPosition tries to load only the selected byte range instead of the whole file.
     */
    private boolean fdPlaybackAllowed;
    private File audioFile;
    private int waveformWidth;
    /**
     * True while a finger is on the waveform or on a marker. While it is set, clampTargetOffset
     * ignores new targets and updateTrimUi neither eases nor flings.
     */
    private boolean fingerDown;
    /**
     * Fling speed, stored negated from waveformFling. updateTrimUi moves velocity/30 pixels per
     * call and shrinks it by 80 each call until it is 0.
     */
    private int velocity;
    /**
     * X position where the current waveform or marker touch started; drags are measured from it.
     */
    private float mDownX;
    /**
     * Scroll offset when the waveform touch started, so a drag moves relative to where the view
     * was.
     */
    private int mTouchInitialOffset;
    private ImageButton addAudioToVideoButton;
    private long mDownTime;
    private String videoPath;
    /**
     * startPos and endPos captured in markerTouchStart (with mEndPos below), so a marker drag
     * moves from where the marker was instead of adding up deltas.
     */
    private int mStartPos;
    private String selectedAudioPath;
    private int mEndPos;
    /**
     * Argument list built in MergeAudioTask and handed to FFmpegKit; its first item is the first
     * option, not a program name.
     */
    private String[] ffmpegCommand;
    /**
     * Path the trim sheet decodes; set from selectedAudioPath just before loadAudioFile runs.
     */
    private String audioSourcePath;
    /**
     * Non-null while a recording runs; the record and done buttons test it to tell recording from
     * stopped.
     */
    private MediaRecorder mediaRecorder;
    private String artist;
    VideoView videoView;
    /**
     * Returned to SoundFile by the progress listener and checked before onSoundFileLoaded is
     * posted. loadAudioFile sets it to true only after the metadata was read.
     */
    private boolean keepLoading;
    private RelativeLayout videoParentLayout;
    private SeekBar videoSeekBar;
    private Button pickAudioButton;
    /**
     * Handler for message 22, the 500 ms refresh of the seek bar, time labels and play icon.
     */
    private ProgressHandler progressHandler;
    /**
     * Screen density, used to turn the marker insets from dp into pixels and handed to the
     * waveform.
     */
    private float density;
    private ImageButton playPauseButton;
    /**
     * Pixel insets that line the marker views up with the positions they stand for: 46 dp on the
     * left, 48 dp on the right (markerRightInset).
     */
    private int markerLeftInset;
    private TextView currentTimeText;
    private int markerRightInset;
    private TextView totalDurationText;
    private EditText startTimeEdit;
    /**
     * Plays the chosen audio in a loop alongside the video preview. It is released and replaced,
     * not reused, whenever a new source is set.
     */
    private MediaPlayer audioPlayer;
    private EditText endTimeEdit;
    /**
     * Sheet holding the waveform trimmer. Its views are looked up once in setupTrimDialog;
     * listeners are attached each time setupWaveform runs.
     */
    private BottomSheetDialog trimDialog;
    private TextView markStartText;
    private BottomSheetDialog selectionDialog;
    private TextView markEndText;
    private Dialog recordDialog;
    private ImageButton playButton;
    /**
     * Path returned by startRecording, or null when the recorder could not start; the done button
     * uses it as the new audio.
     */
    private String recordedPath;
    private ImageButton rewindButton;
    private ImageButton forwardButton;
    /**
     * Full-screen dialog with the merge progress arc, a cancel button and a native ad slot, built
     * once in setupProgressDialog.
     */
    Dialog progressDialog;
    private ImageButton zoomInButton;
    ArcProgress arcProgress;
    private ImageButton zoomOutButton;
    String outputPath;
    private Button trimDoneButton;
    /**
     * Video length from getMediaDurationMs; MergeAudioTask compares audioDurationMs with it to
     * choose the FFmpeg command.
     */
    private long videoDurationMs;
    /**
     * True while the trim preview plays; the mark, seek, tap and close handlers branch on it.
     */
    private boolean trimPlaying;
    private int audioDurationMs;
    /**
     * Player for the trim preview. It is prepared on a background thread in loadAudioFile, so it
     * can still be null just after the sheet opens; playFromPosition checks for that.
     */
    private MediaPlayer trimPlayer;
    private Animation pickAudioAnim;
    /**
     * End of the current preview in whole-file milliseconds; updateTrimUi stops the preview once
     * the position reaches it.
     */
    private int trimPlaybackEndMs;
    private Animation addAudioAnim;
    private MarkerView endMarker;
    private Animation recordOptionAnim;
    /**
     * Start of the current preview in whole-file milliseconds; rewind will not seek before it.
     */
    private int trimPlaybackStartMs;
    private Animation fileOptionAnim;
    private MarkerView startMarker;
    private Animation trimDoneAnim;
    /**
     * Selection start in waveform pixels at the current zoom. The zoom handlers read it back from
     * the waveform, because zooming changes the scale.
     */
    private int startPos;
    private MediaPlayer videoPlayer;
    private int fileIndex;
    private CardView audioCardView;
    private ArrayList<AudioFileEntry> existingAudioFiles;
    private int savedProgress;
    private String audioTitle;
    private float seekRatio;
    private WaveformView waveformView;
    private LinearLayout nativeAdParent;
    /**
     * Selection end in waveform pixels; the marker handlers keep it between startPos and
     * maxPosition.
     */
    private int endPos;
    private NativeAdHolder nativeAdHolder;
    /**
     * Last pixel position, the whole audio at the current zoom. Positions are clamped to the range
     * 0 through this value, which is 0 until a sound file is set.
     */
    private int maxPosition;
    private NativeAd cachedNativeAd;
    /**
     * Pixel offset of the left edge of the visible waveform.
     */
    private int scrollOffset;
    private NativeAd nativeAd;
    /**
     * Offset the view eases toward in updateTrimUi when no fling is running.
     */
    private int targetOffset;
    private NativeAdView nativeAdView;
    /**
     * Positions last written into the two time fields; -1 forces the next uiUpdater pass to write
     * them.
     */
    private int lastStartText;
    private View adLayout;
    private int lastEndText;
    private FrameLayout adPlaceholder;
    SoundFile soundFile;
    private FFmpegSession ffmpegSession;
    private boolean startMarkerVisible;
    /**
     * Set by the progress dialog's cancel button and cleared when a merge starts; executeFfmpeg
     * checks it before it starts a session.
     */
    private boolean cancelRequested;
    private boolean startMarkerInBounds;
    String outputPrefix;
    private boolean endMarkerVisible;
    Uri mediaUri;
    /**
     * True while a marker is moved by key steps. waveformDraw then skips the easing redraw until
     * markerFocus or markerKeyUp clears it.
     */
    private boolean markerDragging;
    Media media;
    Handler handler;
    /**
     * Seconds shown by the record timer; the timer's onFinish sets it back to 0.
     */
    private int recordingSeconds = 0;

    private final MediaRecorder.OnErrorListener recorderErrorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        }
    };
    private final MediaRecorder.OnInfoListener recorderInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        }
    };
    /**
     * Lets typed times move the markers. It acts only on the field that has focus, and uiUpdater
     * writes only into a field without focus, so the loop's own writes never come back here as
     * edits.
     */
    private final TextWatcher timeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                if (AddAudioToVideoActivity.this.startTimeEdit.hasFocus()) {
                    try {
                        String startString = AddAudioToVideoActivity.this.startTimeEdit.getText().toString();
                        // The typed text is seconds: "12.5" is turned into pixels at the current
                        // zoom and clamped to 0 through maxPosition. Text that is not a number,
                        // such as an empty field, throws and is ignored, so the marker stays put.
                        AddAudioToVideoActivity.this.startPos = AddAudioToVideoActivity.this.clampToDuration(AddAudioToVideoActivity.this.waveformView.secondsToPixels(Double.parseDouble(startString)));
                        AddAudioToVideoActivity.this.updateTrimUi();
                    } catch (NumberFormatException unused) {
                    }
                }
                if (AddAudioToVideoActivity.this.endTimeEdit.hasFocus()) {
                    try {
                        String endString = AddAudioToVideoActivity.this.endTimeEdit.getText().toString();
                        // Same conversion and clamping for the end field; the result goes into
                        // endPos.
                        AddAudioToVideoActivity.this.endPos = AddAudioToVideoActivity.this.clampToDuration(AddAudioToVideoActivity.this.waveformView.secondsToPixels(Double.parseDouble(endString)));
                        AddAudioToVideoActivity.this.updateTrimUi();
                    } catch (NumberFormatException unused2) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Shared by both mark labels: "mark end" sets the end, "mark start" the start. It acts only
     * while the preview is playing, and it adds the offset to turn the player position into an
     * absolute time.
     */
    private final View.OnClickListener markClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AddAudioToVideoActivity.this.trimPlaying) {
                if (view == AddAudioToVideoActivity.this.markEndText) {
                    AddAudioToVideoActivity.this.endPos = AddAudioToVideoActivity.this.waveformView.millisecondsToPixels(AddAudioToVideoActivity.this.trimPlayer.getCurrentPosition() + AddAudioToVideoActivity.this.trimPlaybackOffsetMs);
                } else {
                    AddAudioToVideoActivity.this.startPos = AddAudioToVideoActivity.this.waveformView.millisecondsToPixels(AddAudioToVideoActivity.this.trimPlayer.getCurrentPosition() + AddAudioToVideoActivity.this.trimPlaybackOffsetMs);
                }
                AddAudioToVideoActivity.this.updateTrimUi();
            }
        }
    };
    // Keeps the start and end time fields in sync with the markers.
    private final Runnable uiUpdater = new Runnable() {
        @Override
        public void run() {
            // Writes the field only when the marker has moved since the last write and the user is
            // not typing in it, so an edit in progress is not overwritten.
            if (AddAudioToVideoActivity.this.startPos != AddAudioToVideoActivity.this.lastStartText && !AddAudioToVideoActivity.this.startTimeEdit.hasFocus()) {
                AddAudioToVideoActivity.this.startTimeEdit.setText(AddAudioToVideoActivity.this.formatTime(AddAudioToVideoActivity.this.startPos));
                AddAudioToVideoActivity.this.lastStartText = AddAudioToVideoActivity.this.startPos;
            }
            if (AddAudioToVideoActivity.this.endPos != AddAudioToVideoActivity.this.lastEndText && !AddAudioToVideoActivity.this.endTimeEdit.hasFocus()) {
                AddAudioToVideoActivity.this.endTimeEdit.setText(AddAudioToVideoActivity.this.formatTime(AddAudioToVideoActivity.this.endPos));
                AddAudioToVideoActivity.this.lastEndText = AddAudioToVideoActivity.this.endPos;
            }
            // Reposts itself every 100 ms until onDestroy removes it; onCreate starts it.
            AddAudioToVideoActivity.this.handler.postDelayed(AddAudioToVideoActivity.this.uiUpdater, 100L);
        }
    };

    /**
     * Does the output setup and starts FFmpeg off the UI thread. executeFfmpeg returns at once
     * because the session is asynchronous, so this task ends before the merge does; completion and
     * progress arrive through the session callbacks.
     */
    private class MergeAudioTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Output goes to a hidden folder under the app's storage path, which is created if it
            // is missing.
            String outputDir = StoragePathHelper.getStoragePath(AddAudioToVideoActivity.this.getApplicationContext()) + "/.MyVideoEditor";
            File file = new File(outputDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            AddAudioToVideoActivity.this.outputPrefix = "audioAddedVideo";
            // The name is the prefix plus the current time in milliseconds, so each merge writes a
            // new file, such as audioAddedVideo<millis>.mp4.
            AddAudioToVideoActivity.this.outputPath = outputDir + "/" + AddAudioToVideoActivity.this.outputPrefix + System.currentTimeMillis() + ".mp4";
            try {
                new RandomAccessFile(new File(AddAudioToVideoActivity.this.outputPath), "r");
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.flush();
                fileOutputStream.close();
                AddAudioToVideoActivity.this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + file)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Length of the chosen audio: taken from the trim preview player when one exists,
            // otherwise from the looping preview player.
            if (AddAudioToVideoActivity.this.trimPlayer != null) {
                AddAudioToVideoActivity.this.audioDurationMs = AddAudioToVideoActivity.this.trimPlayer.getDuration();
            } else {
                AddAudioToVideoActivity.this.audioDurationMs = AddAudioToVideoActivity.this.audioPlayer.getDuration();
            }
            // A longer audio track is cut to the video; a shorter one is looped.
            if (AddAudioToVideoActivity.this.audioDurationMs > AddAudioToVideoActivity.this.videoDurationMs) {
                // Takes the first video stream of the video and the first audio stream of the new
                // file, copies the video without re-encoding, and lets -shortest end the output
                // with the video.
                AddAudioToVideoActivity.this.ffmpegCommand = new String[]{"-i", AddAudioToVideoActivity.this.videoPath, "-i", AddAudioToVideoActivity.this.selectedAudioPath, "-c:v", "copy", "-map", "0:v:0", "-map", "1:a:0", "-shortest", "-preset", "ultrafast", AddAudioToVideoActivity.this.outputPath};
            } else {
                // Shorter or equal audio: amovie with loop=0 repeats the file without end.
                // asetpts=N/SR/TB rebuilds the timestamps from the sample count so the looped
                // copies follow on continuously. -shortest then cuts at the end of the video.
                // Filtered audio cannot be stream-copied, so it is encoded to AAC at 256k, while
                // the video is still copied. The path is escaped twice, once as the filter's
                // option value (\ ' :) and once within the filter graph (\ ' [ ] , ;).
                AddAudioToVideoActivity.this.ffmpegCommand = new String[]{"-i", AddAudioToVideoActivity.this.videoPath, "-filter_complex", "amovie=" + AddAudioToVideoActivity.this.selectedAudioPath.replaceAll("[\\\\':]", "\\\\$0").replaceAll("[\\\\'\\[\\],;]", "\\\\$0") + ":loop=0,asetpts=N/SR/TB[a]", "-map", "0:v", "-map", "[a]", "-c:v", "copy", "-c:a", "aac", "-b:a", "256k", "-shortest", AddAudioToVideoActivity.this.outputPath};
            }
            // Runs here on the task's worker thread; executeFfmpeg either starts the session or,
            // after a cancel, starts nothing.
            AddAudioToVideoActivity.this.executeFfmpeg(AddAudioToVideoActivity.this.ffmpegCommand);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Stops any preview first, then writes the selection to a file. On success that file becomes
     * the audio for the merge and the sheet closes; on failure selectedAudioPath is cleared and a
     * toast asks the user to try again.
     */
    private void applyTrimmedAudio() {
        if (this.trimPlaying) {
            stopTrimPlayback();
        }
        // saveTrimmedAudio returns the path as soon as its writer thread has been started.
        String path = saveTrimmedAudio("trimmedAudio");
        if (path != null) {
            this.selectedAudioPath = path;
            this.playButton.setImageResource(R.drawable.pausebutton);
            if (this.trimDialog != null && this.trimDialog.isShowing()) {
                this.trimDialog.dismiss();
            }
        } else {
            this.selectedAudioPath = null;
            Toast.makeText(this, "failed to save try again...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Default selection is 2 s to 25 s in pixels at the current zoom; onSoundFileLoaded then pulls
     * the end back to maxPosition for audio shorter than 25 s.
     */
    private void setDefaultTrimRange() {
        this.startPos = this.waveformView.secondsToPixels(2.0d);
        this.endPos = this.waveformView.secondsToPixels(25.0d);
    }

    /**
     * Turns the marker pixels into seconds and then into frames of the decoded sound file, and
     * starts an AudioWriteThread for them with the same fixed output path every time. The last
     * argument is the length rounded to whole seconds: 2.0 s to 25.6 s gives 23.6 + 0.5 = 24.1, so
     * 24. Any exception returns null.
     */
    private String saveTrimmedAudio(CharSequence title) {
        try {
            File file = new File(StoragePathHelper.getStoragePath(getApplicationContext()) + "/MyVideoEditor/.dump_temp");
            if (!file.exists()) {
                file.mkdirs();
            }
            String trimmedPath = StoragePathHelper.getStoragePath(getApplicationContext()) + "/MyVideoEditor/.dump_temp/trimmedAudio.mp3";
            if (trimmedPath == null) {
                showErrorDialog(new Exception(), R.string.no_unique_filename);
                return null;
            }
            double startSeconds = this.waveformView.pixelsToSeconds(this.startPos);
            double endSeconds = this.waveformView.pixelsToSeconds(this.endPos);
            int startFrame = this.waveformView.secondsToFrames(startSeconds);
            int endFrame = this.waveformView.secondsToFrames(endSeconds);
            new AudioWriteThread(this, trimmedPath, startFrame, endFrame, title, (int) (endSeconds - startSeconds + 0.5d)).start();
            return trimmedPath;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Records from the microphone into an MPEG_4 file with the AMR_NB encoder.
     * Any older recording at the fixed path is deleted first. A path is returned only after
     * start() succeeds; every failure returns null.
     */
    private String startRecording() {
        // Set up in the order MediaRecorder requires: source, then output format, then encoder and
        // its settings, then the output file, then prepare and start.
        this.mediaRecorder = new MediaRecorder();
        this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        this.mediaRecorder.setAudioEncodingBitRate(16);
        this.mediaRecorder.setAudioSamplingRate(44100);
        String path = StoragePathHelper.getStoragePath(getApplicationContext()) + "/MyVideoEditor/.dump_temp/recordedAudio.mp3";
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        File outputFile = new File(path);
        // Creates the folder tree first, since the temp folder exists only if something was saved
        // there before.
        outputFile.getParentFile().mkdirs();
        try {
            outputFile.createNewFile();
            this.mediaRecorder.setOutputFile(path);
            this.mediaRecorder.setOnErrorListener(this.recorderErrorListener);
            this.mediaRecorder.setOnInfoListener(this.recorderInfoListener);
            try {
                this.mediaRecorder.prepare();
                this.mediaRecorder.start();
                return path;
            } catch (IOException unused) {
                // Each failure releases the recorder and sets the field to null, so the record
                // button treats the next tap as a fresh start.
                this.mediaRecorder.release();
                this.mediaRecorder = null;
                return null;
            } catch (IllegalStateException unused2) {
                this.mediaRecorder.release();
                this.mediaRecorder = null;
                return null;
            }
        } catch (IOException unused3) {
            this.mediaRecorder.release();
            this.mediaRecorder = null;
            return null;
        }
    }

    /**
     * Stops, resets and releases the recorder. stop() can throw when no valid audio was captured,
     * for example right after start; the catch still releases it and clears the field, so a failed
     * stop also ends up as stopped.
     */
    private void stopRecording() {
        MediaRecorder recorder = this.mediaRecorder;
        if (recorder != null) {
            try {
                recorder.stop();
                this.mediaRecorder.reset();
                this.mediaRecorder.release();
                this.mediaRecorder = null;
            } catch (Exception e) {
                recorder.release();
                this.mediaRecorder = null;
            }
        }
    }

    /**
     * Counts each call in the activity's private preferences under error_count. The failure alert,
     * which finishes the activity on OK, is shown only when err_server_allowed is 1; otherwise
     * nothing is shown to the user.
     */
    final void handleFatalError(CharSequence errorName, CharSequence message, Exception error) {
        try {
            Log.i("Ringdroid", "handleFatalError");
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            int errorCount = preferences.getInt("error_count", 0);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt("error_count", errorCount + 1);
            edit.commit();
            if (preferences.getInt("err_server_allowed", 0) == 1) {
                Log.i("Ringdroid", "ERR: SERVER_ALLOWED_NO");
                showResultAlert(error, message);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * A file of 512 bytes or less counts as empty: it is deleted and a non-cancelable failure
     * dialog is shown. A larger file starts playing with the video.
     */
    final void validateRecordedFile(CharSequence title, String filePath, File file, int durationSeconds) {
        if (file.length() <= 512L) {
            file.delete();
            new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.alert_title_failure).setMessage(R.string.too_small_error).setPositiveButton(R.string.alert_ok_button, null).setCancelable(false).show();
            return;
        }
        playAudioFile(filePath);
    }

    /**
     * Restarts the preview from 0 with new audio: it rewinds the bar and the video, starts the 500
     * ms refresh, replaces audioPlayer with a looping player for the file, and starts both
     * players.
     */
    private void playAudioFile(String audioFilePath) {
        this.videoSeekBar.setProgress(0);
        this.videoView.seekTo(0);
        this.progressHandler.sendEmptyMessage(22);
        try {
            this.audioPlayer.release();
            this.audioPlayer = new MediaPlayer();
            this.audioPlayer.setDataSource(audioFilePath);
            this.audioPlayer.prepare();
            this.audioPlayer.setLooping(true);
        } catch (IOException e) {
            Toast.makeText(this, "hhh" + e, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        this.audioPlayer.start();
        this.videoView.start();
    }

    /**
     * Puts the start marker in the middle of the view and redraws. With startPos 600 and a 400 px
     * wide waveform the target offset is 600 - 200 = 400, before clamping.
     */
    private void scrollToStartMarker() {
        scrollToOffsetAndUpdate(this.startPos - (this.waveformWidth / 2));
    }

    /**
     * Sets only the target offset; the easing in updateTrimUi moves the view there over later
     * draws.
     */
    private void centerStartMarker() {
        clampTargetOffset(this.startPos - (this.waveformWidth / 2));
    }

    /**
     * Same as scrollToStartMarker, centered on the end marker.
     */
    private void scrollToEndMarker() {
        scrollToOffsetAndUpdate(this.endPos - (this.waveformWidth / 2));
    }

    private void centerEndMarker() {
        clampTargetOffset(this.endPos - (this.waveformWidth / 2));
    }

    /**
     * Builds the recording dialog once. Its buttons share one 15-minute CountDownTimer that ticks
     * each second. onFinish is also called by hand to stop the recorder and reset the buttons, and
     * is then followed by cancel() to stop the ticks.
     */
    private void setupRecordDialog() {
        this.recordDialog = new Dialog(this);
        this.recordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.recordDialog.setCancelable(false);
        this.recordDialog.setCanceledOnTouchOutside(false);
        if (this.recordDialog.getWindow() != null) {
            this.recordDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        this.recordDialog.setContentView(R.layout.audio_recording_dialog_layout);
        final Button doneButton = this.recordDialog.findViewById(R.id.doneAudioRecording);
        final Button recordButton = this.recordDialog.findViewById(R.id.recordAudio);
        final TextView statusText = this.recordDialog.findViewById(R.id.recordingStatusTv);
        RelativeLayout dialogLayout = this.recordDialog.findViewById(R.id.audioRecordingDialogParentLayout);
        final TextView timeText = this.recordDialog.findViewById(R.id.recordingTime_textview);
        RelativeLayout closeLayout = this.recordDialog.findViewById(R.id.audioRecordingClose);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Square dialog at 90% of the screen width: a 1080 px wide screen gives 972 by 972.
        dialogLayout.setLayoutParams(new FrameLayout.LayoutParams((displayMetrics.widthPixels * 9) / 10, (displayMetrics.widthPixels * 9) / 10));
        final CountDownTimer countDownTimer = new CountDownTimer(900000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The label shows the count before it is incremented. 75 counted seconds give
                // 75000 ms, shown as 00:01:15; hours wrap at 24.
                int elapsedMs = AddAudioToVideoActivity.this.recordingSeconds * 1000;
                NumberFormat numberFormat = new DecimalFormat("00");
                timeText.setText("" + numberFormat.format((elapsedMs / 3600000) % 24) + ":" + numberFormat.format((elapsedMs / 60000) % 60) + ":" + numberFormat.format((elapsedMs / 1000) % 60));
                AddAudioToVideoActivity.this.recordingSeconds = AddAudioToVideoActivity.this.recordingSeconds + 1;
            }

            @Override
            public void onFinish() {
                // Resets the counter and stops the recorder, then makes the done button usable
                // again, after recording had dimmed and disabled it.
                AddAudioToVideoActivity.this.recordingSeconds = 0;
                AddAudioToVideoActivity.this.stopRecording();
                recordButton.setText("Record");
                statusText.setText("Record");
                doneButton.setAlpha(1.0f);
                doneButton.setClickable(true);
            }
        };
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done acts only after recording has stopped; while a recorder exists it shows a
                // toast instead.
                if (AddAudioToVideoActivity.this.mediaRecorder == null) {
                    // Mutes the video's own sound so that only the new audio is heard.
                    AddAudioToVideoActivity.this.videoPlayer.setVolume(0.0f, 0.0f);
                    if (AddAudioToVideoActivity.this.recordDialog != null && AddAudioToVideoActivity.this.recordDialog.isShowing()) {
                        AddAudioToVideoActivity.this.recordDialog.dismiss();
                    }
                    if (AddAudioToVideoActivity.this.recordedPath == null) {
                        Toast.makeText(AddAudioToVideoActivity.this, "Failed to save audio record.", Toast.LENGTH_SHORT).show();
                        // Calling onFinish directly resets the buttons and the counter, and cancel
                        // then stops the timer. Both exits from this handler do this, so the
                        // dialog is ready for the next recording.
                        countDownTimer.onFinish();
                        countDownTimer.cancel();
                        timeText.setText("00:00:00");
                        AddAudioToVideoActivity.this.progressHandler.sendEmptyMessage(22);
                        return;
                    }
                    // The recording becomes the merge audio as it is, without going through the
                    // trim sheet.
                    AddAudioToVideoActivity.this.selectedAudioPath = AddAudioToVideoActivity.this.recordedPath;
                    AddAudioToVideoActivity.this.videoView.seekTo(0);
                    AddAudioToVideoActivity.this.videoSeekBar.setProgress(0);
                    try {
                        AddAudioToVideoActivity.this.audioPlayer.release();
                        AddAudioToVideoActivity.this.audioPlayer = new MediaPlayer();
                        AddAudioToVideoActivity.this.audioPlayer.setDataSource(AddAudioToVideoActivity.this.selectedAudioPath);
                        AddAudioToVideoActivity.this.audioPlayer.prepare();
                        AddAudioToVideoActivity.this.audioPlayer.start();
                        AddAudioToVideoActivity.this.audioPlayer.setLooping(true);
                        AddAudioToVideoActivity.this.videoView.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    countDownTimer.onFinish();
                    countDownTimer.cancel();
                    timeText.setText("00:00:00");
                    AddAudioToVideoActivity.this.progressHandler.sendEmptyMessage(22);
                    return;
                }
                Toast.makeText(AddAudioToVideoActivity.this, "First stop recording...", Toast.LENGTH_SHORT).show();
            }
        });
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing resets the label and stops any recording through onFinish. It keeps
                // recordedPath, so a later done still uses that file.
                timeText.setText("00:00:00");
                countDownTimer.onFinish();
                countDownTimer.cancel();
                if (AddAudioToVideoActivity.this.recordDialog != null && AddAudioToVideoActivity.this.recordDialog.isShowing()) {
                    AddAudioToVideoActivity.this.recordDialog.dismiss();
                }
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no recorder it starts one; only if that worked does the button switch to
                // stop, done get disabled and the timer start. With a recorder, the tap stops it
                // through the timer's onFinish.
                if (AddAudioToVideoActivity.this.mediaRecorder == null) {
                    AddAudioToVideoActivity.this.recordedPath = AddAudioToVideoActivity.this.startRecording();
                    if (AddAudioToVideoActivity.this.recordedPath != null) {
                        recordButton.setText("stop");
                        statusText.setText("Recording...");
                        doneButton.setAlpha(0.5f);
                        doneButton.setClickable(false);
                        timeText.setText("00:00:00");
                        countDownTimer.start();
                    }
                } else {
                    countDownTimer.onFinish();
                    countDownTimer.cancel();
                }
            }
        });
    }

    /**
     * Bottom sheet offering recording or a file. Each card plays a bounce and acts in
     * onAnimationEnd, so the choice happens after the animation.
     */
    private void setupSelectionDialog() {
        this.selectionDialog = new BottomSheetDialog(this);
        this.selectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fullscreen, so the sheet covers the status bar.
        this.selectionDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.selectionDialog.setContentView(R.layout.audio_type_selection_dialog_layout);
        CardView recordCard = this.selectionDialog.findViewById(R.id.audioRecordSelection_AddAudio);
        CardView fileCard = this.selectionDialog.findViewById(R.id.audioFileSelection_AddAudio);
        if (recordCard != null) {
            recordCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is attached just after startAnimation, but before the animation
                    // can end, so onAnimationEnd still fires for this tap.
                    view.startAnimation(AddAudioToVideoActivity.this.recordOptionAnim);
                    AddAudioToVideoActivity.this.recordOptionAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (AddAudioToVideoActivity.this.selectionDialog.isShowing()) {
                                AddAudioToVideoActivity.this.selectionDialog.dismiss();
                            }
                            // The record dialog is shown 500 ms after the sheet is dismissed, and
                            // only if it is not already open.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AddAudioToVideoActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (AddAudioToVideoActivity.this.recordDialog != null && !AddAudioToVideoActivity.this.recordDialog.isShowing()) {
                                                AddAudioToVideoActivity.this.recordDialog.show();
                                            }
                                        }
                                    });
                                }
                            }, 500L);
                        }
                    });
                }
            });
        }
        if (fileCard != null) {
            fileCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(AddAudioToVideoActivity.this.fileOptionAnim);
                    AddAudioToVideoActivity.this.fileOptionAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (AddAudioToVideoActivity.this.selectionDialog.isShowing()) {
                                AddAudioToVideoActivity.this.selectionDialog.dismiss();
                            }
                            // Request code 222 matches the branch in onActivityResult that reads
                            // SELECTED_AUDIO_PATH.
                            Intent intent = new Intent(AddAudioToVideoActivity.this, CustomAudioSelectionActivity.class);
                            AddAudioToVideoActivity.this.startActivityForResult(intent, 222);
                        }
                    });
                }
            });
        }
    }

    /**
     * Inflates the trim sheet and keeps its views in fields; setupWaveform attaches their
     * listeners later. The sheet cannot be closed by back or by an outside tap, only by the close
     * icon or by done.
     */
    private void setupTrimDialog() {
        this.trimDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        this.trimDialog.setCancelable(false);
        this.trimDialog.setCanceledOnTouchOutside(false);
        this.trimDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.trimDialog.setContentView(R.layout.audio_trim_layout);
        this.waveformView = (WaveformView) this.trimDialog.findViewById(R.id.waveform_aa);
        this.startMarker = (MarkerView) this.trimDialog.findViewById(R.id.startmarker_aa);
        this.endMarker = (MarkerView) this.trimDialog.findViewById(R.id.endmarker_aa);
        this.startTimeEdit = (EditText) this.trimDialog.findViewById(R.id.start_time_edit_text_aa);
        this.endTimeEdit = (EditText) this.trimDialog.findViewById(R.id.end_time_edit_text_aa);
        this.trimDoneButton = (Button) this.trimDialog.findViewById(R.id.audioTrimDone);
        this.markStartText = (TextView) this.trimDialog.findViewById(R.id.mark_start_aa);
        this.markEndText = (TextView) this.trimDialog.findViewById(R.id.mark_end_aa);
        this.playButton = (ImageButton) this.trimDialog.findViewById(R.id.play_button_aa);
        this.rewindButton = (ImageButton) this.trimDialog.findViewById(R.id.backward_button_aa);
        this.forwardButton = (ImageButton) this.trimDialog.findViewById(R.id.forward_button_aa);
        this.zoomInButton = (ImageButton) this.trimDialog.findViewById(R.id.zoom_in_button_aa);
        this.zoomOutButton = (ImageButton) this.trimDialog.findViewById(R.id.zoom_out_button_aa);
        ImageView closeIcon = this.trimDialog.findViewById(R.id.img_close);
        if (closeIcon != null) {
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops the preview before closing, so that trimPlayer does not keep sounding
                    // behind the closed sheet.
                    if (AddAudioToVideoActivity.this.trimPlaying) {
                        AddAudioToVideoActivity.this.stopTrimPlayback();
                    }
                    if (AddAudioToVideoActivity.this.trimDialog != null && AddAudioToVideoActivity.this.trimDialog.isShowing()) {
                        AddAudioToVideoActivity.this.trimDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Called from MergeAudioTask's worker thread. If cancel was tapped before this point, no
     * session is started: any existing session is cancelled and the dialog closed. Otherwise the
     * arguments start asynchronously; FfmpegSessionCallback receives the result, and each
     * statistics update goes to the UI thread through ProgressUpdater.
     */
    private void executeFfmpeg(String[] cmd) {
        if (this.cancelRequested) {
            if (this.ffmpegSession != null) {
                this.ffmpegSession.cancel();
            }
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } else {
            final AddAudioToVideoActivity activity = this;
            this.ffmpegSession = FFmpegKit.executeWithArgumentsAsync(cmd, new FfmpegSessionCallback(this), log -> onFfmpegLog(log), statistics -> activity.onFfmpegStatistics(statistics));
        }
    }

    /**
     * Log lines from FFmpeg are received here and discarded.
     */
    private static void onFfmpegLog(com.arthenica.ffmpegkit.Log log) {
    }

    /**
     * Statistics arrive on an FFmpegKit thread, so the progress update is posted to the UI thread.
     */
    private void onFfmpegStatistics(Statistics statistics) {
        runOnUiThread(new ProgressUpdater(this, statistics));
    }

    /**
     * Turns the pixel state into view state: it follows playback, advances a fling or eases toward
     * targetOffset, then draws the selection and places both markers. It is synchronized with
     * playFromPosition and stopTrimPlayback, which change trimPlaying.
     */
    private synchronized void updateTrimUi() {
        if (this.trimPlaying) {
            // Player position plus offset gives the whole-file position. The view is kept centered
            // on the cursor, and the preview stops once trimPlaybackEndMs is reached.
            int currentPosition = this.trimPlayer.getCurrentPosition() + this.trimPlaybackOffsetMs;
            int playbackPixels = this.waveformView.millisecondsToPixels(currentPosition);
            this.waveformView.setPlayback(playbackPixels);
            clampTargetOffset(playbackPixels - (this.waveformWidth / 2));
            if (currentPosition >= this.trimPlaybackEndMs) {
                stopTrimPlayback();
            }
        }
        if (!this.fingerDown && this.velocity != 0) {
            // Fling step: with velocity 500 the view moves 500/30 = 16 px this call and the
            // velocity drops to 420, then 340, and so on; once it is within 80 of zero it becomes
            // 0.
            this.scrollOffset += this.velocity / 30;
            if (this.velocity > 80) {
                this.velocity -= 80;
            } else if (this.velocity < -80) {
                this.velocity += 80;
            } else {
                this.velocity = 0;
            }
            // The fling stops when the view's center passes the end of the audio or the offset
            // goes below 0, and the offset is clamped there.
            if (this.scrollOffset + (this.waveformWidth / 2) > this.maxPosition) {
                this.scrollOffset = this.maxPosition - (this.waveformWidth / 2);
                this.velocity = 0;
            }
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
                this.velocity = 0;
            }
            // Keeps the target equal to the offset, so easing does not pull the view back once the
            // fling ends.
            this.targetOffset = this.scrollOffset;
        } else if (!this.fingerDown) {
            // Eases the view toward the target offset.
            int step = this.targetOffset - this.scrollOffset;
            // A gap of 55 px moves 5 px this call, so the view slows as it nears the target; gaps
            // of 1 to 10 px move 1 px, so the view does reach it.
            if (step > 10) {
                step /= 10;
            } else if (step > 0) {
                step = 1;
            } else if (step < -10) {
                step /= 10;
            } else if (step < 0) {
                step = -1;
            }
            this.scrollOffset += step;
        }
        this.waveformView.setSelection(this.startPos, this.endPos, this.scrollOffset);
        this.waveformView.invalidate();
        // Spoken descriptions carry each marker's time for screen readers.
        this.startMarker.setContentDescription(getResources().getText(R.string.start_marker) + " " + formatTime(this.startPos));
        this.endMarker.setContentDescription(getResources().getText(R.string.end_marker) + " " + formatTime(this.endPos));
        // Marker x in view coordinates is the position minus the scroll offset minus the left
        // inset: startPos 500, offset 300 and an inset of 92 give 108.
        int startMarkerX = (this.startPos - this.scrollOffset) - this.markerLeftInset;
        // A marker wholly past the left edge is hidden and parked at x 0; a posted runnable makes
        // it visible again once it is back in view.
        if (this.startMarker.getWidth() + startMarkerX < 0) {
            if (this.startMarkerVisible) {
                this.startMarker.setAlpha(0);
                this.startMarkerVisible = false;
            }
            startMarkerX = 0;
        } else if (!this.startMarkerVisible) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AddAudioToVideoActivity.this.startMarkerVisible = true;
                    AddAudioToVideoActivity.this.startMarker.setAlpha(255);
                }
            }, 0L);
        }
        if ((this.startPos - this.scrollOffset) - this.markerLeftInset < 0) {
            if (this.startMarkerInBounds) {
                this.startMarkerInBounds = false;
            }
        } else if (!this.startMarkerInBounds) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AddAudioToVideoActivity.this.startMarkerInBounds = true;
                }
            }, 0L);
        }
        // The end marker is placed so its right side meets the position: position minus offset
        // minus its width plus the right inset.
        int endMarkerX = ((this.endPos - this.scrollOffset) - this.endMarker.getWidth()) + this.markerRightInset;
        if (this.endMarker.getWidth() + endMarkerX < 0) {
            if (this.endMarkerVisible) {
                this.endMarker.setAlpha(0);
                this.endMarkerVisible = false;
            }
            endMarkerX = 0;
        } else if (!this.endMarkerVisible) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AddAudioToVideoActivity.this.endMarkerVisible = true;
                    AddAudioToVideoActivity.this.endMarker.setAlpha(255);
                }
            }, 0L);
        }
        // Both marker layouts are replaced on each call, with a fixed top of 40 px.
        this.startMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, startMarkerX, 40));
        this.endMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, endMarkerX, 40));
    }

    /**
     * Runs on the UI thread when decoding has finished: hands the sound file to the waveform,
     * resets scroll and fling, sets the default 2 to 25 s selection and draws it.
     */
    private void onSoundFileLoaded() {
        this.waveformView.setSoundFile(this.soundFile);
        this.waveformView.setDensity(this.density);
        this.maxPosition = this.waveformView.getMaxPosition();
        // -1 makes uiUpdater write both time fields on its next pass.
        this.lastStartText = -1;
        this.lastEndText = -1;
        this.fingerDown = false;
        this.scrollOffset = 0;
        this.targetOffset = 0;
        this.velocity = 0;
        setDefaultTrimRange();
        // Short audio: for a 10 s file, the 25 s default end is pulled back to the last pixel.
        if (this.endPos > this.maxPosition) {
            this.endPos = this.maxPosition;
        }
        try {
            new StringBuilder().append(this.soundFile.getDuration()).append(", ").append(this.soundFile.getSampleRate()).append(" Hz, ").append(formatTime(this.maxPosition)).append(" ").append(getResources().getString(R.string.time_seconds));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        updateTrimUi();
    }

    private long getMediaDurationMs(Context context, Uri uri) {
        long durationMs;
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, uri);
            // The duration is in milliseconds. Any failure, including a missing
            // value, makes the base value 0.
            durationMs = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            mediaMetadataRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
            durationMs = 0;
        }
        return durationMs * 100;
    }

    private void scrollToOffsetAndUpdate(int offset) {
        // Sets the clamped target and redraws at once.
        clampTargetOffset(offset);
        updateTrimUi();
    }

    /**
     * Fits the video inside the parent while keeping its aspect ratio, then shrinks the parent to
     * the same size. A 1920 by 1080 video in a 1000 by 1000 parent has a ratio of 1.78, above 1,
     * so it becomes 1000 wide and 562 high.
     */
    private void resizeVideoView(MediaPlayer mediaPlayer) {
        float videoRatio = (float) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight();
        int width = this.videoParentLayout.getWidth();
        int height = this.videoParentLayout.getHeight();
        float widthF = width;
        float heightF = height;
        ViewGroup.LayoutParams layoutParams = this.videoView.getLayoutParams();
        if (videoRatio > widthF / heightF) {
            layoutParams.width = width;
            layoutParams.height = (int) (widthF / videoRatio);
        } else {
            layoutParams.width = (int) (videoRatio * heightF);
            layoutParams.height = height;
        }
        this.videoView.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height);
        this.videoParentLayout.setLayoutParams(layoutParams2);
    }

    /**
     * Keeps a position within 0 through maxPosition; before a sound file is set maxPosition is 0,
     * so every position clamps to 0.
     */
    private int clampToDuration(int position) {
        if (position < 0) {
            return 0;
        }
        return position > this.maxPosition ? this.maxPosition : position;
    }

    /**
     * Ignored while a finger is down, so easing does not fight a drag. Otherwise the target is
     * clamped so the view center stays inside the audio: with maxPosition 1000 and a 400 px view,
     * a target of 900 becomes 800, and negative targets become 0.
     */
    private void clampTargetOffset(int target) {
        if (this.fingerDown) {
            return;
        }
        this.targetOffset = target;
        if (this.targetOffset + (this.waveformWidth / 2) > this.maxPosition) {
            this.targetOffset = this.maxPosition - (this.waveformWidth / 2);
        }
        if (this.targetOffset < 0) {
            this.targetOffset = 0;
        }
    }

    private void showErrorDialog(Exception exception, int resId) {
        // Looks up the message resource and shows it as a failure alert.
        showResultAlert(exception, getResources().getText(resId));
    }

    /**
     * Returns an empty string until the waveform has a sound file, so the time fields stay blank
     * until decoding ends.
     */
    private String formatTime(int pixels) {
        if (this.waveformView == null || !this.waveformView.hasSoundFile()) {
            return "";
        }
        return formatSeconds(this.waveformView.pixelsToSeconds(pixels));
    }

    /**
     * Formats seconds with two decimals, rounded to the nearest hundredth: 7.5 gives 50.5, cut to
     * 50, shown as "7.50"; 4.0625 gives 6.75, cut to 6, and the leading zero makes "4.06".
     */
    private String formatSeconds(double time) {
        int seconds = (int) time;
        int hundredths = (int) (((time - seconds) * 100.0d) + 0.5d);
        // Hundredths can reach 100 only when the fraction rounds up, as 2.999 does to 100.4; the
        // seconds are then carried up and the hundredths become 0, so the result is "3.00".
        if (hundredths >= 100) {
            seconds++;
            hundredths -= 100;
            if (hundredths < 10) {
                hundredths *= 10;
            }
        }
        if (hundredths < 10) {
            return seconds + ".0" + hundredths;
        }
        return seconds + "." + hundredths;
    }

    private String stackTraceToString(Exception exception) {
        // Captures the stack trace as text so that it can go into a single log entry.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        exception.printStackTrace(new PrintWriter(byteArrayOutputStream, true));
        return byteArrayOutputStream.toString();
    }

    /**
     * Pauses the preview if it plays, removes the waveform cursor with -1, clears trimPlaying and
     * resets the play icon. It is also called when nothing plays, as markerTouchStart does.
     */
    private synchronized void stopTrimPlayback() {
        if (this.trimPlayer != null && this.trimPlayer.isPlaying()) {
            this.trimPlayer.pause();
        }
        this.waveformView.setPlayback(-1);
        this.trimPlaying = false;
        updatePlayButton();
    }

    /**
     * Logs and titles the dialog as a failure when an exception is given, and also sets
     * RESULT_CANCELED for the caller; without one it is titled as a success. Either way, OK
     * finishes the activity and the dialog cannot be dismissed otherwise.
     */
    private void showResultAlert(Exception exception, CharSequence message) {
        CharSequence title;
        if (exception != null) {
            Log.e("Ringdroid", "Error: " + message);
            Log.e("Ringdroid", stackTraceToString(exception));
            title = getResources().getText(R.string.alert_title_failure);
            setResult(RESULT_CANCELED, new Intent());
        } else {
            Log.i("Ringdroid", "Success: " + message);
            title = getResources().getText(R.string.alert_title_success);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                AddAudioToVideoActivity.this.finish();
            }
        }).setCancelable(false);
        if (builder != null) {
            builder.show();
        }
    }

    /**
     * Fills the ad view with the cached ad if there is one, otherwise with the freshly loaded one,
     * then swaps it into the placeholder. Failures are only printed.
     */
    private void showNativeAd(View adLayout, FrameLayout adPlaceholder) {
        try {
            if (this.cachedNativeAd != null) {
                VideoEditorApplication.getInstance().getAdsManager().populateNativeAdView(this.cachedNativeAd, this.nativeAdView);
            } else {
                VideoEditorApplication.getInstance().getAdsManager().populateNativeAdView(this.nativeAd, this.nativeAdView);
            }
            adPlaceholder.removeAllViews();
            adPlaceholder.addView(adLayout);
            adPlaceholder.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the full-screen merge dialog once, sized to the display, with its arc, cancel button
     * and ad slot.
     */
    private void setupProgressDialog() {
        this.progressDialog = new Dialog(this);
        this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.progressDialog.setCancelable(false);
        if (this.progressDialog.getWindow() != null) {
            this.progressDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            this.progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.progressDialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
        }
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setContentView(R.layout.creation_dialog_layout);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        this.progressDialog.findViewById(R.id.creationDialogParentLayout).setLayoutParams(new FrameLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels));
        this.arcProgress = (ArcProgress) this.progressDialog.findViewById(R.id.arcProgress);
        ImageButton cancelButton = this.progressDialog.findViewById(R.id.cancelCreationOfVideo_imgb);
        this.nativeAdParent = (LinearLayout) this.progressDialog.findViewById(R.id.nativeParent);
        this.adPlaceholder = (FrameLayout) this.progressDialog.findViewById(R.id.popup_adplaceholder);
        // An ad already held by the application's ad manager is shown at once, without waiting for
        // a new load.
        NativeAdHolder holder = VideoEditorApplication.getInstance().getAdsManager().getNativeAdHolder();
        this.nativeAdHolder = holder;
        if (holder != null) {
            this.cachedNativeAd = holder.getNativeAd();
        }
        if (this.cachedNativeAd != null) {
            // 8 is View.GONE; a hidden placeholder is made visible before the cached ad is put
            // into it.
            if (this.adPlaceholder.getVisibility() == 8) {
                this.adPlaceholder.setVisibility(View.VISIBLE);
            }
            this.adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
            this.nativeAdView = (NativeAdView) this.adLayout.findViewById(R.id.ad);
            showNativeAd(this.adLayout, this.adPlaceholder);
        } else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // Without a cached ad, a new one is requested only when the network is up, and
            // onNativeAdLoaded fills the slot later; with no network the ad area is hidden.
            VideoEditorApplication.getInstance().getAdsManager().loadNativeAd(getString(R.string.native_id), ad -> onNativeAdLoaded(ad));
        } else {
            this.nativeAdParent.setVisibility(View.GONE);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel marks the run as cancelled and calls cancel() on the session, if the task
                // has started one. It then resets the arc, deletes any partial output file and
                // pauses the preview.
                AddAudioToVideoActivity.this.cancelRequested = true;
                if (AddAudioToVideoActivity.this.ffmpegSession != null) {
                    AddAudioToVideoActivity.this.ffmpegSession.cancel();
                }
                AddAudioToVideoActivity.this.arcProgress.setProgress(0.0f);
                if (AddAudioToVideoActivity.this.progressDialog != null && AddAudioToVideoActivity.this.progressDialog.isShowing()) {
                    AddAudioToVideoActivity.this.progressDialog.dismiss();
                }
                if (AddAudioToVideoActivity.this.outputPath != null && new File(AddAudioToVideoActivity.this.outputPath).exists()) {
                    new File(AddAudioToVideoActivity.this.outputPath).delete();
                }
                if (AddAudioToVideoActivity.this.audioPlayer != null && !AddAudioToVideoActivity.this.audioPlayer.isPlaying()) {
                    AddAudioToVideoActivity.this.audioPlayer.pause();
                }
                if (AddAudioToVideoActivity.this.videoView != null) {
                    AddAudioToVideoActivity.this.videoView.pause();
                    AddAudioToVideoActivity.this.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                }
            }
        });
    }

    /**
     * An ad that arrives after the activity has started ending is destroyed instead of shown.
     */
    private void onNativeAdLoaded(NativeAd nativeAd) {
        try {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                nativeAd.destroy();
                return;
            }
            this.nativeAd = nativeAd;
            this.adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
            this.nativeAdView = (NativeAdView) this.adLayout.findViewById(R.id.ad);
            showNativeAd(this.adLayout, this.adPlaceholder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads title and artist for the window title, then starts two threads: one prepares
     * trimPlayer, the other decodes the audio into soundFile and posts onSoundFileLoaded. Both
     * report failures to handleFatalError through the main-thread handler.
     */
    private void loadAudioFile() {
        try {
            this.audioFile = new File(this.audioSourcePath);
            AudioMetadata audioMetadata = new AudioMetadata(this, this.audioSourcePath);
            this.audioTitle = audioMetadata.title;
            this.artist = audioMetadata.artist;
            // With no artist, only the title is shown; otherwise it reads as "title - artist".
            if (this.artist == null || this.artist.length() <= 0) {
                setTitle(this.audioTitle);
            } else {
                setTitle(this.audioTitle + " - " + this.artist);
            }
            this.keepLoading = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Called by SoundFile as decoding proceeds; it hands back keepLoading on every call.
            final SoundFile.ProgressListener progressListener = new SoundFile.ProgressListener() {
                @Override
                public boolean reportProgress(double fractionComplete) {
                    System.currentTimeMillis();
                    return AddAudioToVideoActivity.this.keepLoading;
                }
            };
            this.fdPlaybackAllowed = false;
            // First thread: reads the byte-range preference and prepares a whole-file player for
            // the preview, releasing any earlier one before it takes its place. A read error goes
            // to handleFatalError on the UI thread.
            new Thread() {
                @Override
                public void run() {
                    AddAudioToVideoActivity.this.fdPlaybackAllowed = PreferenceHelper.isFdPlaybackAllowed(AddAudioToVideoActivity.this.getPreferences(MODE_PRIVATE));
                    try {
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(AddAudioToVideoActivity.this.audioFile.getAbsolutePath());
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.prepare();
                        if (AddAudioToVideoActivity.this.trimPlayer != null) {
                            AddAudioToVideoActivity.this.trimPlayer.release();
                        }
                        AddAudioToVideoActivity.this.trimPlayer = mediaPlayer;
                    } catch (IOException e) {
                        AddAudioToVideoActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AddAudioToVideoActivity.this.handleFatalError("ReadError", AddAudioToVideoActivity.this.getResources().getText(R.string.read_error), e);
                            }
                        });
                    }
                }
            }.start();
            // Second thread: decodes the file. A null result means the format is not handled, and
            // the error names the file's extension.
            new Thread() {
                @Override
                public void run() {
                    String errorMessage;
                    try {
                        AddAudioToVideoActivity.this.soundFile = SoundFile.create(AddAudioToVideoActivity.this.audioFile.getAbsolutePath(), progressListener);
                        if (AddAudioToVideoActivity.this.soundFile == null) {
                            // "song.WAV" is lowercased and split into "song" and "wav", so the
                            // message ends with "wav"; a name with no dot gives one part and the
                            // no-extension message.
                            String[] nameParts = AddAudioToVideoActivity.this.audioFile.getName().toLowerCase().split("\\.");
                            if (nameParts.length < 2) {
                                errorMessage = AddAudioToVideoActivity.this.getResources().getString(R.string.no_extension_error);
                            } else {
                                errorMessage = AddAudioToVideoActivity.this.getResources().getString(R.string.bad_extension_error) + " " + nameParts[nameParts.length - 1];
                            }
                            AddAudioToVideoActivity.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AddAudioToVideoActivity.this.handleFatalError("UnsupportedExtension", errorMessage, new Exception());
                                }
                            });
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AddAudioToVideoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                        AddAudioToVideoActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AddAudioToVideoActivity.this.handleFatalError("ReadError", AddAudioToVideoActivity.this.getResources().getText(R.string.read_error), e);
                            }
                        });
                        return;
                    }
                    // Shows the waveform only if loading is still wanted; onSoundFileLoaded runs
                    // on the UI thread through handler.
                    if (AddAudioToVideoActivity.this.keepLoading) {
                        AddAudioToVideoActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AddAudioToVideoActivity.this.onSoundFileLoaded();
                            }
                        });
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches every trim sheet listener and resets the waveform state; onActivityResult calls it
     * each time new audio opens the sheet. Both markers start visible and focusable, and
     * updateTrimUi draws the first frame.
     */
    private void setupWaveform() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.density = displayMetrics.density;
        // With a density of 2.0 the insets are 92 and 96 px.
        this.markerLeftInset = (int) (46.0f * this.density);
        this.markerRightInset = (int) (this.density * 48.0f);
        this.endTimeEdit.addTextChangedListener(this.timeTextWatcher);
        this.startTimeEdit.addTextChangedListener(this.timeTextWatcher);
        this.forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                if (AddAudioToVideoActivity.this.trimPlaying) {
                    // While previewing, forward jumps 5 s ahead but not past the preview end;
                    // otherwise it moves focus to the end marker, and markerFocus centers the view
                    // on it.
                    int currentPosition = AddAudioToVideoActivity.this.trimPlayer.getCurrentPosition() + 5000;
                    if (currentPosition > AddAudioToVideoActivity.this.trimPlaybackEndMs) {
                        currentPosition = AddAudioToVideoActivity.this.trimPlaybackEndMs;
                    }
                    AddAudioToVideoActivity.this.trimPlayer.seekTo(currentPosition);
                    return;
                }
                AddAudioToVideoActivity.this.endMarker.requestFocus();
                AddAudioToVideoActivity.this.markerFocus(AddAudioToVideoActivity.this.endMarker);
            }
        });
        this.rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                if (AddAudioToVideoActivity.this.trimPlaying) {
                    // While previewing, rewind jumps 5 s back but not before the preview start;
                    // otherwise it focuses the start marker and centers the view on it.
                    int currentPosition = AddAudioToVideoActivity.this.trimPlayer.getCurrentPosition() - 5000;
                    if (currentPosition < AddAudioToVideoActivity.this.trimPlaybackStartMs) {
                        currentPosition = AddAudioToVideoActivity.this.trimPlaybackStartMs;
                    }
                    AddAudioToVideoActivity.this.trimPlayer.seekTo(currentPosition);
                    return;
                }
                AddAudioToVideoActivity.this.startMarker.requestFocus();
                AddAudioToVideoActivity.this.markerFocus(AddAudioToVideoActivity.this.startMarker);
            }
        });
        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                // Always previews from the start marker; a tap during a preview stops it, because
                // playFromPosition toggles.
                AddAudioToVideoActivity.this.playFromPosition(AddAudioToVideoActivity.this.startPos);
            }
        });
        this.trimDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(AddAudioToVideoActivity.this.trimDoneAnim);
                AddAudioToVideoActivity.this.trimDoneAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Mutes the original video sound before the trimmed file becomes the
                        // audio.
                        AddAudioToVideoActivity.this.videoPlayer.setVolume(0.0f, 0.0f);
                        AddAudioToVideoActivity.this.applyTrimmedAudio();
                    }
                });
            }
        });
        this.fileIndex = 1;
        this.existingAudioFiles = new ArrayList<>();
        for (int i = 0; i < this.existingAudioFiles.size(); i++) {
            if (this.audioTitle.equals(this.existingAudioFiles.get(i).getName().substring(0, this.existingAudioFiles.get(i).getName().length() - 1))) {
                this.fileIndex++;
            }
        }
        this.zoomInButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Down tints the button. Up zooms and then falls through into cancel, so both
                // clear the tint; move keeps it.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        AddAudioToVideoActivity.this.zoomInButton.getDrawable().setColorFilter(AddAudioToVideoActivity.this.getResources().getColor(R.color.black1), PorterDuff.Mode.SRC_ATOP);
                        return true;
                    case MotionEvent.ACTION_UP:
                        try {
                            AddAudioToVideoActivity.this.waveformView.zoomIn();
                            // Zooming changes the pixel scale, so the selection, the last position
                            // and the offset are read back from the waveform instead of kept, and
                            // the target is synced so no easing follows.
                            AddAudioToVideoActivity.this.startPos = AddAudioToVideoActivity.this.waveformView.getStart();
                            AddAudioToVideoActivity.this.endPos = AddAudioToVideoActivity.this.waveformView.getEnd();
                            AddAudioToVideoActivity.this.maxPosition = AddAudioToVideoActivity.this.waveformView.getMaxPosition();
                            AddAudioToVideoActivity.this.scrollOffset = AddAudioToVideoActivity.this.waveformView.getOffset();
                            AddAudioToVideoActivity.this.targetOffset = AddAudioToVideoActivity.this.scrollOffset;
                            AddAudioToVideoActivity.this.updateZoomButtons();
                            AddAudioToVideoActivity.this.updateTrimUi();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_MOVE:
                    default:
                        return true;
                }
                AddAudioToVideoActivity.this.zoomInButton.getDrawable().clearColorFilter();
                AddAudioToVideoActivity.this.zoomInButton.invalidate();
                return true;
            }
        });
        // Same touch handling as the zoom in button, calling zoomOut instead.
        this.zoomOutButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        AddAudioToVideoActivity.this.zoomOutButton.getDrawable().setColorFilter(AddAudioToVideoActivity.this.getResources().getColor(R.color.black1), PorterDuff.Mode.SRC_ATOP);
                        return true;
                    case MotionEvent.ACTION_UP:
                        try {
                            AddAudioToVideoActivity.this.waveformView.zoomOut();
                            AddAudioToVideoActivity.this.startPos = AddAudioToVideoActivity.this.waveformView.getStart();
                            AddAudioToVideoActivity.this.endPos = AddAudioToVideoActivity.this.waveformView.getEnd();
                            AddAudioToVideoActivity.this.maxPosition = AddAudioToVideoActivity.this.waveformView.getMaxPosition();
                            AddAudioToVideoActivity.this.scrollOffset = AddAudioToVideoActivity.this.waveformView.getOffset();
                            AddAudioToVideoActivity.this.targetOffset = AddAudioToVideoActivity.this.scrollOffset;
                            AddAudioToVideoActivity.this.updateZoomButtons();
                            AddAudioToVideoActivity.this.updateTrimUi();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_MOVE:
                    default:
                        return true;
                }
                AddAudioToVideoActivity.this.zoomOutButton.getDrawable().clearColorFilter();
                AddAudioToVideoActivity.this.zoomOutButton.invalidate();
                return true;
            }
        });
        this.markStartText.setOnClickListener(this.markClickListener);
        this.markEndText.setOnClickListener(this.markClickListener);
        updatePlayButton();
        this.waveformView.setListener(this);
        // maxPosition stays 0 unless a sound file exists. Because loadAudioFile runs after this
        // method, any soundFile here is the one from an earlier load, and onSoundFileLoaded
        // replaces it.
        this.maxPosition = 0;
        this.lastStartText = -1;
        this.lastEndText = -1;
        if (this.soundFile != null) {
            this.waveformView.setSoundFile(this.soundFile);
            this.waveformView.setDensity(this.density);
            this.maxPosition = this.waveformView.getMaxPosition();
        }
        this.startMarker.setListener(this);
        this.startMarker.setAlpha(255);
        this.startMarker.setFocusable(true);
        this.startMarker.setFocusableInTouchMode(true);
        this.startMarkerVisible = true;
        this.startMarkerInBounds = true;
        this.endMarker.setListener(this);
        this.endMarker.setAlpha(255);
        this.endMarker.setFocusable(true);
        this.endMarker.setFocusableInTouchMode(true);
        this.endMarkerVisible = true;
        updateTrimUi();
    }

    /**
     * Toggles the preview. When nothing plays, it starts trimPlayer at the given pixel, chooses
     * where the preview ends, and returns quietly if the player is not prepared yet. Any failure
     * shows the play error alert, which closes the activity on OK.
     */
    private synchronized void playFromPosition(int pixelsOffset) {
        if (this.trimPlaying) {
            stopTrimPlayback();
        } else if (this.trimPlayer != null) {
            try {
                this.trimPlaybackStartMs = this.waveformView.pixelsToMilliseconds(pixelsOffset);
                // With start at 100 px and end at 500 px, a tap at 50 plays to 100, a tap at 600
                // plays to the end of the audio, and a tap at 300 plays to 500.
                if (pixelsOffset < this.startPos) {
                    this.trimPlaybackEndMs = this.waveformView.pixelsToMilliseconds(this.startPos);
                } else if (pixelsOffset > this.endPos) {
                    this.trimPlaybackEndMs = this.waveformView.pixelsToMilliseconds(this.maxPosition);
                } else {
                    this.trimPlaybackEndMs = this.waveformView.pixelsToMilliseconds(this.endPos);
                }
                this.trimPlaybackOffsetMs = 0;
                int startFrame = this.waveformView.secondsToFrames(this.trimPlaybackStartMs * 0.001d);
                int endFrame = this.waveformView.secondsToFrames(this.trimPlaybackEndMs * 0.001d);
                int startByte = this.soundFile.frameToByteOffset(startFrame);
                int endByte = this.soundFile.frameToByteOffset(endFrame);
                // Play only the selected byte range when the file allows it.
                if (this.fdPlaybackAllowed && startByte >= 0 && endByte >= 0) {
                    try {
                        this.trimPlayer.reset();
                        this.trimPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        FileInputStream fileInputStream = new FileInputStream(this.audioFile.getAbsolutePath());
                        // Loads only the bytes from startByte, endByte - startByte long, so player
                        // time 0 is the preview start and the offset becomes trimPlaybackStartMs.
                        this.trimPlayer.setDataSource(fileInputStream.getFD(), startByte, endByte - startByte);
                        fileInputStream.close();
                        this.trimPlayer.prepare();
                        this.trimPlaybackOffsetMs = this.trimPlaybackStartMs;
                    } catch (Exception e) {
                        // If the range cannot be loaded, the whole file is loaded again and the
                        // offset goes back to 0.
                        this.trimPlayer.reset();
                        this.trimPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        this.trimPlayer.setDataSource(this.audioFile.getAbsolutePath());
                        this.trimPlayer.prepare();
                        this.trimPlaybackOffsetMs = 0;
                    }
                }
                this.trimPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public synchronized void onCompletion(MediaPlayer mediaPlayer) {
                        AddAudioToVideoActivity.this.stopTrimPlayback();
                    }
                });
                this.trimPlaying = true;
                // With offset 0 the player holds the whole file, so it has to seek to the preview
                // start itself.
                if (this.trimPlaybackOffsetMs == 0) {
                    this.trimPlayer.seekTo(this.trimPlaybackStartMs);
                }
                this.trimPlayer.start();
                updateTrimUi();
                updatePlayButton();
            } catch (Exception e) {
                showErrorDialog(e, R.string.play_error);
            }
        }
    }

    protected void enterTransition() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    protected void exitTransition() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Shows the pause icon while previewing and the play icon otherwise, with matching spoken
     * descriptions.
     */
    private void updatePlayButton() {
        if (this.trimPlaying) {
            this.playButton.setImageResource(R.drawable.pausebutton);
            this.playButton.setContentDescription(getResources().getText(R.string.pause_song));
        } else {
            this.playButton.setImageResource(R.drawable.play_button1);
            this.playButton.setContentDescription(getResources().getText(R.string.play_song));
        }
    }

    /**
     * Disables each zoom button when the waveform cannot zoom further in that direction.
     */
    private void updateZoomButtons() {
        this.zoomInButton.setEnabled(this.waveformView.canZoomIn());
        this.zoomOutButton.setEnabled(this.waveformView.canZoomOut());
    }

    @Override
    public void waveformTouchStart(float x) {
        this.fingerDown = true;
        this.mDownX = x;
        this.mTouchInitialOffset = this.scrollOffset;
        this.velocity = 0;
        this.mDownTime = System.currentTimeMillis();
    }

    @Override
    public void waveformTouchMove(float x) {
        // Dragging left raises the offset: starting offset 200, down at x 300, now at x 250 gives
        // 200 + 50 = 250.
        this.scrollOffset = clampToDuration((int) (this.mTouchInitialOffset + (this.mDownX - x)));
        updateTrimUi();
    }

    @Override
    public void waveformTouchEnd() {
        this.fingerDown = false;
        this.targetOffset = this.scrollOffset;
        if (System.currentTimeMillis() - this.mDownTime < 300) {
            if (!this.trimPlaying) {
                // The tapped pixel is mDownX plus the offset, a position in the whole waveform,
                // and the preview starts there.
                playFromPosition((int) (this.mDownX + this.scrollOffset));
                return;
            }
            int pixelsToMilliseconds = this.waveformView.pixelsToMilliseconds((int) (this.mDownX + this.scrollOffset));
            if (pixelsToMilliseconds < this.trimPlaybackStartMs || pixelsToMilliseconds >= this.trimPlaybackEndMs) {
                stopTrimPlayback();
            } else {
                // During a preview, a tap inside the range seeks there, converted back to player
                // time by subtracting the offset; a tap outside stops the preview.
                this.trimPlayer.seekTo(pixelsToMilliseconds - this.trimPlaybackOffsetMs);
            }
        }
    }

    @Override
    public void waveformFling(float vx) {
        this.fingerDown = false;
        this.targetOffset = this.scrollOffset;
        // Negated so that a leftward swipe, with negative vx, gives a positive velocity and
        // scrolls toward later audio.
        this.velocity = (int) (-vx);
        updateTrimUi();
    }

    @Override
    public void waveformDraw() {
        this.waveformWidth = this.waveformView.getMeasuredWidth();
        if (this.targetOffset != this.scrollOffset && !this.markerDragging) {
            updateTrimUi();
        } else if (this.trimPlaying) {
            updateTrimUi();
        } else if (this.velocity != 0) {
            updateTrimUi();
        }
    }

    @Override
    public void markerTouchStart(MarkerView marker, float pos) {
        this.fingerDown = true;
        this.mDownX = pos;
        this.mStartPos = this.startPos;
        this.mEndPos = this.endPos;
        stopTrimPlayback();
    }

    @Override
    public void markerTouchMove(MarkerView marker, float pos) {
        // The marker follows the finger from where it was: start 100 moved 40 px gives 140, but it
        // stops at endPos; the end marker likewise stops at startPos.
        float delta = pos - this.mDownX;
        if (marker == this.startMarker) {
            this.startPos = clampToDuration((int) (this.mStartPos + delta));
            if (this.startPos > this.endPos) {
                this.startPos = this.endPos;
            }
        } else if (marker == this.endMarker) {
            this.endPos = clampToDuration((int) (this.mEndPos + delta));
            if (this.endPos < this.startPos) {
                this.endPos = this.startPos;
            }
        }
        updateTrimUi();
    }

    @Override
    public void markerTouchEnd(MarkerView marker) {
        this.fingerDown = false;
        if (marker == this.startMarker) {
            scrollToStartMarker();
        } else if (marker == this.endMarker) {
            scrollToEndMarker();
        }
    }

    @Override
    public void markerFocus(MarkerView marker) {
        this.markerDragging = false;
        if (marker == this.startMarker) {
            centerStartMarker();
        } else if (marker == this.endMarker) {
            centerEndMarker();
        }
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AddAudioToVideoActivity.this.updateTrimUi();
            }
        }, 100L);
    }

    @Override
    public void markerLeft(MarkerView marker, int delta) {
        this.markerDragging = true;
        if (marker == this.startMarker) {
            int oldStart = this.startPos;
            this.startPos = clampToDuration(oldStart - delta);
            this.endPos = clampToDuration(this.endPos - (oldStart - this.startPos));
            scrollToStartMarker();
        }
        if (marker == this.endMarker) {
            if (this.endPos == this.startPos) {
                this.startPos = clampToDuration(this.startPos - delta);
                this.endPos = this.startPos;
            } else {
                this.endPos = clampToDuration(this.endPos - delta);
            }
            scrollToEndMarker();
        }
        updateTrimUi();
    }

    @Override
    public void markerRight(MarkerView marker, int delta) {
        this.markerDragging = true;
        if (marker == this.startMarker) {
            int oldStart = this.startPos;
            this.startPos = oldStart + delta;
            if (this.startPos > this.maxPosition) {
                this.startPos = this.maxPosition;
            }
            this.endPos += this.startPos - oldStart;
            if (this.endPos > this.maxPosition) {
                this.endPos = this.maxPosition;
            }
            scrollToStartMarker();
        }
        if (marker == this.endMarker) {
            this.endPos += delta;
            if (this.endPos > this.maxPosition) {
                this.endPos = this.maxPosition;
            }
            scrollToEndMarker();
        }
        updateTrimUi();
    }

    @Override
    public void markerEnter(MarkerView marker) {
    }

    @Override
    public void markerKeyUp() {
        this.markerDragging = false;
        updateTrimUi();
    }

    @Override
    public void markerDraw() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 222 returns a file path directly. Request 1 returns a content
        // Uri that has to be resolved to a path.
        if (resultCode == RESULT_OK) {
            if (requestCode == 222) {
                this.selectedAudioPath = intent.getStringExtra("SELECTED_AUDIO_PATH");
                this.videoView.invalidate();
                // A missing path ends the flow with a toast and leaves the sheet closed.
                if (this.selectedAudioPath == null) {
                    Toast.makeText(this, "Please select valid file  " + this.selectedAudioPath, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (this.selectionDialog != null && this.selectionDialog.isShowing()) {
                    this.selectionDialog.dismiss();
                }
                // The sheet opens, and setupWaveform followed by loadAudioFile runs, only if the
                // sheet is not already showing.
                if (!this.trimDialog.isShowing()) {
                    this.trimDialog.show();
                    this.audioSourcePath = this.selectedAudioPath;
                    setupWaveform();
                    loadAudioFile();
                }
            }
            if (requestCode == 1) {
                if (this.videoView != null) {
                    this.videoView.start();
                    // The video plays for 500 ms after returning from the picker and is then
                    // paused.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AddAudioToVideoActivity.this.videoView.pause();
                        }
                    }, 500L);
                }
                Uri data = intent.getData();
                try {
                    // getPath may throw or return nothing; both cases fall back to queryPath.
                    this.selectedAudioPath = new FilePathResolver().getPath(this, data);
                } catch (Exception e) {
                    this.selectedAudioPath = new FilePathResolver().queryPath(this, data);
                }
                if (this.selectedAudioPath == null || this.selectedAudioPath.equals("")) {
                    this.selectedAudioPath = new FilePathResolver().queryPath(this, data);
                }
                this.videoView.invalidate();
                if (this.selectedAudioPath != null) {
                    if (this.selectionDialog != null && this.selectionDialog.isShowing()) {
                        this.selectionDialog.dismiss();
                    }
                    if (!this.trimDialog.isShowing()) {
                        this.trimDialog.show();
                        this.audioSourcePath = this.selectedAudioPath;
                        setupWaveform();
                        loadAudioFile();
                    }
                } else {
                    Toast.makeText(this, "Please select valid file  " + this.selectedAudioPath, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enterTransition();
        setContentView(R.layout.activity_add_audio_to_video);
        this.videoSeekBar = (SeekBar) findViewById(R.id.videoview_seekbar_addaudio);
        this.playPauseButton = (ImageButton) findViewById(R.id.video_pause_play_imgbutton_addaudio);
        this.audioPlayer = new MediaPlayer();
        this.videoView = (VideoView) findViewById(R.id.videoview_addaudio);
        this.audioCardView = (CardView) findViewById(R.id.audioCardview);
        this.audioCardView.setVisibility(View.INVISIBLE);
        this.progressHandler = new ProgressHandler();
        this.addAudioToVideoButton = (ImageButton) findViewById(R.id.addAudioToVideoButton);
        this.pickAudioAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        this.addAudioAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        this.recordOptionAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        this.fileOptionAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        this.trimDoneAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        this.pickAudioButton = (Button) findViewById(R.id.pickAudio);
        this.videoParentLayout = (RelativeLayout) findViewById(R.id.videoview_addaudio_parentLayout);
        this.totalDurationText = (TextView) findViewById(R.id.video_total_duration_tv_addaudio);
        this.currentTimeText = (TextView) findViewById(R.id.video_currently_playing_time_tv_addaudio);
        setupTrimDialog();
        setupSelectionDialog();
        setupRecordDialog();
        this.soundFile = null;
        this.handler = new Handler();
        this.handler.postDelayed(this.uiUpdater, 100L);
        this.videoPath = getIntent().getStringExtra("selectedVideoPath");
        // Without a video path the activity finishes, but finish() does not stop the rest of
        // onCreate from running.
        if (this.videoPath == null) {
            finish();
        }
        try {
            this.videoView.setVideoPath(this.videoPath);
            this.videoView.setMediaController(null);
            this.videoView.requestFocus();
            this.playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.videoDurationMs = getMediaDurationMs(getApplicationContext(), Uri.parse(this.videoPath));
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        if (this.videoDurationMs == -1) {
            finish();
        }
        setupProgressDialog();
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // If both the player and the view report a duration of 0, the video cannot be used
                // and the activity closes.
                if (mp.getDuration() == 0 && AddAudioToVideoActivity.this.videoView.getDuration() == 0) {
                    Toast.makeText(AddAudioToVideoActivity.this, "This video can't process...", Toast.LENGTH_SHORT).show();
                    AddAudioToVideoActivity.this.finish();
                    return;
                }
                // The seek bar counts whole seconds: a 95400 ms video gives a maximum of 95.
                AddAudioToVideoActivity.this.videoSeekBar.setMax(AddAudioToVideoActivity.this.videoView.getDuration() / 1000);
                AddAudioToVideoActivity.this.videoPlayer = mp;
                AddAudioToVideoActivity.this.resizeVideoView(mp);
                // Playback starts and is paused again after 200 ms, when the audio card is
                // revealed and the icon set to play.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AddAudioToVideoActivity.this.audioCardView.setVisibility(View.VISIBLE);
                        AddAudioToVideoActivity.this.videoView.pause();
                        if (AddAudioToVideoActivity.this.audioPlayer != null && AddAudioToVideoActivity.this.audioPlayer.isPlaying()) {
                            AddAudioToVideoActivity.this.audioPlayer.pause();
                        }
                        AddAudioToVideoActivity.this.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    }
                }, 200L);
                AddAudioToVideoActivity.this.progressHandler.sendEmptyMessage(22);
                AddAudioToVideoActivity.this.videoView.start();
                if (AddAudioToVideoActivity.this.audioPlayer != null && !AddAudioToVideoActivity.this.audioPlayer.isPlaying()) {
                    AddAudioToVideoActivity.this.audioPlayer.start();
                }
                AddAudioToVideoActivity.this.playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
            }
        });
        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                AddAudioToVideoActivity.this.videoView.pause();
                if (AddAudioToVideoActivity.this.audioPlayer.isPlaying() && AddAudioToVideoActivity.this.audioPlayer != null) {
                    AddAudioToVideoActivity.this.audioPlayer.pause();
                    AddAudioToVideoActivity.this.audioPlayer.release();
                    AddAudioToVideoActivity.this.audioPlayer = null;
                    AddAudioToVideoActivity.this.videoSeekBar.setProgress(0);
                    AddAudioToVideoActivity.this.videoView.seekTo(0);
                    AddAudioToVideoActivity.this.progressHandler.sendEmptyMessage(22);
                    try {
                        // Builds a new looping player for the same audio, prepared but not
                        // started, so that the next play begins from 0 with the video.
                        AddAudioToVideoActivity.this.audioPlayer = new MediaPlayer();
                        AddAudioToVideoActivity.this.audioPlayer.setDataSource(AddAudioToVideoActivity.this.selectedAudioPath);
                        AddAudioToVideoActivity.this.audioPlayer.prepare();
                        AddAudioToVideoActivity.this.audioPlayer.setLooping(true);
                    } catch (IOException e) {
                        Toast.makeText(AddAudioToVideoActivity.this, "" + e, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
                AddAudioToVideoActivity.this.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                // Stops the refresh loop until play is pressed again.
                AddAudioToVideoActivity.this.progressHandler.removeMessages(22);
            }
        });
        this.videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // For the listed info codes, the video is shown in a square three quarters of the
                // screen width, and the activity closes with a toast.
                if (extra < 0 || what == 10951) {
                    int side = (AddAudioToVideoActivity.this.getResources().getDisplayMetrics().widthPixels * 3) / 4;
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(side, side);
                    AddAudioToVideoActivity.this.videoParentLayout.setLayoutParams(layoutParams);
                    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(side, side);
                    AddAudioToVideoActivity.this.videoView.setLayoutParams(layoutParams2);
                    AddAudioToVideoActivity.this.audioCardView.setVisibility(View.VISIBLE);
                    AddAudioToVideoActivity.this.videoView.pause();
                    AddAudioToVideoActivity.this.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    Toast.makeText(AddAudioToVideoActivity.this, "We can't process with this video.", Toast.LENGTH_SHORT).show();
                    AddAudioToVideoActivity.this.finish();
                }
                return false;
            }
        });
        this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // For error extra -1021 the video is reloaded by URI and restarted; any other
                // error closes the activity after 500 ms. Returning true marks each error as
                // handled.
                if (extra == -1021) {
                    Uri videoUri = Uri.parse(AddAudioToVideoActivity.this.videoPath);
                    AddAudioToVideoActivity.this.videoView.setVideoURI(videoUri);
                    AddAudioToVideoActivity.this.videoView.requestFocus();
                    AddAudioToVideoActivity.this.videoView.start();
                    return true;
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AddAudioToVideoActivity.this.exitTransition();
                        Toast.makeText(AddAudioToVideoActivity.this, "This video can't play.", Toast.LENGTH_SHORT).show();
                        AddAudioToVideoActivity.this.finish();
                    }
                }, 500L);
                return true;
            }
        });
        this.addAudioToVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AddAudioToVideoActivity.this.addAudioAnim);
                AddAudioToVideoActivity.this.addAudioAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (AddAudioToVideoActivity.this.videoView.isPlaying()) {
                            AddAudioToVideoActivity.this.videoView.pause();
                        }
                        if (AddAudioToVideoActivity.this.audioPlayer.isPlaying()) {
                            AddAudioToVideoActivity.this.audioPlayer.pause();
                        }
                        AddAudioToVideoActivity.this.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        // A merge needs both a video and an audio path; otherwise a toast asks for
                        // audio.
                        if (AddAudioToVideoActivity.this.selectedAudioPath != null && AddAudioToVideoActivity.this.videoPath != null) {
                            if (AddAudioToVideoActivity.this.progressDialog != null && !AddAudioToVideoActivity.this.progressDialog.isShowing()) {
                                AddAudioToVideoActivity.this.progressDialog.show();
                            }
                            // Cleared as this merge starts, so a cancel from an earlier merge does
                            // not abort it, while one tapped before the task runs is kept.
                            AddAudioToVideoActivity.this.cancelRequested = false;
                            new MergeAudioTask().execute(new Void[0]);
                            return;
                        }
                        Toast.makeText(AddAudioToVideoActivity.this.getApplicationContext(), "Please add audio file", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        this.videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is in seconds and becomes milliseconds. If the audio is longer than
                    // the target, or its length is 0, both players seek to the same time.
                    // Otherwise, while the video plays, the audio seeks to the target modulo its
                    // length, in step with its looping: 30000 ms audio and a 75 s target give
                    // 15000 ms.
                    int duration = AddAudioToVideoActivity.this.audioPlayer.getDuration();
                    int targetMs = progress * 1000;
                    if (duration > targetMs || AddAudioToVideoActivity.this.audioPlayer.getDuration() == 0) {
                        AddAudioToVideoActivity.this.videoView.seekTo(targetMs);
                        AddAudioToVideoActivity.this.audioPlayer.seekTo(targetMs);
                        return;
                    }
                    AddAudioToVideoActivity.this.seekRatio = targetMs / AddAudioToVideoActivity.this.audioPlayer.getDuration();
                    if (AddAudioToVideoActivity.this.videoView.isPlaying()) {
                        int audioPosition = (int) ((float) targetMs % AddAudioToVideoActivity.this.audioPlayer.getDuration());
                        AddAudioToVideoActivity.this.videoView.seekTo(targetMs);
                        AddAudioToVideoActivity.this.audioPlayer.seekTo(audioPosition);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles both players together and starts or stops the 500 ms refresh to match.
                if (AddAudioToVideoActivity.this.videoView.isPlaying()) {
                    AddAudioToVideoActivity.this.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    AddAudioToVideoActivity.this.videoView.pause();
                    if (AddAudioToVideoActivity.this.audioPlayer.isPlaying()) {
                        AddAudioToVideoActivity.this.audioPlayer.pause();
                    }
                    AddAudioToVideoActivity.this.progressHandler.removeMessages(22);
                    AddAudioToVideoActivity.this.playPauseButton.setContentDescription("play");
                    return;
                }
                AddAudioToVideoActivity.this.videoView.start();
                AddAudioToVideoActivity.this.audioPlayer.start();
                AddAudioToVideoActivity.this.playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                AddAudioToVideoActivity.this.progressHandler.sendEmptyMessage(22);
                AddAudioToVideoActivity.this.playPauseButton.setContentDescription("pause");
            }
        });
        this.pickAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AddAudioToVideoActivity.this.pickAudioAnim);
                AddAudioToVideoActivity.this.pickAudioAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Pauses both players before the selection sheet opens, so nothing plays
                        // behind it.
                        if (AddAudioToVideoActivity.this.audioPlayer.isPlaying()) {
                            AddAudioToVideoActivity.this.audioPlayer.pause();
                        }
                        if (AddAudioToVideoActivity.this.videoView.isPlaying()) {
                            AddAudioToVideoActivity.this.videoView.pause();
                        }
                        AddAudioToVideoActivity.this.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        if (AddAudioToVideoActivity.this.selectionDialog != null && !AddAudioToVideoActivity.this.selectionDialog.isShowing()) {
                            AddAudioToVideoActivity.this.selectionDialog.show();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both refresh loops repost themselves, so they are removed here, and the players are
        // released.
        this.handler.removeCallbacksAndMessages(null);
        this.progressHandler.removeCallbacksAndMessages(null);
        this.audioPlayer.release();
        if (this.trimPlayer != null) {
            this.trimPlayer.release();
        }
        try {
            if (this.cachedNativeAd != null) {
                this.cachedNativeAd = null;
            }
            NativeAd loadedAd = this.nativeAd;
            if (loadedAd != null) {
                loadedAd.destroy();
                this.nativeAd = null;
            }
            NativeAdView adView = this.nativeAdView;
            if (adView != null) {
                adView.destroy();
                this.nativeAdView = null;
            }
            if (this.nativeAdHolder != null) {
                this.nativeAdHolder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the position in seconds; onResume seeks the bar and both players back to it.
        this.savedProgress = this.videoSeekBar.getProgress();
        this.videoView.pause();
        this.audioPlayer.pause();
        this.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.videoSeekBar.setProgress(this.savedProgress);
        this.videoView.seekTo(this.savedProgress * 1000);
        this.audioPlayer.seekTo(this.savedProgress * 1000);
    }

    // Refreshes the seek bar and the time labels every 500 ms.
    private class ProgressHandler extends Handler {
        int currentSecond;

        @Override
        public void handleMessage(Message msg) {
            // Reposts itself first, so the loop runs every 500 ms until removeMessages(22) or
            // onDestroy stops it.
            sendEmptyMessageDelayed(22, 500L);
            this.currentSecond = AddAudioToVideoActivity.this.videoView.getCurrentPosition() / 1000;
            AddAudioToVideoActivity.this.videoSeekBar.setProgress(this.currentSecond);
            int duration = AddAudioToVideoActivity.this.videoView.getDuration();
            int currentPosition = AddAudioToVideoActivity.this.videoView.getCurrentPosition();
            // Formats as minutes and seconds without an hours field: 125000 ms gives 2 minutes and
            // 125 - 120 = 5 seconds, "02:05", and 3700000 ms gives "61:40".
            String totalText = String.format("%02d:%02d", Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(duration)), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
            String currentText = String.format("%02d:%02d", Long.valueOf(TimeUnit.MILLISECONDS.toMinutes(currentPosition)), Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(currentPosition) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition))));
            AddAudioToVideoActivity.this.currentTimeText.setText("" + currentText);
            AddAudioToVideoActivity.this.totalDurationText.setText("" + totalText);
            // Keeps the icon in step with the video even when playback was started or stopped
            // elsewhere.
            if (AddAudioToVideoActivity.this.videoView.isPlaying()) {
                AddAudioToVideoActivity.this.playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
            } else {
                AddAudioToVideoActivity.this.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            }
        }
    }
}
