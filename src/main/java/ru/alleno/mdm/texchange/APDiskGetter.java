/*
 * Saves an HTTP response body to a local file and confirms it against the MD5 value the server
 * sends in the Dup-Content-Checksum header. writeResponseBodyToDisk drives the flow. It gathers
 * the headers and skips the download when an existing file already matches. Otherwise it streams
 * the body into a temporary file beside the target through downloadFile, renames it onto the
 * target and hashes the result with isFilesEquals. Progress, errors and completion go to the
 * ProgressListener given at construction, which is the only state the methods share.
 */
package ru.alleno.mdm.texchange;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import ru.alleno.mdm.utils.FLog;
import ru.alleno.mdm.utils.Hasher;

public class APDiskGetter {

    private final String CHECK_SUM_HEADER = "Dup-Content-Checksum";

    private final String FILE_NAME_HEADER = "Content-Disposition";

    private final String GETTER_FILE_DOWNLOADING_EXTENSION = "apdwnld";

    private final String TAG = "TEXCHANGE";

    /**
     * 128 KiB (131072 bytes): the most read from the body in one loop pass and between two
     * progress callbacks.
     */
    private final int SEGMENT_SIZE = 128 * 1024;

    /**
     * Accepts "md5" in any letter case, then one whitespace character, then the rest of the value
     * as group 2, so a header of "md5 abc" yields "abc".
     */
    private final Pattern HASH_PATTERN = Pattern.compile(
            String.format(Locale.US, "^(%s|%s)\\s([\\w\\W]*)$",
                    "MD5".toLowerCase(), "MD5".toUpperCase()), Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 is greedy, so it ends at the last dot: "report.tar.gz" gives "report.tar". A name
     * with no dot does not match.
     */
    private static final Pattern FILENAME_PATTERN = Pattern.compile(
            "^([\\w\\W]*)\\.([\\w\\W]*)$", Pattern.CASE_INSENSITIVE);

    private ProgressListener _listener;

    APDiskGetter(ProgressListener listener) {
        _listener = listener;
    }

    /**
     * Returns true only when the file on disk has the server's hash, either already or after this
     * download. Every failure returns false, and the two null checks return before any listener
     * call.
     */
    boolean writeResponseBodyToDisk(File downloadingFile, Headers headers, ResponseBody body) {

        FLog.INSTANCE.i(TAG, "APDiskGetter writeResponseBodyToDisk");

        if (body == null) {
            FLog.INSTANCE.i(TAG, "APDiskGetter responseBody body == null");
            return false;
        } else {
            FLog.INSTANCE.i(TAG, "APDiskGetter responseBody body : " + body.toString());
        }

        if (headers == null) {
            FLog.INSTANCE.i(TAG, "APDiskGetter responseBody headers == null");
            return false;
        } else {
            FLog.INSTANCE.i(TAG, "APDiskGetter responseBody body : " + body.toString());
        }

        // Header names are matched in any letter case, as HTTP defines them.
        Map<String, String> fileHeaders = getResponseInfo(headers);

        FLog.INSTANCE.i(TAG, "writeResponseBodyToDisk downloadingFile.exists() = " + downloadingFile.exists());

        // An existing file whose hash matches is reported finished without reading the body. Any
        // other existing file must be deleted first, so that the later rename has a free target.
        if(downloadingFile.exists()) {


            if(isFilesEquals(downloadingFile, fileHeaders.get(CHECK_SUM_HEADER))){
                FLog.INSTANCE.i(TAG, "APDiskGetter (isFilesEquals");
                _listener.getterTransferFinished();
                return true;
            }else {
                FLog.INSTANCE.i(TAG, "APDiskGetter (isFilesEquals else");
                if (!downloadingFile.delete()) {

                    FLog.INSTANCE.i(TAG, "APDiskGetter if !downloadingFile.delete()");

                    _listener.getterTransferError();
                    return false;
                }
            }
        }

        FLog.INSTANCE.i(TAG, "writeResponseBodyToDisk");

        // Fallback temporary name, kept when the target name has no dot.
        String outputFileName = String.format(Locale.US, "undefined.%s", GETTER_FILE_DOWNLOADING_EXTENSION);

        FLog.INSTANCE.i(TAG, "writeResponseBodyToDisk -> " + outputFileName);


        Matcher m = FILENAME_PATTERN.matcher(downloadingFile.getName());
        if (m.find()) {
            // "data.bin" becomes "data.apdwnld", created in the same directory as the target so
            // that the rename below stays inside one directory.
            outputFileName = String.format(Locale.US, "%s.%s", m.group(1), GETTER_FILE_DOWNLOADING_EXTENSION);
        }

        FLog.INSTANCE.e(TAG, "writeResponseBodyToDisk ");

        File tempFile = new File(downloadingFile.getParent(), outputFileName);
        try {
            // A leftover temporary file from an earlier run is removed. If that fails, only a log
            // line is written, and createNewFile below then returns false, which fails the
            // transfer.
            if (tempFile.exists()) {
                Log.i(TAG, String.format(Locale.US, "The .%s file is contained and will be deleted", GETTER_FILE_DOWNLOADING_EXTENSION));
                if (!tempFile.delete()) {
                    FLog.INSTANCE.e(TAG, "writeResponseBodyToDisk " + String.format(Locale.US, "An error occured while deleting .%s file", GETTER_FILE_DOWNLOADING_EXTENSION));
                }
            }

            // Short-circuit order matters. Nothing is downloaded unless the temporary file was
            // created, and the target name appears only after downloadFile succeeded, so an
            // interrupted download stays under the temporary name.
            if (!tempFile.createNewFile() || !downloadFile(tempFile, body) || !tempFile.renameTo(downloadingFile)) {
                FLog.INSTANCE.e(TAG, "writeResponseBodyToDisk " + String.format(Locale.US, "An error occured while creating / downloading or renaming .%s file", GETTER_FILE_DOWNLOADING_EXTENSION));
                _listener.getterTransferError();
                return false;
            }

        } catch (IOException e) {
            _listener.getterTransferError();
            e.printStackTrace();
            FLog.INSTANCE.e(TAG, "writeResponseBodyToDisk error " + e.getLocalizedMessage());
            return false;
        }

        FLog.INSTANCE.e(TAG, "writeResponseBodyToDisk finish. ");

        FLog.INSTANCE.e(TAG, "writeResponseBodyToDisk isFilesEquals =  " + isFilesEquals(downloadingFile, fileHeaders.get(CHECK_SUM_HEADER)));

        // The hash of the renamed file decides the result. downloadFile has already reported the
        // transfer finished, so a mismatch reaches the caller only through the false return.
        return isFilesEquals(downloadingFile, fileHeaders.get(CHECK_SUM_HEADER));
    }

    /**
     * Copies the body to outputFile in pieces of at most SEGMENT_SIZE bytes. Returns true only
     * when reading, writing and closing all succeed.
     */
    private boolean downloadFile(File outputFile, ResponseBody body) {
        FLog.INSTANCE.e(TAG, "downloadFile =>   " + outputFile.getAbsolutePath());
        if (body == null) {
            FLog.INSTANCE.e(TAG, "downloadFile error : responseBody = null");
            _listener.getterTransferError();
            return false;
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] fileSegment = new byte[SEGMENT_SIZE];

            long totalBytes = 0;
            long downloadedBytes = 0;
            int readBytes = 0;
            boolean returnValue = true;

            try {
                FLog.INSTANCE.e(TAG, "get responseBody.contentLength()  ");
                // OkHttp gives -1 when the length is unknown, and that value is then passed on as
                // the total in every progress call.
                totalBytes = body.contentLength();
                FLog.INSTANCE.e(TAG, "get responseBody.contentLength() = " + totalBytes);

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(outputFile);

                _listener.getterTransferStarted();

                while ((readBytes = inputStream.read(fileSegment)) != -1) {
                    downloadedBytes += readBytes;
                    outputStream.write(fileSegment, 0, readBytes);

                    // Passes the running total, not the size of this read: two full 131072-byte
                    // reads report 131072, then 262144.
                    _listener.transferredByGetter(downloadedBytes, totalBytes);
                }

                outputStream.flush();

            } catch (IOException e) {
                FLog.INSTANCE.e(TAG, "downloadFile error " + e.getLocalizedMessage());
                _listener.getterTransferError();
                returnValue = false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }

                // Runs whether or not the copy failed, so after a read or write error the listener
                // sees getterTransferError and then getterTransferFinished.
                _listener.getterTransferFinished();
            }

            return returnValue;
        } catch (IOException e) {
            // closing the streams failed
            FLog.INSTANCE.e(TAG, "downloadFile error " + e.getLocalizedMessage());
            _listener.getterTransferError();
        }

