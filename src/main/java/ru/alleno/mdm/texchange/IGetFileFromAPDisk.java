/*
 * Single-method contract for fetching a file from a destination URL.
 */
package ru.alleno.mdm.texchange;

import java.io.IOException;

interface IGetFileFromAPDisk {
    void getFile(String destinationURL) throws IOException;
}
