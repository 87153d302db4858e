package com.prilavik.one.login.states

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.prilavik.one.PrilavikOne
import com.prilavik.one.activities.LockScreenDialog
import com.prilavik.one.auth.AuthManager
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.auth.startup.TokenStatusCallback
import com.prilavik.one.image.picker.PictureSelector
import com.prilavik.one.push.AppUsageTracker
import com.prilavik.one.util.LockState
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import java.util.Collections
import java.util.WeakHashMap

/**
 * Base of the app's activities: sign-out, network state, a loading dialog, the PIN/touch prompt
 * and the token lock check when the app comes back from the background.
 */
abstract class PrilavikActivity : AppCompatActivity(), TokenStatusCallback {

    /**
     * Marks an activity that takes part in sign-in itself (LoginActivity, AuthenticateActivity).
     * For those the base neither asks for the PIN nor checks the token lock on resume.
     */
    interface Callbacks

    private var progressDialog: ProgressDialog? = null

    // Held weakly: a listener lives as long as its owner keeps it
    private val playStateListeners = Collections.newSetFromMap(WeakHashMap<(Boolean) -> Unit, Boolean>())

    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The screen went off while this activity was in front: ask for the PIN before the
            // content is shown again.
            AuthManager.startPinTouchAuth(this@PrilavikActivity)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (this !is Callbacks) {
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(screenOffReceiver, IntentFilter("com.prilavik.one.SCREEN_TURNED_OFF"))
        }
    }

    override fun onStart() {
        super.onStart()
        AppUsageTracker.onActivityStarted(javaClass.simpleName)
    }

    override fun onResume() {
        super.onResume()
        playStateListeners.forEach { it(true) }
        if (this !is Callbacks && PrilavikOne.checkBackgroundAndReset(this)) {
            // Asks for the PIN or fingerprint when PIN authentication is on
            AuthManager.startPinTouchAuth(this)
            launch(UI) { SecurityToken.checkStatus(this@PrilavikActivity) }
        }
    }

    override fun onPause() {
        super.onPause()
        playStateListeners.forEach { it(false) }
    }

    override fun onStop() {
        super.onStop()
        AppUsageTracker.onActivityStopped(javaClass.simpleName)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(screenOffReceiver)
        progressDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * A token that stays Locked after the startup recheck covers the screen with the lock dialog.
     */
    override fun onStatus(status: LockState) {
        if (status == LockState.Locked && !isFinishing &&
            supportFragmentManager.findFragmentByTag("LockScreenDialog") == null) {
            LockScreenDialog().show(supportFragmentManager, "LockScreenDialog")
        }
    }

    /**
     * Called by AuthManager.logout for the activities that waited on authentication.
     */
    open fun onLogout() {
        finish()
    }

    fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    open fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            if (!isFinishing) ensureProgressDialog().show()
        } else {
            progressDialog?.dismiss()
        }
    }

    fun setLoadingMessage(message: String) {
        ensureProgressDialog().setMessage(message)
        setLoading(true)
    }

    fun hideLoading() = setLoading(false)

    fun showProgress(@StringRes messageRes: Int) = setLoadingMessage(getString(messageRes))

    fun hideProgress() = hideLoading()

    fun showLoadingDialog(@StringRes messageRes: Int) = showProgress(messageRes)

    fun hideLoadingDialog() = hideLoading()

    fun dismissLoadingDialog() = hideLoading()

    private fun ensureProgressDialog(): ProgressDialog =
        progressDialog ?: ProgressDialog(this).apply {
            setCancelable(false)
            progressDialog = this
        }

    fun hideKeyboard() {
        val view = currentFocus ?: window.decorView
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The listener is told true while this activity is in front and false once it is paused.
     */
    fun addPlayStateListener(listener: (Boolean) -> Unit) {
        playStateListeners.add(listener)
        listener(lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
    }

    /**
     * Hands a picture pick or camera result to this activity when it is a PictureSelector.
     * Returns true when the result was taken.
     */
    open fun dispatchActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        (this as? PictureSelector)?.handleActivityResult(activity, requestCode, resultCode, data) == true
}
