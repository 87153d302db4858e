package com.prilavik.one.chat.service

import com.prilavik.one.chat.conversation.ChatActor
import com.prilavik.one.chat.conversation.ChatMessage
import com.twilio.chat.Member
import com.twilio.chat.Message

/**
 * Live updates of one conversation, registered with ChatService.addChannelListener. The second
 * group holds the names ChatService raises them under, each handed on to the first group.
 */
interface ChannelListener {
    fun onMessageReceived(message: ChatMessage)
    fun onMemberJoined(member: ChatActor)
    fun onMemberLeft(member: ChatActor)
    fun onTypingMembersChanged(members: List<Member>)
    fun onLastConsumedIndexChanged(index: Long)

    fun onMessageAdded(message: ChatMessage, twilioMessage: Message) = onMessageReceived(message)
    fun onMembersChanged(members: List<Member>) = onTypingMembersChanged(members)
    fun onActorsAdded(actors: List<ChatActor>) = actors.forEach { onMemberJoined(it) }
    fun onActorFound(actor: ChatActor) = onMemberJoined(actor)
    fun onActorRemoved(actor: ChatActor) = onMemberLeft(actor)
    fun onActorUpdated(actor: ChatActor) {}
    fun onLastConsumedMessageIndexUpdated(index: Long?) {
        if (index != null) onLastConsumedIndexChanged(index)
    }
}
