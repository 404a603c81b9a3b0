/*
 * Forwards each call to Timber at debug, info, warn or error priority; the Throwable overload logs
 * the exception without a message.
 */
package logging

import timber.log.Timber

/** The app's log, written through Timber's planted trees. */
object Logger {
    fun log(message: String?) = Timber.d(message)
    fun info(message: String?) = Timber.i(message)
    fun warn(message: String?) = Timber.w(message)
    fun error(message: String?) = Timber.e(message)
    fun error(throwable: Throwable) = Timber.e(throwable)
}
