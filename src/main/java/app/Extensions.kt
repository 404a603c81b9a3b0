/*
 * Extension helpers shared by screens and services, none keeping state of its own. The two service
 * starters both ask isServiceRunning first and, from API 26, use startForegroundService. That
 * leaves the started service to call startForegroundNotification soon after. The notification
 * channel id and the sign-out action string are plain literals, so any code that must match them
 * has to use the same text.
 */
package app

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import androidx.core.app.NotificationCompat
import com.nornelia.tvdeviceturnoff.R
import logging.Logger
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Disables the view for 1000 ms to drop repeated taps. It returns the view so calls can be
 * chained.
 */
fun View.avoidDoubleTap(): View {
    isEnabled = false
    // The delayed re-enable runs on the main thread and turns the view back on even if something
    // else disabled it during that second.
    Handler(Looper.getMainLooper()).postDelayed({ reenableView() }, 1000)
    return this
}

private fun View.reenableView() {
    isEnabled = true
}

fun Activity.sendSignOutBroadcast() {
    // Receivers must register for exactly this action string.
    this.sendBroadcast(Intent("ACTION_SIGN_OUT_FROM_ACTIVITY"))
}

fun Calendar.formatDateTime(): String {
    // Day/month/year with 24-hour time. Digits follow the default locale.
    val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
    // A new formatter is made on each call, as SimpleDateFormat instances are not meant to be
    // shared across threads.
    return simpleDateFormat.format(this.time)
}

/**
 * Divides by 1024 at most twice, so the unit depends on size. 5,242,880 gives 5 (MB), 2048 gives 2
 * (KB), and 500 stays 500. The result is truncated to Int.
 */
fun Long.toMegabytes(): Int {
    var kb = this
    if (kb >= 1024) {
        kb /= 1024
        // Values of 1 GB and more stay in megabytes: 5,368,709,120 gives 5120.
        if (kb >= 1024) kb /= 1024
    }
    return kb.toInt()
}

fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int): PackageInfo {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // API 33 and up take the flags wrapped as a Long.
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("DEPRECATION")
        getPackageInfo(packageName, flags)
    }
}

/**
 * Uses integer division, so 1536 gives "1 KB". Negative sizes fall to the last branch.
 */
fun formatByteSize(size: Long): String {
    // The unit sizes are Long, so TB, 1024 to the fourth power, fits without Int overflow.
    val KB = 1024L
    val MB = KB * 1024
    val GB = MB * 1024
    val TB = GB * 1024

    // Each branch covers one power of 1024, so 3,221,225,472 falls in GB..<TB and gives "3 GB".
    return when {
        size in 0..<KB -> "$size B"
        size in KB..<MB -> "${size / KB} KB"
        size in MB..<GB -> "${size / MB} MB"
        size in GB..<TB -> "${size / GB} GB"
        size >= TB -> "${size / TB} TB"
        else -> "$size Bytes"
    }
}

// Function to check if the service is running
fun Context.isServiceRunning(serviceClass: Class<*>): Boolean {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    // Int.MAX_VALUE removes the result cap. Services are matched by class name only.
    for (service in activityManager.getRunningServices(Int.MAX_VALUE)) {
        if (serviceClass.name == service.service.className) {
            return true
        }
    }

    return false
}

fun Context.requestIgnoreBatteryOptimization() {
    // Ask to exclude the app from battery optimization
    try {
        // Below API 23 the call does nothing, as that prompt does not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent()
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

            // The prompt opens only when the app is not yet exempt. Failures to start it are
            // logged, not thrown.
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = Uri.parse("package:" + this.packageName)
                startActivity(intent)
            }
        }
    } catch (ex: Exception) { Logger.error(ex) }
}

fun Activity.startActivityAndFinish(cls: Class<*>) {
    this.startActivity(Intent(this, cls))
    // Finishing removes this activity, so Back does not return to it.
    finish()
}

fun Service.startForegroundNotification(notificationId: Int) {
    val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The builder and the channel must use the same id, or the notification has no channel on API
    // 26 and up.
    val notificationBuilder = NotificationCompat.Builder(this, "ChanelID")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // IMPORTANCE_MIN keeps the ongoing notification silent and low in the shade.
        val mChannel = NotificationChannel(
            "ChanelID", getString(R.string.Chanel_name), NotificationManager.IMPORTANCE_MIN
        )
        mChannel.description = getString(R.string.Change_description)
        // Creating a channel whose id already exists does not fail, so this runs on every call
        // without checking first.
        notificationManager.createNotificationChannel(mChannel)
    }
    // A service started with startForegroundService must call this promptly, or the system stops
    // it.
    startForeground(notificationId, notificationBuilder.build())
}

fun Context.startServiceIfNotRunning(serviceClass: Class<*>) {
    // A service that is already running is left alone and gets no new start intent.
    if (!isServiceRunning(serviceClass)) {
        val intent = Intent(this, serviceClass)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForegroundService(intent)
        } else {
            this.startService(intent)
        }
    }
}

fun Context.startServiceWithBootFlag(serviceClass: Class<*>, isBootReceiver: Boolean) {
    // When the service already runs, the isBoot extra is not delivered at all, so a boot-flagged
    // start is dropped rather than passed on.
    if (!isServiceRunning(serviceClass)) {
        val intent = Intent(this, serviceClass)
        // The service reads this "isBoot" extra to tell a boot start from other starts.
        intent.putExtra("isBoot", isBootReceiver)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForegroundService(intent)
        } else {
            this.startService(intent)
        }
    }
}
