package com.prilavik.one.notificationcenter

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.prilavik.one.R
import com.prilavik.one.http.ApiError
import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.notificationcenter.models.NotificationCenterResponse
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.util.Logger
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.CommonPool
import kotlin.coroutines.experimental.suspendCoroutine

object NotificationCenterService {
    private const val url = "notificationcenter/sync"
    private const val interval = 300000L //5 minutes
    private const val count = 25
    private val mainHandler = Handler(Looper.getMainLooper())

    private val notificationsData = MutableLiveData<NotificationCenterResponse>()
    val notifications: LiveData<NotificationCenterResponse> get() = notificationsData

    private val lastIdData = MutableLiveData<Long>()
    val lastId: LiveData<Long> get() = lastIdData

    fun fetchNotifications() {
        launch(CommonPool) {
            syncNotifications(true)
        }
    }

    @Synchronized
    suspend fun syncNotifications(checkForDialog: Boolean) {
        // Only incremental syncs run here: with no loaded data or a lastId of 0 there is no since
        // token, so the full first load (checkNewNotifications) runs instead.
        val lastSyncId = notificationsData.value?.lastId ?: 0
        val lastSyncIdQuery = if (lastSyncId > 0) "&since=${notificationsData.value?.lastId}" else ""
        if (lastSyncIdQuery.isEmpty()) {
            checkNewNotifications(checkForDialog)
            return
        }
        val queryString = "$url?count=$count$lastSyncIdQuery"
        val newData = requestNotifications(queryString, checkForDialog)
        if (newData != null) {
            val newNotifications = newData.notifications?.toMutableList()
                    ?: mutableListOf()
            var newDataModified: NotificationCenterResponse? = newData
            if (notificationsData.value != null) {
                val currentEntries = notificationsData.value?.notifications ?: emptyList()
                val duplicates = currentEntries.filter { e -> newNotifications.any { it.id == e.id } }
                if (duplicates.any())
                    Logger.d("Notification Center duplicate entries: ${duplicates.map { it.id }} SyncToken: $lastSyncIdQuery", tag = "NotificationCenterService")
                // Keep the already known entries that are not part of the new batch
                newNotifications.addAll(currentEntries.minus(newNotifications))

                // The merged list holds the new batch first, then older entries not in it; other
                // fields come from the current data, and only lastId and the list are replaced.
                newDataModified = notificationsData.value?.copy(lastId = newData.lastId, notifications = newNotifications)
            }
            notificationsData.postValue(newDataModified)
            Logger.i("Notification Center: $lastSyncIdQuery", tag = "NotificationCenterService")
        }
    }

    init {
        // The first load runs when this object is first used. Polling starts on the main looper one
        // interval later, and each run reposts itself, so it repeats for the life of the process.
        fetchNotifications()
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                launch(CommonPool) {
                    syncNotifications(true)
                }
                mainHandler.postDelayed(this, interval)
            }
        }, interval)
    }

    suspend fun checkNewNotifications(checkForDialog: Boolean): Boolean {
        val queryString = "$url?count=$count"
        val newData = requestNotifications(queryString, checkForDialog)
        return if (newData != null) {
            notificationsData.postValue(newData)
            true
        } else
            false
    }

    private suspend fun requestNotifications(queryString: String, checkForDialog: Boolean): NotificationCenterResponse? {
        val apiResponse = HttpHelper.get(queryString, silent = checkForDialog)

        // The retry dialog is shown only when checkForDialog is false and the call failed; a Yes
        // answer repeats the same request, so each new failure offers the dialog again.
        if (checkForDialog || apiResponse !is ApiError) {
            return when (apiResponse) {
                is ApiSuccess -> {
                    val responseObject = NotificationCenterResponse.parse(apiResponse.data)
                    // lastId is published on every successful response, full loads included.
                    lastIdData.postValue(responseObject.lastId)
                    responseObject
                }
                else -> null
            }
        } else {
            //Offer a retry on error
            return suspendCoroutine { cont ->

                AlertDialogs.showDialog(R.string.http_request_timeout_title,
                        R.string.notification_center_http_get_timeout,
                        R.string.yes_text,
                        positiveAction = {
                            launch { cont.resume(requestNotifications(queryString, checkForDialog)) }
                        },
                        negativeButtonRes = R.string.no_text,
                        negativeAction = { cont.resume(null) },
                        onDismiss = { cont.resume(null) })
            }
        }
    }
}
