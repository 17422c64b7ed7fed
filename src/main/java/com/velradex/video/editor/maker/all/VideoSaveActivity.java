/*
 * Shows a just-saved video taken from the "media_object" extra: it plays the video inline, reports
 * its file size, offers sharing to chosen apps and shows a native ad. onCreate binds the views,
 * picks an ad source, sets the video Uri and wires every listener, and the MediaPlayer callbacks
 * then drive the rest. When preparation succeeds, the view is fitted to the video's aspect ratio,
 * playback starts, the ProgressHandler loop begins and PausePlaybackRunnable pauses playback 200
 * ms later. Bad dimensions, some info codes or errors instead switch to a fixed square failure
 * layout with an open-with button and a dialog. The seek bar, savedProgress and the handler all
 * count whole seconds.
 */
package com.velradex.video.editor.maker.all;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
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

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.velradex.video.editor.maker.all.activities.LauncherActivity;
import com.velradex.video.editor.maker.all.activities.VideoPreviewActivity;
import com.velradex.video.editor.maker.all.application.VideoEditorApplication;
import com.velradex.video.editor.maker.all.media.Media;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

import ads.NativeAdHolder;
import utils.NetworkUtils;

public class VideoSaveActivity extends AppCompatActivity {
    /**
     * Holds only the latest isPackageInstalled result from the share listener, and it is
     * overwritten before every read.
     */
    private boolean packageInstalled;
    /**
     * Seek bar position in whole seconds, captured in onPause and restored in onResume.
     */
    private int savedProgress = 0;
    private TextView currentTimeText;
    private TextView totalDurationText;
    /**
     * Package-visible, together with videoView and playPauseButton, so that PausePlaybackRunnable
     * can reach them.
     */
    CardView cardView;
    VideoView videoView;
    ImageButton playPauseButton;
    private SeekBar seekBar;
    private Animation scaleAnimation;
    /**
     * Share destination set by the last tapped button: 1 Facebook, 2 WhatsApp, 3 Twitter, 4
     * Instagram, 6 system chooser. It is read when the shared scale animation ends.
     */
    private int shareTarget;
    /**
     * Set after the first successful fit, so later prepare callbacks keep the size already
     * applied.
     */
    private boolean layoutAdjusted = false;
    /**
     * Limits the reload-on-error path to one attempt for each activity instance.
     */
    private boolean errorRetried;
    private Dialog dialog;
    private ImageButton openWithButton;
    private LinearLayout sorryLayout;
    private RelativeLayout videoParent;
    private RelativeLayout videoLayout;
    private ProgressHandler progressHandler;
    private Media media;
    private ImageView facebookButton;
    private ImageView whatsappButton;
    private ImageView instagramButton;
    private ImageView twitterButton;
    private ImageView moreButton;
    private ImageView playImageView;
    private NativeAdHolder adHolder;
    /**
     * cachedAd is borrowed from the shared NativeAdHolder and is only dropped. nativeAd is one
     * this activity loaded itself, so onDestroy destroys it.
     */
    private NativeAd cachedAd;
    private NativeAd nativeAd;
    private View inflatedAdView;
    private NativeAdView adView;
    private FrameLayout adPlaceholder;

