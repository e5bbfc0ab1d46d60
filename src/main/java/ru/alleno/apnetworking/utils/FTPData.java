/*
 * Holds an FTP host, user name and password, set only in the constructor and read back through
 * getters; nothing here validates or connects.
 */
package ru.alleno.apnetworking.utils;

public class FTPData {
    private String _host;
    private String _username;
    private String _password;

    public FTPData(String host, String userName, String password) {
        this._host = host;
        this._username = userName;
        this._password = password;
    }

    public String getHost() {
        return this._host;
    }

    public String getUserName() {
        return this._username;
    }

    public String getPassword() {
        return this._password;
    }
}
