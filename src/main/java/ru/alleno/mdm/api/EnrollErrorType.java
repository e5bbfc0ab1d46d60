package ru.alleno.mdm.api;

/**
 * Error types of an enroll reply. The server answers either the new device id or one of these
 * names; anything that is not a name here is a device id, so it maps to None.
 */
public enum EnrollErrorType {
    None,
    InternalError,
    ActivationCodeNotFound;

    public static EnrollErrorType fromString(String response) {
        for (EnrollErrorType type : values()) {
            if (type.name().equals(response))
                return type;
        }
        return None;
    }
}
