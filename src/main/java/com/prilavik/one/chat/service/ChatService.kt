/*
 * Keeps the app's in-memory chat state (channel list, active channel, known actors and per-channel
 * Twilio members) and joins the app's HTTP chat API to Twilio Chat events. connect passes this
 * object to TwilioChatService.init. onClientInitialized, the ChatServiceContract callback, loads
 * channels over HTTP and then starts observing the Twilio channel list through
 * ChannelListObserver, which calls syncChannels to drop channels that went away and fetch new
 * ones. Twilio callbacks match a Twilio channel sid to ChatChannel.key, update the channel list
 * and badge, and notify ChannelListeners registered per app channel id. The suspending REST
 * wrappers log and return an empty result on a failing status.
 */
package com.prilavik.one.chat.service

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.annotation.MainThread
import com.prilavik.one.chat.conversation.ChatActor
import com.prilavik.one.chat.conversation.ChatChannel
import com.prilavik.one.chat.conversation.ChatConversation
import com.prilavik.one.chat.conversation.ChatMessage
import com.prilavik.one.chat.conversation.PrilavikConversation
import com.prilavik.one.chat.conversation.MemberUpdate
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.ApiResponse
import com.prilavik.one.http.MultipartBuilder
import com.prilavik.one.util.Logger
import com.prilavik.one.util.UserInfo
import com.twilio.chat.Channel
import com.twilio.chat.Member
import com.twilio.chat.Message
import kotlinx.coroutines.experimental.Dispatchers
import kotlinx.coroutines.experimental.GlobalScope
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.Main
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Date

object ChatService : ChatServiceContract {
    /**
     * Used by the log calls in refreshChannels; the other methods pass the same text as a literal.
     */
    private const val TAG = "PrilavikChatService"

    /**
     * Keyed by the app channel id, not the Twilio sid; a channel that never had a listener has no
     * entry, so notify sites skip it through ?.
     */
    private val channelUpdateListeners by lazy { mutableMapOf<Long, MutableList<ChannelListener>>() }
    /**
     * These three are typed as LiveData so the getters hand out read-only views, and writers cast
     * back to MutableLiveData. Each holds null until the first post and again after resetChatData.
     */
    private val activeChannel: LiveData<ChatChannel> = MutableLiveData()
    private val actors: LiveData<List<ChatActor>> = MutableLiveData()
    private val channels: LiveData<List<ChatChannel>> = MutableLiveData()

    /**
     * Twilio Member objects per app channel id; addChannelListener replays them to a newly
     * registered listener.
     */
    private val channelMembers: MutableMap<Long, MutableSet<Member>> = mutableMapOf()
    /**
     * The Twilio channel list from the previous syncChannels run, used as the baseline for the
     * added/removed diff and read by initialize.
     */
    private var twilioChannels: List<Channel> = listOf()

    fun getActiveChannel(): LiveData<ChatChannel> = activeChannel
    fun getActors(): LiveData<List<ChatActor>> = actors
    fun getChannels(): LiveData<List<ChatChannel>> = channels

    /**
     * Only hands this object to TwilioChatService.init; channel loading starts later, in
     * onClientInitialized.
     */
    fun connect(){
        ChatManager.userName.postValue(UserInfo.getFullName())
        TwilioChatService.init(this)
    }

    /**
     * Runs on the main dispatcher because LiveData.observeForever must be called on the main
     * thread. The observer stays attached until clearChatData removes it.
     */
    fun startSync(): Job = GlobalScope.launch(Dispatchers.Main) {
        TwilioChatService.getChannels().observeForever(ChannelListObserver)
    }

    /**
     * If members are already cached for this channel, the new listener gets them at once instead
     * of waiting for the next member change.
     */
    fun addChannelListener(conversationId: Long, listener: ChannelListener) {
        val listeners = channelUpdateListeners.getOrPut(conversationId) { mutableListOf() }
        listeners.add(listener)

        channelMembers[conversationId]?.let { listener.onMembersChanged(it.toList()) }
        channelUpdateListeners[conversationId] = listeners
    }

