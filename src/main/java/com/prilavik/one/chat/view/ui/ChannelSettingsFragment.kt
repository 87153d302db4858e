/*
 * Shows the settings screen for one chat channel: its title, mute state, member list and
 * participant count, plus buttons to go back, add members, leave, mute and report abuse.
 * onCreateView inflates the layout through data binding, and onActivityCreated then gets two view
 * models scoped to the hosting activity and observes their LiveData to refresh the binding. Member
 * data from ConversationViewModel is passed to CreateConversationViewModel, whose actors list is
 * what the member adapter shows. Clicks go through onClick, and the network actions run in UI
 * coroutines that finish the activity when they succeed.
 */
package com.prilavik.one.chat.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.binding.FragmentChannelSettingsBinding
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.chat.conversation.ChatActorItem
import com.prilavik.one.chat.conversation2.ConversationViewModel
import com.prilavik.one.chat.conversation2.CreateConversationViewModel
import com.prilavik.one.chat.service.ChatManager
import com.prilavik.one.chat.service.ChatService
import com.prilavik.one.chat.view.adapters.ChatActorListSettingsAdapter
import com.prilavik.one.chat.view.adapters.ChatActorListener
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.util.Logger
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class ChannelSettingsFragment : Fragment(), View.OnClickListener {

    private lateinit var binding: FragmentChannelSettingsBinding

    private lateinit var conversationViewModel: ConversationViewModel
    private lateinit var createConversationViewModel: CreateConversationViewModel

    /**
     * Tapping an actor asks ChatService for a direct conversation with that actor's id. The
     * activity finishes only for a positive channel id, so a zero or negative result leaves this
     * screen open.
     */
    private val actorListener = object : ChatActorListener {
        override fun onActorClicked(actor: ChatActorItem) {
            val id = actor.actor.id
            // The coroutine runs on the Android main thread, so touching the activity after the
            // call is allowed.
            launch(UI) {
                val channelId = ChatService.createDirectConversation(id)
                Logger.log("Actor: $id ChannelId: $channelId", tag = "ChannelSettingsFragment")
                if (channelId > 0)
                    activity?.finish()
            }
        }
    }
    /**
     * Built once per fragment instance on first access and reused if the view is inflated again.
     */
    private val chatActorAdaptor by lazy { ChatActorListSettingsAdapter(actorListener) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_channel_settings, container, false)
        binding.channelSettingsMembers.adapter = chatActorAdaptor

        // The layout forwards its button clicks to onClick through this binding variable.
        binding.clickListener = this

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Setup needs the hosting activity. Because the view models are scoped to it, other
        // fragments in the same activity share these instances.
        activity?.let { activity ->

            conversationViewModel = ViewModelProviders.of(activity).get(ConversationViewModel::class.java)
            createConversationViewModel = ViewModelProviders.of(activity).get(CreateConversationViewModel::class.java)
            createConversationViewModel.initialize()

            conversationViewModel.channel.observe(this, Observer { channel ->
                if (channel == null) {
                    return@Observer
                }

                // A channel with notify false counts as muted. For example, notify=false gives the
                // muted icon, the "unmute" label and a checked toggle, so the label names the
                // action the user can take next.
                val mute = !channel.notify
                binding.channelTitle = channel.title
                binding.channelSettingsMuteIcon.setImageDrawable(ImageUtils.getDrawable(activity,
                        if (mute) R.drawable.ic_chat_muted
                        else R.drawable.ic_chat_unmuted))
                binding.channelSettingsMuteTitle.text = getString(if (mute) R.string.chat_unmute_conversation
                else R.string.chat_mute_conversation)
                binding.channelSettingsMuteToggle.isChecked = mute
                updateCanLeave()
            })

            conversationViewModel.members.observe(this, Observer { members ->
                val actors = members?.filter { it.isMember }?.map {
                    ChatActorItem(
                            actor = it, selected = true, selectable = false)
                } ?: emptyList()

                binding.channelSettingsNumParticipantsText.text =
                        activity.getString(R.string.chat_conversation_number_participants, actors.size)
                createConversationViewModel.updateSelectedActors(actors)
            })

            createConversationViewModel.actors.observe(this, Observer { actors ->
                chatActorAdaptor.updateActors(actors)
            })

            // The progress indicator stays visible while the status string is non-null and
            // non-empty.
            conversationViewModel.status.observe(this, Observer { status ->
                binding.showProgress = !status.isNullOrEmpty()
            })

            // The channel observer above and this one recompute the leave flag.
            ChatManager.ChatManagerInstance.isOnline.observe(this, Observer {
                updateCanLeave()
            })

            // Seeds the leave flag now, because observers registered on this fragment only deliver
            // once it is started.
            updateCanLeave()

            // Hides progress straight away; the status observer may show it again when it
            // delivers.
            binding.showProgress = false
        }
    }

    /** Leaving is allowed only while online (a null state counts as offline) and not for a direct channel. */
    private fun updateCanLeave() {
        // A direct channel can never be left. A null channel has a null type, which is not the
        // direct type, so it can be left whenever the online state is true.
        binding.canLeave = conversationViewModel.channel.value?.channelType != ChatService.DIRECT_CHANNEL_TYPE &&
                ChatManager.ChatManagerInstance.isOnline.value == true
    }

    override fun onClick(view: View) {
        activity?.let { activity ->

            when {
                // Buttons are matched by view identity against the bound views.
                view == binding.toolbar.backButton -> {
                    activity.supportFragmentManager.popBackStack()
                }
                view == binding.addMembersButton -> {
                    // Replaces the chat container with CreateConversationFragment and adds the
                    // change to the back stack, so Back returns here. The four animations are
                    // enter, exit, pop-enter and pop-exit.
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
                }
                view == binding.leaveConversationButton -> {
                    // Asks for confirmation first. On "yes", a true result from leaveConversation
                    // closes the activity; any other result shows an error toast.
                    AlertDialogs.SnackbarPresenter.showAlertDialog(null, R.string.chat_leave_conversation_confirmation,
                            R.string.yes_text, {
                        launch(UI) {
                            if (conversationViewModel.leaveConversation()) {
                                activity.finish()
                            } else {
                                Toast.makeText(activity, R.string.chat_leave_conversation_error, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }, R.string.no_text)
                }
                view == binding.channelSettingsMuteToggle -> {
                    // Only the view model is told to change the mute state. The icon, label and
                    // toggle are redrawn by the channel observer when the channel LiveData
                    // updates.
                    conversationViewModel.toggleMute()
                }
                view == binding.reportAbuseButton -> {
                    // The confirmation text is formatted with the current user name value read at
                    // click time.
                    val msg = getString(R.string.chat_report_abuse_confirmation,
                            ChatManager.ChatManagerInstance.userName.value)
                    AlertDialogs.SnackbarPresenter.showAlertDialog(null, msg,
                            getString(R.string.yes_text), {
                        launch(UI) {
                            if (conversationViewModel.reportAbuse()) {
                                activity.finish()
                            } else {
                                Toast.makeText(activity, R.string.chat_report_abuse_error, Toast.LENGTH_SHORT).show()
                            }
                        }

                    }, getString(R.string.no_text))
                }
                else -> {}
            }
        }
    }
}
