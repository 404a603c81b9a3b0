package com.nornelia.tvdeviceturnoff.services

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.widget.Toast

import app.ConfigHelper
import app.DeviceInfo
import app.PrefsStore
import app.Session
import app.startForegroundNotification

import com.nornelia.tvdeviceturnoff.R

import com.google.firebase.firestore.ListenerRegistration
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import logging.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import java.util.Date

import repository.DeviceRepository

import model.ApiResponse
import model.ConfigData

import model.Configs

class DeviceTurnOffService : Service() {
    private val job = Job()
    /**
     * Coroutines resume on the main thread, so Toast and Handler calls inside them need no thread
     * switch.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * The device id is read once, when the service is constructed.
     */
    private val deviceId = DeviceInfo.macAddress

    private val configHelper = ConfigHelper()
    private val repository = DeviceRepository()
    private var config: Configs? = null
    private var settingsListener: ListenerRegistration? = null

    private val statusHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // Sign-in is re-checked on every tick, so an expired session stops the loop.
            if (!Session.isSignedIn()) {
                Logger.info("updateStatusOnlineHandler sign out")
                signOut()
                return
            }

            val cfg = config ?: return

            // Khởi động lại sau mỗi inter (phút)
            val inter = cfg.intervalMinutes
            updateStatusOnline()
            // Self-rescheduling loop. Example: intervalMinutes = 5 gives 300,000 ms between online
            // reports. The chain stops for good when sign-in is lost or config is null, until
            // scheduleShutdown starts it again.
            sendEmptyMessageDelayed(0, inter * 60_000L)
        }
    }

    private val toastHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            Logger.info("Tắt máy sau 30 giây")
            // Hiển thị thông báo nhắc trước tắt máy
            Toast.makeText(
                this@DeviceTurnOffService,
                "Tắt máy sau 30 giây",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private val powerOffHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            if (!Session.isSignedIn()) {
                Logger.info("powerOffTimeHandler sign out")
                signOut()
                return
            }

            scope.launch {
                try {
                    // Tắt máy thiết bị
                    val cfg = config ?: return@launch
                    val data = repository.powerOff(cfg.token, deviceId)
                    val type = object : TypeToken<ApiResponse<Any>>() {}.type
                    // A null parse result returns quietly. Only an explicit success = false leads
                    // to sign-out.
                    val resp = Gson().fromJson<ApiResponse<Any>>(data, type) ?: return@launch
                    if (resp.success) {
                        // Đặt lịch tự bật sau giờ tắt
                        val turnOnTime = cfg.getTime(true)
                        // This path uses schedulePowerOffLegacy, while powerOffNow uses
                        // schedulePowerOff.
                        DeviceInfo.schedulePowerOffLegacy(turnOnTime)
                    } else {
                        Logger.info("sendDeviceTurnOff sign out")
                        signOut()
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.error(e)
                    e.message
                } catch (e: Exception) {
                    Logger.error(e)
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Đăng ký receiver nội bộ
        registerActionReceiver()
    }

    override fun onDestroy() {
        // Hủy đăng ký receiver
        unregisterReceiver(actionReceiver)

        // Cancelling the job cancels every coroutine launched from scope. Removing the handler
        // messages below keeps a queued power-off from firing after destroy.
        job.cancel()
        settingsListener?.remove()

        statusHandler.removeCallbacksAndMessages(null)
        powerOffHandler.removeCallbacksAndMessages(null)
        toastHandler.removeCallbacksAndMessages(null)

        config = null

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Khởi chạy foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Foreground start on O+ uses notification id 100.
            startForegroundNotification(100)
        }
        // Đọc cấu hình lịch khởi động/tắt hiện tại
        config = PrefsStore.getConfigs()
        val isBoot = intent?.extras?.getBoolean("isBoot") == true
        // After boot, fresh settings are fetched, and scheduleShutdown runs only if that fetch
        // succeeds. Otherwise the stored config is scheduled directly. Fetching needs a stored
        // config for its token.
        if (isBoot) fetchConfigsFromServer() else scheduleShutdown()

        // Lắng nghe snapshot từ Firestore
        settingsListener?.remove()
        settingsListener = configHelper.listen(
            { error ->
                Toast.makeText(this@DeviceTurnOffService, "$error", Toast.LENGTH_SHORT).show()
            },
            { action ->
                // Xử lý lệnh tùy theo action
                dispatchAction(action)
            })

        Toast.makeText(this, getString(R.string.app_name) + " start", Toast.LENGTH_LONG).show()

        // After a kill, the system may restart the service with a null intent. isBoot is then
        // false, so the schedule is rebuilt from stored prefs.
        return START_STICKY
    }

    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.action?.let { action ->
                when (action) {
                    "ACTION_LOAD_CONFIGS_MANUAL" -> {
                        fetchConfigsFromServer()
                    }

                    "ACTION_SIGN_OUT_FROM_ACTIVITY" -> {
                        // Đăng xuất từ UI
                        signOut()
                    }
                }
            }
        }
    }

    // Đăng ký BroadcastReceiver
    private fun registerActionReceiver() {
        val filter = IntentFilter().apply {
            addAction("ACTION_LOAD_CONFIGS_MANUAL")
            addAction("ACTION_SIGN_OUT_FROM_ACTIVITY")
        }

        // On API 33+ the receiver is registered as not exported, so only broadcasts from this
        // app's own package are delivered; below it, only from senders holding the app's
        // signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(
                actionReceiver, filter, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null
            )
        }
    }

    // Đăng xuất khỏi app, thông báo ra UI và dọn dẹp
    private fun signOut() {
        Logger.info("Sign out from service")

        // The UI learns of the sign-out through this broadcast. ACTION_SIGN_OUT_FROM_ACTIVITY is
        // the inbound counterpart.
        sendBroadcast(Intent("ACTION_SIGN_OUT_FROM_SERVICE"))
        Handler(Looper.getMainLooper()).post {
            // Hiển thị thông báo cho người dùng
            Toast.makeText(
                this@DeviceTurnOffService, R.string.You_are_signed_out, Toast.LENGTH_SHORT
            ).show()
        }

        // Dọn sạch handler + scheduler
        statusHandler.removeCallbacksAndMessages(null)
        powerOffHandler.removeCallbacksAndMessages(null)
        toastHandler.removeCallbacksAndMessages(null)

        // Clearing config ends the status loop at its next tick and makes pending coroutines
        // return early.
        config = null

        DeviceInfo.cancelPowerSchedule()
        // Removing stored configs means a sticky restart finds no schedule to resume.
        PrefsStore.remove("Configs")
    }

    // Xử lý lệnh gửi từ server (qua Firestore)
    private fun dispatchAction(command: String) {
        when (command) {
            "TurnOff" -> {
                // Yêu cầu tắt máy ngay
                powerOffNow()
            }

            "CheckOnline" -> {
                // Yêu cầu cập nhật trạng thái online
                updateStatusOnline()
            }

            "UpdateSetting" -> {
                // Yêu cầu cập nhật lại lịch
                fetchConfigsFromServer()
            }
        }
    }

    // Truy vấn cấu hình mới từ server
    private fun fetchConfigsFromServer() {
        if (!Session.isSignedIn()) {
            Logger.info("getNewConfigsFromServer sign out")
            signOut()
            return
        }
        scope.launch {
            try {
                // Without a stored config there is no token, so nothing is fetched.
                val cfg = config ?: return@launch
                val data = repository.fetchSettings(cfg.token, deviceId)
                try {
                    val type = object : TypeToken<ApiResponse<ConfigData>>() {}.type
                    val resp = Gson().fromJson<ApiResponse<ConfigData>>(data, type) ?: return@launch
                    // Any unsuccessful response is treated as a lost session.
                    if (resp.success) {
                        // So sánh timezone thiết bị để tránh lệch thời gian
                        if (resp.data.timeZone == Session.timeZoneId) {
                            // Ghi cấu hình mới
                            cfg.setDeviceSettings(resp.data).save()
                            // Cập nhật lại scheduler hệ thống
                            scheduleShutdown()
                            // Thông báo cho UI rằng config đã đổi
                            sendBroadcast(Intent("ACTION_NEW_CONFIGS"))
                        } else {
                            // Timezone mismatch → hiển thị cảnh báo
                            val timeZone = resp.data.timeZone.replace("UTC", "")
                            val format = Session.getString(R.string.message_setup_time_zone)
                            val data = "GMT$timeZone"
                            Toast.makeText(
                                this@DeviceTurnOffService,
                                String.format(
                                    format,
                                    Session.displayName,
                                    data,
                                    data,
                                ),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    } else {
                        Logger.info("getDeviceSetting sign out")
                        signOut()
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.error(e)
                    e.message
                }
            } catch (e: Exception) {
                Logger.error(e)
            }
        }
    }

    // Thiết lập lại các Handler theo giờ tắt máy mới
    private fun scheduleShutdown() {
        val cfg = config ?: return

        // Huỷ task cũ, gửi online ngay
        statusHandler.removeCallbacksAndMessages(null)
        // Clearing first keeps exactly one status chain alive. The first tick runs now, and each
        // tick then re-posts itself.
        statusHandler.sendEmptyMessageDelayed(0, 0L)

        // Dọn các handler cũ
        powerOffHandler.removeCallbacksAndMessages(null)
        toastHandler.removeCallbacksAndMessages(null)

        // Thời điểm bật và tắt máy kế tiếp
        val powerOnTime = cfg.getTime(true)
        val shutDownTime = cfg.getTime(false)
        // With no next on or off time, the system schedule is cancelled. The handlers were already
        // cleared above, so nothing stays pending.
        if (powerOnTime == null || shutDownTime == null) {
            DeviceInfo.cancelPowerSchedule()
        } else {
            DeviceInfo.schedulePowerWindow(powerOnTime, shutDownTime)

            // Tính thời gian còn lại
            val shutDownMillis = shutDownTime.timeInMillis - Date().time

            // Gọi tắt máy trước khi shutdown
            powerOffHandler.sendEmptyMessageDelayed(0, shutDownMillis - 10_000L)
            // Hiện cảnh báo trước 30 giây
            toastHandler.sendEmptyMessageDelayed(0, maxOf(0L, shutDownMillis - 30_000L))

            Logger.info("shutdownTimeHandler() -> Shutdown alter: ${shutDownMillis / 1000}s")
        }
    }

    // Tắt máy ngay bằng lệnh từ server
    private fun powerOffNow() {
        scope.launch {
            try {
                val cfg = config ?: return@launch
                val data = repository.powerOff(cfg.token, deviceId)
                try {
                    val type = object : TypeToken<ApiResponse<Any>>() {}.type
                    val resp = Gson().fromJson<ApiResponse<Any>>(data, type) ?: return@launch
                    if (resp.success) {
                        // The turn-on schedule is set 3 seconds after the server confirms
                        // power-off. This uses config captured at launch, even if signOut has run
                        // since.
                        runDelayed {
                            // Đặt lịch tự bật theo giờ cấu hình
                            val turnOnTime = cfg.getTime(true)
                            DeviceInfo.schedulePowerOff(turnOnTime)
                        }
                    } else {
                        Logger.info("powerOffDeviceDynamicNow sign out")
                        signOut()
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.error(e)
                    e.message
                }
            } catch (e: Exception) {
                Logger.error(e)
            }
        }
    }

    // Trì hoãn thực thi một thao tác bằng Handler
    private fun runDelayed(action: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed({
            action()
        }, 3_000L)
    }

    // Ghi nhận trạng thái "online" lên server
    private fun updateStatusOnline() {
        val cfg = config ?: return

        scope.launch {
            try {
                val data = repository.checkOnline(cfg.token, deviceId)
                try {
                    val type = object : TypeToken<ApiResponse<Any>>() {}.type
                    val resp = Gson().fromJson<ApiResponse<Any>>(data, type) ?: return@launch
                    if (resp.success)
                        Unit
                    else {
                        Logger.info("updateStatusDeviceOnline sign out")
                        signOut()
                    }
                } catch (e: JsonSyntaxException) {
                    Logger.error(e)
                    e.message
                }
            } catch (e: Exception) {
                Logger.error(e)
            }
        }
    }
}
