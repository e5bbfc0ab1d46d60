/*
 * Drives MdmActivity's setup checklist and its permission flows under Robolectric. On setup the
 * activity shows a checklist dialog, found as the latest dialog shown; each list item opens an
 * AlertDialog of its own. Once the permissions and the battery exemption are in place and the
 * activity resumes, the items turn grey and the OK button changes from exit to resume, and a
 * device set up beforehand gets no checklist at all. Every dialog button press is followed by
 * idling the main looper, so posted work has run before the next assertion. Further tests cover
 * the vendor battery dialog's result listener, a permissions array passed in the start intent, and
 * permission notification 9567.
 */
package ru.alleno.mdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import ru.alleno.mdm.dialogs.MIUIBatteryOptimizationsDialog;
import ru.alleno.mdm.dialogs.NotificationAlertDialog;
import ru.alleno.mdm.utils.MdmPermissionsChecker;

@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest extends AppRun {
    /**
     * The permissions deviceIsSetUp grants. Together with the battery exemption they are what
     * turns both checklist items grey in these tests.
     */
    private static final String[] MDM_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS};
    private final Application application = RuntimeEnvironment.getApplication();

    private void deviceIsSetUp() {
        // Makes permission checks succeed for each listed permission.
        Shadows.shadowOf(application).grantPermissions(MDM_PERMISSIONS);
        // Android marks granted permissions in the package's flags too; Robolectric does not.
        PackageInfo own = Shadows.shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName());
        // Sets the granted bit on every permission the manifest requests, not only those in
        // MDM_PERMISSIONS, so code that reads the flags sees a fully granted package.
        for (int i = 0; i < own.requestedPermissionsFlags.length; i++)
            own.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        // Exempts the app's own package from battery optimisation, the condition the battery item
        // checks.
        Shadows.shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(application.getPackageName(), true);
    }

    /**
     * Returns whatever dialog was shown last, so it must be read before any AlertDialog opens on
     * top. It can be null when nothing was shown.
     */
    private static Dialog checklist() {
        return ShadowDialog.getLatestDialog();
    }

    private static ListView items(Dialog checklist) {
        return checklist.findViewById(R.id.notification_dialog_lv);
    }

    /**
     * Each adapter item is the app's Notification with a Spanned name; toString drops the spans so
     * the text can be compared with a string resource.
     */
    private static String itemText(Dialog checklist, int position) {
        return ((ru.alleno.mdm.utils.Notification) items(checklist).getAdapter().getItem(position)).getNotificationName().toString();
    }

    /**
     * Builds a fresh row view and passes it to performItemClick, so the list's item click listener
     * runs as for a tap; the position is also passed as the row id.
     */
    private static void clickItem(Dialog checklist, int position) {
        ListView list = items(checklist);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Idling after the click runs work the dialog posted, such as its dismissal or a follow-up
     * dialog, before the caller asserts.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return application.getString(id);
    }

    @Test
    public void theChecklistListsPermissionsAndBatteryAndConfirmsLeaving() {
        Robolectric.buildActivity(MdmActivity.class).setup();
        // Nothing is granted yet, so both items are listed: permissions first, battery second.
        Dialog checklist = checklist();
        assertTrue(checklist.isShowing());
        assertEquals(2, items(checklist).getAdapter().getCount());
        assertEquals(text(R.string.NAD_NotGrantedPermission), itemText(checklist, 0));
        assertEquals(text(R.string.NAD_BatteryOptimizations), itemText(checklist, 1));
        Button ok = checklist.findViewById(R.id.ndbl_ButtonOk);
        assertEquals(text(R.string.exit), ok.getText().toString());

        // The info button opens an explanation dialog, and its positive button closes it again.
        checklist.findViewById(R.id.ndbl_ButtonInfo).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.notification_alert_dialog_message),
                ((TextView) info.findViewById(R.id.NAD_info_dialog_textView1)).getText().toString());
        press(info, DialogInterface.BUTTON_POSITIVE);

        // With items unresolved, OK is labelled exit and asks for confirmation first.
        ok.performClick();
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.notification_alert_dialog_notification_message),
                Shadows.shadowOf(confirmation).getMessage().toString());
        // The positive button reads no, so pressing it keeps the checklist open. The negative
        // button, pressed further down, confirms leaving and closes the checklist.
        assertEquals(text(R.string.no), confirmation.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(confirmation, DialogInterface.BUTTON_POSITIVE);
        assertTrue(checklist.isShowing());
        ok.performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(checklist.isShowing());
    }

    @Test
    public void eachItemOpensItsDialog() {
        Activity activity = Robolectric.buildActivity(MdmActivity.class).setup().get();
        Dialog checklist = checklist();

        clickItem(checklist, 0);
        AlertDialog permissions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.permissions_alert_message_agent), Shadows.shadowOf(permissions).getMessage().toString());
        // The permission request starts only once the explanation is confirmed, and the
        // checklist's request uses code 6565.
        press(permissions, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertEquals(6565, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Android 13 and later grant no storage writing, so it is not asked for.
        assertFalse(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        clickItem(checklist, 1);
        AlertDialog battery = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.battery_optimizations_alert_agent), Shadows.shadowOf(battery).getTitle().toString());
        // The battery item's positive button opens the system screen that asks to ignore battery
        // optimisation, with this package as the data URI.
        press(battery, DialogInterface.BUTTON_POSITIVE);
        Intent settings = Shadows.shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        assertEquals("package:ru.alleno.mdm", settings.getDataString());
    }

    @Test
    public void resolvedItemsTurnGreyAndOkStartsTheCompanion() throws Exception {
        ComponentName companion = new ComponentName(MdmActivity.AP_PACKAGE_NAME, "ru.alleno.agentp2.MainActivity");
        // Registers a launcher activity for the companion package, so that the OK button's launch
        // resolves to this component and Robolectric records it as started.
        Shadows.shadowOf(application.getPackageManager()).addActivityIfNotPresent(companion);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        Shadows.shadowOf(application.getPackageManager()).addIntentFilterForActivity(companion, launcher);
        ActivityController<MdmActivity> controller = Robolectric.buildActivity(MdmActivity.class).setup();
        Dialog checklist = checklist();
        // Grants everything after the checklist is up, then pauses and resumes the activity so the
        // checklist checks the state again.
        deviceIsSetUp();
        controller.pause().resume();

        // Resolved items stay in the list; they are only marked grey by the first
        // ForegroundColorSpan in their names.
        assertEquals(2, items(checklist).getAdapter().getCount());
        for (int position = 0; position < 2; position++) {
            Spanned name = ((ru.alleno.mdm.utils.Notification) items(checklist).getAdapter().getItem(position)).getNotificationName();
            ForegroundColorSpan[] spans = name.getSpans(0, name.length(), ForegroundColorSpan.class);
            assertEquals(Color.GRAY, spans[0].getForegroundColor());
        }
        Button ok = checklist.findViewById(R.id.ndbl_ButtonOk);
        assertEquals(text(R.string.resume), ok.getText().toString());
        // With nothing left to resolve, OK closes the checklist, starts the companion and finishes
        // the activity.
        ok.performClick();
        assertFalse(checklist.isShowing());
        assertEquals(companion, Shadows.shadowOf(application).getNextStartedActivity().getComponent());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aSecondScreenLeavesTheShownChecklistInCharge() {
        ActivityController<MdmActivity> first = Robolectric.buildActivity(MdmActivity.class).setup();
        Dialog checklist = checklist();
        // Opened again while the checklist shows, the screen has nothing of its own to list.
        assertTrue(Robolectric.buildActivity(MdmActivity.class).setup().get().isFinishing());
        assertTrue(NotificationAlertDialog.isNADStarted());

        deviceIsSetUp();
        // Resuming the first activity still updates the checklist it showed, switching its OK
        // button to resume.
        first.pause().resume();
        assertEquals(text(R.string.resume), ((Button) checklist.findViewById(R.id.ndbl_ButtonOk)).getText().toString());
    }

    @Test
    public void aHuaweiDeviceGetsTheHuaweiItem() {
        PackageInfo huawei = new PackageInfo();
        huawei.packageName = "com.huawei.systemmanager";
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.huawei.systemmanager.provider";
        provider.packageName = huawei.packageName;
        provider.name = "Provider";
        huawei.providers = new ProviderInfo[]{provider};
        // A package exposing this system-manager provider authority makes the checklist list the
        // vendor battery item in place of the generic one at position 1.
        Shadows.shadowOf(application.getPackageManager()).installPackage(huawei);

        Robolectric.buildActivity(MdmActivity.class).setup();
        Dialog checklist = checklist();
        assertEquals(text(R.string.NAD_HuaweiBatteryOptimizations), itemText(checklist, 1));
        clickItem(checklist, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.huawei_battery_optimizations_message_agent), Shadows.shadowOf(dialog).getMessage().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming the vendor item sets a static flag on Notification that records the item as
        // checked.
        assertTrue(ru.alleno.mdm.utils.Notification.isHuaweiOptimisationChecked);
    }

    @Test
    public void aSetUpDeviceGetsNoChecklist() {
        deviceIsSetUp();
        Activity activity = Robolectric.buildActivity(MdmActivity.class).setup().get();
        Dialog shown = checklist();
        // The assertion accepts either no dialog at all or one that is no longer showing.
        assertTrue(shown == null || !shown.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMiuiDialogHearsTheSettingsResultThroughTheActivity() {
        MdmActivity activity = Robolectric.buildActivity(MdmActivity.class).setup().get();
        // The vendor battery dialog starts a settings activity for result. Its listener is added
        // to the activity's activityResultListeners, read here by reflection.
        new MIUIBatteryOptimizationsDialog(activity, "ru.alleno.mdm").show();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        List<?> listeners = ReflectionHelpers.getField(activity, "activityResultListeners");
        assertEquals(1, listeners.size());
        Intent settings = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.miui.powerkeeper", settings.getComponent().getPackageName());
        // Delivering the result through the activity removes the listener, so the list size goes
        // from 1 to 0.
        Shadows.shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(0, listeners.size());
    }

    @Test
    public void permissionsArrayIsRequestedAfterTheExplanation() {
        String[] wanted = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        Intent intent = new Intent(application, MdmActivity.class).putExtra(MdmActivity.PERMISSIONS_ARRAY, wanted);
        // A start intent carrying PERMISSIONS_ARRAY first shows an explanation titled with the
        // location permission text, and nothing is requested until its positive button is pressed.
        MdmActivity activity = Robolectric.buildActivity(MdmActivity.class, intent).setup().get();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.location_permission), Shadows.shadowOf(explanation).getTitle().toString());
        assertNull(Shadows.shadowOf(activity).getLastRequestedPermission());
        press(explanation, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertEquals(MdmActivity.REQUEST_CODE, request.requestCode);
        // The request then uses REQUEST_CODE and asks for exactly the array passed in, in the same
        // order.
        assertArrayEquals(wanted, request.requestedPermissions);
    }

    @Test
    public void grantingCancelsThePermissionNotificationAndRefusingPostsItAgain() throws Exception {
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is granted, and notification 9567 is already posted before any activity is
        // built.
        assertFalse(MdmPermissionsChecker.AllPermissionsAvailable(application));
        assertNotNull(Shadows.shadowOf(manager).getNotification(9567));

        MdmActivity activity = Robolectric.buildActivity(MdmActivity.class).setup().get();
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION};
        // A granted result cancels the notification.
        activity.onRequestPermissionsResult(MdmActivity.REQUEST_CODE, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(Shadows.shadowOf(manager).getNotification(9567));

        Shadows.shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A denied result posts it again. Because FINE_LOCATION is now actually granted, the
        // missing list leaves it out, so the list comes from the current permission state and not
        // from the result array.
        activity.onRequestPermissionsResult(MdmActivity.REQUEST_CODE, asked, new int[]{PackageManager.PERMISSION_DENIED});
        Notification again = Shadows.shadowOf(manager).getNotification(9567);
        // The notification's PendingIntent opens MdmActivity with the missing permissions under
        // PERMISSIONS_ARRAY, the same extra the explanation flow above reads.
        Intent opens = Shadows.shadowOf(again.contentIntent).getSavedIntent();
        assertEquals(MdmActivity.class.getName(), opens.getComponent().getClassName());
        List<String> missing = Arrays.asList(opens.getStringArrayExtra(MdmActivity.PERMISSIONS_ARRAY));
        assertTrue(missing.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(missing.contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }
}
