/*
 * Gson models of the device's hardware and software snapshot, serialized under the listed names,
 * with a nested SimCard type. The getters for string fields return "" in place of null. equals
 * compares every field through those getters, so a null field and an empty one count as equal.
 */
package ru.alleno.mdm.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class DeviceInformation {
    @SerializedName("PlatformVersion")
    @Expose
    private String platformVersion;

    @SerializedName("IMEIs")
    @Expose
    private String[] imeis;

    @SerializedName("BuiltInMemoryCapacity")
    @Expose
    private long builtInMemoryCapacity;

    @SerializedName("DriveCapacity")
    @Expose
    private long driveCapacity;

    @SerializedName("DatabaseCapacity")
    @Expose
    private long databaseCapacity;

    @SerializedName("SIMCards")
    @Expose
    private SimCard[] simCards;
    /**
     * Every instance carries this default. There is no setter, so it changes only when Gson fills
     * the field during deserialization.
     */
    @SerializedName("MDMVersion")
    @Expose
    private String mdmVersion = "3.260929.0";
    /**
     * Has a fixed default just like mdmVersion. equals compares it too, so two snapshots that
     * differ only in MDM build are not equal.
     */
    @SerializedName("MDMVersionCode")
    @Expose
    private int mdmVersionCode = 600;

    public long getDriveCapacity() {
        return driveCapacity;
    }

    public void setDriveCapacity(long driveCapacity) {
        this.driveCapacity = driveCapacity;
    }

    public long getBuiltInMemoryCapacity() {
        return builtInMemoryCapacity;
    }

    public void setBuiltInMemoryCapacity(long builtInMemoryCapacity) {
        this.builtInMemoryCapacity = builtInMemoryCapacity;
    }

    public long getDatabaseCapacity() {
        return databaseCapacity;
    }

    public void setDatabaseCapacity(long databaseCapacity) {
        this.databaseCapacity = databaseCapacity;
    }

    /**
     * Returning "" for null keeps equals from throwing and makes null and "" versions compare
     * equal.
     */
    public String getPlatformVersion() {
        return platformVersion != null ? platformVersion : "";
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    /**
     * Returns the stored array itself, so a caller's changes to it change this object.
     */
    public String[] getImeis() {
        return imeis;
    }

    public void setImeis(String[] imeis) {
        this.imeis = imeis;
    }


    public SimCard[] getSimCards() {
        return simCards;
    }

    public void setSimCards(SimCard[] simCards) {
        this.simCards = simCards;
    }

    public String getMDMVersion () {
        return mdmVersion != null ? mdmVersion : "";
    }

    public int getMDMVersionCode () {
        return mdmVersionCode;
    }

    /**
     * True when all fields match. SIM arrays are compared element by element through
     * SimCard.equals, and a null array equals only another null array.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        // instanceof is already false for null, so the null test does not change the result.
        if (obj != null && obj instanceof DeviceInformation) {
            DeviceInformation devInfo = (DeviceInformation) obj;
            // Goes through the getters, so null strings compare as "". Arrays.equals treats two
            // null arrays as equal.
            isEqual = getPlatformVersion().equals(devInfo.getPlatformVersion())
                    && Arrays.equals(getImeis(), devInfo.getImeis())
                    && getBuiltInMemoryCapacity() == devInfo.getBuiltInMemoryCapacity()
                    && getDatabaseCapacity() == devInfo.getDatabaseCapacity()
                    && getDriveCapacity() == devInfo.getDriveCapacity()
                    && Arrays.equals(getSimCards(), devInfo.getSimCards())
                    && getMDMVersionCode() == devInfo.getMDMVersionCode()
                    && getMDMVersion().equals(devInfo.getMDMVersion());
        }

        return isEqual;
    }

    /**
     * One SIM entry in the SIMCards array. Its getters also turn null into "".
     */
    public static class SimCard {

        @SerializedName("Serial")
        @Expose
        private String serial;
        @SerializedName("PhoneNumber")
        @Expose
        private String phoneNumber;
        @SerializedName("Operator")
        @Expose
        private String operator;

        public String getSerial() {
            return serial != null ? serial : "";
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }

        public String getPhoneNumber() {
            return phoneNumber != null ? phoneNumber : "";
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getOperator() {
            return operator != null ? operator : "";
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        @Override
        public boolean equals(Object obj) {
            boolean isEqual = false;

            if (obj != null && obj instanceof SimCard) {
                SimCard card = (SimCard) obj;
                // Reached through Arrays.equals in the outer equals. A card with a null serial
                // equals one with an empty serial.
                isEqual = card.getSerial().equals(getSerial())
                        && card.getPhoneNumber().equals(getPhoneNumber())
                        && card.getOperator().equals(getOperator());
            }

            return isEqual;
        }
    }
}
