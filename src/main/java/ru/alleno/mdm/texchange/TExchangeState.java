/*
 * Process-wide singleton holding the exchange's shared state: configuration name and exchange
 * path, the upload loop's busy flag and current file, both loops' running flags, and a membership
 * answer stored with the time it was taken. TExchange reads and writes it from worker threads and
 * the main looper. The name and path getters return null until init runs.
 */
package ru.alleno.mdm.texchange;

import android.os.SystemClock;

public enum TExchangeState {
    INSTANCE;
    private final int MINUTE = 60 * 1000;
    /**
     * Thirty minutes, 1,800,000 ms: how long a stored membership answer counts as fresh.
     */
    private final int STATE_CHECKING_TIMEOUT = 30 * MINUTE;

    /**
     * -1 means never checked, which lastCheckedTimeExpired treats as expired.
     */
    private long _lastCheckedTime = -1;
    private boolean _lastCheckedState = false;
    private boolean _isBusy = false;
    private boolean _isDownloadingServiceRunning = false;
    private boolean _isUploadingServiceRunning = false;
    private String _configurationName;
    private String _exchangePath;
    private String _currentSendingFile = null;

    public void init(String configurationName, String exchangePath) {
        if (configurationName != null)
            _configurationName = configurationName;
        else
            _configurationName = "";
        if (exchangePath != null)
            _exchangePath = exchangePath;
        else
            _exchangePath = "";
    }

    public void setBusy() {
        _isBusy = true;
    }

    public void setNotBusy() {
        _isBusy = false;
    }

    public boolean isBusy() {
        return _isBusy;
    }

    public String getConfigurationName() {
        return _configurationName;
    }

    public String getExchangePath() {
        return _exchangePath;
    }

    /**
     * A null field maps to an empty string here, while currentSendingFileIsNotEmpty tests the raw
     * field.
     */
    public String getCurrentSendingFile() {
        return _currentSendingFile != null ? _currentSendingFile : "";
    }

    public void setCurrentSendingFile(String fileName) {
        _currentSendingFile = fileName;
    }

    public void clearCurrentSendingFile() {
        _currentSendingFile = null;
    }

    public boolean currentSendingFileIsNotEmpty() {
        return (_currentSendingFile != null && !_currentSendingFile.isEmpty());
    }

    public boolean isDownloadingServiceRunning() {
        return _isDownloadingServiceRunning;
    }

    public void downloadingServiceRunning() {
        _isDownloadingServiceRunning = true;
    }

    public void downloadingServiceStop() {
        _isDownloadingServiceRunning = false;
    }

    public boolean isUploadingServiceRunning() {
        return _isUploadingServiceRunning;
    }

    public void uploadingServiceRunning() {
        _isUploadingServiceRunning = true;
    }

    public void uploadingServiceStop() {
        _isUploadingServiceRunning = false;
    }


    /**
     * Uses elapsedRealtime, which counts from boot and keeps running through sleep, so wall-clock
     * changes do not affect it. Example: stored at 100,000 ms, the answer stays fresh until
     * elapsedRealtime passes 1,900,000.
     */
    public boolean lastCheckedTimeExpired() {
        return (_lastCheckedTime == -1 || SystemClock.elapsedRealtime() > _lastCheckedTime + STATE_CHECKING_TIMEOUT);
    }

    public boolean getLastCheckedState() {
        return _lastCheckedState;
    }

    /**
     * Also records the current time, so the 30-minute window restarts.
     */
    public void setLastCheckedState(boolean _lastCheckedState) {
        this._lastCheckedState = _lastCheckedState;
        this._lastCheckedTime = SystemClock.elapsedRealtime();
    }
}
