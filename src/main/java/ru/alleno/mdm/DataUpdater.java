/*
 * Broadcast receiver that, for any intent it receives, refreshes device data through MdmApp on a
 * background AsyncTask, returning from onReceive before that work finishes.
 */
package ru.alleno.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public class DataUpdater extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Info is checked before the device; if the first call throws, the second is
                // skipped and the exception is only printed.
                try {
                    MdmApp.checkAndUpdateDeviceInfo(context);
                    MdmApp.checkAndUpdateDevice(context);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        t.execute();
    }
}
