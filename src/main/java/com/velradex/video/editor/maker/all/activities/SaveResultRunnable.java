/*
 * Reached from ConversionFinishRunnable, whose callback chain gives access to the activity's
 * fields. openSaveActivity is not called directly; it is handed to the ads manager as the callback
 * of showInterstitialAd.
 */
package com.velradex.video.editor.maker.all.activities;

import android.content.Intent;
import android.os.Bundle;

import com.velradex.video.editor.maker.all.VideoSaveActivity;
import com.velradex.video.editor.maker.all.application.VideoEditorApplication;

/**
 * Final step on success: completes the progress arc, closes the dialog and goes to
 * VideoSaveActivity through showInterstitialAd.
 */
class SaveResultRunnable implements Runnable {
    final ConversionFinishRunnable finishRunnable;

    SaveResultRunnable(ConversionFinishRunnable finishRunnable) {
        this.finishRunnable = finishRunnable;
    }

    /**
     * Passes the Media built by ConvertConversionCallback. It stays unset when no URI was obtained.
     */
    private void openSaveActivity() {

        try {
            Intent intent = new Intent(finishRunnable.callback.activity.getApplicationContext(), VideoSaveActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("media_object", finishRunnable.callback.activity.media);
            intent.putExtras(bundle);
            finishRunnable.callback.activity.startActivity(intent);
            // Finishing after startActivity removes the conversion screen from the back stack, so
            // going back from the save screen does not return to it.
            finishRunnable.callback.activity.finish();
            // An exception while building or starting the intent is logged, and the toast is then
            // skipped.
            finishRunnable.callback.activity.runOnUiThread(new SuccessToastRunnable(this));
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }


    public void run() {
        finishRunnable.callback.activity.progressArc.setProgress(100);

        if (finishRunnable.callback.activity.creationDialog.isShowing()) {
            finishRunnable.callback.activity.creationDialog.dismiss();
        }
        VideoEditorApplication.getInstance().getAdsManager().showInterstitialAd(() -> openSaveActivity(), 1);

    }
}
