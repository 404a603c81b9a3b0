package com.nornelia.tvdeviceturnoff.ui

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import utils.AppInfo
import app.DeviceInfo
import app.DialogManager.CustomDialogButton
import app.avoidDoubleTap
import app.common.Status
import app.startActivityAndFinish
import app.startServiceIfNotRunning
import base.BaseActivity
import app.binding.ActivitySignInBinding
import app.viewmodel.SignInViewModel
import app.viewmodel.ViewModelFactory
import com.nornelia.tvdeviceturnoff.R
import com.nornelia.tvdeviceturnoff.services.DeviceTurnOffService
import kotlinx.coroutines.launch
import java.util.Calendar

class SignInActivity : BaseActivity() {

    private lateinit var binding: ActivitySignInBinding
    /**
     * Created lazily through ViewModelFactory on first access, which is in observeViewModel, after
     * the binding has been set.
     */
    private val viewModel: SignInViewModel by viewModels { ViewModelFactory() }

    private fun observeViewModel() {
        viewModel.formState.observe(this) { formState ->
            if (formState != null) {
                binding.rememberPasswordCheckBox.isChecked = formState.remember
                // The fields are filled only when remember is true; otherwise just the checkbox
                // follows the saved flag and any typed text stays.
                if (formState.remember) {
                    binding.usernameEdit.setText(formState.username)
                    binding.passwordEdit.setText(formState.password)
                }
            }
        }

        viewModel.errorState.observe(this) { error ->
            if (error) {
                // Shown on every true emission; a false emission does nothing, so it never closes
                // a dialog that is already open.
                dialogManager.showAdDialog(
                    this@SignInActivity,
                    getString(R.string.Notification),
                    getString(R.string.error_time_zone),
                    false,
                    CustomDialogButton(
                        getString(R.string.Go_to_settings), null,
                        {
                            it.dismiss()
                            DeviceInfo.openDateSettings(this@SignInActivity)
                        }
                    ),
                    CustomDialogButton(
                        getString(R.string.Cancel), null,
                        {
                            it.dismiss()
                        }
                    ),
                    "text/html; charset=utf-8"
                )
            }
        }

    }

    private fun showHtmlMessage(html: String?) {
        // A null message leaves the error view as onSubmitClick left it, that is, invisible.
        if (html != null) {
            binding.errorLoginText.visibility = View.VISIBLE
            // FROM_HTML_MODE_COMPACT exists only from API 24 (N); older versions use the
            // deprecated single-argument form.
            binding.errorLoginText.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
            else
                Html.fromHtml(html)
        }
    }

    private fun initClickAction() {
        binding.deviceInfoButton.setOnClickListener { onHelpClick(it) }
        // Tapping the error message retries the sign-in rather than just hiding the message.
        binding.errorLoginText.setOnClickListener { onSignInClick(it) }
        binding.signInButton.setOnClickListener { onSubmitClick(it) }
    }

    private fun onHelpClick(view: View) {
        view.avoidDoubleTap()
        dialogManager.showProgressDialog(this)
    }

    private fun onSignInClick(view: View) {
        view.avoidDoubleTap()
        attemptSignIn(viewModel.username, viewModel.password)
    }

    /** Signs in again with the given credentials, as if they were typed and submitted. */
    private fun attemptSignIn(username: String?, password: String?) {
        // The fields must be set first, because onSubmitClick reads the credentials from the edit
        // views and not from these arguments.
        binding.usernameEdit.setText(username)
        binding.passwordEdit.setText(password)
        onSubmitClick(binding.signInButton)
    }

    private fun onSubmitClick(view: View) {
        view.avoidDoubleTap()
        // Clears any earlier error before the new attempt; INVISIBLE keeps its layout space, so
        // the screen does not shift.
        binding.errorLoginText.visibility = View.INVISIBLE

        // Collection runs in lifecycleScope and is cancelled when the activity is destroyed, for
        // example after startActivityAndFinish.
        lifecycleScope.launch {
            viewModel.signIn(
                binding.usernameEdit.text.toString(),
                binding.passwordEdit.text.toString(),
                binding.rememberPasswordCheckBox.isChecked
            ).collect {
                when (it.status) {
                    Status.LOADING -> {
                        dialogManager.showTimedDialog(this@SignInActivity)
                    }
                    Status.SUCCESS -> {
                        dialogManager.dismissTimedDialog()
                        // The service is started before this activity finishes, so it keeps
                        // running after the screen closes.
                        startServiceIfNotRunning(DeviceTurnOffService::class.java)
                        startActivityAndFinish(MainActivity::class.java)
                    }
                    Status.ERROR -> {
                        dialogManager.dismissTimedDialog()
                        showHtmlMessage(it.message)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySignInBinding.inflate(layoutInflater)
        setContentView(binding.root)

        observeViewModel()
        initClickAction()

        // The format receives the current year and then the version name, in that order, to fill
        // the string's placeholders.
        val resources = getString(R.string.copyright_and_version).format(
            Calendar.getInstance().get(Calendar.YEAR),
            AppInfo.getVersionName(),
        )
        binding.copyRightText.text = resources
    }
}