    /**
     * Removes the listener from every channel it was registered on; lists left empty stay in the
     * map.
     */
    fun removeChannelListener(listener: ChannelListener) = channelUpdateListeners.forEach {
        if (it.value.contains(listener)) it.value.remove(listener)
    }

    @Synchronized
    private fun initialize(): Job = launch {
        // Reads each Twilio channel's ChannelId attribute and fetches that channel from the API.
        // Fetches that yield no channel are dropped by mapNotNull, so the posted list can be
        // shorter than twilioChannels.
        val loadedChannels = twilioChannels.mapNotNull { fetchChannel(it.attributes.optLong("ChannelId")).channel }
        (channels as MutableLiveData<List<ChatChannel>>).postValue(loadedChannels)
    }

    /**
     * Pairs the HTTP status with the parsed channel. The channel is non-null only on a 200 whose
     * body parses, and parsing also adds the channel's creator to the actor cache.
     */
    suspend fun fetchChannel(channelId: Long): ChannelResult {
        HttpHelper.get("chat/User/Channels/$channelId").let {
            // A missing response counts as code 0, so a request that got no response takes the
            // error branch.
            if ((it.response?.code() ?: 0) == 200) {
                return try {
                    val result = ChatChannel.fromJson(it.data as JSONObject)
                    result.createdBy?.let { user -> updateActors(listOf(user)) }
                    ChannelResult(200, result)
                } catch (e: IllegalArgumentException) {
                    Logger.error("Error while getting channel data", e, "PrilavikChatService")
                    // A 200 whose body fails to parse is reported with code 0, not 200.
                    ChannelResult(0, null)
                }
            } else Logger.error("Error getting channel: $channelId - ${it.data}", tag = "PrilavikChatService")
            // For example, a 404 yields ChannelResult(404, null), and no response at all yields
            // ChannelResult(0, null).
            return ChannelResult(it.response?.code() ?: 0, null)
        }
    }

    /**
     * Succeeds only on exactly 200; any other 2xx is logged and returns false, unlike reportAbuse,
     * which accepts 200..299.
     */
    suspend fun leaveChannel(channelId: Long): Boolean {
        // Leave Channel
        HttpHelper.post("chat/Channels/$channelId/Leave").let {
            if ((it.response?.code() ?: 0) == 200) {
                return true
            } else Logger.error("Error leaving channel: $channelId - ${it.data}", tag = "PrilavikChatService")
        }
        return false
    }

    /**
     * Returns the parsed conversation and merges its members into the actor cache. Returns null on
     * a non-200 status or a JSONException.
     */
    suspend fun fetchMessages(channelId: Long): ChatConversation? {
        // Fetch Channel Messages
        HttpHelper.get("chat/Channels/$channelId/Messages").let {
            if ((it.response?.code() ?: 0) == 200) {
                try {
                    val response = ChatConversation.parse(channelId, it.data as JSONObject)
                    updateActors(response.members)
                    return response
                } catch (e: JSONException) {
                    Logger.error("Error getting conversation/messages for Channel: $channelId ${it.data}", e, "PrilavikChatService")
                }
            } else Logger.error("Error getting conversation/messages for Channel: $channelId ${it.data}", tag = "PrilavikChatService")
            return null
        }
    }

    /**
     * The preview flag is sent as a literal true/false query value, and clientPostId goes through
     * to ChatMessage.parse. On success the sender is added to the actor cache.
     */
    suspend fun fetchMessage(channelId: Long, messageId: Long, preview: Boolean, clientPostId: String): ChatMessage? {
        // Fetch Channel Message
        HttpHelper.get("chat/Channels/$channelId/Messages/$messageId?preview=${if (preview) "true" else "false"}").let {
            if ((it.response?.code() ?: 0) == 200) {
                return try {
                    return ChatMessage.parse(it.data as JSONObject, clientPostId = clientPostId).also { message ->
                        message.actor?.let { user -> updateActors(listOf(user)) }
                    }
                } catch (e: IllegalArgumentException) {
                    Logger.error("Error getting message ChannelId: $channelId MessageId: $messageId Result: ${it.data}", e, "PrilavikChatService")
                    null
                }
            } else Logger.error("Error getting message ChannelId: $channelId MessageId: $messageId Result: ${it.data}", tag = "PrilavikChatService")
            return null
        }
    }

