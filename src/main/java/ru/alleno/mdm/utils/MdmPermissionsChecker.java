/*
 * Checks which runtime permissions are missing on the running Android version and, if any are,
 * posts a notification listing them. AllPermissionsAvailable passes a growing string through
 * CheckMdmPermission for each permission. That helper logs the status and appends each denied
 * name, joined by '#'. The string is then split back into an array for the notification. Below API
 * 23, nothing is checked and the answer is true.
 */
package ru.alleno.mdm.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import ru.alleno.FileSystem.DictHelper;
import ru.alleno.mdm.R;

/**
 * Proverka na prava
 */
public class MdmPermissionsChecker {
    private static final String TAG = "agentp2 mdm";
    private static final String _SEPARATOR = "#";

    /**
     * Проверка всех необходимых разрешений для MDM.
     * @param context Контекст.
     */
    public static boolean AllPermissionsAvailable(Context context) {
        String requiredPermissionsStr = "";
        // API above 22 means 23 and up, where these permissions are granted at run time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            requiredPermissionsStr = CheckMdmPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, requiredPermissionsStr);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requiredPermissionsStr = CheckMdmPermission(context, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, requiredPermissionsStr);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requiredPermissionsStr = CheckMdmPermission(context, Manifest.permission.READ_PHONE_STATE, requiredPermissionsStr);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                requiredPermissionsStr = CheckMdmPermission(context, Manifest.permission.FOREGROUND_SERVICE, requiredPermissionsStr);
            }
            // From API 29, background location is checked along with fine location; earlier
            // versions check coarse and fine location instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                requiredPermissionsStr = CheckMdmPermission(context, Manifest.permission.ACCESS_FINE_LOCATION, requiredPermissionsStr);
                requiredPermissionsStr = CheckMdmPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION, requiredPermissionsStr);
            } else {
                requiredPermissionsStr = CheckMdmPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION, requiredPermissionsStr);
                requiredPermissionsStr = CheckMdmPermission(context, Manifest.permission.ACCESS_FINE_LOCATION, requiredPermissionsStr);
            }

            Log.i(TAG, "CheckMdmPermission: " + requiredPermissionsStr + " length() = " + requiredPermissionsStr.length());

            // Example: with storage and fine location denied, the string is
            // "android.permission.WRITE_EXTERNAL_STORAGE#android.permission.ACCESS_FINE_LOCATION",
            // which splits into two names.
            if (requiredPermissionsStr.length() > 0) {
                String[] requiredPermissions = requiredPermissionsStr.split(_SEPARATOR);
                NotificationHelper.SendNotification(
                        context,
                        requiredPermissions,
                        DictHelper.GetStringByResId(context, R.string.app_name),
                        DictHelper.GetStringByResId(context, R.string.permissions_request_notification_message));
                // False only after the notification is posted; the caller gets no list of the
                // missing permissions.
                return false;
            }

        }
        return true;
    }

    private static String CheckMdmPermission(Context context, String permission, String permissionsStr) {
        int permissionStatus = ContextCompat.checkSelfPermission(context, permission);
        // Denied checks go through FLog, so they are also broadcast; granted ones stay in the
        // local log only.
        if (permissionStatus == PackageManager.PERMISSION_DENIED) {
            FLog.INSTANCE.e(TAG, "CheckMdmPermission: " + permission + " = PERMISSION_DENIED");
        } else {
            Log.i(TAG, "CheckMdmPermission: " + permission + " = PERMISSION_GRANTED");
        }
        if (permissionStatus == PackageManager.PERMISSION_DENIED) {
            // The separator goes only between names, so the string never starts or ends with '#'.
            if (permissionsStr.length() > 0) {
                permissionsStr += _SEPARATOR;
            }
            permissionsStr += permission;
        }
        return permissionsStr;
    }
}
