/*
 * A five-minute, self-closing status screen for the signed-in device: it shows the MAC address,
 * the connection state, the update interval and the power-on and power-off times. onCreate starts
 * the auto-close countdown and a connection test, then subscribes to the view model's LiveData and
 * wires four buttons. Each button first calls avoidDoubleTap and then refreshSignedIn, and does
 * nothing further when that returns false. While the screen is resumed, a broadcast receiver
 * reloads configs or leaves for sign-in. Observers update the schedule text, reapply the power
 * schedule once connected, and return to sign-in whenever the signed-in state turns false.
 */
package com.nornelia.tvdeviceturnoff.ui

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import com.nornelia.tvdeviceturnoff.R
import app.common.Status
import app.binding.ActivityMainBinding
import kotlinx.coroutines.launch
import app.DeviceInfo
import app.DialogManager.CustomDialogButton
import app.PrefsStore
import app.avoidDoubleTap
import app.formatDateTime
import app.startActivityAndFinish
import app.viewmodel.MainActivityViewModel
import app.viewmodel.ViewModelFactory
import model.Configs

class MainActivity : BaseActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Holds the one auto-close timer: startCountdown cancels any earlier one before replacing it,
     * onTimerClick calls its onFinish directly, and onDestroy cancels it.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Receives only while registered, which is from onResume until onPause, so broadcasts sent
     * while the screen is paused are not handled here.
     */
    private val configReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "ACTION_NEW_CONFIGS" -> viewModel.reloadConfigs()
                "ACTION_SIGN_OUT_FROM_SERVICE" -> {
                    // The loading dialog is dismissed before leaving so it is not left over a
                    // finishing activity.
                    dialogManager.dismissTimedDialog()
                    startActivity(Intent(this@MainActivity, SignInActivity::class.java))
                    finish()
                }
            }
        }
    }

    private val viewModel: MainActivityViewModel by viewModels {
        ViewModelFactory()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.macAddressText.text = DeviceInfo.macAddress

        // The countdown starts before the connection test, so the screen closes after five minutes
        // whatever that test reports.
        startCountdown()
        testFirebaseConnect()
        observeViewModel()
        setClickListeners()
    }

    private fun setClickListeners() {
        binding.signOutButton.setOnClickListener { doubleTapView ->
            showSignOutDialog(doubleTapView)
        }

        binding.checkConnectButton.setOnClickListener { doubleTapView ->
            onTestConnectClick(doubleTapView)
        }

        binding.reloadDataButton.setOnClickListener { doubleTapView ->
            onLoadConfigsClick(doubleTapView)
        }

        binding.hiddenNowButton.setOnClickListener { doubleTapView ->
            onTimerClick(doubleTapView)
        }
    }

    private fun showSignOutDialog(doubleTapView: View) {
        doubleTapView.avoidDoubleTap()

        // The confirmation dialog is shown only when refreshSignedIn returns true.
        val signedIn = viewModel.refreshSignedIn()
        if (!signedIn) {
            return
        }

        val positive = CustomDialogButton(
            getString(R.string.Yes), null,
            { dialog ->
                signOut(dialog)
            }
        )
        val negative = CustomDialogButton(
            getString(R.string.No), null,
            { dialog ->
                dialog.dismiss()
            }
        )
        dialogManager.showAdDialog(
            this@MainActivity,
            getString(R.string.Notification),
            getString(R.string.sign_out_message),
            false,
            positive,
            negative,
            "text/html; charset=utf-8"
        )
    }

    /**
     * Collects the sign-out flow in lifecycleScope, so collection stops when the activity is
     * destroyed. LOADING shows the loading dialog. SUCCESS closes both dialogs and replaces this
     * screen with sign-in. ERROR closes both dialogs, shows result.message as a toast and stays on
     * this screen.
     */
    private fun signOut(dialog: Dialog) {
        lifecycleScope.launch {
            viewModel.signOut().collect { result ->
                when(result.status) {
                    Status.LOADING -> {
                        dialogManager.showTimedDialog(this@MainActivity)
                    }
                    Status.SUCCESS -> {
                        dialogManager.dismissTimedDialog()
                        dialog.dismiss()
                        startActivityAndFinish(SignInActivity::class.java)
                    }
                    Status.ERROR -> {
                        dialogManager.dismissTimedDialog()
                        dialog.dismiss()
                        Toast.makeText(
                            this@MainActivity,
                            result.message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    private fun onTestConnectClick(doubleTapView: View) {
        doubleTapView.avoidDoubleTap()

        val signedIn = viewModel.refreshSignedIn()
        if (!signedIn) return

        testFirebaseConnect()
    }

    /**
     * Only sends a request by broadcast; the loading dialog shown here is closed by the timerState
     * observer once a non-null state arrives, or by sign-out.
     */
    private fun onLoadConfigsClick(doubleTapView: View) {
        doubleTapView.avoidDoubleTap()

        val signedIn = viewModel.refreshSignedIn()
        if (!signedIn) return

        // Hiệu ứng đang tải
        dialogManager.showTimedDialog(this@MainActivity)

        // Gửi broadcast
        sendBroadcast(Intent("ACTION_LOAD_CONFIGS_MANUAL"))
    }

    private fun onTimerClick(doubleTapView: View) {
        doubleTapView.avoidDoubleTap()

        val signedIn = viewModel.refreshSignedIn()
        if (!signedIn) return

        // Calling onFinish directly closes the screen at once instead of waiting for the
        // countdown. The timer itself is not cancelled here; onDestroy cancels it.
        countDownTimer?.onFinish()
    }

    private fun observeViewModel() {
        // A null state is skipped without closing the loading dialog. For a state with minutes 15,
        // the text becomes "15" followed by the minutes string. When powerTime returns null, the
        // previous text is kept.
        viewModel.timerState.observe(this) { state ->
            if (state == null) return@observe
            dialogManager.dismissTimedDialog()
            binding.updateTimeText.text = String.format("%d %s", state.minutes, getString(R.string.minutes))
            state.powerTime(true)?.let {
                binding.powerOnTimeText.text = it.formatDateTime()
            }
            state.powerTime(false)?.let {
                binding.powerOffTimeText.text = it.formatDateTime()
            }
        }

        // Only a true value reapplies the schedule, using the hours and minutes saved in the view
        // model; false changes nothing.
        viewModel.connected.observe(this) { connected ->
            if (connected) {
                applyPowerSchedule(viewModel.savedHours, viewModel.savedMinutes)
            }
        }

        // Any false value dismisses the loading dialog and replaces this screen with sign-in.
        viewModel.signedInLive.observe(this) { isSignedIn ->
            if (!isSignedIn) {
                dialogManager.dismissTimedDialog()
                startActivity(Intent(this@MainActivity, SignInActivity::class.java))
                finish()
            }
        }
    }

    /** Reapplies the stored schedule: the next power-on, and the power-off at hours:minutes. */
    private fun applyPowerSchedule(hours: Int?, minutes: Int?) {
        // Nothing is scheduled when there are no stored configs, when they have no power-on time,
        // or when either saved value is null.
        val powerOn = PrefsStore.getConfigs()?.getTime(true) ?: return
        if (hours == null || minutes == null) return
        DeviceInfo.schedulePowerWindow(powerOn, Configs.nextTime(hours, minutes))
    }

    /**
     * Each call launches a new collection, which happens from onCreate and from the check button.
     * The status label follows every emission: LOADING shows waiting, ERROR shows disconnected and
     * SUCCESS shows connected, each with its own background.
     */
    private fun testFirebaseConnect() {
        lifecycleScope.launch {
            viewModel.testConnectToFirebase().collect { result ->
                when (result.status) {
                    Status.LOADING -> {
                        binding.statusText.text = getString(R.string.Waiting_connect)
                        binding.statusText.setBackgroundResource(R.drawable.status_waiting_connect_background)
                    }
                    Status.ERROR -> {
                        binding.statusText.text = getString(R.string.Disconnected)
                        binding.statusText.setBackgroundResource(R.drawable.status_disconnected_background)
                    }
                    Status.SUCCESS -> {
                        binding.statusText.text = getString(R.string.Connected)
                        binding.statusText.setBackgroundResource(R.drawable.status_connected_background)
                    }
                }
            }
        }
    }

    private fun startCountdown() {
        countDownTimer?.cancel()
        // 300000 ms is five minutes, with a tick every 1000 ms.
        countDownTimer = object : CountDownTimer(300000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division rounds down, so 299400 ms left shows as "299s".
                val seconds = (millisUntilFinished / 1000).toInt()
                binding.timeAutoCloseText.text = "${seconds}s"
            }

            override fun onFinish() {
                // Only this activity is closed.
                finish()
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops later ticks or onFinish from running against a destroyed activity.
        countDownTimer?.cancel()
    }

    override fun onPause() {
        super.onPause()
        // This call pairs with the registration in onResume, so the receiver is registered once
        // for each resume.
        unregisterReceiver(configReceiver)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter().apply {
            addAction("ACTION_NEW_CONFIGS")
            addAction("ACTION_SIGN_OUT_FROM_SERVICE")
        }
        // Only this app's own broadcasts are delivered: not exported on API 33+, below it only
        // senders holding the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(configReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(configReceiver, filter, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }
    }
}
