package ru.alleno.apnetworking.utils;

public class FTPData {
    private String _host;
    private String _username;
    private String _password;

    public FTPData(String h, String uName, String pwd) {
        this._host = h;
        this._username = uName;
        this._password = pwd;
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
