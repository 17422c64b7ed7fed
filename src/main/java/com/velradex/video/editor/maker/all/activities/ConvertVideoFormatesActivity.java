/*
 * Previews a chosen video and rewraps it into another container with FFmpegKit. onCreate reads the
 * path from the "selectedVideoPath" extra, derives the input extension, preselects a target
 * format, sets up the VideoView listeners, and builds both the format bottom sheet and the hidden
 * progress dialog. The sheet's change button shows that dialog and runs ConvertVideoTask, which
 * builds the output path and arguments and calls startFfmpegConversion. Statistics reach the arc
 * through ConvertProgressUpdateRunnable, and completion goes to ConvertConversionCallback. The
 * dialog's cancel button stops the session and deletes the partial output, and package-visible
 * fields such as videoView, creationDialog, progressArc, conversionDone and media are read by the
 * helper runnables in this package.
 */
package com.velradex.video.editor.maker.all.activities;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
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
import androidx.appcompat.widget.AppCompatSeekBar;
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
import com.velradex.video.editor.maker.all.media.Media;

import java.io.File;
import java.util.concurrent.TimeUnit;

import ads.NativeAdHolder;
import utils.NetworkUtils;

public class ConvertVideoFormatesActivity extends AppCompatActivity {
    /**
     * Passed on to VideoSaveActivity by SaveResultRunnable under the "media_object" key.
     */
    Media media;
    /**
     * Set from the intent extra in onCreate, and used as the VideoView source, the path for the
     * error retry and the FFmpeg input.
     */
    private String videoPath = null;

    private RelativeLayout videoParentLayout;

    VideoView videoView;
    private ImageButton playPauseButton;
    private AppCompatSeekBar seekBar;
    /**
     * Drives the 500 ms refresh loop of the seek bar and the time labels.
     */
    private ProgressHandler progressHandler;
    private TextView currentTimeText, totalDurationText;
    private TextView extensionText;
    private Button selectFormatButton;
    private String inputExtension;
    /**
     * Target extension including the dot. It is set by the switch in onCreate and by the format
     * buttons, and ConvertVideoTask appends it to outputPath.
     */
    String outputExtension;
    private String[] ffmpegArgs;
    private FFmpegSession ffmpegSession;
    /**
     * Built by ConvertVideoTask from the hidden folder, the prefix, the current milliseconds and
     * outputExtension; the cancel button deletes the file at this path.
     */
    String outputPath;
    String fileNamePrefix;
    Uri savedUri;
    /**
     * Read by ConversionFinishRunnable to choose between posting SaveResultRunnable and finishing
     * the activity.
     */
    boolean conversionDone = false;
    private CardView formatCardView;
    private BottomSheetDialog formatDialog;
    private ImageView mp4Button, aviButton, flvButton, mkvButton, movButton, threeGpButton;
    private TextView mp4Label, aviLabel, flvLabel, mkvLabel, movLabel, threeGpLabel;
    /**
     * Index-aligned with formatLabels: entry i of each array belongs to the same format, and both
     * selection loops rely on that pairing.
     */
    private ImageView[] formatIcons;
    private TextView[] formatLabels;
    Dialog creationDialog;
    /**
     * Set by the cancel button and reset to false when each new conversion starts.
     */
    private boolean conversionCancelled;
    ArcProgress progressArc;
    /**
     * Seek bar position in whole seconds, kept from onPause to onResume.
     */
    private int savedProgress;
    /**
     * Limits the -1021 retry in the error listener to a single attempt.
     */
    private boolean errorRetried;
    /**
     * Ad loaded by this screen when the holder had none. showNativeAd falls back to it, and
     * onDestroy destroys it.
     */
    private NativeAd fallbackNativeAd;
    private LinearLayout nativeAdParent;
    private FrameLayout adPlaceholder;
    /**
     * Preloaded ad taken from the application's NativeAdHolder; onDestroy only drops the reference
     * to it.
     */
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;
    private NativeAdHolder nativeAdHolder;
    private View adLayout;

