/*
 * Plays the video whose path arrives in the intent extra "video_path" inside a card that stays
 * hidden until playback is ready. The prepared listener sizes the view to the video's shape, sets
 * the seek bar range in whole seconds, starts playback and sends message 234. On that message
 * ProgressHandler reposts itself every 500 ms and copies the current position into the seek bar
 * and the mm:ss labels. The button and seek bar drive the VideoView directly. Pausing removes
 * message 234 so updates stop. onPause stores the seek bar value and onResume seeks back to it;
 * every listener is installed only when the path extra is present.
 */
package com.velradex.video.editor.maker.all.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.velradex.video.editor.maker.all.R;

import java.util.concurrent.TimeUnit;

public class VideoPreviewActivity extends AppCompatActivity {
    private VideoView videoView;
    private String videoPath;
    private CardView previewCard;
    private TextView currentTimeText, durationText;
    private SeekBar seekBar;
    private RelativeLayout videoContainer;
    private ProgressHandler progressHandler;
    private ImageButton playPauseButton;

    private int savedProgress = 0;
    /**
     * Fits a box with the video's width/height ratio inside the container's current size, then
     * gives that box to both the video view and the container. The container gets FrameLayout
     * params with centre gravity, so it sits centred in a FrameLayout parent.
     */
    private void adjustVideoSize(MediaPlayer mediaPlayer) {
        float videoRatio = (float) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight();

        int containerWidth = videoContainer.getWidth();
        int containerHeight = videoContainer.getHeight();
        float parentRatio = (float) containerWidth / containerHeight;

        ViewGroup.LayoutParams lp = videoView.getLayoutParams();

        // A 1920x1080 video (ratio 1.78) in a 1000x1000 container (ratio 1.0) takes this branch:
        // width 1000, height 1000 / 1.78 = 562.
        if (videoRatio > parentRatio) {
            // Video is wider than the container → fit to width
            lp.width = containerWidth;
            lp.height = (int) (containerWidth / videoRatio);
        } else {
            // Video is taller than the container → fit to height
            lp.width = (int) (containerHeight * videoRatio);
            lp.height = containerHeight;
        }

        videoView.setLayoutParams(lp);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(lp.width, lp.height);
        flp.gravity = Gravity.CENTER;
        videoContainer.setLayoutParams(flp);
    }

    /**
     * Set after the first sizing, so later calls to the prepared listener keep the first box. The
     * error listener's reload is one such call.
     */
    private boolean layoutApplied = false;
    /**
     * Limits the error reload to one attempt for each activity instance.
     */
    private boolean errorRetried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        videoPath = getIntent().getStringExtra("video_path");
        progressHandler = new ProgressHandler();

        videoView = findViewById(R.id.previewVideoview);
        videoContainer = findViewById(R.id.videoParentPreview);

        previewCard = findViewById(R.id.videopreview_cv);
        // The card becomes visible 200 ms after a successful prepare, or at once through the info
        // listener's fallback.
        previewCard.setVisibility(View.INVISIBLE);

        currentTimeText = findViewById(R.id.video_currently_playing_time_tv_preview);
        durationText = findViewById(R.id.video_total_duration_tv_preview);
        seekBar = findViewById(R.id.videoview_seekbar_preview);
        playPauseButton = findViewById(R.id.video_pause_play_imgbutton_preview);

