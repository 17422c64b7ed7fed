/*
 * Previews a chosen video, lets the user pick horizontal or vertical mirroring in a bottom sheet,
 * and re-encodes the video with FFmpeg into a hidden app folder. Tapping Done shows the progress
 * dialog built in onCreate, clears the cancel flag and starts FlipVideoTask. That task fixes
 * outputPath and fileName and calls executeFfmpeg, after which FFmpegKit reports statistics
 * through FlipProgressUpdater and completion through FlipSessionCallback. The package-private
 * fields progressDialog, arcProgress, videoView, outputPath, fileName, savedUri, media and
 * processingDone are the state those helper classes read and write. A TimeDisplayHandler loop
 * keeps the seek bar and both clocks in step with playback.
 */
package com.velradex.video.editor.maker.all.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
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
import com.velradex.video.editor.maker.all.media.Media;
import utils.NetworkUtils;
import ads.NativeAdHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

public class FlipVideoActivity extends AppCompatActivity {
    /**
     * Read by ResultWaiter after a successful save: true closes the screen, while false goes on to
     * open the saved video.
     */
    boolean processingDone = false;

    /**
     * nativeAd comes from the shared holder. pendingNativeAd is one this screen loaded itself, and
     * onDestroy destroys it.
     */
    private NativeAd nativeAd, pendingNativeAd;
    private NativeAdView nativeAdView;
    private View adView;
    private LinearLayout nativeAdParent;
    private FrameLayout adPlaceholder;
    private NativeAdHolder nativeAdHolder;
    /**
     * Set by the cancel button and cleared by Done. executeFfmpeg checks it, so a cancel tapped
     * before the session exists stops FFmpeg from being started.
     */
    private boolean cancelled;
    /**
     * Built once in onCreate and reused for every run; the session callbacks dismiss it from the
     * UI thread.
     */
    Dialog progressDialog;
    ArcProgress arcProgress;
    private FFmpegSession ffmpegSession;
    private String[] ffmpegArgs;
    VideoView videoView;
    private RelativeLayout videoParentLayout;
    private String videoPath;
    /**
     * Full path of the FFmpeg output, set in FlipVideoTask. FlipSessionCallback reads it for
     * saving and the cancel button reads it to delete the partial file; it is null until the first
     * run.
     */
    String outputPath;

    private TextView currentTimeText, totalDurationText;
    private SeekBar seekBar;
    private Button flipTypeButton;
    private BottomSheetDialog flipSelectionDialog;
    /**
     * Seek bar position in whole seconds, saved in onPause and restored in onResume.
     */
    private int savedPosition;
    /**
     * Limits the URI reload in onError to a single attempt.
     */
    private boolean errorRetried;
    private ImageButton playPauseButton;
    private TimeDisplayHandler displayHandler;
    /**
     * Picks the hflip or vflip filter. It starts as horizontal and keeps the last choice across
     * openings of the sheet.
     */
    private boolean isHorizontalFlip = true;
    private CardView cardView;
    /**
     * Base name for the output, set in FlipVideoTask. FlipSessionCallback adds a timestamp and
     * .mp4 to it for the Media name.
     */
    String fileName;
    Uri savedUri;
    Media media;

