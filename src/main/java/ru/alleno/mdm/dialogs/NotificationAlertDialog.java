/*
 * Builds a full-screen dialog that lists outstanding setup items: missing permissions and, on API
 * 23 and above, one battery-optimization item picked for MIUI 12, Huawei or other devices. Items
 * go into _notificationList. getContainObjects filters the ones to show into
 * _containsNotificationList, which the adapter and item clicks share. Static fields tie instances
 * together: _started marks a running session, and _this points at the instance that resetListView
 * re-checks after the user returns from settings. The OK button either asks for confirmation, when
 * important items are still open, or calls mdmActivity.runAgentP2AndFinishActivity and closes the
 * dialog.
 */
package ru.alleno.mdm.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.alleno.FileSystem.DictHelper;
import ru.alleno.mdm.MdmActivity;
import ru.alleno.mdm.R;
import ru.alleno.mdm.utils.DevInfo;
import ru.alleno.mdm.utils.GetIDCallback;
import ru.alleno.mdm.utils.Notification;
import ru.alleno.mdm.utils.NotificationAdapter;
import ru.alleno.mdm.utils.PackageUtils;

public class NotificationAlertDialog {

    /**
     * Full-screen dialog. Any dismissal of it clears _started through the listener added at the
     * end of the constructor.
     */
    private Dialog _dialog;
    /**
     * True while one instance's list is on screen. It blocks initNotificationList from adding
     * items in later instances.
     */
    private static boolean _started = false;
    /**
     * Holds the last instance constructed outside a running session. resetListView dereferences
     * it, so it throws NullPointerException if no dialog has been built yet.
     */
    private static NotificationAlertDialog _this = null;
    /**
     * Set by every constructor and never reset in this class.
     */
    public static boolean _isInitialized = false;

    private ListView _lvMain = null;

    private Button _buttonOk;

    /**
     * Every item added for this instance, including ones that were resolved later.
     */
    private List<Notification> _notificationList = new ArrayList<>();
    /**
     * The filtered subset that is actually displayed. getContainObjects clears and refills this
     * same object, so the adapter and the click listener keep a valid reference to it.
     */
    private List<Notification> _containsNotificationList = new ArrayList<>();
    private MdmActivity mdmActivity;




