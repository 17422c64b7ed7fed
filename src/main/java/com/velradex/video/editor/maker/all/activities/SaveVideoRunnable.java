/*
 * Last UI step after a successful render: it fills the progress arc, closes the dialog, and shows
 * an interstitial ad. It then opens VideoSaveActivity with the activity's Media and finishes the
 * editing activity.
 */
package com.velradex.video.editor.maker.all.activities;

import android.content.Intent;
import android.os.Bundle;

import com.velradex.video.editor.maker.all.VideoSaveActivity;
import com.velradex.video.editor.maker.all.application.VideoEditorApplication;

class SaveVideoRunnable implements Runnable {
    final CleanupTempRunnable cleanup;

    SaveVideoRunnable(CleanupTempRunnable cleanup) {
        this.cleanup = cleanup;
    }

    private void startSaveActivity() {
        try {
            Intent intent = new Intent(this.cleanup.callback.activity, VideoSaveActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("media_object", this.cleanup.callback.activity.media);
            intent.putExtras(bundle);
            this.cleanup.callback.activity.startActivity(intent);
            // The editing activity is finished right after the new screen starts, so back does not
            // return to it.
            this.cleanup.callback.activity.finish();
            this.cleanup.callback.activity.runOnUiThread(new VideoCreatedToast(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // The arc is forced to 100 because ProgressUpdater may have stopped short of it.
        this.cleanup.callback.activity.arcProgress.setProgress(100.0f);
        if (this.cleanup.callback.activity.progressDialog.isShowing()) {
            this.cleanup.callback.activity.progressDialog.dismiss();
        }
        // startSaveActivity runs as the ad's completion callback, so the save screen opens only
        // after the ad step ends.
        VideoEditorApplication.getInstance().getAdsManager().showInterstitialAd(() -> startSaveActivity(), 1);
    }
}
