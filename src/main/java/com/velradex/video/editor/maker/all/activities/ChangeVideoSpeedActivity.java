/*
 * Plays a chosen video and re-encodes it with FFmpegKit so it runs faster or slower, by a factor
 * picked in a bottom sheet. onCreate reads the path and the mode ("FAST_MOTION" or "SLOW_MOTION")
 * from the intent, sets up a preview whose seek bar PlaybackTimerHandler drives, and builds the
 * progress dialog. The convert button shows that dialog and runs EncodeTask, which builds the
 * output path and filter arguments off the UI thread and calls runConversion to start an
 * asynchronous session. ConversionCallback and SpeedProgressUpdater read and write this activity's
 * fields, such as mode, speed, outputPath and progressDialog, so those fields are shared state.
 */
package com.velradex.video.editor.maker.all.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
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

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.Statistics;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.velradex.video.editor.maker.all.ArcProgress.ArcProgress;
import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.StoragePathHelper;
import com.velradex.video.editor.maker.all.application.VideoEditorApplication;
import com.velradex.video.editor.maker.all.bubbleSeekbar.BubbleSeekBar;
import com.velradex.video.editor.maker.all.media.Media;
import ads.NativeAdHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

public class ChangeVideoSpeedActivity extends AppCompatActivity {
    VideoView videoView;
    /**
     * Read by DelayedFinishRunnable: when true, a finished conversion dismisses the dialog and
     * closes this screen instead of opening the save screen.
     */
    boolean finished = false;
    /**
     * URI of the published copy, set by ConversionCallback after a successful run.
     */
    Uri outputUri;
    /**
     * Built by ConversionCallback from outputUri and handed to the save screen by
     * LaunchSaveRunnable under "media_object".
     */
    Media media;
    /**
     * File FFmpeg writes to. EncodeTask assigns it and the convert button clears it first; the
     * cancel button and ConversionCallback read it.
     */
    String outputPath;
    /**
     * Either "fastforwardedVideo" or "slowMotionVideo", picked by mode in EncodeTask; it prefixes
     * both the working file and the published name.
     */
    String outputPrefix;
    /**
     * Built by buildProgressDialog and shown during a run. The cancel button or the callback
     * classes dismiss it on cancel, failure or success.
     */
    Dialog progressDialog;
    /**
     * The arc inside progressDialog. SpeedProgressUpdater sets it as a percentage, and
     * LaunchSaveRunnable sets it to 100 at the end.
     */
    ArcProgress progressView;
    private String videoPath;
    /**
     * Holds "FAST_MOTION" or "SLOW_MOTION" from the "comingFor" extra. It picks the title, which
     * bubble seek bar shows, the filter arguments and the progress math. It must not be null,
     * since it is compared with equals.
     */
    String mode;
    private RelativeLayout playerContainer;
    private ImageButton playPauseButton;
    private SeekBar seekBar;
    private PlaybackTimerHandler playbackHandler;
    private TextView currentTimeText;
    private TextView totalDurationText;
    /**
     * Seek bar position in whole seconds, saved in onPause and restored in onResume.
     */
    private int savedPosition;
    private TextView speedText;
    private Button fastButton;
    private BottomSheetDialog speedDialog;
    private Animation bounceAnimation;
    private CardView speedCard;
    private LinearLayout nativeAdParent;
    private NativeAdHolder nativeAdHolder;
    private NativeAd nativeAd;
    private boolean cancelled; // Flag to indicate whether processing is cancelled
    /**
     * The latest FFmpegKit session, kept so the cancel button and runConversion can stop it; null
     * until the first run starts.
     */
    private FFmpegSession session;
    private NativeAd pendingNativeAd; // Ad loaded on demand when none was cached
    private NativeAdView nativeAdView;
    private View adView;
    /**
     * Frame in the progress dialog that receives the inflated ad layout.
     */
    private FrameLayout adPlaceholder;
    /**
     * Arguments for the next run, filled by EncodeTask from mode and speed.
     */
    private String[] ffmpegArgs;

    // Speed options
    enum SpeedOption {
        /**
         * In fast mode SPEED_15, SPEED_2 and SPEED_25 mean 1.5x, 2x and 2.5x faster. In slow mode
         * the same constants mean 2x, 4x and 6x slower, as EncodeTask's filters show. SPEED_1 is
         * handled only in slow mode, where it shares SPEED_15's arguments.
         */
        SPEED_1, SPEED_15, SPEED_2, SPEED_25
    }

