/*
 * Keeps the signed-in user's settings as LiveData for the UI, plus atomic flags for readers off
 * the main thread. saveStartupData stores the startup JSON as one string and passes it to apply,
 * which writes each field. The first touch of the object runs init, which reads that string back
 * so settings appear before any response. Every write goes through set, which picks setValue or
 * postValue by thread. clear removes both stored keys and resets every field.
 */
package com.prilavik.one.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.util.AppPreferences
import com.prilavik.one.util.Logger
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

/**
 * The app's settings for the signed-in user, as LiveData. They are filled from the app/startup
 * response ([saveStartupData]), which is also stored, so the settings are back on the next launch
 * before any network call (offline mode). Colours are ARGB ints; in the startup data they are
 * "#RRGGBB" strings or numbers.
 */
object Preferences {
    private const val PREF_KEY_STARTUP_DATA = "com.prilavik.one.PREF_KEY_STARTUP_DATA"
    private const val PREF_KEY_TERMS_ACCEPTED = "com.prilavik.one.PREF_KEY_TERMS_ACCEPTED"

    /** Tenant and device state, read from the startup data. */
    class CardStatus(val type: Int, val disabled: Boolean) {
        override fun toString() = "CardStatus(type=$type, disabled=$disabled)"
    }

    /**
     * Declared as LiveData so other classes cannot write them. set casts back to MutableLiveData,
     * which works only because each is created as one.
     */
    val chatEnabled: LiveData<Boolean> = MutableLiveData<Boolean>()
    val fullAuthRequired: LiveData<Boolean> = MutableLiveData<Boolean>()
    val offlineModeEnabled: LiveData<Boolean> = MutableLiveData<Boolean>()
    val hubConnectionState: LiveData<Boolean> = MutableLiveData<Boolean>()
    val supportEmail: LiveData<String> = MutableLiveData<String>()
    val themeColor: LiveData<Int> = MutableLiveData<Int>()
    val accentColor: LiveData<Int> = MutableLiveData<Int>()
    /** Other name of [themeColor]. */
    val primaryColor: LiveData<Int>
        get() = themeColor
    val notificationsEnabled: LiveData<Boolean> = MutableLiveData<Boolean>()
    val termsAccepted: LiveData<Boolean> = MutableLiveData<Boolean>()

    /** Whether the device has a network connection; follows connectivity changes. */
    val online: LiveData<Boolean> = MutableLiveData<Boolean>()

    /** Plain flags read off the main thread (HTTP and image loading). */
    val cacheEnabled = AtomicBoolean(true)
    val chatNotifications = AtomicBoolean(true)
    private val secondLevelCache = AtomicBoolean(false)

    /**
     * Exposed read-only through the getter functions further down.
     */
    private val pinAuth = MutableLiveData<Boolean>()
    private val suppressPushErrorsLive = MutableLiveData<Boolean>()
    private val offlineActionsLive = MutableLiveData<Boolean>()
    private val categoryColor = MutableLiveData<Int>()
    private val cardCountColor = MutableLiveData<Int>()
    private val loading = MutableLiveData<Boolean>()
    private val showBackButton = MutableLiveData<Boolean>()
    private val toolbarFlag = MutableLiveData<Boolean>()
    private val hubStatusList = MutableLiveData<List<CardStatus>>()
    private val followers = MutableLiveData<Int>()
    private val posts = MutableLiveData<Int>()

    /** Accent colour while online, grey while offline. */
    private val connectionColor = MediatorLiveData<Int>().apply {
        // A MediatorLiveData only listens to its sources while it has an active observer. With no
        // observer, value is stale until one attaches.
        addSource(accentColor) { value = colorFor(it, online.value) }
        addSource(online) { value = colorFor(accentColor.value, it) }
    }

    /**
     * Only an explicit false gives grey; null (connectivity not yet known) keeps the accent. For
     * example, accent red with online false gives Color.GRAY, and with online null gives red.
     */
    private fun colorFor(accent: Int?, isOnline: Boolean?): Int? =
        if (isOnline == false) Color.GRAY else accent

    private val connectivityReceiver = object : BroadcastReceiver() {
        // Ignores the intent's extras and asks for the current state. The callback runs on the
        // main thread, so set writes at once.
        override fun onReceive(context: Context, intent: Intent) {
            set(online, PrilavikOne.isOnline())
        }
    }

