/*
 * Logging helpers for view models that send text to Logger; log can also raise errorState for the
 * screen to observe.
 */
package base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import logging.Logger

open class BaseViewModel : ViewModel() {
    /** Turns true when a result is logged with an error code, for the screen to show its dialog. */
    val errorState = MutableLiveData<Boolean>()

    fun postMessage(message: String?, mimeType: String = "text/html; charset=utf-8", exception: Boolean = false) {
        if (exception) Logger.error("$mimeType: $message") else Logger.info("$mimeType: $message")
    }

    fun log(message: String?, mimeType: String = "text/plain; charset=utf-8", showDetails: Boolean = false, errorCode: Boolean = false) {
        Logger.log(if (showDetails) "$mimeType: $message" else message)
        // setValue must run on the main thread, so a log call with errorCode true belongs there.
        // This class only ever sets errorState to true.
        if (errorCode) errorState.value = true
    }
}
