/*
 * Backs the screen for one chat channel, identified by channelId, exposing its details, messages,
 * members, typing names and a pending image attachment as LiveData. loadConversation fetches the
 * channel and its messages, posts them, and then registers this object as the channel's listener.
 * The listener callbacks edit copies of the message and member lists and post them back, and
 * onCleared unregisters the listener. An image picked for sending goes through updateAvatar as
 * JPEG bytes in avatarBytes, which AvatarObserver decodes downsampled into avatar, and sendMessage
 * consumes both. sendMessage shows the message at once under a random clientPostId, and a received
 * message with the same clientPostId later replaces it in onMessageReceived.
 */
package com.prilavik.one.chat.conversation2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.chat.conversation.ChatMessage
import com.prilavik.one.chat.service.ChannelListener
import com.prilavik.one.chat.service.ChatServiceContract
import com.prilavik.one.chat.service.ChatService
import com.prilavik.one.chat.service.TwilioChatService
import com.prilavik.one.chat.service.ChatManager
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.push.Preferences
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.util.Logger
import com.prilavik.one.util.UserInfo
import com.prilavik.one.chat.conversation.ChatActor
import com.prilavik.one.chat.conversation.ChatChannel
import com.prilavik.one.chat.conversation.ChatConversation
import com.twilio.chat.Member
import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

