/*
 * Keeps one Twilio chat client and the list of joined channels for the whole app, and is also the
 * listener for the access manager, the client and every channel it registers on. init fetches a
 * token from the backend, then creates the client or reuses the existing one, registers itself as
 * the client's listener and passes the token to the lazily built access manager. The expiry
 * callbacks repeat the same fetch. The channel list lives in a LiveData: joinChannels fills it
 * from sids, client and channel events add or remove entries, and shutdown clears listeners, the
 * client and the token. Message, member and typing events go to ChatService and connection changes
 * go to ChatManager; most other callbacks only log.
 */
package com.prilavik.one.chat.service

import android.annotation.SuppressLint
import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.PrilavikOne
import com.prilavik.one.chat.conversation.MemberUpdate
import com.prilavik.one.chat.conversation2.ChatCallbackListener
import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.util.Logger
import com.twilio.accessmanager.AccessManager
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.ChannelListener
import com.twilio.chat.ChatClient
import com.twilio.chat.ChatClientListener
import com.twilio.chat.ErrorInfo
import com.twilio.chat.Member
import com.twilio.chat.Message
import com.twilio.chat.User
import com.twilio.chat.internal.HandlerUtil
import kotlin.coroutines.experimental.suspendCoroutine
import kotlinx.coroutines.experimental.Dispatchers
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

/**
 * One shared instance implements four listener interfaces, so events from the access manager, the
 * client and every channel it subscribes to all arrive here.
 */
