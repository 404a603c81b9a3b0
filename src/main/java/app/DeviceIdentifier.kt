/*
 * Supplies the folder for the identifier file and makes new identifiers; neither member keeps
 * state between calls.
 */
package app

import android.os.Environment
import java.io.File
import kotlin.random.Random

/**
 * Where the device's identifier file lives (shared storage, so it outlives a reinstall) and how a new one is made.
 */
object DeviceIdentifier {
    /**
     * mkdirs runs on every read so the folder exists before use; its result is not checked.
     */
    val directory: File
        get() = File(Environment.getExternalStorageDirectory(), "TvDeviceTurnOff").apply { mkdirs() }

    /** A random locally administered MAC address, e.g. "02:5A:1F:C3:07:9E". */
    fun generate(): String = (listOf(2) + List(5) { Random.nextInt(256) }).joinToString(":") { "%02X".format(it) }
}
