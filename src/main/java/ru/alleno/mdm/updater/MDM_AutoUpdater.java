/*
 * Checks a remote update service for a newer application package, asks the user through a
 * notification, downloads and verifies the package, then starts the system installer. setInfo
 * supplies the values that makeResponse sends as JSON, and checkVersionByResponse runs the check
 * on a background thread, stores the reply in LastServerData and passes it to
 * createUpdateNotification. Buttons on the notification send broadcasts to a receiver registered
 * by setReceiver, which acts on _notificationState: question, then downloading, then installation,
 * with -1 meaning nothing is shown. A non-null _notificationManager marks that a notification is
 * posted, and deleteNotificationIcon clears both it and the state together.
 */
package ru.alleno.mdm.updater;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.drakeet.support.toast.ToastCompat;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.alleno.apnetworking.NetworkHTTPClient;
import ru.alleno.apnetworking.utils.Url;
import ru.alleno.mdm.MdmContentProvider;
import ru.alleno.mdm.R;

public class MDM_AutoUpdater {
    private String _configurationName = "";
    private String _configurationVersion = "";
    private String _platformVersion = "";
    private String _configurationMD5 = "";

    private NotificationManager _notificationManager;
    private Thread _downloadingThread;
    private BroadcastReceiver _autoupdaterServiceReceiver;
    private NotificationCompat.Builder _notification;
    private int _notificationState = -1; // 0 - QuestionDialog, 1 - DownloadingDialog, 2 - InstallationDialog, -1 - Disposed
    /**
     * Every notify and cancel call uses this one id, so posting a new stage takes the place of the
     * previous one rather than adding a second notification.
     */
    private int _notificationID = this.hashCode();
    /**
     * True only in the question stage. createUpdateNotification replaces an existing notification
     * only when this is true, so a repeated check leaves a running download or a pending install
     * notification alone.
     */
    private boolean _isNotificationCancellable = true;

    /**
     * The position of each name equals the numeric status code the server sends.
     * createUpdateNotification accepts a reply only when the reply's status string equals the name
     * at that index.
     */
    private List<String> statusCodeNames;

    private LastServerData _lastServerData;
    /**
     * Set by the download thread only after the hash check passes. It is read by the installation
     * branch of the receiver and deleted when the user declines or the server reports the version
     * as current.
     */
    private File _downloadedFile = null;
    /**
     * Group 1 captures an optional opening quote, and \1 requires the same quote at the end; group
     * 2 is the name. For example, attachment; filename="a.apk" and attachment;filename=a.apk both
     * give a.apk in group 2.
     */
    private final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile("attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$", Pattern.CASE_INSENSITIVE);

    private final String APK_MIME = "application/vnd.android.package-archive";
    private final String APP_NAME = "AgentP2.apk";
    /**
     * These three values are stored in _notificationState to mark the stage; they are not the ids
     * passed to notify.
     */
    private final int QUESTION_DIALOG_NOTIFICATION_ID = 0;
    private final int DOWNLOADING_DIALOG_NOTIFICATION_ID = 1;
    private final int INSTALLATION_DIALOG_NOTIFICATION_ID = 2;
    private final String HASH_ALGORITHM = "MD5";
    private final int BUFFER_SIZE = 8 * 1024;
    private final int PROGRESS_RENEW_TIMEOUT = 1000; // In milliseconds
    private final String CHANNEL_ID = "ap_channel_01";
    /**
     * This is the broadcast action of every notification button. The extra below is true for the
     * update or install button and for a tap on the notification body, and false for the decline
     * button.
     */
    private final String NOTIFICATION_ANSWER = "MDM_serverAutoUpdaterNotificationAnswer";
    private final String NOTIFICATION_ANSWER_DATA = "MDM_serverAutoUpdaterNotificationAnswerData";

    private Context _context;
    private IAutoupdater _client;

