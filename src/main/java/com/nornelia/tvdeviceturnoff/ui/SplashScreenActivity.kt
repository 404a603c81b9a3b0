/*
 * Splash screen that first makes sure storage access is in place and then, about one second later,
 * asks SplashViewModel for the device settings to decide where to go. On Android R and above
 * access is checked on every resume: while all-files access is missing, the system settings screen
 * is opened and the flow stops there until the user comes back. Below R, read and write storage
 * permissions are requested through the result launcher instead. A true settings value starts
 * DeviceTurnOffService if needed and opens MainActivity; false or an error leads to
 * SignInActivity.
 */
package com.nornelia.tvdeviceturnoff.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.sendSignOutBroadcast
import app.startActivityAndFinish
import app.startServiceIfNotRunning
import app.viewmodel.SplashViewModel
import app.viewmodel.ViewModelFactory
import com.nornelia.tvdeviceturnoff.R
import com.nornelia.tvdeviceturnoff.services.DeviceTurnOffService
import kotlinx.coroutines.launch
import app.common.Status

class SplashScreenActivity : AppCompatActivity() {

    private val viewModel: SplashViewModel by viewModels { ViewModelFactory() }
    /**
     * Set once the pre-R permission callback has posted navigation, so later grant results do not
     * post it a second time.
     */
    private var navigationScheduled = false
    /**
     * The first storage warning is silent; from the second call on a toast is shown.
     */
    private var accessWarningShown = false

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val allGranted = results.values.all { it }
        if (allGranted && !navigationScheduled) {
            navigationScheduled = true
            Handler(Looper.getMainLooper()).postDelayed(this::getDeviceSettings, 1000)
        } else if (!allGranted && !navigationScheduled) {
            Toast.makeText(this, getString(R.string.grant_permission_message), Toast.LENGTH_SHORT).show()
        }
    }

    private fun getDeviceSettings() {
        lifecycleScope.launch {
            viewModel.getDeviceSettings().collect {
                when (it.status) {
                    Status.SUCCESS -> {
                        // A null data value leaves the screen as it is and waits for the next
                        // emission.
                        it.data?.let { state ->
                            if (state) {
                                startServiceIfNotRunning(DeviceTurnOffService::class.java)
                                startActivityAndFinish(MainActivity::class.java)
                            } else {
                                startActivityAndFinish(SignInActivity::class.java)
                                // A false state is handled as signed out, so the broadcast is sent
                                // along with the move to sign-in.
                                sendSignOutBroadcast()
                            }
                        }
                    }
                    // An error goes to sign-in without the broadcast; any other status is ignored
                    // and collection continues.
                    Status.ERROR -> {
                        startActivityAndFinish(SignInActivity::class.java)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    private fun warnStorageAccess() {
        if (accessWarningShown) {
            Toast.makeText(this, getString(R.string.permission_access_file_msg), Toast.LENGTH_SHORT).show()
        } else {
            accessWarningShown = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
    }

    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                    warnStorageAccess()
                    // Returning skips the delayed call below; it is reached on a later resume,
                    // once access has been granted.
                    return
                } catch (ignored: Exception) {
                    // Fallback when the per-package screen cannot be opened: the general all-files
                    // access list.
                    try {
                        startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                        warnStorageAccess()
                        return
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // Reached when access is already granted or when neither settings screen could be
            // started.
            Handler(Looper.getMainLooper()).postDelayed(this::getDeviceSettings, 1000)
        } else {
            permissionLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }
}
