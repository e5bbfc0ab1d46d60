/*
 * Callback interface with a single method that takes no arguments and returns nothing.
 */
package ru.alleno.mdm.utils;

public interface GetIDCallback
{
    void call();
}