    /**
     * Builds the Retrofit client on the shared HTTP client with a lenient Gson converter, so
     * replies that are not strict JSON can still be converted.
     */
    public MDM_AutoUpdater(Context context) {
        _lastServerData = new LastServerData();
        statusCodeNames = new ArrayList<>();
        _context = context;
        Gson gson = new GsonBuilder().setLenient().create();
        _client = new Retrofit.Builder().
                client(new NetworkHTTPClient().get(_context)).
                baseUrl(Url.APDISK_URL).
                addConverterFactory(GsonConverterFactory.create(gson)).
                build().create(IAutoupdater.class);
        // The names are added in code order so that statusCodeNames.get(code) returns the matching
        // name.
        statusCodeNames.add(0, "VersionIsUpToDate");
        statusCodeNames.add(1, "NewVersionAvailable");
        statusCodeNames.add(2, "VersionsAreNotFound");
        statusCodeNames.add(3, "UpdateServiceIsNotAvailable");
        statusCodeNames.add(4, "Error");
    }

    /**
     * Call this before checkVersionByResponse, because makeResponse reads these fields only when
     * the request is built. Until then, each field is an empty string.
     */
    public void setInfo(String configurationName, String configurationVersion, String configurationMD5, String platformVersion) {
        _configurationName = configurationName;
        _configurationVersion = configurationVersion;
        _configurationMD5 = configurationMD5;
        _platformVersion = platformVersion;
    }

