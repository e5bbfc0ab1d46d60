/*
 * Maps integer codes to tracking actions: START is 0, STOP is 1, and getActionByCode returns
 * DEFAULT for any other code.
 */
package ru.alleno.apgps.tracking.utils;

public enum Actions
{
    START(0),
    STOP(1),
    DEFAULT(-1);

    private int code;
    Actions(int intCode)
    {
        code = intCode;
    }

    public int getCode()
    {
        return code;
    }

    public static Actions getActionByCode(int code)
    {
        for(Actions action : values())
            if (code == action.getCode())
                return action;
        return DEFAULT;
    }
}
