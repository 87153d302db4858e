/*
 * Keeps the session's security token and its related settings in one process-wide object, and
 * writes each of them to AppPreferences so they survive restarts. The init block restores that
 * state once, falls back to the app's own shared preferences file, and copies any value it finds
 * there back into AppPreferences. Server replies, whether raw JSON through fromJson or a
 * token/refresh response, pass through applyTokenResponse, which decodes the token and rewrites
 * the stored fields. getCurrentStatus works out Empty, Expired, Locked or Valid from the token,
 * its expiry and the time since the last recorded network access. getStatus, checkStatus and
 * refreshIfNeeded act on that result by rerunning the startup check or calling the refresh
 * endpoint.
 */
package com.prilavik.one.auth.startup

import android.content.Context
import com.prilavik.one.PrilavikOne
import com.prilavik.one.config.AppConfig
import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.util.AppPreferences
import com.prilavik.one.util.LockState
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrDefault
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.util.isValid
import java.util.Date
import org.json.JSONObject

/**
 * The setters lock on the SecurityToken::class monitor, so writes from different threads run one
 * at a time; the getters and getCurrentStatus read the fields without taking that lock.
 */
object SecurityToken {
    private var tokenValue: String? = null
    private var refreshTokenId: String? = null
    /**
     * Epoch milliseconds of the last successful refresh; 0 means none, and then the one-minute
     * throttle in refreshIfNeeded never applies.
     */
    private var lastRefreshTokenTime: Long = 0
    /**
     * Null means the token never counts as Expired in getCurrentStatus.
     */
    private var expiresOn: Date? = null
    private var changePasswordAllowed: Boolean = false
    private var customAppUrl: String? = null
    /**
     * Measured in seconds, while the other times are in milliseconds; 0 turns off the Locked
     * check.
     */
    private var contentAccessTime: Long = 0
    /**
     * Assigned only in the init block's valid-token branch and in saveNetworkAccessTime.
     */
    private var networkAccessTime: Date? = null

    init {
        // Restore saved state
        synchronized(SecurityToken::class) {
            // The field initializer above has just set tokenValue to null, so this branch runs the
            // first time the object is used.
            if (tokenValue == null) {

                // Get token from preferences
                setToken(AppPreferences.getString("BinarySecurityToken", null))

                // Try the app's shared preferences if not found
                if (tokenValue.isNullOrEmpty()) {
                    // When the first lookup found nothing, setToken has already removed the
                    // AppPreferences key, and this second setToken call writes whatever the
                    // fallback file holds.
                    setToken(PrilavikOne.instance.getSharedPreferences(AppConfig.PREFERENCES_NAME, Context.MODE_PRIVATE)
                        .getString("BinarySecurityToken", null))
                    if (!tokenValue.isNullOrEmpty()) {
                        AppPreferences.edit().putString("BinarySecurityToken", tokenValue).apply()
                    }
                }

                // Valid token - get additional data
                if (tokenValue.isValid()) {
                    // Get expire date(s)
                    var ticks = AppPreferences.getLong("BinarySecurityToken_ExpiresOn", 0)
                    // A stored 0 means no expiry was saved, so the fallback file is checked before
                    // expiresOn is left null.
                    if (ticks > 0) {
                        setExpiresOn(Date(ticks))
                    } else {
                        ticks = PrilavikOne.instance
                            .getSharedPreferences(AppConfig.PREFERENCES_NAME, Context.MODE_PRIVATE)
                            .getLong("BinarySecurityToken_ExpiresOn", 0)
                        if (ticks > 0) {
                            setExpiresOn(Date(ticks))
                            AppPreferences.edit().putLong("BinarySecurityToken_ExpiresOn", ticks).apply()
                        }
                    }

                    // Get last network access
                    val networkTicks = AppPreferences.getLong("NetworkAccessTime", 0)
                    // With no stored access time the clock starts now, so a token restored from
                    // storage is not Locked straight away.
                    networkAccessTime = if (networkTicks > 0) Date(networkTicks) else Date()

                    // Other from preferences
                    setContentAccessTime(AppPreferences.getLong("ContentAccessTime", 86400))
                    // Like the line above, these setters write each restored value back to
                    // AppPreferences; ContentAccessTime defaults to 86400 seconds, which
                    // getCurrentStatus turns into 86,400,000 ms.
                    setChangePasswordAllowed(AppPreferences.getBoolean("ChangePasswordAllowed", false)) // Default to false
                    setCustomAppUrl(AppPreferences.getString("CustomAppUrl", null))
                    setRefreshTokenId(AppPreferences.getString("RefreshTokenId", null))
                    // A missing value reads as 0, which removes the key and leaves the refresh
                    // throttle off.
                    setLastRefreshTokenTime(AppPreferences.getLong("LastRefreshTokenTime", 0))
                }
            }
        }
    }

