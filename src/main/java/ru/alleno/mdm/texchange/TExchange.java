/*
 * Runs two repeating loops over the getFile and sendFile operations inherited from APDisk. A
 * download loop periodically fetches the configured exchange path. An upload loop drains a queue
 * of file paths one at a time. Both loops are Runnables on main-looper Handlers that re-post
 * themselves after timeout.getTimeout(). That one Timeout grows after upload failures and returns
 * to one minute after successful sends or fetches, so it paces both loops. Running, busy and
 * current-file flags live in the TExchangeState singleton; upload() enqueues a path and starts a
 * pass when nothing is in flight.
 */
package ru.alleno.mdm.texchange;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.alleno.mdm.MdmApplication;
import ru.alleno.mdm.R;
import ru.alleno.mdm.utils.FLog;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class TExchange extends APDisk {
    public final static String TAG = "TEXCHANGE";
    private final int MINUTE = 60 * 1000;
    private final int DEFAULT_TIMEOUT = MINUTE;
    /**
     * Caps how far add() raises the one-minute base: waits grow from 1 up to 31 minutes, after
     * which add() drops the multiplier to 10.
     */
    private final int MAX_ATTEMPTS_NUMBER = 30;
    private final Context _context;
    private final Handler _downloadingHandler;
    private final Handler _uploadingHandler;
    private Runnable _downloadingRunnable;
    private Runnable _uploadingRunnable;
    /**
     * Static, so every TExchange shares one queue object and each constructor replaces it; the
     * runnables read the field when they run, so they use the newest one.
     */
    private static UploadingQueue _uploadingQueue;
    /**
     * Shared by both loops: upload failures lengthen the download interval too, and a successful
     * download resets the upload back-off.
     */
    private Timeout timeout;

    public TExchange(String configurationName, String exchangePath) {
        super(MdmApplication.getAppContext());

        _downloadingHandler = new Handler(Looper.getMainLooper());
        _uploadingHandler = new Handler(Looper.getMainLooper());
        // Runs on the main looper and only schedules: the import goes to a fresh thread, and the
        // runnable re-posts itself without waiting, so each tick starts a new thread whether or
        // not the previous import has finished.
        _downloadingRunnable = new Runnable() {
            @Override
            public void run() {
                Thread downloadingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        importData();
                    }
                });
                downloadingThread.start();
                FLog.INSTANCE.i(TAG, "_downloadingRunnable START");
                // The delay is read at post time; for example after attempt reaches 3 the next
                // tick comes 180000 ms later.
                _downloadingHandler.postDelayed(_downloadingRunnable, timeout.getTimeout());
            }
        };
        // The first pass runs on the thread started by startUploadingService; passes re-posted
        // through _uploadingHandler run on the main looper thread. Each iteration takes the queue
        // head into TExchangeState, exports it and clears it, until the queue is empty or an
        // export fails.
        _uploadingRunnable = new Runnable() {
            @Override
            public void run() {

                FLog.INSTANCE.i(TAG, "_uploadingRunnable START");
                do {
                    // The queue is refreshed with load() before every emptiness check, not just
                    // once per pass.
                    _uploadingQueue.load();
                    if (_uploadingQueue.isEmpty()) {
                        FLog.INSTANCE.i(TAG, "_uploadingRunnable Queue is empty");
                        break;
                    }
                    // While busy is set, upload() does not try to start another pass.
                    TExchangeState.INSTANCE.setBusy();

                    try {
                        // If the queue turns out empty here, the current file stays cleared, so
                        // the check below takes the else branch and nothing is sent.
                        String currentSendingFile = _uploadingQueue.remove();
                        TExchangeState.INSTANCE.setCurrentSendingFile(currentSendingFile);
                    } catch (NoSuchElementException e) {
                        FLog.INSTANCE.e(TAG, "NoSuchElementException");
                        TExchangeState.INSTANCE.setNotBusy();
                    }

                    try {
                        if (TExchangeState.INSTANCE.currentSendingFileIsNotEmpty()) {
                            exportData();
                            // A completed export brings the wait back to one minute.
                            timeout.reset();
                        } else {
                            FLog.INSTANCE.e(TAG, "NoSuchElementException");
                        }

                    } catch (DeadObjectException e) {
                        FLog.INSTANCE.e(TAG, "_uploadingRunnable error " + e.getLocalizedMessage());
                        // exportData has already reported this failure through onError, which also
                        // calls add(), so one failed export raises attempt by two, e.g. from 1 to
                        // 3, for a three-minute wait.
                        timeout.add();
                        TExchangeState.INSTANCE.setNotBusy();
                        // The remaining paths wait for the next pass after the lengthened delay.
                        break;
                    }
                    // Clearing the current file lets upload() accept that same path again.
                    TExchangeState.INSTANCE.clearCurrentSendingFile();
                    TExchangeState.INSTANCE.setNotBusy();
                }
                while (!_uploadingQueue.isEmpty());

                // The running flag is cleared before rescheduling, so an upload() call during the
                // wait starts a new pass on a fresh thread in place of the waiting one.
                TExchangeState.INSTANCE.uploadingServiceStop();

                // The pass is re-posted even when the queue was empty, so the queue is polled once
                // every timeout interval.
                _uploadingHandler.postDelayed(_uploadingRunnable, timeout.getTimeout());
            }
        };

        _context = MdmApplication.getAppContext();
        TExchangeState.INSTANCE.init(configurationName, exchangePath);
        _uploadingQueue = new UploadingQueue(_context);
        timeout = new Timeout("sendFile", DEFAULT_TIMEOUT, MAX_ATTEMPTS_NUMBER);

        startDownloadService();
        startUploadingService();
    }

    /**
     * Runs the forced membership check on a worker thread. Its boolean is not used here: the loop
     * is started whenever it is not already running, and each importData call checks membership
     * again before fetching. If the check throws, the error is reported and the loop is not
     * started.
     */
    public void startDownloadService() {
        Thread checkingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isTExchangeEnabled(true);
                    if (!TExchangeState.INSTANCE.isDownloadingServiceRunning()) {
                        FLog.INSTANCE.i(TAG, "startDownloadService");
                        _downloadingHandler.post(_downloadingRunnable);
                        TExchangeState.INSTANCE.downloadingServiceRunning();
                    }
                } catch (Exception e) {
                    FLog.INSTANCE.e(TAG, "startDownloadService error " + e.getLocalizedMessage());
                    onError(ExchangeDirection.Downloading, e.getLocalizedMessage(), false);
                }
            }
        });
        checkingThread.start();
    }

    /**
     * Only cancels the pending re-post; an import thread that has already started keeps running.
     * Called when the membership check answers false.
     */
    private void stopDownloadService() {
        if (TExchangeState.INSTANCE.isDownloadingServiceRunning()) {
            FLog.INSTANCE.i(TAG, "stopDownloadService");
            _downloadingHandler.removeCallbacks(_downloadingRunnable);
            TExchangeState.INSTANCE.downloadingServiceStop();
        }
    }

    /**
     * The running flag makes repeated calls do nothing until the pass clears it just before
     * re-posting itself.
     */
    public void startUploadingService() {
        if (!TExchangeState.INSTANCE.isUploadingServiceRunning()) {
            FLog.INSTANCE.i(TAG, "startUploadingService");
            // A pass waiting to be rescheduled is dropped: this one reschedules itself.
            _uploadingHandler.removeCallbacks(_uploadingRunnable);
            TExchangeState.INSTANCE.uploadingServiceRunning();
            Thread uploadingThread = new Thread(_uploadingRunnable);
            uploadingThread.start();
        }
    }

    /**
     * Requests finalization and garbage collection after each export and import; the runtime may
     * ignore these requests.
     */
    private void freeMemory() {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Returns the membership answer cached in TExchangeState, querying the inherited two-argument
     * check only when forced or when the cached answer is over 30 minutes old. Example: a check at
     * t=0 returning true makes every unforced call until t=30 min return true with no query. A
     * null answer throws IOException and leaves the cache untouched; a false answer also stops the
     * download loop.
     */
    public boolean isTExchangeEnabled(boolean isIgnoreTimeout) throws IOException {
        if (isIgnoreTimeout || TExchangeState.INSTANCE.lastCheckedTimeExpired()) {
            String configurationName = TExchangeState.INSTANCE.getConfigurationName();
            AtomicBoolean result = isTExchangeEnabled(configurationName, 0);
            if (result == null) {
                FLog.INSTANCE.e(TAG, "isTExchangeEnabled TExchange membership status error");
                throw new IOException("TExchange membership status error");
            }
            boolean resultAnswer = result.get();
            FLog.INSTANCE.i(TAG, "isTExchangeEnabled " + resultAnswer);
            if (!resultAnswer) {
                stopDownloadService();
            }
            // Storing the answer also restarts the 30-minute window.
            TExchangeState.INSTANCE.setLastCheckedState(resultAnswer);
        }
        return TExchangeState.INSTANCE.getLastCheckedState();
    }

    /**
     * Skips a path that is already queued or being sent, so repeated calls for one file enqueue it
     * once; high-priority paths go to the head. startUploadingService is only called when no file
     * is in flight, and it does nothing while a pass holds the running flag.
     */
    public void upload(String filePath, boolean isHighPriority) {
        // The size is used only in the log line.
        long fileSize = getFileSize(filePath);
        FLog.INSTANCE.i(TAG, "upload file: " + filePath + " [" + fileSize + " Kb] ");

        String currentSendingFile = TExchangeState.INSTANCE.getCurrentSendingFile();
        if (_uploadingQueue.contains(filePath) || (currentSendingFile != null && currentSendingFile.equals(filePath))) {
            FLog.INSTANCE.i(TAG, "upload _uploadingQueue busy: filePath: " + filePath + " _currentSendingFile: " + currentSendingFile);
            FLog.INSTANCE.i(TAG, "upload _uploadingQueue busy: return");
            return;
        }
        if (isHighPriority) {
            _uploadingQueue.addFirst(filePath);
        } else {
            _uploadingQueue.add(filePath);
        }
        if (!TExchangeState.INSTANCE.isBusy())
            startUploadingService();
    }


    /**
     * Whole kilobytes, truncated: 1500 bytes gives 1, anything under 1024 bytes gives 0, and a
     * missing file gives 0.
     */
    private long getFileSize(String fileName) {
        File file = new File(fileName);
        long kilobytes = 0;
        if (file.exists()) {
            kilobytes = file.length() / 1024;
        }
        return kilobytes;
    }

    /**
     * Sends the file held in TExchangeState through the inherited sendFile when membership is
     * enabled, using the answer cached for up to 30 minutes. When membership is disabled, the file
     * is deleted locally and confirmed, so it leaves the queue unsent. Failures are reported with
     * the Uploading direction and rethrown as DeadObjectException, which the upload runnable takes
     * as the signal to end the pass; only InternalError is marked showable. freeMemory runs only
     * when no exception escapes.
     */
    private void exportData() throws DeadObjectException {
        String currentSendingFile = TExchangeState.INSTANCE.getCurrentSendingFile();
        FLog.INSTANCE.i(TAG, "exportData start");

        try {
            if (isTExchangeEnabled(false)) {
                FLog.INSTANCE.i(TAG, "exportData t-exchange enabled, start sending");
                sendFile(currentSendingFile, 0);
            } else {
                FLog.INSTANCE.i(TAG, "exportData t-exchange disabled");
                File outputFile = new File(currentSendingFile);
                if (!outputFile.delete()) {
                    onError(ExchangeDirection.Uploading, _context.getString(R.string.apdisk_sender_fileDeletingError), false);
                }
                _uploadingQueue.confirm(currentSendingFile);
            }
        } catch (InternalError e) {
            onError(ExchangeDirection.Uploading, e.getLocalizedMessage(), true);
            throw new DeadObjectException();
        } catch (IOException e) {
            onError(ExchangeDirection.Uploading, e.getLocalizedMessage(), false);
            throw new DeadObjectException();
        }

        freeMemory();
    }

    /**
     * Fetches the configured exchange path when membership is enabled and, on success, resets the
     * shared back-off to one minute. Errors go to onError with the Downloading direction, which
     * does not lengthen the interval, and freeMemory runs either way.
     */
    private void importData() {
        String fileName;
        try {
            if (isTExchangeEnabled(false)) {
                fileName = TExchangeState.INSTANCE.getExchangePath();
                getFile(fileName);
                timeout.reset();
            }
        } catch (InternalError e) {
            onError(ExchangeDirection.Downloading, e.getLocalizedMessage(), false);
        } catch (IOException e) {
            onError(ExchangeDirection.Downloading, e.getLocalizedMessage(), false);
        }
        freeMemory();
    }

    @Override
    public void onUploaded(String filePath) {
        File outputFile = new File(filePath);
        if (!outputFile.delete()) {
            onError(ExchangeDirection.Uploading, _context.getString(R.string.apdisk_sender_fileDeletingError), false);
        }
        _uploadingQueue.confirm(filePath);
        FLog.INSTANCE.i(TAG, "onUploaded " + R.string.apdisk_data_Uploaded_successfully);
        showToast(R.string.apdisk_data_Uploaded_successfully);
    }

    @Override
    public void onUploadingIsNotAcceptable(String filePath, boolean isSendLater) {
        if (!isSendLater) {
            File outputFile = new File(filePath);
            if (!outputFile.delete()) {
                onError(ExchangeDirection.Uploading, _context.getString(R.string.apdisk_sender_fileDeletingError), false);
            }
            _uploadingQueue.confirmExceptioned(filePath);
        }
    }

    @Override
    public void onDownloaded() {
        FLog.INSTANCE.i(TAG, "onUploaded " + R.string.apdisk_data_Downloaded_successfully);
        showToast(R.string.apdisk_data_Downloaded_successfully);
    }

    @Override
    public void onStatusUpdated(TExchangeStatusCodes statusCode) {
        Log.i(TAG, statusCode.name());
    }

    @Override
    public void onError(ExchangeDirection direction, String errorMessage, boolean isShowable) {
        if (direction == ExchangeDirection.Uploading) {
            timeout.add();
        }

        if (isShowable) {
            switch (direction) {
                case Uploading:
                    showToast(R.string.apdisk_uploadingFileError);
                    FLog.INSTANCE.e(TAG, "On Uploading error " + "An error occurred while uploading file to APDisk : ");
                    break;
                case Downloading:
                    showToast(R.string.apdisk_downloadingFileError);
                    FLog.INSTANCE.e(TAG, "On Downloading error An error occurred while downloading file from APDisk");
                    break;
                case None:
                    showToast(R.string.apdisk_fileError);
                    FLog.INSTANCE.e(TAG, "On None error An error occurred while working with APDisk");
                    break;
            }
        }
        FLog.INSTANCE.e(TAG, "onError " + String.format(Locale.US, "[%s] An \"%s\" error has occured", direction.name(), errorMessage));
    }

    @Override
    public void onFileWasLost(String filePath) {
        FLog.INSTANCE.e(TAG, "onFileWasLost " + String.format(Locale.US, "Uploading file \"%s\" was lost and will be removed from database", filePath));
        _uploadingQueue.confirmExceptioned(filePath);
    }

    private void showToast(int resourceID) {
    }
}
