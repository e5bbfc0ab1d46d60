/*
 * Callback through which an activity's result, with its request code, result code and returned
 * intent, is passed on.
 */
package ru.alleno.mdm.utils;

import android.content.Intent;

public interface ActivityResultListener
{
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
