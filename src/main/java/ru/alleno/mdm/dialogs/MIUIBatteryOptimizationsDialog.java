/*
 * Shows a non-cancelable alert that sends the user to MIUI's per-app power settings screen for a
 * given package. The settings button registers a result listener on the hosting MdmActivity and
 * starts that screen for a result. When the result for that request comes back, the listener
 * unregisters itself and blocks for one second. The shared state is the context kept from the
 * constructor, which unregister relies on, plus one listener object created per dialog.
 */
package ru.alleno.mdm.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import ru.alleno.FileSystem.DictHelper;
import ru.alleno.mdm.MdmActivity;
import ru.alleno.mdm.R;
import ru.alleno.mdm.utils.ActivityResultListener;

public class MIUIBatteryOptimizationsDialog {
    /**
     * Names the package that owns the settings activity. The constructor parameter of the same
     * name shadows it and means the app whose setting is opened.
     */
    public static String packageName = "com.miui.powerkeeper";

    private AlertDialog _dialog;
    private Context _context;

    /**
     * The packageName parameter is the app passed to the settings screen as its "package_name"
     * extra. It is not the target of the intent.
     */
    public MIUIBatteryOptimizationsDialog(final Context context, final String packageName)
    {
        _context = context;
        // Строитель
        AlertDialog.Builder builder = new AlertDialog.Builder( context);
        // Устанавливаем заголовок
        builder.setTitle(DictHelper.GetStringByResId(context, R.string.battery_optimizations_alert_agent));
        // Устанавливаем сообщение
        builder.setMessage(DictHelper.GetStringByResId(context, R.string.xiaomi_battery_optimizations_message_agent));
        // Указываем, что окно нельзя закрыть кнопкой Назад
        builder.setCancelable(false);
        // Устанавливаем кнопку 1
        builder.setPositiveButton(DictHelper.GetStringByResId(context, R.string.gotoSettings),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        requestChangeBatteryOptimizations(context, packageName);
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

    /**
     * Registration happens only when the given context is an MdmActivity. For any other context
     * the call does nothing, and no result will ever reach the listener.
     */
    public void register(Context context)
    {
        if(context instanceof MdmActivity)
            ((MdmActivity) context).registerActivityResultListener(listener);
    }

    /**
     * Uses the context stored by the constructor rather than the one given to register, so both
     * calls act on the same activity only when those contexts are the same object.
     */
    public void unregister()
    {
        if(_context instanceof MdmActivity)
            ((MdmActivity)_context ).unregisterActivityResultListener(listener);
    }

    public void show()
    {
        _dialog.show();
    }

    private void requestChangeBatteryOptimizations(Context context, String packageName) {
        // The listener must be registered before the activity starts, so the result for
        // REQUEST_XIAOMI can be routed to it.
        register(context);
        Intent localIntent = new Intent("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY");
        // Активность настроек находится в пакете powerkeeper, а не в пакете приложения
        localIntent.setClassName(MIUIBatteryOptimizationsDialog.packageName,
                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        localIntent.putExtra("package_name", packageName);
        // The label shown by the settings screen is this app's name resource, whichever package
        // was passed in.
        localIntent.putExtra("package_label", context.getResources().getString(R.string.app_name));
        ((MdmActivity) context).startActivityForResult(localIntent, REQUEST_XIAOMI);
    }

    /**
     * A final field with a constant initializer is a compile-time constant, which the switch case
     * label in the listener requires.
     */
    private final int REQUEST_XIAOMI = 23525;

    private class onGetResultListener implements ActivityResultListener
    {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            switch (requestCode)
            {
                // Any other request code falls through untouched, so this listener reacts only to
                // results of its own settings request.
                case REQUEST_XIAOMI:
                {
                    unregister();
                    try {
                        // Blocks whichever thread delivers the result for one second. An
                        // interruption or any other exception is swallowed, and the listener
                        // simply returns afterwards.
                        Thread.sleep(1000);
                    }catch (Exception e){}
                    break;
                }
            }
        }
    }

    /**
     * A single instance per dialog, so register and unregister pass the same object to the
     * activity.
     */
    private onGetResultListener listener = new onGetResultListener();

}
