/*
 * Application class that holds process-wide state: a background flag, and server URL and host
 * values cached from preferences. On start it records the package name, removes the stored
 * authentication flag, deletes each file in the app's private files directory and registers a
 * screen-off receiver. A process stop or a screen-off sets the flag under stateLock and runs the
 * registered listeners. Activities read and clear the flag through checkBackgroundAndReset, which
 * registers the receiver again. The companion offers static accessors and a logout that waits for
 * chat and push cleanup before wiping URLs, storage, cookies, preferences, the database and
 * session data.
 */
package com.prilavik.one

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.storage.StorageManager
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebStorage
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.chat.service.ChatService
import com.prilavik.one.config.AppInfo
import com.prilavik.one.push.AppUsageTracker
import com.prilavik.one.push.Preferences
import com.prilavik.one.push.PushManager
import com.prilavik.one.login.states.PrilavikActivity
import com.prilavik.one.main.cards.CardManager
import com.prilavik.one.state.SessionState
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.util.AppPreferences
import com.prilavik.one.util.CacheUtils
import com.prilavik.one.util.Logger
import com.prilavik.one.util.UserInfo
import com.prilavik.one.viewmodel.LogSender
import com.prilavik.one.viewmodel.cache.DatabaseHelper
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.Collections
import java.util.HashMap
import kotlinx.coroutines.experimental.Dispatchers
import kotlinx.coroutines.experimental.android.Main
import kotlinx.coroutines.experimental.withContext

class PrilavikOne : MultiDexApplication(), LifecycleObserver {

    /**
     * Single receiver instance that tracks its own registration, so repeated register or
     * unregister calls do nothing extra.
     */
    private val screenOffReceiver = ScreenOffReceiver()
    /**
     * Guards inBackground and listener notification, which are touched from lifecycle callbacks,
     * the broadcast receiver and checkBackgroundAndReset.
     */
    private val stateLock = Any()
    /**
     * Starts true, so the first checkBackgroundAndReset after launch returns true.
     */
    private var inBackground = true
    private var foregroundEnabled = true
    /**
     * Set backed by a HashMap, so adding the same function object twice keeps one entry.
     */
    private val backgroundListeners: MutableSet<() -> Unit> =
        Collections.newSetFromMap(HashMap())

    override fun onCreate() {
        super.onCreate()
        // Set first because the companion accessors and ScreenOffReceiver reach the application
        // only through instance.
        instance = this

        // The process-level lifecycle calls onAppBackgrounded and onAppForegrounded when the app's
        // UI as a whole stops or starts, not for each activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // Lets AlertDialogs show dialogs on the current activity.
        registerActivityLifecycleCallbacks(AlertDialogs.ActivityTracker)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Enable vector drawables from resources on API levels before 21.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        storePackageName()

        // Clear the stored authentication flag on each app start
        AppPreferences.edit().remove("isAuthenticated").apply()

        // Runs on every launch, so files saved in the files directory do not survive a restart.
        instance.purgeOldCache()

        // Registered at startup so that a screen-off before the first stop also sets the
        // background flag.
        screenOffReceiver.register()

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        AppUsageTracker.refresh()
        // Same steps as ScreenOffReceiver.onReceive, under the same lock, so both sources of the
        // flag behave alike.
        synchronized(stateLock) {
            Logger.debug("Background flag set", null, "PrilavikLifecycle")
            inBackground = true
            notifyBackgroundListeners()
        }
        // The receiver stays off until checkBackgroundAndReset finds the flag set and registers it
        // again.
        screenOffReceiver.unregister()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        AppUsageTracker.refresh()
    }


    private fun purgeOldCache() {
        // fileList names only the files in the app's private files directory, and each one is
        // removed with deleteFile.
        val files = fileList()
        if (files.isNotEmpty()) {
            Logger.info("Purging old persisted cache.")
            files.forEach {
                deleteFile(it)
            }
        }
    }


    private fun storePackageName() {
        AppInfo.apply { packageName = this@PrilavikOne.packageName }
    }

    private fun notifyBackgroundListeners() {
        // Listeners run on the caller's thread while stateLock is held.
        backgroundListeners.forEach { it() }
    }

    private class ScreenOffReceiver : BroadcastReceiver() {
        private var registered = false
        /**
         * Weak reference, so a finished activity can still be garbage collected while the receiver
         * holds it.
         */
        private var activityRef: WeakReference<PrilavikActivity>? = null
        fun setActivity(activity: PrilavikActivity) {
            activityRef = WeakReference<PrilavikActivity>(activity)
        }

