/*
 * Holds the main screen's schedule, sign-in and Firebase connection state as LiveData, and runs
 * sign-out and a connection test as flows. Schedule data comes from the configs stored in
 * PrefsStore, which reloadConfigs wraps in a TimerState at construction and whenever it is called
 * again. signOut unregisters the device through the repository and parses the raw JSON reply with
 * ConfigTypeToken. On success it clears the stored configs and stops the turn-off service. Both
 * flows emit Loading first and then one Success or Error, and their failures are also passed to
 * postMessage.
 */
package app.viewmodel

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.Calendar
import model.Configs
import base.BaseViewModel
import com.nornelia.tvdeviceturnoff.DeviceTurnOffApplication
import com.nornelia.tvdeviceturnoff.services.DeviceTurnOffService
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import logging.Logger
import app.DeviceInfo
import app.FirebaseConnection
import app.PrefsStore
import app.Session
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import app.common.Resource
import app.repository.AccountRepositories
import model.ApiResponse
import model.ConfigData

class MainActivityViewModel(private val accountRepositories: AccountRepositories) :
    BaseViewModel() {
    private val firebaseConnection = FirebaseConnection()

    /** The stored account's report interval and next power times, for the schedule labels. */
    class TimerState(private val configs: Configs) {
        val minutes get() = configs.intervalMinutes
        fun powerTime(powerOn: Boolean): Calendar? = configs.getTime(powerOn)
    }

    /**
     * Holds null whenever PrefsStore has no configs, so observers must handle a missing schedule.
     */
    val timerState = MutableLiveData<TimerState?>()
    val connected = MutableLiveData<Boolean>()
    /** Hour and minute of the stored power-off time, or null when there is none. */
    val savedHours: Int? get() = PrefsStore.getConfigs()?.getTime(false)?.get(Calendar.HOUR_OF_DAY)
    val savedMinutes: Int? get() = PrefsStore.getConfigs()?.getTime(false)?.get(Calendar.MINUTE)

    init {
        reloadConfigs()
    }

    fun reloadConfigs() {
        // Reads PrefsStore again on every call, so labels reflect configs saved or removed since
        // the last call.
        timerState.value = PrefsStore.getConfigs()?.let { TimerState(it) }
    }

    /**
     * Do not call this from the init block, because signedIn is declared below it and is still
     * uninitialized while init runs.
     */
    fun refreshSignedIn(): Boolean {
        val isSignedIn = Session.isSignedIn()
        signedIn.value = isSignedIn
        return isSignedIn;
    }

    private val signedIn = MutableLiveData<Boolean>()
    val signedInLive: LiveData<Boolean> get() = signedIn

    suspend fun signOut(): Flow<Resource<Boolean>> = flow {
        emit(Resource.Loading())
        try {
            // Nothing stored means the device is already signed out
            val cfg = PrefsStore.getConfigs() ?: run {
                emit(Resource.Success(true))
                return@flow
            }

            // The reply is a raw string; it is parsed below rather than trusted as a result.
            val res = accountRepositories.unregisterDevice(
                cfg.userId, DeviceInfo.macAddress, DeviceInfo.deviceName, cfg.token, cfg.serverUrl
            )

            val jsonParser = Gson()
            try {
                // The full generic type from ConfigTypeToken lets Gson build the payload as
                // ConfigData instead of a plain map.
                with(jsonParser.fromJson<ApiResponse<ConfigData>>(res, ConfigTypeToken().type)) {
                    // An empty body parses to null: the unregister failed.
                    if (this == null) {
                        emit(Resource.Error("Sign out failed"))
                        return@flow
                    }
                    if (isSuccess) {
                        // With the key removed, a later signOut takes the early Success path, and
                        // savedHours and savedMinutes return null.
                        PrefsStore.remove("Configs")
                        DeviceTurnOffApplication.getInstance().stopService(
                            Intent(
                                DeviceTurnOffApplication.getInstance(),
                                DeviceTurnOffService::class.java
                            )
                        )
                        emit(Resource.Success(true))
                    } else {
                        emit(Resource.Error(this.message))
                        postMessage(message)
                    }
                }
            } catch (ex: JsonSyntaxException) {
                Logger.error(ex)
                // The raw response is appended so the posted report shows exactly what failed to
                // parse.
                val mes = "${ex.message}\n$res"
                Logger.error(ex)
                emit(Resource.Error(ex.message ?: "JsonSyntaxException"))
                postMessage(mes, "text/plain; charset=utf-8", exception = true)
            }
        } catch (e: Exception) {
            Logger.error(e.toString())
            emit(Resource.Error("Sign out failed"))
            postMessage(e.message ?: "Sign out failed", "text/plain; charset=utf-8", exception = true)
        }
    }

    suspend fun testConnectToFirebase(): Flow<Resource<String>> = flow {
        emit(Resource.Loading())
        // null means the connection test passed, otherwise it is the error text
        val firebaseDB = firebaseConnection.testConnection()
        if (firebaseDB == null) {
            Logger.info("Success")
            // LiveData.value may only be set on the main thread, so this flow must be collected
            // there.
            connected.value = true
            emit(Resource.Success("Success"))
        } else {
            Logger.error(firebaseDB)
            connected.value = false
            emit(Resource.Error(firebaseDB))
            postMessage(firebaseDB, "text/plain; charset=utf-8")
        }
    }


}
