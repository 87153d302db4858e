package com.prilavik.one.chat.service

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.chat.models.ChatActor
import com.prilavik.one.chat.models.ChatChannel
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.util.Logger
import com.prilavik.one.util.UserInfo
import com.twilio.chat.Channel
import com.twilio.chat.Member
import com.twilio.chat.Message
import org.json.JSONArray

internal object ChatService {
    private const val TAG = "PrilavikChatService"

    private val channelListeners = HashMap<Long, List<ChannelListener2>>()

    val channels: LiveData<List<ChatChannel>> = MutableLiveData()
    val activeChannel: LiveData<ChatChannel> = MutableLiveData()

    private val actors: LiveData<List<ChatActor>> = MutableLiveData()

    fun loadChannels() = ServiceHelper.launchChatJobSync { refreshChannels() }

    private suspend fun refreshChannels() {
        val response = HttpHelper.get("chat/User/Channels")
        val newChannelList = ArrayList<ChatChannel>()

        if (response.httpResponse?.c() == 200) {
            val channelData = response.data as JSONArray

            for (i in 0 until channelData.length()) {
                try {
                    val channel = channelData.optJSONObject(i)
                    newChannelList.add(ChatChannel.fromJson(channel))
                } catch (e: IllegalArgumentException) {
                    Logger.d("Couldn't get channel data at index $i. JSON: $channelData", e, TAG)
                }
            }

            // Update unread messages
            val unreadMessages = newChannelList.map { it.unreadMessages }.sum()
            if (ChannelUnreadHolder.unreadCount.value == null || ChannelUnreadHolder.unreadCount.value != unreadMessages) {
                ChannelUnreadHolder.unreadCount.value = unreadMessages
            }

            updateActorList(newChannelList.mapNotNull { it.createdBy })
        } else {
            Logger.d("Error getting channels: ${response.data}", tag = TAG)
        }

        TwilioChatService.joinChannels(newChannelList.map { it.key })
        (channels as MutableLiveData<List<ChatChannel>>).value = newChannelList
    }

    fun addMessage(
        oneChannelId: Long,
        index: Long,
        messageKey: String,
        twilioMessage: Message
    ) = ServiceHelper.launch {
        // Fetch the One message from the API
        val chatMessage = fetchMessage(oneChannelId, index, false, messageKey) ?: return@launch

        // Update the channel the message belongs to
        channels.value?.firstOrNull { it.key == twilioMessage.channelSid }?.let { channel ->
            // Update unread messages, if needed
            val activeUser = UserInfo.oneUserId
            val unreadMessages =
                if (activeUser == null || chatMessage.actorId != activeUser)
                    channel.unreadMessages + 1
                else
                    channel.unreadMessages

            updateChannel(channel.copy(unreadMessages = unreadMessages, lastMessage = chatMessage))
        }

        // Notify channel listeners
        channelListeners[oneChannelId]?.forEach { it.onMessageReceived(chatMessage) }
    }

    fun notifyChannelsChanged() = ServiceHelper.launch {
        TwilioChatService.channels.updateChannels(twilioChannelsData)
    }

    internal fun findActorByIdentity(listeners: List<ChannelListener2>, member: Member) =
        ServiceHelper.launch { findActorByIdentity(listeners, member.identity) }

    private suspend fun findActorByIdentity(listeners: List<ChannelListener2>, identity: String) {
        val actorId = identity.toLong()
        val actor = fetchActorNames(listOf(actorId)).firstOrNull { it.id == actorId }

        actor?.let { actor ->
            listeners.forEach { listener -> listener.onActorFound(actor) }
        }
    }

    fun findActorById(listeners: List<ChannelListener2>, actorId: Long) =
        ServiceHelper.launch { fetchAndNotifyActor(listeners, actorId) }

    private suspend fun fetchAndNotifyActor(listeners: List<ChannelListener2>, actorId: Long) {
        fetchActorNames(listOf(actorId)).firstOrNull { it.id == actorId }?.let { newActor ->
            listeners.forEach { it.onActorUpdated(newActor) }
        }
    }

    fun resetChatData() = ServiceHelper.launch { clearChatData() }

    private suspend fun clearChatData() {
        setTwilioChannels(emptyList())
        (channels as MutableLiveData<List<ChatChannel>>).postValue(null)
        (activeChannel as MutableLiveData<ChatChannel>).postValue(null)
        (actors as MutableLiveData<List<ChatActor>>).postValue(null)
        TwilioChatService.channels.removeListener(twilioChannelsData)
        TwilioChatService.shutdown()
    }

    object ChannelIdMapper : (ChatChannel) -> String {
        override fun invoke(channel: ChatChannel): String = channel.id.toString()
    }

    object ChannelDescriptionMapper : (Channel) -> String {
        override fun invoke(channel: Channel): String =
            try {
                "success - id=${channel.attributes.optLong("ChannelId")}"
            } catch (e: NullPointerException) {
                "fail - $channel"
            }
    }

    fun addChannel(
        channelId: Long,
        channelIds: List<String>,
        newChannelList: MutableList<ChatChannel>
    ) = ServiceHelper.launch {
        val fetchedChannel = fetchChannel(channelId)
        fetchedChannel.channel2?.let { channel ->
            newChannelList.add(channel)
            (channels as MutableLiveData<List<ChatChannel>>).value = newChannelList
        }
    }
}
