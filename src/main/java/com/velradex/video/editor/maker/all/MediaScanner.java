package com.velradex.video.editor.maker.all;

import android.content.Context;
import android.media.MediaScannerConnection;

/** Asks the system media scanner to scan one path (added, changed or deleted file). */
public class MediaScanner {

    public MediaScanner(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
