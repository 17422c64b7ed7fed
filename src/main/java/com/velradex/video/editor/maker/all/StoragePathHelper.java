package com.velradex.video.editor.maker.all;

import android.content.Context;

/** The app's base folder for its working files. */
public class StoragePathHelper {

    /**
     * The app-specific external files folder, without a trailing slash. It needs no storage
     * permission and is created if missing.
     */
    public static String getStoragePath(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }
}
