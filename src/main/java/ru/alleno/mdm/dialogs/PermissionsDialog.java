/*
 * Shows a non-cancelable alert that explains the missing permissions and offers to request them.
 * The settings button asks the system for the permissions that are still denied at the moment of
 * the click, using a fixed request code. The result is delivered to the activity, not to this
 * class. The cancel button only closes the alert.
 */
package ru.alleno.mdm.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import ru.alleno.FileSystem.DictHelper;
import ru.alleno.mdm.R;
import ru.alleno.mdm.utils.MdmPermissionsHelper;

public class PermissionsDialog {

    /**
     * Passed to requestPermissions. Handling the matching result belongs to the activity's
     * permission-result callback.
     */
    private int REQUEST_CODE = 6565;


    private AlertDialog _dialog;
    public PermissionsDialog(final Context context)
    {
        String helpMessage = DictHelper.GetStringByResId(context, R.string.permissions_alert_message_agent);

        // Строитель
        AlertDialog.Builder builder = new AlertDialog.Builder( context);
        // Устанавливаем заголовок
        builder.setTitle(DictHelper.GetStringByResId(context, R.string.permissions_alert_agent));
        // Устанавливаем сообщение
        builder.setMessage(helpMessage);
        // Указываем, что окно нельзя закрыть кнопкой Назад
        builder.setCancelable(false);
        // Устанавливаем кнопку 1
        builder.setPositiveButton(DictHelper.GetStringByResId(context, R.string.gotoSettings),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The denied set is read at click time, so permissions granted since
                        // construction are not requested again.
                        String[] arrPermissions = MdmPermissionsHelper.getListPermissionsDenied(context);
                        // The context must be an Activity. The cast throws ClassCastException for
                        // any other context.
                        ActivityCompat.requestPermissions((Activity) context,
                                arrPermissions,
                                REQUEST_CODE);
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

        // Попросите, чтобы он сконструировал диалог
        _dialog = builder.create();
    }

    /**
     * Displays the dialog built in the constructor. A new instance is created for each click on
     * the permissions item.
     */
    public void show()
    {
        _dialog.show();
    }


}
