/*
 * Runs on the UI thread, 500 ms after CompressDelayedFinishRunnable finds processing not done. It
 * fills the progress arc to 100, dismisses the dialog and asks the app's ads manager to show an
 * interstitial, passing saveAndOpenVideo as the callback. saveAndOpenVideo starts
 * VideoSaveActivity with the saved Media parcelled under "media_object", finishes the compress
 * screen and posts the success toast. Any exception there is only printed.
 */
package com.velradex.video.editor.maker.all.activities;

import android.content.Intent;
import android.os.Bundle;

import com.velradex.video.editor.maker.all.VideoSaveActivity;
import com.velradex.video.editor.maker.all.application.VideoEditorApplication;

class CompressSaveVideoRunnable implements Runnable {
    final CompressDelayedFinishRunnable delayedFinish;

    CompressSaveVideoRunnable(CompressDelayedFinishRunnable delayedFinishRunnable) {
        this.delayedFinish = delayedFinishRunnable;
    }

    @Override
    public void run() {

        delayedFinish.callback.activity.progressArc.setProgress(100.0f);

        if (delayedFinish.callback.activity.progressDialog.isShowing()) {
            delayedFinish.callback.activity.progressDialog.dismiss();
        }

        VideoEditorApplication.getInstance().getAdsManager().showInterstitialAd(this::saveAndOpenVideo, 1);

    }

    private void saveAndOpenVideo() {
    try{
        Intent videoSaveIntent = new Intent(delayedFinish.callback.activity.getApplicationContext(), VideoSaveActivity.class);
        Bundle bundle = new Bundle();
        // savedMedia stays null when ExecutionCallback got no URI back, and the extra is then
        // null.
        bundle.putParcelable("media_object", delayedFinish.callback.activity.savedMedia);
        videoSaveIntent.putExtras(bundle);
        delayedFinish.callback.activity.startActivity(videoSaveIntent);
        delayedFinish.callback.activity.finish();
        delayedFinish.callback.activity.runOnUiThread(new ShowSuccessToastRunnable(CompressSaveVideoRunnable.this));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
