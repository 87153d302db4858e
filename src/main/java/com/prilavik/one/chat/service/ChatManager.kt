package com.prilavik.one.chat.service

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.push.Preferences
import com.twilio.chat.ChatClient

/**
 * Chat state shown by the screens: connection (isOnline, and status while connecting), the
 * signed-in user's name, the unread count and whether chat is enabled.
 */
object ChatManager {
    val ChatManagerInstance get() = this

    /** Non-empty while the chat client is connecting. */
    val status = MutableLiveData<String>()
    val isOnline: LiveData<Boolean> = MutableLiveData()
    val userName = MutableLiveData<String?>()
    val chatCount: LiveData<Int> = ChatBadge.unreadCount
    val chatEnabled: LiveData<Boolean> get() = Preferences.chatEnabled

    fun onConnectionStateChange(state: ChatClient.ConnectionState) {
        (isOnline as MutableLiveData<Boolean>).postValue(state == ChatClient.ConnectionState.CONNECTED)
        status.postValue(if (state == ChatClient.ConnectionState.CONNECTING) state.name else null)
    }
}
