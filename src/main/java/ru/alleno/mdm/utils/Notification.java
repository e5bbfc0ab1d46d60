/*
 * Models one entry in a list of device-setup warnings: each instance pairs a display text and an
 * importance flag with a click callback and an ID that selects the device check getState runs. The
 * constructor and reCheck store the negation of that check in _isContains, so it is true while the
 * condition still needs attention. _isContained starts equal to it and then changes only through
 * setContained, so callers can compare a fresh result with an earlier one. Two static flags are
 * shared by all instances.
 */
package ru.alleno.mdm.utils;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.text.Spannable;
import android.util.Log;
import android.view.View;

import ru.alleno.mdm.MdmActivity;
import ru.alleno.mdm.dialogs.MIUIBatteryOptimizationsDialog;

public class Notification
{

    /**
     * Callback run by onClick with the clicked view and the Notification it belongs to.
     */
    public interface onClickWorker {         //функция обратного вызова, интерфейс
        void worker(View view,Notification n);    //обобщенный callback
    }

    public static final int NAD_MDMHaventPermissions_ID = 6;
    public static final int NAD_Agentp2BatteryOptimizations_ID = 8;
    public static final int NAD_HuaweiBatteryOptimizations_ID = 9;
    public static final int NAD_MIUI12BatteryOptimizations_ID = 10;
    public static final int NAD_DoNotKeepActivitiesActivated_ID = 3;
    public static final int NAD_NotificationsAreDisabled_ID = 4;
    public static final int NAD_ProgrammerModeIsActivated = 5;
    public static final int NAD_Agentp2HaventPermissions_ID = 7;
    public static final int NAD_Agentp2HaventOverlayPermission_ID = 11;

    /**
     * Static, so one value is shared by every instance; getState returns it unchanged for its ID.
     */
    public static boolean isHuaweiOptimisationChecked = false;
    public static boolean isMIUI12OptimisationChecked = false;

    private boolean _isImportant;
    private Spannable _notificationName;
    private boolean _isContains;
    private boolean _isContained;
    private onClickWorker _onClickListener;
    private int _notifyID;

    public Notification(boolean isImportant, Spannable notificationName, onClickWorker onClickListener, Context context, int notifyID)
    {
        _isImportant = isImportant;
        _notificationName = notificationName;
        // getState returns true when the checked condition is satisfied. For example, with
        // NAD_NotificationsAreDisabled_ID and notifications enabled, getState gives true and
        // _isContains becomes false.
        _isContains = !getState(context, notifyID);
        _isContained = _isContains;
        _onClickListener = onClickListener;
        _notifyID = notifyID;
    }

    public void onClick(View view,Notification notification)
    {
        // The listener given to the constructor must be non-null, since it is called without a
        // check.
        _onClickListener.worker(view,notification);
    }

    public void setContains(boolean isContains){
        _isContains = isContains;
    }

    public void setContained(boolean isContained){
        _isContained = isContained;
    }

    public void setNotificationName(Spannable text){
        _notificationName = text;
    }

    public boolean getContains()
    {
        return _isContains;
    }

    public boolean getContained()
    {
        return  _isContained;
    }

    public boolean getImportant()
    {
        return _isImportant;
    }

    public Spannable getNotificationName()
    {
        return _notificationName;
    }

    /**
     * Reads the ID from the passed Notification, not this one, yet writes this instance's
     * _isContains; _isContained is left as it was.
     */
    public void reCheck(Context context, Notification notif)
    {
        _isContains = !getState(context, notif._notifyID);
    }

    private boolean getState(Context context, int notifID)
    {
        // Unknown IDs, and the overlay ID below API M, match no branch and keep false, so such
        // entries always count as needing attention.
        boolean result = false;
        if (notifID == NAD_MDMHaventPermissions_ID) {
            result = IsMdmHaveAllPermissions(context);
        }
        else if (notifID == NAD_HuaweiBatteryOptimizations_ID)
        {
            result = isHuaweiOptimisationChecked;
        }
        else if (notifID == NAD_MIUI12BatteryOptimizations_ID)
        {
            // True when the package named by the dialog is missing or has no providers, or when
            // this app is already exempt from battery optimizations.
            if (!PackageUtils.checkPackageExisting(context, MIUIBatteryOptimizationsDialog.packageName) || checkDozeModeWhiteList(context))
                result = true;
        }
        else if (notifID == NAD_DoNotKeepActivitiesActivated_ID){
            result = isDoNotKeepActivitiesSettingEnabled(context);

        }
        else if (notifID == NAD_NotificationsAreDisabled_ID){
            result = isNotificationsEnabled(context);
        }
        else if (notifID == NAD_ProgrammerModeIsActivated){
            result = isProgrammerSettingsEnabled(context);
        }
        else if (notifID == NAD_Agentp2HaventPermissions_ID)
        {
            result = isPermissionsGranted(context);
        }
        else if ((notifID == NAD_Agentp2HaventOverlayPermission_ID) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            result = isOverlayPermissionGranted(context);
        }
        else if (notifID == NAD_Agentp2BatteryOptimizations_ID)
        {
            result = checkDozeModeWhiteList(context);
        }
        return result;
    }
    private boolean IsMdmHaveAllPermissions(Context context){
        return PackageUtils.CheckPackagePermissions(context, MdmActivity.MDM_PACKAGE_NAME);
    }
    private boolean isDoNotKeepActivitiesSettingEnabled(Context context){
        int alwaysFinishActivitiesInt = Settings.System.getInt(context.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
        // A missing setting defaults to 0, so this returns true unless ALWAYS_FINISH_ACTIVITIES is
        // exactly 1; true means the option is off.
        return (alwaysFinishActivitiesInt != 1);
    }
    private boolean isNotificationsEnabled(Context context){
        return NotificationsUtils.isNotificationEnabled(context);
    }
    private boolean isProgrammerSettingsEnabled(Context context){
        int isPMModeActiveInt = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0);
        // Likewise returns true unless DEVELOPMENT_SETTINGS_ENABLED is exactly 1, so true means
        // developer options are off.
        return (isPMModeActiveInt != 1);
    }
    private boolean isPermissionsGranted(Context context)
    {
        boolean granted = true;
        // Takes only the permissions still denied and re-checks each, stopping at the first one
        // still denied; an empty list yields true.
        String[] arrPermissions = MdmPermissionsHelper.getListPermissionsDenied(context);
        for (String permission : arrPermissions)
        {
            if (MdmPermissionsHelper.checkPermissionDenied(context, permission))
            {
                granted = false;
                break;
            }
        }
        return granted;
    }
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean isOverlayPermissionGranted(Context context)
    {
        return Settings.canDrawOverlays(context);
    }
    private boolean checkDozeModeWhiteList(Context context)
    {
        // Stays true below API M and when PowerManager is unavailable; that second case is only
        // logged.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null)
            {
                result = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            }
            else
            {
                Log.e("agentp2", "checkDozeModeWhiteList: Get PowerManager from SystemService is fail!");
            }
        }
        return result;
    }
}