    @JvmStatic
    fun getToken(): String? = tokenValue

    /** Property form of [getToken]. */
    val token: String?
        @JvmName("token") get() = tokenValue

    @JvmStatic
    fun setToken(value: String?) {
        // Null removes the stored key; any other string, even an empty one, is stored and kept in
        // tokenValue.
        synchronized(SecurityToken::class) {
            tokenValue = value
            val prefs = AppPreferences.edit()
            if (value == null) {
                prefs.remove("BinarySecurityToken").apply()
                Logger.log("Token removed from local preferences", className = "SecurityToken")
            } else {
                prefs.putString("BinarySecurityToken", value).apply()
                Logger.log("Token saved in local preferences", className = "SecurityToken")
            }
            prefs.apply()
        }
    }

    private fun setRefreshTokenId(value: String?) {
        synchronized(SecurityToken::class) {
            // Null and empty are treated alike: both clear the field and the stored key.
            if (!value.isNullOrEmpty()) {
                refreshTokenId = value
                AppPreferences.edit().putString("RefreshTokenId", value).apply()
                Logger.log("Refresh Token saved in local preferences", className = "SecurityToken")
            } else {
                refreshTokenId = null
                AppPreferences.edit().remove("RefreshTokenId").apply()
                Logger.log("Refresh Token removed in local preferences", className = "SecurityToken")
            }
        }
    }

    private fun setLastRefreshTokenTime(value: Long) {
        synchronized(SecurityToken::class) {
            // A value of zero or less resets the field to 0 and removes the key instead of storing
            // it.
            if (value > 0) {
                lastRefreshTokenTime = value
                AppPreferences.edit().putLong("LastRefreshTokenTime", value).apply()
                Logger.log("Last Refresh Token time updated", className = "SecurityToken")
            } else {
                lastRefreshTokenTime = 0
                AppPreferences.edit().remove("LastRefreshTokenTime").apply()
                Logger.log("Last Refresh Token time removed in local preferences", className = "SecurityToken")
            }
        }
    }

    @JvmStatic
    private fun setExpiresOn(value: Date?) {
        synchronized(SecurityToken::class) {
            expiresOn = value
            if (value == null) {
                AppPreferences.edit().remove("BinarySecurityToken_ExpiresOn").apply()
                Logger.log("Got no expiration. Removed expiration from local preferences", className = "SecurityToken")
            } else {
                AppPreferences.edit().putLong("BinarySecurityToken_ExpiresOn", value.time).apply()
                Logger.log("Expiration saved in local preferences", className = "SecurityToken")
            }
        }
    }

    fun getChangePasswordAllowed(): Boolean = changePasswordAllowed

    fun setChangePasswordAllowed(value: Boolean) {
        synchronized(SecurityToken::class) {
            changePasswordAllowed = value
            AppPreferences.edit().putBoolean("ChangePasswordAllowed", value).apply()
            Logger.log("Change Password Allowed saved in local preferences", className = "SecurityToken")
        }
    }

    private fun setCustomAppUrl(value: String?) {
        synchronized(SecurityToken::class) {
            customAppUrl = value
            AppPreferences.edit().putString("CustomAppUrl", value).apply()
            Logger.log("Custom App URL saved in local preferences", className = "SecurityToken")
        }
    }

    /**
     * The value is in seconds; getCurrentStatus multiplies it by 1000 before comparing it with
     * elapsed milliseconds.
     */
    private fun setContentAccessTime(value: Long) {
        synchronized(SecurityToken::class) {
            contentAccessTime = value
            AppPreferences.edit().putLong("ContentAccessTime", value).apply()
            Logger.log("Content Access Time saved in local preferences", className = "SecurityToken")
        }
    }

    @JvmStatic
    fun fromJson(jsonToken: String): AuthResult {
        val token = JSONObject(jsonToken)
        return applyTokenResponse(token)
    }

