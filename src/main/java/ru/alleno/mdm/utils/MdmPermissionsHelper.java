/*
 * Collects which runtime permissions from a fixed, SDK-dependent list the calling app has not yet
 * been granted. getListPermissionsDenied builds that list through getPermissionsArray and keeps,
 * in list order, each entry that checkPermissionDenied reports as not granted.
 */
package ru.alleno.mdm.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MdmPermissionsHelper {
    //Функция возвратит массив разрешений, которые еще не разрешены
    public static String[] getListPermissionsDenied(Context context)
    {
        // A fresh list on every call, so the result follows the current grant state.
        ArrayList<String> arrPermissions = getPermissionsArray();
        List<String> listPermissions = new ArrayList<>();
        Iterator<String> iter = arrPermissions.iterator();
        while (iter.hasNext())
        {
            String permission = iter.next();
            if (checkPermissionDenied(context, permission))
            {
                listPermissions.add(permission);
            }
        }
        // Gives an empty array, not null, when all are granted; e.g. on TIRAMISU with only fine
        // location granted, the result is coarse location, phone state and background location.
        return listPermissions.toArray(new String[0]);
    }

    /**
     * Rebuilt on each call, so the contents depend on the running SDK level. Background location
     * is included only from Q on, and storage writing only below TIRAMISU.
     */
    private static ArrayList<String> getPermissionsArray()
    {
        ArrayList<String> permissionArray = new ArrayList<>();
        permissionArray.add(Manifest.permission.ACCESS_COARSE_LOCATION);                                //GeoLocation
        permissionArray.add(Manifest.permission.ACCESS_FINE_LOCATION);                                  //GeoLocation
        permissionArray.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            permissionArray.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);                        //GeoLocation
        return permissionArray;
    }

    /**
     * True whenever checkSelfPermission for the given context returns anything other than
     * PERMISSION_GRANTED.
     */
    public static boolean checkPermissionDenied(Context context, String permission)
    {
        return ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }


}
