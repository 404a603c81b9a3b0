/*
 * Gathers device facts for the rest of the app (storage, memory, name, TV mode and a persisted
 * device identifier) and forwards power scheduling calls to one shared Scheduler. Being a Kotlin
 * object, its init block runs once, on first access, and builds the scheduler from the application
 * instance. The identifier is looked up in PrefsStore first, then in a file under
 * DeviceIdentifier.directory, and is generated only when both give nothing; each new value is
 * saved so later reads return the same one. The scheduling methods are thin pass-throughs that do
 * nothing while the scheduler is null.
 */
package app

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.text.TextUtils
import com.nornelia.tvdeviceturnoff.DeviceTurnOffApplication
import logging.Logger
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import schedule.Scheduler
import schedule.SchedulerFacade

object DeviceInfo {
    private var alarmScheduler: Scheduler?

    init {
        Logger.log("Init()")
        // Runs on the first access to DeviceInfo, so the application instance is read at that
        // moment.
        alarmScheduler = SchedulerFacade(DeviceTurnOffApplication.getInstance(), 5, 1)
    }

    /**
     * Returns false when the write throws, but the finally block stores id in prefs either way, so
     * the value is kept even if the file was not written.
     */
    private fun writeMacAddress(mac: File, id: String?): Boolean {
        try {
            FileWriter(mac).use { writer ->
                writer.append(id)
                writer.flush()
            }
        } catch (e: Exception) {
            Logger.error(e)
            return false
        } finally {
            PrefsStore.putString("MAC_Address", id)
        }
        return true
    }

    fun cancelPowerSchedule() {
        alarmScheduler?.cancel()
    }

    val freeDataBytes: Long
        get() {
            val stat = StatFs(Environment.getDataDirectory().path)
            // Block size times free blocks, in Long: 4096-byte blocks with 250000 free give
            // 1,024,000,000 bytes.
            val bytesAvailable: Long = stat.blockSizeLong * stat.availableBlocksLong
            return bytesAvailable
        }
    val deviceName: String
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // Case-sensitive check: manufacturer "Acme" with model "Acme X1" gives "Acme X1", and
            // with model "X1" also gives "Acme X1".
            return if (model.contains(manufacturer)) {
                model
            } else manufacturer + " " + model
        }
    val macAddress: String
        get() {

            Logger.log("getMACAddress()")

            var id: String? = PrefsStore.getString("MAC_Address")

            // Prefs win over the file, so once an id is stored there the file is not read again.
            if (TextUtils.isEmpty(id)) {
                val mac = File(DeviceIdentifier.directory, "identifier")

                if (mac.exists()) {
                    // Read the file
                    val line = StringBuilder()
                    try {
                        BufferedReader(FileReader(mac)).use { buf ->
                            var c: String? = null
                            // Lines are joined with no separator, so an id split over several
                            // lines reads back as one string.
                            while ((buf.readLine().also { c = it }) != null) {
                                line.append(c)
                            }
                        }
                        val mac_address = line.toString()
                        if (TextUtils.isEmpty(mac_address)) {
                            id = DeviceIdentifier.generate()
                            writeMacAddress(mac, id)
                        } else {
                            id = mac_address
                        }
                    } catch (e: IOException) {
                        // An unreadable file is left as it is; a new id is kept in prefs.
                        Logger.warn(e.message)
                        id = DeviceIdentifier.generate()
                        PrefsStore.putString("MAC_Address", id)
                    }
                } else {
                    id = DeviceIdentifier.generate()
                    writeMacAddress(mac, id)
                }
            }
            // Stored values keep their original case; only the returned copy is uppercased, using
            // Locale.ROOT so no locale's case rules alter letters.
            return id!!.uppercase(Locale.ROOT)
        }

    fun getMemoryBytes(type: Int): Long {
        val mi: ActivityManager.MemoryInfo = ActivityManager.MemoryInfo()
        val activityManager: ActivityManager =
            DeviceTurnOffApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)
        // 0 selects available memory; any other value gives total memory.
        return if (type == 0) mi.availMem else mi.totalMem
    }

    val totalStorage: Long
        get() =
            Environment.getDataDirectory().totalSpace

    val isUnsupported: Boolean
        get() {
            return false
        }

    val isTelevision: Boolean
        get() {
            val uiModeManager: UiModeManager = DeviceTurnOffApplication.getInstance()
                .getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
        }


    fun schedulePowerOffLegacy(endTime: Calendar?) {
        // Acts only on API 25 and below; on newer releases the call does nothing.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            alarmScheduler?.runNow(endTime)
        }
    }

    fun schedulePowerWindow(powerOnTime: Calendar, powerOffTime: Calendar) {
        alarmScheduler?.schedule(powerOnTime, powerOffTime)
    }

    fun schedulePowerOff(time: Calendar?) {
        alarmScheduler?.runNow(time)
    }

    fun openDateSettings(context: Context) {
        val intent = Intent(Settings.ACTION_DATE_SETTINGS)
        context.startActivity(intent)
    }
}
