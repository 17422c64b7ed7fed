/*
 * Lets the user pick a range of a video and cuts it out with FFmpeg, stream-copying it into a
 * temporary mp4. onCreate reads the source path and duration and sets up the trimmer view.
 * onTrimRangeSelected turns the range into HH:mm:ss.SSS text, shows the progress dialog and starts
 * TrimTask, which builds the output path and arguments off the main thread and calls runFfmpeg.
 * FFmpeg statistics drive the arc progress, and TrimSessionCallback takes over when the session
 * ends, using this class's package-visible fields directly. The cancel button, the cancelled flag
 * and onDestroy stop a running session, and the dialog shows a native ad when one is ready or can
 * be loaded.
 */
package com.velradex.video.editor.maker.all.activities;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.Statistics;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.velradex.video.editor.maker.all.ArcProgress.ArcProgress;
import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.StoragePathHelper;
import com.velradex.video.editor.maker.all.application.VideoEditorApplication;
import com.velradex.video.editor.maker.all.media.Media;
import com.velradex.video.editor.maker.all.videoTrimming.K4LVideoTrimmer;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

import ads.NativeAdHolder;
import utils.NetworkUtils;
import listeners.K4LVideoListener;
import listeners.TrimVideoListener;

/**
 * The trimmer view reports the chosen range through onTrimRangeSelected, which drives the whole
 * trim.
 */
public class TrimVideoActivity extends AppCompatActivity implements K4LVideoListener, TrimVideoListener {

    private String videoPath;

    private K4LVideoTrimmer videoTrimmer;
    /**
     * Start of the range as HH:mm:ss.SSS, passed to ffmpeg after -ss.
     */
    private String startTimeText;
    /**
     * Length of the range in the same format, passed after -t.
     */
    private String durationText;
    private String[] ffmpegArgs;
    /**
     * Null until the first run starts. It is kept so that the cancel button and onDestroy can stop
     * the run.
     */
    private FFmpegSession  ffmpegSession;
    /**
     * Built once by showProgressDialog in onCreate and reused for each run.
     */
    Dialog progressDialog;
    /**
     * Set by the cancel button and cleared by onTrimRangeSelected. runFfmpeg reads it on the
     * TrimTask thread.
     */
    private boolean cancelled;
    ArcProgress progressView;
    /**
     * Set by TrimSessionCallback to the saved video's Uri, or null.
     */
    Uri savedUri;
    /**
     * Full source length in ms as reported by MediaPlayer; the trimmer receives it in whole
     * seconds.
     */
    int videoDurationMs;
    /**
     * Length of the selected range in ms, used as the denominator of the progress percentage.
     */
    int trimDurationMs;
    Media media;
    /**
     * Set only to trimmedVideo, in TrimTask. It is used in the temporary output name and in the
     * saved file's name.
     */
    String filePrefix;
    /**
     * Temporary ffmpeg output inside .MyVideoEditor. It stays null until TrimTask first runs and
     * then names the latest run's file.
     */
    String outputPath;
    /**
     * TrimSessionCallback reads it to choose between opening the save screen and just finishing.
     */
    boolean finished = false;
    /**
     * Ad taken from the shared holder, if it had one.
     */
    private NativeAd nativeAd;
    /**
     * Ad loaded on demand when the holder had none.
     */
    private NativeAd pendingNativeAd;
    private NativeAdView nativeAdView;
    private View adLayout;
    private LinearLayout nativeAdContainer;
    private FrameLayout adPlaceholder;
    private NativeAdHolder adHolder;

    @Override
    public void onTrimStarted() {
    }

    @Override
    public void onTrimResult(Uri contentUri) {

    }

