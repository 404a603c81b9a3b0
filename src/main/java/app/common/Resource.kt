/*
 * Status names the three states, and each Resource subclass fixes one of them: Loading carries
 * nothing, Success only data, and Error only a message, which may be null.
 */
package app.common

enum class Status { LOADING, SUCCESS, ERROR }

/**
 * One step of a flow: loading, a result, or an error message.
 */
sealed class Resource<T>(val status: Status, val data: T? = null, val message: String? = null) {
    class Loading<T> : Resource<T>(Status.LOADING)
    class Success<T>(data: T) : Resource<T>(Status.SUCCESS, data)
    class Error<T>(message: String?) : Resource<T>(Status.ERROR, message = message)
}