        fun register() {
            synchronized(this) {
                if (!registered) {
                    // Registered on the application object, so the registration does not depend on
                    // any activity.
                    instance.registerReceiver(instance.screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
                    registered = true
                }
            }
        }

        fun unregister() {
            synchronized(this) {
                if (registered) {
                    instance.unregisterReceiver(this)
                    registered = false
                }
            }
        }

        /**
         * Handles one screen-off. It then unregisters itself, so later screen-offs are ignored
         * until checkBackgroundAndReset registers it again.
         */
        override fun onReceive(context: Context, intent: Intent) {
            Logger.debug("Screen off event received", null, "PrilavikLifecycle")
            synchronized(instance.stateLock) {
                Logger.debug("Background flag set", null, "PrilavikLifecycle")
                instance.inBackground = true
                instance.notifyBackgroundListeners()
                // Takes the receiver's own lock while stateLock is held. checkBackgroundAndReset
                // releases stateLock before calling register, so the two locks are not nested the
                // other way round.
                unregister()
                notifyActivityScreenOff()
            }
        }

        private fun notifyActivityScreenOff() {
            // Sends nothing if no activity was stored or if it has already been collected.
            activityRef?.get()?.run {
                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(Intent("com.prilavik.one.SCREEN_TURNED_OFF"))
            }
        }
    }

    companion object {
        @JvmStatic
        lateinit var instance: PrilavikOne
        /**
         * Both caches are filled lazily under the class lock, and nulling a cache makes the next
         * read compute it again.
         */
        private var serverBaseUrlValue: String? = null
        private var serverHostCache: String? = null

        /** The application, as a Context. */
        @JvmStatic
        fun getAppInstance(): PrilavikOne = instance

        val context: Context
            get() = instance

        /** Property form of get/setServerBaseUrl. */
        var serverBaseUrl: String?
            @JvmName("serverBaseUrl") get() = getServerBaseUrl()
            @JvmName("serverBaseUrl") set(value) = setServerBaseUrl(value)

        @JvmStatic
        val baseUrl: String?
            get() = getServerBaseUrl()

        /**
         * serverHost and proxyHost return the same host value.
         */
        val serverHost: String?
            get() = serverHostValue

        /** Host of the server's web proxy (the app's own server). */
        val proxyHost: String?
            get() = serverHostValue

        /** Prefix that sends a web address through the server's web proxy: proxyUrl + address. */
        val proxyUrl: String
            get() = "${getServerBaseUrl()}/api/v2/remoteweb/?url="

        /** Whether a network connection is available. */
        @JvmStatic
        fun isOnline(): Boolean {
            val connectivityManager = instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A null activeNetworkInfo counts as offline.
            return connectivityManager.activeNetworkInfo?.isConnected == true
        }

        /** Loads the saved server URL (or the default) into memory. */
        fun loadServerUrl(): String? = getServerBaseUrl()

        /**
         * Before web sign-in: the host is worked out again from the (possibly changed) server URL,
         * and cookies of an earlier session are removed.
         */
        fun prepareLogin() {
            // Clearing the cached host makes serverHostValue parse the current base URL again on
            // its next read.
            setServerHost(null)
            clearCookies()
        }

        /**
         * Each lazy value is computed once per process.
         */
        val cacheQuotaBytes: Long by lazy {
            CacheQuotaBytesProvider.get()
        }

        val fullVersionName: String by lazy {
            FullVersionNameProvider.get()
        }

        val versionName: String by lazy {
            VersionNameProvider.get()
        }

        @JvmStatic
        fun getServerBaseUrl(): String? {
            // Double-checked load: preferences are read only while the field is null. After
            // setServerBaseUrl(null) the next call reloads, falling back to the app_baseurl
            // resource if no value is stored.
            if (serverBaseUrlValue == null) {
                synchronized(PrilavikOne::class.java) {
                    if (serverBaseUrlValue == null) {
                        serverBaseUrlValue = AppPreferences.getString(
                            "ServerBaseUrl",
                            instance.getString(R.string.app_baseurl)
                        )
                    }
                }
            }

            return serverBaseUrlValue
        }

        private object CacheQuotaBytesProvider {

            fun get(): Long {
                try {
                    // Below API 26 the fixed default is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val storageManager =
                            instance.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                        val cacheQuotaBytes = storageManager.getCacheQuotaBytes(
                            storageManager.getUuidForPath(instance.cacheDir)
                        )
                        return cacheQuotaBytes
                    }
                } catch (e: Exception) {
                    Logger.error("Error getting cache quota size.", e)
                }

                // Fallback of 10 × 1024 × 1024 = 10,485,760 bytes, used below API 26 or when the
                // query throws.
                return (10 * 1024 * 1024).toLong()
            }
        }

        private object FullVersionNameProvider {
            fun get(): String {
                return "3.28.3 (135)"
            }
        }

