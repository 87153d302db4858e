/*
 * Shows the channel list held in ChatService's channel LiveData. Pull-to-refresh reloads it, and a
 * first load starts only when nothing is cached yet. Taps go through the adapter callback to
 * openConversation, which starts ConversationActivity for the channel id. The fragment also
 * watches ChatService's active channel and opens it. The companion's openedChannel, shared by
 * every instance of this fragment, keeps one channel from being opened twice. The new-conversation
 * button either swaps screens inside a ConversationActivity host or starts a new
 * ConversationActivity.
 */
package com.prilavik.one.chat.view.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.prilavik.one.R
import com.prilavik.one.binding.FragmentChannelListBinding
import com.prilavik.one.chat.conversation.ChatChannel
import com.prilavik.one.chat.service.ChatService
import com.prilavik.one.chat.view.adapters.ChannelListAdapter

/**
 * The user's conversations. A tap opens one; the button starts a new one. A conversation just
 * created (ChatService's active channel) is opened once.
 */
class ChannelListFragment : Fragment(), View.OnClickListener {

    private lateinit var binding: FragmentChannelListBinding

    /**
     * The adapter is built before any view exists. Its click lambda reaches openConversation only
     * on a tap, and that reads activity at that moment.
     */
    private val adapter = ChannelListAdapter { openConversation(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_channel_list, container, false)
        binding.channelList.adapter = adapter
        binding.clickListener = this
        binding.channelListRefresh.setOnRefreshListener { ChatService.loadChannels() }
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Every emission, including the answer to a pull-to-refresh, stops the refresh spinner. A
        // null list counts as empty for the empty state.
        ChatService.getChannels().observe(this, Observer { channels ->
            binding.channelListRefresh.isRefreshing = false
            adapter.updateChannels(channels)
            binding.isEmpty = channels == null || channels.isEmpty()
        })
        // The first emission is whatever was active before this screen observed it.
        var seenActive = false
        ChatService.getActiveChannel().observe(this, Observer { channel ->
            if (seenActive && channel != null && channel !== openedChannel) {
                openedChannel = channel
                openConversation(channel)
            }
            seenActive = true
        })
        // Loads only while ChatService holds no list. A cached list, even an empty one, is shown
        // as it is.
        if (ChatService.getChannels().value == null) ChatService.loadChannels()
    }

    private fun openConversation(channel: ChatChannel) {
        // Nothing opens while the fragment is detached from an activity.
        val context = activity ?: return
        context.startActivity(ConversationActivity.newIntent(context, channel.id))
    }

    override fun onClick(view: View) {
        if (view == binding.newConversationButton) {
            val activity = activity ?: return
            // The in-place swap needs both a chat container and a ConversationActivity host. Any
            // other host gets a new ConversationActivity with EXTRA_NEW_CONVERSATION, which shows
            // CreateConversationFragment. The back stack entry lets back return to this list.
            if (activity.findViewById<View>(R.id.chat_fragment_container) != null && activity is ConversationActivity)
                activity.supportFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(
                                R.anim.activity_slide_in_from_right,
                                R.anim.activity_slide_out_to_left,
                                R.anim.activity_slide_in_from_left,
                                R.anim.activity_slide_out_to_right)
                        .replace(R.id.chat_fragment_container, CreateConversationFragment())
                        .addToBackStack(null)
                        .commit()
            else
                activity.startActivity(Intent(activity, ConversationActivity::class.java)
                        .putExtra(ConversationActivity.EXTRA_NEW_CONVERSATION, true))
        }
    }

    companion object {
        /** The created conversation last opened, so that it is opened only once. */
        private var openedChannel: ChatChannel? = null
    }
}