    /**
     * Starts the trim unless cancelled is set. onTrimRangeSelected clears cancelled when the run
     * starts, so only a cancel tapped while TrimTask builds the arguments takes the first branch.
     */
    private void runFfmpeg(String[] ffmpegArgs) {
        if (cancelled) {
            // The new session is only created in the else branch, so any session here belongs to
            // an earlier run.
            if (ffmpegSession != null) {
                ffmpegSession.cancel();
            }
            if (progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        } else {
            // Returns at once. FFmpegKit then calls TrimSessionCallback at the end, and logFfmpeg
            // and onFfmpegStatistics during the run.
            ffmpegSession = FFmpegKit.executeWithArgumentsAsync(ffmpegArgs, new TrimSessionCallback(this),
                    TrimVideoActivity::logFfmpeg, this::onFfmpegStatistics);
        }

    }

    /**
     * Receives FFmpeg log lines and discards them.
     */
    private static void logFfmpeg(Log log) {
    }
    /**
     * Builds the dialog without showing it and sizes it to the full display. Back presses and
     * outside touches cannot close it, so while it shows, only the cancel button or the end of the
     * run dismisses it.
     */
    private void showProgressDialog() {
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(false);

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            progressDialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            progressDialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
        }

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setContentView(R.layout.creation_dialog_layout);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(screenWidth, screenHeight);

        RelativeLayout mainParent =
                progressDialog.findViewById(R.id.creationDialogParentLayout);
        mainParent.setLayoutParams(layoutParams);

        progressView = progressDialog.findViewById(R.id.arcProgress);
        ImageButton cancelCreationOfVideo_imgb =
                progressDialog.findViewById(R.id.cancelCreationOfVideo_imgb);
        nativeAdContainer = progressDialog.findViewById(R.id.nativeParent);
        adPlaceholder = progressDialog.findViewById(R.id.popup_adplaceholder);
        adHolder = VideoEditorApplication.getInstance()
                .getAdsManager()
                .getNativeAdHolder();
        // If the holder has no ad, nativeAd stays null and one is requested when the network is
        // up; onNativeAdLoaded attaches it later.
        if (adHolder != null){
            nativeAd = adHolder.getNativeAd();
        }
        if (nativeAd != null) {
            if (adPlaceholder.getVisibility() == View.GONE) {
                adPlaceholder.setVisibility(View.VISIBLE);
            }
            adLayout = getLayoutInflater().inflate(
                    R.layout.ad_unified, null);
            nativeAdView = adLayout.findViewById(R.id.ad);
            attachAdView(adLayout, adPlaceholder);
        }
        else {
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                VideoEditorApplication.getInstance()
                        .getAdsManager()
                        .loadNativeAd(getString(R.string.native_id),this::onNativeAdLoaded);
            } else {
                // When offline, the whole ad area is hidden and no request is made.
                nativeAdContainer.setVisibility(View.GONE);
            }
        }

