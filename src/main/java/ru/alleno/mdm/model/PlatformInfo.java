/*
 * Gson model pairing a platform version string with a database capacity.
 */
package ru.alleno.mdm.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PlatformInfo {
    @SerializedName("PlatformVersion")
    @Expose
    private String platformVersion;

    @SerializedName("DatabaseCapacity")
    @Expose
    private long databaseCapacity;

    /**
     * The no-argument constructor leaves both fields at their defaults (null and 0) until Gson or
     * the setters fill them.
     */
    public PlatformInfo() {

    }

    public PlatformInfo(String platformVersion, long databaseCapacity) {
        this.platformVersion = platformVersion;
        this.databaseCapacity = databaseCapacity;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public long getDatabaseCapacity() {
        return databaseCapacity;
    }

    public void setDatabaseCapacity(long databaseCapacity) {
        this.databaseCapacity = databaseCapacity;
    }
}
