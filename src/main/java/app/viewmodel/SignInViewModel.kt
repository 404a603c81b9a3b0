package app.viewmodel

import android.text.TextUtils
import app.AppUtils
import app.DeviceInfo
import app.PrefsStore
import app.base.BaseViewModel
import app.common.Resource
import app.model.Configs
import app.repository.AccountRepositories
import app.response.BaseResponse
import app.response.DeviceSettings
import com.nornelia.tvdeviceturnoff.R
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class SignInViewModel(private val accountRepositories: AccountRepositories) : BaseViewModel() {

    fun signIn(userName: String, password: String, rememberMe: Boolean?): Flow<Resource<Configs>> {
        return flow {
            emit(Resource.Loading())
            try {
                var configs: Configs?
                // Without credentials, fall back to the stored account
                if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)){
                    configs = PrefsStore.getConfigs()
                    if(configs == null){
                        emit(Resource.Error(AppUtils.getString(R.string.No_parameters)))
                        log(AppUtils.getString(R.string.No_parameters))
                        return@flow
                    }
                } else configs = Configs(userName, password)
                val msg = accountRepositories.signIn(DeviceInfo.getMacAddress(), DeviceInfo.getDeviceName(), configs.getUserName(), configs.getPassword())
                try {
                    // Gson returns null for an empty body, and then nothing is emitted after
                    // Loading.
                    val result = Gson().fromJson<BaseResponse<DeviceSettings>>(msg, object : TypeToken<BaseResponse<DeviceSettings>>(){}.type)
                    if(result != null){
                        if(!result.isSuccess()) {
                            log(result.getError())
                            emit(Resource.Error(result.getError()))
                        } else {
                            // Settings are stored only when the server's time zone matches the
                            // device's. On a mismatch nothing is saved, and the error is emitted
                            // before the device update request is sent.
                            if(result.getData().getTimeZone() == AppUtils.getTimeZone()){
                                // A null rememberMe keeps the flag already held by configs.
                                if(rememberMe != null) configs.setRememberMe(rememberMe)
                                configs.setDeviceSettings(result.getData()).save()
                                emit(Resource.Success(configs))
                            } else{
                                emit(Resource.Error(AppUtils.getString(R.string.error_time_zone)))
                                log(result.getData().getTimeZone(), errorCode = true)
                                val deviceId = result.getData().getDeviceId()
                                accountRepositories.updateDevice(deviceId, DeviceInfo.getMacAddress(), DeviceInfo.getDeviceName(), configs.getUserName(), configs.getPassword())
                            }
                        }
                    }
                }catch (e: JsonSyntaxException){
                    d7.a_2.a.d(e)
                    log((e.message + "\n" + msg) ?: "JsonSyntaxException", "text/plain; charset=utf-8", showDetails = true)
                    emit(Resource.Error("JsonSyntaxException: Click show details"))
                }
            }catch (e: Exception){
                log(e.toString())
                emit(Resource.Error("Sign in failed " + e.message))
            }
        }
    }
}