    /**
     * When the cancel flag is already set, this calls cancel() on the existing session, if any,
     * and closes the dialog instead of starting a new run. Callbacks for completion, log and
     * statistics are wired here.
     */
    private void startFfmpegConversion(String[] arguments) {
        // A set flag here means cancel was tapped after the change button cleared it, while
        // ConvertVideoTask was still building the arguments.
        if (conversionCancelled) {
            if (ffmpegSession != null) {
                ffmpegSession.cancel();
            }
            if (creationDialog.isShowing())
                creationDialog.dismiss();
        } else {
            // The call returns at once. The session is kept so the cancel button can stop it;
            // completion goes to ConvertConversionCallback, log lines are ignored, and each
            // statistics sample updates the arc.
            ffmpegSession = FFmpegKit.executeWithArgumentsAsync(arguments, new ConvertConversionCallback(this), ConvertVideoFormatesActivity::onFfmpegLog, ConvertVideoFormatesActivity.this::onStatisticsUpdate);
        }

    }

    /**
     * Builds the dialog but does not show it. The change button shows it later, and onPrepared
     * reads its isShowing() to skip the preview setup.
     */
    private void showCreationDialog() {

        creationDialog = new Dialog(this);
        creationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps cannot close it, so closing is left to the cancel button
        // and the completion path.
        creationDialog.setCancelable(false);
        if (creationDialog.getWindow() != null) {
            creationDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            creationDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            creationDialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
        }
        creationDialog.setCanceledOnTouchOutside(false);
        creationDialog.setContentView(R.layout.creation_dialog_layout);

        // The root layout is sized to the full display in pixels, e.g. 1080 x 2340, so the dialog
        // covers the screen.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        RelativeLayout relativeLayout = creationDialog.findViewById(R.id.creationDialogParentLayout);
        relativeLayout.setLayoutParams(params);

        nativeAdParent = creationDialog.findViewById(R.id.nativeParent);
        adPlaceholder = creationDialog.findViewById(R.id.popup_adplaceholder);
        // A native ad preloaded by the application is used when available. Otherwise one is
        // requested if the network is up, and with no network the ad area is hidden.
        nativeAdHolder = VideoEditorApplication.getInstance().getAdsManager().getNativeAdHolder();
        if (nativeAdHolder != null) {
            nativeAd = nativeAdHolder.getNativeAd();
        }

        if (nativeAd != null) {
            if (adPlaceholder.getVisibility() == View.GONE) {
                adPlaceholder.setVisibility(View.VISIBLE);
            }
            adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
            nativeAdView = adLayout.findViewById(R.id.ad);
            showNativeAd(adLayout, adPlaceholder);

        } else {
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                // onNativeAdLoaded receives the ad later and shows it, or destroys it if the
                // screen is already going away.
                VideoEditorApplication.getInstance().getAdsManager().loadNativeAd(getString(R.string.native_id), ConvertVideoFormatesActivity.this::onNativeAdLoaded);
            } else {
                nativeAdParent.setVisibility(View.GONE);
            }
        }

