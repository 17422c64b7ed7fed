/*
 * Ends a successful run: it fills the arc, dismisses the dialog, and asks the ads manager for an
 * interstitial, passing openSaveScreen as its callback. openSaveScreen opens VideoSaveActivity
 * with the activity's media under "media_object", closes the speed screen and posts the success
 * toast.
 */
package com.velradex.video.editor.maker.all.activities;

import android.content.Intent;
import android.os.Bundle;

import com.velradex.video.editor.maker.all.VideoSaveActivity;
import com.velradex.video.editor.maker.all.application.VideoEditorApplication;

class LaunchSaveRunnable implements Runnable {
    final DelayedFinishRunnable delayedFinishRunnable;

    LaunchSaveRunnable(DelayedFinishRunnable runnable) {
        this.delayedFinishRunnable = runnable;
    }

    private void openSaveScreen() {
        try {
            Intent intent = new Intent(delayedFinishRunnable.conversionCallback.activity, VideoSaveActivity.class);
            Bundle b = new Bundle();
            b.putParcelable("media_object", delayedFinishRunnable.conversionCallback.activity.media);
            intent.putExtras(b);
            delayedFinishRunnable.conversionCallback.activity.startActivity(intent);
            // Finishing after startActivity removes the speed screen, so going back from the save
            // screen does not return here.
            delayedFinishRunnable.conversionCallback.activity.finish();
            delayedFinishRunnable.conversionCallback.activity.runOnUiThread(new SpeedVideoCreatedToast(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Set to 100 because progress derived from statistics need not reach 100 by the end.
        delayedFinishRunnable.conversionCallback.activity.progressView.setProgress(100.0f);

        if (delayedFinishRunnable.conversionCallback.activity.progressDialog.isShowing()) {
            delayedFinishRunnable.conversionCallback.activity.progressDialog.dismiss();
        }

        VideoEditorApplication.getInstance().getAdsManager().showInterstitialAd(this::openSaveScreen, 1);
    }
}
