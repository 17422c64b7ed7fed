/*
 * Pauses the save screen's video, reveals its card view and switches the toggle button to the play
 * icon, using the activity's package-visible views directly.
 */
package com.velradex.video.editor.maker.all;

import android.view.View;

class PausePlaybackRunnable implements Runnable {
    final VideoSaveActivity activity;

    PausePlaybackRunnable(VideoSaveActivity videoSaveActivity) {
        this.activity = videoSaveActivity;
    }

    @Override
    public void run() {
        activity.cardView.setVisibility(View.VISIBLE);
        activity.videoView.pause();
        activity.playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
    }
}
