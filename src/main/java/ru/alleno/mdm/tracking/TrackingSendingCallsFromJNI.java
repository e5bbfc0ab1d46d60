/*
 * Routes three broadcast actions to methods of MdmService, and acts only when the receiving
 * context is an MdmService. For TRACKINGUS it first passes the Intent to
 * updateTrackingPrefsAndHandleWork, then starts or stops sending according to the action extra.
 * The other two actions each call one service method. Null or unknown actions are ignored.
 */
package ru.alleno.mdm.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.alleno.mdm.MdmService;

/**
 * BroadcastReceiver that handles tracking sending calls coming through JNI
 */
public class TrackingSendingCallsFromJNI extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts delivered to any other context are dropped without effect.
        if (context instanceof MdmService) {
            final String action = intent.getAction();

            if (action != null) {

                if (action.equals("ru.alleno.action.TRACKINGUS")) {

                    final MdmService service = (MdmService) context;
                    // Runs for every TRACKINGUS Intent, whatever its action extra, before sending
                    // is started or stopped.
                    service.updateTrackingPrefsAndHandleWork(intent);
                    // 0 starts sending with the schedule check, 1 stops it, and a missing extra
                    // (-1) or any other value does neither.
                    switch (intent.getIntExtra("action", -1)) {
                        case 0:
                            service.startTrackSendingToUSWithCheckingSchedule();
                            break;
                        case 1:
                            service.stopTrackSendingToUS();
                            break;
                        default:
                            break;
                    }

                } else if (action.equals("ru.alleno.action.APDISKFILENAME")) {
                    MdmService service = (MdmService) context;
                    service.sendAPDiskFileNameToLK();
                } else if (action.equals("ru.alleno.action.CHECKUPDATES")) {
                    MdmService service = (MdmService) context;
                    service.checkUpdatesAndForce();
                }
            }
        }
    }
}
