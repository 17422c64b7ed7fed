/*
 * Runnable posted by ContinueClickListener; it asks the system for the listener's single
 * permission with code 33, which handlePermissionResult maps using the stored requestCode.
 */
package app.permission;

import androidx.core.app.ActivityCompat;

class RetryPermissionRequest implements Runnable
{
    final ContinueClickListener listener;

    RetryPermissionRequest(ContinueClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        ActivityCompat.requestPermissions(listener.activity, new String[]{listener.permission}, 33);
    }
}
