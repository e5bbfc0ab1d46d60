/*
 * Uploads one local file to the exchange server in ranged chunks, resuming after a given number of
 * bytes already sent. sendFile hashes the whole file, then reads segments sized by getSendBuffer.
 * It posts each segment through IAPDisk.sendFilePartToAPDisk with its Content-Range, the
 * whole-file MD5 and the chunk MD5. A failed chunk is retried after a pause until Timeout reports
 * its limit. A 201 response supplies the server's file hash, which checkHash compares with the
 * local one, and a body string that sendFile returns. Progress and errors go to the
 * ProgressListener; the file and listener are fixed at construction.
 */
package ru.alleno.mdm.texchange;

import android.os.SystemClock;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.Response;

import ru.alleno.mdm.utils.FLog;
import ru.alleno.mdm.utils.Hasher;

public class APDiskSender {

    private final int SEGMENT_SIZE = 128 * 1024;

    /**
     * Attempt limit handed to Timeout for failed chunks.
     */
    private final int ATTEMPTS_NUMBER = 5;

    /**
     * Milliseconds per second, so DEFAULT_TIMEOUT is 10000 ms.
     */
    private final int SECONDS = 1000;

    private final int DEFAULT_TIMEOUT = 10 * SECONDS;

    private final String TAG = "TEXCHANGE";

    private final String CHECK_SUM_HEADER = "Dup-Content-Checksum";

    private final File _outputFile;

    private final ProgressListener _listener;

    APDiskSender(File outputFile, ProgressListener listener) {
        _outputFile = outputFile;
        _listener = listener;
    }