        progressArc = creationDialog.findViewById(R.id.arcProgress);
        ImageButton cancelCreationOfVideo_imgb = creationDialog.findViewById(R.id.cancelCreationOfVideo_imgb);
        cancelCreationOfVideo_imgb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set first, so a startFfmpegConversion call that has not run yet cancels instead
                // of starting.
                conversionCancelled = true;
                // Before ConvertVideoTask has got that far there is no session or output path yet.
                if (ffmpegSession != null) {
                    ffmpegSession.cancel();
                }
                progressArc.setProgress(0);
                if (creationDialog != null) {
                    if (creationDialog.isShowing()) {
                        creationDialog.dismiss();
                    }
                }
                if (outputPath != null) {
                    File file = new File(outputPath);
                    if (file.exists()) {
                        // Removes the partial output, so a cancelled conversion leaves no file in
                        // the app folder.
                        file.delete();
                    }
                }
                if (videoView != null) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    }
                }

            }
        });
    }

    private void onStatisticsUpdate(Statistics statistics) {
        // The arc is a view, so each sample is posted to the UI thread rather than applied on the
        // calling thread.
        runOnUiThread(new ConvertProgressUpdateRunnable(this, statistics));
    }

    private static void onFfmpegLog(Log log) {
    }

    private void onNativeAdLoaded(NativeAd ad) {
        try {
            // An ad that arrives after the screen is destroyed, finishing or being recreated is
            // destroyed at once instead of shown.
            if (isDestroyed() ||
                    isFinishing() ||
                    isChangingConfigurations()) {
                ad.destroy();
                return;
            }
            // Stored as the fallback so that showNativeAd uses it while nativeAd is null and
            // onDestroy destroys it.
            fallbackNativeAd = ad;
            adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
            nativeAdView = adLayout.findViewById(R.id.ad);
            showNativeAd(adLayout, adPlaceholder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the selection immediately, with no animation; onCreate uses it for the preselected
     * format. The selected label shifts 40 dp (120 px at 480 dpi), and every other icon and label
     * is reset.
     */
    private void highlightFormatIcon(ImageView formatIcon) {
        for (int i = 0; i < formatIcons.length; i++) {
            if (formatIcon == formatIcons[i]) {
                formatIcons[i].setImageResource(R.drawable.selected_video_formate_icon);
                // This cast requires each label's layout params to be RelativeLayout params.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) formatLabels[i].getLayoutParams();
                params.leftMargin = (int) dpToPx(40, this);
                formatLabels[i].setLayoutParams(params);
            } else {
                formatIcons[i].setImageResource(R.drawable.ic_unselect);
                // Fresh params drop any rules and margins the label had, leaving it full size with
                // no offset.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 0, 0, 0);
                formatLabels[i].setLayoutParams(params);
            }
        }
    }

    /**
     * Gives the same end state as highlightFormatIcon, but the selected label slides to its 40 dp
     * offset over 500 ms; the format buttons use this version.
     */
    private void animateFormatSelection(ImageView formatIcon) {
        for (int i = 0; i < formatIcons.length; i++) {
            if (formatIcon == formatIcons[i]) {
                final int index = i;
                formatIcons[i].setImageResource(R.drawable.selected_video_formate_icon);
                Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) formatLabels[index].getLayoutParams();
                        // interpolatedTime runs from 0 to 1, so at 480 dpi the margin grows from 0
                        // to 120 px and is 60 px half way.
                        params.leftMargin = (int) (interpolatedTime * dpToPx(40, ConvertVideoFormatesActivity.this));
                        formatLabels[index].setLayoutParams(params);
                    }
                };
                animation.setDuration(500);
                formatLabels[i].startAnimation(animation);
            } else {
                formatIcons[i].setImageResource(R.drawable.ic_unselect);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, 0, 0, 0);
                formatLabels[i].setLayoutParams(params);
            }
        }
    }

    /**
     * Refreshes the seek bar and time labels, and reschedules itself every 500 ms with what = 11.
     * removeMessages(11) is what stops the loop; onDestroy clears it for good.
     */
    private class ProgressHandler extends Handler {
        /**
         * Current position in whole seconds, matching the seek bar's units.
         */
        int currentSecond;

        private ProgressHandler() {
        }

        public void handleMessage(Message msg) {
            sendEmptyMessageDelayed(11, 500L);
            this.currentSecond = videoView.getCurrentPosition() / 1000;
            seekBar.setProgress(this.currentSecond);

            int totalDuration = videoView.getDuration();
            int currentTime = videoView.getCurrentPosition();
            // Splits into minutes and leftover seconds: 125000 ms is 2 minutes and 125 - 120 = 5
            // seconds, shown as "02:05". A value of 100 minutes or more prints three digits.
            String durationString = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(totalDuration), TimeUnit.MILLISECONDS.toSeconds(totalDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalDuration)));
            String currentTimeString = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(currentTime), TimeUnit.MILLISECONDS.toSeconds(currentTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentTime)));
            currentTimeText.setText(currentTimeString);
            totalDurationText.setText(durationString);
        }
    }

    /**
     * Fits the video inside the parent's current size while keeping its aspect ratio, then shrinks
     * the parent to the same size.
     */
    private void resizeVideoView(MediaPlayer mp) {
        float videoRatio = (float) mp.getVideoWidth() / (float) mp.getVideoHeight();
        int parentWidth = videoParentLayout.getWidth();
        int parentHeight = videoParentLayout.getHeight();
        float parentRatio = (float) parentWidth / (float) parentHeight;
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        // A video wider than the parent fills the width: 1920 x 1080 (ratio 1.78) in 1080 x 1500
        // (ratio 0.72) becomes 1080 x 607. A narrower video fills the height instead.
        if (videoRatio > parentRatio) {
            params.width = parentWidth;
            params.height = (int) ((float) parentWidth / videoRatio);
        } else {
            params.width = (int) ((float) parentHeight * videoRatio);
            params.height = parentHeight;
        }
        videoView.setLayoutParams(params);

        FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(params.width, params.height);
        videoParentLayout.setLayoutParams(parentParams);
    }

    /**
     * Uses nativeAd when present and fallbackNativeAd otherwise, then replaces whatever the
     * placeholder held with the inflated layout. Any exception is logged and not rethrown.
     */
    private void showNativeAd(View inflatedAd, FrameLayout popupAdPlaceholder) {
        try {
            if (nativeAd != null) {
                VideoEditorApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, nativeAdView);
            } else {
                VideoEditorApplication.getInstance().getAdsManager().populateNativeAdView(fallbackNativeAd, nativeAdView);
            }
            popupAdPlaceholder.removeAllViews();
            popupAdPlaceholder.addView(inflatedAd);
            popupAdPlaceholder.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called in onCreate before formatIcons and formatLabels are filled, because those arrays hold
     * the views looked up here.
     */
    private void showFormatDialog() {
        formatDialog = new BottomSheetDialog(this);
        formatDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (formatDialog.getWindow() != null) {
            formatDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        formatDialog.setContentView(R.layout.video_formate_selection_dialog_layout);

        mp4Button = formatDialog.findViewById(R.id.mp4_btn);
        aviButton = formatDialog.findViewById(R.id.avi_btn);
        flvButton = formatDialog.findViewById(R.id.flv_btn);
        mkvButton = formatDialog.findViewById(R.id.mkv_btn);
        movButton = formatDialog.findViewById(R.id.mov_btn);
        threeGpButton = formatDialog.findViewById(R.id.threegp_btn);

        mp4Label = formatDialog.findViewById(R.id.tv_mp4);
        aviLabel = formatDialog.findViewById(R.id.tv_avi);
        flvLabel = formatDialog.findViewById(R.id.tv_flv);
        mkvLabel = formatDialog.findViewById(R.id.tv_mkv);
        movLabel = formatDialog.findViewById(R.id.tv_mov);
        threeGpLabel = formatDialog.findViewById(R.id.tv_3gp);

        Button changeFormatButton = formatDialog.findViewById(R.id.changeFormate);
        final Animation bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);

        changeFormatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(bounceAnimation);
                bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Only a format different from the input shows the dialog and starts
                        // ConvertVideoTask; equal extensions, e.g. ".mp4" to ".mp4", get a toast
                        // and no conversion.
                        if (!inputExtension.equals(outputExtension)) {
                            if (creationDialog != null) {
                                if (!creationDialog.isShowing()) {
                                    creationDialog.show();
                                }
                            }
                            // Cleared here, so a cancel from an earlier run does not stop this
                            // one and a cancel tapped while the task runs is kept.
                            conversionCancelled = false;
                            new ConvertVideoTask().execute();
                        } else {
                            Toast.makeText(ConvertVideoFormatesActivity.this, "Selected video has same formate", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        });
    }

    public float dpToPx(float dp, Context context) {
        // Scales by densityDpi over the 160 dpi baseline, so 40 dp at 320 dpi is 80 px.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);

    }

    protected void slideInTransition() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    protected void slideOutTransition() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit slide is applied after super.onBackPressed(), which starts finishing the
        // activity.
        slideOutTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        slideInTransition();
        setContentView(R.layout.activity_convert_video_formates);
        try {
            formatCardView = findViewById(R.id.formateCardview);
            // Hidden until the preview is ready; onPrepared and onInfo make it visible.
            formatCardView.setVisibility(View.INVISIBLE);

            videoView = findViewById(R.id.videoview_convertvideo);
            playPauseButton = findViewById(R.id.video_pause_play_imgbutton_convertvideo);
            seekBar = findViewById(R.id.videoview_seekbar_convertvideo);
            progressHandler = new ProgressHandler();
            // Must run before the arrays below are built, because they take the icons and labels
            // this call finds in the sheet; built earlier, the arrays would hold nulls.
            showFormatDialog();
            videoParentLayout = findViewById(R.id.videoview_convertvideo_parentLayout);

            totalDurationText = findViewById(R.id.video_total_duration_tv_convertvideo);
            currentTimeText = findViewById(R.id.video_currently_playing_time_tv_convertvideo);
            extensionText = findViewById(R.id.videoExtension_tv);
            selectFormatButton = findViewById(R.id.selectFormate);

            formatIcons = new ImageView[]{mp4Button, aviButton, flvButton, mkvButton, movButton, threeGpButton};
            formatLabels = new TextView[]{mp4Label, aviLabel, flvLabel, mkvLabel, movLabel, threeGpLabel};

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                videoPath = bundle.getString("selectedVideoPath");
            }

            if (videoPath == null) {
                // finish() does not return from onCreate. With a null path, the lastIndexOf call
                // below throws, and the catch at the end of onCreate logs it and skips the rest of
                // the setup.
                finish();
            }

            // Extension includes the dot, e.g. ".mp4", and is empty for a name without one. It is
            // compared with the literal cases below and with ".ts" when building the FFmpeg
            // arguments.
            inputExtension = videoPath.lastIndexOf(".") < 0 ? "" : videoPath.substring(videoPath.lastIndexOf("."));
            extensionText.setText("" + inputExtension);

            // Preselects the input's own format. Any other extension (e.g. ".ts") preselects mp4,
            // so the change button always has a format to convert to.
            switch (inputExtension) {
                case ".mp4":
                    outputExtension = ".mp4";
                    highlightFormatIcon(mp4Button);
                    break;

                case ".avi":
                    outputExtension = ".avi";
                    highlightFormatIcon(aviButton);
                    break;

                case ".mov":
                    outputExtension = ".mov";
                    highlightFormatIcon(movButton);
                    break;

                case ".flv":
                    outputExtension = ".flv";
                    highlightFormatIcon(flvButton);
                    break;
                case ".3gp":
                    outputExtension = ".3gp";
                    highlightFormatIcon(threeGpButton);
                    break;
                case ".mkv":
                    outputExtension = ".mkv";
                    highlightFormatIcon(mkvButton);
                    break;
                default:
                    outputExtension = ".mp4";
                    highlightFormatIcon(mp4Button);
                    break;
            }
            try {
                // Playback itself starts in onPrepared; the pause icon is set here ahead of it.
                videoView.setVideoPath(videoPath);
                videoView.requestFocus();
                playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Must exist before onPrepared runs, because that listener reads
            // creationDialog.isShowing().
            showCreationDialog();

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    // A zero duration from both the player and the view means there is nothing
                    // playable, so the screen closes with a toast.
                    if (mp.getDuration() == 0 && videoView.getDuration() == 0) {
                        Toast.makeText(ConvertVideoFormatesActivity.this, "This video can't process...", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // While the progress dialog is up, preparation skips resizing and
                        // playback.
                        if (!creationDialog.isShowing()) {
                            resizeVideoView(mp);
                            // Seek bar units are whole seconds, so a 95400 ms video gives a max of
                            // 95.
                            seekBar.setMax(videoView.getDuration() / 1000);
                            // The video starts now and is paused 200 ms later, and the format card
                            // becomes visible at that point.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    formatCardView.setVisibility(View.VISIBLE);
                                    videoView.pause();
                                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                                }
                            }, 200);
                            videoView.start();
                            playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                            // Starts the refresh loop; the delayed pause does not stop it.
                            progressHandler.sendEmptyMessage(11);
                        }
                    }
                }
            });
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Either condition turns the preview into a square three quarters of the
                    // screen width (810 px on a 1080 px screen), then shows a toast and finishes.
                    // Returning false marks the event as not handled.
                    if (extra < 0 || what == 10951) {
                        int screenWidth = getResources().getDisplayMetrics().widthPixels;
                        int size = screenWidth * 3 / 4;

                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
                        videoParentLayout.setLayoutParams(params);

                        RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(size, size);
                        videoView.setLayoutParams(videoViewParams);
                        formatCardView.setVisibility(View.VISIBLE);
                        videoView.pause();
                        playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        Toast.makeText(ConvertVideoFormatesActivity.this, "We can't process with this video.", Toast.LENGTH_SHORT).show();
                        finish();
                        return false;
                    }
                    return false;
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // This error code is retried once through a URI built from the same path. Any
                    // other error, or this one again, closes the screen after 500 ms.
                    if (extra == -1021 && !errorRetried) {
                        errorRetried = true;
                        Uri uri = Uri.parse(videoPath);
                        videoView.setVideoURI(uri);
                        videoView.requestFocus();
                        videoView.start();
                        return true;
                    }
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            slideOutTransition();
                            Toast.makeText(ConvertVideoFormatesActivity.this, "This video can't play.", Toast.LENGTH_SHORT).show();
                            finish();

                        }
                    }, 500);
                    // Returning true stops VideoView from showing its own error dialog.
                    return true;
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    // The end of playback stops the refresh loop, so the labels keep the final
                    // position.
                    progressHandler.removeMessages(11);
                }
            });

            final Animation bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
            selectFormatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(bounceAnimation);

                    // The listener is attached after startAnimation but is in place when the
                    // animation begins on the next draw. Each click replaces the listener on the
                    // shared Animation.
                    bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Pausing at the start of the bounce stops playback behind the sheet.
                            if (videoView.isPlaying()) {
                                videoView.pause();
                                playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                if (formatDialog != null) {
                                    if (!formatDialog.isShowing()) {
                                        formatDialog.show();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
            });
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pausing also stops the refresh loop and resuming restarts it, so the labels
                    // change only during playback.
                    if (videoView.isPlaying()) {
                        playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        videoView.pause();
                        playPauseButton.setContentDescription("play");
                        progressHandler.removeMessages(11);

                    } else {
                        videoView.start();
                        playPauseButton.setContentDescription("pause");
                        playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                        progressHandler.sendEmptyMessage(11);
                    }
                }
            });

            // The six format buttons only record and animate the choice; the change button in the
            // sheet acts on outputExtension.
            mp4Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateFormatSelection(mp4Button);
                    outputExtension = ".mp4";
                }
            });
            aviButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateFormatSelection(aviButton);
                    outputExtension = ".avi";
                }
            });
            flvButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateFormatSelection(flvButton);
                    outputExtension = ".flv";

                }
            });
            mkvButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateFormatSelection(mkvButton);
                    outputExtension = ".mkv";
                }
            });
            movButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateFormatSelection(movButton);
                    outputExtension = ".mov";
                }
            });
            threeGpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateFormatSelection(threeGpButton);
                    outputExtension = ".3gp";
                }
            });
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seek, int progress, boolean isuser) {
                    // Only user drags seek; the handler's own setProgress calls arrive with isuser
                    // false. For example, progress 42 seeks to 42000 ms.
                    if (isuser) {
                        videoView.seekTo(progress * 1000);
                    }

                }

                public void onStartTrackingTouch(SeekBar seek) {
                }

                public void onStopTrackingTouch(SeekBar seek) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a background thread only to prepare the output folder, the path and the arguments;
     * FFmpeg itself runs asynchronously from startFfmpegConversion.
     */
    private class ConvertVideoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The output first goes to a hidden app folder. ConvertConversionCallback then
            // publishes a copy to Movies.
            String directoryPath = StoragePathHelper.getStoragePath(getApplicationContext()) + "/.MyVideoEditor";
            File file = new File(directoryPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            fileNamePrefix = "convertVideo";
            // The milliseconds keep file names distinct across runs, e.g. convertVideo<millis>.mkv
            // for an mkv target.
            outputPath = directoryPath + "/" + fileNamePrefix + System.currentTimeMillis() + outputExtension;

            // Toasts need the UI thread, and doInBackground does not run on it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ConvertVideoFormatesActivity.this, "Converting video to " + outputExtension, Toast.LENGTH_SHORT).show();
                }
            });


            // Only the input extension is checked. Any input other than ".ts" has its streams
            // copied unchanged into the new container, and "-y" overwrites an existing file.
            if (!inputExtension.equals(".ts")) {

                ffmpegArgs = new String[]{"-y", "-i", videoPath, "-codec", "copy", outputPath};
            } else {
                // A ".ts" input has its video re-encoded to H.264 with libx264's ultrafast preset,
                // and other streams go to FFmpeg's default encoders for the target.
                ffmpegArgs = new String[]{"-y", "-i", videoPath, "-c:v", "libx264", "-preset", "ultrafast", outputPath};
            }
            // Called from this background thread, so it can find the cancel flag already set if
            // the user tapped cancel after the task started.
            startFfmpegConversion(ffmpegArgs);
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }


    protected void onDestroy() {
        super.onDestroy();
        // Ends the 500 ms refresh loop, which would otherwise keep the screen alive.
        progressHandler.removeCallbacksAndMessages(null);
        try {
            // The holder's ad is only dropped, while the fallback loaded by this screen and the ad
            // view are destroyed.
            if (nativeAd != null) {
                nativeAd = null;
            }
            if (fallbackNativeAd != null) {
                fallbackNativeAd.destroy();
                fallbackNativeAd = null;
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

    protected void onPause() {
        super.onPause();
        // Saves the seek bar position in seconds and pauses; onResume seeks back to it.
        savedProgress = seekBar.getProgress();
        videoView.pause();
        playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
    }

    protected void onResume() {
        super.onResume();
        seekBar.setProgress(savedProgress);
        // Converts seconds back to milliseconds, so 42 seeks to 42000. onResume itself does not
        // restart playback.
        videoView.seekTo(savedProgress * 1000);
    }
}
