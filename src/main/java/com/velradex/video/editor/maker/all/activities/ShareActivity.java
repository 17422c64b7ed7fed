/*
 * Shows a just-saved video so the user can preview it, share it, return to the launcher or hand it
 * to one of the editing screens. onCreate reads the path and size extras, places a native ad,
 * wires every button and starts async video preparation. When preparation finishes, onPrepared
 * fits the view to the video's aspect ratio, plays briefly to render a frame and starts the
 * ProgressHandler loop. The error and info listeners instead switch to a square fallback box with
 * a sorry message, an open-with button and an info dialog. Shared state is videoPath plus the
 * open-with button's visibility, which marks the video as unplayable; onDestroy stops the loop and
 * releases the ads.
 */
package com.velradex.video.editor.maker.all.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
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

import utils.NetworkUtils;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.application.VideoEditorApplication;

import ads.NativeAdHolder;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class ShareActivity extends AppCompatActivity {
    /**
     * Value of the "savedVideoPath" extra; it is parsed as a Uri for playback, sharing and
     * open-with, and is passed to every editing screen and to the preview screen.
     */
    private String videoPath;
    /**
     * Byte count from the "savedVideoSize" extra; it is used only for the size label.
     */
    private long videoSize;
    /**
     * Set the first time onError takes the retry path, so the retry happens at most once per
     * activity instance.
     */
    private boolean errorRetried;
    private VideoView videoView;
    private ImageButton shareButton, editButton, homeButton;
    private RelativeLayout videoLayout, videoPlayBackLayout;
    private CardView shareCardView;
    private ImageButton openWithButton;
    private LinearLayout editOptionsLayout, sorryLayout;
    private ImageButton speedUpButton, slowMotionButton, overlayButton, addAudioButton, converterButton, compressButton,
            flipButton, trimButton;
    private TextView videoSizeText;
    private ImageView playImageView;
    private Animation slideUpAnimation, slideDownAnimation, bounceAnimation;

    private RelativeLayout videoParentLayout;
    private ImageButton playPauseButton;
    private TextView currentTimeText, totalDurationText;
    private SeekBar seekBar;
    private ProgressHandler progressHandler;
    private Dialog infoDialog;
    private LinearLayout nativeParent;
    private FrameLayout adPlaceholder;
    /**
     * Ad taken from the application's preloaded holder, while popupNativeAd holds one loaded by
     * this screen; showNativeAd renders the first when present, else the second.
     */
    private NativeAd nativeAd;
    private View adView;
    private NativeAdView nativeAdView;
    private NativeAd popupNativeAd;
    private NativeAdHolder adHolder;

    /**
     * Builds the dialog that the error and info listeners show; it is created once in onCreate,
     * before any player callback can arrive.
     */
    private void setupInfoDialog() {
        infoDialog = new Dialog(ShareActivity.this);
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infoDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        infoDialog.setContentView(R.layout.video_not_playing_info_dialog);

        Button openWithButton = infoDialog.findViewById(R.id.openWithButton);
        openWithButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(videoPath), "video/*");
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        Button okButton = infoDialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isShowing check means a tap on an already closed dialog does nothing.
                if (infoDialog != null) {
                    if (infoDialog.isShowing()) {
                        infoDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Layout lookups must precede the listeners that use them, and the player callbacks only
     * arrive after this method returns, when every field they touch is already set.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the slide-in replaces the default enter animation.
        applyEnterTransition();
        setContentView(R.layout.activity_share);

        nativeParent = findViewById(R.id.nativeParent);
        adPlaceholder = findViewById(R.id.popup_adplaceholder);

        // Reuse a preloaded native ad if available, otherwise load one when online
        adHolder = VideoEditorApplication.getInstance().getAdsManager().getNativeAdHolder();
        // With no holder, nativeAd stays null and the else branch decides whether to load an ad.
        if (adHolder != null)
            nativeAd = adHolder.getNativeAd();

        if (nativeAd != null) {
            if (adPlaceholder.getVisibility() == View.GONE)
                adPlaceholder.setVisibility(View.VISIBLE);
            // Inflated with no parent because showNativeAd adds it to the placeholder.
            adView = getLayoutInflater()
                    .inflate(R.layout.ad_unified, null);
            nativeAdView = adView.findViewById(R.id.ad);
            showNativeAd(adView, adPlaceholder);

        } else {
            // The loaded ad arrives later through onNativeAdLoaded; offline, the whole ad
            // container is hidden instead.
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                VideoEditorApplication.getInstance().getAdsManager().loadNativeAd(getString(R.string.native_id),
                        ad -> onNativeAdLoaded(ad));
            } else
                nativeParent.setVisibility(View.GONE);
        }
        shareCardView = findViewById(R.id.shareCardview);
        // Hidden until the first frame has been shown by onPrepared's delayed task or until the
        // error, retry or info path reveals it.
        shareCardView.setVisibility(View.INVISIBLE);
        sorryLayout = findViewById(R.id.sorryLayout);
        // The sorry layout and open-with button below start hidden; only the error and info
        // listeners make them visible.
        sorryLayout.setVisibility(View.GONE);
        openWithButton = findViewById(R.id.openWithInShare);
        openWithButton.setVisibility(View.GONE);
        videoPlayBackLayout = findViewById(R.id.video_play_back_layout);
        videoPlayBackLayout.setVisibility(View.GONE);
        videoLayout = findViewById(R.id.video_layout);
        videoSizeText = findViewById(R.id.video_size);
        videoView = findViewById(R.id.videoview_share_activity);
        videoParentLayout = findViewById(R.id.videoview_share_activity_parentLayout);
        shareButton = findViewById(R.id.shareButton);
        editButton = findViewById(R.id.editButton);
        homeButton = findViewById(R.id.homeButton);
        playImageView = findViewById(R.id.play_image_view);
        editOptionsLayout = findViewById(R.id.editOptionsLayout);
        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        seekBar = findViewById(R.id.videoview_seekbar_sa);
        currentTimeText = findViewById(R.id.video_currently_playing_time_tv_sa);
        totalDurationText = findViewById(R.id.video_total_duration_tv_sa);
        playPauseButton = findViewById(R.id.video_pause_play_imgbutton_sa);
        progressHandler = new ProgressHandler();

        Intent intent = getIntent();
        videoPath = intent.getStringExtra("savedVideoPath");
        videoSize = intent.getLongExtra("savedVideoSize", 0);
        videoSizeText.setText(formatFileSize(videoSize));
        setupInfoDialog();
        overlayButton = findViewById(R.id.overlayButton);
        addAudioButton = findViewById(R.id.addAudioButton);
        speedUpButton = findViewById(R.id.speedupButton);
        slowMotionButton = findViewById(R.id.slowMotionButton);
        compressButton = findViewById(R.id.compressButton);
        flipButton = findViewById(R.id.flipButton);
        trimButton = findViewById(R.id.trimButton);
        converterButton = findViewById(R.id.converterButton);

        Uri videoUri = Uri.parse(videoPath);
        // Starts async preparation; onPrepared, onError or onInfo fire later on the main thread.
        videoView.setVideoURI(videoUri);
        shareCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open-with visibility acts as the unplayable flag: once an error or info event
                // has shown it, tapping the card shows a toast instead of opening the preview
                // screen.
                if (openWithButton.getVisibility() != View.VISIBLE) {
                    Intent intent = new Intent(ShareActivity.this, VideoPreviewActivity.class).putExtra("video_path", videoPath);
                    startActivity(intent);
                } else {
                    Toast.makeText(ShareActivity.this, "We can't play this video", Toast.LENGTH_SHORT).show();

                }
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // A zero width or height means the player reports no video size, so the else
                // branch uses a fixed square box instead of fitting the frame.
                if (mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0) {
                    // The seek bar counts whole seconds: a 95,400 ms duration gives max 95.
                    // ProgressHandler divides positions by 1000 and the seek listener multiplies
                    // by 1000 to match.
                    seekBar.setMax(videoView.getDuration() / 1000);
                    resizeVideoView(mediaPlayer);
                    // Play briefly to render the first frame, then pause
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            shareCardView.setVisibility(View.VISIBLE);
                            videoView.pause();
                            playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        }
                    }, 200);
                    // The progress loop starts before playback; the 200 ms pause task does not
                    // remove message 121, so the labels keep refreshing until play/pause or
                    // completion removes it.
                    progressHandler.sendEmptyMessage(121);
                    videoView.start();
                    playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                } else {
                    // A 1080 px wide screen gives 810, so the box is 810 × 810 px.
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    int newWidth = (screenWidth * 3) / 4;
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(newWidth, newWidth);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    videoLayout.setLayoutParams(layoutParams);
                    FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(newWidth, newWidth);
                    // videoParentLayout sits inside a FrameLayout, so it needs FrameLayout params,
                    // while videoLayout takes RelativeLayout params.
                    videoParentLayout.setLayoutParams(frameParams);
                }

            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Stops the refresh loop; the seek bar and labels keep their last values.
                progressHandler.removeMessages(121);
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Retry playback once on this error code; otherwise, or when it comes again, show the
                // "can't play" state
                if (extra == -1021 && !errorRetried) {
                    // Set before retrying, so if the same error arrives again the code falls
                    // through to the unplayable state.
                    errorRetried = true;
                    // Shown now because onPrepared's delayed reveal may never run if the retry
                    // fails.
                    shareCardView.setVisibility(View.VISIBLE);
                    Uri uri = Uri.parse(videoPath);
                    videoView.setVideoURI(uri);
                    videoView.requestFocus();
                    videoView.start();
                    return true;
                }
                // Same square box as onPrepared's else branch, plus the sorry layout, open-with
                // button and info dialog; any exception is logged and the error still counts as
                // handled.
                try {
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    int newWidth = (screenWidth * 3) / 4;
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(newWidth, newWidth);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    videoLayout.setLayoutParams(layoutParams);
                    sorryLayout.setVisibility(View.VISIBLE);
                    openWithButton.setVisibility(View.VISIBLE);
                    shareCardView.setVisibility(View.VISIBLE);

                    if (infoDialog != null) {
                        if (!infoDialog.isShowing())
                            infoDialog.show();
                    }
                    playImageView.setVisibility(View.GONE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                // A negative extra or info code 10951 means the video can't be shown
                if (extra >= 0 && what != 10951) {
                    // Returning false for ordinary info events leaves VideoView's default handling
                    // of them in place.
                    return false;
                }
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                int newWidth = (screenWidth * 3) / 4;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(newWidth, newWidth);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                videoLayout.setLayoutParams(layoutParams);
                if (infoDialog != null) {
                    if (!infoDialog.isShowing()) {
                        infoDialog.show();
                    }
                }
                playImageView.setVisibility(View.GONE);
                openWithButton.setVisibility(View.VISIBLE);
                sorryLayout.setVisibility(View.VISIBLE);
                shareCardView.setVisibility(View.VISIBLE);
                // Returns false even after switching to the unplayable state.
                return false;
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek: the handler's setProgress calls report fromUser false, so
                // the loop never seeks to the player's own position. Progress 42 seeks to 42,000
                // ms.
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
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle asks VideoView for its state rather than tracking it. On play,
                // message 121 is removed before being sent so only one self-reposting chain
                // exists; otherwise each tap would add a chain and speed up refreshes.
                if (videoView.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    videoView.pause();
                    progressHandler.removeMessages(121);
                    // The content description names the action the button now performs.
                    playPauseButton.setContentDescription("play");
                } else {
                    videoView.start();
                    playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    progressHandler.removeMessages(121);
                    progressHandler.sendEmptyMessage(121);
                    playPauseButton.setContentDescription("pause");
                }
            }
        });
        // Shown only after an error or info event; it sends the same ACTION_VIEW as the dialog's
        // button.
        openWithButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(videoPath), "video/*");
                    startActivity(intent);
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
        });

        overlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other editing buttons, this one does nothing when videoPath is null.
                if (videoPath != null) {
                    Intent intent = new Intent(ShareActivity.this, ImageOverlayToVideoActivity.class);
                    intent.putExtra("selectedVideoPath", videoPath);
                    startActivity(intent);

                }
            }
        });

        addAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ShareActivity.this, AddAudioToVideoActivity.class);
                intent.putExtra("selectedVideoPath", videoPath);
                startActivity(intent);
            }
        });

        speedUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Speed up and slow motion open the same screen; the "comingFor" extra,
                // "FAST_MOTION" or "SLOW_MOTION", picks the mode.
                Intent intent = new Intent(ShareActivity.this, ChangeVideoSpeedActivity.class);
                intent.putExtra("selectedVideoPath", videoPath);
                intent.putExtra("comingFor", "FAST_MOTION");
                startActivity(intent);
            }
        });
        slowMotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ShareActivity.this, ChangeVideoSpeedActivity.class);
                intent.putExtra("selectedVideoPath", videoPath);
                intent.putExtra("comingFor", "SLOW_MOTION");
                startActivity(intent);

            }
        });
        compressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShareActivity.this, CompressVideoActivity.class);
                intent.putExtra("selectedVideoPath", videoPath);
                startActivity(intent);

            }
        });
        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ShareActivity.this, FlipVideoActivity.class);
                intent.putExtra("selectedVideoPath", videoPath);
                startActivity(intent);

            }
        });
        trimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ShareActivity.this, TrimVideoActivity.class);
                intent.putExtra("selectedVideoPath", videoPath);
                startActivity(intent);

            }
        });
        converterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShareActivity.this, ConvertVideoFormatesActivity.class);
                intent.putExtra("selectedVideoPath", videoPath);
                startActivity(intent);

            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bounce is visual only; the share chooser opens at once.
                v.startAnimation(bounceAnimation);
                shareVideo("video/*", videoPath);
            }
        });
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(bounceAnimation);
                Intent intent = new Intent(ShareActivity.this, LauncherActivity.class);
                // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing launcher
                // instance, this one included, and hands the intent to that instance instead of
                // creating a new launcher.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(bounceAnimation);
                // Hiding animates first and sets GONE only in onAnimationEnd so the slide stays
                // visible; showing sets VISIBLE before animating because a GONE view draws
                // nothing.
                if (editOptionsLayout.getVisibility() == View.VISIBLE) {
                    editOptionsLayout.startAnimation(slideDownAnimation);
                    // The listener goes on the shared slideDownAnimation object and is replaced on
                    // every hiding tap.
                    slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            editOptionsLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                } else {
                    editOptionsLayout.setVisibility(View.VISIBLE);
                    editOptionsLayout.startAnimation(slideUpAnimation);
                }
            }
        });
    }

    /**
     * Callback for an ad loaded by this screen. If the activity is finishing, destroyed or being
     * recreated, the ad is destroyed at once instead of kept; otherwise it becomes popupNativeAd
     * and is shown. nativeAd is null on this path, so showNativeAd renders popupNativeAd.
     */
    private void onNativeAdLoaded(NativeAd nativeAd) {
        try {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                nativeAd.destroy();
                return;
            }
            popupNativeAd = nativeAd;
            adView = getLayoutInflater()
                    .inflate(R.layout.ad_unified, null);
            nativeAdView = adView.findViewById(R.id.ad);
            showNativeAd(adView, adPlaceholder);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fits the video inside the parent's current size while keeping its aspect ratio. A 1920×1080
     * video (1.78) in a 1080×1080 box (1.0) is wider, giving 1080×607; a 1080×1920 video (0.5625)
     * gives 607×1080.
     */
    private void resizeVideoView(MediaPlayer mediaPlayer) {
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        float videoProportion = (float) videoWidth / videoHeight;
        // Uses the parent's measured size, so layout must already have run when onPrepared calls
        // this.
        int containerWidth = videoParentLayout.getWidth();
        int containerHeight = videoParentLayout.getHeight();
        float containerProportion = (float) containerWidth / containerHeight;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        if (videoProportion > containerProportion) {
            layoutParams.width = containerWidth;
            layoutParams.height = (int) (containerWidth / videoProportion);
        } else {
            layoutParams.width = (int) (containerHeight * videoProportion);
            layoutParams.height = containerHeight;
        }

        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoLayout.setLayoutParams(layoutParams);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height);
        // The parent shrinks to the fitted size so no empty band surrounds the video.
        videoParentLayout.setLayoutParams(frameParams);

    }

    /**
     * Fills nativeAdView, held inside adView, through the ads manager, then makes adView the
     * placeholder's only child; an exception is logged and leaves the placeholder as it was.
     */
    private void showNativeAd(View adView, FrameLayout adPlaceholder) {
        try {
            if (nativeAd != null)
                VideoEditorApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, nativeAdView);
            else
                VideoEditorApplication.getInstance().getAdsManager().populateNativeAdView(popupNativeAd, nativeAdView);
            // Clearing first means a second call replaces the ad instead of stacking views.
            adPlaceholder.removeAllViews();
            adPlaceholder.addView(adView);
            adPlaceholder.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each unit is used only when the value is strictly above 1, so exactly 1024 bytes prints
     * "1024.00 Bytes" and 1536 prints "1.50 KB". A missing size extra arrives as 0, giving "0.00
     * Bytes". 2147483647 prints "2.00 GB".
     */
    public String formatFileSize(long size) {
        double bytes = size;
        double sizeInKb = bytes / 1024;
        double sizeInMb = sizeInKb / 1024;
        double sizeInGb = sizeInMb / 1024;
        double sizeInTb = sizeInGb / 1024;
        DecimalFormat dec = new DecimalFormat("0.00");
        if (sizeInTb > 1) {
            return dec.format(sizeInTb).concat(" TB");
        } else if (sizeInGb > 1) {
            return dec.format(sizeInGb).concat(" GB");
        } else if (sizeInMb > 1) {
            return dec.format(sizeInMb).concat(" MB");
        }
        if (sizeInKb > 1) {
            return dec.format(sizeInKb).concat(" KB");
        } else {
            return dec.format(bytes).concat(" Bytes");
        }
    }

    /**
     * Slides the new screen in from the right.
     */
    protected void applyEnterTransition() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Reverse slide for leaving; it only takes effect right after the activity finishes.
     */
    protected void applyExitTransition() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    /**
     * Builds an ACTION_SEND for path with the given MIME type and opens a chooser titled "Share
     * to".
     */
    public void shareVideo(String mimeType, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);

        Uri uri = Uri.parse(path);

        // The chooser's pick isn't known in advance, so read and write access to the URI goes to
        // every app that can take ACTION_SEND. The type from mimeType is set before the query, so only
        // matching apps are granted.
        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // This key is the literal value of Intent.EXTRA_STREAM.
        intent.putExtra("android.intent.extra.STREAM", uri);
        startActivity(Intent.createChooser(intent, "Share to"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed has finished the activity, so the override applies to
        // this exit.
        applyExitTransition();

    }

    // Updates the seek bar and time labels every 500 ms while playing
    public class ProgressHandler extends Handler {
        /**
         * The no-argument Handler constructor binds to the creating thread's looper, which is the
         * main thread because onCreate creates it, so handleMessage may touch views.
         */
        ProgressHandler() {
        }

        /**
         * Last position in whole seconds, matching the seek bar's scale.
         */
        int progressSeconds;

        public void handleMessage(Message message) {
            // Re-posts itself before doing any work, so the loop keeps running until a
            // removeMessages(121) call or onDestroy. Every start and stop of the loop must use the
            // same message code, 121.
            sendEmptyMessageDelayed(121, 500);
            // A position of 83,750 ms sets the seek bar to 83.
            progressSeconds = videoView.getCurrentPosition() / 1000;
            seekBar.setProgress(progressSeconds);
            int totalDuration = videoView.getDuration();
            // Formats mm:ss by subtracting whole minutes from total seconds: 125,000 ms gives 2
            // minutes and 125 − 120 = 5 seconds, "02:05". Minutes never wrap into hours, so
            // 3,725,000 ms shows "62:05".
            String totalDurationOutputText = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(totalDuration), TimeUnit.MILLISECONDS.toSeconds(totalDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalDuration)));
            int currentPlayingTime = videoView.getCurrentPosition();
            String currentPlayingOutputText = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(currentPlayingTime), TimeUnit.MILLISECONDS.toSeconds(currentPlayingTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPlayingTime)));
            currentTimeText.setText(currentPlayingOutputText);
            totalDurationText.setText(totalDurationOutputText);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every message ends the refresh loop, so it never touches views after
        // destruction.
        progressHandler.removeCallbacksAndMessages(null);
        try {
            if (nativeAd != null) {
                // The preloaded ad is only dereferenced; only the ad loaded by this screen and the
                // ad view are destroyed.
                nativeAd = null;
            }
            if (popupNativeAd != null) {
                popupNativeAd.destroy();
                popupNativeAd = null;
            }
            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }
            if (adHolder != null)
                adHolder = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEnterAnimationComplete() {
        // Adds nothing to the superclass behaviour.
        super.onEnterAnimationComplete();

    }
}
