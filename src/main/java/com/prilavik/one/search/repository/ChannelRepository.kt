/*
 * Loads the channel list from the "channels" endpoint once and shares it through one LiveData held
 * by the repository. The first getChannels call stores a LOADING resource and starts a coroutine.
 * That coroutine parses the response and posts SUCCESS, ERROR or TIMEOUT. Later calls return the
 * same LiveData without loading again.
 */
package com.prilavik.one.search.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.common.model.Resource
import com.prilavik.one.common.model.Status
import com.prilavik.one.http.ApiError
import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.main.profile.ChannelProfile
import com.prilavik.one.util.Logger
import kotlinx.coroutines.experimental.launch
import org.json.JSONException

/**
 * A helper class to share/reuse channel data.
 */
class ChannelRepository {
	private val channelsLiveData = MutableLiveData<Resource<List<ChannelProfile>>>()

	fun getChannels(): LiveData<Resource<List<ChannelProfile>>> {
		// Only a null value starts a load. After any result, including an error, later calls
		// return the stored value and make no new request.
		if (channelsLiveData.value == null) {
			val startState = Resource<List<ChannelProfile>>(Status.LOADING, null, 0)
			// setValue must run on the main thread, so getChannels must be called there. The
			// coroutine below uses postValue instead.
			channelsLiveData.value = startState

			launch {
				val response = HttpHelper.get("channels")
				when (response) {
					is ApiSuccess -> {
						val resultCode = response.response?.code() ?: 0
						val channels = ArrayList<ChannelProfile>()
						val channelJsons = response.json.optJSONArray("List")
						if (channelJsons == null) {
							Logger.d("Got a successful response for channels, but did not contain channel list.")
							channelsLiveData.postValue(startState.copy(status = Status.ERROR, code = resultCode))
						} else {
							// Entries that fail to parse are logged and skipped, so one bad entry
							// does not empty the list.
							for (i in 0 until channelJsons.length()) {
								try {
									channels.add(ChannelProfile.parse(channelJsons.getJSONObject(i)))
								} catch (e: JSONException) {
									Logger.d("Channel entry isn't a JSON object.", e, TAG)
								} catch (e: IllegalArgumentException) {
									Logger.d("Could not parse channel JSON.", e, TAG)
								}
							}

							channelsLiveData.postValue(Resource(Status.SUCCESS, channels, resultCode))
						}
					}
					is ApiError -> channelsLiveData.postValue(startState.copy(status = Status.TIMEOUT))
					else -> channelsLiveData.postValue(startState.copy(Status.ERROR))
				}
			}
		}

		return channelsLiveData
	}

	private companion object {
		private const val TAG = "ChannelRepository"
	}
}
