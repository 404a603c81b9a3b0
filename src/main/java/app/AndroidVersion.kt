/*
 * Builds a label such as "Android 13 (API 33)" from the running system each time it is read.
 */
package app

import android.os.Build

object AndroidVersion {
    val version: String
        get() = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
}
