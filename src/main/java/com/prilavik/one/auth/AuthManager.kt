/*
 * Coordinates user authentication: it opens the authenticate screen for either full or pin/touch
 * sign-in, collects result callbacks, and settles them on success or logout. Callbacks from
 * startFullAuth are stored twice, in a weak map keyed by the calling context and in a pending
 * queue whose head is exposed as authResult. onAuthenticationSuccess runs every mapped callback
 * with true, and logout runs them with false. Both then empty the queue and the map. A pin/touch
 * flag suppresses repeat prompts until the app goes to the background, where the listener
 * registered in init clears it.
 */
package com.prilavik.one.auth

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.account.UserKeyStore
import com.prilavik.one.auth.view.ui.AuthenticateActivity
import com.prilavik.one.login.states.PrilavikActivity
import com.prilavik.one.push.AppUsageTracker
import com.prilavik.one.push.Preferences
import com.prilavik.one.push.PushManager
import com.prilavik.one.login.view.ui.LoginActivity
import com.prilavik.one.util.AppPreferences
import com.prilavik.one.util.Logger
import kotlinx.coroutines.experimental.Dispatchers
import kotlinx.coroutines.experimental.GlobalScope
import kotlinx.coroutines.experimental.android.Main
import kotlinx.coroutines.experimental.launch
import java.util.LinkedList
import java.util.WeakHashMap

object AuthManager {

    /**
     * While true, startPinTouchAuth returns without prompting. It is set on success or by
     * markAsUnauthorized, and reset only by the background listener.
     */
    private var pinTouchAuthDone = false

    /**
     * Weak keys let a context that is referenced nowhere else drop out of the map together with
     * its callbacks. The sets keep one copy of a callback per context.
     */
    private val callbacksByContext: MutableMap<Context, MutableSet<(Boolean) -> Unit>> = WeakHashMap()
    /**
     * The list object is mutated in place and then reposted, so observers see each change.
     */
    private val pendingCallbacks: MutableLiveData<LinkedList<(Boolean) -> Unit>> = MutableLiveData()
    /**
     * Emits the oldest pending callback each time the queue is posted, or null once the queue is
     * empty.
     */
    val authResult: LiveData<(Boolean) -> Unit> = MediatorLiveData<(Boolean) -> Unit>().apply {
        addSource(pendingCallbacks) { value = it?.peek() }
    }

    init {
        PrilavikOne.addBackgroundListener {
            pinTouchAuthDone = false
        }
    }

    /**
     * A stored value wins. Before the preference is ever written, this is true exactly when
     * PushManager.isPushNotifyUnset is false.
     */
    val isFullAuthHappened: Boolean
        get() = AppPreferences.getBoolean(
            "com.prilavik.one.PREF_KEY_FULL_AUTH_HAPPENED",
            !PushManager.isPushNotifyUnset
        )

    /**
     * Callbacks run before the map is cleared, because invokeCallbacks reads them from that map.
     * The activity is finished only after the flag and preference are stored.
     */
    fun onAuthenticationSuccess(context: AuthenticateActivity) {
        invokeCallbacks(true)
        this.callbacksByContext.clear()
        pinTouchAuthDone = true
        AppPreferences.edit().putBoolean("com.prilavik.one.PREF_KEY_FULL_AUTH_HAPPENED", true).apply()
        context.finish()
    }

    /**
     * Returns the current queue, or posts a new empty one. A posted list shows up in value only
     * after the main thread handles the post.
     */
    @Synchronized
    private fun getPendingCallbacks(): LinkedList<(Boolean) -> Unit> =
        pendingCallbacks.value ?: LinkedList<(Boolean) -> Unit>().also {
            pendingCallbacks.postValue(it)
        }

    fun startFullAuth(
        context: Context,
        onAuth: ((Boolean) -> Unit)? = null
    ) {
        // Registration happens even when called from the authenticate screen itself, so the
        // callback still fires when that screen succeeds.
        registerCallback(context, onAuth)

        if (context is AuthenticateActivity)
            return


        val intent = Intent(context, AuthenticateActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        val isActivity = context is Activity
        // A non-activity context, such as a service, can only start an activity with NEW_TASK. The
        // slide-in transition below is likewise applied only for activities.
        if (!isActivity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        if (isActivity) {
            (context as Activity).overridePendingTransition(
                R.anim.activity_slide_in_from_bottom,
                R.anim.activity_no_animation
            )
        }
    }

    fun startPinTouchAuth(
        context: PrilavikActivity,
        markAsUnauthorized: Boolean = false
    ) {
        // Marking sets the done flag, so this call and every later one skip the prompt until the
        // app is backgrounded.
        if (markAsUnauthorized) {
            pinTouchAuthDone = true
        }

        if (pinTouchAuthDone)
            return

        // Prompts only when the preference is exactly true. A null or false value skips the
        // prompt.
        if (Preferences.pinAuthEnabled().value != true) {
            return
        }

        Logger.debug("Starting pin/touch authentication. (Context is ${context.javaClass.simpleName})")
        val intent = Intent(context, AuthenticateActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.putExtra("com.prilavik.one.EXTRA_PIN_TOUCH_AUTH", true)
        context.startActivity(intent)
        context.overridePendingTransition(android.R.anim.fade_in, R.anim.activity_no_animation)
    }

    private fun registerCallback(
        context: Context,
        onAuth: ((Boolean) -> Unit)?
    ) {
        // An entry is created even for a null callback, which lets a PrilavikActivity still
        // receive onLogout.
        if (!callbacksByContext.containsKey(context))
            callbacksByContext[context] = mutableSetOf()

        if (onAuth != null) {
            callbacksByContext[context]?.add(onAuth)

            // The queue holds each callback once, even if several contexts registered the same
            // one.
            getPendingCallbacks().let {
                if (!it.contains(onAuth)) {
                    it.add(onAuth)
                    pendingCallbacks.postValue(it)
                }
            }
        }
    }

    /**
     * Runs on the main dispatcher and returns the launched Job. With a null context, no dialog is
     * shown and no navigation happens.
     */
    fun logout(context: Context? = null) = GlobalScope.launch(Dispatchers.Main) {
        AppUsageTracker.flushUsageReport()

        val dialog = context?.let {
            ProgressDialog(it).apply {
                setCancelable(false)
                setMessage(it.getString(R.string.logout_clear_data_progress))
                show()
            }
        }

        PrilavikOne.clearCookies()
        // Wipes the token, settings, database and user before the dialog closes
        PrilavikOne.logout()
        // The e-mail typed at the form goes too, so the form shows instead of signing in again
        UserKeyStore.temporaryKey = null
        dialog?.dismiss()

        invokeCallbacks(false)
        // Every registered context that is a PrilavikActivity gets onLogout. The map must still be
        // filled at this point, so clearing comes after.
        callbacksByContext.keys.forEach {
            (it as? PrilavikActivity)?.onLogout()
        }
        callbacksByContext.clear()

        when {
            context == null -> {}
            // The login screen replaces the whole task unless logout was started from it.
            context !is LoginActivity -> {
                val intent = Intent(context, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                context.startActivity(intent)
            }
        }
    }

    /**
     * Runs only the callbacks still in the map. A queued callback whose context was already
     * collected is dropped by the clear without ever running.
     */
    private fun invokeCallbacks(success: Boolean) {
        this.callbacksByContext.values.forEach { list ->
            list.forEach { callback ->
                callback(success)
            }
        }
        // Callbacks that have run are no longer pending.
        getPendingCallbacks().let { it.clear(); pendingCallbacks.postValue(it) }
    }
}
