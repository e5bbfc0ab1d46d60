/*
 * Checked exception that carries the EnrollErrorType parsed from an enrollment reply and names it
 * in its message.
 */
package ru.alleno.mdm.api;

public class EnrollException extends Exception {
    private EnrollErrorType type;

    public EnrollException(EnrollErrorType type) {
        super("Enroll Exception : " + type.toString());
        this.type = type;
    }

    public EnrollErrorType getType() {
        return type;
    }

}
