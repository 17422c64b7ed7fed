/*
 * Lets the user preview a video given by path, pick one of four scale levels and re-encode it with
 * FFmpegKit at a smaller size and bitrate, with a full-screen progress dialog during the encode.
 * onCreate reads the source dimensions and wires the player, seek bar and level buttons. Each
 * level button writes targetWidth, targetHeight, targetSize and compressLevel, which CompressTask
 * later reads on a background thread to build outputPath and the ffmpeg arguments. executeFfmpeg
 * starts an asynchronous session: its statistics feed ProgressUpdateRunnable and its completion
 * goes to ExecutionCallback. The dialog's cancel button, the cancelled flag and ffmpegSession
 * together stop a run.
 */
package com.velradex.video.editor.maker.all.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.cardview.widget.CardView;

import utils.NetworkUtils;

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

import ads.NativeAdHolder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class CompressVideoActivity extends AppCompatActivity {

    /**
     * Container that fitVideoToContainer shrinks to the video's shape and the info listener
     * squares.
     */
    private RelativeLayout videoParentLayout;
    /**
     * Full-screen dialog built once by setupProgressDialog. It is shown when an encode starts and
     * dismissed by the cancel button, executeFfmpeg, ExecutionCallback and the runnables that
     * follow it.
     */
    Dialog progressDialog;
    /**
     * Package-visible because ProgressUpdateRunnable divides by its duration to turn encoded time
     * into a percent.
     */
    VideoView videoView;
    private ImageButton playPauseButton;
    private TextView currentTimeText, totalDurationText;
    private AppCompatSeekBar seekBar;
    /**
     * Refreshes the seek bar and time labels every 500 ms for as long as message 11 keeps being
     * re-posted. Removing message 11 ends the loop.
     */
    private PlaybackTimerHandler playbackHandler;
    /**
     * Seek bar position in whole seconds, saved in onPause and restored in onResume.
     */
    private int savedProgress;
    /**
     * Bottom sheet holding the four level buttons, their labels and the compress button.
     */
    private BottomSheetDialog compressSelectSheet;

    private ImageButton compress20Button;
    private ImageButton compress35Button;
    private ImageButton compress50Button;
    private ImageButton compress65Button;

    private TextView compress20Label;

    private TextView compress35Label;
    private TextView compress50Label;
    private TextView compress65Label;

    private Button compressButton;

    private Button selectLevelButton;

    /**
     * Index-aligned with levelLabels: indexes 0 to 3 are the 20, 35, 50 and 65 levels, and
     * highlightLevelButton relies on that pairing.
     */
    private ImageButton[] levelButtons;
    private TextView[] levelLabels;

    /**
     * Read by CompressDelayedFinishRunnable. False sends the flow on to saving and the result
     * screen; true only dismisses the dialog and finishes.
     */
    boolean processingDone = false;

    /**
     * Set by ExecutionCallback after the output is copied or inserted into the movies collection.
     * savedMedia wraps it and is what VideoSaveActivity receives.
     */
    Uri savedUri;
    Media savedMedia;
    /**
     * Source path from the "selectedVideoPath" extra, used for preview, for metadata and as
     * ffmpeg's -i input.
     */
    private String videoPath;
    /**
     * Absolute path of the ffmpeg output in the hidden working directory, set by CompressTask just
     * before each run.
     */
    String outputPath;
    /**
     * Source dimensions in stored order. The level handlers only use them through max and min, so
     * which one holds the larger side does not affect the long/short split.
     */
    private int videoHeight;
    private int videoWidth;
    /**
     * Scaled output size for the selected level. targetSize carries the same values as "WxH" text
     * for ffmpeg's -s option.
     */
    private int targetWidth;
    private int targetHeight;
    private String targetSize;
    private CardView compressCard;

    ArcProgress progressArc;

    /**
     * Dimensions the MediaPlayer reports at prepare time. Only their comparison is used, to decide
     * whether the output is landscape or portrait.
     */
    private int playerVideoWidth;
    private int playerVideoHeight;

    /**
     * Chooses the bitrates and file name prefix in CompressTask. The number in each name is the
     * percent each side is reduced by, so COMPRESS_35 scales sides by 0.65.
     */
    private enum CompressLevel {
        COMPRESS_20, COMPRESS_35, COMPRESS_50, COMPRESS_65
    }

    /**
     * Set to COMPRESS_20 in onPrepared and changed by the level buttons. The switch in
     * CompressTask needs it to be non-null.
     */
    private CompressLevel compressLevel;

    private View adView;
    /**
     * nativeAd is a ready ad taken from the app-wide holder, and loadedNativeAd is one loaded on
     * demand by onNativeAdLoaded. attachNativeAd uses nativeAd first and otherwise loadedNativeAd.
     */
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;
    private NativeAdHolder nativeAdHolder;
    private NativeAd loadedNativeAd;

    private LinearLayout nativeAdParent;
    private FrameLayout adPlaceholder;
    /**
     * Built per level by CompressTask and passed to executeFfmpeg.
     */
    private String[] ffmpegArgs;


    /**
     * Set by the cancel button and reset to false as each encode is started from the sheet.
     */
    private boolean cancelled;

    /**
     * Last session started. Both the cancel button and executeFfmpeg, when cancelled is already
     * set, call cancel on it.
     */
    private FFmpegSession ffmpegSession;
    private int selectedPercent;
    /**
     * Per-level file name stem such as "myCompress50video". ExecutionCallback reuses it for the
     * saved copy and the Media name.
     */
    String outputNamePrefix;

    @Override
    public void onBackPressed() {
        // super finishes the activity, and the slide override has to come right after that finish
        // to apply to it.
        super.onBackPressed();
        applyExitTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyEnterTransition();
        setContentView(R.layout.activity_compress_video);

        compressCard = findViewById(R.id.compressCardview);
        compressCard.setVisibility(View.INVISIBLE);
        videoView = findViewById(R.id.videoview_CompressVideo);
        playPauseButton = findViewById(R.id.video_pause_play_imgbutton_CompressVideo);
        seekBar = findViewById(R.id.videoview_seekbar_CompressVideo);
        playbackHandler = new PlaybackTimerHandler();
        // Must run before the arrays below are built and before the level listeners are attached,
        // since both read the button and label fields it fills.
        setupCompressSelectDialog();
        videoParentLayout = findViewById(R.id.videoview_CompressVideo_parentLayout);
        currentTimeText = findViewById(R.id.video_currently_playing_time_tv_CompressVideo);
        totalDurationText = findViewById(R.id.video_total_duration_tv_CompressVideo);
        selectLevelButton = findViewById(R.id.selectCompressLevel);

        levelButtons = new ImageButton[]{compress20Button, compress35Button, compress50Button, compress65Button};
        levelLabels = new TextView[]{compress20Label, compress35Label, compress50Label, compress65Label};

        // getExtras() must be non-null. A missing path calls finish(), but finish only schedules
        // the close, so the rest of onCreate still runs.
        videoPath = getIntent().getExtras().getString("selectedVideoPath");
        if (videoPath == null) {
            finish();
        }

        try {
            // A path the VideoView rejects ends the activity. The media controller is removed
            // because playback is driven by the custom button and seek bar.
            videoView.setVideoPath(videoPath);
            videoView.setMediaController(null);
            videoView.requestFocus();
        } catch (Exception e) {
            finish();
        }

        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(videoPath);
            } catch (IllegalArgumentException ignored) {
                // When the path form throws IllegalArgumentException, the same string is retried
                // through the overload that takes request headers, with none given.
                mediaMetadataRetriever.setDataSource(videoPath, new HashMap());
            }

            // extractMetadata returns null for a missing key, and the field then stays 0. A
            // non-numeric value throws NumberFormatException, a RuntimeException that falls into
            // the thumbnail fallback below.
            String heightStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (heightStr != null) {
                videoHeight = Integer.parseInt(heightStr);
            }

            String widthStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            try {
                // The retriever is released before the width is parsed. release declares
                // IOException on newer API levels, and that exception is ignored.
                mediaMetadataRetriever.release();
            } catch (IOException ignored) {
            }
            if (widthStr != null) {
                videoWidth = Integer.parseInt(widthStr);
            }
        } catch (RuntimeException exception) {
            // If the retriever fails, the dimensions are those of a micro thumbnail, not of the
            // video itself, or 0 when there is no thumbnail either.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath,
                    MediaStore.Images.Thumbnails.MICRO_KIND);
            videoHeight = thumb == null ? 0 : thumb.getHeight();
            videoWidth = thumb == null ? 0 : thumb.getWidth();
        }
        setupProgressDialog();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Runs once the player has opened the file.
                int playerDuration = mp.getDuration();
                int videoViewDuration = videoView.getDuration();
                // Zero durations from both the player and the view mark a file that cannot be
                // processed.
                if (playerDuration == 0 && videoViewDuration == 0) {
                    Toast.makeText(CompressVideoActivity.this, "This video can't process...", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    playerVideoWidth = mp.getVideoWidth();
                    playerVideoHeight = mp.getVideoHeight();

                    // Sides are sorted into long and short, then placed by the player's
                    // orientation: landscape gets the long side as width, portrait as height.
                    // 80% of each side, as the 20 level gives: 1920x1080 landscape gives 1536 by
                    // 864, "1536x864".
                    if (playerVideoWidth > playerVideoHeight) {
                        int longSide = Math.max(videoHeight, videoWidth);
                        int shortSide = Math.min(videoHeight, videoWidth);
                        shortSide = (int) (shortSide * 0.8f);
                        longSide = (int) (longSide * 0.8f);
                        targetWidth = longSide;
                        targetHeight = shortSide;
                        targetSize = targetWidth + "x" + targetHeight;
                        // COMPRESS_20 is the level used until the user picks another.
                        compressLevel = CompressLevel.COMPRESS_20;

                    } else {
                        int longSide = Math.max(videoHeight, videoWidth);
                        int shortSide = Math.min(videoHeight, videoWidth);
                        shortSide = (int) (shortSide * 0.8f);
                        longSide = (int) (longSide * 0.8f);
                        targetWidth = shortSide;
                        targetHeight = longSide;
                        targetSize = targetWidth + "x" + targetHeight;
                        compressLevel = CompressLevel.COMPRESS_20;
                    }
                    // Fitting happens here because the video's size is first known at prepare
                    // time.
                    fitVideoToContainer(mp);

                    // The seek bar counts whole seconds: a 95,500 ms video gives a max of 95.
                    seekBar.setMax(videoView.getDuration() / 1000);
                    // Playback starts at once so a frame is shown. 200 ms later it is paused, the
                    // compress card is revealed and the button flips back to play.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            compressCard.setVisibility(View.VISIBLE);
                            playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                            videoView.pause();
                        }
                    }, 200);

                    playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    videoView.start();
                    // Starts the PlaybackTimerHandler loop.
                    playbackHandler.sendEmptyMessage(11);
                }
            }
        });

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // The else branch runs only when extra is negative or what equals 10951. It
                // squares the view to three quarters of the screen width (1080 px gives 810x810),
                // pauses and closes with a message. Returning false leaves the info unhandled
                // here.
                if ((0 <= extra) && (what != 10951)) {
                } else {
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    int widthLimit = screenWidth * 3 / 4;

                    FrameLayout.LayoutParams cardlp = new FrameLayout.LayoutParams(widthLimit,
                            widthLimit);
                    videoParentLayout.setLayoutParams(cardlp);

                    RelativeLayout.LayoutParams vwlp = new RelativeLayout.LayoutParams(widthLimit,
                            widthLimit);
                    videoView.setLayoutParams(vwlp);
                    compressCard.setVisibility(View.VISIBLE);

                    videoView.pause();
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    Toast.makeText(CompressVideoActivity.this, "We can't process with this video.", Toast.LENGTH_SHORT).show();
                    finish();
                }
                return false;
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // An error whose extra is -1021 hands the path to the view again as a URI and
                // restarts. Any other error closes the activity after 500 ms with a message.
                // Returning true marks the error as handled, so VideoView does not call the
                // completion listener for it.
                if (extra == -1021) {
                    Uri uri = Uri.parse(videoPath);
                    videoView.setVideoURI(uri);
                    videoView.requestFocus();
                    videoView.start();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            applyExitTransition();
                            Toast.makeText(CompressVideoActivity.this, "This video can't play.", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }, 500);
                }
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Stops the timer loop so the labels keep their last values once playback ends.
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                playbackHandler.removeMessages(11);
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling also starts or stops the timer loop, so the labels only update while
                // the video plays.
                if (videoView.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    videoView.pause();
                    playbackHandler.removeMessages(11);
                    playPauseButton.setContentDescription("pause");
                } else {
                    videoView.start();
                    playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    playbackHandler.sendEmptyMessage(11);
                    playPauseButton.setContentDescription("play");
                }
            }
        });

        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.btn_bounce);

        selectLevelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set after the animation starts but before it ends, so
                // onAnimationEnd still fires. The sheet opens only after the bounce, with playback
                // paused first.
                v.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                            playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        }

                        // The null and isShowing checks keep repeated taps from showing the sheet
                        // twice.
                        if (compressSelectSheet != null && !compressSelectSheet.isShowing()) {
                            compressSelectSheet.show();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });


            }
        });

        // Each level button recomputes the target from the source sides with its own factor: 0.8,
        // 0.65, 0.5 and 0.35 for the 20, 35, 50 and 65 levels. Sides are placed by the player's
        // orientation, as in onPrepared. Portrait 1080x1920 at this level gives 864x1536.
        compress20Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (playerVideoWidth > playerVideoHeight) {
                    int longSide = Math.max(videoHeight, videoWidth);
                    int shortSide = Math.min(videoHeight, videoWidth);
                    shortSide = (int) (shortSide * 0.8f);
                    longSide = (int) (longSide * 0.8f);
                    targetWidth = longSide;
                    targetHeight = shortSide;
                    targetSize = targetWidth + "x" + targetHeight;
                } else {
                    int longSide = Math.max(videoHeight, videoWidth);
                    int shortSide = Math.min(videoHeight, videoWidth);
                    shortSide = (int) (shortSide * 0.8f);
                    longSide = (int) (longSide * 0.8f);
                    targetWidth = shortSide;
                    targetHeight = longSide;
                    targetSize = targetWidth + "x" + targetHeight;
                }
                highlightLevelButton(compress20Button);
                compressLevel = CompressLevel.COMPRESS_20;
                selectedPercent = 20;
            }
        });

        // Factor 0.65: landscape 1920x1080 gives 1248x702, and the (int) cast truncates any
        // fraction.
        compress35Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerVideoWidth > playerVideoHeight) {
                    int longSide = Math.max(videoHeight, videoWidth);
                    int shortSide = Math.min(videoHeight, videoWidth);
                    shortSide = (int) (shortSide * 0.65f);
                    longSide = (int) (longSide * 0.65f);
                    targetWidth = longSide;
                    targetHeight = shortSide;
                    targetSize = targetWidth + "x" + targetHeight;
                } else {
                    int longSide = Math.max(videoHeight, videoWidth);
                    int shortSide = Math.min(videoHeight, videoWidth);
                    shortSide = (int) (shortSide * 0.65f);
                    longSide = (int) (longSide * 0.65f);
                    targetWidth = shortSide;
                    targetHeight = longSide;
                    targetSize = targetWidth + "x" + targetHeight;
                }
                highlightLevelButton(compress35Button);
                compressLevel = CompressLevel.COMPRESS_35;
                selectedPercent = 35;
            }
        });

        // Factor 0.5: landscape 1920x1080 gives 960x540.
        compress50Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerVideoWidth > playerVideoHeight) {
                    int longSide = Math.max(videoHeight, videoWidth);
                    int shortSide = Math.min(videoHeight, videoWidth);
                    shortSide = (int) (shortSide * 0.5f);
                    longSide = (int) (longSide * 0.5f);
                    targetWidth = longSide;
                    targetHeight = shortSide;
                    targetSize = targetWidth + "x" + targetHeight;
                } else {
                    int longSide = Math.max(videoHeight, videoWidth);
                    int shortSide = Math.min(videoHeight, videoWidth);
                    shortSide = (int) (shortSide * 0.5f);
                    longSide = (int) (longSide * 0.5f);
                    targetWidth = shortSide;
                    targetHeight = longSide;
                    targetSize = targetWidth + "x" + targetHeight;
                }
                highlightLevelButton(compress50Button);
                compressLevel = CompressLevel.COMPRESS_50;
                selectedPercent = 50;
            }
        });

        // Factor 0.35: landscape 1920x1080 gives 672x378.
        compress65Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerVideoWidth > playerVideoHeight) {
                    int longSide = Math.max(videoHeight, videoWidth);
                    int shortSide = Math.min(videoHeight, videoWidth);
                    shortSide = (int) (shortSide * 0.35f);
                    longSide = (int) (longSide * 0.35f);
                    targetWidth = longSide;
                    targetHeight = shortSide;
                    targetSize = targetWidth + "x" + targetHeight;
                } else {
                    int longSide = Math.max(videoHeight, videoWidth);
                    int shortSide = Math.min(videoHeight, videoWidth);
                    shortSide = (int) (shortSide * 0.35f);
                    longSide = (int) (longSide * 0.35f);
                    targetWidth = shortSide;
                    targetHeight = longSide;
                    targetSize = targetWidth + "x" + targetHeight;
                }
                highlightLevelButton(compress65Button);
                compressLevel = CompressLevel.COMPRESS_65;
                selectedPercent = 65;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The timer's own setProgress calls arrive with fromUser
                // false, so they do not feed back into seekTo. Progress is in seconds, so a drag
                // to 7 seeks to 7,000 ms.
                if (fromUser) {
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

    /**
     * Builds the encode dialog once, from onCreate. Back presses and outside touches cannot cancel
     * it, so the cancel button inside is the only user exit. It also fetches or requests a native
     * ad for its placeholder and wires that cancel button.
     */
    private void setupProgressDialog() {
        progressDialog = new Dialog(CompressVideoActivity.this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        progressDialog.setCancelable(false);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    , WindowManager.LayoutParams.FLAG_FULLSCREEN);
            progressDialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setContentView(R.layout.creation_dialog_layout);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // The dialog's root is forced to the full display size in pixels.
        FrameLayout.LayoutParams dialogParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        RelativeLayout creationDialogParentLayout = progressDialog.findViewById(R.id.creationDialogParentLayout);
        creationDialogParentLayout.setLayoutParams(dialogParams);

        progressArc = progressDialog.findViewById(R.id.arcProgress);
        ImageButton cancelVideoCreationButton = progressDialog.findViewById(R.id.cancelCreationOfVideo_imgb);

        nativeAdParent = progressDialog.findViewById(R.id.nativeParent);
        adPlaceholder = progressDialog.findViewById(R.id.popup_adplaceholder);

        // A ready ad from the app-wide holder is shown at once. Otherwise one is requested when a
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
            attachNativeAd(adView, adPlaceholder);
        } else {
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                VideoEditorApplication.getInstance().getAdsManager().loadNativeAd(getString(R.string.native_id), this::onNativeAdLoaded);
            } else {
                nativeAdParent.setVisibility(View.GONE);
            }
        }

        cancelVideoCreationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancelled is set first, so a CompressTask still building arguments skips the
                // launch in executeFfmpeg. Any session already started is then cancelled.
                cancelled = true;
                if (ffmpegSession != null) {
                    ffmpegSession.cancel();
                }
                progressArc.setProgress(0.0f);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The output file is removed if it already exists, so a cancelled run leaves no
                // file behind. outputPath is null until CompressTask sets it.
                if (outputPath != null) {
                    File f = new File(outputPath);
                    if (f.exists()) {
                        f.delete();
                    }
                }
                // The preview is paused as well, in case it was playing behind the dialog.
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                }
            }
        });
    }

    /**
     * Callback for the on-demand load. If the activity is already going away, the ad is destroyed
     * instead of shown, because onDestroy, which releases loadedNativeAd, may already have run.
     */
    private void onNativeAdLoaded(NativeAd nativeAd) {
        try {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                nativeAd.destroy();
            } else {
                loadedNativeAd = nativeAd;
                adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
                nativeAdView = adView.findViewById(R.id.ad);
                attachNativeAd(adView, adPlaceholder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the chosen button selected and slides its label 40 dp right over 500 ms by growing its
     * left margin each frame; at 440 dpi, halfway gives 55 px. Every other button is unselected,
     * and its label gets fresh MATCH_PARENT params, which drops any earlier margin.
     */
    private void highlightLevelButton(ImageButton selectedButton) {
        for (int i = 0; i < levelButtons.length; i++) {
            if (selectedButton == levelButtons[i]) {
                levelButtons[i].setImageResource(R.drawable.selected_video_formate_icon);

                final int finalI = i;
                Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) levelLabels[finalI].getLayoutParams();
                        int marginLeft = (int) (dpToPx(40, CompressVideoActivity.this) * interpolatedTime);
                        lp.leftMargin = marginLeft;
                        levelLabels[finalI].setLayoutParams(lp);
                    }
                };
                animation.setDuration(500);
                levelLabels[i].startAnimation(animation);
            } else {
                levelButtons[i].setImageResource(R.drawable.ic_unselect);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                levelLabels[i].setLayoutParams(params);
            }
        }
    }

    /**
     * Letterboxes the video into the container: if the video is relatively wider, width fills and
     * height is derived, otherwise height fills. A 1920x1080 video in a 1000x1000 container gives
     * 1000x562. The container is then shrunk to the same size.
     */
    private void fitVideoToContainer(MediaPlayer mp) {
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        float videoProportion = (float) videoWidth / videoHeight;

        int parentWidth = videoParentLayout.getWidth();
        int parentHeight = videoParentLayout.getHeight();
        float containerProportion = (float) parentWidth / parentHeight;

        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();

        if (videoProportion > containerProportion) {
            layoutParams.width = parentWidth;
            layoutParams.height = (int) (parentWidth / videoProportion);
        } else {
            layoutParams.width = (int) (videoProportion * parentHeight);
            layoutParams.height = parentHeight;
        }

        videoView.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams videoParentLayoutParams = new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height);
        videoParentLayout.setLayoutParams(videoParentLayoutParams);
    }

    /**
     * Fills the ad view from nativeAd, falling back to loadedNativeAd, then makes it the
     * placeholder's only child. Failures are only printed.
     */
    private void attachNativeAd(View adView, FrameLayout adPlaceholder) {
        try {
            if (nativeAd != null) {
                VideoEditorApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, nativeAdView);
            } else {
                VideoEditorApplication.getInstance().getAdsManager().populateNativeAdView(loadedNativeAd, nativeAdView);
            }

            adPlaceholder.removeAllViews();
            adPlaceholder.addView(adView);
            adPlaceholder.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the level sheet and assigns the button and label fields that onCreate then collects
     * into arrays.
     */
    private void setupCompressSelectDialog() {
        compressSelectSheet = new BottomSheetDialog(CompressVideoActivity.this);
        compressSelectSheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (compressSelectSheet.getWindow() != null) {
            compressSelectSheet.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        compressSelectSheet.setContentView(R.layout.video_compress_select_dialog_layout);

        compress20Button = compressSelectSheet.findViewById(R.id.btn_20);
        compress35Button = compressSelectSheet.findViewById(R.id.btn_35);
        compress50Button = compressSelectSheet.findViewById(R.id.btn_50);
        compress65Button = compressSelectSheet.findViewById(R.id.btn_65);
        compress20Label = compressSelectSheet.findViewById(R.id.btn_20_tv);
        compress35Label = compressSelectSheet.findViewById(R.id.btn_35_tv);
        compress50Label = compressSelectSheet.findViewById(R.id.btn_50_tv);
        compress65Label = compressSelectSheet.findViewById(R.id.btn_65_tv);
        compressButton = compressSelectSheet.findViewById(R.id.compressVideo);

        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.btn_bounce);

        compressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(animation);
                // As with selectLevelButton, the listener is set on each click. The dialog shows
                // and the task starts only when the bounce ends.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (progressDialog != null && !progressDialog.isShowing()) {
                            progressDialog.show();
                        }

                        // Reset as each run starts, so a cancel from an earlier run does not carry
                        // over, and a cancel before CompressTask sets outputPath deletes no
                        // earlier file.
                        cancelled = false;
                        outputPath = null;
                        // Argument building and the launch happen off the UI thread; the encode
                        // itself then runs asynchronously inside FFmpegKit.
                        new CompressTask().execute();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }
        });
    }

    /**
     * Scales by densityDpi over the 160 baseline: 40 dp at 480 dpi is 120 px.
     */
    public float dpToPx(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Each message re-posts message 11 after 500 ms before updating, so the loop runs until
     * removeMessages(11) or onDestroy clears it. It is bound to the thread that created it, the
     * main thread here.
     */
    private class PlaybackTimerHandler extends Handler {
        int currentSeconds;

        @Override
        public void handleMessage(Message msg) {
            sendEmptyMessageDelayed(11, 500);
            currentSeconds = videoView.getCurrentPosition();
            currentSeconds = currentSeconds / 1000;
            seekBar.setProgress(currentSeconds);
            int duration = videoView.getDuration();
            int position = videoView.getCurrentPosition();
            // Formats milliseconds as mm:ss, with seconds as the remainder after whole minutes:
            // 125,000 ms gives "02:05". Minutes are not wrapped at 60, so 3,900,000 ms shows
            // "65:00".
            String totalDuration = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration),
                    TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
            );

            String currentposition = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(position),
                    TimeUnit.MILLISECONDS.toSeconds(position) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position))
            );
            currentTimeText.setText("" + currentposition);
            totalDurationText.setText("" + totalDuration);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the timer loop so it stops touching views after destroy.
        playbackHandler.removeCallbacksAndMessages(null);
        try {
            // The holder-supplied nativeAd is only dropped here. The ad loaded by this screen and
            // the ad view are destroyed.
            if (nativeAd != null) {
                nativeAd = null;
            }

            if (loadedNativeAd != null) {
                loadedNativeAd.destroy();
                loadedNativeAd = null;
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
        // Progress is in seconds, so resuming seeks to the start of the saved second: 42 becomes
        // 42,000 ms.
        savedProgress = seekBar.getProgress();
        videoView.pause();
        playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on first start, with savedProgress at 0.
        seekBar.setProgress(savedProgress);
        videoView.seekTo(savedProgress * 1000);
    }

    /**
     * Its background step only creates the working directory, picks the output name and arguments
     * from compressLevel, and hands off to executeFfmpeg. The encode continues inside FFmpegKit
     * after doInBackground returns.
     */
    private class CompressTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            final Context context = getApplicationContext();
            String storagePath = StoragePathHelper.getStoragePath(context);
            // Output first goes to a hidden directory under the storage path. ExecutionCallback
            // then copies or registers it into the movies collection.
            String rootDirectory = storagePath + "/" + ".MyVideoEditor";
            File file = new File(rootDirectory);
            if (!file.exists()) {
                file.mkdirs();
            }

            // The levels differ only in prefix, video bitrate and audio bitrate: 130k/420000,
            // 110k/380000, 90k/320000 and 70k/280000 from 20 to 65. All use -y to overwrite, 25
            // fps, the mpeg4 encoder and two audio channels at 22050 Hz. The millisecond timestamp
            // keeps successive output names apart.
            switch (compressLevel) {
                case COMPRESS_20:
                    outputNamePrefix = "myCompress20video";
                    outputPath = rootDirectory + "/" + outputNamePrefix + System.currentTimeMillis() + ".mp4";
                    ffmpegArgs = new String[]{
                            "-y", "-i", videoPath, "-s", targetSize, "-r", "25", "-vcodec", "mpeg4", "-b:v", "130k",
                            "-b:a", "420000", "-ac", "2", "-ar", "22050", "-preset", "ultrafast", outputPath
                    };
                    break;
                case COMPRESS_35:
                    outputNamePrefix = "myCompress35video";
                    outputPath = rootDirectory + "/" + outputNamePrefix + System.currentTimeMillis() + ".mp4";
                    ffmpegArgs = new String[]{
                            "-y", "-i", videoPath, "-s", targetSize, "-r", "25", "-vcodec", "mpeg4", "-b:v", "110k",
                            "-b:a", "380000", "-ac", "2", "-ar", "22050", "-preset", "ultrafast", outputPath
                    };
                    break;
                case COMPRESS_50:
                    outputNamePrefix = "myCompress50video";
                    outputPath = rootDirectory + "/" + outputNamePrefix + System.currentTimeMillis() + ".mp4";
                    ffmpegArgs = new String[]{
                            "-y", "-i", videoPath, "-s", targetSize, "-r", "25", "-vcodec", "mpeg4", "-b:v", "90k",
                            "-b:a", "320000", "-ac", "2", "-ar", "22050", "-preset", "ultrafast", outputPath
                    };
                    break;
                case COMPRESS_65:
                    outputNamePrefix = "myCompress65video";
                    outputPath = rootDirectory + "/" + outputNamePrefix + System.currentTimeMillis() + ".mp4";
                    ffmpegArgs = new String[]{
                            "-y", "-i", videoPath, "-s", targetSize, "-r", "25", "-vcodec", "mpeg4", "-b:v", "70k",
                            "-b:a", "280000", "-ac", "2", "-ar", "22050", "-preset", "ultrafast", outputPath
                    };
                    break;
            }

            executeFfmpeg(ffmpegArgs);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Runs on the AsyncTask thread. If cancel was pressed while arguments were being built,
     * nothing new starts and the dialog is dismissed. The cancel call there can only reach the
     * last session started, if any.
     */
    private void executeFfmpeg(String[] ffmpegArgs) {
        if (cancelled) {
            if (ffmpegSession != null) {
                ffmpegSession.cancel();
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else {
            // The session returned by executeWithArgumentsAsync is kept in ffmpegSession, which the
            // cancel button uses.
            ffmpegSession = FFmpegKit.executeWithArgumentsAsync(ffmpegArgs, new ExecutionCallback(CompressVideoActivity.this), CompressVideoActivity::onLogMessage, this::onStatisticsUpdate);
        }
    }

    /**
     * Log lines from the session are discarded.
     */
    private static void onLogMessage(Log log) {
    }

    /**
     * Statistics arrive off the UI thread, so each one is forwarded to ProgressUpdateRunnable on
     * the UI thread to move the arc.
     */
    private void onStatisticsUpdate(Statistics statistics) {
        runOnUiThread(new ProgressUpdateRunnable(CompressVideoActivity.this, statistics));
    }

    protected void applyEnterTransition() {
        // Slides the new screen in from the right.
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    protected void applyExitTransition() {
        // Slides the closing screen out to the right.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
