/*
 * Lets the user lay a picture frame, photos and stickers over a chosen video, then burns that
 * overlay into a new MP4 and opens the save screen. onCreate loads the video path from the intent
 * into a VideoView, sizes the view to the clip, and keeps a seek bar and time labels current
 * through a handler that re-posts itself. The frame list puts a frame drawable into an overlay
 * image view and opens the gallery, crop and sticker screens, whose results return through
 * onActivityResult as stickers. On create, the capture layout is drawn into a PNG, an AsyncTask
 * builds ffmpeg arguments that scale that PNG to the video size and lay it over the clip, and the
 * async session's callbacks move the progress arc, copy the result to the public Movies folder and
 * open the save screen.
 */
package com.velradex.video.editor.maker.all.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.ExecuteCallback;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Session;
import com.arthenica.ffmpegkit.Statistics;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.velradex.video.editor.maker.all.ArcProgress.ArcProgress;
import com.velradex.video.editor.maker.all.Crop.CropImage;
import com.velradex.video.editor.maker.all.MediaFileUtils;
import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.StickerView_String.StickerViewString;
import com.velradex.video.editor.maker.all.StoragePathHelper;
import com.velradex.video.editor.maker.all.VideoSaveActivity;
import com.velradex.video.editor.maker.all.application.VideoEditorApplication;
import com.velradex.video.editor.maker.all.media.Media;

