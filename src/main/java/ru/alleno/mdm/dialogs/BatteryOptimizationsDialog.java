/*
 * Builds, once in the constructor, an alert that cannot be dismissed with Back and offers two
 * choices: open the system request to exempt this application from battery optimizations, or just
 * close. show() displays that same prebuilt dialog each time it is called.
 */
package ru.alleno.mdm.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import ru.alleno.FileSystem.DictHelper;
import ru.alleno.mdm.R;

/**
 * Dialog that sends the user to the system request to ignore battery optimizations for this
 * application.
 */
public class BatteryOptimizationsDialog {
    /**
     * Built once in the constructor, so show() can be called before any other setup.
     */
    private AlertDialog _dialog;
    /**
     * The context must be able to show a dialog and start an activity, because the positive button
     * starts the system request through it.
     */
    public BatteryOptimizationsDialog(final Context context)
    {
        // Строитель
        AlertDialog.Builder builder = new AlertDialog.Builder( context);
        // Устанавливаем заголовок
        builder.setTitle(DictHelper.GetStringByResId(context, R.string.battery_optimizations_alert_agent));
        // Устанавливаем сообщение
        builder.setMessage(DictHelper.GetStringByResId(context, R.string.NAD_BatteryOptimizations));
        // Указываем, что окно нельзя закрыть кнопкой Назад
        builder.setCancelable(false);
        // Устанавливаем кнопку 1
        builder.setPositiveButton(DictHelper.GetStringByResId(context, R.string.gotoSettings),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        requestIgnoreBatteryOptimizations(context);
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
        // Both buttons close the dialog when tapped, so with Back disabled these are the only ways
        // out.
        _dialog = builder.create();
    }

    public void show()
    {
        _dialog.show();
    }

    /**
     * The lint suppression covers the direct request; the platform also requires the
     * REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission for this intent.
     */
    @SuppressLint("BatteryLife")
    private void requestIgnoreBatteryOptimizations(Context context) {
        // The "package:" URI tells the system which application the request is for.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }
}
