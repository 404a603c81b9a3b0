/*
 * Signs the device in as a cold flow. It emits Loading, then takes credentials from the form or,
 * when either field is empty, from the stored Configs. It calls the repository and parses the JSON
 * reply with Gson into ApiResponse<ConfigData>, then ends with one Success or Error resource. A
 * successful reply counts only if its time zone equals Session.timeZoneId. Only then are the
 * settings and remember flag saved through PrefsStore; otherwise an error is shown and the
 * repository is asked to update the device. formState is read once from storage when the view
 * model is built.
 */
package app.viewmodel

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import app.Session
import app.DeviceInfo
import app.PrefsStore
import base.BaseViewModel
import app.common.Resource
import model.Configs
import app.repository.AccountRepositories
import model.ApiResponse
import model.ConfigData
import com.nornelia.tvdeviceturnoff.R
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class SignInViewModel(private val accountRepositories: AccountRepositories) : BaseViewModel() {
    /** The stored account's remember flag and credentials, which fill the form. */
    class FormState(val remember: Boolean, val username: String?, val password: String?)

    /**
     * Null when no Configs are stored, so the form then starts empty; later changes to storage do
     * not refresh it.
     */
    val formState = MutableLiveData(PrefsStore.getConfigs()?.let { FormState(it.rememberMe, it.userName, it.password) })

    /** The credentials of the last attempt, tried again when the error text is clicked. */
    var username: String? = null
    var password: String? = null

    /**
     * Nothing runs until the returned flow is collected, and each collection repeats the whole
     * sign-in; a null rememberMe leaves the flag on configs untouched.
     */
    fun signIn(userName: String, password: String, rememberMe: Boolean?): Flow<Resource<Configs>> {
        return flow {
            emit(Resource.Loading())
            try {
                var configs: Configs?
                // Without credentials, fall back to the stored account
                if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)){
                    configs = PrefsStore.getConfigs()
                    if(configs == null){
                        emit(Resource.Error(Session.getString(R.string.No_parameters)))
                        log(Session.getString(R.string.No_parameters))
                        return@flow
                    }
                } else configs = Configs(userName, password)
                // Recorded before the network call, so a retry still has them if that call throws.
                this@SignInViewModel.username = configs.getUserName()
                this@SignInViewModel.password = configs.getPassword()
                val msg = accountRepositories.signIn(DeviceInfo.macAddress, DeviceInfo.deviceName, configs.getUserName(), configs.getPassword())
                try {
                    // Gson returns null for an empty body, which is an error like a failed call.
                    val result = Gson().fromJson<ApiResponse<ConfigData>>(msg, object : TypeToken<ApiResponse<ConfigData>>(){}.type)
                    if(result != null){
                        if(!result.isSuccess()) {
                            log(result.getError())
                            emit(Resource.Error(result.getError()))
                        } else {
                            // Example: a reply zone of "UTC" on a device whose Session.timeZoneId
                            // is "Asia/Tokyo" goes to the else branch, and nothing is saved.
                            if(result.getData().getTimeZone() == Session.timeZoneId){
                                if(rememberMe != null) configs.setRememberMe(rememberMe)
                                configs.setDeviceSettings(result.getData()).save()
                                emit(Resource.Success(configs))
                            } else{
                                // Emitted before updateDevice runs, so the collector sees it
                                // first; if updateDevice then throws, the outer catch emits a
                                // second Error.
                                emit(Resource.Error(Session.getString(R.string.error_time_zone)))
                                log(result.getData().getTimeZone(), errorCode = true)
                                val deviceId = result.getData().getDeviceId()
                                accountRepositories.updateDevice(deviceId, DeviceInfo.macAddress, DeviceInfo.deviceName, configs.getUserName(), configs.getPassword())
                            }
                        }
                    } else emit(Resource.Error("Sign in failed: empty response"))
                }catch (e: JsonSyntaxException){
                    timber.log.Timber.e(e)
                    // The parser message and the raw reply are logged together so the malformed
                    // body can be inspected, which the emitted text points to.
                    log((e.message + "\n" + msg) ?: "JsonSyntaxException", "text/plain; charset=utf-8", showDetails = true)
                    emit(Resource.Error("JsonSyntaxException: Click show details"))
                }
            }catch (e: Exception){
                // Reached by failures in the repository calls or in reading and saving the stored
                // account; parse errors are handled by the inner catch first.
                log(e.toString())
                emit(Resource.Error("Sign in failed " + e.message))
            }
        }
    }
}
