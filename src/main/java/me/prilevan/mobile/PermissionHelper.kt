/*
 * Answers two separate questions. hasPermission checks whether the app's package info lists a
 * permission as requested, and hasAllPermissions checks whether each permission is currently
 * granted at runtime.
 */
package me.prilevan.mobile

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object PermissionHelper {
    /** Whether the manifest requests the given permission. */
    @JvmStatic
    fun hasPermission(context: Context, permission: String?): Boolean {
        return try {
            val packageManager = context.packageManager
            // API 33 and newer use the PackageInfoFlags overload; older versions pass the flag as
            // an int.
            val packageInfo: PackageInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
            } else {
                packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            }
            // A null package info, a null permission list or a null argument all give false.
            packageInfo?.requestedPermissions?.any { it == permission } == true
        } catch (e: Exception) {
            // Any failure in the package lookup is reported as false rather than thrown.
            false
        }
    }

    /** Whether every given permission is currently granted. */
    @JvmStatic
    fun hasAllPermissions(context: Context?, permissions: Array<String>): Boolean {
        // An empty array returns true; a null context throws as soon as one permission is checked.
        return permissions.all { permission ->
            ContextCompat.checkSelfPermission(context!!, permission) == PackageManager.PERMISSION_GRANTED
        }
    }
}
