package com.prilavik.one.chat.conversation

/**
 * An actor in a pick list: selected when picked, selectable unless already a member.
 */
data class ChatActorItem(val actor: ChatActor, val selected: Boolean, val selectable: Boolean)
