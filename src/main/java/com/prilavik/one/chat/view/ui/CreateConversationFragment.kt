/*
 * Lets the user search actors and pick members, either for a new conversation or to add to an
 * existing one. All selection and search state lives in the activity-scoped
 * CreateConversationViewModel. Each change to the search text calls search. The actors and
 * searching LiveData drive the list, the empty state and the progress bar. On create, the button
 * reads newMemberIds and then does one of three things: shows a toast, runs a UI coroutine that
 * adds members or makes a direct conversation, or moves on to CreateGroupConversationFragment.
 */
package com.prilavik.one.chat.view.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.binding.FragmentChatActorListBinding
import com.prilavik.one.chat.conversation.ChatActorItem
import com.prilavik.one.chat.conversation2.CreateConversationViewModel
import com.prilavik.one.chat.service.ChatService
import com.prilavik.one.chat.view.adapters.ChatActorListener
import com.prilavik.one.chat.view.adapters.ChatActorSelectionAdapter
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Search and pick actors. Adding to a conversation (the view model's channelId is set) invites
 * them; otherwise one actor gets a direct conversation and several go on to the group name.
 */
class CreateConversationFragment : Fragment(), View.OnClickListener {

    private lateinit var binding: FragmentChatActorListBinding

    private lateinit var viewModel: CreateConversationViewModel

    /**
     * The listener uses viewModel only when an actor is tapped, after onActivityCreated has set
     * it.
     */
    private val adapter = ChatActorSelectionAdapter(object : ChatActorListener {
        override fun onActorClicked(actor: ChatActorItem) = viewModel.toggleActor(actor)
    })

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_chat_actor_list, container, false)
        binding.actorList.adapter = adapter
        binding.clickListener = this
        // Progress stays hidden until the searching observer reports.
        binding.showProgress = false
        binding.actorSearch.addTextChangedListener(object : TextWatcher {
            // Every edit searches, clearing included. Null text searches "".
            override fun afterTextChanged(text: Editable?) = viewModel.search(text?.toString() ?: "")
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity ?: return
        viewModel = ViewModelProviders.of(activity).get(CreateConversationViewModel::class.java)
        // A channelId above 0 means members are being added to an existing conversation; 0 or less
        // means a new conversation.
        binding.header = getString(if (viewModel.channelId > 0) R.string.chat_add_members_header else R.string.chat_new_conversation_header)
        binding.toolbar.createButton.setText(if (viewModel.channelId > 0) R.string.chat_add_members else R.string.chat_next)
        viewModel.actors.observe(this, Observer { actors ->
            adapter.updateActors(actors)
            binding.isEmpty = actors == null || actors.isEmpty()
        })
        viewModel.searching.observe(this, Observer { binding.showProgress = it == true })
    }

    override fun onClick(view: View) {
        val activity = activity ?: return
        when (view) {
            binding.toolbar.backButton -> {
                // When this screen was pushed over another chat screen, back returns to it. As the
                // activity's first screen, back closes the activity.
                if (activity.supportFragmentManager.backStackEntryCount > 0) activity.supportFragmentManager.popBackStack()
                else activity.finish()
            }
            binding.toolbar.createButton -> {
                val members = viewModel.newMemberIds()
                // The branches are checked in order. With channelId 42, three picks are all added
                // through createConversation. With channelId 0, one pick makes a direct
                // conversation and three picks open the group-name screen.
                when {
                    members.isEmpty() -> Toast.makeText(activity, R.string.chat_select_members, Toast.LENGTH_SHORT).show()
                    // launch(UI) runs the suspending calls without blocking the main thread, so
                    // views can be changed before and after them.
                    viewModel.channelId > 0 || members.size == 1 -> launch(UI) {
                        binding.showProgress = true
                        // In add mode createConversation is called with an empty name. Either call
                        // counts as a success when it returns an id above 0.
                        val channelId = if (viewModel.channelId > 0) viewModel.createConversation("")
                        else ChatService.createDirectConversation(members[0])
                        binding.showProgress = false
                        // After adding members, this screen is popped off the back stack. A new
                        // direct conversation finishes the activity instead.
                        if (channelId > 0) {
                            if (viewModel.channelId > 0) activity.supportFragmentManager.popBackStack()
                            else activity.finish()
                        } else Toast.makeText(activity, R.string.chat_create_conversation_error, Toast.LENGTH_SHORT).show()
                    }
                    else -> activity.supportFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(
                                    R.anim.activity_slide_in_from_right,
                                    R.anim.activity_slide_out_to_left,
                                    R.anim.activity_slide_in_from_left,
                                    R.anim.activity_slide_out_to_right)
                            .replace(R.id.chat_fragment_container, CreateGroupConversationFragment())
                            .addToBackStack(null)
                            .commit()
                }
            }
        }
    }
}
