/*
 * Shows the success toast for a finished flip. It reaches the application context through the
 * chain OpenSavedVideo, ResultWaiter, FlipSessionCallback back to the activity.
 */
package com.velradex.video.editor.maker.all.activities;

import android.widget.Toast;

class ShowSuccessToast implements Runnable {
    final OpenSavedVideo openSavedVideo;

    ShowSuccessToast(OpenSavedVideo openSavedVideo) {
        this.openSavedVideo = openSavedVideo;
    }

    @Override
    public void run() {
        Toast.makeText(openSavedVideo.waiter.callback.activity.getApplicationContext(), "Video created successfully!", Toast.LENGTH_SHORT).show();
    }
}
