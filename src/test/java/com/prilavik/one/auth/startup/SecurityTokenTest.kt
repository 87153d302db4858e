/*
 * Checks how SecurityToken saves a token and derives its LockState from the expiry time and the
 * time since the last network access. tokenJson builds a server-style token reply whose expiry is
 * counted in seconds from now and whose content-access window is given as a string. The first test
 * walks one object through Empty, Locked, Valid, Expired and back to Locked. The second writes the
 * saved preference keys directly and expects them to be read back.
 */
package com.prilavik.one.auth.startup

import com.prilavik.one.util.AppPreferences
import com.prilavik.one.util.LockState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * expires is in epoch seconds: with the clock at 1,000,000,000,000 ms and expiresInSeconds 3600 it
 * becomes 1,000,003,600, and a negative value gives a time already past.
 */
private fun tokenJson(token: String, expiresInSeconds: Long, contentAccessSeconds: String) = JSONObject()
        .put("securityToken", token).put("tokenType", "Bearer").put("refreshTokenId", "r-$token")
        .put("expires", System.currentTimeMillis() / 1000 + expiresInSeconds)
        .put("contentAccessAllowedFor", contentAccessSeconds).toString()

@RunWith(RobolectricTestRunner::class)
class SecurityTokenTest {
    @Test
    fun theTokenIsSavedAndItsStatusFollowsItsTimes() {
        SecurityToken.clear()
        assertEquals(LockState.Empty, SecurityToken.currentStatus)

        SecurityToken.fromJson(tokenJson("t1", 3600, "3600"))
        // Without a network access since, the token is Locked; a successful call records one.
        assertEquals(LockState.Locked, SecurityToken.currentStatus)
        SecurityToken.saveNetworkAccessTime()
        assertEquals(LockState.Valid, SecurityToken.currentStatus)
        assertEquals("t1", AppPreferences.getString("BinarySecurityToken", null))
        assertEquals("r-t1", AppPreferences.getString("RefreshTokenId", null))
        // The string "3600" from the reply is stored as the long 3600, the same seconds value the
        // restore test writes by hand.
        assertEquals(3600L, AppPreferences.getLong("ContentAccessTime", 0))

        SecurityToken.fromJson(tokenJson("t2", -10, "3600"))
        assertEquals(LockState.Expired, SecurityToken.currentStatus)

        // Locked once the content-access window has passed since the last network access.
        SecurityToken.fromJson(tokenJson("t3", 3600, "1"))
        SecurityToken.saveNetworkAccessTime()
        assertEquals(LockState.Valid, SecurityToken.currentStatus)
        // 1.1 seconds is just past the one-second window t3 was given, so the status has to have
        // turned Locked.
        Thread.sleep(1100)
        assertEquals(LockState.Locked, SecurityToken.currentStatus)
    }
}

@RunWith(RobolectricTestRunner::class)
class SecurityTokenRestoreTest {
    @Test
    fun aTokenSavedByAnEarlierRunIsRestored() {
        // The keys fromJson saves, as an earlier run of the app left them.
        AppPreferences.edit().putString("BinarySecurityToken", "saved")
                .putLong("BinarySecurityToken_ExpiresOn", System.currentTimeMillis() + 3600000)
                .putLong("ContentAccessTime", 3600).apply()

        // The expiry is written here in milliseconds, while fromJson is given seconds; reading
        // Valid shows that the saved keys alone are enough to restore the token.
        assertEquals("saved", SecurityToken.token)
        assertEquals(LockState.Valid, SecurityToken.currentStatus)
    }
}
