/*
 * Single-method contract for uploading a file to destinationURL, taking corrupted as a long.
 */
package ru.alleno.mdm.texchange;

import java.io.IOException;

interface ISendFileToAPDisk {
    void sendFile(String destinationURL, long corrupted) throws IOException;
}