    /**
     * Used when the user converts without moving a bar: 1.5x faster in fast mode, 2x slower in
     * slow mode.
     */
    SpeedOption speed = SpeedOption.SPEED_15;

    /**
     * Calls session.cancel() and closes the dialog when the cancelled flag is set. Otherwise it
     * starts an asynchronous run and returns at once. Completion is handled by
     * ConversionCallback, and each statistics update goes through onStatistics.
     */
    private void runConversion(final String[] ffmpeg) {
        // The cancel button may set cancelled while EncodeTask is still preparing; in that case no
        // new session starts and the dialog is closed here.
        if (cancelled) {
            if (session != null) {
                session.cancel();
            }
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        } else {
            // Returns at once with the session, which is stored so a later cancel tap can stop it.
            // Log lines go to onLog, which does nothing with them.
            session = FFmpegKit.executeWithArgumentsAsync(ffmpeg, new ConversionCallback(this),
                    log -> {
                        onLog(log);
                    },
                    statistics -> onStatistics(statistics));
        }
    }

    // Builds the progress dialog shown while the video is converted
    private void buildProgressDialog() {

        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps cannot close it, so during a run it closes only through
        // the cancel button, which also stops FFmpeg and deletes the output.
        progressDialog.setCancelable(false);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            progressDialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setContentView(R.layout.creation_dialog_layout);

        // The dialog layout is sized to the full display in pixels.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);

        RelativeLayout dialog_layout = progressDialog.findViewById(R.id.creationDialogParentLayout);
        dialog_layout.setLayoutParams(layoutParams);

        progressView = progressDialog.findViewById(R.id.arcProgress);
        ImageButton cancelCreation = progressDialog.findViewById(R.id.cancelCreationOfVideo_imgb);
        nativeAdParent = progressDialog.findViewById(R.id.nativeParent);

        adPlaceholder = progressDialog.findViewById(R.id.popup_adplaceholder);
        // A native ad cached by the app's ads manager is used when present. Otherwise one is
        // requested if the network is up, and with no network the ad area is hidden.
        nativeAdHolder = VideoEditorApplication.getInstance().getAdsManager().getNativeAdHolder();

        if(nativeAdHolder!=null){
            nativeAd= nativeAdHolder.getNativeAd();
        }

        if (nativeAd != null) {
            if(adPlaceholder.getVisibility()== View.GONE){
                adPlaceholder.setVisibility(View.VISIBLE);
            }

            // nativeAdView must be found before populateAdView is called, because that method
            // fills it with the ad.
            adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
            nativeAdView = adView.findViewById(R.id.ad);
            populateAdView(adView, adPlaceholder);

        } else if (utils.NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // The ad arrives later through onNativeAdLoaded, which fills the same placeholder.
            VideoEditorApplication.getInstance().getAdsManager().loadNativeAd(getString(R.string.native_id),
                    loadedAd -> onNativeAdLoaded(loadedAd));
        }else {
            nativeAdParent.setVisibility(View.GONE);
        }


        cancelCreation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Set first, so that if EncodeTask has not yet reached runConversion, no session
                // is started for this run.
                cancelled = true;

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (session != null) {
                    session.cancel();
                }
                // Reset so a later run starts its arc from zero.
                progressView.setProgress(0.0f);
                // outputPath, like session, is null until EncodeTask assigns it before the
                // conversion starts. Deleting the file here removes the partly written output.
                if (outputPath != null) {
                    File outFile = new File(outputPath);

                    if (outFile.exists()) {
                        outFile.delete();
                    }
                }

                // Pause the preview as well, so it does not keep playing once the dialog is gone.
                if(videoView != null && videoView.isPlaying()) {
                    videoView.pause();

                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                }
            }
        });
    }

    private static void onLog(Log log) {
    }

    /**
     * Statistics arrive from FFmpegKit rather than on the UI thread. SpeedProgressUpdater touches
     * views, so it is posted to the UI thread.
     */
    private void onStatistics(Statistics statistics) {
        runOnUiThread(new SpeedProgressUpdater(this, statistics));
    }

    /**
     * Called by the ads manager when a requested ad loads. If the activity is finishing, destroyed
     * or being recreated, the ad is destroyed at once so nothing keeps it.
     */
    private void onNativeAdLoaded(NativeAd loadedAd) {

        try {
            if(isDestroyed() || isFinishing() || isChangingConfigurations()) {
                // activity is in a destroyed state
                loadedAd.destroy();
                return;
            }

            // Kept because populateAdView falls back to it when no cached nativeAd exists, and
            // onDestroy destroys it.
            pendingNativeAd = loadedAd; // Store the pending ad

            adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
            nativeAdView = adView.findViewById(R.id.ad);
            populateAdView(adView, adPlaceholder);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Scales the video view to fit the container while keeping the video's aspect ratio, then
     * resizes the container to match. For a 1920x1080 video in a 1080x1500 container, 1.78 exceeds
     * 0.72, so the width stays 1080 and the height becomes 1080 / 1.78 = 607.
     */
    private void fitVideoToPlayer(MediaPlayer mp) {
        float aspectRatio = (float) mp.getVideoWidth() / mp.getVideoHeight();
        int parentWidth = playerContainer.getWidth();
        int parentHeight = playerContainer.getHeight();
        float parentRatio = (float) parentWidth / parentHeight;

        ViewGroup.LayoutParams lp = videoView.getLayoutParams();

        // A video wider than the container fills the width. Otherwise it fills the height, and the
        // width is scaled from it.
        if (aspectRatio > parentRatio) {
            lp.width = parentWidth;
            lp.height = (int) (parentWidth / aspectRatio);
        } else {

            lp.width = (int) (aspectRatio * parentHeight);
            lp.height = parentHeight;
        }
        videoView.setLayoutParams(lp);

        // The container takes the video's size so no empty band is left around it.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(lp.width, lp.height);
        playerContainer.setLayoutParams(layoutParams);
    }

    /**
     * Fills nativeAdView from the cached ad if there is one, else from the ad loaded on demand,
     * then places adView in the placeholder.
     */
    private void populateAdView(View adView, FrameLayout adPlaceholder) {
        try {

            if (nativeAd != null) {
                VideoEditorApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, nativeAdView);
            } else {
                VideoEditorApplication.getInstance().getAdsManager().populateNativeAdView(pendingNativeAd, nativeAdView);
            }

            // Clearing first keeps repeated calls from stacking ad views in the placeholder.
            adPlaceholder.removeAllViews();
            adPlaceholder.addView(adView);
            adPlaceholder.invalidate();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method to handle the runtime transition animations.
     */
    protected void applyEnterAnimation() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Method to handle the runtime transition animations when pressing back.
     */
    protected void applyExitAnimation() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes the activity first; the slide-out transition is applied afterwards.
        applyExitAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyEnterAnimation();

        setContentView(R.layout.activity_fast_forward_video);

        speedCard = findViewById(R.id.speedCardview);
        // Hidden until the video is prepared; onPrepared shows it after 200 ms.
        speedCard.setVisibility(View.INVISIBLE);

        videoView = findViewById(R.id.videoview_fastforward);
        seekBar = findViewById(R.id.videoview_seekbar_fastforward);
        playPauseButton = findViewById(R.id.video_pause_play_imgbutton_fastforward);

        // Created here and rebuilt in the speed button's handler if null. The same sheet is reused
        // each time it opens.
        speedDialog=new BottomSheetDialog(this);
        speedDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        speedDialog.setContentView(R.layout.fast_forward_dialog_layout);

        playerContainer = findViewById(R.id.videoview_fastforward_parentLayout);
        currentTimeText = findViewById(R.id.video_currently_playing_time_tv_fastforward);
        totalDurationText = findViewById(R.id.video_total_duration_tv_fastforward);
        speedText = findViewById(R.id.speed_tv);
        fastButton = findViewById(R.id.fastBtn);
        bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);

        // Drives the time labels and seek bar during playback; it is started and stopped through
        // message code 23.
        playbackHandler = new PlaybackTimerHandler();

        // The intent must carry "selectedVideoPath" and "comingFor". A missing extras bundle or
        // mode fails here or at the equals call below.
        Bundle bundle = getIntent().getExtras();
        videoPath = bundle.getString("selectedVideoPath");

        mode = bundle.getString("comingFor");

        if(mode.equals("FAST_MOTION")){
            speedText.setText("Video Speedup");
        }else if(mode.equals("SLOW_MOTION")){
            speedText.setText("Slow Motion");
        }

        try {
            // Preparing is asynchronous, so sizing, the seek bar range and first playback happen
            // in onPrepared.
            videoView.setVideoPath(videoPath);

            videoView.requestFocus();

            playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Built now so that, when no ad is cached, one can start loading before the user converts.
        buildProgressDialog();

        fastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // bounceAnimation is shared, so each tap replaces its listener. The preview pauses
                // when the bounce starts, and the sheet opens when it ends.
                v.startAnimation(bounceAnimation);
                bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                            playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        if (speedDialog == null) {
                            speedDialog=new BottomSheetDialog(ChangeVideoSpeedActivity.this);
                            speedDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            speedDialog.setContentView(R.layout.fast_forward_dialog_layout);
                        }

                        if (speedDialog != null && !speedDialog.isShowing()) {
                            speedDialog.show();
                        }


                        // Both bars are in the sheet layout; only the one for the current mode is
                        // made visible.
                        BubbleSeekBar seekBar = speedDialog.findViewById(R.id.bubbleSeekbar);
                        BubbleSeekBar slowSeekBar = speedDialog.findViewById(R.id.bubbleSeekbar_slow);


                        TextView speedValue = speedDialog.findViewById(R.id.present_speed_value_tv);
                        ImageView speedRepresentationImageView = speedDialog.findViewById(R.id.speedReperesetation_iv);


                        if(seekBar!=null && mode.equals("FAST_MOTION")){

                            if (speedValue != null) {
                                // Shows the bar's current value, for example "1.5x".
                                String text = seekBar.getProgressFloat() + "x";

                                speedValue.setText(text);
                            }

                            slowSeekBar.setVisibility(View.GONE);
                            seekBar.setVisibility(View.VISIBLE);

                            seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

                                    speedValue.setText(progressFloat + "x");

                                    // A value of 1.0 would leave the speed unchanged, so the bar
                                    // is pushed back to 1.5.
                                    if (progressFloat == 1.0) {
                                        Toast.makeText(ChangeVideoSpeedActivity.this, "1.0 speed will give you normal video only...", Toast.LENGTH_SHORT).show();
                                        bubbleSeekBar.setProgress(1.5f);
                                        speedValue.setText("1.5x");
                                    }

                                    if (speedRepresentationImageView != null && mode.equals("FAST_MOTION")) {

                                        // Only the exact values 1.5, 2 and 2.5 change speed; any
                                        // other value keeps the previous choice.
                                        if (progressFloat == 1.5) {
                                            speed = SpeedOption.SPEED_15;
                                            speedRepresentationImageView.setImageResource(R.drawable.ic_speed);
                                        } else if (progressFloat == 2) {
                                            speed = SpeedOption.SPEED_2;
                                            speedRepresentationImageView.setImageResource(R.drawable.ic_speed1);
                                        } else if (progressFloat == 2.5) {
                                            speed = SpeedOption.SPEED_25;
                                            speedRepresentationImageView.setImageResource(R.drawable.ic_speed2);
                                        }

                                    }
                                }

                                @Override
                                public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

                                }

                                @Override
                                public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {

                                }
                            });
                        } else if (mode.equals("SLOW_MOTION")) {

                            if (seekBar != null && speedValue != null) {
                                // Shows the slow bar's value with a minus sign, for example
                                // "-2.0x".
                                String text = "-" + slowSeekBar.getProgressFloat() + "x";

                                speedValue.setText(text);
                            }

                            seekBar.setVisibility(View.GONE);
                            slowSeekBar.setVisibility(View.VISIBLE);

                            slowSeekBar.setCustomSectionTextArray(new BubbleSeekBar.CustomSectionTextArray() {
                                @Override
                                public SparseArray<String> onCustomize(int sectionCount, SparseArray<String> array) {
                                    // Customize custom section text here
                                    SparseArray<String> sectionTexts = new SparseArray<>();
                                    sectionTexts.put(0, "-6");
                                    sectionTexts.put(1, "-4");
                                    sectionTexts.put(2, "-2");
                                    sectionTexts.put(3, "0");
                                    return sectionTexts;
                                }
                            });

                            slowSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
                                @Override
                                public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

                                    // The value is shown as a slow-down factor, so progress 4
                                    // reads "- 4.0".
                                    speedValue.setText("- " + progressFloat);

                                    // A value of 0 would leave the speed unchanged, so the bar is
                                    // pushed back to 2.
                                    if (progressFloat == 0) {
                                        Toast.makeText(ChangeVideoSpeedActivity.this, "0 speed will give you normal video only...", Toast.LENGTH_SHORT).show();
                                        bubbleSeekBar.setProgress(2f);
                                        speedValue.setText("-2.0");
                                    }

                                    if (speedRepresentationImageView != null && mode.equals("SLOW_MOTION")) {

                                        // Progress 2, 4 and 6 map to SPEED_15, SPEED_2 and
                                        // SPEED_25, which EncodeTask encodes as 2x, 4x and 6x
                                        // slower.
                                        if (progressFloat == 2.0) {
                                            speed = SpeedOption.SPEED_15;
                                            speedRepresentationImageView.setImageResource(R.drawable.ic_speed);
                                        } else if (progressFloat == 4) {
                                            speed = SpeedOption.SPEED_2;
                                            speedRepresentationImageView.setImageResource(R.drawable.ic_slow1);
                                        } else if (progressFloat == 6) {
                                            speed = SpeedOption.SPEED_25;
                                            speedRepresentationImageView.setImageResource(R.drawable.ic_slow2);
                                        }
                                    }
                                }

                                @Override
                                public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

                                }

                                @Override
                                public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {

                                }
                            });
                        }

                        // Separate instances, so the convert and dismiss buttons each keep their
                        // own listener.
                        Animation convert_animation = AnimationUtils.loadAnimation(ChangeVideoSpeedActivity.this, R.anim.btn_bounce);
                        Animation dismiss_animation = AnimationUtils.loadAnimation(ChangeVideoSpeedActivity.this, R.anim.btn_bounce);

                        // Listeners are set each time the sheet opens, replacing the ones set the
                        // last time.
                        Button convert = speedDialog.findViewById(R.id.convertVideoButton);
                        Button dismiss = speedDialog.findViewById(R.id.speed_dismiss);


                        if (convert != null) {
                            convert.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    v.startAnimation(convert_animation);
                                    convert_animation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {

                                            // The sheet closes and the preview pauses before the
                                            // progress dialog appears.
                                            if (speedDialog != null && speedDialog.isShowing()) {
                                                speedDialog.dismiss();
                                            }

                                            if (videoView.isPlaying()) {
                                                videoView.pause();
                                            }

                                            // The existing dialog is shown if it is idle. If it is
                                            // already showing or is null, a fresh one is built and
                                            // shown.
                                            if (progressDialog != null && !progressDialog.isShowing()) {
                                                progressDialog.show();
                                            }else{
                                                buildProgressDialog();

                                                if (progressDialog != null && !progressDialog.isShowing()) {
                                                    progressDialog.show();
                                                }
                                            }

                                            // Cleared before each run so a cancel from an earlier
                                            // conversion does not stop this one, and a cancel
                                            // tapped before EncodeTask sets outputPath deletes no
                                            // earlier run's file.
                                            cancelled = false;
                                            outputPath = null;
                                            // EncodeTask builds the output path and arguments on a
                                            // background thread, then starts FFmpeg.
                                            new EncodeTask().execute();
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                }
                            });
                        }

                        // Dismiss only closes the sheet; the speed last chosen on the bar is kept
                        // for the next convert.
                        if (dismiss != null) {
                            dismiss.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    v.startAnimation(dismiss_animation);

                                    dismiss_animation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            if (speedDialog != null && speedDialog.isShowing()) {
                                                speedDialog.dismiss();
                                            }

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });

                                }
                            });
                        }

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });


        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                // The player and the view both report zero length, so the video is treated as
                // unusable and the screen closes.
                if (mp.getDuration() == 0 && videoView.getDuration() == 0) {
                    Toast.makeText(ChangeVideoSpeedActivity.this, "This video can't process...", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    fitVideoToPlayer(mp);

                    // The bar counts whole seconds: a 95,400 ms video gives a maximum of 95.
                    seekBar.setMax(videoView.getDuration() / 1000);

                    // The video plays for 200 ms, then pauses and the speed card appears.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            speedCard.setVisibility(View.VISIBLE);
                            videoView.pause();
                            playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        }
                    }, 200);


                    videoView.start();

                    playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);

                    // Starts the PlaybackTimerHandler loop, which re-posts itself every 500 ms.
                    playbackHandler.sendEmptyMessage(23);

                }
            }
        });

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {

                // When extra is below zero or what is 10951, the container becomes a square three
                // quarters of the screen width wide (810 px on a 1080 px screen), and then the
                // screen closes with a message.
                if (extra < 0 || what == 10951) {
                    int width = (getResources().getDisplayMetrics().widthPixels * 3) / 4;

                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, width);
                    playerContainer.setLayoutParams(layoutParams);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);

                    videoView.setLayoutParams(lp);

                    speedCard.setVisibility(View.VISIBLE);
                    videoView.pause();
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    Toast.makeText(ChangeVideoSpeedActivity.this, "We can't process with this video.", Toast.LENGTH_SHORT).show();
                    finish();
                }

                // Returning false leaves the info unhandled.
                return false;
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // When extra is -1021, playback is retried from a URI parsed from the path.
                // Returning true marks the error as handled, so the completion listener is not
                // called.
                if (extra == -1021) {

                    Uri url = Uri.parse(videoPath);

                    videoView.setVideoURI(url);

                    videoView.requestFocus();
                    videoView.start();

                    return true;
                }

                // Any other error closes the screen after 500 ms with a message.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyExitAnimation();
                        Toast.makeText(ChangeVideoSpeedActivity.this, "This video can't play.", Toast.LENGTH_SHORT).show();
                        finish();

                    }
                }, 500L);


                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);

                // Stops the timer loop so the labels stop updating at the end.
                playbackHandler.removeMessages(23);
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pausing also stops the timer loop; playing starts it again.
                if (videoView.isPlaying()) {

                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    videoView.pause();
                    playbackHandler.removeMessages(23);
                    playPauseButton.setContentDescription("pause");
                } else {

                    videoView.start();
                    playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    playbackHandler.sendEmptyMessage(23);
                    playPauseButton.setContentDescription("play");
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags seek. The timer's own setProgress calls arrive with fromUser
                // false, so they cause no seek. Progress is in seconds, so 12 seeks to 12,000 ms.
                if (fromUser)
                    videoView.seekTo(progress * 1000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending timer message so the handler does not touch views after destroy.
        playbackHandler.removeCallbacksAndMessages(null);

        try {
            // The cached ad and its holder are only dropped. The ad this activity loaded itself
            // and the ad view are destroyed.
            if (nativeAd != null) {
                nativeAd = null;
            }

            if (pendingNativeAd != null) {
                pendingNativeAd.destroy();
                pendingNativeAd = null; // Clear reference
            }

            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }

            if (nativeAdHolder != null) {
                nativeAdHolder = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each message re-posts code 23 after 500 ms before it updates the views, so the loop runs
     * until removeMessages(23) or onDestroy clears it.
     */
    private class PlaybackTimerHandler extends Handler {

        int currentSecond;

        @Override
        public void handleMessage(Message msg) {

            sendEmptyMessageDelayed(23, 500);

            currentSecond = videoView.getCurrentPosition() / 1000;
            seekBar.setProgress(currentSecond);
            int duration = videoView.getDuration();
            int position = videoView.getCurrentPosition();
            // Formats as mm:ss. For 125,000 ms that gives 2 minutes and 125 - 120 = 5 seconds, so
            // "02:05".
            String durationText = String.format("%02d:%02d",

                    TimeUnit.MILLISECONDS.toMinutes(duration),

                    TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));

            String positionText = String.format("%02d:%02d",

                    TimeUnit.MILLISECONDS.toMinutes(position),

                    TimeUnit.MILLISECONDS.toSeconds(position) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position)));

            currentTimeText.setText("" + positionText);
            totalDurationText.setText("" + durationText);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved in seek bar units, which are whole seconds.
        savedPosition = seekBar.getProgress();

        videoView.pause();

        playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
    }

    @Override
    protected void onResume() {
        super.onResume();

        seekBar.setProgress(savedPosition);

        // Seconds are converted back to milliseconds; for 42 the video seeks to 42,000 ms.
        videoView.seekTo(savedPosition * 1000);
    }

    /**
     * Does the file and argument setup off the UI thread, and doInBackground ends by handing the
     * arguments to runConversion.
     */
    private class EncodeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // Output goes to a ".MyVideoEditor" folder under StoragePathHelper's storage path,
                // which is created if missing.
                String dirPath = StoragePathHelper.getStoragePath(getApplicationContext()) + "/.MyVideoEditor";
                File file = new File(dirPath);

                if (!file.exists())
                    file.mkdirs();

                if (mode.equals("FAST_MOTION"))
                    outputPrefix = "fastforwardedVideo";
                else
                    outputPrefix = "slowMotionVideo";

                // The millisecond timestamp gives each run its own name, for example
                // ".../.MyVideoEditor/slowMotionVideo<millis>.mp4".
                outputPath = dirPath + "/" + outputPrefix + System.currentTimeMillis() + ".mp4";

                try {
                    //noinspection ResultOfMethodCallIgnored
                    new RandomAccessFile(new File(outputPath), "r");

                    FileOutputStream fout = new FileOutputStream(file);
                    fout.flush();
                    fout.close();
                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse(new StringBuilder("file://").append(file.toString()).toString())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // setpts divides the video timestamps and atempo speeds the audio by the same factor,
            // keeping both in step. "-y" lets FFmpeg replace an existing file.
            if (mode.equals("FAST_MOTION")) {

                switch (speed) {
                    case SPEED_15:
                        // At 1.5x, a 60 s source becomes 40 s.
                        ffmpegArgs = new String[]{
                                "-y", "-i", videoPath, "-qscale", "0",
                                "-filter_complex", "[0:v]setpts=PTS/1.5[v];[0:a]atempo=1.5[a]",
                                "-map", "[v]", "-map", "[a]",
                                "-preset", "ultrafast", outputPath
                        };
                        break;

                    case SPEED_2:
                        // At 2x, a 60 s source becomes 30 s.
                        ffmpegArgs = new String[]{

                                "-y", "-i", videoPath, "-qscale", "0",
                                "-filter_complex", "[0:v]setpts=0.5*PTS[v];[0:a]atempo=2.0[a]",
                                "-map", "[v]", "-map", "[a]",
                                "-preset", "ultrafast", outputPath
                        };
                        break;

                    case SPEED_25:
                        // The audio chain 2.0 then 1.25 gives a tempo of 2.5.
                        ffmpegArgs = new String[]{

                                "-y", "-i", videoPath, "-qscale", "0",
                                "-filter_complex", "[0:v]setpts=0.4*PTS[v];[0:a]atempo=2.0,atempo=1.25[a]",
                                "-map", "[v]", "-map", "[a]",
                                "-preset", "ultrafast", outputPath
                        };
                        break;
                }
            } else if (mode.equals("SLOW_MOTION")) {
                // setpts multiplies the video timestamps and atempo slows the audio by the same
                // factor.
                switch (speed) {
                    case SPEED_1:
                    case SPEED_15:
                        // At 2x slower, a 60 s source becomes 120 s, with the audio at 0.5 tempo.
                        ffmpegArgs = new String[]{
                                "-i", videoPath, "-qscale", "0",
                                "-filter_complex", "[0:v]setpts=2.0*PTS[v];[0:a]atempo=0.5[a]",
                                "-map", "[v]", "-map", "[a]",
                                "-preset", "ultrafast", outputPath
                        };
                        break;
                    case SPEED_2:
                        // At 4x slower, the two 0.5 steps give a tempo of 0.25, which matches
                        // setpts=4.0.
                        ffmpegArgs = new String[]{
                                "-i", videoPath, "-qscale", "0",
                                "-filter_complex", "[0:v]setpts=4.0*PTS[v];[0:a]atempo=0.5,atempo=0.5[a]",
                                "-map", "[v]", "-map", "[a]",
                                "-preset", "ultrafast", outputPath
                        };
                        break;
                    case SPEED_25:
                        // The audio chain 0.5, 0.5 then 2/3 gives a tempo of 1/6.
                        ffmpegArgs = new String[]{
                                "-i", videoPath, "-qscale", "0",
                                "-filter_complex", "[0:v]setpts=6.0*PTS[v];[0:a]atempo=0.5,atempo=0.5,atempo=2/3[a]",
                                "-map", "[v]", "-map", "[a]",
                                "-preset", "ultrafast", outputPath
                        };
                        break;
                }
            }

            // Called on the background thread. It returns at once, so onPostExecute runs before
            // FFmpeg finishes.
            runConversion(ffmpegArgs);

            return null;
        }

        /**
         * Completion is reported by ConversionCallback, not here.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
