/*
 * Final UI step of a successful flip, posted by ResultWaiter 500 ms after the save. It reaches the
 * activity through waiter.callback.activity and passes the saved Media on to the result screen.
 */
package com.velradex.video.editor.maker.all.activities;

import android.content.Intent;
import android.os.Bundle;

import com.velradex.video.editor.maker.all.VideoSaveActivity;
import com.velradex.video.editor.maker.all.application.VideoEditorApplication;

/**
 * Shows a full arc and closes the dialog. It then opens VideoSaveActivity with the saved Media
 * once the ads manager's showInterstitialAd runs the callback.
 */
class OpenSavedVideo implements Runnable {
    final ResultWaiter waiter;

    OpenSavedVideo(ResultWaiter waiter) {
        this.waiter = waiter;
    }

    private void saveAndOpenResult() {

        try {
            Intent resultVideoIntent = new Intent(waiter.callback.activity.getApplicationContext(), VideoSaveActivity.class);
            Bundle b = new Bundle();
            // Media is passed as a Parcelable under the media_object key.
            b.putParcelable("media_object", waiter.callback.activity.media);
            resultVideoIntent.putExtras(b);

            waiter.callback.activity.startActivity(resultVideoIntent);
            // Finishing after startActivity takes the flip screen off the back stack. The toast
            // uses the application context, so it still shows after the finish.
            waiter.callback.activity.finish();
            waiter.callback.activity.runOnUiThread(new ShowSuccessToast(this));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        waiter.callback.activity.arcProgress.setProgress(100.0F);

        if (waiter.callback.activity.progressDialog.isShowing()) {
            waiter.callback.activity.progressDialog.dismiss();
        }

        VideoEditorApplication.getInstance().getAdsManager().showInterstitialAd(() -> {

            saveAndOpenResult();

        }, 1);
    }
}
