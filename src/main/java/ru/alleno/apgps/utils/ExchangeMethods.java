/*
 * Maps each exchange method to a fixed integer ID and resolves IDs back to constants.
 */
package ru.alleno.apgps.utils;

public enum ExchangeMethods {
    FTP(0),
    SOD(1),

    DISABLED(-1);

    private int _exchangeMethod;

    ExchangeMethods(int exchangeMethod) {
        this._exchangeMethod = exchangeMethod;
    }

    public int get() {
        return this._exchangeMethod;
    }

    public static ExchangeMethods getByID(int id){
        for(ExchangeMethods method : ExchangeMethods.values()) {
            if (id == method.get())
                return method;
        }
        // Any ID without a match, including -1, resolves to DISABLED.
        return DISABLED;
    }
}