        if (videoPath != null) {
            videoView.setVideoURI(Uri.parse(videoPath));
            videoContainer = findViewById(R.id.videoParentPreview);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Sizing, playback and the progress loop start only when both the player and
                    // the view report a positive duration. Otherwise only the play icon is shown.
                    if (mp.getDuration() > 0 && videoView.getDuration() > 0) {
                        if (!layoutApplied) {
                            adjustVideoSize(mp);
                            layoutApplied = true;
                        }
                        // The seek bar counts whole seconds, so 125400 ms gives a max of 125 and
                        // the leftover 400 ms cannot be reached by dragging.
                        seekBar.setMax(videoView.getDuration() / 1000);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                previewCard.setVisibility(View.VISIBLE);
                            }
                        }, 200);

                        // Message 234 is the same code that the handler reposts and that the pause
                        // button removes.
                        progressHandler.sendEmptyMessage(234);
                        videoView.start();
                        playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    } else {
                        playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    }
                }
            });

            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (videoView.isPlaying()) {
                        videoView.pause();
                        playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                        // Dropping the pending message stops updates while paused. Play drops any
                        // pending one and sends one again, so only one loop runs.
                        progressHandler.removeMessages(234);
                    } else {
                        videoView.start();
                        playPauseButton.setImageResource(R.drawable.ic_pause_black_24dp);
                        progressHandler.removeMessages(234);
                        progressHandler.sendEmptyMessage(234);
                    }
                }
            });

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek. The handler's own setProgress calls arrive with
                    // fromUser false, so they do not cause a seek. Progress 42 seeks to 42000 ms.
                    if (fromUser) videoView.seekTo(progress * 1000);
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Only this extra code reloads and restarts the same URI, once. Returning true
                    // for every error marks it handled, so the completion listener is not called.
                    if (extra == -1021 && !errorRetried) {
                        errorRetried = true;
                        Uri videoUri = Uri.parse(videoPath);
                        videoView.setVideoURI(videoUri);
                        videoView.requestFocus();
                        videoView.start();
                    }
                    return true;
                }
            });

            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // A negative extra or what == 10951 switches to a fixed square layout and
                    // shows the card. Returning false reports the info as not handled.
                    if (extra < 0 || what == 10951) {
                        previewCard.setVisibility(View.VISIBLE);

                        // Fall back to a square preview three quarters of the screen width
                        int standardWidth = getResources().getDisplayMetrics().widthPixels * 3 / 4;
                        // On a screen 1080 px wide this gives an 810x810 box.
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(standardWidth, standardWidth);
                        videoContainer.setLayoutParams(lp);

                        // The video view takes RelativeLayout params here, while its container
                        // takes FrameLayout params.
                        RelativeLayout.LayoutParams videoParam = new RelativeLayout.LayoutParams(standardWidth,standardWidth);
                        videoView.setLayoutParams(videoParam);


                    }
                    return false;
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Setting the bar to its max shows the end of the video. Tapping the button
                    // then calls start again.
                    seekBar.setProgress(videoView.getDuration() / 1000);
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                }
            });

        }
    }

    /**
     * Created in onCreate on the main thread, so updates touch views on that thread. It reposts
     * first, every 500 ms, until message 234 is removed or the activity is destroyed.
     */
    public class ProgressHandler extends Handler {
        /**
         * Holds the last whole-second value written to the seek bar.
         */
        int positionSeconds;

        @Override
        public void handleMessage(Message msg) {
            sendEmptyMessageDelayed(234, 500); // Update every 500ms

            // Integer division truncates, so 42999 ms becomes second 42.
            positionSeconds = videoView.getCurrentPosition() / 1000;
            seekBar.setProgress(positionSeconds);
            int duration = videoView.getDuration();
            int position = videoView.getCurrentPosition();
            // For a duration of 125400 ms, minutes = 2 and seconds = 125 - 120 = 5, which gives
            // "02:05". Minutes are not capped at 59, so 3725000 ms shows "62:05".
            String finalTime = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(duration),
                    TimeUnit.MILLISECONDS.toSeconds(duration)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));

            String positionTime = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(position),
                    TimeUnit.MILLISECONDS.toSeconds(position)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position)));

            currentTimeText.setText(positionTime);
            durationText.setText(finalTime);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save current position in seconds
        savedProgress = seekBar.getProgress();
        videoView.pause();
        playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        seekBar.setProgress(savedProgress);
        // A saved value of 42 seeks to 42000 ms. onResume does not call start, so playback waits
        // for the button. On the first resume the value is 0.
        videoView.seekTo(savedProgress * 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, including the repeating 234
        // loop. After this the handler no longer updates the views.
        progressHandler.removeCallbacksAndMessages(null);
    }

}
