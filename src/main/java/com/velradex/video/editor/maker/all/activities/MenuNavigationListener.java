/*
 * Drives the Start button's path after its bounce animation ends: request storage permission, then
 * microphone permission, then show an interstitial through the ads manager, and finally open
 * MenuActivity from the launcher's context. Each step runs inside the previous step's callback, so
 * the order is fixed.
 */
package com.velradex.video.editor.maker.all.activities;

import android.content.Intent;
import android.view.animation.Animation;

import com.velradex.video.editor.maker.all.application.VideoEditorApplication;

import app.permission.PermissionHelper;

class MenuNavigationListener implements Animation.AnimationListener {

    final LauncherActivity launcher;

    MenuNavigationListener(LauncherActivity launcher) {
        this.launcher = launcher;
    }

    private void openMenu() {
        try {
            Intent intent = new Intent(launcher.getApplicationContext(), MenuActivity.class);
            launcher.startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void showInterstitialThenMenu() {
        // openMenu runs inside the callback given to the ads manager, so navigation waits on that
        // callback; the 1 is passed through unchanged.
        VideoEditorApplication.getInstance().getAdsManager().showInterstitialAd(() -> {
            openMenu();
        }, 1);
    }

    private void requestMicrophoneThenMenu() {
        PermissionHelper.requestMicrophonePermission(launcher, () -> {
            showInterstitialThenMenu();
        });
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        PermissionHelper.requestStoragePermission(launcher, () -> {
            requestMicrophoneThenMenu();
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
