/*
 * Builds its whole view in code: a horizontal row holding an indeterminate spinner and the given
 * message. The caller shows and dismisses it; the dialog never reports actual progress.
 */
package com.velradex.video.editor.maker.all;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small dialog with a spinning progress indicator and a message, shown while a sticker pack
 * downloads.
 */
public class DownloadProgressDialog extends Dialog {

    public DownloadProgressDialog(Context context, String message) {
        super(context);
        // Called before setContentView, as the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 20 dp in pixels for this screen, used as the outer padding and as the gap before the
        // text.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);

        TextView messageView = new TextView(context);
        messageView.setText(message);
        // SP units let the message follow the user's font size setting.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        messageView.setPadding(padding, 0, 0, 0);
        layout.addView(messageView);

        setContentView(layout);
    }
}
