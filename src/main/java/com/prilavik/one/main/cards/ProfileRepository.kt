/*
 * Fetches a channel or user profile over HTTP, exposes the result as LiveData, and posts channel
 * subscriptions. fetchProfile returns an empty MutableLiveData at once. A coroutine on the UI
 * dispatcher then picks the path and API version by profile type, requests the profile, parses the
 * body with the matching parser and sets one ProfileResponse.
 */
package com.prilavik.one.main.cards

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.main.profile.ChannelProfile
import com.prilavik.one.main.profile.Profile
import com.prilavik.one.main.profile.ProfileType
import com.prilavik.one.main.profile.UserProfile
import com.prilavik.one.util.Logger
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class ProfileRepository {

    /**
     * statusCode holds the HTTP code only after a successful parse; 0 marks a failed request and
     * -1 a parse error, both with a null profile.
     */
    data class ProfileResponse(val statusCode: Int, val profile: Profile?)

    fun fetchProfile(id: Long, profileType: ProfileType): LiveData<ProfileResponse> {
        val data = MutableLiveData<ProfileResponse>()

        /**
         * LiveData.setValue must run on the main thread, which the UI dispatcher provides.
         */
        launch(UI) {

            // For example, USER with id 42 becomes "users/profiles/42" on the NEW version.
            val (path, apiVersion) = when (profileType) {
                ProfileType.CHANNEL -> Pair("channels/%d", HttpHelper.ApiVersion.V2)
                ProfileType.USER -> Pair("users/profiles/%d", HttpHelper.ApiVersion.NEW)
            }

            val response = HttpHelper.get(String.format(path, id), apiVersion)
            val httpResponse = response.response
            if (httpResponse != null && httpResponse.isSuccessful && response is ApiSuccess) {
                try {
                    val profile = when (profileType) {
                        ProfileType.CHANNEL -> ChannelProfile.parse(response.data)
                        ProfileType.USER -> UserProfile.parse(response.data)
                    }
                    data.value = ProfileResponse(httpResponse.code(), profile)
                } catch (e: IllegalArgumentException) {
                    Logger.error("Error creating profile.", e, "ProfileRepository")
                    data.value = ProfileResponse(-1, null)
                }
            } else {
                data.value = ProfileResponse(0, null)
            }
        }

        return data
    }

    suspend fun subscribe(channelId: Long, force: Boolean): Boolean {
        val response = HttpHelper.post(String.format("channels/%d/subscribe", channelId), force)
        // A missing response counts as failure.
        return response.response?.isSuccessful == true
    }
}
