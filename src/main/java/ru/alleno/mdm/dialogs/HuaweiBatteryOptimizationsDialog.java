/*
 * Shows a non-cancelable alert that asks the user to open Huawei's power or startup management
 * settings. Choosing the settings button sets the shared Notification.isHuaweiOptimisationChecked
 * flag and then launches the first system-manager screen that resolves on the device. The cancel
 * button only closes the alert. show must be called after construction, because the constructor
 * only builds the dialog.
 */
package ru.alleno.mdm.dialogs;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import ru.alleno.FileSystem.DictHelper;
import ru.alleno.mdm.R;
import ru.alleno.mdm.utils.Notification;

public class HuaweiBatteryOptimizationsDialog {
    /**
     * Holds the system-manager package used for both intent targets below. NotificationAlertDialog
     * also uses it to decide whether the device gets this Huawei variant.
     */
    public static String packageName = "com.huawei.systemmanager";

    private AlertDialog _dialog;
    public HuaweiBatteryOptimizationsDialog(final Context context)
    {
        // Строитель
        AlertDialog.Builder builder = new AlertDialog.Builder( context);
        // Устанавливаем заголовок
        builder.setTitle(DictHelper.GetStringByResId(context, R.string.battery_optimizations_alert_agent));
        // Устанавливаем сообщение
        builder.setMessage(DictHelper.GetStringByResId(context, R.string.huawei_battery_optimizations_message_agent));
        // Указываем, что окно нельзя закрыть кнопкой Назад
        builder.setCancelable(false);
        // Устанавливаем кнопку 1
        builder.setPositiveButton(DictHelper.GetStringByResId(context, R.string.gotoSettings),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The flag is set before any screen is launched, so it stays true even
                        // when neither intent resolves and nothing opens.
                        Notification.isHuaweiOptimisationChecked = true;
                        requestChangeBatteryOptimizations(context);
                    }
                });
        // Устанавливаем кнопку 2
        builder.setNegativeButton(DictHelper.GetStringByResId(context, R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
        // Установка слушателя отмены
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                //nothing
            }
        });
        _dialog = builder.create();
    }

    public void show()
    {
        _dialog.show();
    }

    private void requestChangeBatteryOptimizations(Context context) {
        // The first candidate depends on the API level: API 28 (P) and above uses the
        // startup-manager list activity, older releases use the app-control activity. The protect
        // activity is the fallback.
        final Intent[] POWERMANAGER_INTENTS = {
                new Intent().setComponent(new ComponentName(packageName, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity" :
                        "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")),
                new Intent().setComponent(new ComponentName(packageName, "com.huawei.systemmanager.optimize.process.ProtectActivity")),
        };
        for (Intent intent : POWERMANAGER_INTENTS)
        {
            // Candidates are tried in array order. Only the first one that resolves is started,
            // and the break keeps a second settings screen from opening. If none resolves, the
            // click does nothing visible.
            if(context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
            {
                context.startActivity(intent);
                break;
            }
        }
    }
}
