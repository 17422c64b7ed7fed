package com.velradex.video.editor.maker.all;

import android.os.Build;

/** Android version checks shared by the permission, exit and delete code. */
public class VersionUtils {

    /** Android 11 (API 30) and later: scoped storage, real display metrics. */
    public static boolean isAndroid11Plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** Android 13 (API 33) and later: READ_MEDIA_AUDIO / READ_MEDIA_VIDEO. */
    public static boolean isAndroid13Plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /** MediaStore.createDeleteRequest (API 30) confirms many deletions at once. */
    public static boolean supportsBatchDelete() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