    /**
     * Picks the endpoint by whether an image is attached; clientPostId is appended to the query
     * without encoding. The raw ApiResponse is returned, so the caller must check the status.
     */
    suspend fun sendMessage(channelId: Long, message: String, clientPostId: String, image: ByteArray?): ApiResponse<Any?> {
        // Post message
        val url: String
        val content = if (image == null) {
            url = "chat/Channels/$channelId/Message?clientPostId=$clientPostId"
            // The text becomes a JSON string literal, e.g. hello becomes "hello" with the quotes.
            JSONObject.quote(message)
        } else {
            url = "chat/Channels/$channelId/RichMessage?clientPostId=$clientPostId"
            // Multipart body: the JPEG is named after the current epoch milliseconds, plus a
            // Message text part.
            MultipartBuilder()
                .addPart(MultipartBuilder.FilePart("Attachment", "${Date().time}.jpg", image, "image/jpeg"))
                .addPart(MultipartBuilder.StringPart("Message", message))
        }
        return HttpHelper.post(url, content)
    }

    /**
     * The search text is URL-encoded as UTF-8, e.g. "Ann Lee" becomes Ann+Lee. Results are not
     * merged into the actor cache. The list is empty both when nothing matches and when the
     * request fails.
     */
    suspend fun searchActors(searchText: String): List<ChatActor> {
        HttpHelper.get("chat/Users?search=${URLEncoder.encode(searchText, "UTF-8")}").let {
            if ((it.response?.code() ?: 0) == 200) {
                val jsonResult = it.data as JSONArray
                val result = mutableListOf<ChatActor>()
                for (i in 0 until jsonResult.length()) result.add(ChatActor.fromJson(jsonResult.getJSONObject(i)))
                return result
            } else Logger.error("Error searching for actors: SearchText: ($searchText) Result: $it", tag = "PrilavikChatService")
        }
        return listOf()
    }

    /**
     * The ids are posted as a JSON array body, e.g. [12,34].
     */
    suspend fun inviteMembers(channelId: Long, members: List<Long>): Boolean {
        HttpHelper.post("chat/Channels/$channelId/Invite", JSONArray(members)).let {
            if ((it.response?.code() ?: 0) == 200) {
                return true
            } else Logger.error("Error inviting members to ChannelId: $channelId Members: ($members) Result: $it", tag = "PrilavikChatService")
        }
        return false
    }

    suspend fun fetchActorNames(ids: List<Long>): List<ChatActor> {
        // The ids are serialized as a JSON array and then URL-encoded into one query value, e.g.
        // [5,7] becomes %5B5%2C7%5D.
        val encodedIds = URLEncoder.encode(JSONArray(ids).toString(), "UTF-8")
        HttpHelper.get("chat/Users/Names?jsonArray=$encodedIds").let {
            if ((it.response?.code() ?: 0) == 200) {
                val jsonResult = it.data as JSONArray
                val result = mutableListOf<ChatActor>()
                for (i in 0 until jsonResult.length()) result.add(ChatActor.fromJson(jsonResult.getJSONObject(i)))

                // Merges the fetched actors into the shared cache before returning them.
                updateActors(result)

                return result
            } else Logger.error("Error getting members MemberIds: ($ids) Result: $it", tag = "PrilavikChatService")
        }
        return listOf()
    }

