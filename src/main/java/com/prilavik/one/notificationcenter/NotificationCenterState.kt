package com.prilavik.one.notificationcenter

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.prilavik.one.util.AppPreferences

object NotificationCenterState {

    val hasNewData = MutableLiveData<Boolean>()

    private val lastIdObserver = Observer<Long> { newLastId ->
        //newLastId is the latest notification item id.
        //the lastId in the store means the all items with id <= lastId has been seen(read) by user, so any id > lastId will be new
        val lastReadId = AppPreferences.getLong("NotificationCenterLastId", Long.MAX_VALUE)
        // With nothing stored yet, the Long.MAX_VALUE default means nothing counts as new until
        // markAsRead has run once; a null id counts as 0.
        hasNewData.value = (newLastId ?: 0) > lastReadId

    }

    init {
        NotificationCenterService.lastId.observeForever(lastIdObserver)
    }

    fun markAsRead() {
        AppPreferences.edit().putLong("NotificationCenterLastId", NotificationCenterService.lastId.value ?: 0).apply()
        hasNewData.value = false
    }

}