internal object TwilioChatService : AccessManager.Listener,
    AccessManager.TokenUpdateListener, ChannelListener,
    ChatClientListener {

    /**
     * The ChatClient is created from the application instance (PrilavikOne.instance), not from an
     * Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private var client: ChatClient? = null

    /**
     * Set only by fetchToken from the backend response. While it is null, init treats the service
     * as not started and fetches a token; shutdown resets it to null so the next init fetches a
     * fresh one.
     */
    private var token: String? = null

    /**
     * Holds the channels that observers see. Code paths that may run off the main thread update it
     * with postValue. addChannel, onSynchronizationChanged and shutdown assign value directly, and
     * LiveData only allows that on the main thread.
     */
    private val channels = MutableLiveData<List<Channel>>()

    fun getChannels(): LiveData<List<Channel>> = channels

    private val accessManager: AccessManager by lazy {
        val acMgr = AccessManager(token, this)
        acMgr.addTokenUpdateListener(this)
        acMgr
    }

    /**
     * Used only by init to post onInitialized. The listener is then always called later, never
     * from inside init itself, just as on the fetch path.
     */
    private val loginListenerHandler: Handler by lazy {
        HandlerUtil.setupListenerHandler()
    }

    /**
     * When there is no token, it fetches one and creates the client. onInitialized is called on
     * success and on failure alike, and a failure is only logged. When a token already exists, the
     * fetch is skipped and onInitialized is simply posted.
     */
    internal fun init(initListener: ChatServiceContract) {
        if (token == null) {
            fetchToken(ChatCallbackListener(
                onError = {
                    Logger.error(
                        "Twilio ChatClient create failed: ${it.status} - ${it.message}",
                        tag = "TwilioChatService"
                    )
                    initListener.onInitialized()
                },
                onSuccess = {
                    Logger.info("Twilio ChatClient created", tag = "TwilioChatService")
                    client = it
                    initListener.onInitialized()
                }
            ))

        } else
            loginListenerHandler.post {
                initListener.onInitialized()
            }
    }

    /**
     * If a client already exists, it is handed back at once. Otherwise Twilio creates one in
     * region us1 on the application context. The token!! depends on the only caller, fetchToken,
     * having checked the token first.
     */
    private fun createClient(listener: CallbackListener<ChatClient>) {
        if (client != null) {
            listener.onSuccess(client!!)
            return // client already created
        }

        val props = ChatClient.Properties.Builder()
            .setRegion("us1")
            .createProperties()

        ChatClient.create(PrilavikOne.instance, token!!, props, listener)
    }

    /**
     * Fetches a fresh token before the current one expires. createClient returns the client that
     * already exists, so the client itself is not replaced. Instead, accessManager.updateToken
     * leads to onTokenUpdated, which hands the new token to that client.
     */
    override fun onTokenWillExpire(accessManager: AccessManager) {
        Logger.info("Twilio AccessManager token will expire", tag = "TwilioChatService")
        fetchToken(
            ChatCallbackListener(
                onError = {
                    Logger.error(
                        "Twilio ChatClient update failed: ${it.status} - ${it.message}",
                        tag = "TwilioChatService"
                    )
                },
                onSuccess = {
                    Logger.info("Twilio ChatClient updated", tag = "TwilioChatService")
                    client = it
                }
            )
        )
    }

    /**
     * Same refresh path as onTokenWillExpire, run after the token has already lapsed.
     */
    override fun onTokenExpired(accessManager: AccessManager) {
        Logger.info("Twilio AccessManager token expired", tag = "TwilioChatService")
        fetchToken(
            ChatCallbackListener(
                onError = {
                    Logger.error(
                        "Twilio ChatClient update failed: ${it.status} - ${it.message}",
                        tag = "TwilioChatService"
                    )
                },
                onSuccess = {
                    Logger.info("Twilio ChatClient updated", tag = "TwilioChatService")
                    client = it
                }
            )
        )
    }

    override fun onError(accessManager: AccessManager?, error: String?) {
        Logger.error("Twilio AccessManager failure: $error", tag = "TwilioChatService")
    }

    /**
     * Gives the new token to the current client. If the client is still null, nothing happens.
     */
    override fun onTokenUpdated(token: String) {
        Logger.info("Twilio AccessManager token updated", tag = "TwilioChatService")
        client?.updateToken(token, null)
    }

    /**
     * Runs as a coroutine with the HTTP post moved to the IO dispatcher. The "token" field of a
     * successful response becomes the stored token. A failed response reports the HTTP status
     * code, or 0 when there was no response at all.
     */
    private fun fetchToken(listener: CallbackListener<ChatClient>) = launch {
        val jsonResponse = withContext(Dispatchers.IO) {
            HttpHelper.post("chat/token/1")
        }

        if (jsonResponse is ApiSuccess) {
            token = jsonResponse.json.getString("token")
            // Resetting the token to null keeps init treating the service as uninitialized, so the
            // next call fetches again instead of reaching createClient with a bad token.
            if (token.isNullOrEmpty()) {
                Logger.error("Access Token task has failed, null token in response", tag = "TwilioChatService")
                token = null
                listener.onError(ErrorInfo(0, "Empty token"))
                return@launch
            }

            Logger.info("Access Token task complete", tag = "TwilioChatService")
            // The success callback sets this object as the client's listener before passing the
            // client on, so connection and channel events reach the overrides below.
            createClient(
                ChatCallbackListener(
                    onError = { listener.onError(it) },
                    onSuccess = {
                        it.setListener(this@TwilioChatService)
                        listener.onSuccess(it)
                    }
                )
            )

            // Runs as soon as createClient returns, without waiting for client creation to finish.
            // The listener registered in the lazy block turns this into an onTokenUpdated call.
            accessManager.updateToken(token)
        } else {
            Logger.error("Getting access token failure: ${jsonResponse.errorMessage()}", tag = "TwilioChatService")
            listener.onError(ErrorInfo(jsonResponse.response?.code() ?: 0, jsonResponse.errorMessage()))
        }
    }

    /**
     * Launches one child coroutine per sid, and each one suspends until getChannel answers. An
     * error, or a null client, resumes with null, so that sid is simply left out. Example: with
     * three sids where one fails, a list of two is posted. The posted list replaces any earlier
     * contents. Unlike addChannel, no ChannelId filter is applied here.
     */
    fun joinChannels(channelKeys: List<String>) = launch {
        val joinJobs = mutableSetOf<Job>()
        val channelsList = mutableListOf<Channel>()
        val channelsListLock = Any()

        for (channelSid in channelKeys) {
            joinJobs += launch {
                suspendCoroutine<Channel?> { cont ->
                    client?.channels?.getChannel(
                        channelSid,
                        ChatCallbackListener(
                            onError = { cont.resume(null) },
                            onSuccess = {
                                it.addListener(this@TwilioChatService)
                                cont.resume(it)
                            }
                        )
                    ) ?: cont.resume(null)

                }?.let {
                    // The shared lock makes the list additions from the child coroutines take
                    // place one at a time.
                    synchronized(channelsListLock) {
                        channelsList.add(it)
                    }
                }
            }

        }

        // Waits for every lookup to finish, so the list is posted only once and complete.
        joinJobs.forEach {
            it.join()
        }

        channels.postValue(channelsList)
    }

    /**
     * Works on a copy, finds the channel by sid, detaches this object's listeners and posts the
     * shortened list. An unknown or null sid changes nothing. Because postValue is used,
     * channels.value still shows the old list until the post is delivered.
     */
    fun removeChannel(channelSid: String?) {
        val newChannels = channels.value?.toMutableList() ?: mutableListOf()
        val channel = newChannels.firstOrNull{ it.sid == channelSid }

        channel?.run {
            removeAllListeners()
            newChannels.remove(this)
            channels.postValue(newChannels)
        }
    }

    /**
     * Detaches listeners from every channel before clearing the list. It then removes the client's
     * listener and disposes the client. Nulling both the client and the token makes the next init
     * start from scratch.
     */
    internal fun shutdown() {
        channels.value?.forEach {
            it.removeAllListeners()
        }
        channels.value = null

        client?.run {
            removeListener()
            dispose()
            client = null
        }

        token = null
    }

    /**
     * Only a channel already in the list can be updated; an unknown sid sends nothing. Only the
     * success result is logged.
     */
    internal fun setConsumedIndex(sid: String?, index: Long) {
        channels.value?.firstOrNull {
            it.sid == sid
        }?.messages?.setLastConsumedMessageIndexWithResult(
            index,
            ChatCallbackListener(
                onSuccess = {
                    Logger.info("setLastConsumedMessageIndexWithResult completed $index $it", tag = "TwilioChatService")
                }
            )
        )
    }

    /**
     * The typing signal is sent only for a channel already in the list.
     */
    internal fun sendTypingIndicator(sid: String?) {
        channels.value?.firstOrNull {
            it.sid == sid
        }?.run {
            typing()
            Logger.info("Started typing ${sid}}", tag = "TwilioChatService")
        }

    }

    /**
     * onChannelJoined, onChannelAdded, onChannelInvited and onChannelSynchronizationChange all go
     * through addChannel, which filters out duplicates.
     */
    override fun onChannelJoined(channel: Channel) {
        Logger.info("Received onChannelJoined: ${channel.sid}", tag = "TwilioChatService")
        addChannel(channel)
    }

    override fun onChannelAdded(channel: Channel) {
        Logger.info("Received onChannelAdded: ${channel.sid}", tag = "TwilioChatService")
        addChannel(channel)
    }

    override fun onChannelInvited(channel: Channel) {
        Logger.info("Received onChannelInvited: ${channel.sid}", tag = "TwilioChatService")
        addChannel(channel)
    }

    override fun onChannelSynchronizationChange(channel: Channel) {
        Logger.info("Received onChannelSynchronizationChange: ${channel.sid}", tag = "TwilioChatService")
        addChannel(channel)
    }

    /**
     * The listener is attached before the filter, so a channel that is not kept still sends its
     * events here. Only channels whose ChannelId attribute is above zero are stored, and optLong
     * gives 0 when the key is missing. Example: {"ChannelId": 12} is kept, while {} is skipped. A
     * sid that is already present is not added a second time.
     */
    private fun addChannel(channel: Channel) {
        Logger.info("AddChannel ChannelSid: ${channel.sid}", tag = "TwilioChatService")
        channel.addListener(this)
        if (channel.attributes.optLong("ChannelId") > 0) {
            val newChan = channels.value?.toMutableList() ?: mutableListOf()
            val channelExist = newChan.firstOrNull { it.sid == channel.sid }
            if (channelExist == null) {
                newChan.add(channel)
                channels.value = newChan
            }
        }
    }

    override fun onChannelUpdated(channel: Channel, reason: Channel.UpdateReason) {
        Logger.info("Received onChannelUpdated: ${channel.sid}", tag = "TwilioChatService")
    }

    /**
     * Finds the stored channel by sid rather than by object identity. minus then removes that
     * exact stored element and posts the result.
     */
    override fun onChannelDeleted(channel: Channel) {
        Logger.info("Received onChannelDeleted: ${channel.sid}", tag = "TwilioChatService")

        channels.value?.firstOrNull {
            it.sid == channel.sid
        }?.run {
            removeAllListeners()
            channels.postValue(channels.value?.minus(this))
        }
    }

    override fun onClientSynchronization(status: ChatClient.SynchronizationStatus) {
        Logger.info("Received onClientSynchronization: ${status.value}", tag = "TwilioChatService")
    }

    override fun onUserUpdated(user: User, reason: User.UpdateReason) {
        Logger.info("Received onUserUpdated: ${user.friendlyName}", tag = "TwilioChatService")
    }

    override fun onUserSubscribed(user: User) {
        Logger.info("Received onUserSubscribed: ${user.friendlyName}", tag = "TwilioChatService")
    }

    override fun onUserUnsubscribed(user: User) {
        Logger.info("Received onUserUnsubscribed: ${user.friendlyName}", tag = "TwilioChatService")
    }

    override fun onNewMessageNotification(channelSid: String?, messageSid: String?, messageIndex: Long) {
        Logger.info(
            "Received onNewMessageNotification: $channelSid $messageSid $messageIndex",
            tag = "TwilioChatService"
        )
    }

    override fun onAddedToChannelNotification(channelSid: String?) {
        Logger.info("Received onAddedToChannelNotification: $channelSid", tag = "TwilioChatService")
    }

    override fun onInvitedToChannelNotification(channelSid: String?) {
        Logger.info("Received onInvitedToChannelNotification: $channelSid", tag = "TwilioChatService")
    }

    override fun onRemovedFromChannelNotification(channelSid: String?) {
        Logger.info("Received onRemovedFromChannelNotification: $channelSid", tag = "TwilioChatService")
    }

    // ChatClientListener
    override fun onNotificationSubscribed() {
        Logger.info("Received onNotificationSubscribed", tag = "TwilioChatService")
    }

    override fun onNotificationFailed(errorInfo: ErrorInfo) {
        Logger.info("Received onNotificationFailed: ${errorInfo.message}", tag = "TwilioChatService")
    }

    override fun onError(errorInfo: ErrorInfo) {
        Logger.info("Received onError: ${errorInfo.message}", tag = "TwilioChatService")
    }

    /**
     * Passes every connection state on to ChatManager after logging it.
     */
    override fun onConnectionStateChange(connectionState: ChatClient.ConnectionState) {
        Logger.info(
            "Received onConnectionStateChange: ${connectionState.name}", tag = "TwilioChatService"
        )
        ChatManager.onConnectionStateChange(connectionState)
    }

    // Channel listener
    override fun onMessageAdded(message: Message) {
        Logger.info("Received onMessageAdded ${message.sid}", tag = "TwilioChatService")
        ChatService.onLastMessageArrived(message)
    }

    override fun onMessageUpdated(message: Message, reason: Message.UpdateReason) {
        Logger.info("Received onMessageUpdated: MessageSid: ${message.sid} Reason: ${reason.name}", tag = "TwilioChatService")
        ChatService.onLastMessageArrived(message)
    }

    override fun onMessageDeleted(message: Message?) {
        Logger.info(
            "Received onMessageDeleted: MessageSid: ${message?.sid}",
            tag = "TwilioChatService"
        )
    }

    /**
     * Member events that carry a null member are logged and then dropped.
     */
    override fun onMemberAdded(member: Member?) {
        Logger.info(
            "Received onMemberAdded Sid: ${member?.sid}",
            tag = "TwilioChatService"
        )

        member?.run {
            ChatService.onMemberAdded(this)
        }
    }

    override fun onMemberUpdated(member: Member?, reason: Member.UpdateReason) {
        Logger.info(
            "Received onMemberUpdated: ${member?.sid}",
            tag = "TwilioChatService"
        )

        member?.run {
            ChatService.onMemberUpdated(MemberUpdate(this, reason))
        }
    }

    override fun onMemberDeleted(member: Member?) {
        Logger.info(
            "Received onMemberDeleted: ${member?.sid}",
            tag = "TwilioChatService"
        )

        member?.run {
            ChatService.onMemberDeleted(this)
        }
    }

    override fun onTypingStarted(channel: Channel?, member: Member?) {
        Logger.info(
            "Received onTypingStarted: ${member?.sid}",
            tag = "TwilioChatService"
        )

        member?.run {
            channel?.run {
                ChatService.addChannelMember(this, member)
            }
        }
    }

    override fun onTypingEnded(channel: Channel?, member: Member?) {
        Logger.info(
            "Received onTypingEnded: ${member?.sid}",
            tag = "TwilioChatService"
        )

        member?.run {
            channel?.run {
                ChatService.removeChannelMember(this, member)
            }
        }
    }

    override fun onSynchronizationChanged(channel: Channel) {
        Logger.info(
            "Received onSynchronizationChanged: ${channel.sid} ${channel.synchronizationStatus}",
            tag = "TwilioChatService"
        )

        // Applies the same ChannelId filter and duplicate check as addChannel but attaches no
        // listener. This event comes from a channel this object already listens to.
        if (channel.attributes.optLong("ChannelId") > 0) {
            val newChan = channels.value?.toMutableList() ?: mutableListOf()
            val channelExist = newChan.firstOrNull { it.sid == channel.sid }
            if (channelExist == null) {
                newChan.add(channel)
                channels.value = newChan
            }
        }
    }

}
