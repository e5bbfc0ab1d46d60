/*
 * Hosts a screen that shows the T-Exchange upload queue, hands control to a separate agent app and
 * requests runtime permissions named in the launching intent. onCreate builds the layout and fills
 * in the queue text. It then either shows a NotificationAlertDialog, when that dialog has objects,
 * or launches the agent package and finishes. Permissions listed under PERMISSIONS_ARRAY are
 * requested; on Android 11 and later this happens only after an explanatory dialog is accepted,
 * and the result handler cancels the app notification only when every request was granted.
 * onResume refreshes the queue text and re-runs the dialog logic, and activity results are passed
 * on to registered listeners.
 */
package ru.alleno.mdm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.alleno.FileSystem.DictHelper;
import ru.alleno.mdm.dialogs.NotificationAlertDialog;
import ru.alleno.mdm.texchange.TExchangeState;
import ru.alleno.mdm.texchange.UploadingQueue;
import ru.alleno.mdm.utils.ActivityResultListener;
import ru.alleno.mdm.utils.GetIDCallback;
import ru.alleno.mdm.utils.MdmPermissionsChecker;
import ru.alleno.mdm.utils.NotificationHelper;

public class MdmActivity extends Activity
{
    /**
     * Package launched by runAgentP2AndFinishActivity, and also the target package of the
     * device-info broadcast sent from MdmApp.
     */
    public static final String AP_PACKAGE_NAME = "ru.alleno.agentp2";
    public static final String MDM_PACKAGE_NAME = "ru.alleno.mdm";
    /**
     * Intent extra key for a String array of permission names that onCreate requests; a missing or
     * empty array requests nothing.
     */
    public static final String PERMISSIONS_ARRAY = "PERMISSIONS_ARRAY";
    public static final int    REQUEST_CODE = 325;
    private static final int   IGNORE_BATTERY_OPTIMIZATION_REQUEST = 1002;
    private Context            _context;
    private TextView           tExchangeQueue;
    private UploadingQueue     uploadingQueue;
    /**
     * Replaced by a new instance on every runNotificationAlertDialogOrAgentP2 call, so only the
     * latest dialog is held here.
     */
    private NotificationAlertDialog _notificationAlertDialog = null;
    /**
     * Listeners notified by onActivityResult; an ArrayList keeps duplicates, so a listener
     * registered twice is called twice.
     */
    private ArrayList<ActivityResultListener> activityResultListeners = new ArrayList<>();


    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _context = this;


        /* Create root layout */
        final ConstraintLayout mainLayout = (ConstraintLayout) getLayoutInflater().inflate(R.layout.mdm_activity, null);

        setContentView(mainLayout);

        // Must be created before the first updateTexchangeQueue call, because getTexchangeQueue
        // reads the queue from it.
        uploadingQueue = new UploadingQueue(_context);