    /**
     * Returns true only when the package manager resolves the name. A NameNotFoundException means
     * the package is absent, so "com.whatsapp" yields false when WhatsApp is not installed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds the untitled, transparent-background failure dialog once. Its open-with button sends
     * the same intent as openVideoWithExternalPlayer but reports any failure with a generic toast,
     * and OK only dismisses the dialog. It must run before any MediaPlayer callback, because
     * onVideoPrepared calls dialog.isShowing() without a null check.
     */
    private void setupNotPlayingDialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setContentView(R.layout.video_not_playing_info_dialog);
        Button dialogOpenWithButton = dialog.findViewById(R.id.openWithButton);
        dialogOpenWithButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(media.getPath());
                    intent.setDataAndType(uri, "video/*");
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(VideoSaveActivity.this, "You don't have any players to play this video.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button okButton = dialog.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Reads the byte length through the content resolver, then scales it to the largest unit whose
     * value exceeds 1, with two decimals. For example, 1,572,864 bytes gives k = 1536, m = 1.5 and
     * g below 1, so the result is "1.50 MB". The comparisons are strict, so exactly 1024 bytes
     * gives k = 1.0 and falls through to "1024.00 Bytes". Returns null if the descriptor cannot be
     * opened or read.
     */
    private String formatFileSize(Uri videoUri) {
        long size = 0;
        try {
            AssetFileDescriptor descriptor = getContentResolver().openAssetFileDescriptor(videoUri, "r");
            size = descriptor.getLength();
            descriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        double len = size;
        double k = len / 1024.0;
        double m = k / 1024.0;
        double g = m / 1024.0;
        double t = g / 1024.0;
        try {
            // DecimalFormat follows the default locale, so the decimal separator may be a comma.
            DecimalFormat dec = new DecimalFormat("0.00");

            if (t > 1) {
                return dec.format(t).concat(" TB");
            } else if (g > 1) {
                return dec.format(g).concat(" GB");
            } else if (m > 1) {
                return dec.format(m).concat(" MB");
            } else if (k > 1) {
                return dec.format(k).concat(" KB");
            } else {
                return dec.format(len).concat(" Bytes");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Callback for the asynchronous ad load started in onCreate. An ad that arrives while the
     * activity is finishing, destroyed or being recreated is destroyed at once rather than kept.
     * Otherwise it is stored in nativeAd so that onDestroy releases it. Because cachedAd is null
     * on this path, showNativeAd populates the view from nativeAd.
     */
    private void onNativeAdLoaded(NativeAd nativeAd) {
        try {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                nativeAd.destroy();
                return;
            }
            this.nativeAd = nativeAd;
            // Inflated with a null parent; showNativeAd attaches it to the placeholder.
            inflatedAdView = getLayoutInflater().inflate(R.layout.ad_unified, null);
            adView = inflatedAdView.findViewById(R.id.ad);
            showNativeAd(inflatedAdView, adPlaceholder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_save2);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Every later step parses media.getPath(), so the intent must carry a "media_object"
        // extra.
        if (extras != null) {
            media = extras.getParcelable("media_object");
        }

        LinearLayout nativeParent = findViewById(R.id.nativeParent);
        adPlaceholder = findViewById(R.id.popup_adplaceholder);

        // Ad sources are tried in order. A ready ad from the shared holder is shown at once; if
        // there is none, an asynchronous load starts when the network is available; with no
        // network the whole ad container is hidden.
        adHolder = VideoEditorApplication.getInstance().getAdsManager().getNativeAdHolder();
        if (adHolder != null) {
            cachedAd = adHolder.getNativeAd();
        }
        if (cachedAd != null) {
            // The placeholder is forced visible only on this cached-ad path.
            if (adPlaceholder.getVisibility() == View.GONE) {
                adPlaceholder.setVisibility(View.VISIBLE);
            }
            inflatedAdView = getLayoutInflater().inflate(R.layout.ad_unified, null);
            adView = inflatedAdView.findViewById(R.id.ad);
            showNativeAd(inflatedAdView, adPlaceholder);

        } else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            VideoEditorApplication.getInstance().getAdsManager().loadNativeAd(getString(R.string.native_id), this::onNativeAdLoaded);
        } else {
            nativeParent.setVisibility(View.GONE);
        }

        playImageView = findViewById(R.id.play_image_view);
        cardView = findViewById(R.id.videosave_cv);
        // The card stays invisible until PausePlaybackRunnable or a failure path reveals it.
        cardView.setVisibility(View.INVISIBLE);
        RelativeLayout parentLayout = findViewById(R.id.video_play_back_layout);
        parentLayout.setVisibility(View.GONE);
        videoView = findViewById(R.id.saveVideoview);
        videoLayout = findViewById(R.id.video_layout);
        TextView videoSizeText = findViewById(R.id.video_size);
        playPauseButton = findViewById(R.id.video_pause_play_imgbutton_sv);
        seekBar = findViewById(R.id.videoview_seekbar_sv);
        videoParent = findViewById(R.id.videoParent);

        // The size text comes from the same Uri that the video view plays.
        String formattedSize = formatFileSize(Uri.parse(media.getPath()));
        videoSizeText.setText(formattedSize);
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("save_anim", Context.MODE_PRIVATE);
        sharedPreferences.edit();
        ImageButton homeButton = findViewById(R.id.homeButton_sv);
        openWithButton = findViewById(R.id.openWithInSave);
        sorryLayout = findViewById(R.id.sorryLayoutInSave);
        sorryLayout.setVisibility(View.GONE);
        openWithButton.setVisibility(View.GONE);
        facebookButton = findViewById(R.id.facebook);
        whatsappButton = findViewById(R.id.whatsapp);
        instagramButton = findViewById(R.id.instagram);
        twitterButton = findViewById(R.id.twitter);
        moreButton = findViewById(R.id.more);
        currentTimeText = findViewById(R.id.video_currently_playing_time_tv_sv);
        totalDurationText = findViewById(R.id.video_total_duration_tv_sv);
        // Created here on the main thread, so its messages run on the thread that may update the
        // views.
        progressHandler = new ProgressHandler();

        Uri uri = Uri.parse(media.getPath());
        videoView.setVideoURI(uri);
        videoView.requestFocus();
        // Built before the prepared, info and error listeners below are attached, so each of them
        // finds the dialog already created.
        setupNotPlayingDialog();


        // Tapping the card opens the in-app preview, unless the failure layout is showing.
        cardView.setOnClickListener(this::openPreview);

        videoView.setOnPreparedListener(this::onVideoPrepared);

        openWithButton.setOnClickListener(this::openVideoWithExternalPlayer);

        // On completion only the icon is reset; the ProgressHandler loop keeps running.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            }
        });

        // Toggles by the player's live state rather than a stored flag, so it stays correct after
        // onPause or PausePlaybackRunnable has paused the video.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);

                    } else {
                        videoView.start();
                        playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                        // Starts a ProgressHandler chain; every message with code 333 reposts
                        // itself every 500 ms. A chain still queued is dropped first, so only one
                        // runs.
                        progressHandler.removeMessages(333);
                        progressHandler.sendEmptyMessage(333);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        videoView.setOnInfoListener(this::onVideoInfo);

        // Returns true for every error, which marks it handled, so VideoView skips its own error
        // handling.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                try {
                    // For this one extra code the same Uri is reloaded and restarted, once; every
                    // other error, or this one again, switches to the failure layout.
                    if (extra == -1021 && !errorRetried) {
                        // Set before reloading, so a second -1021 on the retried load goes to the
                        // failure branch.
                        errorRetried = true;
                        Uri videoUri = Uri.parse(media.getPath());
                        videoView.setVideoURI(videoUri);
                        videoView.requestFocus();
                        videoView.start();
                    } else {
                        // Failure layout: a centered square three quarters of the screen width,
                        // applied to both containers. A 1080 px-wide display gives 810 x 810.
                        int squareSize = getResources().getDisplayMetrics().widthPixels * 3 / 4;
                        FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(squareSize, squareSize);
                        parentParams.gravity = Gravity.CENTER;
                        videoParent.setLayoutParams(parentParams);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(squareSize, squareSize);
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        videoLayout.setLayoutParams(layoutParams);
                        // openWithButton's visibility doubles as the failure flag that openPreview
                        // checks.
                        openWithButton.setVisibility(View.VISIBLE);
                        sorryLayout.setVisibility(View.VISIBLE);
                        if (dialog != null && !dialog.isShowing()) {
                            dialog.show();
                        }
                        playImageView.setVisibility(View.GONE);
                        cardView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. Progress set by ProgressHandler arrives with
                // fromUser false, so its updates never trigger a seek. Progress is in seconds, so
                // 42 seeks to 42,000 ms.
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

        homeButton.setOnClickListener((c) -> {
            try {
                // CLEAR_TOP together with SINGLE_TOP returns to an existing LauncherActivity in
                // the task and closes the activities above it, instead of stacking a new one.
                Intent launcherIntent = new Intent(this, LauncherActivity.class);
                launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(launcherIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // All five share buttons share this one Animation instance, so the single listener set
        // below handles every share and shareTarget selects the destination.
        this.scaleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale);

        // Each share button only animates and records its code; the share itself happens when the
        // animation ends.
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookButton.startAnimation(VideoSaveActivity.this.scaleAnimation);
                VideoSaveActivity.this.shareTarget = 1;
            }
        });

        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                whatsappButton.startAnimation(VideoSaveActivity.this.scaleAnimation);
                VideoSaveActivity.this.shareTarget = 2;
            }
        });

        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twitterButton.startAnimation(VideoSaveActivity.this.scaleAnimation);
                VideoSaveActivity.this.shareTarget = 3;
            }
        });

        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instagramButton.startAnimation(VideoSaveActivity.this.scaleAnimation);
                VideoSaveActivity.this.shareTarget = 4;
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moreButton.startAnimation(VideoSaveActivity.this.scaleAnimation);
                VideoSaveActivity.this.shareTarget = 6;
            }
        });

        VideoSaveActivity.this.scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationRepeat(Animation scaleAnimation) {
            }

            public void onAnimationStart(Animation scaleAnimation) {
            }

            // Dispatches on the code recorded by the last tapped button. Codes 1 to 4 check the
            // target with isPackageInstalled first, and a toast reports a missing app. Code 6
            // names no package and lets the user pick any app that accepts a video.
            public void onAnimationEnd(Animation scaleAnimation) {
                Uri videoUri, uri2;
                Intent shareImageIntent, chooserIntent;
                switch (VideoSaveActivity.this.shareTarget) {
                    case 1:

                        // The result is stored in the field and immediately read back to choose
                        // between sharing and the toast.
                        VideoSaveActivity.this.packageInstalled = VideoSaveActivity.this.isPackageInstalled("com.facebook.katana");
                        if (VideoSaveActivity.this.packageInstalled) {
                            try {
                                shareImageIntent = new Intent(Intent.ACTION_SEND);
                                videoUri = Uri.parse(media.getPath());
                                shareImageIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                                shareImageIntent.setType("video/*");
                                shareImageIntent.setPackage("com.facebook.katana");
                                // Facebook's intent is pinned to its package and still wrapped in
                                // a chooser titled "Share Image".
                                startActivity(Intent.createChooser(shareImageIntent, "Share Image"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        Toast.makeText(VideoSaveActivity.this.getApplicationContext(), "Facebook is not currently installed on your phone", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        VideoSaveActivity.this.packageInstalled = VideoSaveActivity.this.isPackageInstalled("com.whatsapp");
                        if (VideoSaveActivity.this.packageInstalled) {
                            try {
                                videoUri = Uri.parse(media.getPath());
                                shareImageIntent = new Intent();
                                shareImageIntent.setAction(Intent.ACTION_SEND);
                                shareImageIntent.setPackage("com.whatsapp");
                                shareImageIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                                shareImageIntent.setType("video/*");
                                // Grants the receiving app read access to the content Uri for this
                                // share.
                                shareImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(shareImageIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        Toast.makeText(VideoSaveActivity.this.getApplicationContext(), "WhatsApp is not currently installed on your phone", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        VideoSaveActivity.this.packageInstalled = VideoSaveActivity.this.isPackageInstalled("com.twitter.android");
                        if (VideoSaveActivity.this.packageInstalled) {
                            shareImageIntent = new Intent(Intent.ACTION_SEND);
                            videoUri = Uri.parse(media.getPath());
                            shareImageIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                            shareImageIntent.setType("video/*");
                            shareImageIntent.setPackage("com.twitter.android");
                            startActivity(shareImageIntent);
                            break;
                        }
                        Toast.makeText(VideoSaveActivity.this.getApplicationContext(), "Twitter is not currently installed on your phone", Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        VideoSaveActivity.this.packageInstalled = VideoSaveActivity.this.isPackageInstalled("com.instagram.android");
                        if (VideoSaveActivity.this.packageInstalled) {
                            try {
                                videoUri = Uri.parse(media.getPath());
                                shareImageIntent = new Intent();
                                shareImageIntent.setAction(Intent.ACTION_SEND);
                                shareImageIntent.setPackage("com.instagram.android");
                                shareImageIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                                shareImageIntent.setType("video/*");
                                shareImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(shareImageIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        Toast.makeText(VideoSaveActivity.this.getApplicationContext(), "Instagram is not currently installed on your phone", Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        VideoSaveActivity.this.packageInstalled = VideoSaveActivity.this.isPackageInstalled("com.google.android.apps.plus");
                        if (VideoSaveActivity.this.packageInstalled) {
                            uri2 = Uri.parse(media.getPath());
                            shareImageIntent = new Intent();
                            shareImageIntent.setAction(Intent.ACTION_SEND);
                            shareImageIntent.putExtra(Intent.EXTRA_STREAM, uri2);
                            shareImageIntent.setType("video/*");
                            shareImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareImageIntent.setPackage("com.google.android.apps.plus");
                            startActivity(shareImageIntent);
                            break;
                        }
                        Toast.makeText(VideoSaveActivity.this.getApplicationContext(), "Google Plus is not installed on your phone", Toast.LENGTH_SHORT).show();
                        return;
                    case 6:
                        // Without setPackage, the chooser lists every app that accepts a video
                        // stream.
                        uri2 = Uri.parse(media.getPath());
                        shareImageIntent = new Intent();
                        shareImageIntent.setAction(Intent.ACTION_SEND);
                        shareImageIntent.putExtra(Intent.EXTRA_STREAM, uri2);
                        shareImageIntent.setType("video/*");
                        shareImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        chooserIntent = Intent.createChooser(shareImageIntent, "Sending email...");
                        startActivity(chooserIntent);
                        break;
                }
            }
        });
    }

    /**
     * The cached ad came from the shared holder, so it is only dropped here. The ad this activity
     * loaded itself is destroyed, as is the ad view. The progress loop ends here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message on this handler, not only code
        // 333.
        progressHandler.removeCallbacksAndMessages(null);
        try {
            if (cachedAd != null) {
                cachedAd = null;
            }
            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            if (adHolder != null) {
                adHolder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved in seconds; for example, 42 at pause becomes a seekTo of 42,000 ms on resume.
        savedProgress = seekBar.getProgress();
        videoView.pause();
        playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on first start, when savedProgress is still 0, so it seeks to the beginning.
        seekBar.setProgress(savedProgress);
        videoView.seekTo(savedProgress * 1000);
    }

    /**
     * A visible openWithButton means a failure path has run, so the preview is refused with a
     * toast. Otherwise VideoPreviewActivity receives the raw path as "video_path".
     */
    private void openPreview(View view) {
        try {
            if (openWithButton.getVisibility() != View.VISIBLE) {
                startActivity(new Intent(this, VideoPreviewActivity.class).putExtra("video_path", media.getPath()));
            } else {
                Toast.makeText(this, "We can't play this video", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when the player is ready. A width or height of 0 or less is treated as a playback
     * failure and gets the square failure layout. Otherwise the seek bar maximum becomes the
     * duration in whole seconds (95,500 ms gives 95), the layout is fitted once, playback and the
     * ProgressHandler loop start, and PausePlaybackRunnable is posted so the screen settles paused
     * with the card shown.
     */
    private void onVideoPrepared(MediaPlayer preparedMediaPlayer) {
        try {
            if (preparedMediaPlayer.getVideoWidth() <= 0 || preparedMediaPlayer.getVideoHeight() <= 0) {
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                int squareSize = getResources().getDisplayMetrics().widthPixels * 3 / 4;
                FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(squareSize, squareSize);
                parentParams.gravity = Gravity.CENTER;
                videoParent.setLayoutParams(parentParams);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(squareSize, squareSize);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                videoLayout.setLayoutParams(layoutParams);
                // The failure views are switched only when the dialog was not already showing.
                if (!dialog.isShowing()) {
                    dialog.show();
                    playImageView.setVisibility(View.GONE);
                    openWithButton.setVisibility(View.VISIBLE);
                    sorryLayout.setVisibility(View.VISIBLE);
                    cardView.setVisibility(View.VISIBLE);
                }
            } else {
                seekBar.setMax(videoView.getDuration() / 1000);
                if (!layoutAdjusted) {
                    // Guarded by layoutAdjusted, because prepare can fire again, for example after
                    // the error retry reloads the Uri.
                    fitVideoToAspectRatio(preparedMediaPlayer);
                    layoutAdjusted = true;
                }
                // Handler() without a looper argument binds to this thread's looper. The pause
                // runs about 200 ms after the videoView.start call below.
                new Handler().postDelayed(new PausePlaybackRunnable(this), 200);
                progressHandler.sendEmptyMessage(333);
                videoView.start();
                playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openVideoWithExternalPlayer(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(media.getPath());
            intent.setDataAndType(uri, "video/*");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "The device has no inbuilt players to play this " + getFileExtension(getApplicationContext(), Uri.parse(media.getPath())), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats a negative extra code, or a what code of 10951, as a failure and applies the same
     * square failure layout as onError. Returns false, so VideoView sees the info as not handled.
     */
    private boolean onVideoInfo(MediaPlayer mp, int what, int extra) {
        if (extra < 0 || what == 10951) {
            int width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
            FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(width, width);
            parentParams.gravity = Gravity.CENTER;
            videoParent.setLayoutParams(parentParams);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, width);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            videoLayout.setLayoutParams(layoutParams);
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
            playImageView.setVisibility(View.GONE);
            openWithButton.setVisibility(View.VISIBLE);
            sorryLayout.setVisibility(View.VISIBLE);
            cardView.setVisibility(View.VISIBLE);
        }
        return false;
    }

    /**
     * Fits the video inside the parent by comparing aspect ratios and filling whichever dimension
     * limits the size first. With a 1080x900 parent (1.2), a 1920x1080 video (1.78) becomes
     * 1080x607, while a 1080x1920 video (0.5625) becomes 506x900. The parent size is read as laid
     * out at call time.
     */
    private void fitVideoToAspectRatio(MediaPlayer mediaPlayer) {
        float videoWidth = mediaPlayer.getVideoWidth();
        float videoHeight = mediaPlayer.getVideoHeight();
        float videoProportion = videoWidth / videoHeight;
        int parentWidth = videoParent.getWidth();
        int parentHeight = videoParent.getHeight();
        float parentProportion = (float) parentWidth / parentHeight;
        // lp is videoView's own LayoutParams object. It is changed in place and also set on
        // videoLayout, and videoParent then gets fresh centered FrameLayout params of the same
        // size.
        android.view.ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        if (videoProportion > parentProportion) {
            lp.width = parentWidth;
            lp.height = (int) (parentWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * parentHeight);
            lp.height = parentHeight;
        }
        videoLayout.setLayoutParams(lp);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(lp.width, lp.height);
        params.gravity = Gravity.CENTER;
        videoParent.setLayoutParams(params);
    }

    /**
     * Fills adView from cachedAd when present, otherwise from nativeAd, then replaces whatever the
     * placeholder held with the inflated ad layout. adView must already have been found inside
     * inflatedAdView, as both callers ensure.
     */
    private void showNativeAd(View inflatedAdView, FrameLayout adPlaceholder) {
        try {
            if (cachedAd != null) {
                VideoEditorApplication.getInstance().getAdsManager().populateNativeAdView(cachedAd, adView);
            } else {
                VideoEditorApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, adView);
            }
            adPlaceholder.removeAllViews();
            adPlaceholder.addView(inflatedAdView);
            adPlaceholder.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the resolver for the Uri's content type and maps that type to an extension through
     * MimeTypeMap.
     */
    public String getFileExtension(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getExtensionFromMimeType(resolver.getType(uri));
    }

    /**
     * Self-rescheduling progress updater. Once started it keeps running every 500 ms until the
     * activity is destroyed. It sets the seek bar in whole seconds and the labels as mm:ss.
     */
    public class ProgressHandler extends Handler {
        int currentSeconds;

        public void handleMessage(Message message) {
            // The next tick is queued before the body runs, so updates arrive every 500 ms until
            // messages are removed.
            sendEmptyMessageDelayed(333, 500);
            int currentPosition = videoView.getCurrentPosition();
            // Integer division truncates, so 4,999 ms gives 4 seconds.
            this.currentSeconds = currentPosition / 1000;
            seekBar.setProgress(this.currentSeconds);
            long minutes;
            long seconds;
            String duration, currTime;

            int totalDuration = videoView.getDuration();
            int position = videoView.getCurrentPosition();
            // Minutes are not capped at 59, and seconds are the remainder: 125,000 ms gives
            // "02:05" and 3,725,000 ms gives "62:05".
            minutes = TimeUnit.MILLISECONDS.toMinutes(totalDuration);
            seconds = TimeUnit.MILLISECONDS.toSeconds(totalDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalDuration));
            duration = String.format("%02d:%02d", minutes, seconds);

            minutes = TimeUnit.MILLISECONDS.toMinutes(position);
            seconds = TimeUnit.MILLISECONDS.toSeconds(position) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position));
            currTime = String.format("%02d:%02d", minutes, seconds);

            currentTimeText.setText(currTime);
            totalDurationText.setText(duration);
        }
    }
}