    /**
     * sent is the byte offset to resume from, 0 for a fresh upload. Returns the body text of the
     * last 201 response, or null if none arrived. Errors inside the chunk loop are reported to the
     * listener and not rethrown; a missing file and a final hash mismatch do throw from here.
     */
    String sendFile(IAPDisk apdWorker, SenderURLData headersData, long sent) throws IllegalArgumentException, FileNotFoundException, HttpException {
        String mimeType;
        String outputFileHash;
        String chunkHash;
        String contentRange;

        String switchToContent = null;
        String fileHashServerAnswer = null;

        long totalBytes = 0;
        long transferredBytes = 0;
        int readBytes = 0;

        byte[] outputSegment;

        FileInputStream inputStream = null;

        _listener.senderTransferStarted();

        mimeType = getFileMimeType(_outputFile.getAbsolutePath());

        Timeout timeout = new Timeout("sendFile", DEFAULT_TIMEOUT, ATTEMPTS_NUMBER);

        try {
            // The whole-file hash is computed before any chunk and sent with every chunk. It is
            // also the value the server's final hash is compared with.
            outputFileHash = Hasher.getHash(Hasher.HashAlgorithm.MD5, _outputFile);
        } catch (FileNotFoundException e) {
            FLog.INSTANCE.e(TAG, "sendFile error " + e.getLocalizedMessage());
            _listener.senderTransferError(_outputFile.getAbsolutePath(), 0);
            throw new FileNotFoundException("Uploading file not found");
        }

        try {
            inputStream = new FileInputStream(_outputFile);
            // After the skip, available() counts only the bytes left, so totalBytes is relative to
            // the resume point; each range adds the sent bytes back to place it in the whole file.
            inputStream.skip(sent);
            totalBytes = inputStream.available();
            outputSegment = getSendBuffer(totalBytes, transferredBytes );

            readBytes = inputStream.read(outputSegment);
            while (readBytes != -1) {

                try {
                    chunkHash = Hasher.getHash(Hasher.HashAlgorithm.MD5, outputSegment);

                }catch (Exception e){

                    FLog.INSTANCE.e(TAG, "chank hash error " + e.getLocalizedMessage());
                    throw new Exception("Uploading file exception");
                }

                // With 307200 bytes left, the ranges are "bytes 0-131071/307200", then "bytes
                // 131072-262143/307200", then "bytes 262144-307199/307200". A resumed upload adds
                // the sent bytes to each position and to the total.
                contentRange = String.format(Locale.US, "bytes %d-%d/%d",
                        sent + transferredBytes, sent + transferredBytes + readBytes - 1, sent + totalBytes);

                try {
                    // The whole buffer becomes the request body, and the buffer is sized by
                    // getSendBuffer to the chunk expected from this read.
                    RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), outputSegment);

                    Response<ResponseBody> answer = apdWorker.sendFilePartToAPDisk(
                            headersData.getUrl(),
                            headersData.getQuery(),
                            headersData.getContentDisposition(),
                            contentRange,
                            readBytes,
                            outputFileHash,
                            chunkHash,
                            fileBody).execute();

                    FLog.INSTANCE.i(TAG, "sendFilePartToAPDisk attempt:[" + timeout.getAttempt() + "]"
                            + "  fileHashServerAnswer =[ " + switchToContent + "]");

                    FLog.INSTANCE.i(TAG, "sendFilePartToAPDisk answer:" + answer);

                    FLog.INSTANCE.i(TAG, "sendFilePartToAPDisk answer code:" + answer.code());

                    // A 500 throws IllegalArgumentException, which the retry handler below does
                    // not catch, so the upload ends at once. Any other failing code throws
                    // HttpException and is retried.
                    if (!answer.isSuccessful()) {
                        if (answer.code() == HttpURLConnection.HTTP_INTERNAL_ERROR){
                            FLog.INSTANCE.e(TAG, "sendFilePartToAPDisk answer status 500");
                            throw new IllegalArgumentException("sendFilePartToAPDisk answer status 500");
                        }else {
                            FLog.INSTANCE.e(TAG, "sendFilePartToAPDisk answer status:" + answer.code());
                            throw new HttpException(answer);
                        }
                    }

                    // Only a 201 with a body updates the server's file hash and the returned
                    // content. Other success codes leave both values as they were.
                    if (answer.body() != null && answer.code() == HttpURLConnection.HTTP_CREATED) {

                        Map<String, String> fileHeadersAnswer = getHeaders(answer.headers());

                        if(fileHeadersAnswer != null) {
                            fileHashServerAnswer = fileHeadersAnswer.get(CHECK_SUM_HEADER);
                        }

                        FLog.INSTANCE.i(TAG, "sendFilePartToAPDisk file HASH:" + fileHashServerAnswer);

                        switchToContent = answer.body().string();
                    }
                }catch (ConnectException | HttpException e){
                    FLog.INSTANCE.e(TAG, "sendFilePartToAPDisk Exception:" + e.getMessage());

                    timeout.add();

                    if (timeout.isMaxCount()) {
                        _listener.senderTransferError(_outputFile.getAbsolutePath(), transferredBytes);
                        // The rethrown exception is caught by the outer handler, which reports the
                        // error again with the same byte count. sendFile then goes on to the hash
                        // check.
                        throw e;
                    }

                    FLog.INSTANCE.e(TAG, "sendFile error attempt " +
                            String.valueOf(timeout.getAttempt()) + " " + e.getLocalizedMessage());
                    Log.e(TAG, String.format(Locale.US, "[APDisk Sender] An \"%s\" HTTP error has occured", e.getLocalizedMessage()));

                    // retry the same segment after a pause
                    SystemClock.sleep(timeout.getTimeout());
                    // readBytes and outputSegment are unchanged, so the same bytes and the same
                    // Content-Range are sent again.
                    continue;
                }

                transferredBytes += readBytes;

                _listener.transferredBySender(transferredBytes, totalBytes);

                // After the last chunk the next buffer is empty, and the loop ends here rather
                // than when read returns -1.
                outputSegment = getSendBuffer(totalBytes, transferredBytes );
                if(outputSegment.length == 0){
                    break;
                }

                readBytes = inputStream.read(outputSegment);
                timeout.reset();
            }
            // Reached only when the loop ends without an exception.
            _listener.senderTransferFinished();

        } catch (Exception e) {
            FLog.INSTANCE.e(TAG, "sendFile error " + e.getLocalizedMessage());
            e.printStackTrace();
            _listener.senderTransferError(_outputFile.getAbsolutePath(), transferredBytes);
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ignored) {
            }
        }

        // Runs even after a failed loop. When no 201 response arrived, the server hash is null,
        // which checkHash accepts, so the method then returns null.
        if(!checkHash(outputFileHash, fileHashServerAnswer)){
            FLog.INSTANCE.e(TAG, "sendFile error Completion hash is null");
            _listener.senderTransferError(_outputFile.getAbsolutePath(), 0);
            throw new IllegalArgumentException("Completion hash is null");
        }

        return switchToContent;
    }

    /**
     * Fails only when the server sent a non-empty hash that differs from the local one. A null or
     * empty server hash is logged and accepted.
     */
    private boolean checkHash(String fileHashAPAgent, String fileHashServerAnswer){

        boolean check = true;

        if (fileHashServerAnswer == null) {

            FLog.INSTANCE.e(TAG, "The hash sum calculation service may be unavailable. Contact the T-Exchange server administrator.");

        } else if (fileHashServerAnswer.isEmpty()) {

            FLog.INSTANCE.e(TAG, "The hash sum calculation service may be unavailable. Contact the T-Exchange server administrator.");

        } else if (!fileHashServerAnswer.equals(fileHashAPAgent)) {

            FLog.INSTANCE.e(TAG, "file hash not equal server hash");

            FLog.INSTANCE.e(TAG, "serverHash hash = " + fileHashServerAnswer);
            FLog.INSTANCE.e(TAG, "file hash = " + fileHashAPAgent);

            check = false;
        }

        return check;
    }

    /**
     * Looks up the type from the extension in the path, and returns null when MimeTypeMap knows no
     * type for it.
     */
    static String getFileMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }

        return type;
    }

    /**
     * Returns null only for null headers; otherwise it returns the map built by getResponseInfo.
     */
    private Map<String, String> getHeaders(Headers headers){

        Map<String, String> fileHeaders = null;
        if (headers == null) {
            FLog.INSTANCE.i(TAG, "APDiskGetter responseBody headers == null");
            return null;
        } else {
            fileHeaders = getResponseInfo(headers);
        }

        return fileHeaders;
    }

    private Map<String, String> getResponseInfo(Headers headers){

        FLog.INSTANCE.i(TAG, "getResponseInfo(Headers headers) ");

        // Unlike the getter's map, names here keep their exact case, so the CHECK_SUM_HEADER
        // lookup matches only that spelling. If a name repeats, the last value wins.
        Map<String, String> fileHeaders = new HashMap<>();

        FLog.INSTANCE.i(TAG, "for (int i = 0; i < headers.size(); i++) ");
        for(int i = 0; i < headers.size(); i++) {

            FLog.INSTANCE.i(TAG, "headers.name(" + headers.name(i) +"), headers.value("+headers.value(i) + ")");

            fileHeaders.put(headers.name(i), headers.value(i));
        }

        FLog.INSTANCE.i(TAG, "getResponseInfo return fileHeaders ");
        return fileHeaders;
    }

    /**
     * Sizes the next buffer from the bytes still to send. With 262145 left it gives 131072; the
     * 131073 then left get one buffer of 131073 rather than a full segment plus one byte. With 0
     * left the buffer is empty, and the int casts only see values up to SEGMENT_SIZE + 1.
     */
    byte[] getSendBuffer(long totalSize, long transferredBytes){

        int bufSize = SEGMENT_SIZE;

        long leftByte = totalSize - transferredBytes;

        // the last segment also takes a remainder of a single byte
        if(leftByte < SEGMENT_SIZE)
        {
            bufSize = (int) leftByte;
        }else if ((leftByte - SEGMENT_SIZE) <= 1) {
            bufSize = (int) leftByte;
        }

        return new byte[bufSize];
    }

    /**
     * senderTransferError receives the file path and the bytes sent in this call, excluding sent.
     * It receives 0 for a missing file or a hash mismatch.
     */
    public interface ProgressListener {
        void senderTransferStarted();

        void transferredBySender(long transferredBytes, long totalBytes);

        void senderTransferError(String path, long completeBytes);

        void senderTransferFinished();
    }

    /**
     * Target of every chunk POST: url fills the path, query the encoded query map and
     * contentDisposition its header. All three are passed unchanged with each chunk.
     */
    static class SenderURLData
    {
        Map<String, String> query;
        String contentDisposition;
        String url;


        SenderURLData(String url, Map<String, String> query, String contentDisposition)
        {

            this.url = url;
            this.query = query;
            this.contentDisposition = contentDisposition;
        }


        String getUrl(){return this.url;}
        Map<String, String> getQuery(){return this.query;}
        String getContentDisposition(){return this.contentDisposition;}
    }
}
