package com.velradex.video.editor.maker.all;

import android.content.SharedPreferences;

public class PreferenceHelper {

    /**
     * Whether the trim preview may play only the selected byte range of the audio file through a
     * file descriptor. Off unless the key has been set to true.
     */
    public static boolean isFdPlaybackAllowed(SharedPreferences preferences) {
        return preferences.getBoolean("fd_playback_allowed", false);
    }
}