    public NotificationAlertDialog(final Context context, MdmActivity mdmActivity)
    {

    this.mdmActivity = mdmActivity;

        // The search key is suppressed and Back dismisses the dialog, which also ends the session
        // through the dismiss listener.
        _dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        {
            @Override
            public boolean onSearchRequested()
            {
                return false;
            }
            @Override
            public void onBackPressed()
            {
                _dialog.dismiss();
            }
        };

        _isInitialized = true;
        // An instance built while a session runs stays empty, so the shown one stays _this.
        if (!_started)
            _this = this;

        _dialog.setContentView(R.layout.notification_dialog);
        TextView NAD_title = _dialog.findViewById(R.id.NAD_title);
        TextView NAD_VersionPlatformTextView = _dialog.findViewById(R.id.NAD_VersionPlatformTextView);
        _buttonOk = _dialog.findViewById(R.id.ndbl_ButtonOk);
        NAD_VersionPlatformTextView.setText(DictHelper.GetStringByResId(context, R.string.platform_name));
        NAD_title.setText(DictHelper.GetStringByResId(context, R.string.notification_alert_dialog_title));
        _buttonOk.setText(DictHelper.GetStringByResId(context, R.string.resume));

        _lvMain = _dialog.findViewById(R.id.notification_dialog_lv);
        _lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long arg3) {
                // Positions from the list view index _containsNotificationList, the list the
                // adapter was built on. The item is handed to its own onClick, so its worker can
                // check its current state.
                final Notification nt = _containsNotificationList.get(position);
                _containsNotificationList.get(position).onClick(v, nt);
            }
        });

        // Items are added only when no session is running. A second instance built while _started
        // is true gets an empty list and is dismissed in the else branch, leaving the session on.
        initNotificationList(context);

        if(getContainObjects()>0)
        {
            // Only the first instance of a session binds the adapter and starts the session.
            if(!_started) {
                setListView(context);
                _started = true;
            }

            resetButtonText(context);

            _buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isImportantObjectsContains())
                    {
                        // Important items are still open, so the user is asked to confirm before
                        // continuing.
                        showDialog(context);
                    }
                    else
                    {
                        // Continues the flow on the activity first, then closes this dialog, which
                        // clears _started.
                        mdmActivity.runAgentP2AndFinishActivity();
                        _dialog.dismiss();
                    }
                }
            });

            // The info button is wired only when there is something to show.
            Button _buttonInfo = _dialog.findViewById(R.id.ndbl_ButtonInfo);

            _buttonInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfoDialog(context);
                }
            });
        }
        else
        {
            // With nothing to show, the session flag is cleared so the next instance rebuilds the
            // list, unless another instance's session is still on screen.
            if (_this == this)
                _started = false;
            // Closes a dialog that was never shown. show() also refuses to display it, because the
            // filtered list is empty.
            _dialog.dismiss();
        }

        // Registered last, so that later dismissals clear the session flag: by Back, by OK or by
        // the confirmation's continue button. The next construction can then rebuild its list.
        _dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                _started = false;
            }
        });
    }

    /**
     * Confirmation shown when important items remain. The positive button, labelled with the "no"
     * string, only closes this alert. The negative button, labelled "yes", runs the activity step
     * and closes the main dialog.
     */
    private void showDialog(final Context context)
    {
        // Строитель
        AlertDialog.Builder builder = new AlertDialog.Builder( context);
        // Устанавливаем заголовок
        builder.setTitle(DictHelper.GetStringByResId(context, R.string.notification_alert_dialog_notification_title));
        // Устанавливаем сообщение
        builder.setMessage(DictHelper.GetStringByResId(context, R.string.notification_alert_dialog_notification_message));
        // Указываем, что окно нельзя закрыть кнопкой Назад
        builder.setCancelable(false);
        // Устанавливаем кнопку 1
        builder.setPositiveButton(DictHelper.GetStringByResId(context, R.string.no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
        // Устанавливаем кнопку 2
        builder.setNegativeButton(DictHelper.GetStringByResId(context, R.string.yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mdmActivity.runAgentP2AndFinishActivity();
                        _dialog.dismiss();
                    }
                });
        // Установка слушателя отмены
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                //nothing
            }
        });

        AlertDialog _dialog_Notification = builder.create();
        _dialog_Notification.show();
    }

    /**
     * Information alert with two text blocks inflated from a layout. Its only button closes it.
     */
    private void showInfoDialog(final Context context)
    {
        // Строитель
        AlertDialog.Builder builder = new AlertDialog.Builder( context);

        // Устанавливаем заголовок
        builder.setTitle(DictHelper.GetStringByResId(context, R.string.information));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because the builder attaches the view itself through setView.
        View v = inflater.inflate(R.layout.notification_info_dialog, null);
        TextView _NAD_info_dialog_textView = v.findViewById(R.id.NAD_info_dialog_textView1);
        TextView _NAD_info_dialog_textView2 = v.findViewById(R.id.NAD_info_dialog_textView2);
        _NAD_info_dialog_textView.setText(DictHelper.GetStringByResId(context, R.string.notification_alert_dialog_message));
        _NAD_info_dialog_textView2.setText(DictHelper.GetStringByResId(context, R.string.notification_alert_dialog_message_2));
        builder.setView(v);

        // Указываем, что окно нельзя закрыть кнопкой Назад
        builder.setCancelable(false);
        // Устанавливаем кнопку 1
        builder.setPositiveButton(DictHelper.GetStringByResId(context, R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });
        // Установка слушателя отмены
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                //nothing
            }
        });

        AlertDialog _dialog_Notification = builder.create();
        _dialog_Notification.show();
    }



    private void initNotificationList(Context context)
    {
        // Skipped while a session runs, which leaves this instance's lists empty.
        if(!_started) {
            addApGrantedPermissionRequest(context);


            // The battery item is added only on API 23 (M) and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                addBatteryOptimizationsRequest(context);
            }
        }
    }


    private void addApGrantedPermissionRequest(final Context context)
    {
        Spannable text = new SpannableString(DictHelper.GetStringByResId(context, R.string.NAD_NotGrantedPermission));
        // Marked important through the first constructor argument. The worker opens the
        // permissions alert only while the item is still unresolved.
        _notificationList.add(new Notification(true, text,
                new Notification.onClickWorker() {
                    @Override
                    public void worker(View v, Notification notification)
                    {
                        if(notification.getContains()) {
                            PermissionsDialog permissionsDialog = new PermissionsDialog(v.getContext());
                            permissionsDialog.show();
                        }
                    }
                }, context, Notification.NAD_MDMHaventPermissions_ID));

    }

    private void addBatteryOptimizationsRequest(final Context context)
    {
        // Exactly one battery item is added. The MIUI check wins over the Huawei package check,
        // and the generic request is the fallback.
        if(checkMiuiOptimization(context))
            addMIUI12BatteryOptimizationsRequest(context);
        else if(checkHuaweiOptimization(context))
            addHuaweiOptimizationsRequest(context);
        else
            addCommonBatteryOptimizationsRequest(context);
    }

    private void addCommonBatteryOptimizationsRequest(final Context context)
    {
        Spannable text = new SpannableString(DictHelper.GetStringByResId(context, R.string.NAD_BatteryOptimizations));
        _notificationList.add(new Notification(true, text,
                new Notification.onClickWorker() {
                    @Override
                    public void worker(View v, Notification notification)
                    {
                        if(notification.getContains()) {
                            BatteryOptimizationsDialog batteryOptimizationsDialog = new BatteryOptimizationsDialog(v.getContext());
                            batteryOptimizationsDialog.show();
                        }
                    }
                }, context, Notification.NAD_Agentp2BatteryOptimizations_ID));
    }

    private void addMIUI12BatteryOptimizationsRequest(final Context context)
    {
        Spannable text = new SpannableString(DictHelper.GetStringByResId(context, R.string.NAD_XiaomiSmartMode));
        _notificationList.add(new Notification(true, text,
                new Notification.onClickWorker() {
                    @Override
                    public void worker(View v, Notification notification)
                    {
                        if(notification.getContains()) {
                            // Passes the constructor's context rather than the view's, because
                            // MIUIBatteryOptimizationsDialog casts that context to MdmActivity
                            // when the user chooses to open settings.
                            MIUIBatteryOptimizationsDialog batteryOptimizationsDialog = new MIUIBatteryOptimizationsDialog(context, MdmActivity.MDM_PACKAGE_NAME);
                            batteryOptimizationsDialog.show();
                        }
                    }
                }, context, Notification.NAD_MIUI12BatteryOptimizations_ID));
    }

    private boolean checkMiuiOptimization(Context context)
    {
            return DevInfo.isXiaomiWithMIUI12OnAndroid11OrMore();
    }

    private void addHuaweiOptimizationsRequest(final Context context)
    {
        Spannable text = new SpannableString(DictHelper.GetStringByResId(context, R.string.NAD_HuaweiBatteryOptimizations));
        _notificationList.add(new Notification(true, text,
                new Notification.onClickWorker() {
                    @Override
                    public void worker(View v, Notification notification)
                    {
                        if(notification.getContains()) {
                            HuaweiBatteryOptimizationsDialog batteryOptimizationsDialog = new HuaweiBatteryOptimizationsDialog(context);
                            batteryOptimizationsDialog.show();
                        }
                    }
                }, context, Notification.NAD_HuaweiBatteryOptimizations_ID));
    }

    private boolean checkHuaweiOptimization(Context context)
    {
        // Devices with the Huawei system-manager package installed get the Huawei variant.
        return PackageUtils.checkPackageExisting(context, HuaweiBatteryOptimizationsDialog.packageName);
    }


    /**
     * Rebuilds the displayed subset in place from items whose contained flag is set, and returns
     * its size. For example, with two items where only the permission item is contained, the
     * result is 1.
     */
    public int getContainObjects()
    {
        _containsNotificationList.clear();
        for(Notification notification : _notificationList)
        {
            if(notification.getContained())
            {
                _containsNotificationList.add(notification);
            }
        }
        return _containsNotificationList.size();
    }

    /**
     * Counts only items that are both important and still unresolved. An important item already
     * fixed, for example one with contains false that is kept grey, does not block continuing.
     */
    public boolean isImportantObjectsContains()
    {
        boolean result = false;
        for(Notification notification : _containsNotificationList)
        {
            if(notification.getImportant() && notification.getContains())
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * The button reads "exit" while important items are open and "resume" otherwise.
     */
    private void resetButtonText(Context context)
    {
        if(isImportantObjectsContains())
            _buttonOk.setText(DictHelper.GetStringByResId(context, R.string.exit));
        else
            _buttonOk.setText(DictHelper.GetStringByResId(context, R.string.resume));
    }

    /**
     * Creates a fresh adapter over the shared filtered list on each call.
     */
    private void setListView(Context context)
    {
        NotificationAdapter adapter = new NotificationAdapter(context, R.layout.list_item, _containsNotificationList);
        _lvMain.setAdapter(adapter);
    }

    /**
     * Refreshes every item after a settings visit. Unresolved items stay listed with plain text.
     * Items resolved since they were listed stay visible in grey. Items that were never listed
     * stay hidden. For example, a battery item fixed in settings remains in the list, greyed.
     * set() puts the same object back without changing the size, so the for-each loop is not
     * disturbed. The filter and adapter are then rebuilt.
     */
    private void recheckItems(Context context)
    {
        int i = 0;
        for(Notification n : _notificationList)
        {
            n.reCheck(context, n);
            if(n.getContains())
            {
                n.setContained(true);
                n.setContains(true);
                n.setNotificationName(check(n));
            }
            else
            {
                if(n.getContained())
                {
                    n.setContained(true);
                    n.setNotificationName(uncheck(n));
                }
                else
                {
                    n.setContained(false);
                }

                n.setContains(false);
            }
            _notificationList.set(i, n);
            i++;
        }

        getContainObjects();
        setListView(context);
    }

    private Spannable uncheck(Notification notif)
    {
        Spannable text = notif.getNotificationName();
        // Colours the whole existing text grey in place, so the item's own Spannable is changed
        // and then returned.
        text.setSpan(new ForegroundColorSpan(Color.GRAY), 0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    private Spannable check(Notification notif)
    {
        // Converting to a plain string drops all spans, which removes any earlier grey colouring.
        return new SpannableString(notif.getNotificationName().toString());
    }

    public static boolean isNADStarted()
    {
        return _started;
    }

    public static boolean isNADInitialized()
    {
        return _isInitialized;
    }

    public static void resetListView(Context context, GetIDCallback callback)
    {
        // The callback depends on the state from the previous re-check, because it is evaluated
        // before recheckItems updates the items.
        if(!_this.isImportantObjectsContains())
            callback.call();
        _this.recheckItems(context);
        _this.resetButtonText(context);
    }

    public void show()
    {
        // An instance with nothing to show is never displayed, including one built during a
        // running session.
        if(_containsNotificationList.size() > 0)
            _dialog.show();
    }
}
