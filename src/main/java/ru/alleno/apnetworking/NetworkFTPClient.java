package ru.alleno.apnetworking;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import ru.alleno.apnetworking.utils.FTPData;

/**
 * FTP client for sending files to a server
 */
public class NetworkFTPClient extends FTPClient {
    /**
     * APPEND modes add to the remote file and REWRITE modes replace it. The plain modes delete the
     * local file after a successful upload; the NODELETE modes keep it.
     */
    public static final int MODE_APPEND            = 0;
    public static final int MODE_REWRITE           = 1;
    public static final int MODE_APPEND_NODELETE   = 2;
    public static final int MODE_REWRITE_NODELETE  = 3;

    // Fields
    private final FTPData _data;
    private final int _mode;

    // Constructors
    /**
     * Constructor for FTP client object
     * @param ftpData A filled class-container for FTP server data
     */
    public NetworkFTPClient(FTPData ftpData) {
        this(ftpData, MODE_REWRITE);
    }

    /**
     * Constructor for FTP client object
     * @param ftpData A filled class-container for FTP server data
     * @param mode Integer value; uses to setup mode FTP files sending operation
     */
    public NetworkFTPClient(FTPData ftpData, int mode) {
        // Uploads go through a separate FTPClient created in SendToFTP, so settings made on this
        // object do not reach them.
        super();

        _data = ftpData;
        _mode = mode;
    }

    /**
     * Constructor for FTP client object
     * @param ftpHost FTP host as a string
     * @param ftpUserName FTP user name
     * @param ftpPassword FTP user password
     */
    public NetworkFTPClient(String ftpHost, String ftpUserName, String ftpPassword) {
        this(ftpHost, ftpUserName, ftpPassword, MODE_REWRITE);
    }

    /**
     * Constructor for FTP client object
     * @param ftpHost FTP host as a string
     * @param ftpUserName FTP user name
     * @param ftpPassword FTP user password
     * @param mode Integer value; uses to setup mode FTP files sending operation
     */
    public NetworkFTPClient(String ftpHost, String ftpUserName, String ftpPassword, int mode) {
        super();

        _data = new FTPData(ftpHost, ftpUserName, ftpPassword);
        _mode = mode;
    }

    // Native methods
    public static native FTPData getERRAPFTPData();

    // Other methods
    /**
     * Sends file to FTP-server using parameters, which were setup in initializator
     * @param ftpPath Path on FTP server in which file will be sended
     * @param outputFilePath Path to file, which will be sent
     * @return Boolean value; "True" - if operation done without errors
     */
    public boolean sendFile(String ftpPath, String outputFilePath) {
        boolean resultCode;
        try {
            // get() blocks the caller until the upload ends. Arguments are passed as strings in
            // the order doInBackground reads them by index, with the mode turned into text and
            // parsed back. Interruption or any task exception yields false.
            resultCode = new SendToFTP().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _data.getHost(), _data.getUserName(), _data.getPassword(), ftpPath, outputFilePath, String.valueOf(_mode)).get();
        } catch (Exception ex) {
            ex.printStackTrace();
            resultCode = false;
        }

        return resultCode;
    }

    /**
     * Sends data to FTP-server in background
     */
    static class SendToFTP extends AsyncTask<String, Void, Boolean> {
        // Other methods
        /**
         * Main operations with FTP connecting and file sending
         * @param input FTP data as string parameters
         * @return Boolean value; "True" - if operation done without errors
         */
        @Override
        protected Boolean doInBackground(String... input) {
            FTPClient client = new FTPClient();

            try {
                boolean result = false;

                // FTP authentication data
                String ftpHost = input[0];
                String ftpUserName = input[1];
                String ftpPassword = input[2];

                // FTP client properties
                String ftpPath = input[3];
                String outputFilePath = input[4];
                // A mode outside the four constants matches no case, so nothing is uploaded and
                // the result stays false.
                int mode = Integer.valueOf(input[5]);

                client.setControlEncoding("UTF-8");
                client.connect(ftpHost);

                // Sending file operation
                if (client.login(ftpUserName, ftpPassword)) {
                    client.setFileType(FTP.BINARY_FILE_TYPE);
                    // Binary type keeps the file bytes unchanged. Passive mode is set after login
                    // and before any data transfer.
                    client.enterLocalPassiveMode();

                    // Leaves the session inside ftpPath, so the file is stored by its bare name
                    // there.
                    createDirectoryTree(client, ftpPath);

                    File file = new File(outputFilePath);
                    FileInputStream inputStream = new FileInputStream(file);
                    switch (mode) {
                        case MODE_APPEND: {
                            result = client.appendFile(file.getName(), inputStream);
                            break;
                        }
                        case MODE_REWRITE: {
                            result = client.storeFile(file.getName(), inputStream);
                            break;
                        }
                        case MODE_APPEND_NODELETE: {
                            result = client.appendFile(file.getName(), inputStream);
                            break;
                        }
                        case MODE_REWRITE_NODELETE: {
                            result = client.storeFile(file.getName(), inputStream);
                            break;
                        }
                    }

                    // Streams control
                    if (!result) {
                        Log.e("agentp2_ftpClient", String.format(Locale.US, "[%d] FTP Error: %s", client.getReplyCode(), client.getReplyString()));
                    } else {
                        // The local file is removed only after a successful upload and only in the
                        // deleting modes.
                        if (mode != MODE_APPEND_NODELETE && mode != MODE_REWRITE_NODELETE) {
                            if (!file.delete()) {
                                Log.e("agentp2_ftpClient", "An error occured while deleting output file");
                            }
                        }
                    }
                    inputStream.close();
                }
                // A failed login returns false without logging a reply.
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // Runs on every path, including after a failed connect. Only an IOException from
                // closing is caught and logged.
                try {
                    client.logout();
                    client.disconnect();
                } catch (IOException e) {
                    Log.e("agentp2_ftpClient", String.format(Locale.US, "An [%s] error occured while closing FTP connection", e.getMessage()));
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) { }

        /**
         * Empty segments are skipped, so "/a//b/" creates and enters a, then b, relative to the
         * login directory. makeDirectory fails quietly when the directory exists; only a failed
         * change of directory aborts.
         */
        private void createDirectoryTree(final FTPClient client, final String dirTree) throws IOException {
            // tokenize the string
            String[] tokens = dirTree.split("/");

            // create each directory (it may already exist) and step into it
            for (String token : tokens) {
                if (!token.isEmpty()) {
                    client.makeDirectory(token);
                    if (!client.changeWorkingDirectory(token)) {
                        throw new IOException(String.format(Locale.US, "[%d] FTP Error: '%s'", client.getReplyCode(), client.getReplyString()));
                    }
                }
            }
        }
    }
}
