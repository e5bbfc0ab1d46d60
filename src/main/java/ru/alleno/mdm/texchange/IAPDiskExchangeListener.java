/*
 * Callbacks for exchange results: download done, upload done or refused, lost file, status changes
 * and errors by direction.
 */
package ru.alleno.mdm.texchange;

public interface IAPDiskExchangeListener {
    void onDownloaded();
    void onUploaded(String path);
    void onUploadingIsNotAcceptable(String path, boolean isTempSizeError);
    void onFileWasLost(String path);
    void onStatusUpdated(TExchangeStatusCodes status);
    void onError(APDisk.ExchangeDirection direction, String description, boolean needNewURL);
}