        //Show t-exchange queue
        tExchangeQueue = findViewById(R.id.textQueue);
        // Tapping the text re-reads the state, since otherwise the view is refreshed only in
        // onCreate and onResume.
        tExchangeQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTexchangeQueue();
            }
        });
        updateTexchangeQueue();

        /* Add button that closes the activity */
        final Button buttonCancel = findViewById(R.id.close_mdm_button);
        buttonCancel.setText(DictHelper.GetStringByResId(this, R.string.close_mdm));
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                finish();
            }
        });
        runNotificationAlertDialogOrAgentP2();

        // Запрашиваем разрешения при старте
        Intent intent = getIntent();
        if (intent != null)
        {
            final String[] permissionsToCheck = getIntent().getStringArrayExtra(PERMISSIONS_ARRAY);
            // A null or zero-length extra skips the permission request entirely.
            if (permissionsToCheck != null && permissionsToCheck.length > 0) {
                requestAppPermissions(permissionsToCheck);
            }
        }
    }

    /**
     * Rebuilds the status text from the current T-Exchange state and writes it into the view; it
     * needs tExchangeQueue, which onCreate finds before the first call.
     */
    public void updateTexchangeQueue()
    {
        String message = getMessage();
        Log.i("MDM_Activity", "Texchange: " + message);
        tExchangeQueue.setText(message);
    }

    String getMessage()
    {
        // Uses only the last recorded state, so when the exchange is disabled a fixed message is
        // shown and the queue is never read.
        if (!isTExchangeEnabled()) {
            return "Т-Обмен отключен";
        }

        return getTexchangeQueue();
    }

    private boolean isTExchangeEnabled()
    {
        // Reads the value cached in the TExchangeState singleton; no new check is made here.
        return TExchangeState.INSTANCE.getLastCheckedState();
    }

    /**
     * Builds a header with the file being sent and the queue size, then one numbered line per
     * queued path, counting from 1.
     */
    String getTexchangeQueue()
    {

        List<String> queue = uploadingQueue.getQueue();
        StringBuilder textQueue = new StringBuilder();

        String currentSendingFile = TExchangeState.INSTANCE.getCurrentSendingFile();
        textQueue.append("Т-Обмен включен.\n");
        textQueue.append("Файл на отправку : " + currentSendingFile + "\n");
        textQueue.append("Очередь на отправку в Т-Обмен [" + queue.size() + "]:\n");
        textQueue.append("--------------------------------------------------\n");
        int i = 1;
        for (String item: queue) {
            String prefix = "/TExchange/";
            // Keeps only the part after the last /TExchange/, so /storage/TExchange/a.zip becomes
            // a.zip and is shown as [1]  = a.zip when it is the first entry.
            int prefixPosition = item.lastIndexOf(prefix);
            String fileName = item.substring(prefixPosition + prefix.length());
            textQueue.append("[" + i++ + "]  = " + fileName + "\n");

        }

        return  textQueue.toString();
    }


    /*
        Запрашиваем разрешения для приложения
     */
    private void requestAppPermissions(final String[] permissions)
    {
        /* в Android 11 и выше перед запросом разрешений показываем пользователю диалог с пояснением */
        if (permissions == null) {
            return;
        }

        // On R and later the system request waits until the user taps OK; closing the dialog any
        // other way sends no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final String[] finalPermissionsArray = permissions;
            new AlertDialog.Builder(this)
                    .setTitle(DictHelper.GetStringByResId(this, R.string.location_permission))
                    .setMessage(DictHelper.GetStringByResId(this, R.string.android_11_premission_dialog_body))
                    .setPositiveButton(DictHelper.GetStringByResId(this, R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(finalPermissionsArray);
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        } else {
            requestPermissions(permissions);
        }

    }

    private void requestPermissions(final String[] permissions)
    {
        if (permissions == null || permissions.length == 0) {
            return;
        }
        // Asks only when at least one permission is missing, so a fully granted set brings up no
        // system dialog and no result callback.
        if (!hasAllPermissions(permissions)) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        updateTexchangeQueue();

        // While the dialog is running, its list is refreshed in place with a no-op callback
        // instead of building a new dialog.
        if (NotificationAlertDialog.isNADStarted()) {
            NotificationAlertDialog.resetListView(this, new GetIDCallback()
            {
                @Override
                public void call() {}
            });
        } else {
            // Otherwise the dialog is rebuilt only if it was initialized before; the 200 ms delay
            // runs the call later through the content view's message queue.
            if (NotificationAlertDialog.isNADInitialized()) {
                // повторный показ диалога откладываем на 200 мс
                final View view = findViewById(android.R.id.content);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runNotificationAlertDialogOrAgentP2();
                    }
                }, 200);
            }
        }
    }

    private void runNotificationAlertDialogOrAgentP2()
    {
        // A new dialog is built each time so that getContainObjects reflects current data; zero
        // objects means there is nothing to show.
        _notificationAlertDialog = new NotificationAlertDialog(this, this);
        if (_notificationAlertDialog.getContainObjects() > 0) {
            _notificationAlertDialog.show();
        } else {
            runAgentP2AndFinishActivity();
        }
    }

    public void runAgentP2AndFinishActivity() {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity; finish() runs in either case.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(AP_PACKAGE_NAME);
        if (launchIntent != null) {
            startActivity(launchIntent);
        }
        finish();
    }

    /**
     * A null array counts as all granted; the loop stops at the first permission that is not
     * granted.
     */
    private boolean hasAllPermissions(final String[] permissions)
    {
        if (permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request gives empty results: nothing was granted.
        if (grantResults.length == 0) {
            MdmPermissionsChecker.AllPermissionsAvailable(getApplicationContext());
            return;
        }
        // делаем вывод о предоставлении разрешений по каждому из запрашиваемых
        for (int grantResult : grantResults) {
            // если имеется отказ
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                // проверяем разрешения и выходим
                MdmPermissionsChecker.AllPermissionsAvailable(getApplicationContext());
                return;
            }
        }
        // если мы дошли сюда - отказов нет, и можно убрать уведомление
        final NotificationManager notificationManager = (NotificationManager) getApplicationContext().
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Reached only when every entry in grantResults is granted.
        notificationManager.cancel(NotificationHelper.NOTIFY_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A copy is walked, because a listener may unregister itself while it runs.
        for (ActivityResultListener listener : new ArrayList<>(activityResultListeners)) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * There is no duplicate check; unregistering removes only the first matching entry.
     */
    public void registerActivityResultListener(ActivityResultListener listener) {
        activityResultListeners.add(listener);
    }

    public void unregisterActivityResultListener(ActivityResultListener listener)
    {
        activityResultListeners.remove(listener);
    }
}