    /**
     * Returns the new channel's id, or 0 on failure, so callers can treat 0 as "not created". On
     * success the channel is also made the active channel.
     */
    suspend fun createConversation(message: PrilavikConversation): Long {
        Logger.info("Create conversation Message: ${message.toJson()}")
        HttpHelper.post("chat/Channels", message.toJson()).let {
            if ((it.response?.code() ?: 0) == 200) {
                val data = it.data as JSONObject
                val channel = ChatChannel.fromJson(data)

                val channelId = channel.id
                // Works on a copy so the list currently held by the LiveData is not changed before
                // the post.
                val activeChannels: MutableList<ChatChannel> = channels.value?.toMutableList() ?: mutableListOf()
                val existingChannel = activeChannels.find { ch -> ch.id == channelId }

                // A channel whose id is already listed is not appended again, but it is still
                // posted as the active channel below.
                if (existingChannel == null) {
                    activeChannels.add(channel)

                    (channels as MutableLiveData<List<ChatChannel>>).postValue(activeChannels)
                    Logger.info("Conversation created: ${channel.title}")
                } else {
                    Logger.info("Conversation already existed: ${existingChannel.title}")
                }
                (activeChannel as MutableLiveData<ChatChannel>).postValue(channel)

                return channelId
            } else Logger.error("Error Creating Conversation: ($message) Result: $it", tag = "PrilavikChatService")
            return 0
        }
    }

    /**
     * Any 2xx status counts as success.
     */
    suspend fun reportAbuse(channelId: Long): Boolean{
        HttpHelper.post("chat/Channels/$channelId/reportabuse").let {
            if ((it.response?.code() ?: 0) in 200..299) {
                return true
            } else Logger.error("Error reporting chat abuse - channel: $channelId - ${it.data}", tag = "PrilavikChatService")
        }
        return false
    }

    /**
     * Steps in order: refetch the channels named by the cached Twilio list, reload the full list
     * over HTTP, then begin observing the Twilio channel list. Both of the first two steps post to
     * channels.
     */
    override fun onClientInitialized() {
        initialize()
        loadChannels()

        // startSync launches its own main-dispatcher coroutine, so this call returns right away.
        launch(UI) { startSync() }
    }

    suspend fun createDirectConversation(otherPartyId: Long): Long {
        // Lists the other party as the only member and uses DIRECT_CHANNEL_TYPE; the result comes
        // from createConversation, so it is 0 on failure.
        val request = PrilavikConversation(null, listOf(otherPartyId), true, DIRECT_CHANNEL_TYPE)
        return createConversation(request)
    }

    fun onLastMessageArrived(message: Message) {
        Logger.info("onLastMessageArrived: ${message.sid}", tag = "PrilavikChatService")
        // optLong reads a missing attribute as 0, which the positive-id check below rejects.
        val channelId = message.attributes.optLong("ChannelId")
        val messageId = message.attributes.optLong("MessageId")
        val clientPostId = message.attributes.optString("ClientPostId")
        Logger.info("onMessageAdded with ChannelId: $channelId MessageId: $messageId", tag = "PrilavikChatService")
        // Both ids must be positive, so messages lacking either attribute are ignored. If the
        // fetch fails, neither the channel nor the listeners are told.
        if (channelId > 0 && messageId > 0) addMessage(channelId, messageId, clientPostId, message)
    }

    fun onMemberAdded(member: Member) {
        Logger.info("onMemberAdded: ${member.identity}", tag = "PrilavikChatService")
        // The Twilio channel is matched by sid against ChatChannel.key; members of channels not
        // yet in the list are ignored.
        channels.value?.find { it.key == member.channel?.sid }?.let { channel ->
            updateChannel(channel.copy(memberCount = channel.memberCount + 1))
            channelUpdateListeners[channel.id]?.let { listeners ->
                launch {
                    // The Twilio identity is treated as the numeric app user id. fetchActorNames
                    // also merges the result into the actor cache.
                    val addedActors = fetchActorNames(listOf(member.identity.toLong()))
                    listeners.forEach { it.onActorsAdded(addedActors) }
                }
            }
        }
    }