    private fun applyTokenResponse(token: JSONObject): AuthResult {
        var result = AuthResult(false, null, 0)

        synchronized(SecurityToken::class) {
            // This runs before the error check, so an error reply also updates the custom app URL,
            // and a reply without customMobileApp clears it to null.
            val customMobileApp = token.optJSONObject("customMobileApp")
            setCustomAppUrl(customMobileApp?.getStringOrNull("AndroidAppUrl"))

            // Check if we didn't get an error
            if (token.isNull("error")) {
                // isNull is true both for a missing key and for JSON null; getString throws
                // JSONException when securityToken or tokenType is absent.
                var tokenData = token.getString("securityToken")

                val tokenType = token.getString("tokenType")

                // Get other needed data
                val newRefreshTokenId = token.getStringOrNull("refreshTokenId")
                // For example, expires = 3600 becomes 3,600,000 ms, which setExpiresOnMillis uses
                // as an absolute epoch instant.
                val expiresMillis = token.getLong("expires") * 1000 // We get this as seconds
                // The value is read as a string and then parsed, so a non-numeric value throws
                // NumberFormatException.
                val contentAccessTimeSec = token.getStringOrDefault(
                    "contentAccessAllowedFor", "0").toLong()
                val changePassAllowed = token.optBoolean("changePasswordAllowed", false)

                // Valid Simple Web Token ?
                if (tokenType.equals("http://schemas.xmlsoap.org/ws/2009/11/swt-token-profile-1.0", ignoreCase = true)) {
                    // We have to base64 decode the token data part (5th part)
                    val tok = org.jsoup.Jsoup.parse(org.jsoup.Jsoup.parse(tokenData).text())
                    // The text is parsed twice as HTML, and index 4 counts every element in
                    // document order, including the document root and the html, head and body
                    // wrappers Jsoup adds; fewer elements throw IndexOutOfBoundsException.
                    val base64Token = tok.getAllElements()[4].text().toByteArray()
                    val decodedBytes = org.apache.commons.codec.binary.Base64.decodeBase64(base64Token)
                    // The decoded bytes become the stored token text, using the platform default
                    // charset.
                    tokenData = String(decodedBytes)
                }

                // Save data (persists it to local preferences here)
                setToken(tokenData)
                // A reply without refreshTokenId clears any stored refresh token, so later
                // refreshes are skipped.
                setRefreshTokenId(newRefreshTokenId)
                // This stores the current value again rather than the current time; the time is
                // stamped only in refreshIfNeeded after a successful refresh.
                setLastRefreshTokenTime(lastRefreshTokenTime)
                setContentAccessTime(contentAccessTimeSec)
                setChangePasswordAllowed(changePassAllowed)

                // Save expiration last
                setExpiresOnMillis(expiresMillis)

                Logger.log("Json Token saved in local preferences", className = "SecurityToken")
                // A successful apply always reports status 200, whatever the HTTP layer returned.
                result = AuthResult(true, null, 200)
            } else {
                // We got some kind of error
                val errorMessage = token.optString("error", "")
                // A missing statusCode gives 0 and a missing error text gives an empty message.
                val errorCode = token.optInt("statusCode", 0)
                result = AuthResult(false, errorMessage, errorCode)
            }
        }

        return result
    }

    private fun setExpiresOnMillis(value: Long) {
        synchronized(SecurityToken::class) {
            // setExpiresOn already stores the same key, so the long is written twice.
            setExpiresOn(Date(value))
            AppPreferences.edit().putLong("BinarySecurityToken_ExpiresOn", value).apply()
            Logger.log("Expiration saved in local preferences", className = "SecurityToken")
        }
    }

    @JvmStatic
    fun saveNetworkAccessTime() {
        synchronized(SecurityToken::class) {
            // Refreshing this time restarts the contentAccessTime window that getCurrentStatus
            // uses to decide Locked.
            networkAccessTime = Date()
            AppPreferences.edit().putLong("NetworkAccessTime", networkAccessTime!!.time).apply()
            Logger.log("Saved last network access time", className = "SecurityToken")
        }
    }

    suspend fun getStatus(): LockState {
        return when (getCurrentStatus()) {
            LockState.Valid -> LockState.Valid
            // Locked is re-evaluated through checkStatus without a callback.
            LockState.Locked -> checkStatus()
            LockState.Empty -> LockState.Empty
            else -> {
                // Try a refresh and return the actual state
                if (refreshTokenId != null) {
                    // Expired, and any other state not listed, tries a refresh; inside the
                    // one-minute throttle this just returns getCurrentStatus().
                    refreshIfNeeded()
                } else {
                    LockState.Expired
                }
            }
        }
    }

