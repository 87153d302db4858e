package com.prilavik.one.chat.service

import androidx.annotation.MainThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.prilavik.one.chat.conversation.ChatChannel
import com.prilavik.one.util.Logger
import com.twilio.chat.Channel
import kotlinx.coroutines.experimental.launch
import org.json.JSONObject

object ChatService {

    private val _channels = MutableLiveData<List<ChatChannel>?>()
    val channels: LiveData<List<ChatChannel>?>
        get() = _channels

    /**
     * Last Twilio channel list seen, kept as the base for the next diff.
     */
    private var twilioChannels: List<Channel> = listOf()

    // Reconciles the incoming Twilio channels with the cached chat channels:
    // drops channels that went away and fetches the ones not known yet.
    private fun syncChannels(list: List<Channel>?) {
        // Works on a copy of the published list, or an empty one if nothing was published yet.
        val chatChannels = channels.value?.toMutableList() ?: mutableListOf()
        // A null list counts every known channel as removed.
        val removed = twilioChannels - (list ?: emptyList())
        for (removedChannel in removed) {
            removedChannel.removeAllListeners()
            chatChannels.firstOrNull { it.key == removedChannel.sid }?.run {
                chatChannels.remove(this)
            }
        }
        // Null when the incoming list is null, so nothing is fetched then.
        val added = list?.minus(twilioChannels)
        if (added != null)
            for (addedChannel in added) {
                val json: JSONObject = try {
                    addedChannel.attributes
                } catch (npe: NullPointerException) {
                    Logger.d("This shouldn't happen!! content was: ${added.joinToString { it.sid }}", npe, "PrilavikChatService")
                    // A channel whose attributes cannot be read is skipped and does not stop the
                    // rest.
                    continue
                }
                // optLong gives 0 when "ChannelId" is missing or not numeric, and 0 still passes
                // the check below.
                val chatId: Long = json.optLong("ChannelId")
                if (chatId >= 0) {
                    // Only ids with no cached channel are fetched from the server.
                    val chatChannel = chatChannels.firstOrNull { it.id == chatId }
                    if (chatChannel == null) {
                        // Runs as a coroutine, so this method returns before the request finishes.
                        launch {
                            try {
                                val apiChannel =
                                    RequestHelpers.performCrmServiceRequest("Chat/Channel/$chatId") {
                                        it.method = HttpMethod.Get
                                    }.invoke<ChatChannel>()
                                chatChannels.add(apiChannel)
                            } catch (ex: Exception) {
                                Logger.d(
                                    "Error parsing chat channel!  RAW JSON: ${chatChannels.joinToString(
                                        transform = ChannelIdMapper2
                                    )}",
                                    ex, "PrilavikChatService")
                                Logger.e(added.toString(), ex, "PrilavikChatService")
                            }
                        }
                    }
                }
            }

        Logger.a("twilioChannels In: ${list?.size} twilioChannels: ${twilioChannels.size} added: ${added?.size} removed: ${removed.size}", tag = "PrilavikChatService")

        // A null list clears the diff base and publishes null rather than an empty list.
        if (list == null) {
            twilioChannels = listOf()
            _channels.value = null
        } else {
            // map copies the list, so later changes to the caller's list do not shift the diff
            // base.
            twilioChannels = list.map { it }
            _channels.value = chatChannels
        }

    }

    @MainThread
    object ChannelListObserver : Observer<List<Channel>?> {

        /**
         * Every change to the Twilio channel list goes through syncChannels.
         */
        override fun onChanged(t: List<Channel>?) {
            syncChannels(t)
        }

    }

    /**
     * Turns a channel into its id for the error log line.
     */
    object ChannelIdMapper2 : (ChatChannel) -> String {
        override fun invoke(channel: ChatChannel): String {
            return channel.id.toString()
        }
    }

}