class ConversationViewModel(
    val channelId: Long
) : ViewModel(), ChannelListener, ChatServiceContract {
    /**
     * Called when the channel fetch in loadConversation returns no channel, whether the code is
     * 404 or anything else.
     */
    var onNotFound: (() -> Unit)? = null
    private val messagesData = MutableLiveData<List<ChatMessage>>()
    private val membersData = MutableLiveData<List<ChatActor>>()
    val channel = MutableLiveData<ChatChannel>()
    val channelDetails = MutableLiveData<ChatConversation>()
    /**
     * Created mutable but exposed read-only; onTypingMembersChanged casts it back to post names.
     */
    val typingIdentities: LiveData<List<String>> = MutableLiveData()
    val draftText = MutableLiveData<String>()
    /**
     * Same LiveData object as ChatManager.status, not a copy, so values set through either
     * reference are seen by both.
     */
    val status: MutableLiveData<String> = ChatManager.status
    val sendError = MutableLiveData<String?>()
    /**
     * Holds the JPEG bytes of the pending attachment and is cast to MutableLiveData wherever it is
     * written.
     */
    private val avatarBytes: LiveData<ByteArray> = MutableLiveData()
    val avatar: LiveData<Bitmap>
    val hasAvatar: LiveData<Boolean>

    init {
        avatar = MediatorLiveData<Bitmap>().apply {
            // Each new byte array is decoded in a coroutine by AvatarObserver, so avatar lags
            // behind avatarBytes until the decoded bitmap is posted.
            addSource(avatarBytes, AvatarObserver(this, this@ConversationViewModel))
        }
        hasAvatar = MediatorLiveData<Boolean>().apply {
            // True whenever a decoded bitmap is present; false after it is cleared or after
            // decoding returns null.
            addSource(avatar) { value = it != null }
        }
        TwilioChatService.init(this)
    }

    val notificationsEnabled: LiveData<Boolean> = Preferences.notificationsEnabled

    val members: LiveData<List<ChatActor>>
        get() = membersData

    val messages: LiveData<List<ChatMessage>>
        get() = messagesData

    /**
     * Runs in a background coroutine, so every result is delivered with postValue.
     */
    override fun loadConversation() {
        launch {
            val channelDetail = ChatService.fetchChannel(channelId)
            val code = channelDetail.code
            val fetchedChannel = channelDetail.channel
            if (fetchedChannel != null)
                channel.postValue(fetchedChannel)
            else if (code == 404) {
                AlertDialogs.showAlert(
                    R.string.text_info,
                    R.string.chat_conversation_not_found,
                    R.string.ok_text
                )
                onNotFound?.invoke()
            } else {
                AlertDialogs.showMessage(
                    PrilavikOne.instance.getString(R.string.chat_conversation_unknown_error) +
                            code
                )
                onNotFound?.invoke()
            }

            val chatConversation = ChatService.fetchMessages(channelId)
            if (chatConversation != null) {
                val lastMessage = chatConversation.messages.lastOrNull()
                if (lastMessage != null) {
                    // Marks the channel read up to its newest message; the key is null when the
                    // channel fetch above returned no channel.
                    TwilioChatService.setConsumedIndex(fetchedChannel?.key, lastMessage.index)
                }
                channelDetails.postValue(chatConversation)
                membersData.postValue(chatConversation.members)
                messagesData.postValue(chatConversation.messages)
            }
            // Registration happens only after the initial lists are posted; onCleared removes it.
            ChatService.addChannelListener(channelId, this@ConversationViewModel)
        }
    }

    /**
     * Local Twilio channel state is removed only when the server reports that the leave succeeded;
     * the key is null if the channel never loaded.
     */
    suspend fun leaveConversation(): Boolean {
        if (ChatService.leaveChannel(channelId)) {
            TwilioChatService.removeChannel(channel.value?.key)
            return true
        }
        return false
    }

    suspend fun reportAbuse(): Boolean {
        return ChatService.reportAbuse(channelId)
    }

    fun stopTyping() {
        // Passes a null key when the channel has not loaded yet.
        TwilioChatService.sendTypingIndicator(channel.value?.key)
    }

    /**
     * Works on a copy of the current list, so the posted list is a new object.
     */
    override fun onMessageReceived(message: ChatMessage) {
        TwilioChatService.setConsumedIndex(channel.value?.key, message.index)
        val messageList = messagesData.value ?: listOf()
        val currentMessages = ArrayList(messageList)
        // Matching on clientPostId lets a received copy of a message sent through sendMessage
        // replace its temporary entry, which has id 0.
        val existingMessage =
            currentMessages.find { it.id == message.id || it.clientPostId == message.clientPostId }
        if (existingMessage != null) {
            Logger.info(
                "Replacing message: ChannelId: $channelId MessageId: ${message.id} ClientPostId: ${message.clientPostId}",
                tag = "ConversationViewModel"
            )
            currentMessages.remove(existingMessage)
        }

        // Inserts right after the last message with a smaller index. With indices [1, 2, 5] and a
        // new 3, the last smaller one sits at position 1, so 3 lands at position 2. If no index is
        // smaller, the message is appended at the end.
        val indexOfLast = currentMessages.indexOfLast { it.index < message.index }
        if (indexOfLast != -1) {
            currentMessages.add(indexOfLast + 1, message)
        } else {
            currentMessages.add(message)
        }
        messagesData.postValue(currentMessages)
    }

    /**
     * Appends without checking for duplicates, then refetches the channel so fields such as its
     * title follow the new membership.
     */
    override fun onMemberJoined(member: ChatActor) {
        val currentMembers = membersData.value ?: listOf()
        val membersList = ArrayList(currentMembers)
        membersList.add(member)
        membersData.postValue(membersList)
        launch {
            val channelInfo = ChatService.fetchChannel(channelId)
            Logger.info("Channel Title: ${channelInfo.channel?.title}", tag = "ConversationViewModel")
            channel.postValue(channelInfo.channel)
        }
    }

    override fun onMemberLeft(member: ChatActor) {
        val userId = UserInfo.getOneUserId()
        // The current user's own departure leaves the list unchanged.
        if (userId != null && member.id == userId) return

        val currentMembers = membersData.value ?: listOf()
        val membersList = ArrayList(currentMembers)
        // Removal relies on ChatActor equality with the listed entry.
        membersList.remove(member)
        membersData.postValue(membersList)
        launch {
            val channelInfo = ChatService.fetchChannel(channelId)
            Logger.info("Channel Title: ${channelInfo.channel?.title}", tag = "ConversationViewModel")
            channel.postValue(channelInfo.channel)
        }
    }

    /**
     * Each Twilio identity is parsed as a Long, so a non-numeric identity throws here. Names come
     * from the members loaded with channelDetails, and null is posted when those are not loaded.
     */
    override fun onTypingMembersChanged(members: List<Member>) {
        val typing = typingIdentities as MutableLiveData<List<String>>
        val chatConversation = channelDetails.value
        val identities = chatConversation?.members?.filter {
            members.map { m -> m.identity.toLong() }.contains(it.id)
        }
        typing.postValue(identities?.map { it.name })
    }

    override fun onLastConsumedIndexChanged(index: Long) {
        val chatConversation = channelDetails.value
        chatConversation?.let {
            // Stores the index up to which other members have read, on a copy of the conversation.
            channelDetails.postValue(it.copy(lastReadByOthers = index))
        }
    }

    /**
     * A null bitmap clears the attachment synchronously with value, so this must run on the main
     * thread. Otherwise JPEG compression at quality 80 runs in a coroutine and the bytes are
     * posted, which triggers decoding in AvatarObserver.
     */
    fun updateAvatar(bmp: Bitmap?) {
        if (bmp == null) {
            (avatarBytes as MutableLiveData<ByteArray>).value = null
            return
        }
        launch {
            val byteArrayOutputStream = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
            (avatarBytes as MutableLiveData<ByteArray>).postValue(byteArrayOutputStream.toByteArray())
        }
    }

    // Doubles the sample size until half the image width drops below 350dp
    private fun computeSampleSize(options: BitmapFactory.Options): Int {
        val outWidth = options.outWidth
        // The target is converted to pixels, so the comparison depends on screen density.
        val targetWidth = ImageUtils.dpToPx(350)
        var inSampleSize = 1
        // Images no wider than the target keep a sample size of 1; otherwise the result is a power
        // of two.
        if (outWidth > targetWidth) {
            val halfWidth = outWidth / 2
            // Example with targetWidth = 350 and outWidth = 2000: halfWidth is 1000; 1000 >= 350 gives
            // 2, 500 >= 350 gives 4, and 250 < 350 stops, so the sample size is 4.
            while (halfWidth / inSampleSize >= targetWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Decodes attachment bytes into the avatar bitmap and uses the view model only for its
     * sample-size rule.
     */
    private class AvatarObserver(
        private val avatar: MediatorLiveData<Bitmap>,
        private val viewModel: ConversationViewModel
    ) :
        Observer<ByteArray> {
        override fun onChanged(bytes: ByteArray?) {
            decodeAvatar(bytes)
        }

        fun decodeAvatar(bytes: ByteArray?) {
            // Clearing happens synchronously, while a decoded bitmap is posted from a coroutine.
            if (bytes == null) {
                avatar.value = null
                return
            }
            launch {
                val bufferOptions = BitmapFactory.Options()
                bufferOptions.inJustDecodeBounds = true

                // With inJustDecodeBounds set, BitmapFactory reads only the dimensions into
                // outWidth and outHeight and allocates no pixels; computeSampleSize needs those
                // dimensions.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bufferOptions)

                bufferOptions.inSampleSize = viewModel.computeSampleSize(bufferOptions)
                bufferOptions.inJustDecodeBounds = false

                // Returns null for bytes that cannot be decoded, which clears avatar and makes
                // hasAvatar false.
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bufferOptions)
                avatar.postValue(bmp)
            }
        }
    }

    /**
     * Returns the job so a caller can wait for or cancel the request; nothing happens if the
     * channel has not loaded.
     */
    fun toggleMute(): Job {
        return launch {
            val channelVal = channel.value ?: return@launch
            // muteState is the new notify value, so true turns notifications on, which is why the
            // true branch reports unmuting.
            val muteState = !channelVal.notify

            val result = HttpHelper.post(
                String.format("chat/Channels/%d/Notify/", channelId),
                muteState
            )

            if (result is ApiSuccess) {
                // Switches to the UI context to set channel synchronously and show the dialog;
                // ChatService receives the same updated copy.
                withContext(UI) {
                    val newChannel = channelVal.copy(notify = muteState)
                    channel.value = newChannel
                    ChatService.updateChannel(newChannel)
                    AlertDialogs.showMessage(
                        if (muteState) "Notifications have been unmuted for this conversation." else
                            "Notifications have been muted for this conversation."
                    )
                }
            } else {
                AlertDialogs.showMessage("There was an issue while trying to mute/unmute the conversation.")
            }
        }
    }

    /**
     * Must be called on the main thread, since it writes LiveData with value.
     */
    fun sendMessage() {
        val message = draftText.value ?: ""
        val bitmap = avatar.value
        val bytes = avatarBytes.value
        // Attachment and draft are cleared before sending, so the bytes and bitmap captured above
        // are the only copies used for this message.
        if (avatarBytes.value != null) {
            (avatar as MutableLiveData<Bitmap>).value = null
            (avatarBytes as MutableLiveData<ByteArray>).value = null
        }
        draftText.value = ""
        // Null when the current user is not among the loaded members.
        val sender = membersData.value?.find { it.id == UserInfo.getOneUserId() }

        val messagesList = messagesData.value ?: listOf()
        val temporaryMessages = ArrayList(messagesList)
        // Provisional index one past the last message; for example, a last index of 41 gives 42,
        // and an empty list gives 0.
        val lastIndex = if (temporaryMessages.isEmpty()) 0L else temporaryMessages.last().index + 1

        val uuid = UUID.randomUUID()
        val clientPostId = uuid.toString()

        // Temporary entry with id 0 and a sender id that falls back to 0; it shows the attached
        // bitmap as a preview.
        temporaryMessages.add(
            ChatMessage(
                0, message, UserInfo.getOneUserId() ?: 0,
                Calendar.getInstance().time, lastIndex, sender,
                previewAttachment = bitmap,
                clientPostId = clientPostId
            )
        )

        messagesData.value = temporaryMessages

        launch(UI) {
            val result =
                ChatService.sendMessage(channelId, message, clientPostId, bytes)
            // A null response makes code() null, which is not in 200..299, so it counts as a
            // failure just like a 500.
            if (result.response?.code() !in 200..299) {
                Logger.error(
                    "Error sending chat message: ChannelId: $channelId Message: ($message) Result: $result",
                    tag = "ConversationViewModel"
                )
                // Finds the temporary entry by its clientPostId in the current list, which may have
                // gained messages meanwhile, and flags it failed instead of removing it.
                val currentMessages = ArrayList(messagesData.value ?: listOf())
                val failedIndex = currentMessages.indexOfFirst { it.clientPostId == clientPostId }
                if (failedIndex >= 0) {
                    currentMessages[failedIndex] =
                        currentMessages[failedIndex].copy(failure = true)
                    messagesData.postValue(currentMessages)
                }
                // Uses the server's text when data is a String, otherwise the generic send error.
                sendError.postValue(
                    if (result.data is String) result.data else
                        PrilavikOne.instance.resources.getString(R.string.chat_send_message_error)
                )
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops channel callbacks from reaching this cleared view model.
        ChatService.removeChannelListener(this)
    }

    class ConversationViewModelFactory(private val channelId: Long) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and casts unchecked, so it only fits requests for
            // ConversationViewModel.
            return ConversationViewModel(channelId) as T
        }
    }
}
