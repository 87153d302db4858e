package com.prilavik.one.preferences.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.prilavik.one.preferences.push.PushNotificationSettings
import com.prilavik.one.push.Preferences
import com.prilavik.one.push.PushManager
import com.prilavik.one.util.SystemRepository
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * State of the settings screen: the push switches (from PushManager and PushNotificationSettings)
 * and whether the user has backend systems (accounts).
 */
class PreferencesViewModel : ViewModel() {

    val pushEnabled: LiveData<Boolean> = PushManager.pushEnabled
    val commentsEnabled: LiveData<Boolean> = PushNotificationSettings.commentsLiveData
    val chatEnabled: LiveData<Boolean> = PushNotificationSettings.chatLiveData
    val mentionEnabled: LiveData<Boolean> = PushNotificationSettings.mentionLiveData

    /** The per-type switches show only while push as a whole is on; chat also needs chat enabled. */
    val commentsVisible: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(pushEnabled) { value = it == true }
    }
    val chatVisible: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(pushEnabled) { value = it == true && Preferences.chatEnabled.value == true }
        addSource(Preferences.chatEnabled) { value = pushEnabled.value == true && it == true }
    }
    val mentionVisible: LiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        addSource(pushEnabled) { value = it == true }
    }

    val accountsVisible = MutableLiveData<Boolean>()

    /**
     * Subscribes or unsubscribes the device. The switch also reports values that came from
     * pushEnabled itself; those change nothing.
     */
    fun updatePushEnabled(enabled: Boolean) {
        if (enabled != (pushEnabled.value == true)) {
            PushManager.setSubscription(enabled)
        }
    }

    /**
     * Reloads the comment, chat and mention settings from the server.
     */
    fun refresh() {
        launch(UI) {
            PushNotificationSettings.refreshSettings(true)
        }
    }

    /**
     * Loads the user's backend systems; the accounts row shows when there is at least one.
     */
    fun load() {
        SystemRepository.loadSystems(onAfter = {
            accountsVisible.value = SystemRepository.getSystemList().isNotEmpty()
        }, ignoreErrors = true)
    }
}