    fun onMemberDeleted(member: Member) {
        Logger.info("Received onMemberDeleted: ${member.identity} ${member.sid} ${member.channel?.sid}", tag = "PrilavikChatService")
        // A null identity becomes 0.
        val memberId = member.identity?.toLong() ?: 0L
        channels.value?.find { it.key == member.channel?.sid }?.let { channel ->
            if (memberId == UserInfo.getOneUserId()) removeChannel(channel.id) // The logged in user was removed
            else {
                updateChannel(channel.copy(memberCount = channel.memberCount - 1))
                channelUpdateListeners[channel.id]?.let { listeners ->
                    launch {
                        // Only actors already in the cache are reported; if the id is unknown, no
                        // listener is called.
                        val removedActor = actors.value?.find { it.id == memberId } ?: return@launch
                        listeners.forEach { it.onActorRemoved(removedActor) }
                    }
                }
            }
        }
    }

    fun onMemberUpdated(updateMember: MemberUpdate) {
        Logger.info("Received onMemberUpdated: ${updateMember.member.identity} Reason: ${updateMember.reason.value} ${updateMember.reason.name}", tag = "PrilavikChatService")
        // Only read-position updates are handled; other update reasons are only logged.
        if (updateMember.reason == Member.UpdateReason.LAST_CONSUMED_MESSAGE_INDEX) {
            channels.value?.find { it.key == updateMember.member.channel?.sid }?.let { channel ->
                val memberId = updateMember.member.identity.toLong()
                // A change to the user's own read position zeroes the channel's unread count
                // (updateChannel then recomputes the badge). Another member's position is passed
                // on to the listeners.
                if (memberId == UserInfo.getOneUserId()) {
                    // The logged in user ConsumedMessageIndex was updated
                    updateChannel(channel.copy(unreadMessages = 0))
                } else {
                    channelUpdateListeners[channel.id]?.forEach {
                        it.onLastConsumedMessageIndexUpdated(updateMember.member.lastConsumedMessageIndex)
                    }
                }
            }
        }
    }

    /**
     * Note: There's no way to map Twilio Member to Chat Channel directly.  The only identifier
     * is the sid.
     */
    @Synchronized
    fun addChannelMember(channel: Channel, member: Member) {
        // Returns silently while the channel is not yet in the channel list, so members reported
        // before the channel loads are not stored.
        val channelId = channels.value?.find { it.key == channel.sid }?.id ?: return

        val members = channelMembers[channelId] ?: mutableSetOf()
        // Being a set, it ignores a member equal to one already stored.
        members.add(member)
        channelMembers[channelId] = members

        channelUpdateListeners[channelId]?.forEach {
            // Each listener gets a fresh list copy, not the live set.
            it.onMembersChanged(members.toList())
        }
    }

    /**
     * Note: There's no way to map Twilio Member to Chat Channel directly.  The only identifier
     * is the sid.
     */
    @Synchronized
    fun removeChannelMember(channel: Channel, member: Member) {
        val channelId = channels.value?.find { it.key == channel.sid }?.id ?: return
        val members = channelMembers[channelId] ?: mutableSetOf()
        members.remove(member)
        // An emptied set is dropped, so addChannelListener does not replay an empty list; current
        // listeners still receive it.
        if (members.isEmpty()) channelMembers.remove(channelId)
        else channelMembers[channelId] = members

        channelUpdateListeners[channelId]?.forEach {
            it.onMembersChanged(members.toList())
        }
    }