    /**
     * Kotlin runs object initialisers in textual order, so this block must stay below every
     * property it uses. If it were moved up, set and apply would reach properties that are still
     * null.
     */
    init {
        set(online, PrilavikOne.isOnline())
        @Suppress("DEPRECATION")
        PrilavikOne.instance.registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        set(termsAccepted, AppPreferences.getBoolean(PREF_KEY_TERMS_ACCEPTED, false))
        // When no startup data is stored, every setting stays null until saveStartupData runs.
        AppPreferences.getString(PREF_KEY_STARTUP_DATA, null)?.let {
            try {
                apply(JSONObject(it))
            } catch (e: JSONException) {
                // Corrupt stored data is only logged. The settings stay null and the bad string
                // remains until the next save or clear.
                Logger.error("Stored startup data could not be read.", e, "Preferences")
            }
        }
    }

    /** Sets a value at once on the main thread, else posts it. */
    @Suppress("UNCHECKED_CAST")
    private fun set(liveData: LiveData<*>, value: Any?) {
        val target = liveData as MutableLiveData<Any?>
        // postValue is asynchronous and keeps only the last of several posts made before the main
        // thread runs. Until then, value still returns the old value.
        if (Looper.myLooper() == Looper.getMainLooper()) target.value = value else target.postValue(value)
    }

    /**
     * isNull is true both for a missing key and for JSON null, so null here means "not sent"
     * rather than false. A value that cannot be coerced gives false.
     */
    private fun JSONObject.optBooleanOrNull(name: String): Boolean? = if (isNull(name)) null else optBoolean(name)

    /**
     * A value that cannot be read as an int gives 0, not null.
     */
    private fun JSONObject.optIntOrNull(name: String): Int? = if (isNull(name)) null else optInt(name)

    /**
     * A Number is cast directly, so 4294901760 (0xFFFF0000) becomes -65536, opaque red. A string
     * goes through Color.parseColor, so "#FF0000" gives the same colour. Any other JSON type gives
     * null.
     */
    private fun JSONObject.optColor(name: String): Int? {
        if (isNull(name)) return null
        val value = opt(name)
        return when (value) {
            is Number -> value.toInt()
            is String -> try {
                Color.parseColor(value)
            } catch (e: IllegalArgumentException) {
                Logger.warn("Invalid colour $name: $value", tag = "Preferences")
                null
            }
            else -> null
        }
    }

    /**
     * Stores the startup response and applies its settings.
     */
    fun saveStartupData(json: JSONObject) {
        // The write is asynchronous (apply), so the settings are in memory before they reach disk.
        AppPreferences.edit().putString(PREF_KEY_STARTUP_DATA, json.toString()).apply()
        apply(json)
    }

    /**
     * A key missing from the response sets its field to null, so an earlier value is cleared, not
     * kept. HubStatuses and TermsAccepted are the exceptions: when they are absent, the previous
     * value stays.
     */
    private fun apply(json: JSONObject) {
        set(chatEnabled, json.optBooleanOrNull("ChatEnabled"))
        set(fullAuthRequired, json.optBooleanOrNull("FullAuthRequired"))
        set(offlineModeEnabled, json.optBooleanOrNull("OfflineModeEnabled"))
        set(hubConnectionState, json.optBooleanOrNull("SuccessfullyConnectedToHub"))
        set(supportEmail, if (json.isNull("SupportEmail")) null else json.optString("SupportEmail"))
        set(themeColor, json.optColor("ThemeColor"))
        set(accentColor, json.optColor("AccentColor"))
        set(categoryColor, json.optColor("CategoryColor"))
        set(cardCountColor, json.optColor("CardCountColor") ?: json.optColor("AccentColor"))
        set(notificationsEnabled, json.optBooleanOrNull("NotificationsEnabled"))
        set(pinAuth, json.optBooleanOrNull("PinAuthEnabled"))
        set(suppressPushErrorsLive, json.optBooleanOrNull("SuppressPushErrors"))
        set(offlineActionsLive, json.optBooleanOrNull("OfflineActionsEnabled"))
        set(showBackButton, json.optBooleanOrNull("ShowBackButton"))
        set(toolbarFlag, json.optBooleanOrNull("ShowToolbar"))
        set(followers, json.optIntOrNull("FollowerCount"))
        set(posts, json.optIntOrNull("PostCount"))
        cacheEnabled.set(json.optBoolean("CacheEnabled", true))
        chatNotifications.set(json.optBoolean("ChatNotificationsEnabled", true))
        secondLevelCache.set(json.optBoolean("SecondLevelCacheEnabled", false))
        // Array entries that are not objects are dropped. A missing Type gives 0 and a missing
        // Disabled gives false.
        json.optJSONArray("HubStatuses")?.let { array ->
            set(hubStatusList, (0 until array.length()).mapNotNull { i ->
                array.optJSONObject(i)?.let { CardStatus(it.optInt("Type"), it.optBoolean("Disabled")) }
            })
        }
        // Persisted under its own key. init reads that key first, so acceptance survives even when
        // the stored startup data cannot be parsed.
        json.optBooleanOrNull("TermsAccepted")?.let { accepted ->
            AppPreferences.edit().putBoolean(PREF_KEY_TERMS_ACCEPTED, accepted).apply()
            set(termsAccepted, accepted)
        }
    }