        cancelCreationOfVideo_imgb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set first, so that a TrimTask still building arguments sees it in runFfmpeg and
                // does not start FFmpeg.
                cancelled = true;
                // Before TrimTask has got that far there is no session or output path yet.
                if (ffmpegSession != null) {
                    ffmpegSession.cancel();
                }
                progressView.setProgress(0.0F);
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // Deletes the partial output of the latest run, if that file exists.
                if (outputPath != null) {
                    File path = new File(outputPath);
                    if (path.exists()){
                        path.delete();
                    }
                }
                videoTrimmer.resetTrimmer();
            }
        });
    }

    /**
     * View changes are posted to the main thread. Example: a 120000 ms range with 30000 ms
     * written gives 30000 * 100 / 120000 = 25.00.
     */
    private void onFfmpegStatistics(Statistics statistics) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ffmpeg's time counts from the start of the trimmed range, so it is measured
                // against the range's length, both in milliseconds.
                double timeInMilliseconds = statistics.getTime();
                // Setting the max to 100 on every update keeps the values below on a percentage
                // scale.
                progressView.setMax(100);
                float percentageTime = (float) (timeInMilliseconds * 100 / trimDurationMs);
                NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
                numberFormat.setMinimumFractionDigits(2);
                numberFormat.setMaximumFractionDigits(2);
                String formattedValue = numberFormat.format(percentageTime);
                // The text round trip rounds to two decimals. The US locale keeps "." as the
                // decimal separator, so parseFloat accepts the text.
                try {
                    float formattedFloat = Float.parseFloat(formattedValue);
                    progressView.setProgress(formattedFloat);
                } catch (NumberFormatException e) {
                    // Handle invalid float format
                }
            }
        });

    }
    /**
     * Callback from loadNativeAd. If the activity is being destroyed, finishing or recreated, the
     * ad is destroyed at once. Otherwise it is kept in pendingNativeAd, inflated into ad_unified
     * and placed in the dialog.
     */
    private void onNativeAdLoaded(NativeAd ad) {
        try {
            if (isDestroyed() || isFinishing()
                    || isChangingConfigurations()) {
                ad.destroy();
                return;
            }
            pendingNativeAd = ad;
            adLayout = getLayoutInflater().inflate(
                    R.layout.ad_unified, null);
            nativeAdView = adLayout.findViewById(R.id.ad);
            attachAdView(adLayout, adPlaceholder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Fills nativeAdView from nativeAd when there is one, otherwise from pendingNativeAd, then
     * makes the layout the placeholder's only child. Any exception is only logged.
     */
    private void attachAdView(View adLayout, FrameLayout parent) {
        try {
            if (nativeAd != null){
                VideoEditorApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, nativeAdView);
            }
            else {
                VideoEditorApplication.getInstance().getAdsManager().populateNativeAdView(pendingNativeAd, nativeAdView);
            }

            parent.removeAllViews();
            parent.addView(adLayout);
            parent.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * doInBackground returns as soon as FFmpegKit has queued the session, so this task finishing
     * says nothing about whether the trim is done.
     */
    private class TrimTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The temporary folder sits under the path from StoragePathHelper and is created on
            // first use.
            String tempDir = StoragePathHelper.getStoragePath(getApplicationContext())
                    + "/.MyVideoEditor";
            File file = new File(tempDir);
            if (!file.exists()) file.mkdirs();
           filePrefix = "trimmedVideo";
            // Example: with a storage path /s and a clock reading of 123 ms, the output is
            // /s/.MyVideoEditor/trimmedVideo123.mp4.
            outputPath = tempDir + "/"
                    + filePrefix + System.currentTimeMillis()
                    + ".mp4";

            // -y lets ffmpeg overwrite a file at outputPath without asking. -ss and -t sit after
            // -i, and -codec copy copies the streams without re-encoding.
            ffmpegArgs = new String[]{
                    "-y",
                    "-i", videoPath,
                    "-ss", startTimeText,
                    "-t", durationText,
                    "-codec","copy",
                    outputPath};

            // Runs on the AsyncTask thread. The cancelled check inside runFfmpeg happens only
            // after the arguments are built.
            runFfmpeg(ffmpegArgs);



            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    protected void enterTransition() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    protected void exitTransition() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Back also plays the reverse slide animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enterTransition();
        setContentView(R.layout.activity_trim_video);
        videoTrimmer = findViewById(R.id.k4lvideotrimmer);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            videoPath = bundle.getString("selectedVideoPath");
        }
        // finish does not stop onCreate. With videoPath null, Uri.parse throws in the try below,
        // so that case takes the error return.
        if (videoPath == null) finish();
        MediaPlayer mediaPlayer;
        try {
            // MediaPlayer.create returns null when it cannot open the source. getDuration on that
            // null then throws and lands in the catch.
            mediaPlayer = MediaPlayer.create(this, Uri.parse(videoPath));
            videoDurationMs  = mediaPlayer.getDuration();
        }catch (Exception e){
            Toast.makeText(this, "This video can't process", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // A zero duration also ends the screen, since the trimmer maximum depends on it.
        if (mediaPlayer.getDuration() == 0){
            mediaPlayer.release();
            Toast.makeText(this, "This video can't process...", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mediaPlayer.release();
        if (videoTrimmer != null) {
            // The trimmer takes whole seconds, so 95500 ms becomes 95.
            videoTrimmer.setMaxDuration(videoDurationMs / 1000);
            videoTrimmer.setOnK4LVideoListener(this);
            videoTrimmer.setOnTrimVideoListener(this);
            videoTrimmer.setVideoURI(Uri.parse(videoPath));
            videoTrimmer.setVideoInformationVisibility(true);
        }
        // The dialog stays hidden until a range is selected.
        showProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A trim still running when the screen goes is stopped, and its dialog closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (ffmpegSession != null) {
            ffmpegSession.cancel();
        }
        try {
            // nativeAd came from the shared holder and is only dereferenced here. pendingNativeAd
            // was loaded by this screen and is destroyed.
            if (nativeAd != null) {
                nativeAd = null;
            }
            if (pendingNativeAd != null) {
                pendingNativeAd.destroy();
                pendingNativeAd = null;
            }

            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }
            if (adHolder != null) {
                adHolder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Builds HH:mm:ss.SSS start and duration strings from millisecond values, then starts the trim.
    @Override
    public void onTrimRangeSelected(float startValue, float endValue) {
        // Example: a startValue of 3723456 ms leaves 123456 after the hour step and 3456 after the
        // minute step, which gives 01:02:03.456.
        float startValueForMinite = startValue % 3600000;
        float startValueForSecond = startValueForMinite % 60000;
        startTimeText = String.format("%02d", (int) (startValue / 3600000))
                + ":" +
                String.format("%02d", (int) (startValueForMinite / 60000))
                + ":" +
                String.format("%02d", (int) (startValueForSecond / 1000))
                + "." +
                String.format("%03d", (int) (startValueForSecond % 1000));
        // The cast truncates toward zero. Example: an end of 3783456 and a start of 3723456 give
        // 60000, which becomes 00:01:00.000.
        int duration = (int) (endValue - startValue);
        trimDurationMs = duration;
        int hours = duration / 3600000;
        duration %= 3600000;
        int minutes = duration / 60000;
        duration %= 60000;
        int seconds = duration / 1000;
        duration %= 1000;
        durationText = String.format("%02d", hours)
                + ":" +
                String.format("%02d", minutes)
                + ":" +
                String.format("%02d", seconds)
                + "." +
                String.format("%03d", duration);
        // When this callback already runs on the main thread, runOnUiThread runs the runnable
        // immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (!progressDialog.isShowing()){
                        progressDialog.show();
                    }
                }
            }
        });

        // Cleared here, not in TrimTask, so a cancel tapped while the task runs is kept.
        cancelled = false;
        // A new AsyncTask is started for each selection, and execute runs them one at a time on
        // AsyncTask's default serial executor.
        new TrimTask().execute();
    }

    @Override
    public void onTrimCancelled() {
    }

    @Override
    public void onTrimError(String message) {

    }
}