    /**
     * Replaces the matching channel and refreshes the unread message badge
     */
    fun updateChannel(newChannel: ChatChannel){
        // Does nothing while no channel list is loaded.
        val activeChannels = channels.value?.toMutableList() ?: return

        val updateIndex = activeChannels.indexOfFirst { it.id == newChannel.id }

        if (updateIndex == -1) {
            Logger.error("Tried to update non-existent channel. " +
                    "Channel ID: ${newChannel.id}; " +
                    "Existing Channel IDs: ${activeChannels.joinToString { it.id.toString() }}", tag = "PrilavikChatService")
            return
        }

        activeChannels[updateIndex] = newChannel

        // Update unread message badge
        val newUnreadCount = activeChannels.sumBy { it.unreadMessages }
        // The badge is the sum over all channels after the replacement, e.g. unread counts 2, 0
        // and 3 give 5. It is posted only when it changes.
        if (ChatBadge.unreadCount.value != newUnreadCount) ChatBadge.unreadCount.postValue(newUnreadCount)

        (channels as MutableLiveData<List<ChatChannel>>).postValue(activeChannels)
    }

    /**
     * Updates only the channel list; the badge and any listeners for the channel are left as they
     * are.
     */
    private fun removeChannel(channelId: Long) {
        val activeChannels = channels.value?.toMutableList() ?: return
        val removeIndex = activeChannels.indexOfFirst { it.id == channelId }

        if (removeIndex == -1) {
            Logger.error("Tried to delete non-existent channel. " +
                    "Channel ID: $channelId " +
                    "Existing Channel IDs: ${activeChannels.joinToString { it.id.toString() }}", tag = "PrilavikChatService")
            return
        }

        activeChannels.removeAt(removeIndex)

        (channels as MutableLiveData<List<ChatChannel>>).postValue(activeChannels)
    }

    /**
     * distinctBy keeps the first actor seen for each id.
     */
    private fun List<ChatActor>.unique(): List<ChatActor> =
        distinctBy { it.id }

    /**
     * Adds only actors whose ids are not cached yet; cached entries are never replaced. Example:
     * cache [1,2] and input [2,3,3] post [1,2,3]; input [1] posts nothing.
     */
    private fun updateActors(actorList: List<ChatActor>) {
        val distinctActorList = actorList.unique()
        val currentActorIds = actors.value?.map { it.id } ?: listOf()
        val newActors = distinctActorList.filter { !currentActorIds.contains(it.id) }

        if (newActors.isNotEmpty()) {
            val newActorList = actors.value?.toMutableList() ?: mutableListOf()
            newActorList.addAll(newActors)

            (actors as MutableLiveData<List<ChatActor>>).postValue(newActorList)
        }
    }

    fun loadChannels() = ServiceHelper.launchChatJobSync { refreshChannels() }

    /**
     * Rebuilds the channel list from the API. On a non-200 response the list stays empty, yet the
     * empty list is still joined and posted.
     */
    private suspend fun refreshChannels() {
        val response = HttpHelper.get("chat/User/Channels")
        val newChannelList = ArrayList<ChatChannel>()

        if (response.response?.code() == 200) {
            val channelData = response.data as JSONArray

            for (i in 0 until channelData.length()) {
                try {
                    val channel = channelData.optJSONObject(i)
                    // A malformed element is logged and skipped, so one bad entry does not discard
                    // the others.
                    newChannelList.add(ChatChannel.fromJson(channel))
                } catch (e: IllegalArgumentException) {
                    Logger.d("Couldn't get channel data at index $i. JSON: $channelData", e, TAG)
                }
            }

            // Update unread messages
            val unreadMessages = newChannelList.map { it.unreadMessages }.sum()
            // A null badge is posted even when the total is 0.
            if (ChatBadge.unreadCount.value == null || ChatBadge.unreadCount.value != unreadMessages) {
                ChatBadge.unreadCount.postValue(unreadMessages)
            }

            updateActors(newChannelList.mapNotNull { it.createdBy })
        } else {
            Logger.d("Error getting channels: ${response.data}", tag = TAG)
        }

        // Joins the Twilio channels named by the keys of the parsed channels.
        TwilioChatService.joinChannels(newChannelList.map { it.key })
        (channels as MutableLiveData<List<ChatChannel>>).postValue(newChannelList)
    }

