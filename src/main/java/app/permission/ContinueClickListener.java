/*
 * Click handler for the Continue button of PermissionHelper's rationale dialog: it closes the
 * dialog, then 100 ms later posts a RetryPermissionRequest that asks the system for the stored
 * permission.
 */
package app.permission;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;

class ContinueClickListener implements View.OnClickListener
{
    final Dialog dialog;
    final Activity activity;
    final String permission;

    ContinueClickListener(Dialog dialog, Activity activity, String permission)
    {
        this.dialog = dialog;
        this.activity = activity;
        this.permission = permission;
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            dialog.dismiss();
        }
        finally
        {
            // Because this is in finally, the delayed request is still scheduled if dismiss
            // throws; the Handler uses the calling thread's Looper.
            new Handler().postDelayed(new RetryPermissionRequest(this), 100);
        }
    }
}
