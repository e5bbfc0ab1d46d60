/*
 * Moves single files between this device and a remote file-exchange service over Retrofit, with
 * every worker built on one shared OkHttp client. An upload first asks the main API for a one-off
 * sender URL, using the file's MIME type and the connection type. It then points a second worker
 * at that URL's scheme, host and port and streams the file through APDiskSender. Finally it
 * reports the returned hash to a completion endpoint. A download does the same in reverse: it
 * fetches a getter URL, writes the body with APDiskGetter, confirms completion and stores the
 * served file name in SharedPreferences. Each stage reports through the status, error and result
 * callbacks that subclasses implement.
 */
package ru.alleno.mdm.texchange;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.alleno.apnetworking.NetworkHTTPClient;
import ru.alleno.apnetworking.utils.Url;
import ru.alleno.mdm.R;
import ru.alleno.mdm.api.MdmApi;
import ru.alleno.mdm.utils.FLog;

/**
 * Abstract because the listener callbacks it calls (onStatusUpdated, onError, onUploaded,
 * onDownloaded, onFileWasLost, onUploadingIsNotAcceptable) are left to subclasses. Every network
 * call uses a blocking execute(), so callers must run these methods off Android's main thread,
 * which refuses network I/O.
 */
abstract class APDisk implements IGetFileFromAPDisk, ISendFileToAPDisk, IAPDiskExchangeListener {
    private final Context _context;
    private final NotificationManager _notificationManager;
    private final OkHttpClient _client;
    /**
     * Anchored, so the whole query string is read as one name=value pair: group 1 is word
     * characters or hyphens, and group 2 takes everything after the first '='. For example,
     * "t=ab-1" gives ("t", "ab-1"), and "a=1&b=2" gives ("a", "1&b=2").
     */
    private final Pattern QUERY_PATTERN = Pattern.compile("^([\\w-]+)=([\\w\\W-]*)?$", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a path with a "/m_" somewhere (case-insensitive) followed later by a dot. For
     * example, ".../m_shot.jpg" matches and counts as a Sketch, while ".../shot.jpg" does not and
     * counts as an Original.
     */
    private final Pattern PHOTO_TYPE_PATTERN = Pattern.compile("^.*/(m_).*\\..*$", Pattern.CASE_INSENSITIVE);
    /**
     * Splits a MIME type at its last slash: "image/jpeg" gives group 1 "image" and group 2 "jpeg".
     */
    private final Pattern MIME_TYPE_PATTERN = Pattern.compile("^(.*)/(.*)$", Pattern.CASE_INSENSITIVE);

    /**
     * Filled with the bare file name, e.g. "attachment; filename=scan.pdf", and handed to the
     * sender as the disposition value.
     */
    private final String SENDER_CONTENT_DISPOSITION_HEADER = "attachment; filename=%s";
    /**
     * The names here and on the next two lines are JSON property names in the upload completion
     * body, not HTTP headers.
     */
    private final String SENDER_COMPLETION_HASH_HEADER = "Hash";
    private final String SENDER_COMPLETION_TYPE_HEADER = "ContentType";
    private final String SENDER_COMPLETION_FILE_TYPE_HEADER = "FileType";
    /**
     * Serves both as the SharedPreferences file name and as the key inside it.
     */
    private static final String APDISK_FILE_NAME = "APDISK_FILE_NAME";
    private final String TEXCHANGE_MEMBER_STATUS_FIELD = "TExchangeMemberStatus";

    /**
     * Minimum gap in milliseconds, measured on the elapsedRealtime clock, before a progress
     * callback refreshes its timestamp.
     */
    private final int NOTIFICATION_INFO_UPDATE_TIMEOUT = 1000;
    private final static String _CHANNEL_ID = "APDiskNotification";
    private final static String _CHANNEL_NAME = "APDisk Notification";

    /**
     * Bound to Url.APEXCHANGE_URL and used for URL and completion requests; the per-transfer
     * workers are built separately from the URLs the server returns.
     */
    private IAPDisk _apiWorker;

    private final String TAG = "TEXCHANGE";

    /**
     * -1 means no progress has been recorded yet in the current transfer; the progress listeners
     * reset these to -1 when a transfer starts, ends or fails.
     */
    private long _lastUploadingNotificationUpdatedTime = -1;
    private long _lastDownloadingNotificationUpdatedTime = -1;

    APDisk(Context context) {
        _context = context;
        // Must be set before createWorker runs at the end of the constructor, because every worker
        // is built on this client.
        _client = new NetworkHTTPClient().get(context);
        _notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 (O); older releases skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(_CHANNEL_ID, _CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            _notificationManager.createNotificationChannel(notificationChannel);
        }
        _apiWorker = createWorker(Url.APEXCHANGE_URL);
    }

    /**
     * Builds a Retrofit proxy of IAPDisk for the given base URL. Its Gson is lenient, so loosely
     * formed JSON in responses is still parsed.
     */
    private IAPDisk createWorker(String endpointURL) {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .client(_client)
                .baseUrl(endpointURL)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        return retrofit.create(IAPDisk.class);
    }

    //region utils

    enum ConnectionTypes {
        WiFi,
        Mobile,
        Unknown,
    }

    /**
     * The ordinals are sent as the FileType completion value (NotPhoto 0, Sketch 1, Original 2),
     * so reordering these constants changes what the server receives.
     */
    enum UploadingFileTypes {
        NotPhoto,
        Sketch,
        Original,
    }

    enum ExchangeDirection {
        Uploading,
        Downloading,
        None
    }

    /**
     * Lets an empty response body become null instead of a parse failure in the next converter.
     */
    public class NullOnEmptyConverterFactory extends Converter.Factory {

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody body) throws IOException {
                    // Only an explicit length of 0 yields null; an unknown length (-1) is still
                    // passed to the delegate.
                    return body.contentLength() == 0 ? null : delegate.convert(body);
                }
            };
        }
    }

    /**
     * Asks server number serverIndex from Url.URLs whether the configuration takes part in the
     * exchange. The answer is true when TExchangeMemberStatus is above 0, so 0 gives false and 1
     * gives true. An HttpException other than 401/403 moves on to the next index: with two
     * servers, a 500 from index 0 tries index 1. The method returns null once the index runs past
     * the list or on any other exception.
     */
    AtomicBoolean isTExchangeEnabled(String configurationName, int serverIndex) {
        AtomicBoolean result = new AtomicBoolean();
        if (Url.URLs.size() > serverIndex) {
            try {
                IAPDisk executor = createWorker(Url.URLs.get(serverIndex));
                Call<JsonObject> request = executor.getTExchangeUsing(Url.APDISK_TEXCHANGE_USAGE, configurationName);
                Response<JsonObject> urlResponse = request.execute();
                if (!urlResponse.isSuccessful()) {
                    FLog.INSTANCE.e(TAG, "getTExchangeUsing fail " + urlResponse.code() + " " + urlResponse.message());
                    result.set(false);
                }
                FLog.INSTANCE.i(TAG, "getTExchangeUsing [" + urlResponse.code() + "] => " + urlResponse.body().toString());
                result.set(urlResponse.body().get(TEXCHANGE_MEMBER_STATUS_FIELD).getAsInt() > 0);
                FLog.INSTANCE.i(TAG, "isTExchangeEnabled => " + result.toString());
            } catch (HttpException httpException) {
                // 401 and 403 count as a definite "not enabled" answer, so no further server is
                // tried.
                if (httpException.code() == 403 || httpException.code() == 401) {
                    result.set(false);
                } else {
                    FLog.INSTANCE.e(TAG, "isTExchangeEnabled: " + httpException.message());
                    onError(ExchangeDirection.None, httpException.getLocalizedMessage(), false);
                    return isTExchangeEnabled(configurationName, ++serverIndex);
                }
            } catch (Exception exception) {
              return null;
            }
        } else {
            return null;
        }
        return result;
    }

    /**
     * True only for a type whose part before the last slash is "image" (any case): "image/png" is
     * true, while "application/pdf" and a string without a slash are false.
     */
    private boolean isImage(String mimeType) {
        Matcher m = this.MIME_TYPE_PATTERN.matcher(mimeType);
        return m.find() && m.group(1).equalsIgnoreCase("image");
    }

    /**
     * Returns an ordinal rather than the enum because the value goes straight into the completion
     * JSON.
     */
    private int getPhotoType(String fileName) {
        Matcher m = this.PHOTO_TYPE_PATTERN.matcher(fileName);
        return m.find() ? UploadingFileTypes.Sketch.ordinal() : UploadingFileTypes.Original.ordinal();
    }

    /**
     * Only TYPE_WIFI maps to WiFi; any other connected network type counts as Mobile, and no
     * active connected network gives Unknown. The enum's name() is sent with the sender URL
     * request.
     */
    private ConnectionTypes getConnectionType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? ConnectionTypes.WiFi : ConnectionTypes.Mobile;
            }
        }
        return ConnectionTypes.Unknown;
    }

    //endregion

    //region sendFile

    public void reloadAddress() {
        // Rebuilds the main worker so later requests use whatever Url.APEXCHANGE_URL holds at the
        // time of this call.
        _apiWorker = createWorker(Url.APEXCHANGE_URL);
    }

    @Override
    public void sendFile(String filePath, final long uploadedBytesCount) throws InternalError {
        try {
            String fileMime = APDiskSender.getFileMimeType(filePath);
            // Non-image files are always NotPhoto; images are split into Sketch or Original by
            // their path.
            int uploadingFileType = isImage(fileMime) ? getPhotoType(filePath) : UploadingFileTypes.NotPhoto.ordinal();
            onStatusUpdated(TExchangeStatusCodes.APDisk_Uploader_GettingURL);

            Call<String> urlRequest = _apiWorker.getSenderURL(Url.APDISK_SEND_FILE_URL, fileMime, getConnectionType().name());
            Response<String> urlResponse = urlRequest.execute();
            if (!urlResponse.isSuccessful()) {
                FLog.INSTANCE.e(TAG, "sendFile " + urlResponse.code() + " onUploadingIsNotAcceptable");
                // 406 and 423 are treated as refusals and both go to onUploadingIsNotAcceptable,
                // which is passed false for 406 and true for 423. Any other failure code becomes
                // an InternalError.
                if(urlResponse.code() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                    onUploadingIsNotAcceptable(filePath, false);
                } else if (urlResponse.code() == 423) {
                    onUploadingIsNotAcceptable(filePath, true);
                } else {
                    throw new InternalError(urlResponse.message());
                }
                // A refused file has been handled; there is no URL to send it to.
                return;
            }

            // The response body is expected to be an absolute URL string; the host, port, path and
            // query are all taken from it.
            URL senderURL = new URL(urlResponse.body());
            onStatusUpdated(TExchangeStatusCodes.APDisk_Uploader_URLGot);
            FLog.INSTANCE.i(TAG, "sendFile URL Got");

            onStatusUpdated(TExchangeStatusCodes.APDisk_Uploading);

            File uploadingFile = new File(filePath);
            Map<String, String> query = new HashMap<>();
            // Only one name=value pair is stored, so the whole query ends up in the map under its
            // first name.
            Matcher m = this.QUERY_PATTERN.matcher(senderURL.getQuery());
            if (m.find()) {
                query.put(m.group(1), m.group(2));
            }

            IAPDisk senderWorker = createWorker(String.format(Locale.US, "%s://%s:%d",
                    senderURL.getProtocol(),
                    senderURL.getHost(),
                    senderURL.getPort() != -1
                            ? senderURL.getPort()
                            : senderURL.getProtocol().equalsIgnoreCase("HTTP") ? 80 : 443));

            APDiskSender sender = new APDiskSender(uploadingFile, _senderListener);
            // The returned hash is what ties the completion call below to this upload.
            String completionHash = sender.sendFile(
                    senderWorker,
                    new APDiskSender.SenderURLData(
                            new StringBuilder(senderURL.getPath()).deleteCharAt(0).toString(),
                            query,
                            String.format(Locale.US, SENDER_CONTENT_DISPOSITION_HEADER, uploadingFile.getName())),
                    uploadedBytesCount);

            onStatusUpdated(TExchangeStatusCodes.APDisk_Uploaded);
            FLog.INSTANCE.i(TAG, "sendFile Uploaded");
            onStatusUpdated(TExchangeStatusCodes.APDisk_Uploader_GettingCompletion);
            JsonObject completionObj = new JsonObject();
            completionObj.addProperty(SENDER_COMPLETION_HASH_HEADER, completionHash);
            completionObj.addProperty(SENDER_COMPLETION_TYPE_HEADER, fileMime);
            completionObj.addProperty(SENDER_COMPLETION_FILE_TYPE_HEADER, uploadingFileType);
            Call<Void> completionRequest = _apiWorker.getSenderCompletion(Url.APDISK_SEND_FILE_COMPLETION, completionObj);
            Response<Void> completionResponse = completionRequest.execute();
            // Only exactly 200 counts as success; a 204, for example, goes to the error branch.
            if (completionResponse != null && completionResponse.code() == HttpURLConnection.HTTP_OK) {
                onStatusUpdated(TExchangeStatusCodes.APDisk_Uploader_CompletionGot);
                onUploaded(filePath);
                FLog.INSTANCE.i(TAG, "sendFile Completion Got");
            } else {
                FLog.INSTANCE.e(TAG, "sendFile Completion error");
                // CompletionGot is reported on both branches, so a listener sees the same status
                // before an error.
                onStatusUpdated(TExchangeStatusCodes.APDisk_Uploader_CompletionGot);
                onError(ExchangeDirection.Uploading, completionResponse != null ? completionResponse.message() : "Server response is null", true);
            }
        } catch (ConnectException | HttpException connectException) {
            FLog.INSTANCE.e(TAG, "sendFile ConnectException" + connectException.getMessage());
            throw new InternalError(connectException.getMessage());
        } catch (UnknownHostException unknownHostException) {
            FLog.INSTANCE.e(TAG, "sendFile UnknownHostException" + unknownHostException.getMessage());
            if (!MdmApi.getPersonalAreaAddresses()) {
                throw new InternalError(unknownHostException.getMessage());
            }
        } catch (IllegalArgumentException illegalArgumentException) {
            FLog.INSTANCE.e(TAG, "sendFile IllegalArgumentException" + illegalArgumentException.getMessage());
            onError(ExchangeDirection.Uploading, illegalArgumentException.getLocalizedMessage(), false);
            throw new InternalError(illegalArgumentException.getMessage());
        } catch (FileNotFoundException fileNotFoundException) {
            FLog.INSTANCE.e(TAG, "sendFile FileNotFoundException" + fileNotFoundException.getMessage());
            onFileWasLost(filePath);
        } catch (Exception e) {
            FLog.INSTANCE.e(TAG, "sendFile Exception:" + e.getMessage());
            onError(ExchangeDirection.Uploading, e.getLocalizedMessage(), true);
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * Keeps only the throttle timestamp: each progress callback refreshes it at most once per
     * NOTIFICATION_INFO_UPDATE_TIMEOUT, and start, finish and error reset it.
     */
    private final APDiskSender.ProgressListener _senderListener = new APDiskSender.ProgressListener() {
        @Override
        public void senderTransferStarted() {
            _lastUploadingNotificationUpdatedTime = -1;
        }

        @Override
        public void transferredBySender(long currentBytesCount, long totalBytesCount) {
            if (_lastUploadingNotificationUpdatedTime == -1 ||
                    SystemClock.elapsedRealtime() > _lastUploadingNotificationUpdatedTime + NOTIFICATION_INFO_UPDATE_TIMEOUT) {
                _lastUploadingNotificationUpdatedTime = SystemClock.elapsedRealtime();
            }
        }

        @Override
        public void senderTransferFinished() {
            _lastUploadingNotificationUpdatedTime = -1;
        }

        @Override
        public void senderTransferError(String filePath, long uploadedBytesCount) {
            _lastUploadingNotificationUpdatedTime = -1;
        }
    };

    //endregion

    //region getFile

    @Override
    public void getFile(String filePath) throws InternalError {
        try {
            onStatusUpdated(TExchangeStatusCodes.APDisk_Downloader_GettingURL);
            String urlString = getTexchangeURL();
            URL getterURL = new URL(urlString);
            onStatusUpdated(TExchangeStatusCodes.APDisk_Downloader_URLGot);
            FLog.INSTANCE.i(TAG, "getFile URL Got");
            downloadFile(getterURL, filePath);
        } catch (Exception exception) {
            FLog.INSTANCE.e(TAG, "getFile error Exception: " + exception.getLocalizedMessage());
            onError(ExchangeDirection.Downloading, exception.getLocalizedMessage(), true);
        }
    }

    /**
     * Returns the response body as the getter URL string. Connect and HTTP failures, and
     * unsuccessful codes, are thrown as InternalError; an unknown host is thrown only when
     * MdmApi.getPersonalAreaAddresses() is false.
     */
    String getTexchangeURL() {
        Response<String> urlResponse = null;
        try {
            Call<String> urlRequest = _apiWorker.getGetterURL(Url.APDISK_GET_FILE_URL);
            urlResponse = urlRequest.execute();
        } catch (ConnectException | HttpException connectException) {
            FLog.INSTANCE.e(TAG, "getFile getTexchangeURL error ConnectException : " + connectException.getLocalizedMessage());
            throw new InternalError(connectException.getMessage());
        } catch (UnknownHostException unknownHostException) {
            FLog.INSTANCE.e(TAG, "getFile getTexchangeURL error UnknownHostException : " + unknownHostException.getLocalizedMessage());
            if (!MdmApi.getPersonalAreaAddresses()) {
                throw new InternalError(unknownHostException.getMessage());
            }
        } catch (IOException e) {
            FLog.INSTANCE.e(TAG, "getFile getTexchangeURL error getTexchangeURL Exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        if (!urlResponse.isSuccessful()) {
            FLog.INSTANCE.e(TAG, "getFile getTexchangeURL fail" + urlResponse.code() + " " + urlResponse.message());
            // A 404 also triggers an onError callback, passed false, before the throw; other codes
            // only throw.
            if (urlResponse.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                onError(ExchangeDirection.Downloading, urlResponse.message(), false);
                FLog.INSTANCE.e(TAG, "getFile getTexchangeURL error getTexchangeURL HTTP_NOT_FOUND: ");
                throw new InternalError("getTexchangeURL HTTP_NOT_FOUND");
            } else {
                FLog.INSTANCE.e(TAG, "getFile getTexchangeURL error : " + urlResponse.message());
                throw new InternalError(urlResponse.message());
            }
        }
        return urlResponse.body();
    }



    /**
     * Base URL and relative path are derived the same way as for uploads. A non-success code
     * reports onError with false, and an IOException reports onError with true.
     */
    private void downloadFile(URL url, String filePath) {
        onStatusUpdated(TExchangeStatusCodes.APDisk_Downloading);

        Map<String, String> query = new HashMap<>();
        Matcher m = this.QUERY_PATTERN.matcher(url.getQuery());
        if (m.find()) {
            query.put(m.group(1), m.group(2));
        }

        FLog.INSTANCE.i(TAG, "getFile createWorker");
        IAPDisk getterWorker = createWorker(String.format(Locale.US, "%s://%s:%s",
                url.getProtocol(),
                url.getHost(),
                url.getPort() != -1
                        ? url.getPort()
                        : url.getProtocol().equalsIgnoreCase("HTTP") ? 80 : 443));
        FLog.INSTANCE.i(TAG, "getFile getterResponse");
        try {
            // The leading slash is removed so "/get/abc" resolves as "get/abc" against the getter
            // host.
            Response<ResponseBody> getterResponse = getterWorker.getFileFromAPDisk(new StringBuilder(url.getPath()).deleteCharAt(0).toString(), query).execute();
            if (getterResponse.isSuccessful()) {
                onResponse(getterResponse, filePath);
            } else {
                FLog.INSTANCE.e(TAG, "getFile not downloaded " + getterResponse.message());
                onError(ExchangeDirection.Downloading, getterResponse.message(), false);
            }
        } catch (IOException e) {
            FLog.INSTANCE.e(TAG, "getFile error downloadFile IOException :" + e.getLocalizedMessage());
            e.printStackTrace();
            onError(ExchangeDirection.Downloading, e.getLocalizedMessage(), true);
        }
    }

    /**
     * Completion is requested only after the body has been written. The Content-Disposition header
     * is forwarded so the stored name matches what the server sent.
     */
    private void onResponse(Response<ResponseBody> response, String filePath){
        FLog.INSTANCE.i(TAG, "getFile getterResponse.isSuccessful() getterResponse = " + response.message());
        final boolean isFileSave = saveDownloadFileToDisk(filePath, response);
        if (isFileSave) {
            onStatusUpdated(TExchangeStatusCodes.APDisk_Downloaded);
            FLog.INSTANCE.i(TAG, "getFile Downloaded");
            String fileNameRaw = response.headers().get("Content-Disposition");
            apdiskGetFileCompletion(fileNameRaw);
        } else {
            FLog.INSTANCE.e(TAG, "getFile error write to disk");
            // Downloaded is reported even when writing failed, and the error callback follows it.
            onStatusUpdated(TExchangeStatusCodes.APDisk_Downloaded);
            onError(ExchangeDirection.Downloading, _context.getString(R.string.apdisk_downloadingFileError), false);
        }
    }

    /**
     * APDiskGetter does the writing and reports progress to _getterListener; the boolean says
     * whether the file was written.
     */
    private boolean saveDownloadFileToDisk(String filePath, Response<ResponseBody> getterResponse){
        File downloadingFile = new File(filePath);
        final APDiskGetter fileDownloader = new APDiskGetter(_getterListener);
        return fileDownloader.writeResponseBodyToDisk(downloadingFile, getterResponse.headers(), getterResponse.body());
    }

    private void apdiskGetFileCompletion(String fileNameRaw){
        FLog.INSTANCE.i(TAG, "apdiskGetFileCompletion [ " + fileNameRaw + " ]");
        onStatusUpdated(TExchangeStatusCodes.APDisk_Downloader_Completion);
        Response<Void> completionResponse = null;
        try {
            // The completion request carries an empty JSON object; unlike upload completion, no
            // hash or type is sent.
            Call<Void> completionRequest = _apiWorker.getGetterCompletion(Url.APDISK_GET_FILE_COMPLETION, new JsonObject());
            completionResponse = completionRequest.execute();
        } catch (IOException e) {
            FLog.INSTANCE.e(TAG, "getFile error apdiskGetFileCompletion IOException :" + e.getLocalizedMessage());
            e.printStackTrace();
        }
        if (completionResponse.isSuccessful()) {
            // The name is stored before onDownloaded, so the callback can already read it back
            // through getFileNameFromSP.
            saveFileNameToSP(fileNameRaw, _context);
            FLog.INSTANCE.i(TAG, "getFile Completion Got");
            onStatusUpdated(TExchangeStatusCodes.APDisk_Downloader_CompletionGot);
            onDownloaded();
        } else {
            FLog.INSTANCE.e(TAG, "getFile Completion error");
            onStatusUpdated(TExchangeStatusCodes.APDisk_Downloader_CompletionGot);
            onError(ExchangeDirection.Downloading, completionResponse.message(), true);
        }
    }

    /**
     * Keeps the text after the first "fileName=", whose nine characters the +9 skips; the match is
     * case-sensitive. For example, "attachment; fileName=data.zip" stores "data.zip", and an empty
     * header stores "". The write goes through apply(), which returns before the value reaches
     * disk.
     */
    public static void saveFileNameToSP(String fileNameRaw, Context context) {
        String fileName = "";
        if (!fileNameRaw.isEmpty()) {
            fileName = fileNameRaw.substring(fileNameRaw.indexOf("fileName=")+9);
        }
        SharedPreferences saveFileNameSP = context.getSharedPreferences(APDISK_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saveFileNameSP.edit();
        editor.putString(APDISK_FILE_NAME, fileName);
        editor.apply();
    }

    /**
     * Returns "" when nothing has been stored yet.
     */
    public static String getFileNameFromSP(Context context) {
        SharedPreferences saveFileNameSP = context.getSharedPreferences(APDISK_FILE_NAME, Context.MODE_PRIVATE);
        String fileName = "";
        try {
            fileName = saveFileNameSP.getString(APDISK_FILE_NAME, "");
        } catch (Exception e) {
        }
        return fileName;
    }

    /**
     * Sending file name to LK
     */
    public static void sendFileNameToLK(String fileName, Context context){
        // Built independently of any instance, with default Gson and without the null-on-empty
        // converter, so this static method can run with just a Context.
        Retrofit retrofit = new Retrofit.Builder()
                .client(new NetworkHTTPClient().get(context))
                .baseUrl(Url.APEXCHANGE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        IAPDisk senderWorker = retrofit.create(IAPDisk.class);
        try {
            // Blocking call; the result is only logged and never reported to the caller.
            Response<Void> sendingResponse = senderWorker.sendFileName(Url.APDISK_SEND_FILE_NAME, fileName).execute();
            if (sendingResponse.isSuccessful()) {
                Log.i("APDiks", "Sending file name to LK has been performed successfully");
            } else {
                Log.i("APDiks", "Sending file name to LK has been failed");
            }
        } catch (Exception e) {
            Log.i("APDiks", "Sending file name to LK has been failed");
        }
    }

    /**
     * Progress callbacks refresh the throttle timestamp just as the sender listener does. A
     * transfer error here also raises onError for the download, passing true.
     */
    private final APDiskGetter.ProgressListener _getterListener = new APDiskGetter.ProgressListener() {
        @Override
        public void getterTransferStarted() {
            _lastDownloadingNotificationUpdatedTime = -1;
        }

        @Override
        public void transferredByGetter(long currentBytesCount, long totalBytesCount) {
            if (_lastDownloadingNotificationUpdatedTime == -1 ||
                    SystemClock.elapsedRealtime() > _lastDownloadingNotificationUpdatedTime + NOTIFICATION_INFO_UPDATE_TIMEOUT) {
                _lastDownloadingNotificationUpdatedTime = SystemClock.elapsedRealtime();
            }
        }

        @Override
        public void getterTransferFinished() {
            _lastDownloadingNotificationUpdatedTime = -1;
        }

        @Override
        public void getterTransferError() {
            onError(ExchangeDirection.Downloading, _context.getString(R.string.apdisk_packageTransferError),true);
        }

    };
    //endregion
}