    /**
     * index is forwarded to fetchMessage as the message id, and messageKey as the clientPostId.
     * Nothing changes if the fetch fails.
     */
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
            val activeUser = UserInfo.getOneUserId()
            // The unread count rises when the sender is not the logged-in user or no user id is
            // known: unread 3 and a message from someone else give 4, while the user's own message
            // keeps 3.
            val unreadMessages =
                if (activeUser == null || chatMessage.actorId != activeUser)
                    channel.unreadMessages + 1
                else
                    channel.unreadMessages

            // lastMessage is replaced as well, and updateChannel recomputes the badge.
            updateChannel(channel.copy(unreadMessages = unreadMessages, lastMessage = chatMessage))
        }

        // Notify channel listeners
        channelUpdateListeners[oneChannelId]?.forEach { it.onMessageReceived(chatMessage) }
    }

    fun notifyChannelsChanged() = ServiceHelper.launch(UI) {
        // Reruns the Twilio diff against the current value of the Twilio channel list, on the UI
        // dispatcher.
        syncChannels(TwilioChatService.getChannels().value)
    }

    internal fun findActorByIdentity(listeners: List<ChannelListener>, member: Member) =
        ServiceHelper.launch { findActorByIdentity(listeners, member.identity) }

    /**
     * fetchActorNames also caches the actor. Listeners are called only if the response holds an
     * actor with exactly this id.
     */
    private suspend fun findActorByIdentity(listeners: List<ChannelListener>, identity: String) {
        val actorId = identity.toLong()
        val actor = fetchActorNames(listOf(actorId)).firstOrNull { it.id == actorId }

        actor?.let { actor ->
            listeners.forEach { listener -> listener.onActorFound(actor) }
        }
    }

    fun findActorById(listeners: List<ChannelListener>, actorId: Long) =
        ServiceHelper.launch { fetchAndNotifyActor(listeners, actorId) }

    /**
     * Same lookup as findActorByIdentity, but reports through onActorUpdated.
     */
    private suspend fun fetchAndNotifyActor(listeners: List<ChannelListener>, actorId: Long) {
        fetchActorNames(listOf(actorId)).firstOrNull { it.id == actorId }?.let { newActor ->
            listeners.forEach { it.onActorUpdated(newActor) }
        }
    }

    fun resetChatData() = ServiceHelper.launch(UI) { clearChatData() }

    /**
     * Posts null to all three LiveData, so observers must handle null. channelMembers and
     * channelUpdateListeners are not cleared.
     */
    private suspend fun clearChatData() {
        // With the baseline empty, the next syncChannels treats every incoming Twilio channel as
        // added.
        twilioChannels = emptyList()
        (channels as MutableLiveData<List<ChatChannel>>).postValue(null)
        (activeChannel as MutableLiveData<ChatChannel>).postValue(null)
        (actors as MutableLiveData<List<ChatActor>>).postValue(null)
        // The observer is detached before TwilioChatService.shutdown.
        TwilioChatService.getChannels().removeObserver(ChannelListObserver)
        TwilioChatService.shutdown()
    }

    /**
     * Supplied as the joinToString transform in syncChannels' error log.
     */
    object ChannelIdMapper : (ChatChannel) -> String {
        override fun invoke(channel: ChatChannel): String = channel.id.toString()
    }

    object ChannelDescriptionMapper : (Channel) -> String {
        /**
         * Returns a fail text when reading the attributes throws NullPointerException.
         */
        override fun invoke(channel: Channel): String =
            try {
                "success - id=${channel.attributes.optLong("ChannelId")}"
            } catch (e: NullPointerException) {
                "fail - $channel"
            }
    }

    /**
     * Appends to the caller's list and posts that list; nothing happens if the fetch returns no
     * channel.
     */
    fun addChannel(
        channelId: Long,
        channelIds: List<String>,
        newChannelList: MutableList<ChatChannel>
    ) = ServiceHelper.launch {
        val fetchedChannel = fetchChannel(channelId)
        fetchedChannel.channel?.let { channel ->
            newChannelList.add(channel)
            (channels as MutableLiveData<List<ChatChannel>>).postValue(newChannelList)
        }
    }

    // Reconciles the incoming Twilio channels with the cached chat channels:
    // drops channels that went away and fetches the ones not known yet.
    private fun syncChannels(list: List<Channel>?) {
        val chatChannels = channels.value?.toMutableList() ?: mutableListOf()
        // The diff uses Channel equality: channels in the old baseline but not in the new list
        // count as removed.
        val removed = twilioChannels - (list ?: emptyList())
        for (removedChannel in removed) {
            // Detaches the Twilio listeners from a channel that left the list before its
            // ChatChannel is dropped.
            removedChannel.removeAllListeners()
            chatChannels.firstOrNull { it.key == removedChannel.sid }?.run {
                chatChannels.remove(this)
            }
        }
        // Null when the incoming list is null, which skips the whole loop.
        val added = list?.minus(twilioChannels)
        if (added != null)
            for (addedChannel in added) {
                // Reading attributes can throw NullPointerException; such a channel is logged and
                // skipped.
                val json: JSONObject = try {
                    addedChannel.attributes
                } catch (npe: NullPointerException) {
                    Logger.d("This shouldn't happen!! content was: ${added.joinToString { it.sid }}", npe, "PrilavikChatService")
                    continue
                }
                // A missing ChannelId reads as 0, which still passes the >= 0 test.
                val chatId: Long = json.optLong("ChannelId")
                if (chatId >= 0) {
                    val chatChannel = chatChannels.firstOrNull { it.id == chatId }
                    if (chatChannel == null) {
                        // Each channel not yet cached is fetched in its own coroutine, so results
                        // arrive after syncChannels returns.
                        launch {
                            try {
                                val apiChannel = fetchChannel(chatId).channel ?: return@launch
                                // Several fetch coroutines may append to the same chatChannels
                                // list; the lock serializes each append and the posting of a copy.
                                synchronized(chatChannels) {
                                    chatChannels.add(apiChannel)
                                    (channels as MutableLiveData<List<ChatChannel>>).postValue(chatChannels.toList())
                                }
                            } catch (ex: Exception) {
                                Logger.d(
                                    "Error parsing chat channel!  RAW JSON: ${chatChannels.joinToString(
                                        transform = ChannelIdMapper
                                    )}",
                                    ex, "PrilavikChatService")
                                Logger.e(added.toString(), ex, "PrilavikChatService")
                            }
                        }
                    }
                }
            }

        Logger.d("twilioChannels In: ${list?.size} twilioChannels: ${twilioChannels.size} added: ${added?.size} removed: ${removed.size}", tag = "PrilavikChatService")

        // Set with value rather than postValue, so this runs on the main thread, as the
        // @MainThread observer and the UI launch in notifyChannelsChanged provide. A null list
        // clears both the baseline and the channels.
        if (list == null) {
            twilioChannels = listOf()
            (channels as MutableLiveData<List<ChatChannel>>).value = null
        } else {
            // map builds a new list, so later changes to the caller's list do not shift the
            // baseline.
            twilioChannels = list.map { it }
            (channels as MutableLiveData<List<ChatChannel>>).value = chatChannels
        }

    }

    /**
     * A single instance, so the removeObserver call in clearChatData detaches the same observer
     * that startSync registered.
     */
    @MainThread
    object ChannelListObserver : Observer<List<Channel>?> {

        override fun onChanged(t: List<Channel>?) {
            syncChannels(t)
        }

    }

    /**
     * code holds the HTTP status, or 0 when there was no response or the body failed to parse.
     */
    data class ChannelResult(val code: Int, val channel: ChatChannel?)

    /** channelType of a direct (one-to-one) conversation; such a conversation can't be left. */
    const val DIRECT_CHANNEL_TYPE = 2
    /** channelType of a named conversation with several members. */
    const val GROUP_CHANNEL_TYPE = 1
}
