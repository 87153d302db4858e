package com.prilavik.one.chat.service

import androidx.lifecycle.MutableLiveData

/**
 * Sum of the unread messages of all channels (the chat badge).
 */
object ChatBadge {
    val unreadCount = MutableLiveData<Int>()
}
