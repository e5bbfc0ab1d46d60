/*
 * Receives proxy request broadcasts, verifies them, and sends the proxied result back as a hashed
 * broadcast. onReceive ignores other actions and drops intents that fail
 * MDMLicenseConstants.checkIntent. It parses the "data" extra as JSON and, for protocol version 1,
 * hands it to MDMHttpProxy. The proxy's callback calls sendResponse, which wraps the result, adds
 * source, protocol, timestamp and hash extras, and sends an implicit broadcast. The context saved
 * by onReceive is reused later by that asynchronous callback.
 */
package ru.alleno.mdm.httpProxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.Objects;

import ru.alleno.mdm.licensing.MDMLicenseConstants;
import ru.alleno.mdm.utils.FLog;
import ru.alleno.mdm.utils.Hasher;
import ru.alleno.mdm.utils.ImplicitBroadcastSender;

public class MDMHttpProxyReceiver extends BroadcastReceiver {
    private static final String TAG = "MDMHttpProxyReceiver";

    public static final String source_name = "mdm";
    public static final String source = "source";
    public static final String timestamp = "timestamp";
    public static final String hash = "hash";
    public static final String protocol = "protocol";
    public static final int PROTOCOL_VERSION = 1;
    /**
     * Appended to the timestamp and data before hashing; it equals MDMLicenseConstants.alleNoHash,
     * which checkIntent uses to rebuild the same hash.
     */
    public static final String alleNoHash = "432f05d2fb243e2967528a13fca67564";

    /**
     * Actions of the proxy request and its response
     */
    private String proxyRequestAction = "ru.alleno.action.HTTP_PROXY_REQUEST";
    private String proxyResponseAction = "ru.alleno.action.HTTP_PROXY_RESPONSE";

    private Context context;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored because sendResponse runs later from the asynchronous callback and needs a
        // context to broadcast with.
        this.context = context;
        if (!Objects.equals(intent.getAction(), proxyRequestAction)) {
            return;
        }
        FLog.INSTANCE.i(TAG, " --> action " + proxyRequestAction);

        if (!MDMLicenseConstants.checkIntent(intent, this.getClass().getName())) return;

        // A missing protocol extra counts as version 1; any other version matches no case and the
        // request is dropped without a reply.
        int protocolVersion = intent.getIntExtra(protocol, PROTOCOL_VERSION);
        String data = intent.getStringExtra("data");
        // Gson returns null for a null data string, and processIntentFromMTv1 then does nothing.
        JsonObject jData = new Gson().fromJson(data, JsonObject.class);

        switch (protocolVersion) {
            case PROTOCOL_VERSION:
                processIntentFromMTv1(jData);
                break;
        }


    }

    void processIntentFromMTv1(JsonObject jObject) {
        if(jObject != null){
            FLog.INSTANCE.i(TAG, " --> " + proxyRequestAction + " : " + jObject.toString());
            MDMHttpProxy mdmHttpProxy = new MDMHttpProxy(context);
            mdmHttpProxy.httpProxyTask(jObject, new MyCallable<String, Void>() {
                @Override
                public Void onResultReceived(String object) {
                    sendResponse(object);
                    return null;
                }
            });
        }
    }

    /**
     * The message is the proxy's JSON text stored as a string property, so it appears escaped
     * inside the outer object.
     */
    public void sendResponse(String message) {
        Intent intent = new Intent();
        intent.setAction(proxyResponseAction);

        intent = addHeader(intent);
        JsonObject jResp = new JsonObject();
        jResp.addProperty("action", "httpProxyResponse");
        jResp.addProperty("response", message);
        intent.putExtra("data", jResp.toString());
        // Must come after the "data" extra is set, because the hash covers that extra.
        intent = addMD5(intent);
        ImplicitBroadcastSender.sendImplicitBroadcast(context.getApplicationContext(), intent);
    }

    private static Intent addHeader(Intent intent) {
        intent.putExtra(source, source_name);
        intent.putExtra(protocol, MDMLicenseConstants.PROTOCOL_VERSION);
        return intent;
    }

    /**
     * Hash input is "<millis> <data> <alleNoHash>", the same layout checkIntent rebuilds; e.g.
     * timestamp 1000 with data {} gives "1000 {} " followed by the constant.
     */
    private static Intent addMD5(Intent intent) {
        intent.putExtra(source, source_name);
        long timeStamp = new Date().getTime();
        intent.putExtra(timestamp, timeStamp);
        String s = timeStamp + " " + intent.getStringExtra("data") + " " + alleNoHash;
        String hash = Hasher.getHash("MD5", s);
        intent.putExtra("hash", hash);
        return intent;
    }
}