        return false;
    }

    /**
     * Returns true only when the file's MD5 equals the hash part of the header exactly, letter
     * case included. A file that cannot be opened gives false.
     */
    private boolean isFilesEquals(File file, String serverHeaderHash) {

        FLog.INSTANCE.w(TAG, "isFilesEquals ");

        try {
            FLog.INSTANCE.w(TAG, "String fileHash = Hasher.getHash(Hasher.HashAlgorithm.MD5, " + file.getAbsolutePath() + ");");
            String fileHash = Hasher.getHash(Hasher.HashAlgorithm.MD5, file);
            String serverHash = "";

            FLog.INSTANCE.w(TAG, "Matcher m = HASH_PATTERN.matcher(serverHeaderHash); ");
            // A missing header gives no server hash, so the file does not match.
            Matcher m = HASH_PATTERN.matcher(serverHeaderHash == null ? "" : serverHeaderHash);
            FLog.INSTANCE.w(TAG, "if (m.find()) ");
            if (m.find()) {
                // Without a match serverHash stays empty.
                serverHash = m.group(2);
            }

            FLog.INSTANCE.w(TAG, "return fileHash != null && fileHash.equals(serverHash);");

            return fileHash != null && fileHash.equals(serverHash);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Copies the headers into a map keyed without letter case. If a name repeats, the last value
     * wins.
     */
    private Map<String, String> getResponseInfo(Headers headers){

        FLog.INSTANCE.i(TAG, "getResponseInfo(Headers headers) ");

        Map<String, String> fileHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        FLog.INSTANCE.i(TAG, "for (int i = 0; i < headers.size(); i++) ");
        for(int i = 0; i < headers.size(); i++) {

            FLog.INSTANCE.i(TAG, "headers.name(" + headers.name(i) +"), headers.value("+headers.value(i) + ")");

            fileHeaders.put(headers.name(i), headers.value(i));
        }

        FLog.INSTANCE.i(TAG, "getResponseInfo return fileHeaders ");
        return fileHeaders;
    }

    /**
     * Called synchronously from writeResponseBodyToDisk and downloadFile, on the thread that calls
     * writeResponseBodyToDisk.
     */
    public interface ProgressListener {
        void getterTransferStarted();

        void transferredByGetter(long transferredBytes, long totalBytes);

        void getterTransferError();

        void getterTransferFinished();
    }
}
