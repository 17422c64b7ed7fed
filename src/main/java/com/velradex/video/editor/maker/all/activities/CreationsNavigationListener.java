/*
 * When a button's bounce animation ends, chains two permission requests through PermissionHelper,
 * storage first and microphone second, and then hands control to
 * LauncherActivity.checkMyVideosAndOpen, which picks the creations route. Start and repeat events
 * are ignored.
 */
package com.velradex.video.editor.maker.all.activities;

import android.view.animation.Animation;

import app.permission.PermissionHelper;

class CreationsNavigationListener implements Animation.AnimationListener {

    final LauncherActivity launcher;

    CreationsNavigationListener(LauncherActivity launcher) {
        this.launcher = launcher;
    }

    private void openCreations() {
        // Any exception from the launcher is printed and swallowed, so the tap simply leads
        // nowhere further.
        try {
            launcher.checkMyVideosAndOpen();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void requestMicrophoneThenCreations() {
        PermissionHelper.requestMicrophonePermission(launcher, () -> {
            openCreations();
        });
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        PermissionHelper.requestStoragePermission(launcher, () -> {
            requestMicrophoneThenCreations();
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
