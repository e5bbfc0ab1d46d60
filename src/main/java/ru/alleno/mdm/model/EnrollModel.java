/*
 * Gson model of the enrollment request: hardware id, IMEIs, public key, activation code, worker,
 * device name and characteristic, with plain getters and setters and no checks on any value.
 */
package ru.alleno.mdm.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnrollModel {
    @SerializedName("HardwareId")
    @Expose
    private String hardwareId;

    @SerializedName("IMEIs")
    @Expose
    private String[] imeis;

    @SerializedName("PublicKey")
    @Expose
    private String publicKey;

    @SerializedName("ActivationCode")
    @Expose
    private String activationCode;

    @SerializedName("Worker")
    @Expose
    private String worker;

    @SerializedName("DeviceName")
    private String deviceName;

    @SerializedName("DeviceCharacteristic")
    @Expose
    private String deviceCharacteristic;

    public String getDeviceCharacteristic() {
        return deviceCharacteristic;
    }

    public void setDeviceCharacteristic(String deviceCharacteristic) {
        this.deviceCharacteristic = deviceCharacteristic;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getWorker() {
        return worker;
    }

    public void setWorker(String worker) {
        this.worker = worker;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    /**
     * Returns the stored array itself rather than a copy.
     */
    public String[] getImeis() {
        return imeis;
    }

    public void setImeis(String[] imeis) {
        this.imeis = imeis;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
