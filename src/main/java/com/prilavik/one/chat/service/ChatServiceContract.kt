package com.prilavik.one.chat.service

/**
 * Told by TwilioChatService.init once the chat client is ready (or could not be created).
 * onInitialized runs both steps; ChatService loads the channels, a conversation loads itself.
 */
interface ChatServiceContract {
    fun onClientInitialized() {}

    fun loadConversation() {}

    fun onInitialized() {
        onClientInitialized()
        loadConversation()
    }
}