        private object VersionNameProvider {
            // Part of the version name before the first '-'
            fun get(): String {
                // Splitting "3.28.3" on '-' gives ["3.28.3"], dropLastWhile removes trailing empty
                // pieces, and [0] yields "3.28.3".
                return "3.28.3".split(Regex("-")).dropLastWhile { it.isEmpty() }[0]
            }
        }

        fun setServerBaseUrl(serverBaseUrl: String?) {
            // Writes the preference and the field under the same lock that getServerBaseUrl uses
            // for loading. serverHostCache is left as it is, and prepareLogin and logout reset it.
            synchronized(PrilavikOne::class.java) {
                AppPreferences.edit().putString("ServerBaseUrl", serverBaseUrl).apply()
                serverBaseUrlValue = serverBaseUrl
            }
            // A null or empty URL also clears the security token.
            if (TextUtils.isEmpty(serverBaseUrl)) SecurityToken.clear()
        }

        private fun setServerHost(serverHost: String?) {
            serverHostCache = serverHost
        }

        fun clearCookies() {
            val cookieManager = CookieManager.getInstance()
            // Before API 21, CookieSyncManager must be created before removeAllCookie is used. On
            // newer levels removeAllCookies runs without a completion callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(instance)
                cookieManager.removeAllCookie()
            } else {
                cookieManager.removeAllCookies(null)
            }
        }

        fun addBackgroundListener(listener: () -> Unit) {
            instance.backgroundListeners.add(listener)
        }

        var isForegroundEnabled: Boolean
            @JvmStatic get() = instance.foregroundEnabled
            set(enabled) {
                instance.foregroundEnabled = enabled
            }

        /**
         * Returns whether the app went to the background since the last call and clears the flag.
         * At launch it returns true and register is a no-op, because onCreate already registered
         * the receiver. The next call returns false and stores the activity for screen-off
         * notices.
         */
        fun checkBackgroundAndReset(activity: PrilavikActivity): Boolean {
            var wasInBackground = false
            synchronized(instance.stateLock) {
                wasInBackground = instance.inBackground
                Logger.debug("Background flag reset (was $wasInBackground)", null, "PrilavikLifecycle")
                instance.inBackground = false
            }

            // Any true result means the receiver was unregistered by a stop or a screen-off, so it
            // is registered again. The activity is stored only when the result is false.
            if (wasInBackground) {
                instance.screenOffReceiver.register()
            } else {
                instance.screenOffReceiver.setActivity(activity)
            }
            return wasInBackground
        }

        val serverHostValue: String?
            get() {
                // If the URL is malformed the cache stays null, so the next read tries again. A
                // null base URL gives a null host.
                if (serverHostCache == null) {
                    synchronized(PrilavikOne::class.java) {
                        if (serverHostCache == null) {
                            try {
                                val serverBaseUrl = getServerBaseUrl()
                                // URL.host keeps only the host name and drops the scheme, port and
                                // path.
                                setServerHost(if (serverBaseUrl != null) URL(serverBaseUrl).host else null)
                            } catch (e: MalformedURLException) {
                                Logger.error("Error getting host name from server Url", e)
                            }

                        }
                    }
                }
                return serverHostCache
            }

        /**
         * The chat reset and push-state jobs start first and are joined before the server URL,
         * storage, cookies, preferences and database are cleared.
         */
        suspend fun logout() {
            // The whole logout runs on the Default dispatcher, and only CardManager.reset switches
            // to Main.
            withContext(Dispatchers.Default) {
                // Chat data is reset only when chatEnabled holds true; false or null skips it.
                val chatSyncJob = if (Preferences.chatEnabled.value == true) {
                    ChatService.resetChatData()
                } else null
                val notificationManager =
                    instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancelAll()
                val pushServiceJob = PushManager.clearPushState()
                withContext(Dispatchers.Main) {
                    CardManager.reset()
                }
                // Both cleanup jobs must finish before the server URL, token and data they may
                // still use are cleared.
                chatSyncJob?.join()
                pushServiceJob.join()

                // Passing null also clears SecurityToken, and both nulled caches reload lazily on
                // their next read.
                setServerBaseUrl(null)
                setServerHost(null)
                CacheUtils.clearAll()
                WebStorage.getInstance().deleteAllData()
                LogSender.clear()

                clearCookies()
                // All app preferences are removed, so the next getServerBaseUrl falls back to the
                // app_baseurl resource.
                AppPreferences.edit().clear().apply()
                DatabaseHelper.getInstance().recreate()

                SessionState.setCurrent(null)
                UserInfo.clearUser()

                Preferences.clear()
                // The token is cleared again at the very end, after the preferences and session
                // state are gone.
                SecurityToken.clear()
            }
        }
    }
}
