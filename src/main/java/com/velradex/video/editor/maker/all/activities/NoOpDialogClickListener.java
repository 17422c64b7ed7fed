/*
 * Holds a dialog button listener whose onClick does nothing, so a tap on that button has no added
 * effect.
 */
package com.velradex.video.editor.maker.all.activities;

import android.content.DialogInterface;

class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
