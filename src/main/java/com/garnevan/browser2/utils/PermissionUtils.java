/*
 * Checks and requests the permission to draw over other apps, which needs a user grant from
 * Android 6.0 (API 23, M) onward.
 */
package com.garnevan.browser2.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class PermissionUtils {

    public static void requestSystemAlertPermission(Activity context, int requestCode) {
        // Below M nothing is launched, so no onActivityResult arrives for requestCode; callers
        // should rely on isSystemAlertPermissionGranted instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String packageName = context.getPackageName();
            final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + packageName));
            context.startActivityForResult(intent, requestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isSystemAlertPermissionGranted(Context context) {
        // The short-circuit returns true below M without calling canDrawOverlays, a method that
        // exists only from API 23.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }
}
