/*
 * Gives the installed app's version name from its package info, or an empty string when that is
 * null.
 */
package utils

import app.getPackageInfoCompat
import com.nornelia.tvdeviceturnoff.DeviceTurnOffApplication

object AppInfo {
    fun getVersionName(): String {
        val context = DeviceTurnOffApplication.getInstance()
        return context.packageManager.getPackageInfoCompat(context.packageName, 0).versionName ?: ""
    }
}
