package app.viewmodel

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import base.BaseViewModel
import com.nornelia.tvdeviceturnoff.DeviceTurnOffApplication
import com.nornelia.tvdeviceturnoff.services.DeviceTurnOffService
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import logging.AppLog
import app.DeviceInfo
import app.FirebaseConnection
import app.PrefsStore
import app.SessionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import data.Resource
import repository.AccountRepositories
import model.ConfigDto
import model.ConfigResult

class MainActivityViewModel(private val accountRepositories: AccountRepositories) :
    BaseViewModel() {
    private val firebaseConnection = FirebaseConnection()
    fun refreshSignedIn(): Boolean {
        val isSignedIn = SessionState.isSignedIn()
        // Pushes the same value to signedInLive, so observers always match what the caller gets
        // back.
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

            val res = accountRepositories.unregisterDevice(
                cfg.userId, DeviceInfo.macAddress, DeviceInfo.deviceName, cfg.token, cfg.serverUrl
            )

            val jsonParser = Gson()
            try {
                // The full generic type from ConfigTypeToken lets Gson build the payload as
                // ConfigDto instead of a plain map.
                with(jsonParser.fromJson<ConfigResult<ConfigDto>>(res, ConfigTypeToken().type)) {
                    if (this == null) return@flow
                    if (isSuccess) {
                        // Stored configs are cleared only after the server reports success, so a
                        // rejected unregister leaves the device signed in.
                        PrefsStore.remove("Configs")
                        DeviceTurnOffApplication.appContext.stopService(
                            Intent(
                                DeviceTurnOffApplication.appContext,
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
                AppLog.exception(ex)
                // The raw response is attached so a body that could not be parsed can still be
                // inspected.
                val mes = "${ex.message}\n$res"
                AppLog.exception(ex)
                emit(Resource.Error(ex.message ?: "JsonSyntaxException"))
                postMessage(mes, "text/plain; charset=utf-8", exception = true)
            }
        } catch (e: Exception) {
            AppLog.error(e.toString())
            emit(Resource.Error("Sign out failed"))
            postMessage(e.message ?: "Sign out failed", "text/plain; charset=utf-8", exception = true)
        }
    }

    suspend fun testConnectToFirebase(): Flow<Resource<String>> = flow {
        emit(Resource.Loading())
        // null means the connection test passed, otherwise it is the error text
        val firebaseDB = firebaseConnection.testConnection()
        if (firebaseDB == null) {
            AppLog.info("Success")
            emit(Resource.Success("Success"))
        } else {
            AppLog.error(firebaseDB)
            emit(Resource.Error(firebaseDB))
            postMessage(firebaseDB, "text/plain; charset=utf-8")
        }
    }


}
