/*
 * Tracks whether the device is online for a screen and reports each change. onCreate seeds
 * isShown, and registerLocalReceivers starts a connectivity receiver that lives until onDestroy.
 * Both its broadcasts and each resume run updateConnection, which calls onVisibilityChanged only
 * when the value differs. The error subscriber is attached only between onResume and onPause.
 */
package com.prilavik.one.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.prilavik.one.common.bus.MessageBus
import com.prilavik.one.common.messages.ErrorMessage
import com.prilavik.one.util.showToastText

/**
 * Screen that follows the connection: [isShown] is true while the device is online, and
 * [onVisibilityChanged] is called when that changes. Shows [ErrorMessage]s posted on the
 * [MessageBus] while resumed.
 */
abstract class BaseActivity : PrilavikActivity() {

    /**
     * Set only by onCreate and updateConnection; this is the value each new reading is compared
     * against.
     */
    var isShown: Boolean = true
        private set

    /**
     * Makes repeated registerLocalReceivers calls register only once, and tells onDestroy whether
     * there is anything to unregister.
     */
    private var receiversRegistered = false

    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnection()
        }
    }

    private val messageSubscriber: (Any) -> Unit = { message ->
        if (message is ErrorMessage) {
            hideLoadingDialog()
            showToastText(message.message)
            if (message.finish) {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isShown = isNetworkAvailable()
    }

    /**
     * Starts following connection changes.
     */
    open fun registerLocalReceivers(broadcastManager: LocalBroadcastManager) {
        if (!receiversRegistered) {
            registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            receiversRegistered = true
        }
    }

    private fun updateConnection() {
        val online = isNetworkAvailable()
        // Example: isShown is true and the network drops, so online is false; isShown flips and
        // onVisibilityChanged(false) runs once, and a later broadcast while still offline changes
        // nothing.
        if (online != isShown) {
            isShown = online
            onVisibilityChanged(online)
        }
    }

    open fun onVisibilityChanged(isShown: Boolean) {
    }

    /**
     * Height available to the screen's content; 0 unless a screen works it out.
     */
    open fun getLayoutResource(): Int = 0

    override fun onResume() {
        super.onResume()
        MessageBus.subscribe(messageSubscriber)
        // Only screens that registered get this re-check, so the others never receive
        // onVisibilityChanged.
        if (receiversRegistered) {
            updateConnection()
        }
    }

    override fun onPause() {
        super.onPause()
        MessageBus.unsubscribe(messageSubscriber)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (receiversRegistered) {
            unregisterReceiver(connectivityReceiver)
            receiversRegistered = false
        }
    }
}
