/*
 * Holds the signed-in user's profile in process-wide state, restored on first use from JSON kept
 * in shared preferences. loadFromJson sets names and email, stores the image URL, id and company,
 * logs a masked email, starts image loading and saves the JSON so the next start can replay it.
 * Email and names each have their own lock; the other fields are unguarded. Bound image views are
 * held weakly and receive every new profile bitmap: first an initials avatar, then any downloaded
 * picture.
 */
package com.prilavik.one.util

import android.graphics.Bitmap
import android.widget.ImageView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.PicassoManager
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Collections
import java.util.WeakHashMap

object UserInfo {
    private var email : String? = null
    private var encodedEmail : String? = null
    private var firstName : String? = null
    private var lastName : String? = null
    private var fullName : String? = null

    private var profileImage : Bitmap? = null
    private var profileImageUrl : String? = null

    private var oneUserId : Long? = null

    private var companyName: String? = null

    private val emailLock = Any()
    private val nameLock = Any()

    /**
     * Backed by a WeakHashMap, so bound views that nothing else references drop out of the set
     * instead of being kept alive.
     */
    private val imageViews = Collections.newSetFromMap(WeakHashMap<ImageView, Boolean>())

    /**
     * Declared after the locks and imageViews, so those are already initialised when loadFromJson
     * runs from here.
     */
    init {
        // Remove old preference.
        AppPreferences.sharedPreferences.edit()
            .remove("firstname")
            .remove("lastname")
            .remove("fullname")
            .apply()

        // Restore user information from the stored json
        val userData = AppPreferences.sharedPreferences.getString("com.prilavik.one.PREF_KEY_USER_DATA", null)
        // Replaying through loadFromJson also saves the same JSON again and restarts image
        // loading.
        if (userData != null) {
            loadFromJson(JSONObject(userData))
        }
    }

    /**
     * User's email
     */
    fun getEmail(): String? {
        // Double-checked lazy load: the outer check avoids locking once an email is set, and the
        // inner check stops two threads from both reading preferences. If nothing is stored, email
        // stays null and later calls read preferences again.
        if (email == null) {
            synchronized(emailLock) {
                if (email == null) {
                    email = AppPreferences.sharedPreferences.getString("UserEmailAddress", null)
                    encodedEmail = encodeEmail(email)
                }
            }
        }

        return email
    }

    fun setEmail(email: String?) {
        synchronized(emailLock) {
            // An unchanged address skips the preferences write and leaves encodedEmail as it is.
            if (this.email != email) {
                this.email = email
                encodedEmail = encodeEmail(email)

                AppPreferences.sharedPreferences.edit().putString("UserEmailAddress", email).apply()
            }
        }
    }

    /**
     * User's email encoded according to x-www-form-urlencoded standard
     */
    fun getEncodedEmail() = synchronized(emailLock) {
        encodedEmail
    }

    /**
     * User's first name
     */
    fun getFirstName() = synchronized(nameLock) {
        firstName
    }

    /**
     * User's last name
     */
    fun getLastName() = synchronized(nameLock) {
        lastName
    }

    /**
     * User's full name
     */
    fun getFullName() = synchronized(nameLock) {
        fullName
    }

    fun setProfileImage(image: Bitmap?) {
        profileImage = image

        for (imageView in imageViews) {
            imageView.setImageBitmap(profileImage)
        }
    }

    /**
     * User's profile image url
     */
    fun getProfileImageUrl(): String? {
        // Built from the encoded email only when no URL came from the JSON, then cached; a later
        // email change does not rebuild it until loadFromJson or clearUser resets it.
        if (profileImageUrl == null && getEncodedEmail() != null) {
            // The backend needs the user's email for returning the image
            profileImageUrl = "${PrilavikOne.getServerBaseUrl()}/api/v2/profile/pic/?email=${getEncodedEmail()}"
        }

        return profileImageUrl
    }

    /**
     * User's id
     */
    fun getOneUserId() = synchronized(nameLock) { oneUserId }

    /**
     * User's company name
     */
    fun getCompanyName() = companyName

    /**
     * Loads user information from the provided JSON object
     * @param json JSON containing user information to load
     */
    fun loadFromJson(json: JSONObject) {
        Logger.info("Obtained user information")

        setNames(
            firstName = json.getStringOrNull("FirstName"),
            lastName = json.getStringOrNull("LastName"),
            fullName = json.getStringOrNull("FullName")
        )
        setEmail(json.getStringOrNull("Email"))

        profileImageUrl = json.getStringOrNull("ImageUrl")
        // A missing or non-numeric OneUserId becomes 0 rather than null; only clearUser sets it
        // back to null.
        oneUserId = json.optLong("OneUserId", 0)

        companyName = json.getStringOrNull("CompanyName")

        updateMaskedEmail()

        loadProfileImage()

        saveUserData(json)
    }

    /**
     * Clears all user information from memory and preferences
     */
    fun clearUser() {
        // Bound views are dropped first, so the setProfileImage(null) call below updates no view.
        imageViews.clear()

        AppPreferences.sharedPreferences
            .edit()
            .remove("UserEmailAddress")
            .remove("com.prilavik.one.PREF_KEY_USER_DATA")
            .apply()

        setEmail(null)
        encodedEmail = null

        firstName = null
        lastName = null
        fullName = null

        setProfileImage(null)
        profileImageUrl = null

        oneUserId = null
    }

    fun bindProfileImage(target: ImageView) {
        target.setImageBitmap(profileImage)
        imageViews.add(target)
    }

    private fun saveUserData(json: JSONObject) {
        AppPreferences.sharedPreferences
            .edit()
            .putString("com.prilavik.one.PREF_KEY_USER_DATA", json.toString())
            .apply()
    }

    private fun setNames(firstName: String?, lastName: String?, fullName: String?) {
        synchronized(nameLock) {
            this.firstName = firstName
            this.lastName = lastName
            this.fullName = fullName
        }
    }

    private fun loadProfileImage() = launch(UI) {
        val first = getFirstName()
        // Uses the first character of each name; both names must be non-blank for an avatar, e.g.
        // Ana and Lee give AL.
        val firstPart = if (first != null && !first.isBlank()) first[0] else null
        val last = getLastName()
        val secondPart = if (last != null && !last.isBlank()) last[0] else null

        if (firstPart != null && secondPart != null) {
            // We set a default profile image with the user's initials
            val initials = "$firstPart$secondPart"
            setProfileImage(ImageUtils.createLetterAvatar(initials))
        }

        // The initials avatar shows at once and is replaced only if the download returns a bitmap;
        // a null result leaves it in place.
        getProfileImageUrl()?.let {
            // We load the profile image in the background
            PicassoManager.loadBitmap({
                it?.let {
                    bitmap -> setProfileImage(bitmap)
                }
            }, it, true)
        }
    }

    private fun encodeEmail(email: String?): String? {
        return if (email != null) {
            val charset = Charsets.UTF_8
            URLEncoder.encode(email, charset.name())
        } else {
            null
        }
    }

    private fun updateMaskedEmail() {
        if (getEmail() != null) {
            getEmail()?.let { emailVal ->
                val initialPart = emailVal.substringBefore("@")
                val domain = emailVal.substringAfter("@", "")
                val domainPart = if (domain.isNotEmpty()) "@$domain" else ""

                val minCharacters = 3
                val shownCharacters = if (initialPart.length < minCharacters) "" else initialPart.substring(0, minCharacters)

                AppLogger.logLoggedInUser("$shownCharacters\u2026$domainPart")
            }
        }
    }
}
