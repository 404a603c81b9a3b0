/*
 * Checks whether the stored account still works. The flow emits Loading and then one final result.
 * That result is Success(true) after fresh device settings are fetched and saved, and
 * Success(false) when no account is stored or the server rejects it. An empty or malformed reply
 * or a thrown exception gives Error instead. The stored Configs supply the account id, which is
 * sent with the device's MAC address.
 */
package app.viewmodel

import app.DeviceInfo
import app.PrefsStore
import base.BaseViewModel
import app.common.Resource
import app.repository.MainRepositories
import model.ApiResponse
import model.ConfigData
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class SplashViewModel(private val mainRepositories: MainRepositories) : BaseViewModel() {


    fun getDeviceSettings() :Flow<Resource<Boolean>>{
        return flow {
            emit(Resource.Loading())
            try {
                val configs = PrefsStore.getConfigs()
                if(configs == null){
                    // A missing account is reported as a normal false outcome, not as an Error,
                    // and no request is made.
                    emit(Resource.Success(false))
                    return@flow
                }
                val msg = mainRepositories.getDeviceSettings(configs.getAccountId(), DeviceInfo.macAddress)
                try {
                    val result = Gson().fromJson<ApiResponse<ConfigData>>(msg, object :
                        TypeToken<ApiResponse<ConfigData>>(){}.type)
                    // Gson returns null for an empty body, which is an error like a failed call.
                    if (result == null) emit(Resource.Error("GetDeviceSettings failed: empty response"))
                    // Runs only for a non-null result, so an empty reply emits just the Error
                    // above.
                    result?.let {
                        if(result.isSuccess()) {
                            configs.setDeviceSettings(result.getData()).save()
                            emit(Resource.Success(true))
                        }
                        else {
                            // The stored account is no longer valid
                            PrefsStore.remove("Configs")
                            emit(Resource.Success(false))
                        }
                    }
                }catch (e: JsonSyntaxException){
                    timber.log.Timber.e(e)
                    log((e.message + "\n" + msg) ?: "JsonSyntaxException", "text/plain; charset=utf-8", showDetails = true)
                    emit(Resource.Error("JsonSyntaxException: Click show details"))
                }
            }catch (e: Exception){
                // Repository or storage failures end here; a malformed body was already handled by
                // the inner catch.
                log(e.toString())
                emit(Resource.Error("GetDeviceSettings failed " + e.message))
            }
        }
    }
}
