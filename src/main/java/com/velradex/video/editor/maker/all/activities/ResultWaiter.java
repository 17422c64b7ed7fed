/*
 * Runs on the UI thread after a successful save and uses processingDone to choose between opening
 * the result and simply closing the flip screen.
 */
package com.velradex.video.editor.maker.all.activities;

import android.os.Handler;

class ResultWaiter implements Runnable {
    final FlipSessionCallback callback;

    ResultWaiter(FlipSessionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (!callback.activity.processingDone) {
            // Posted from the UI thread, so this Handler runs OpenSavedVideo there after 500 ms.
            new Handler().postDelayed(new OpenSavedVideo(this), 500);
        } else {
            if (callback.activity.progressDialog.isShowing()) {
                callback.activity.progressDialog.dismiss();
            }
            callback.activity.finish();
        }
    }
}