    protected void applyEnterTransition() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }


    // For exit transition
    protected void applyExitTransition() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        applyExitTransition();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyEnterTransition();
        setContentView(R.layout.activity_horizontal_flip_video);
        cardView = findViewById(R.id.flipCardview);
        // Kept hidden until the first frame has been shown, or until onInfo closes the screen.
        cardView.setVisibility(View.INVISIBLE);
        videoView = findViewById(R.id.videoview_FlipVideo);
        playPauseButton = findViewById(R.id.video_pause_play_imgbutton_FlipVideo);
        seekBar = findViewById(R.id.videoview_seekbar_FlipVideo);
        displayHandler = new TimeDisplayHandler();
        flipTypeButton = findViewById(R.id.fliptypeBtn);
        videoParentLayout = findViewById(R.id.videoview_FlipVideo_parentLayout);
        currentTimeText = findViewById(R.id.video_currently_playing_time_tv_FlipVideo);
        totalDurationText = findViewById(R.id.video_total_duration_tv_FlipVideo);
        // The launching intent must carry extras with selectedVideoPath. That path is both the
        // preview source and the FFmpeg input.
        videoPath = getIntent().getExtras().getString("selectedVideoPath");

        try {
            videoView.setVideoPath(videoPath);
            videoView.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only builds the dialog and fills its ad here; the Done button is what first shows it.
        showProgressDialog();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A zero duration from both the player and the view closes the screen, because the
                // seek bar range and the progress percentage are both derived from the duration.
                if (mp.getDuration() == 0 && videoView.getDuration() == 0) {
                    Toast.makeText(FlipVideoActivity.this, "This video can't process...", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    resizeVideoView(mp);
                    // The seek bar works in whole seconds: a 95,400 ms video gives a maximum of
                    // 95.
                    seekBar.setMax(videoView.getDuration() / 1000);
                    // Playback starts right away so a frame is drawn; this pauses it 200 ms later
                    // and reveals the card. The pause does not remove message 23, so the clock
                    // loop keeps running.
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cardView.setVisibility(View.VISIBLE);
                            videoView.pause();
                            playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        }
                    }, 200);
                    videoView.start();
                    playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    displayHandler.sendEmptyMessage(23);
                }
            }
        });

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // A negative extra, or this what code, is treated as a video this screen cannot
                // handle.
                if (extra < 0 || what == 10951) {
                    // The frame becomes a square three quarters of the screen width before the
                    // screen closes, e.g. 810 x 810 on a 1080 px wide display.
                    int w = getResources().getDisplayMetrics().widthPixels * 3 / 4;
                    int h = w;
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
                    videoParentLayout.setLayoutParams(layoutParams);
                    RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(w, h);
                    videoView.setLayoutParams(vlp);
                    cardView.setVisibility(View.VISIBLE);
                    videoView.pause();
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    Toast.makeText(FlipVideoActivity.this, "We can't process with this video.", Toast.LENGTH_SHORT).show();
                    finish();
                }
                // Returning false leaves the info event unhandled.
                return false;
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // For this extra code the same path is reloaded as a URI and playback restarted
                // once, instead of giving up.
                if (extra == -1021 && !errorRetried) {
                    errorRetried = true;

                    Uri uri = Uri.parse(videoPath);
                    videoView.setVideoURI(uri);
                    videoView.requestFocus();
                    videoView.start();

                    return true;
                }
                // Any other error, or this one again, closes the screen after 500 ms with a toast.
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyExitTransition();
                        Toast.makeText(FlipVideoActivity.this, "This video can't play.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }, 500);

                // Returning true marks the error as handled, so the player does not go on to call
                // the completion listener.
                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                // Stops the clock loop; tapping play restarts it.
                displayHandler.removeMessages(23);
            }
        });


        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each toggle also sends or removes message 23, pairing the clock loop with
                // playback. The content description names the action the next tap will perform.
                if (videoView.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    videoView.pause();
                    displayHandler.removeMessages(23);
                    playPauseButton.setContentDescription("play");

                } else {
                    videoView.start();
                    playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    displayHandler.sendEmptyMessage(23);
                    playPauseButton.setContentDescription("pause");
                }
            }
        });

        final Animation buttonBounce = AnimationUtils.loadAnimation(FlipVideoActivity.this, R.anim.btn_bounce);

        flipTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap installs a fresh listener on the shared animation, replacing the
                // previous one, so a single handler answers each bounce.
                v.startAnimation(buttonBounce);
                buttonBounce.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The preview is paused while the choice is made and is not restarted by
                        // this dialog.
                        if (videoView.isPlaying()) {
                            videoView.pause();
                            playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);

                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // A new sheet is built on each tap, so its highlight starts from the
                        // layout defaults whatever isHorizontalFlip already holds.
                        flipSelectionDialog = new BottomSheetDialog(FlipVideoActivity.this);

                        flipSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        flipSelectionDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        flipSelectionDialog.setContentView(R.layout.flip_selection_dialog_layout);
                        flipSelectionDialog.show();

                        LinearLayout horizontalButton =
                                flipSelectionDialog.findViewById(R.id.horizontalFlipSelection_btn);
                        LinearLayout verticalButton =
                                flipSelectionDialog.findViewById(R.id.verticalFlipSelection_btn);
                        TextView verticalTv =
                                flipSelectionDialog.findViewById(R.id.tv_ver);
                        TextView horizontalTv =
                                flipSelectionDialog.findViewById(R.id.tv_hor);
                        ImageView horizontalIv =
                                flipSelectionDialog.findViewById(R.id.iv_hor);
                        ImageView verticalIv =
                                flipSelectionDialog.findViewById(R.id.iv_ver);
                        Button doneBtn =
                                flipSelectionDialog.findViewById(R.id.flip_done_btn);

                        // Each button gets its own animation so their listeners do not replace one
                        // another.
                        final Animation horizontalBounce = AnimationUtils.loadAnimation(FlipVideoActivity.this, R.anim.bounce);
                        final Animation verticalBounce = AnimationUtils.loadAnimation(FlipVideoActivity.this, R.anim.bounce);
                        final Animation doneBounce = AnimationUtils.loadAnimation(FlipVideoActivity.this, R.anim.bounce);

                        horizontalButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                v.startAnimation(horizontalBounce);
                                horizontalBounce.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        horizontalButton.setBackgroundResource(R.drawable.blue_border);
                                        verticalButton.setBackgroundResource(R.drawable.grey_border);
                                        horizontalTv.setTextColor(Color.parseColor("#ffffff"));
                                        verticalTv.setTextColor(Color.parseColor("#8f8f8f"));
                                        horizontalIv.setImageResource(R.drawable.ic_hor_flip_white);
                                        verticalIv.setImageResource(R.drawable.ic_ver_flip);
                                        // Only this flag affects the encoding; the colours and
                                        // icons only mark the choice on screen.
                                        isHorizontalFlip = true;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                            }
                        });

                        verticalButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                v.startAnimation(verticalBounce);
                                verticalBounce.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        horizontalButton.setBackgroundResource(R.drawable.grey_border);
                                        verticalButton.setBackgroundResource(R.drawable.blue_border);
                                        horizontalTv.setTextColor(Color.parseColor("#8f8f8f"));
                                        verticalTv.setTextColor(Color.parseColor("#ffffff"));
                                        horizontalIv.setImageResource(R.drawable.ic_hor_flip);
                                        verticalIv.setImageResource(R.drawable.ic_ver_flip_white);
                                        isHorizontalFlip = false;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                            }
                        });

                        doneBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.startAnimation(doneBounce);
                                doneBounce.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        if (flipSelectionDialog != null && flipSelectionDialog.isShowing()) {
                                            flipSelectionDialog.dismiss();
                                        }

                                        if (progressDialog != null && !progressDialog.isShowing()) {
                                            progressDialog.show();
                                        }
                                        // Reset for each run here, not in FlipVideoTask, since the
                                        // cancel button leaves it true and a cancel tapped while the
                                        // task runs must be kept.
                                        cancelled = false;
                                        // The task only prepares the command and starts FFmpeg,
                                        // which itself runs asynchronously.
                                        new FlipVideoActivity.FlipVideoTask().execute();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                            }
                        });

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Seek bar steps are seconds, so position 12 seeks to 12,000 ms. fromUser
                    // skips the updates the clock loop makes itself.
                    videoView.seekTo(progress * 1000);
                }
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
        // Ends the refresh loop, which would otherwise keep re-posting and hold this screen.
        displayHandler.removeCallbacksAndMessages(null);
        try {
            // The holder's ad is only dropped here, while the ad this screen loaded and its view
            // are destroyed.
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

            if (nativeAdHolder != null) {
                nativeAdHolder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stored in seconds, the seek bar's unit.
        savedPosition = seekBar.getProgress();
        videoView.pause();
        playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        seekBar.setProgress(savedPosition);
        // Converted back to milliseconds. On the first resume savedPosition is 0, so this seeks to
        // the start.
        videoView.seekTo(savedPosition * 1000);
    }

    /**
     * Loop driven by message 23. Each run re-posts itself after 500 ms, then writes the current
     * second to the seek bar and both clocks as mm:ss. Removing message 23 stops it; onDestroy
     * clears it for good.
     */
    private class TimeDisplayHandler extends Handler {

        int sec;

        @Override
        public void handleMessage(Message msg) {
            // Re-posted before the update so the next tick is queued 500 ms ahead until message 23
            // is removed.
            sendEmptyMessageDelayed(23, 500);
            sec = (videoView.getCurrentPosition() / 1000);
            seekBar.setProgress(sec);

            int duration = videoView.getDuration();
            int currentPosition = videoView.getCurrentPosition();
            // Minutes plus the seconds left over: 125,000 ms gives 2 minutes and 125 - 120 = 5
            // seconds, shown as 02:05. Minutes are not folded into hours.
            String durationString = String.format(
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(duration),
                    TimeUnit.MILLISECONDS.toSeconds(duration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
            String currentTimeString = String.format(
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(currentPosition),
                    TimeUnit.MILLISECONDS.toSeconds(currentPosition) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition)));

            currentTimeText.setText("" + currentTimeString);
            totalDurationText.setText("" + durationString);
        }
    }


    /**
     * Fits the view inside its parent while keeping the video's aspect ratio. Both ratios are width
     * over height.
     * Example: a 1920 x 1080 video (1.78) in a 1000 x 800 parent (1.25) is the wider of the two,
     * so it becomes 1000 x 562.
     */
    private void resizeVideoView(MediaPlayer mp) {
        float videoProportion = (float) mp.getVideoWidth() / (float) mp.getVideoHeight();

        int parentWidth = videoParentLayout.getWidth();
        int parentHeight = videoParentLayout.getHeight();

        float parentProportion = (float) parentWidth / (float) parentHeight;

        ViewGroup.LayoutParams lp = videoView.getLayoutParams();

        if (videoProportion > parentProportion) {
            lp.width = parentWidth;
            lp.height = (int) ((float) parentWidth / videoProportion);
        } else {
            // A taller video fills the parent's height, e.g. 1080 x 1920 (0.5625) in a 1000 x 800
            // parent gives 450 x 800.
            lp.width = (int) (videoProportion * (float) parentHeight);
            lp.height = parentHeight;
        }
        videoView.setLayoutParams(lp);

        // The parent is shrunk to the same size so it wraps the video exactly.
        FrameLayout.LayoutParams videoParentLayoutParam =
                new FrameLayout.LayoutParams(lp.width, lp.height);

        videoParentLayout.setLayoutParams(videoParentLayoutParam);
    }

    private class FlipVideoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Output goes to a hidden .MyVideoEditor folder under the app's storage path;
            // FlipSessionCallback later publishes it to Movies.
            String path = StoragePathHelper.getStoragePath(getApplicationContext()) + "/.MyVideoEditor";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            fileName = "myHFlipVideo";
            // The millisecond timestamp makes each run's path unique. The base name is the same
            // for both flip directions.
            outputPath = path + "/" + fileName + System.currentTimeMillis() + ".mp4";
            try {
                new RandomAccessFile(new File(outputPath), "r");
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.flush();
                fileOutputStream.close();
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isHorizontalFlip) {
                // Re-encodes with the mirror filter as mpeg4 at 15 fps and 2097k video bitrate,
                // with stereo 22050 Hz audio at 48000 bit/s; -y overwrites an existing file. The
                // two arrays differ only in hflip versus vflip.
                ffmpegArgs = new String[]{"-y", "-i", videoPath, "-vf", "hflip",
                        "-ab", "48000", "-ac", "2", "-ar", "22050", "-r", "15", "-b", "2097k", "-vcodec",
                        "mpeg4", "-preset", "ultrafast", outputPath};
            } else {
                ffmpegArgs = new String[]{"-y", "-i", videoPath, "-vf", "vflip",
                        "-ab", "48000", "-ac", "2", "-ar", "22050", "-r", "15", "-b", "2097k", "-vcodec",
                        "mpeg4", "-preset", "ultrafast", outputPath};
            }

            // executeFfmpeg returns once the session is queued, so the task ends at once and
            // onPostExecute has nothing to do. The outcome arrives later in FlipSessionCallback.
            executeFfmpeg(ffmpegArgs);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }

    /**
     * With cancelled set, this calls cancel() on the stored session, if any, and closes the dialog
     * instead of starting a new run. Otherwise it passes the command to
     * FFmpegKit.executeWithArgumentsAsync with FlipSessionCallback for completion, discardLog for
     * log lines and updateProgress for statistics, and keeps the returned FFmpegSession.
     */
    private void executeFfmpeg(String[] ffmpegCommand) {
        if (cancelled) {
            if (this.ffmpegSession != null) {
                this.ffmpegSession.cancel();
            }
            // progressDialog was built in onCreate, before Done could start a run.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else {
            // FFmpegKit calls these three callbacks off the UI thread, which is why completion and
            // progress work is posted with runOnUiThread.
            ffmpegSession = FFmpegKit.executeWithArgumentsAsync( ffmpegCommand, new FlipSessionCallback(this), (log) -> FlipVideoActivity.discardLog(log), (statistics) -> {

                this.updateProgress(statistics);

            });
        }
    }

    // FFmpeg log output is ignored
    private static void discardLog(Log log) {
    }

    private void showProgressDialog() {
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With back and outside touches disabled, the user closes the dialog through its cancel
        // button.
        progressDialog.setCancelable(false);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            progressDialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setContentView(R.layout.creation_dialog_layout);

        // Sized to the full display so the dialog layout covers the screen.
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        RelativeLayout dialogParentLayout = progressDialog.findViewById(R.id.creationDialogParentLayout);
        dialogParentLayout.setLayoutParams(layoutParams);

        arcProgress = progressDialog.findViewById(R.id.arcProgress);
        final ImageButton cancelButton = progressDialog.findViewById(R.id.cancelCreationOfVideo_imgb);
        nativeAdParent = progressDialog.findViewById(R.id.nativeParent);

        adPlaceholder = progressDialog.findViewById(R.id.popup_adplaceholder);
        // An ad preloaded in the shared holder is shown at once. Otherwise one is requested when a
        // network is available, and without a network the ad area is hidden.
        nativeAdHolder = VideoEditorApplication.getInstance().getAdsManager().getNativeAdHolder();

        if (nativeAdHolder != null) {
            nativeAd = nativeAdHolder.getNativeAd();
        }

        if (nativeAd != null) {
            if (adPlaceholder.getVisibility() == View.GONE) {
                adPlaceholder.setVisibility(View.VISIBLE);
            }

            adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
            nativeAdView = adView.findViewById(R.id.ad);
            showNativeAd(adView, adPlaceholder);
        } else {
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                // The load finishes asynchronously, so onNativeAdLoaded checks whether the screen
                // is still alive.
                VideoEditorApplication.getInstance().getAdsManager().loadNativeAd(getString(R.string.native_id), ad -> {
                    onNativeAdLoaded(ad);

                });
            } else {
                nativeAdParent.setVisibility(View.GONE);
            }
        }


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays true until the next Done, so a task still on its way to executeFfmpeg will
                // not start FFmpeg.
                cancelled = true;
                // Before FlipVideoTask has got that far there is no session or output path yet.
                if (ffmpegSession != null) {
                    ffmpegSession.cancel();
                }
                // Reset so the next run's arc starts from zero.
                arcProgress.setProgress(0.0F);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The partial output is deleted. The cancelled session's callback then only
                // dismisses the dialog again.
                if (outputPath != null) {
                    File file = new File(outputPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }

                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                }


            }
        });

    }


    private void updateProgress(Statistics statistics) {
        // Each statistics update posts a new FlipProgressUpdater, which reads the arc and the
        // video view on the UI thread.
        runOnUiThread(new FlipProgressUpdater(this, statistics));

    }

    // Populate the native ad view and show it to the user
    private void showNativeAd(View adView, FrameLayout nativeAdWrapper) {

        try {
            // The holder's ad takes precedence; pendingNativeAd is used when the holder had none.
            if (nativeAd != null) {
                VideoEditorApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, nativeAdView);
            } else {
                VideoEditorApplication.getInstance().getAdsManager().populateNativeAdView(pendingNativeAd, nativeAdView);
            }

            // Any earlier ad view is removed, so the placeholder holds one ad at a time.
            nativeAdWrapper.removeAllViews();
            nativeAdWrapper.addView(adView);
            nativeAdWrapper.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Native ad on loaded
    private void onNativeAdLoaded(NativeAd ad) {
        try {
            // A result that arrives while the screen is closing is destroyed at once instead of
            // being attached.
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                ad.destroy();
                return;
            }

            // Kept in pendingNativeAd so onDestroy can destroy it.
            pendingNativeAd = ad;
            adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
            nativeAdView = adView.findViewById(R.id.ad);
            showNativeAd(adView, adPlaceholder);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
