/*
 * Static helpers that wrap a path string in a new File for each call, then check existence, copy
 * bytes or read free, total and length figures.
 */
package ru.alleno.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager {

    public static boolean isFileExist(String filename){
        File file = new File(filename);
        return file.exists();
    }

    /**
     * Returns a status code: 0 after a full copy, 1 if the source or the destination's parent
     * folder is missing, 2 if either path is a directory, 3 if reading or writing throws.
     */
    public static int copy(String sourcePath, String destinationPath){
        int result = 0;
        File sourceFile = new File(sourcePath);
        File destinationFile = new File(destinationPath);
        // The absolute form gives a bare name like "out.bin" a parent folder, so getParentFile
        // does not return null.
        if(sourceFile.exists() && destinationFile.getAbsoluteFile().getParentFile().exists()){
            if(!sourceFile.isDirectory() && !destinationFile.isDirectory()){

                try(InputStream inputStream = new FileInputStream(sourceFile);
                    OutputStream outputStream = new FileOutputStream(destinationFile)){

                    byte[] buf = new byte[1024];

                    int length;

                    // Copies in 1024-byte chunks; read returns -1 at end of file, which ends the
                    // loop.
                    while((length = inputStream.read(buf)) > 0){
                        outputStream.write(buf, 0, length);
                    }

                }
                catch(IOException e){
                    e.printStackTrace();
                    result=3;
                }
            }
            else{
                result=2;
            }
        }
        else{
            result=1;
        }
        return result;
    }

    public static long getFreeSpace(String path){
        File file = new File(path);
        return file.getFreeSpace();
    }

     public static long getTotalSpace(String path){
         File file = new File(path);
         return file.getTotalSpace();
     }

    public static long getFileLength(String path){
        File file = new File(path);
        // File.length gives 0 for a path that does not exist.
        return file.length();
    }
}
