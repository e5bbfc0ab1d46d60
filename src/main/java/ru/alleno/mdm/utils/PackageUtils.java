/*
 * Queries the package manager about another installed package: whether it exists with at least one
 * content provider, and whether it holds every permission from a fixed SDK-dependent list that it
 * requests. CheckPackagePermissions walks the package's requestedPermissions together with the
 * parallel requestedPermissionsFlags array and fails on the first listed permission lacking the
 * granted bit. A package that cannot be found counts as absent and as lacking permissions.
 */
package ru.alleno.mdm.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

public class PackageUtils {

    // Пакет считается установленным, только если у него есть провайдеры
    public static boolean checkPackageExisting(Context ctx, String packageName) {
        PackageManager pm = ctx.getPackageManager();
        boolean app_installed;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
            // A package that is found but declares no providers still counts as not installed.
            app_installed = (packageInfo.providers != null && packageInfo.providers.length > 0);
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    //Функция возвратит массив проверяемых разрешений
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static ArrayList<String> GetPermissionsArray()
    {
        // Unlike the list in MdmPermissionsHelper, storage writing is included at every SDK level.
        ArrayList<String> permissionArray = new ArrayList<>();
        permissionArray.add(Manifest.permission.ACCESS_COARSE_LOCATION);                                //GeoLocation
        permissionArray.add(Manifest.permission.ACCESS_FINE_LOCATION);                                  //GeoLocation
        permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionArray.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            permissionArray.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);                        //GeoLocation
        return permissionArray;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean CheckPackagePermissions(Context context, String packageName) {

        ArrayList<String> permissionArray = GetPermissionsArray();

        PackageManager pm = context.getPackageManager();
        boolean haveAllPermissions = true;
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            // A package that requests none of the listed permissions, or none at all, passes as
            // having all of them.
            if ((pi.requestedPermissions != null) &&(pi.requestedPermissions.length > 0)) {
                for (int i = 0; i < pi.requestedPermissions.length; i++) {
                    // Listed permissions the package does not request are ignored; e.g. if it
                    // requests only fine location and that is granted, the result is true.
                    if (permissionArray.contains(pi.requestedPermissions[i])) {
                        // requestedPermissionsFlags is indexed in step with requestedPermissions;
                        // a cleared REQUESTED_PERMISSION_GRANTED bit means that permission is not
                        // granted.
                        if ((pi.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0) {
                            haveAllPermissions = false;
                            break;
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            haveAllPermissions = false;
        }
        return haveAllPermissions;
    }
}
