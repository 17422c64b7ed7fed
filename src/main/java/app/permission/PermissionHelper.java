/*
 * Works out which runtime permissions the app still lacks for the device's API level and asks for
 * them, then turns the system's answer into listener callbacks, toasts or a prompt to open
 * settings. setupPermissions gathers missing media/storage and microphone permissions into
 * pendingPermissions and asks for them in one batch with code 34. The single-permission methods
 * record an internal code in the static requestCode and either show a custom rationale dialog or
 * call the system directly with code 33. handlePermissionResult reads that shared static state to
 * interpret a result, so it depends on the list or code left by the latest request.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velradex.video.editor.maker.all.VersionUtils;

import java.util.ArrayList;

public class PermissionHelper
{
    /**
     * Replaced by setupPermissions; used to build the prompt texts and as the title of the
     * settings alert.
     */
    private static String appName = "Ringtone Maker Creator";
    /**
     * Set by the request and setup methods and by isStorageGranted before they read it.
     */
    private static boolean needsRuntimePermission;
    /**
     * Order of the last batch request; index i here matches index i of the permissions and
     * grantResults arrays that come back for code 34.
     */
    private static ArrayList<PermissionType> pendingPermissions;
    /**
     * Internal code of the permission most recently asked for on its own: 0 write storage, 1 read
     * storage, 5 media audio, 16 media video, 6 microphone. handlePermissionResult also checks 7,
     * 9 and 15.
     */
    private static int requestCode;
    private static String storageMessage;
    private static String microphoneMessage;

    static
    {
        // Contact and notification texts are built but not kept
        new StringBuilder().append("To use this feature please allow ").append(appName).append(" to use your contacts");
        // Built with the default appName when the class loads; updateMessages rebuilds it once
        // setupPermissions supplies a name.
        storageMessage = "To Use this feature, please allow " + appName + " to Access Storage";
        new StringBuilder().append("To Use this feature, please allow ").append(appName).append(" to send notifications");
        new StringBuilder().append("To use this feature please allow ").append(appName).append(" to use your contacts to set ringtone");
        microphoneMessage = "To use this feature please allow " + appName + " to use your phone micro phone";
    }

    /**
     * Code-33 results go to the single-purpose methods, chosen by requestCode; code-34 batch
     * results go to onPermissionGranted, one call per granted type.
     */
    public interface PermissionResultListener
    {
        void onWriteStorageGranted();
        void onReadStorageGranted();
        void onContactsGranted();
        void onNotificationGranted();
        void onMicrophoneGranted();
        void onContactsRingtoneGranted();
        void onPermissionGranted(PermissionType permission);
    }

    /**
     * Called only when the permission is already held. When a dialog or system request is started
     * instead, this is not called, and the outcome arrives later through handlePermissionResult.
     */
    public interface PermissionCallback
    {
        void onPermissionsReady();
    }

    /**
     * requestPermissions turns each value into a manifest permission: READ to
     * READ_EXTERNAL_STORAGE, READ_13 to READ_MEDIA_AUDIO, READ_13_VIDEO to READ_MEDIA_VIDEO, WRITE
     * to WRITE_EXTERNAL_STORAGE, NOTIFICATION to POST_NOTIFICATIONS, AUDIO to RECORD_AUDIO.
     */
    public enum PermissionType
    {
        READ,
        READ_13,
        READ_13_VIDEO,
        WRITE,
        NOTIFICATION,
        AUDIO
    }

    public static void requestMicrophonePermission(Activity activity, PermissionCallback callback)
    {
        // Below API 23 there are no runtime grants, so the condition fails and the callback runs
        // at once.
        needsRuntimePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        if (needsRuntimePermission && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            // Saved before the dialog opens so the later code-33 result can be recognised as the
            // microphone.
            requestCode = 6;
            showPermissionDialog(activity, 6, microphoneMessage);
        }
        else
        {
            callback.onPermissionsReady();
        }
    }

    /**
     * Asks for at most one permission per call. On Android 13+ media audio is checked first, then
     * media video. For example, if audio is granted and video is not, the code is 16 and video is
     * requested; if neither is granted only audio (5) is asked for this time, and the caller must
     * call again to reach video.
     */
    public static void requestStoragePermission(Activity activity, PermissionCallback callback)
    {
        needsRuntimePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        if (VersionUtils.isAndroid13Plus())
        {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                requestCode = 5;
                showPermissionDialog(activity, 5, storageMessage);
            }
            else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED)
            {
                requestCode = 16;
                showPermissionDialog(activity, 16, storageMessage);
            }
            else
            {
                callback.onPermissionsReady();
            }
        }
        else if (VersionUtils.isAndroid11Plus())
        {
            // Android 11 and 12 check only read access; write storage is not requested in this
            // range.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                requestCode = 1;
                showPermissionDialog(activity, 1, storageMessage);
            }
            else
            {
                callback.onPermissionsReady();
            }
        }
        else
        {
            // Below Android 11 write storage is checked instead; before API 23 the check is
            // skipped and the callback runs.
            if (needsRuntimePermission && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                requestCode = 0;
                showPermissionDialog(activity, 0, storageMessage);
            }
            else
            {
                callback.onPermissionsReady();
            }
        }
    }

    /**
     * appName and the messages must be refreshed first, because later single requests show
     * storageMessage and microphoneMessage in their dialogs.
     */
    public static void setupPermissions(Activity activity, String app_name)
    {
        appName = app_name;
        updateMessages();
        // Logic to select runtime permissions required
        needsRuntimePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        // A new list on each call, so indices match only this batch; below API 23 it stays empty
        // and the method returns before any preference is read or written.
        pendingPermissions = new ArrayList<>();

        if (!needsRuntimePermission)
        {
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // true until the first run through this method has finished. On that first run every
        // missing permission is added. After it, only those for which the system still allows a
        // rationale are added, so a permanently denied one is left out of the batch.
        boolean isFirstTime = sp.getBoolean("first_time", true);

        if (VersionUtils.isAndroid13Plus())
        {
            // Video is added before audio. The result handler maps answers by position, so this
            // order decides which grant index means which type.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED)
            {
                if (isFirstTime || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_VIDEO))
                {
                    pendingPermissions.add(PermissionType.READ_13_VIDEO);
                }
            }

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                if (isFirstTime || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_AUDIO))
                {
                    pendingPermissions.add(PermissionType.READ_13);
                }
            }
        }
        else if (VersionUtils.isAndroid11Plus())
        {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                // First run, or denied before but not permanently
                if (isFirstTime || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE))
                {
                    pendingPermissions.add(PermissionType.READ);
                }
            }
        }
        else
        {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                // First run, or denied before but not permanently
                if (isFirstTime || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    pendingPermissions.add(PermissionType.WRITE);
                }
            }
        }

        // Microphone is checked on every version and always appended after the storage entries.
        // Example: first run on Android 13 with nothing granted gives [READ_13_VIDEO, READ_13,
        // AUDIO].
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            // First run, or denied before but not permanently
            if (isFirstTime || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))
            {
                pendingPermissions.add(PermissionType.AUDIO);
            }
        }

        if (pendingPermissions.size() > 0)
        {
            requestPermissions(activity, pendingPermissions);
        }

        // Cleared after the request is sent; apply writes in the background, so the second run
        // sees false.
        if (isFirstTime)
        {
            sp.edit().putBoolean("first_time", false).apply();
        }
    }

    /**
     * On Android 13+ only media audio is checked.
     */
    public static boolean isStorageGranted(Activity activity)
    {
        // Below API 23 each branch returns true without asking the system.
        needsRuntimePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

        if (VersionUtils.isAndroid13Plus())
        {
            return !needsRuntimePermission || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }
        else if (VersionUtils.isAndroid11Plus())
        {
            return !needsRuntimePermission || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            return !needsRuntimePermission || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }


    /**
     * Rebuilds the storage and microphone texts with the current appName; the notification text is
     * built and discarded.
     */
    private static void updateMessages()
    {
        storageMessage = "To use this feature, please allow " + appName + " to Access storage";
        new StringBuilder().append("To use this feature, please allow ").append(appName).append(" to send notifications");
        microphoneMessage = "To use this feature please allow " + appName + " to use your phone micro phone";
    }

    /**
     * Meant to receive the activity's permission result. An empty grantResults array returns with
     * no callback. Code 34 is a batch from setupPermissions, code 33 is a single request, and any
     * other code is ignored. The parameter requestCode hides the static field, so the stored code
     * is read as PermissionHelper.requestCode.
     */
    public static void handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, PermissionResultListener listener)
    {
        if (grantResults.length == 0)
        {
            return;
        }

        if (requestCode == 34)
        {
            try
            {
                // Matches each result to pendingPermissions by index. If more results come back
                // than the list holds, get throws and the catch maps them by array length instead;
                // grants for indices handled before the throw have already been reported.
                for (int i = 0; i < permissions.length; i++)
                {
                    PermissionType permission = pendingPermissions.get(i);
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        listener.onPermissionGranted(permission);
                    }
                }
            }
            catch (IndexOutOfBoundsException e)
            {
                // The results did not match the pending list; map them by position instead
                e.printStackTrace();

                // One result is read as the storage permission for the device's version; on
                // Android 13+ a grant reports both READ_13 and READ_13_VIDEO.
                if (grantResults.length == 1)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        if (VersionUtils.isAndroid13Plus())
                        {
                            listener.onPermissionGranted(PermissionType.READ_13);
                            listener.onPermissionGranted(PermissionType.READ_13_VIDEO);
                        }
                        else if (VersionUtils.isAndroid11Plus())
                        {
                            listener.onPermissionGranted(PermissionType.READ);
                        }
                        else
                        {
                            listener.onPermissionGranted(PermissionType.WRITE);
                        }
                    }
                }
                else if (grantResults.length == 2)
                {
                    // With two results, index 0 is read as storage and index 1 as microphone.
                    // Because of else-if, [GRANTED, GRANTED] reports only the storage type, and
                    // AUDIO is reported only when index 0 was not granted.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        if (VersionUtils.isAndroid13Plus())
                        {
                            listener.onPermissionGranted(PermissionType.READ_13);
                            listener.onPermissionGranted(PermissionType.READ_13_VIDEO);
                        }
                        else if (VersionUtils.isAndroid11Plus())
                        {
                            listener.onPermissionGranted(PermissionType.READ);
                        }
                        else
                        {
                            listener.onPermissionGranted(PermissionType.WRITE);
                        }
                    }
                    else if (grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    {
                        listener.onPermissionGranted(PermissionType.AUDIO);
                    }
                }
                else if (grantResults.length == 3)
                {
                    // Three results use the same storage and microphone rule, and index 2 is
                    // reported as NOTIFICATION only when indices 0 and 1 both were not granted.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        if (VersionUtils.isAndroid13Plus())
                        {
                            listener.onPermissionGranted(PermissionType.READ_13);
                            listener.onPermissionGranted(PermissionType.READ_13_VIDEO);
                        }
                        else if (VersionUtils.isAndroid11Plus())
                        {
                            listener.onPermissionGranted(PermissionType.READ);
                        }
                        else
                        {
                            listener.onPermissionGranted(PermissionType.WRITE);
                        }
                    }

                    else if (grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    {
                        listener.onPermissionGranted(PermissionType.AUDIO);
                    }
                    else if (grantResults[2] == PackageManager.PERMISSION_GRANTED)
                    {
                        listener.onPermissionGranted(PermissionType.NOTIFICATION);
                    }
                }
            }
            // Ends code-34 handling here so a batch result never reaches the single-permission
            // branch below.
            return;
        }

        // A code-33 request holds one permission, so only index 0 is read.
        if (requestCode == 33)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission Granted
                if (PermissionHelper.requestCode == 1 || PermissionHelper.requestCode == 5)
                {
                    listener.onReadStorageGranted();
                }
                else if (PermissionHelper.requestCode == 1 || PermissionHelper.requestCode == 16)
                {
                    listener.onReadStorageGranted();
                }
                else if (PermissionHelper.requestCode == 0)
                {
                    listener.onWriteStorageGranted();
                }
                else if (PermissionHelper.requestCode == 15)
                {
                    listener.onNotificationGranted();
                }
                else if (PermissionHelper.requestCode == 7)
                {
                    listener.onContactsGranted();
                }
                else if (PermissionHelper.requestCode == 9)
                {
                    listener.onContactsRingtoneGranted();
                }
                else if (PermissionHelper.requestCode == 6)
                {
                    listener.onMicrophoneGranted();
                }
            }
            else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                // Deny reason shown to user
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]))
                {
                    if (PermissionHelper.requestCode == 15)
                    {
                        Toast.makeText(activity, "please allow to send notifications in app settings", Toast.LENGTH_SHORT).show();
                    }
                    else if (PermissionHelper.requestCode == 1 || PermissionHelper.requestCode == 5 || PermissionHelper.requestCode == 0)
                    {
                        Toast.makeText(activity, "Sorry..please allow storage permission in app settings", Toast.LENGTH_SHORT).show();
                    }
                    else if (PermissionHelper.requestCode == 6)
                    {
                        Toast.makeText(activity, "Sorry.. Phone micro phone can not be Accessed, please allow Phone micro phone permission in app settings", Toast.LENGTH_SHORT).show();
                    }
                    else if (PermissionHelper.requestCode == 7)
                    {
                        Toast.makeText(activity, "Sorry.. Phone Contacts can not be Accessed, please allow Phone Contacts permission in app settings", Toast.LENGTH_SHORT).show();
                    }
                    else if (PermissionHelper.requestCode == 9)
                    {
                        Toast.makeText(activity, "Sorry.. Contacts ringtone can not be set, please allow the permission", Toast.LENGTH_SHORT).show();
                    }
                    else if (PermissionHelper.requestCode == 16)
                    {
                        Toast.makeText(activity, "Sorry..please allow storage permission in app settings", Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // User selected "Never ask again"
                    if (PermissionHelper.requestCode == 0)
                    {
                        showSettingsAlert(activity, "You need to allow Access to Storage to use this feature");
                    }
                    else if (PermissionHelper.requestCode == 1 || PermissionHelper.requestCode == 5)
                    {
                        showSettingsAlert(activity, "You need to allow Access to Storage to use this feature in this App");
                    }
                    else if (PermissionHelper.requestCode == 6)
                    {
                        showSettingsAlert(activity, "You need to allow Access to Phone Micro Phone to use this feature ");
                    }
                    else if (PermissionHelper.requestCode == 7)
                    {
                        showSettingsAlert(activity, "You need to allow Access to your phone contacts to use this feature ");
                    }
                    else if (PermissionHelper.requestCode == 9)
                    {
                        showSettingsAlert(activity, "You need to allow Access to your phone contacts to set ringtone to your contacts ");
                    }
                    else if (PermissionHelper.requestCode == 15)
                    {
                        showSettingsAlert(activity, "You need to allow to send notification to use this feature");
                    }
                    else if (PermissionHelper.requestCode == 16)
                    {
                        showSettingsAlert(activity, "You need to allow Access to Storage to use this feature in this App");
                    }

                }
            }
        }
    }

    /**
     * Builds the manifest names in list order so permissionNames[i] matches
     * pendingPermissions.get(i), which the code-34 handler depends on. An empty list sends no
     * request.
     */
    private static void requestPermissions(Activity activity, ArrayList<PermissionType> permissions)
    {
        if (permissions.size() > 0)
        {
            String[] permissionNames = new String[permissions.size()];

            for (int i = 0; i < permissionNames.length; i++)
            {
                PermissionType type = permissions.get(i);

                if (type == PermissionType.READ)
                {
                    permissionNames[i] = Manifest.permission.READ_EXTERNAL_STORAGE;
                }
                else if (type == PermissionType.READ_13)
                {
                    permissionNames[i] = Manifest.permission.READ_MEDIA_AUDIO;
                }
                else if (type == PermissionType.READ_13_VIDEO)
                {
                    permissionNames[i] = Manifest.permission.READ_MEDIA_VIDEO;
                }
                else if (type == PermissionType.WRITE)
                {
                    permissionNames[i] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                }
                else if (type == PermissionType.NOTIFICATION)
                {
                    permissionNames[i] = Manifest.permission.POST_NOTIFICATIONS;
                }
                else if (type == PermissionType.AUDIO)
                {
                    permissionNames[i] = Manifest.permission.RECORD_AUDIO;
                }
            }

            // One system request for the whole batch, marked 34 so handlePermissionResult uses
            // index matching.
            ActivityCompat.requestPermissions(activity, permissionNames, 34);
        }
    }

    /**
     * context is cast to Activity, so any other Context throws ClassCastException. The code
     * chooses the manifest permission and the toast shown on Not Now. Example: code 5 gives
     * READ_MEDIA_AUDIO with the storage toast, and code 6 gives RECORD_AUDIO with the microphone
     * toast.
     */
    private static void showPermissionDialog(final Context context, int code, String message)
    {
        final Activity activity = (Activity) context;
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        String forwardMessage = "Sorry..please allow storage permission in app settings";
        if (code == 1)
        {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        else if (code == 5)
        {
            permission = Manifest.permission.READ_MEDIA_AUDIO;
        }
        else if (code == 16)
        {
            permission = Manifest.permission.READ_MEDIA_VIDEO;
        }
        else if (code == 0)
        {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        else if (code == 15)
        {
            permission = Manifest.permission.POST_NOTIFICATIONS;
            forwardMessage ="please allow to send notifications in app settings";

        }
        else if (code == 6)
        {
            permission = Manifest.permission.RECORD_AUDIO;
            forwardMessage ="Sorry.. Phone micro phone can not be Accessed, please allow Phone micro phone permission in app settings";
        }
        else if (code == 7)
        {

            permission = Manifest.permission.READ_CONTACTS;
            forwardMessage ="Sorry.. Phone Contacts can not be Accessed, please allow Phone Contacts permission in app settings";
        }
        else if (code == 9)
        {

            permission = Manifest.permission.WRITE_CONTACTS;
            forwardMessage ="Sorry.. Contacts ringtone can not be set, please allow the permission";
        }
        else
        {
            forwardMessage = "";
        }

        // The custom dialog appears only when the system allows a rationale, meaning an earlier
        // plain denial. On a first request or after a permanent denial, the system is asked
        // directly with code 33; a permanent denial comes back at once and leads to the settings
        // alert.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
        {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);

            LinearLayout dialogLayout = new LinearLayout(activity);
            dialogLayout.setOrientation(LinearLayout.VERTICAL);
            dialogLayout.setBackgroundColor(Color.WHITE);
            // Padding and margins here are raw pixels, not dp, so their size on screen depends on
            // screen density.
            dialogLayout.setPadding(20, 20, 20, 20);
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            messageParams.setMargins(0, 20, 0, 10);

            TextView messageText = new TextView(activity);
            messageText.setLayoutParams(messageParams);
            messageText.setTextColor(Color.BLACK);
            messageText.setGravity(Gravity.CENTER);
            dialogLayout.addView(messageText);

            LinearLayout buttonRow = new LinearLayout(activity);
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonRow.setBackgroundColor(Color.WHITE);
            // Both buttons have width 0 and weight 1 out of a sum of 2, so each takes half the
            // row.
            buttonRow.setWeightSum(2);
            LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonRowParams.setMargins(0, 30, 0, 30);
            buttonRow.setLayoutParams(buttonRowParams);

            TextView notNowButton = new TextView(activity);
            notNowButton.setText("Not Now");
            notNowButton.setTextSize(20);
            LinearLayout.LayoutParams notNowParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            notNowButton.setLayoutParams(notNowParams);
            notNowButton.setTextColor(Color.parseColor("#009688"));
            notNowButton.setGravity(Gravity.CENTER);
            notNowButton.setTypeface(Typeface.DEFAULT_BOLD);
            buttonRow.addView(notNowButton);

            TextView continueButton = new TextView(activity);
            continueButton.setText("Continue");
            continueButton.setTextSize(20);
            continueButton.setTypeface(Typeface.DEFAULT_BOLD);
            continueButton.setGravity(Gravity.CENTER);
            continueButton.setTextColor(Color.parseColor("#009688"));
            LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            continueButton.setLayoutParams(continueParams);
            buttonRow.addView(continueButton);
            dialogLayout.addView(buttonRow);
            dialog.setContentView(dialogLayout);

            messageText.setText(message);

            final String toastMessage = forwardMessage;
            // Not Now sends no request, so no permission result follows; the user only sees the
            // denial toast picked above.
            notNowButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
                }
            });

            // Continue passes the same permission on, and it is requested with code 33 after the
            // dialog closes; requestCode was already set by the caller.
            continueButton.setOnClickListener(new ContinueClickListener(dialog, activity, permission));
            dialog.show();
        }
        else
        {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 33);
        }
    }

    /**
     * Titled with appName. OK opens this app's settings page and Cancel only closes the alert.
     */
    private static void showSettingsAlert(final Activity activity, String message)
    {
        new AlertDialog.Builder(activity).setMessage(message).setTitle(appName).setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                openAppSettings(activity);
            }

        }).setNegativeButton("Cancel", null).create().show();
    }

    /**
     * A null activity returns quietly. Otherwise the app details screen for this package opens in
     * a new task that is left out of history and the recent apps list.
     */
    private static void openAppSettings(Activity activity)
    {
        if (activity == null)
        {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);

        Toast.makeText(activity, "Click on Permissions", Toast.LENGTH_SHORT).show();
    }
}
