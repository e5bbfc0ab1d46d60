/*
 * Names the stages the APDisk downloader and uploader report; TExchange.onStatusUpdated only logs
 * each name.
 */
package ru.alleno.mdm.texchange;

public enum TExchangeStatusCodes {
    APDisk_Downloader_GettingURL,
    APDisk_Downloader_URLGot,
    APDisk_Downloading,
    APDisk_Downloaded,
    APDisk_Downloader_Completion,
    APDisk_Downloader_CompletionGot,
    APDisk_Uploader_GettingURL,
    APDisk_Uploader_URLGot,
    APDisk_Uploading,
    APDisk_Uploaded,
    APDisk_Uploader_GettingCompletion,
    APDisk_Uploader_CompletionGot,
}