    fun connectionColor(): LiveData<Int> = connectionColor

    /**
     * fingerprintColor, accentColorLive and getColorSchemeSecondary all return the same
     * accentColor instance. getOfflineMode and offlineEnabledLive likewise share
     * offlineModeEnabled.
     */
    fun fingerprintColor(): LiveData<Int> = accentColor

    fun accentColorLive(): LiveData<Int> = accentColor

    fun getColorSchemePrimary(): LiveData<Int> = themeColor

    fun getColorSchemeSecondary(): LiveData<Int> = accentColor

    fun categoryColorLive(): LiveData<Int> = categoryColor

    fun cardCountLive(): LiveData<Int> = cardCountColor

    fun pinAuthEnabled(): LiveData<Boolean> = pinAuth

    fun suppressPushErrors(): LiveData<Boolean> = suppressPushErrorsLive

    fun getOfflineMode(): LiveData<Boolean> = offlineModeEnabled

    fun offlineEnabledLive(): LiveData<Boolean> = offlineModeEnabled

    fun offlineActions(): LiveData<Boolean> = offlineActionsLive

    /**
     * Returns the flag itself, so a caller's set changes it until the next apply or clear.
     */
    fun secondLevelCacheEnabled(): AtomicBoolean = secondLevelCache

    fun hubStatuses(): LiveData<List<CardStatus>> = hubStatusList

    fun followerCount(): LiveData<Int> = followers

    fun postCount(): LiveData<Int> = posts

    /** True while the card streams load; a finished refresh sets it false. */
    fun loadingLive(): LiveData<Boolean> = loading

    /**
     * Inverted: setRefreshed(true) makes loading false, and setRefreshed(false) makes it true.
     */
    fun setRefreshed(refreshed: Boolean) = set(loading, !refreshed)

    fun showBackButtonLive(): LiveData<Boolean> = showBackButton

    fun toolbarFlagLive(): LiveData<Boolean> = toolbarFlag

    fun setTermsAccepted() {
        AppPreferences.edit().putBoolean(PREF_KEY_TERMS_ACCEPTED, true).apply()
        set(termsAccepted, true)
    }

    /**
     * The login screen's server list entry matching the server URL, or "custom".
     */
    fun getSelectedServer(): String {
        // indexOf needs an exact string match, so a trailing slash or different case gives
        // "(custom)". Index 0 is shown as entry 1.
        val servers = PrilavikOne.instance.resources.getStringArray(R.array.prilavik_server_array)
        val index = servers.indexOf(PrilavikOne.getServerBaseUrl())
        return if (index >= 0) "(server list entry ${index + 1})" else "(custom)"
    }

    /**
     * Forgets every setting (logout).
     */
    fun clear() {
        // online is not in the list because it follows the device, not the account. termsAccepted
        // becomes false rather than null.
        AppPreferences.edit().remove(PREF_KEY_STARTUP_DATA).remove(PREF_KEY_TERMS_ACCEPTED).apply()
        listOf(chatEnabled, fullAuthRequired, offlineModeEnabled, hubConnectionState, supportEmail, themeColor,
            accentColor, notificationsEnabled, pinAuth, suppressPushErrorsLive, offlineActionsLive, categoryColor,
            cardCountColor, loading, showBackButton, toolbarFlag, hubStatusList, followers, posts)
            .forEach { set(it, null) }
        set(termsAccepted, false)
        cacheEnabled.set(true)
        chatNotifications.set(true)
        secondLevelCache.set(false)
    }

    /**
     * Reads value directly, so a write just posted from a background thread may not show yet.
     */
    override fun toString(): String =
        "chat=${chatEnabled.value}, fullAuth=${fullAuthRequired.value}, offline=${offlineModeEnabled.value}, " +
            "offlineActions=${offlineActionsLive.value}, pin=${pinAuth.value}, hub=${hubConnectionState.value}, " +
            "cache=${cacheEnabled.get()}, secondLevelCache=${secondLevelCache.get()}, terms=${termsAccepted.value}"
}