    private JsonObject makeResponse() {
        JsonObject data = new JsonObject();

        try {
            data.addProperty("ApplicationConfigName", _configurationName);
            data.addProperty("CurrentVersion", _configurationVersion);
            data.addProperty("ApplicationConfigMD5", _configurationMD5);
            data.addProperty("PlatformVersion", _platformVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Picks the endpoint as follows: isCheck selects the check URL and false selects the download
     * URL, while force overrides both with the forced check URL. For example, (false, true) posts
     * to AUTOUPDATER_CHECK_FORCE. execute() blocks, so this must run off the main thread. A
     * non-2xx reply or any exception becomes null, so callers only test for null.
     */
    private Response<ResponseBody> getServerResponse(boolean isCheck, boolean force) {
        Response<ResponseBody> response;

        try {
            String destinationUrl = isCheck ? Url.AUTOUPDATER_CHECK : Url.AUTOUPDATER_DIRECTORY;
            if (force)
                destinationUrl = Url.AUTOUPDATER_CHECK_FORCE;

            response = _client.getServerResponse(destinationUrl, makeResponse()).execute();

            if (response == null) {
                response = null;
            } else {
                if (!response.isSuccessful()) {
                    Log.e("agentp2_autoupdate", String.format(Locale.US, "HTTP error occurred while sending request: %d", response.code() ));
                    response = null;
                }
            }
        } catch (Exception e) {
            Log.e("agentp2_autoupdate", e.getMessage());
            response = null;
        }

        return response;
    }

    /**
     * Runs the request on a new thread because getServerResponse blocks. A reply with a body is
     * parsed into _lastServerData before createUpdateNotification reads it. A missing reply only
     * shows a short toast.
     */
    public void checkVersionByResponse(final boolean force) {
        Thread checkThread = new Thread(new Runnable() {
            public void run() {
                Response<ResponseBody> response = getServerResponse(true, force);
                try {
                    if (response != null && response.body() != null) {
                        // The body can be read as a string only once, so it is consumed here and
                        // then closed.
                        _lastServerData.setLastServerDataFromJSON(response.body().string());
                        response.body().close();
                        createUpdateNotification();
                    } else {
                        // A toast needs a thread with a message loop: it is shown from the main one.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                try {
                                    // Any failure while showing the toast is dropped so that the
                                    // posted runnable cannot throw.
                                    ToastCompat.makeText(_context, "Обновление не найдено.", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {}
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        checkThread.start();
    }

    /**
     * Feeds the file to the digest in BUFFER_SIZE chunks until read returns -1, then formats each
     * byte as two lowercase hex digits. For example, byte 0x0a gives 10 + 256 = 266, which is
     * "10a" in base 16, and substring(1) leaves "0a". Any failure, such as a missing file, returns
     * null, and a null hash never equals the server checksum.
     */
    private String getMD5(String filePath) {
        String s;

        try {
            InputStream inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[BUFFER_SIZE];
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            int numRead = 0;

            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }

            byte[] md5Bytes = digest.digest();
            inputStream.close();
            StringBuilder returnVal = new StringBuilder();
            for (byte item : md5Bytes)
                returnVal.append(Integer.toString((item & 0xff) + 0x100, 16).substring(1));
            s = returnVal.toString();
        } catch (Exception e) {
            e.printStackTrace();
            s = null;
        }

        return s;
    }

    /**
     * Looks up the type from the file extension only, not the content. The result is null when no
     * type is mapped for the extension.
     */
    private static String getFileMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }

        return type;
    }

    /**
     * Returns null when the header is absent or does not match the pattern, so fileNameOf then
     * falls back to APP_NAME.
     */
    private String parseContentDisposition(String contentDisposition) {
        String s = null;

        try {
            if (contentDisposition != null) {
                Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
                if (m.find())
                    s = m.group(2);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * Keeps only the last path segment so the file stays directly inside the cache directory. For
     * example, "../../x.apk" gives "x.apk". A null name, or a segment that is empty, "." or "..",
     * gives APP_NAME.
     */
    private String fileNameOf(String name) {
        if (name == null)
            return APP_NAME;
        String baseName = new File(name).getName();
        if (baseName.isEmpty() || baseName.equals(".") || baseName.equals(".."))
            return APP_NAME;
        return baseName;
    }

    /**
     * Runs on _downloadingThread and reads its interrupt flag, so it must not be called from any
     * other thread. It returns the verified file, or null when there is no reply, the thread was
     * interrupted, the file fails the MIME or hash check, or an error occurs.
     */
    private File downloadFileByResponse() {
        Response<ResponseBody> response = getServerResponse(false, false);
        File file;

        if (response != null && response.body() != null) {
            try {
                String appName = parseContentDisposition(response.headers().get("Content-Disposition"));
                file = new File(_context.getExternalCacheDir(), fileNameOf(appName));

                // A file of the same name left from an earlier download is reused without
                // downloading again, but only if its hash already equals the server checksum.
                if (file.exists()) {
                    String fileHash = getMD5(file.getAbsolutePath());
                    if (fileHash != null && fileHash.equals(_lastServerData.checkSum)) {
                        response.body().close();
                        return _downloadingThread.isInterrupted() ? null : file;
                    }
                }

                // The read goes straight into the sink's buffer, and emit writes it out after each
                // chunk, so memory stays near BUFFER_SIZE whatever the package size.
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                Buffer sinkBuffer = sink.buffer();
                long readBytes;
                long downloadingProgress = 0;
                // contentLength is -1 when the server sends no length, and integer division turns
                // that into 0 KiB below.
                long totalSize = response.body().contentLength();
                long lastRenewTime = SystemClock.elapsedRealtime();
                while ((readBytes = response.body().source().read(sinkBuffer, BUFFER_SIZE)) != -1) {
                    sink.emit();
                    downloadingProgress += readBytes;
                    // The interrupt flag is checked between chunks. This is how a decline from the
                    // receiver stops the loop.
                    if (_downloadingThread.isInterrupted()) {
                        response.body().close();
                        return null;
                    }

                    // Progress is reported in KiB at most about once per PROGRESS_RENEW_TIMEOUT.
                    // For example, 5,242,880 bytes gives a maximum of 5120. This relies on
                    // doUpdate having posted the downloading notification, which sets
                    // _notification and _notificationManager.
                    if (SystemClock.elapsedRealtime() > (lastRenewTime + PROGRESS_RENEW_TIMEOUT)) {
                        renewNotificationProgress((int)(totalSize / 1024), (int)(downloadingProgress / 1024));
                        lastRenewTime = SystemClock.elapsedRealtime();
                    }
                }

                sink.flush();
                sink.close();
                response.body().close();

                String mimeType = getFileMimeType(file.getAbsolutePath());
                // A file is rejected only when its extension maps to a known type other than an
                // APK; an unmapped extension passes on to the hash check.
                if (mimeType != null && !mimeType.equals(APK_MIME)) {
                    Log.e("agentp2_autoupdate", "An error occurred while updating platform. Mime type does not match with apk mime");
                    return null;
                }

                String fileHash = getMD5(file.getAbsolutePath());
                if (fileHash != null && fileHash.equals(_lastServerData.checkSum))
                    return _downloadingThread.isInterrupted() ? null : file;
                else
                    Log.e("agentp2_autoupdate", "Downloaded file check sum error");
            } catch (Exception e) {
                // An interrupt during a blocking read can surface as InterruptedIOException, so
                // that case is logged as a user decline and other failures as errors.
                response.body().close();
                if (!(e instanceof InterruptedIOException))
                    Log.e("agentp2_autoupdate", "An error has occurred while downloading or creating update file");
                else
                    Log.e("agentp2_autoupdate", "Autoupdating has been declined by user");

                e.printStackTrace();
            }
        } else {
            // Without a reply, the downloading notification is removed. The caller then sees null
            // and calls createUpdateNotification, which can post the question again.
            deleteNotificationIcon();
            return null;
        }

        return null;
    }

    /**
     * Acts only after a reply has been parsed. The receiver removes the question before calling
     * this, so the downloading notification is posted here. The one-second pause runs on the
     * caller's thread before the download thread starts.
     */
    private void doUpdate() {
        if (_lastServerData.isDataGetted) {
            if (_notificationManager == null) {
                deleteNotificationIcon();
                createNotificationIcon(DOWNLOADING_DIALOG_NOTIFICATION_ID);
                SystemClock.sleep(1000);
            }

            _downloadingThread = new Thread(new Runnable() {
                public void run() {
                    File downloadedFile = downloadFileByResponse();

                    // On success, the downloading notification is swapped for the installation
                    // one. On failure, the stored reply is passed to createUpdateNotification
                    // again, which posts the question only if no notification is shown or the
                    // shown one is cancellable.
                    if (downloadedFile != null && !_downloadingThread.isInterrupted()) {
                        _downloadedFile = downloadedFile;

                        deleteNotificationIcon();
                        createNotificationIcon(INSTALLATION_DIALOG_NOTIFICATION_ID);
                    } else {
                        createUpdateNotification();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                try {
                                    ToastCompat.makeText(_context, "Ошибка скачивания. Повторите попытку.", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {}
                            }
                        });
                    }
                }
            });
            _downloadingThread.start();
        }
    }

    /**
     * Both values are in KiB, and the bar is determinate. This re-posts under the same id, so it
     * updates the existing notification in place.
     */
    private void renewNotificationProgress(int totalSize, int downloadingProgress) {
        _notification.setProgress(totalSize, downloadingProgress, false);
        _notificationManager.notify(_notificationID, _notification.build());
    }

    /**
     * Unregisters the receiver first so that no further answers arrive for this notification.
     * Ongoing notifications cannot be swiped away, so the downloading and installation stages are
     * first re-posted as non-ongoing and auto-cancel, then cancelled. The method can be called
     * when nothing is shown, because each step is guarded.
     */
    private void deleteNotificationIcon() {
        if (_autoupdaterServiceReceiver != null) {
            _context.unregisterReceiver(_autoupdaterServiceReceiver);
            _autoupdaterServiceReceiver = null;
        }
        if (_notificationManager != null) {
            if ((_notificationState == DOWNLOADING_DIALOG_NOTIFICATION_ID) || (_notificationState == INSTALLATION_DIALOG_NOTIFICATION_ID)) {
                _notification.setAutoCancel(true).setOngoing(false);
                _notificationManager.notify(_notificationID, _notification.build());
            }

            _notificationManager.cancel(_notificationID);
            _notificationManager = null;
            _notificationState = -1;
        }
    }

    /**
     * Callers check that _downloadedFile is non-null first. The field itself is left set after the
     * file is deleted.
     */
    private void deleteDownloadedFile() {
        boolean isDeleted = _downloadedFile.delete();
        if (!isDeleted)
            Log.e("agentp2_autoupdate", "An error occured while deleting downloaded file");
    }

    /**
     * Registers at most one receiver; deleteNotificationIcon unregisters it. Each branch below
     * starts with deleteNotificationIcon, which resets the state and the manager, so a second tap
     * on an old notification finds _notificationManager null and does nothing.
     */
    private void setReceiver() {
        if (_autoupdaterServiceReceiver == null) {
            _autoupdaterServiceReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean isOk = intent.getBooleanExtra(NOTIFICATION_ANSWER_DATA, false);
                    intent.removeExtra(NOTIFICATION_ANSWER_DATA);

                    if (_notificationManager != null) {
                        // In the question stage, accepting starts the download and declining only
                        // removes the notification.
                        if (_notificationState == QUESTION_DIALOG_NOTIFICATION_ID) {
                            deleteNotificationIcon();

                            if (isOk)
                                doUpdate();
                        } else if (_notificationState == DOWNLOADING_DIALOG_NOTIFICATION_ID) {
                            deleteNotificationIcon();

                            if (_downloadingThread.isAlive()) {
                                _downloadingThread.interrupt();
                                SystemClock.sleep(1000);
                            }
                        } else if (_notificationState == INSTALLATION_DIALOG_NOTIFICATION_ID) {
                            deleteNotificationIcon();

                            // Writes three lines to the info file in the app files directory: the
                            // package path, the server version and the checksum, in that order. It
                            // then opens the package with the APK MIME type so the system
                            // installer handles it.
                            if (isOk && _downloadedFile != null) {
                                File infoFile = new File(_context.getFilesDir(), MdmContentProvider.UPDATE_FILE_NAME);
                                if (infoFile.exists()) {
                                    boolean isDeleted = infoFile.delete();
                                    if (!isDeleted)
                                        Log.e("agentp2_autoupdate", "An error occured while deleting info file");
                                }
                                try {
                                    FileOutputStream fileOutputStream = new FileOutputStream(infoFile);
                                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                                    outputStreamWriter.append(String.format(Locale.US, "%s\n%s\n%s", _downloadedFile.getAbsolutePath(), _lastServerData.versionNumber, _lastServerData.checkSum));
                                    outputStreamWriter.close();
                                    fileOutputStream.flush();
                                    fileOutputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                Intent install = new Intent(Intent.ACTION_VIEW);
                                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Uri uri;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    File file = new File(_downloadedFile.getPath());
                                    uri = FileProvider.getUriForFile(_context, _context.getPackageName(), file);
                                } else {
                                    uri = Uri.fromFile(_downloadedFile);
                                }
                                // Without this read grant, the installer could not open the
                                // content URI.
                                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                install.setDataAndType(uri, APK_MIME);
                                _context.startActivity(install);
                            }

                            if (!isOk && _downloadedFile != null) {
                                deleteDownloadedFile();
                            }
                        }
                    }
                }
            };
            _context.registerReceiver(_autoupdaterServiceReceiver, new IntentFilter(NOTIFICATION_ANSWER));
        }
    }

    /**
     * Records the state before anything else, because the receiver dispatches on it. It then picks
     * the text, icons and second button for that stage, registers the receiver and posts the
     * notification. An unknown state leaves iconResource at 0.
     */
    private void createNotificationIcon(int notificationState) {
        _notificationState = notificationState;

        Bitmap notificationLargeIconBitmap;
        String contentTitle = _context.getResources().getString(R.string.new_version_available_title);
        String contentText = "";
        String additionalButtonText = "";
        boolean isOngoing = false;
        boolean isAdditionalButtonRequire = false;
        int iconResource = 0;
        switch (notificationState) {
            case QUESTION_DIALOG_NOTIFICATION_ID:
                isOngoing = false;
                isAdditionalButtonRequire = true;
                additionalButtonText = _context.getResources().getString(R.string.button_update);
                iconResource = R.drawable.new_version_available_small;
                contentText = _context.getResources().getString(R.string.new_version_available_notification_message);
                contentTitle = _context.getResources().getString(R.string.new_version_ready_title);
                _isNotificationCancellable = true;
                break;
            case DOWNLOADING_DIALOG_NOTIFICATION_ID:
                isOngoing = true;
                isAdditionalButtonRequire = false;
                iconResource = R.drawable.downloading_animation;
                contentText = _context.getResources().getString(R.string.new_version_downloading_in_progress);
                _isNotificationCancellable = false;
                break;
            case INSTALLATION_DIALOG_NOTIFICATION_ID:
                isOngoing = true;
                isAdditionalButtonRequire = true;
                additionalButtonText = _context.getResources().getString(R.string.button_install);
                iconResource = R.drawable.new_version_available_small;
                contentText = _context.getResources().getString(R.string.new_version_ready_for_install);
                _isNotificationCancellable = false;
                break;
        }

        setReceiver();
        notificationLargeIconBitmap = BitmapFactory.decodeResource(_context.getResources(), R.drawable.new_version_available_large);
        Intent declineIntent = new Intent().setAction(NOTIFICATION_ANSWER).putExtra(NOTIFICATION_ANSWER_DATA, false);
        // Pending intents whose intents differ only in extras count as equal, so the decline
        // (false) and accept (true) intents use different request codes. Otherwise
        // FLAG_UPDATE_CURRENT would overwrite one with the other's extra.
        PendingIntent declinePending = PendingIntent.getBroadcast(_context, 1, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        _notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are required from Android O. Creating a channel that already exists with the
        // same values has no effect, so repeating this on each stage is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "ap_channel", importance);
            _notificationManager.createNotificationChannel(mChannel);
        }
        _notification = new NotificationCompat.Builder(_context, CHANNEL_ID).
                setContentTitle(contentTitle).
                setContentText(contentText).
                setTicker(contentText).
                setSmallIcon(iconResource).
                setLargeIcon(notificationLargeIconBitmap).
                setVisibility(Notification.VISIBILITY_PUBLIC).
                setOngoing(isOngoing).
                addAction(R.drawable.decline_button, _context.getText(R.string.button_decline), declinePending).
                setAutoCancel(false);

        if (isAdditionalButtonRequire) {
            Intent downloadingIntent = new Intent().setAction(NOTIFICATION_ANSWER).putExtra(NOTIFICATION_ANSWER_DATA, true);
            PendingIntent downloadPending = PendingIntent.getBroadcast(_context, 2, downloadingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // A tap on the notification body sends the same true answer as the update or install
            // button.
            PendingIntent onClickPending = PendingIntent.getBroadcast(_context, 3, downloadingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            _notification.
                    addAction(R.drawable.download_button, additionalButtonText, downloadPending).
                    setContentIntent(onClickPending);
        }

        _notificationManager.notify(_notificationID, _notification.build());
    }

    /**
     * Accepts a reply only if it was parsed and its status string matches the name for its code.
     * For example, code 1 with "NewVersionAvailable" is accepted, while code 1 with "Error" is
     * only logged. Code 1 posts the question, replacing only a cancellable notification. Code 0
     * removes a shown notification and any downloaded file. Other codes are only logged.
     */
    private void createUpdateNotification() {
        if (_lastServerData.isDataGetted && (_lastServerData.statusCodeString.equals(statusCodeNames.get(_lastServerData.statusCode)))) {
            Log.i("agentp2_autoupdate", String.format(Locale.US, "Autoupdater server response code: %d | \"%s\"\n", _lastServerData.statusCode, _lastServerData.statusCodeString));
            if (_lastServerData.statusCode == 1 && (_notificationManager == null || _isNotificationCancellable)) {
                if (_notificationManager != null)
                    deleteNotificationIcon();
                createNotificationIcon(QUESTION_DIALOG_NOTIFICATION_ID);
            }
            if (_lastServerData.statusCode == 0 && _notificationManager != null) {
                deleteNotificationIcon();
                if (_downloadedFile != null)
                    deleteDownloadedFile();
            }
        } else {
            Log.e("agentp2_autoupdate", "Autoupdater server response code not undefined or server request error");
        }
    }

    /**
     * Holds the latest reply from the check. checkSum is compared with getMD5 output, and
     * versionNumber and checkSum are written to the info file before installation.
     */
    private class LastServerData {
        private int statusCode;
        private String statusCodeString;
        private String checkSum;
        private int fileSize;
        private String versionNumber;
        private boolean isDataGetted;

        LastServerData() {}

        /**
         * Fields are assigned in order, and isDataGetted becomes true only after every key has
         * parsed. A JSONException leaves the flag as it was, while fields assigned before the
         * failing key keep their new values. FileSize is stored in KiB; for example, 3,145,728
         * gives 3072.
         */
        void setLastServerDataFromJSON(String json) {
            try {
                JSONObject dataJsonObj = new JSONObject(json);
                statusCode = dataJsonObj.getInt("CheckStatus");
                statusCodeString = dataJsonObj.getString("CheckStatusString");
                versionNumber = dataJsonObj.getString("VersionNumber");
                fileSize = dataJsonObj.getInt("FileSize") / 1024;
                checkSum = dataJsonObj.getString("CheckSum");
                isDataGetted = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
