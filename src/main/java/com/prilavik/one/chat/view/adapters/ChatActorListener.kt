/*
 * Callback the actor list adapters use to report a tapped item.
 */
package com.prilavik.one.chat.view.adapters

import com.prilavik.one.chat.conversation.ChatActorItem

interface ChatActorListener {
    fun onActorClicked(actor: ChatActorItem)
}