    /** Property form of [getCurrentStatus]. */
    val currentStatus: LockState
        /**
         * Java callers see this as currentStatus(), next to getCurrentStatus().
         */
        @JvmName("currentStatus") get() = getCurrentStatus()

    fun getCurrentStatus(): LockState {
        return when {
            // The checks run in order, so an empty token is Empty and an expired one is Expired
            // even when it would also be Locked.
            tokenValue.isNullOrEmpty() -> LockState.Empty
            // With expiresOn at 1,000,000 and the clock at 1,000,001 the token is Expired; equal
            // times still count as valid.
            expiresOn?.let { System.currentTimeMillis() > it.time } == true -> LockState.Expired
            // For example, with 86400 seconds and a last access 90,000,000 ms ago, 90,000,000 >=
            // 86,400,000 gives Locked; with networkAccessTime null the elapsed time is now + 1, so
            // any positive window locks.
            contentAccessTime > 0 && (System.currentTimeMillis() - (networkAccessTime?.time ?: -1)) >= (contentAccessTime * 1000) -> LockState.Locked
            else -> LockState.Valid
        }
    }

    suspend fun checkStatus(callback: TokenStatusCallback? = null): LockState {
        // Only a Locked status triggers any work; every other status is returned unchanged and the
        // callback is not called.
        var tokenStatus = getCurrentStatus()

        if (tokenStatus == LockState.Locked) {

            // Check for valid app state - otherwise cancel execution
            if (!PrilavikOne.isForegroundEnabled) {
                return tokenStatus
            }

            // Run the startup check again
            StartupChecker.checkStartup()
            // The status is read again after StartupChecker.checkStartup(), so the caller gets
            // whatever state it left behind.
            tokenStatus = getCurrentStatus()

            // Notify callback about new status?
            callback?.onStatus(tokenStatus)
        }

        return tokenStatus
    }

    @JvmStatic
    fun clearStoredToken() {
        // Remove from static variables
        setToken(null)
        // Both setters already remove their keys; the refresh token id, the refresh time and the
        // other settings stay stored.
        setExpiresOn(null)

        // Remove from local preferences as well
        AppPreferences.edit()
            .remove("BinarySecurityToken")
            .remove("BinarySecurityToken_ExpiresOn")
            .apply()
    }

    @JvmStatic
    fun clear() {
        // Clear both this and the preferences version
        clearStoredToken()
    }

    @Synchronized
    suspend fun refreshIfNeeded(callback: TokenStatusCallback? = null): LockState {
        var newStatus = LockState.Valid

        // Refresh no more than once a minute
        val currentTimeMillis = System.currentTimeMillis()

        // For example, a last refresh at 1,000,000 and a clock at 1,050,000 give 1,060,000 >=
        // 1,050,000, so the current status is returned and no callback fires.
        if (lastRefreshTokenTime + 60 * 1000 >= currentTimeMillis) {
            return getCurrentStatus()
        }

        // Now refresh
        var refreshSuccess = false

        // We will only attempt to refresh if we have a refresh token
        refreshTokenId?.let { refreshToken ->

            // JSON for refresh
            val postData = JSONObject().apply {
                put("refreshTokenId", refreshToken)
                // If tokenValue is null, org.json's put removes the accessToken key instead of
                // sending a null value.
                put("accessToken", tokenValue)
            }

            val response = HttpHelper.post("token/refresh", postData, requireToken = true)
            when (response) {
                is ApiSuccess -> {
                    Logger.debug("Token refresh: ${response.originalResponse?.isSuccessful}", className = "SecurityToken")
                    // Success requires an ApiSuccess whose body applyTokenResponse accepted,
                    // meaning the body had no error field.
                    refreshSuccess = applyTokenResponse(response.data).success
                }
                else -> {
                    Logger.debug("Error getting new token: ${response.originalResponse?.message()}", className = "SecurityToken")
                }
            }
        }

        // Did we have success ?
        if (refreshSuccess) {
            // Got a new token - store refresh attempt
            setLastRefreshTokenTime(System.currentTimeMillis())
            // Only a successful refresh records its time, so failed attempts are not throttled and
            // may be retried right away.
            newStatus = LockState.Valid
            // Notify the callback
            callback?.onStatus(newStatus)
        } else {
            // Failed to refresh. Report state
            newStatus = LockState.Expired
            // Notify the callback
            callback?.onStatus(newStatus)
        }

        // Without a refresh token id the result is Expired, and the callback is told Expired as
        // well.
        return newStatus
    }
}