import utils.NetworkUtils;
import ads.NativeAdHolder;
import sticker.BitmapSticker;
import sticker.StickerItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ImageOverlayToVideoActivity extends AppCompatActivity {

    VideoView videoView;
    private LinearLayout overlayItemsLayout;
    private SeekBar seekBar;
    private TextView currentTimeText, totalDurationText;
    private StickerViewString stickerView;
    private ImageButton playPauseButton;
    private CardView overlayCardView;
    private RelativeLayout videoParentLayout, capturingLayout;
    /**
     * Runs the 500 ms refresh loop for the seek bar and time labels; onPrepared and the play
     * button start it, and pause, completion and onDestroy stop it.
     */
    private ProgressUpdateHandler progressHandler;
    private ImageButton createVideoButton;
    private Button pickImageButton;
    private ImageView overlayFrameImage;
    /**
     * Each animation that gets a listener is its own instance, because setAnimationListener keeps
     * one listener per Animation; a shared instance would run whichever listener was set last.
     */
    private Animation slideUpAnim, slideDownAnim, slideDownBackAnim, slideDownItemsAnim, bounceDoneAnim, bouncePickAnim, bounceCreateAnim;
    /**
     * Absolute path of the PNG snapshot of the capture layout, written just before the task starts
     * and passed to ffmpeg as the second input.
     */
    private String overlayImagePath;
    /**
     * Display size in pixels, read in onCreate; the task falls back to these when the video's
     * width or height metadata does not parse as an integer.
     */
    public int screenWidth, screenHeight;
    /**
     * Replaced in doInBackground before each run, so runFfmpeg is only ever called with a freshly
     * built array.
     */
    private String[] ffmpegArgs = {};
    private String selectedVideoPath;
    /**
     * Set by the task to a fixed prefix, used in the working file name, the saved copy's name and
     * the Media name.
     */
    String overlayFilePrefix;
    /**
     * Built once by setupCreationDialog and reused for every export; the create button,
     * onPreExecute, the cancel button and the ffmpeg callback show or dismiss it.
     */
    Dialog progressDialog;
    ArcProgress arcProgress;
    /**
     * Working MP4 in the hidden app folder, set by each task run; the save step copies it out and
     * the cancel button deletes it.
     */
    String outputVideoPath;
    /**
     * Checked once, in runFfmpeg, before a session starts; after a session exists, a cancel acts
     * through ffmpegSession instead.
     */
    private boolean creationCancelled;
    // Index 0 is the photo/sticker picker item, index 1 is the "no frame" item
    private Integer[] frameResources = new Integer[]{R.drawable.mynoframe, R.drawable.mynoframe, R.drawable.happy_birthday_frame, R.drawable.gold_color_designed_frame, R.drawable.its_time_for_celebrations_frame, R.drawable.brown_color_leafs_frame,
            R.drawable.brown_color_frame, R.drawable.happy_wedding_anniversary_frame, R.drawable.flowers_frame, R.drawable.friends_forever_frame, R.drawable.love_frame, R.drawable.our_love_journey_frame, R.drawable.multi_color_and_shapes_frame,
            R.drawable.love_video_frame, R.drawable.yellow_color_paint_frame, R.drawable.teal_color_frame, R.drawable.pink_color_love_symbols_frame, R.drawable.my_travelling_memories_frame, R.drawable.white_color_designed_frame, R.drawable.star_kids_frame,
            R.drawable.different_pattern_frame, R.drawable.celebrations_frame};
    /**
     * Read in the success callback: when true the dialog is dismissed and the screen closes
     * without opening the save screen.
     */
    boolean exitRequested = false;
    /**
     * Temp copy of the gallery image; the crop screen receives its path, and the crop result is
     * decoded from the same path.
     */
    private File pickedImageFile;
    /**
     * Backing list for the frame adapter, in the same order as frameResources, so positions 0 and
     * 1 keep their special meaning.
     */
    private ArrayList<Integer> frames;
    /**
     * Allows a single reload when the prepared player reports zero duration; a second zero closes
     * the screen.
     */
    private boolean loadRetried = false;
    private boolean errorRetried;
    /**
     * Filled in by the save step of the ffmpeg callback and passed to the save screen as the
     * media_object Parcelable; it stays null if no Uri came back.
     */
    Media savedMedia;
    Uri savedUri;
    /**
     * Seek-bar position in whole seconds, stored in onPause and restored in onResume.
     */
    private int savedProgress = 0;
    /**
     * The most recently started async session; the cancel button and runFfmpeg's early exit call
     * cancel on it.
     */
    private FFmpegSession ffmpegSession;
    /**
     * Size given to the VideoView layout by fitVideoToParent, in view pixels rather than video
     * pixels; the task compares the two only to choose the portrait or landscape argument branch.
     */
    private int videoWidth, videoHeight;
    /**
     * Set after the first fit, so later prepares, such as the reload after a zero duration, keep
     * the layout already applied.
     */
    private boolean layoutApplied = false;
    /**
     * Clip length in whole seconds, rounded up, set in onPreExecute and used as the end of the
     * overlay's enable window.
     */
    private int videoDurationSeconds;
    /**
     * Native ad pieces for the progress dialog: nativeAd is the cached ad from the holder,
     * pendingNativeAd a freshly loaded one, and populateAdView uses the cached ad when present.
     */
    private LinearLayout nativeAdParent;
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;
    private View adView;
    private FrameLayout adPlaceholder;
    private NativeAdHolder nativeAdHolder;
    /**
     * Owned by this screen: onDestroy calls destroy on it, while the cached nativeAd is only
     * dropped.
     */
    private NativeAd pendingNativeAd;

    /**
     * Finds views, reads the video path, then wires the player, seek bar, buttons and sticker
     * listeners. Without a selectedVideoPath extra the screen finishes and returns before any
     * listener is set, so every later handler can rely on the path being non-null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called right after super.onCreate so overridePendingTransition sets the slide used as
        // this screen opens.
        applyEnterTransition();
        setContentView(R.layout.activity_image_overlay);
        videoView = findViewById(R.id.videoview_overlay);
        seekBar = findViewById(R.id.videoview_seekbar_overlay);
        playPauseButton = findViewById(R.id.video_pause_play_imgbutton_overlay);
        overlayCardView = findViewById(R.id.overlayCardview);
        overlayCardView.setVisibility(View.INVISIBLE);
        progressHandler = new ProgressUpdateHandler();
        createVideoButton = findViewById(R.id.createVideo);
        pickImageButton = findViewById(R.id.pickImage);
        overlayFrameImage = findViewById(R.id.overlayFrameImgv);
        stickerView = findViewById(R.id.stickerRelativeLayout);
        stickerView.setConstrained(true);
        capturingLayout = findViewById(R.id.overlayCapturingLayout);
        videoParentLayout = findViewById(R.id.videoview_overlay_parentLayout);
        currentTimeText = findViewById(R.id.video_currently_playing_time_tv_overlay);
        totalDurationText = findViewById(R.id.video_total_duration_tv_overlay);
        overlayItemsLayout = findViewById(R.id.overlayItemsLayout);
        slideUpAnim = AnimationUtils.loadAnimation(this, R.anim.slide_up2);
        slideDownAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slideDownBackAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slideDownItemsAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        bounceDoneAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        bouncePickAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        bounceCreateAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);


        selectedVideoPath = getIntent().getStringExtra("selectedVideoPath");
        if (selectedVideoPath == null) {
            finish();
            return;
        }

        // Screen size is kept as the fallback output size for the task when the video metadata
        // cannot be parsed.
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Preparation is asynchronous; VideoView stores the listeners set below and calls them
        // when its own prepare finishes, so setting them after the path still catches the first
        // prepare.
        videoView.setVideoPath(selectedVideoPath);
        // Built now, before any export, so the ad in the dialog can load while the user edits the
        // overlay.
        setupCreationDialog();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // A duration of zero from both the player and the view is treated as an unreadable
                // clip: the path is set again once, and a second zero shows a message and closes
                // the screen.
                if (mediaPlayer.getDuration() == 0 && videoView.getDuration() == 0) {
                    if (loadRetried) {
                        Toast.makeText(ImageOverlayToVideoActivity.this, "This video can't process...", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        videoView.setVideoPath(selectedVideoPath);
                        loadRetried = true;
                    }
                } else {
                    // Fits the view to the parent only on the first successful prepare and stores
                    // the fitted size for the task.
                    if (!layoutApplied) {
                        fitVideoToParent(mediaPlayer);
                        layoutApplied = true;
                    }
                    // The seek bar counts whole seconds, so a 95500 ms clip gets a maximum of 95
                    // and one step is one second.
                    seekBar.setMax(videoView.getDuration() / 1000);
                    // Playback starts, the refresh loop gets its first tick, and 200 ms later the
                    // video is paused with the play icon shown, so the preview displays a frame
                    // and then waits with the overlay card visible.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            overlayCardView.setVisibility(View.VISIBLE);
                            videoView.pause();
                            playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        }
                    }, 200);
                    progressHandler.sendEmptyMessage(0);
                    videoView.start();
                    playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                }
            }
        });

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // When extra is negative or what equals 10951, the view becomes a square three
                // quarters of the screen width wide, 810 px on a 1080 px screen, a message shows
                // and the screen closes. Returning false leaves the player's default info handling
                // in place.
                if (extra < 0 || what == 10951) {
                    int size = getResources().getDisplayMetrics().widthPixels * 3 / 4;
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
                    videoParentLayout.setLayoutParams(params);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                    videoView.setLayoutParams(layoutParams);
                    overlayCardView.setVisibility(View.VISIBLE);
                    videoView.pause();
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    Toast.makeText(ImageOverlayToVideoActivity.this, "We can't process with this video.", Toast.LENGTH_SHORT).show();
                    finish();
                }
                return false;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // On completion the bar is pushed to its maximum, the refresh loop stops so it
                // does not overwrite that, and the play icon returns.
                seekBar.setProgress(videoView.getDuration() / 1000);
                progressHandler.removeMessages(0);
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // For this extra code the source is loaded again as a Uri and restarted, once.
                // Returning true marks the error as handled, so the completion listener is not
                // called.
                if (extra == -1021 && !errorRetried) {
                    errorRetried = true;
                    Uri videoUri = Uri.parse(selectedVideoPath);
                    videoView.setVideoURI(videoUri);
                    videoView.requestFocus();
                    videoView.start();
                    return true; // Error was handled
                }
                // Every other error, or this one again, closes the screen after a 500 ms delay,
                // with the exit slide transition.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyExitTransition();
                        Toast.makeText(ImageOverlayToVideoActivity.this, "This video can't play.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }, 500);
                return true;
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player; the handler's own setProgress calls every 500
                // ms would otherwise seek the video on each tick.
                if (fromUser) {
                    // Progress is in seconds and seekTo takes milliseconds, so position 12 seeks
                    // to 12000 ms.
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
                // Like the other controls here, the play button first deselects any sticker and
                // hides its border.
                if (stickerView != null) {
                    stickerView.setShowBorder(false);
                    stickerView.clearCurrentSticker();
                }
                // Playback and the refresh loop are started and stopped together, so the labels
                // only tick while the video plays.
                if (videoView.isPlaying()) {
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    videoView.pause();
                    progressHandler.removeMessages(0);
                    playPauseButton.setContentDescription("play");
                } else {
                    videoView.start();
                    playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    progressHandler.sendEmptyMessage(0);
                    playPauseButton.setContentDescription("pause");
                }
            }
        });
        setupFrameList();
        pickImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stickerView != null) {
                    stickerView.setShowBorder(false);
                    stickerView.clearCurrentSticker();
                }
                // The listener is set just after startAnimation, which still works because the
                // animation begins on a later frame; each tap replaces the previous listener on
                // this shared instance.
                view.startAnimation(bouncePickAnim);
                bouncePickAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                            playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After the bounce ends, the frame panel slides up 50 ms later; the video
                        // was already paused when the bounce started.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                overlayItemsLayout.startAnimation(slideUpAnim);
                                overlayItemsLayout.setVisibility(View.VISIBLE);
                            }
                        }, 50);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });
        createVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Create flow: bounce, pause the preview, deselect stickers, hide the panel,
                // snapshot the overlay, then start the export task.
                view.startAnimation(bounceCreateAnim);
                bounceCreateAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                            playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Deselecting before the snapshot keeps the sticker border out of the
                        // captured PNG.
                        if (stickerView != null) {
                            stickerView.setShowBorder(false);
                            stickerView.clearCurrentSticker();
                        }
                        if (overlayItemsLayout.getVisibility() == View.VISIBLE) {
                            overlayItemsLayout.startAnimation(slideDownAnim);
                            overlayItemsLayout.setVisibility(View.GONE);
                        }
                        // captureView returns null for a zero-size or failed draw;
                        // saveBitmapToFile then fails inside its try at compress and returns null
                        // too, so either failure lands in the toast branch and no task starts.
                        overlayImagePath = saveBitmapToFile(captureView(capturingLayout));
                        if (overlayImagePath != null) {
                            // Shown here so the dialog appears at once; onPreExecute checks
                            // isShowing too, so it is never shown twice.
                            if (progressDialog != null && !progressDialog.isShowing()) {
                                progressDialog.show();
                            }
                            // Cleared for each run here, not in the task, so a cancel tapped
                            // while the task prepares its arguments is kept.
                            creationCancelled = false;
                            // A new task is created for each export because an AsyncTask instance
                            // can execute only once.
                            new OverlayVideoTask().execute();
                        } else {
                            Toast.makeText(ImageOverlayToVideoActivity.this, "Adding overlay is getting error. Try again ", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets VideoView handle the touch as well; the listener only
                // deselects stickers.
                if (stickerView != null) {
                    stickerView.setShowBorder(false);
                    stickerView.clearCurrentSticker();
                }
                return false;
            }
        });
        stickerView.setOnStickerActionListener(new StickerViewString.StickerActionListener() {
            @Override
            public void onStickerAdded(StickerItem sticker) {
            }

            @Override
            public void onStickerClicked(StickerItem sticker) {
            }

            @Override
            public void onStickerDeleted(StickerItem sticker) {
            }

            @Override
            public void onStickerDragFinished(StickerItem sticker) {
                // Each finished drag deselects the sticker, so the border does not stay visible
                // after moving it.
                if (stickerView != null) {
                    stickerView.setShowBorder(false);
                    stickerView.clearCurrentSticker();
                }
            }

            @Override
            public void onStickerTouchedDown(StickerItem sticker) {
            }

            @Override
            public void onStickerZoomFinished(StickerItem sticker) {

            }

            @Override
            public void onStickerFlipped(StickerItem sticker) {
            }
        });
    }

    /**
     * Created on the main thread in onCreate, so its no-argument Handler constructor binds it to
     * the main looper and handleMessage can update views directly.
     */
    public class ProgressUpdateHandler extends Handler {
        int lastSeconds;

        @Override
        public void handleMessage(Message msg) {
            // The next tick is posted before the update runs, so the loop keeps running every 500
            // ms until removeMessages(0) is called by pause, completion or the play button, or
            // onDestroy clears it.
            sendEmptyMessageDelayed(0, 500);
            // Integer division truncates, so a position of 12800 ms shows as 12 on the bar.
            lastSeconds = videoView.getCurrentPosition() / 1000;
            seekBar.setProgress(lastSeconds);
            int duration = videoView.getDuration();
            int currentPosition = videoView.getCurrentPosition();

            // Minutes and the leftover seconds: 125000 ms gives 2 minutes and 125 - 120 = 5
            // seconds, shown as "02:05". Clips of 100 minutes or more show three minute digits.
            String formattedTotal = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(duration),
                    TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
            );

            String formattedCurrent = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(currentPosition),
                    TimeUnit.MILLISECONDS.toSeconds(currentPosition) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition))
            );

            currentTimeText.setText("" + formattedCurrent);
            totalDurationText.setText("" + formattedTotal);
        }
    }

    /**
     * Sets the slide-in-from-right transition; it must run while the screen is opening to take
     * effect.
     */
    protected void applyEnterTransition() {
        overridePendingTransition(
                R.anim.slide_from_right,
                R.anim.slide_to_left
        );
    }

    /**
     * Sets the reverse slide; callers invoke it just after finish or super.onBackPressed, when the
     * closing transition is chosen.
     */
    protected void applyExitTransition() {
        overridePendingTransition(
                R.anim.slide_from_left,
                R.anim.slide_to_right
        );
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open frame panel, hiding it when the slide ends; only a back press
        // with the panel hidden leaves the screen.
        if (overlayItemsLayout.getVisibility() == View.VISIBLE) {
            overlayItemsLayout.startAnimation(slideDownBackAnim);
            slideDownBackAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    overlayItemsLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            super.onBackPressed();
            applyExitTransition();
        }
    }

    private void setupFrameList() {
        // Wires the done button, which slides the panel away, then fills the horizontal frame list
        // from frameResources.
        ImageButton imageButton = findViewById(R.id.framesSelectionDone);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(bounceDoneAnim);
                bounceDoneAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            if (stickerView != null) {
                                stickerView.setShowBorder(false);
                                stickerView.clearCurrentSticker();
                            }
                            overlayItemsLayout.startAnimation(slideDownItemsAnim);
                            slideDownItemsAnim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    overlayItemsLayout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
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
        RecyclerView recyclerView = findViewById(R.id.framesRecyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        frames = new ArrayList<>();
        // The list keeps frameResources' order; positions 0 and 1 carry the same placeholder
        // drawable but are drawn as the picker and the no-frame item.
        Collections.addAll(frames, frameResources);
        FramesAdapter adapter = new FramesAdapter(frames);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Adapter for frames
     */
    private class FramesAdapter extends RecyclerView.Adapter<FramesAdapter.FrameViewHolder> {

        /**
         * Starts at -1 so no row shows the check mark and the overlay image is left alone until a
         * frame is tapped.
         */
        private ArrayList<Integer> frames;
        private int selectedPosition = -1; // To track the selected position

        /**
         * Keeps the list it is given; getItemCount and binding both read it.
         */
        public FramesAdapter(ArrayList<Integer> frames) {
            this.frames = frames;
        }

        @Override
        public FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.frames_recyclerv_item, parent, false);
            return new FrameViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FrameViewHolder holder, int position) {

            int framePos = holder.getAdapterPosition(); // Cache position for later use

            // Visibility adjustments based on item index
            holder.noFramesText.setVisibility(framePos == 1 ? View.VISIBLE : View.GONE);
            // Row 0 shows only the gallery and sticker buttons with its frame card hidden; every
            // other row shows its frame card.
            holder.photoStickersLayout.setVisibility(framePos == 0 ? View.VISIBLE : View.GONE);
            holder.frameCardView.setVisibility(framePos == 0 ? View.GONE : View.VISIBLE);

            // Load frame image
            if (framePos != 1) {
                // Frame drawables load through Glide; row 1 is set directly with setImageResource.
                com.bumptech.glide.Glide.with(ImageOverlayToVideoActivity.this)
                        .load(frames.get(framePos))
                        .into(holder.frameImage);
            } else {
                holder.frameImage.setImageResource(frames.get(framePos));
            }

            // Handle frame selection
            holder.frameImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (stickerView != null) {
                            stickerView.setShowBorder(false);
                            stickerView.clearCurrentSticker();
                        }
                        // The click stores the captured position and rebinds every row; the
                        // overlay image changes during that rebind below, not in the click itself.
                        selectedPosition = framePos;
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Apply selection visuals
            if (selectedPosition == framePos) {
                // Binding the selected row sets overlayFrameImage: a frame row shows its drawable
                // and a check mark, while row 1 clears the overlay with resource 0 and shows no
                // check mark.
                if (framePos != 1) {
                    overlayFrameImage.setImageResource(frames.get(framePos));
                    holder.selectedDoneImage.setVisibility(View.VISIBLE);
                } else {
                    overlayFrameImage.setImageResource(0);
                    holder.selectedDoneImage.setVisibility(View.GONE);
                }
            } else {
                holder.selectedDoneImage.setVisibility(View.GONE);
            }

            // Sticker and Gallery picker click handlers
            holder.addStickerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (stickerView != null) {
                            stickerView.setShowBorder(false);
                            stickerView.clearCurrentSticker();
                        }
                        // The panel slides away before the sticker screen opens; its pick returns
                        // as request 346.
                        overlayItemsLayout.startAnimation(slideDownAnim);
                        overlayItemsLayout.setVisibility(View.GONE);
                        Intent intent = new Intent(ImageOverlayToVideoActivity.this, StickersActivity.class);
                        startActivityForResult(intent, 346);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            holder.addGalleryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (stickerView != null) {
                            stickerView.setShowBorder(false);
                            stickerView.clearCurrentSticker();
                        }
                        overlayItemsLayout.startAnimation(slideDownAnim);
                        overlayItemsLayout.setVisibility(View.GONE);
                        // Opens a chooser over the gallery picker; the image returns as request
                        // 345 and is copied to a temp file before cropping.
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(
                                Intent.createChooser(photoPickerIntent, "Select Image"),
                                345
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts every row, including the picker at 0 and the no-frame item at 1.
            return frames.size();
        }

        public class FrameViewHolder extends RecyclerView.ViewHolder {
            ImageView frameImage, selectedDoneImage;
            LinearLayout photoStickersLayout, addGalleryLayout, addStickerLayout;
            CardView frameCardView;
            TextView noFramesText;

            /**
             * Looks up each row's views once, so binding only changes visibility, images and
             * listeners.
             */
            public FrameViewHolder(View itemView) {
                super(itemView);
                frameImage = itemView.findViewById(R.id.frames_iv);
                photoStickersLayout = itemView.findViewById(R.id.photo_stickers_layout);
                frameCardView = itemView.findViewById(R.id.frame_img_cardv);
                noFramesText = itemView.findViewById(R.id.noFramesTv);
                addGalleryLayout = itemView.findViewById(R.id.addGalleryImage);
                addStickerLayout = itemView.findViewById(R.id.addSticker);
                selectedDoneImage = itemView.findViewById(R.id.selectedDoneImgV);
            }
        }
    }

    /**
     *
     * Decode small bitmap
     */
    private Bitmap decodeScaledBitmap(String path) {
        // Returns the file decoded at reduced size and turned by its EXIF rotation, or null when
        // the file does not decode or an exception is caught.
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // Decode dimensions only
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            // Calculate sample size
            int width = options.outWidth;
            int height = options.outHeight;
            int maxDim = 500;
            int sampleSize = 1;
            if (Math.max(width, height) > maxDim) {
                // The sample size is the long side divided by 500: a 4000x3000 photo gets 8 and
                // decodes to about 500x375. Images whose long side is 500 or less keep size 1.
                sampleSize = Math.max(width, height) / maxDim;
            }

            // Decode bitmap with sampling
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            Bitmap decoded = BitmapFactory.decodeFile(path, options);

            if (decoded != null) {
                Matrix matrix = new Matrix();
                // The bitmap is rotated by the EXIF angle, so a photo tagged as turned 90 degrees
                // appears upright as a sticker; filtering smooths the rotated pixels.
                matrix.setRotate(getExifRotation(path));
                bm = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null on any failure; callers pass the result straight into a BitmapSticker.
        return bm;
    }

    /**
     * Startcrop method
     */
    private void startCrop() {
        // Runs only when the gallery copy exists. The 333 result is decoded from pickedImageFile,
        // so only a crop saved back to that path reaches the sticker.
        if (pickedImageFile != null && pickedImageFile.exists()) {
            Intent intent = new Intent(ImageOverlayToVideoActivity.this, CropImage.class);
            intent.putExtra("image-path", pickedImageFile.getAbsolutePath());
            intent.putExtra("scale", true);
            intent.putExtra("aspectX", 0);
            intent.putExtra("aspectY", 0);
            startActivityForResult(intent, 333);
        }
    }

    /**
     * Handles three returns: 345 copies the gallery image to a temp file and opens the crop, 333
     * adds the cropped file as a sticker, and 346 adds the chosen sticker. Cancelled results are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 345) {
            try {
                // A timestamp name keeps each pick separate; the folder is the temp folder emptied
                // after a successful export.
                pickedImageFile = new File(StoragePathHelper.getStoragePath(getApplicationContext()) + "/MyVideoEditor/.dump_temp/", System.currentTimeMillis() + ".jpg");
                if (!pickedImageFile.exists()) {
                    if (!pickedImageFile.getParentFile().exists()) {
                        pickedImageFile.getParentFile().mkdirs();
                    }
                    pickedImageFile.createNewFile();
                }

                // Both streams are closed by try-with-resources before the crop starts, so the
                // crop screen reads a complete file.
                try (InputStream in = getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(pickedImageFile)) {
                    copyStream(in, out);
                }
                // Any exception in creating or copying the file is printed and skips the crop.
                startCrop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (resultCode == RESULT_OK && requestCode == 333) {
            // The cropped image is read back from the same path that was given to the crop screen.
            Bitmap bm = decodeScaledBitmap(pickedImageFile.getAbsolutePath());
            stickerView.addSticker(new BitmapSticker(bm));
        }

        if (resultCode == RESULT_OK && requestCode == 346) {
            Bundle bundle = data.getExtras();
            // IS_DRAWABLE tells how SELECTED_STICKER is stored: an int resource id when true, a
            // file path string when false.
            boolean isDrawable = bundle.getBoolean("IS_DRAWABLE");
            if (isDrawable) {
                Integer id = bundle.getInt("SELECTED_STICKER");
                if (id != null) {
                    // Resource stickers are decoded at full size, unlike the sampled gallery path.
                    Bitmap bm = BitmapFactory.decodeResource(getResources(), id);
                    stickerView.addSticker(new BitmapSticker(bm));
                }
            } else {
                String path = bundle.getString("SELECTED_STICKER");
                Bitmap bm = BitmapFactory.decodeFile(path);
                stickerView.addSticker(new BitmapSticker(bm));
            }

        }
    }

    /**
     * Copies 1 KB at a time until read returns -1; the caller's try-with-resources closes both
     * streams.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int read = in.read(buffer);
            if (read != -1) {
                out.write(buffer, 0, read);
            } else {
                return;
            }
        }
    }

    /**
     * Builds the ffmpeg arguments off the main thread and starts the async session; onPreExecute
     * reads the duration on the UI thread first. doInBackground returns as soon as the session
     * starts, so the dialog is closed later by the session callback, not by onPostExecute.
     */
    private class OverlayVideoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            int width;
            int height;
            // Working output goes into a hidden folder under the storage path; only the finished
            // copy is placed in the public Movies folder.
            String externalFilePath = StoragePathHelper.getStoragePath(getApplicationContext()) + "/.MyVideoEditor";
            File file = new File(externalFilePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            overlayFilePrefix = "overlayvideo";
            // The timestamp gives each run its own name, for example .MyVideoEditor/overlayvideo
            // plus the current milliseconds and .mp4.
            outputVideoPath = externalFilePath + "/" + overlayFilePrefix + System.currentTimeMillis() + ".mp4";
            try {
                // Exceptions from this block are printed and the export continues.
                new RandomAccessFile(new File(outputVideoPath), "r");
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.flush();
                fileOutputStream.close();
                sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + file)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Width and height come back as strings and may be null; Integer.parseInt(null) throws
            // NumberFormatException, which the fallbacks below catch.
            MediaMetadataRetriever extractor = new MediaMetadataRetriever();
            extractor.setDataSource(selectedVideoPath);
            String metadataWidth = extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String metadataHeight = extractor.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            try {
                extractor.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Portrait when the fitted view is narrower than tall. Taking max and min of the two
            // metadata sides ignores the order they are stored in: for 1920 and 1080 this branch
            // scales the PNG to 1080:1920, the other branch to 1920:1080.
            if (videoWidth < videoHeight) {
                try {
                    height = Math.max(Integer.parseInt(metadataHeight), Integer.parseInt(metadataWidth));
                } catch (NumberFormatException e) {
                    height = screenHeight;
                }
                try {
                    width = Math.min(Integer.parseInt(metadataHeight), Integer.parseInt(metadataWidth));
                } catch (NumberFormatException e) {
                    width = screenWidth;
                }
                // Input 1, the PNG, is scaled to the video size and overlaid on input 0 at offset
                // 1,1, enabled from 0 to videoDurationSeconds; audio is re-encoded stereo at 22050
                // Hz and 48000 bps, video as mpeg4 at 15 fps and 2097k, and -y overwrites the
                // output.
                ffmpegArgs = new String[]{"-y", "-i", selectedVideoPath, "-i", overlayImagePath, "-filter_complex", "[1]scale=" + width + ":" + height + "[b];[0][b]overlay=01:01:enable='between(t,0,'" + videoDurationSeconds + "')'", "-ab", "48000", "-ac", "2", "-ar", "22050", "-r", "15", "-b", "2097k", "-vcodec", "mpeg4", "-preset", "ultrafast", outputVideoPath};
            } else {
                // The landscape branch puts the larger side first in the scale filter; a side that
                // fails to parse falls back to a screen dimension.
                try {
                    height = Math.max(Integer.parseInt(metadataHeight), Integer.parseInt(metadataWidth));
                } catch (NumberFormatException e) {
                    height = screenWidth;
                }
                try {
                    width = Math.min(Integer.parseInt(metadataHeight), Integer.parseInt(metadataWidth));
                } catch (NumberFormatException e) {
                    width = screenHeight;
                }
                ffmpegArgs = new String[]{"-y", "-i", selectedVideoPath, "-i", overlayImagePath, "-filter_complex", "[1]scale=" + height + ":" + width + "[b];[0][b]overlay=01:01:enable='between(t,0,'" + videoDurationSeconds + "')'", "-ab", "48000", "-ac", "2", "-ar", "22050", "-r", "15", "-b", "2097k", "-vcodec", "mpeg4", "-preset", "ultrafast", outputVideoPath};
            }
            // Returns right after the session starts; the encode continues on ffmpeg's own thread.
            runFfmpeg(ffmpegArgs);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the dialog if the create button has not already shown it.
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            // This runs on the UI thread before doInBackground. The VideoView duration is read
            // here and then used as the end of the overlay's enable window, rounded up so the
            // window reaches the last frame. A 95500 ms clip gives 96.
            videoDurationSeconds = (videoView.getDuration() + 999) / 1000;
        }

        /**
         * Nothing to do here: the encode is still running, and its callback handles the result.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size. A zero width or height makes
     * createBitmap throw, which is logged and returns null.
     */
    private Bitmap captureView(View view) {
        Bitmap returnedBitmap = null;
        if (view != null) {
            try {
                returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(returnedBitmap);
                view.draw(canvas);
            } catch (Exception e) {
                Log.d("ScreenShotActivity", "Failed to capture screenshot because:" + e.getMessage());
            }
        }
        System.gc();
        return returnedBitmap;
    }

    /**
     * Writes the bitmap as PNG to the temp folder and returns its absolute path, or null on
     * failure after deleting the partial file; a null bitmap fails at compress and takes that
     * path.
     */
    protected String saveBitmapToFile(Bitmap bitmap) {
        String osPath = null;
        try {
            File file = new File(StoragePathHelper.getStoragePath(getApplicationContext()) + "/MyVideoEditor/.dump_temp");
            file.mkdirs();
            // The timestamp name lets repeated exports each write a fresh snapshot; the temp
            // folder is cleared after a successful export.
            File finalPath = new File(file, "overlay_my" + System.currentTimeMillis() + ".png");
            try (FileOutputStream fos = new FileOutputStream(finalPath)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                osPath = finalPath.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
                finalPath.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return osPath;
    }


    /**
     * Builds the full-screen export dialog once, with the arc, the cancel button and a native ad
     * slot. The ad is the cached one if the holder has it, otherwise a fresh load when the network
     * is up, otherwise the ad area is hidden.
     */
    private void setupCreationDialog() {

        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps cannot close the dialog, so the cancel button is the only way out
        // while exporting.
        progressDialog.setCancelable(false);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            progressDialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setContentView(R.layout.creation_dialog_layout);

        // The dialog's root layout is stretched to the full display size.
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dialogWidth = metrics.widthPixels;
        int dialogHeight = metrics.heightPixels;
        FrameLayout.LayoutParams parentLayoutParams = new FrameLayout.LayoutParams(dialogWidth, dialogHeight);
        RelativeLayout dialogParentLayout = progressDialog.findViewById(R.id.creationDialogParentLayout);
        dialogParentLayout.setLayoutParams(parentLayoutParams);
        arcProgress = progressDialog.findViewById(R.id.arcProgress);
        ImageButton cancelCreation = progressDialog.findViewById(R.id.cancelCreationOfVideo_imgb);
        nativeAdParent = progressDialog.findViewById(R.id.nativeParent);
        adPlaceholder = progressDialog.findViewById(R.id.popup_adplaceholder);
        // The holder comes from the application's ads manager and may already hold a loaded ad.
        nativeAdHolder = VideoEditorApplication.getInstance().getAdsManager().getNativeAdHolder();
        if (nativeAdHolder != null) {
            nativeAd = nativeAdHolder.getNativeAd();
        }
        // With a cached ad the placeholder is shown and filled at once; populateAdView then uses
        // nativeAd.
        if (nativeAd != null) {
            if (adPlaceholder.getVisibility() == View.GONE) {
                adPlaceholder.setVisibility(View.VISIBLE);
            }
            adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
            nativeAdView = adView.findViewById(R.id.ad);
            populateAdView(adView, adPlaceholder);

        } else {
            // Without a cached ad, one is requested and handed to onNativeAdLoaded; offline, the
            // whole ad parent is hidden.
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                VideoEditorApplication.getInstance().getAdsManager().loadNativeAd(
                        getString(R.string.native_id),
                        ad -> this.onNativeAdLoaded(ad));
            } else {
                nativeAdParent.setVisibility(View.GONE);
            }

        }
        // Order matters: the flag is set first so a task that has not reached runFfmpeg stops
        // there, then any running session is cancelled, the arc reset, the dialog dismissed, the
        // partial output deleted and the preview paused.
        cancelCreation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                creationCancelled = true;
                // Before the task has got that far there is no session or output path yet.
                if (ffmpegSession != null) {
                    ffmpegSession.cancel();
                }
                arcProgress.setProgress(0F);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only the file at the current output path is deleted, and only if it exists.
                if (outputVideoPath != null) {
                    File outputFile = new File(outputVideoPath);
                    if (outputFile.exists()) {
                        outputFile.delete();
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

    /**
     * Starts the session asynchronously unless a cancel already came in, in which case the dialog
     * is dismissed and nothing runs. The callbacks run off the main thread, so each view change
     * goes through runOnUiThread.
     */
    private void runFfmpeg(String[] arguments) {
        if (creationCancelled) {
            if (ffmpegSession != null) {
                ffmpegSession.cancel();
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }
        // Three callbacks are passed: completion, a log callback that drops every line, and
        // statistics, which feed updateProgress.
        ffmpegSession = FFmpegKit.executeWithArgumentsAsync(arguments, new ExecuteCallback() {
            @Override
            public void apply(Session session) {
                // Success saves and opens the save screen, a cancelled return only dismisses the
                // dialog, and any other code also only dismisses it.
                if (session.getReturnCode().isValueSuccess()) {
                    if (session.getReturnCode().isValueSuccess()) {
                        // On Android 11 and later the file goes in through a MediaStore helper,
                        // with targetDir built from the Movies directory name plus the save
                        // location rather than an absolute path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            try {
                                long timestamp = System.currentTimeMillis();
                                File targetDir = new File(Environment.DIRECTORY_MOVIES, getString(R.string.save_location));
                                if (!targetDir.exists()) {
                                    targetDir.mkdirs();
                                }

                                // The helper gets the working file, the target folder and the name
                                // prefix; a non-null Uri becomes the Media handed to the save
                                // screen.
                                savedUri = MediaFileUtils.insertVideoToMediaStore(getApplicationContext(), outputVideoPath, targetDir, overlayFilePrefix, ".mp4");
                                if (savedUri != null) {
                                    savedMedia = new Media();
                                    savedMedia.setPath(savedUri.toString());
                                    savedMedia.setName(overlayFilePrefix + timestamp + ".mp4");

                                }

                            } catch (Exception e) {
                                try {
                                    e.printStackTrace();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                                // A failed save ends like a failed encode: no save screen opens.
                                runOnUiThread(() -> hideProgressDialogOnUi());
                                return;
                            }
                        } else {
                            // On older versions the working file is copied into the public Movies
                            // subfolder, and a Uri is looked up for the copied file.
                            try {
                                long timestamp = System.currentTimeMillis();
                                File targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), getString(R.string.save_location));
                                if (!targetDir.exists()) {
                                    targetDir.mkdirs();
                                }
                                File outputVideoFile = new File(outputVideoPath);
                                if (!outputVideoFile.exists()) {
                                    // A missing working file is thrown into the catch below, which
                                    // ends the run like a failed encode.
                                    throw new FileNotFoundException(outputVideoPath);
                                }
                                // The helper returns the saved file's path, which is then resolved
                                // to a content Uri for the Media.
                                String savedFilePath = MediaFileUtils.copyFileToDirectory(getApplicationContext(), outputVideoFile, targetDir, overlayFilePrefix, ".mp4");
                                File file = new File(savedFilePath);
                                savedUri = MediaFileUtils.getVideoUri(getApplicationContext(), file);
                                if (savedUri != null) {
                                    savedMedia = new Media();
                                    savedMedia.setPath(savedUri.toString());
                                    savedMedia.setName(overlayFilePrefix + timestamp + ".mp4");
                                }

                            } catch (Exception e) {
                                try {
                                    e.printStackTrace();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                                // A failed save ends like a failed encode: no save screen opens.
                                runOnUiThread(() -> hideProgressDialogOnUi());
                                return;
                            }
                        }
                    }

                    // Cleanup and navigation touch views and start activities, so they run on the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!exitRequested) {
                                // Clear temporary overlay and picked images
                                File file = new File(StoragePathHelper.getStoragePath(getApplicationContext()) + "/MyVideoEditor/.dump_temp");
                                if (file.isDirectory()) {
                                    String[] children = file.list();
                                    if (children.length != 0) {
                                        for (int i = 0; i < children.length; i++) {
                                            File child = new File(file, children[i]);
                                            if (child.exists()) {
                                                child.delete();
                                            }
                                        }
                                    }
                                }

                                // After 500 ms the arc is set to 100, the dialog is dismissed, and
                                // the save screen opens from the interstitial's callback. The save
                                // screen receives savedMedia, which is null if the save branch
                                // got no Uri back without failing.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        arcProgress.setProgress(100F);
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        // The interstitial call receives openVideoSaveScreen as
                                        // its callback, so the save screen opens from the ads
                                        // manager when that callback runs.
                                        VideoEditorApplication.getInstance().getAdsManager().showInterstitialAd(() -> openVideoSaveScreen(), 1);
                                    }

                                    // Starts the save screen with savedMedia under media_object
                                    // and finishes this one. The toast uses the application
                                    // context so it can still show after finish.
                                    private void openVideoSaveScreen() {
                                        try {
                                            Intent intent = new Intent(getApplicationContext(), VideoSaveActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putParcelable("media_object", savedMedia);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                            finish();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(getApplicationContext(), "Video created successfully!", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 500);

                            } else {
                                // With exitRequested set, the run ends by closing the screen
                                // instead of opening the save screen.
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                finish();
                            }
                        }
                    });

                } else if (session.getReturnCode().isValueCancel()) {
                    // A cancelled session only dismisses the dialog; the cancel button has already
                    // deleted the output.
                    runOnUiThread(() -> hideProgressDialog());

                } else {
                    runOnUiThread(() -> hideProgressDialogOnUi());
                }
            }

            // Both helpers only dismiss the dialog; callers reach them through runOnUiThread.
            private void hideProgressDialog() {
                progressDialog.dismiss();

            }

            private void hideProgressDialogOnUi() {
                progressDialog.dismiss();
            }
        }, ImageOverlayToVideoActivity::onFfmpegLog, statistics -> updateProgress(statistics));
    }

    /**
     * The log callback is a static method reference that ignores every ffmpeg log line.
     */
    private static void onFfmpegLog(com.arthenica.ffmpegkit.Log log) {

    }

    /**
     * Called for each statistics update off the main thread; the arc update is posted to the UI
     * thread, where videoView.getDuration can also be read.
     */
    private void updateProgress(Statistics statistics) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The arc's maximum is set to 100 on every update to match the percent computed
                // below.
                arcProgress.setMax(100);
                // The statistics value is in milliseconds, like the duration, so a clip under one
                // second still has a divisor.
                double progressTimeMs = statistics.getTime();
                // The percent is elapsed time times 100 over the duration. 30000 ms into a 120000
                // ms clip gives 30000*100/120000 = 25.0.
                float percent = (float) (progressTimeMs * 100 / videoView.getDuration());

                NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
                numberFormat.setMinimumFractionDigits(2);
                numberFormat.setMaximumFractionDigits(2);
                // The value is rounded to two decimals and parsed back. 33.3333 becomes "33.33";
                // the US locale keeps "." as the decimal separator, so parseFloat accepts it.
                // Any text that does not parse back to a float is dropped by the empty catch, and
                // the arc keeps its last value.
                String formatted = numberFormat.format(percent);
                try {
                    float progress = Float.parseFloat(formatted);
                    arcProgress.setProgress(progress);
                } catch (NumberFormatException e) {

                }
            }
        });
    }

    /**
     * Get media rotation. 0, 90, 180 or 270 degrees
     */
    private int getExifRotation(String imgPath) {
        // Maps the EXIF orientation tag to degrees for decodeScaledBitmap. Only the three rotation
        // values change the result; any other tag value, a missing tag or a read failure gives 0.
        int rotation = 0;
        try {
            File imageFile = new File(imgPath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (exifRotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotation;
    }

    @Override
    protected void onDestroy() {
        // Stops the refresh loop and releases ad objects. The cached nativeAd and the holder are
        // only dropped, while the freshly loaded pendingNativeAd and the ad view are destroyed.
        super.onDestroy();
        // Ends the progress loop, which would otherwise keep re-posting and hold this screen.
        progressHandler.removeCallbacksAndMessages(null);
        try {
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

    /**
     * Pause video player on pause
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The position is kept in whole seconds, so 12.8 s resumes at 12 s.
        savedProgress = seekBar.getProgress(); // Save position
        videoView.pause();
        playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
    }

    /**
     * Resume video player on resume
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Do NOT autoplay here, just restore UI state
        seekBar.setProgress(savedProgress); // Restore position
        // Seeks to the stored second without starting playback; 12 becomes 12000 ms.
        videoView.seekTo(savedProgress * 1000);
    }

    /**
     * Method to fit video to parent
     */
    private void fitVideoToParent(MediaPlayer mp) {
        // Fits the video into the parent's current box, keeping its aspect ratio, and resizes both
        // the view and the parent to the result.
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        float videoRatio = (float) videoWidth / videoHeight;

        // Get the width/height of the parent layout
        int parentWidth = videoParentLayout.getWidth();
        int parentHeight = videoParentLayout.getHeight();
        float parentRatio = (float) parentWidth / parentHeight;

        // Calculate new video dimensions to fit the parent
        android.view.ViewGroup.LayoutParams params = videoView.getLayoutParams();

        // A 1920x1080 clip (ratio about 1.78) in a 1080x1200 parent (0.9) takes the wider branch:
        // 1080 wide, 1080 / 1.78 = 607 high. A 1080x1920 clip (0.5625) gets 1200 high and 1200 *
        // 0.5625 = 675 wide.
        if (videoRatio > parentRatio) {
            // The video is wider than the parent.
            params.width = parentWidth;
            params.height = (int) ((float) parentWidth / videoRatio);
        } else {
            // The video is taller than the parent.
            params.width = (int) (parentHeight * videoRatio);
            params.height = parentHeight;
        }
        // Stored for the task, which uses them only to pick the portrait or landscape branch.
        this.videoWidth = params.width;
        this.videoHeight = params.height;
        // Apply the new dimensions to the video view and its container
        videoView.setLayoutParams(params);
        // The parent container is given the same size as the fitted video view.
        FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(params.width, params.height);
        videoParentLayout.setLayoutParams(frame);
    }

    /**
     * Receives a freshly loaded ad from the ads manager and shows it in the dialog's placeholder.
     */
    private void onNativeAdLoaded(NativeAd ad) {
        try {
            // An ad that arrives after the screen is destroyed, finishing or changing
            // configuration is destroyed at once and not shown.
            if (this.isDestroyed() || this.isFinishing() || this.isChangingConfigurations()) {
                ad.destroy();
                return;
            }
            // Kept in pendingNativeAd so onDestroy can destroy it and populateAdView can use it
            // when there is no cached ad.
            pendingNativeAd = ad;
            adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
            nativeAdView = adView.findViewById(R.id.ad);
            populateAdView(adView, adPlaceholder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Methor to populate ad view
     */
    private void populateAdView(View adView, FrameLayout adplaceHolder) {
        // Fills the ad view from the cached nativeAd if present, otherwise from pendingNativeAd;
        // any exception is printed and leaves the placeholder as it was.
        try {
            if (nativeAd != null) {
                VideoEditorApplication.getInstance().getAdsManager()
                        .populateNativeAdView(nativeAd, nativeAdView);
            } else {
                VideoEditorApplication.getInstance().getAdsManager()
                        .populateNativeAdView(pendingNativeAd, nativeAdView);
            }

            // Clears the placeholder before adding the new view, so repeated calls never stack two
            // ad views.
            adplaceHolder.removeAllViews();
            adplaceHolder.addView(adView);
            adplaceHolder.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
