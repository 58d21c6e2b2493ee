/*
 * Checks whether the camera permission is granted and, if not, asks the user for it from an
 * Activity; permissionsChecker calls hasPermissions, which passes only when every entry in
 * PERMISSIONS_REQUIRED is granted.
 */
package de.dalrerex.sdk.barcode.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

private val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CAMERA)

fun Activity.permissionsChecker() {

    if (!hasPermissions(this)) {
        // Requests permissions only if the app has not already been granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below M, permissions are granted at install time, so no runtime request is made
            // there.
            this.requestPermissions(PERMISSIONS_REQUIRED, PERMISSIONS_REQUEST_CODE)
        }
    }
}

fun hasPermissions(context: Context) = PERMISSIONS_REQUIRED.all {
    ContextCompat.checkSelfPermission(
        context, it
    ) == PackageManager.PERMISSION_GRANTED
}
