/*
 * Reads sign-in state and time-zone text afresh on every access, holding no fields of its own.
 */
package app

import com.nornelia.tvdeviceturnoff.DeviceTurnOffApplication
import java.util.TimeZone
import kotlin.math.abs

/**
 * The signed-in state (a stored account) and the device's time zone, as the server writes it.
 */
object Session {
    fun isSignedIn(): Boolean = PrefsStore.getConfigs() != null

    /** The device's current UTC offset, e.g. "UTC+07:00". */
    val timeZoneId: String
        get() {
            // getOffset at the current instant includes any daylight saving in effect now.
            val minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
            // The offset is in whole minutes and the sign is written apart from the digits, so
            // -210 minutes gives "UTC-03:30".
            return String.format("UTC%s%02d:%02d", if (minutes < 0) "-" else "+", abs(minutes) / 60, abs(minutes) % 60)
        }

    val displayName: String
        get() = TimeZone.getDefault().displayName

    fun getString(resId: Int): String = DeviceTurnOffApplication.getInstance().getString(resId)
}
