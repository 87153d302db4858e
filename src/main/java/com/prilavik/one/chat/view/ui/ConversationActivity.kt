package com.prilavik.one.chat.view.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.chat.conversation2.ConversationViewModel
import com.prilavik.one.chat.conversation2.CreateConversationViewModel
import com.prilavik.one.login.states.PrilavikActivity

/**
 * The chat screens in R.id.chat_fragment_container: the conversation EXTRA_CHANNEL_ID (from a chat
 * notification or the OpenChat action), the new conversation screen for EXTRA_NEW_CONVERSATION,
 * else the channel list. The conversation's view models are created here, for its channel, so its
 * fragments (conversation, settings, adding members) share them. While it is in front, chat pushes
 * are not shown as notifications (PushListenerService asks by an ordered broadcast).
 */
class ConversationActivity : PrilavikActivity() {

    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getResultExtras(true).putByte(EXTRA_PROCESSED, 1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)

        val channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, 0)
        if (channelId > 0) {
            ViewModelProviders.of(this, ConversationViewModel.ConversationViewModelFactory(channelId))
                    .get(ConversationViewModel::class.java)
            ViewModelProviders.of(this).get(CreateConversationViewModel::class.java).channelId = channelId
        }

        if (savedInstanceState == null) {
            val fragment: Fragment = when {
                channelId > 0 -> ConversationFragment()
                intent.getBooleanExtra(EXTRA_NEW_CONVERSATION, false) -> CreateConversationFragment()
                else -> ChannelListFragment()
            }
            supportFragmentManager.beginTransaction().replace(R.id.chat_fragment_container, fragment).commit()
        }
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(notificationReceiver, IntentFilter(ACTION_CHAT_NOTIFICATION_RECEIVED))
    }

    override fun onPause() {
        unregisterReceiver(notificationReceiver)
        super.onPause()
    }

    companion object {
        const val ACTION_CHAT_NOTIFICATION_RECEIVED = "com.prilavik.one.CHAT_NOTIFICATION_RECEIVED"
        const val EXTRA_CHANNEL_ID = "com.prilavik.one.EXTRA_CHANNEL_ID"
        const val EXTRA_NEW_CONVERSATION = "com.prilavik.one.EXTRA_NEW_CONVERSATION"
        const val EXTRA_PROCESSED = "com.prilavik.one.EXTRA_PROCESSED"

        /** Opens the conversation [channelId]. */
        fun newIntent(context: Context, channelId: Long): Intent =
                Intent(context, ConversationActivity::class.java).putExtra(EXTRA_CHANNEL_ID, channelId)
    }
}
