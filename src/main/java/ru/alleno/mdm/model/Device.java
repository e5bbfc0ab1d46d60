/*
 * A device record read from server JSON by Gson: the SerializedName keys map the capitalised JSON
 * names to the fields. @Expose matters only to a Gson built to exclude fields without it.
 */
package ru.alleno.mdm.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Device {
    @SerializedName("Name")
    @Expose
    private String name;

    /**
     * No setter, so only deserialization fills this.
     */
    @SerializedName("RegistrationDate")
    @Expose
    private String registrationDate;

    @SerializedName("Worker")
    @Expose
    private String worker;

    @SerializedName("CurrentCompanyName")
    @Expose
    private String companyName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public String getWorker() {
        return worker;
    }

    public void setWorker(String worker) {
        this.worker = worker;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }
}
