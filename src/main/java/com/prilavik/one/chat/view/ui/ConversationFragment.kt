/*
 * Shows one conversation and composes a message, with all state held by the activity-scoped
 * ConversationViewModel. Channel, messages and channel details feed one shared observer. That
 * observer rebuilds the adapter from all three current values and scrolls to the newest item.
 * Typing names, status, send errors and the attached picture each drive their own view. Text typed
 * in the input goes to draftText, and the buttons call sendMessage and updateAvatar. A picture
 * comes back from the system content picker through onActivityResult and is decoded into a bitmap
 * before it reaches the view model.
 */
package com.prilavik.one.chat.view.ui

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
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
import androidx.recyclerview.widget.LinearLayoutManager
import com.prilavik.one.R
import com.prilavik.one.binding.FragmentConversationBinding
import com.prilavik.one.chat.conversation2.ConversationViewModel
import com.prilavik.one.chat.view.adapters.ConversationAdapter
import com.prilavik.one.util.UserInfo

/**
 * One conversation: its messages, who is typing, and the message being written with an optional
 * picture. The view model is the host activity's (ConversationActivity creates it for the channel).
 */
class ConversationFragment : Fragment(), View.OnClickListener {

    private lateinit var binding: FragmentConversationBinding

    private lateinit var viewModel: ConversationViewModel

    private val adapter = ConversationAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_conversation, container, false)
        // With stackFromEnd, a short conversation sits at the bottom of the list, just above the
        // input.
        binding.messageList.layoutManager = LinearLayoutManager(inflater.context).apply { stackFromEnd = true }
        binding.messageList.adapter = adapter
        binding.clickListener = this
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity ?: return
        viewModel = ViewModelProviders.of(activity).get(ConversationViewModel::class.java)
        binding.viewModel = viewModel

        // The observer is typed Any? so it can observe LiveData of different types. Whichever
        // value changed, it reads all three afresh. -1 is passed while the details or their
        // lastReadByOthers are missing.
        val updateMessages = Observer<Any?> {
            adapter.update(viewModel.channel.value, viewModel.messages.value,
                    viewModel.channelDetails.value?.lastReadByOthers ?: -1, UserInfo.getOneUserId())
            // Scrolls to the last message after every update, for example to position 11 when
            // there are 12 items. It is skipped when the list is empty, where the position would
            // be -1.
            if (adapter.itemCount > 0) binding.messageList.scrollToPosition(adapter.itemCount - 1)
        }
        viewModel.channel.observe(this, Observer { channel ->
            binding.conversationTitle.text = channel?.title
            // A channel change also rebuilds the message list, because the adapter takes the
            // channel as its first argument.
            updateMessages.onChanged(channel)
        })
        viewModel.messages.observe(this, updateMessages)
        viewModel.channelDetails.observe(this, updateMessages)
        viewModel.typingIdentities.observe(this, Observer { names ->
            binding.typingText.visibility = if (names == null || names.isEmpty()) View.GONE else View.VISIBLE
            // The names are joined with the default ", " separator into chat_typing. A null list
            // clears the text.
            binding.typingText.text = names?.let { getString(R.string.chat_typing, it.joinToString()) }
        })
        // Any non-empty status shows the progress bar; null or "" hides it.
        viewModel.status.observe(this, Observer { status ->
            binding.conversationProgress.visibility = if (status.isNullOrEmpty()) View.GONE else View.VISIBLE
        })
        viewModel.sendError.observe(this, Observer { error ->
            if (error != null) {
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show()
                // The error is cleared after the toast, so a re-attached observer does not get the
                // stored error and show it again.
                viewModel.sendError.value = null
            }
        })
        viewModel.avatar.observe(this, Observer { bitmap -> binding.attachmentPreview.setImageBitmap(bitmap) })
        // Only true shows the attachment row. Null counts as no picture.
        viewModel.hasAvatar.observe(this, Observer { binding.attachmentLayout.visibility = if (it == true) View.VISIBLE else View.GONE })

        // The draft is restored before the watcher is added, so this setText does not write back
        // into draftText.
        binding.messageInput.setText(viewModel.draftText.value)
        binding.messageInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                // Unchanged text returns here, without setting draftText or calling stopTyping.
                if (viewModel.draftText.value == text?.toString()) return
                viewModel.draftText.value = text?.toString()
                if (!text.isNullOrEmpty()) viewModel.stopTyping()
            }
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    override fun onClick(view: View) {
        val activity = activity ?: return
        when (view) {
            // Back finishes the whole activity instead of popping a fragment.
            binding.backButton -> activity.finish()
            // Settings replace this fragment on the back stack. Back returns here with the same
            // activity-scoped view model.
            binding.settingsButton -> activity.supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(
                            R.anim.activity_slide_in_from_right,
                            R.anim.activity_slide_out_to_left,
                            R.anim.activity_slide_in_from_left,
                            R.anim.activity_slide_out_to_right)
                    .replace(R.id.chat_fragment_container, ChannelSettingsFragment())
                    .addToBackStack(null)
                    .commit()
            // Asks the system content picker for any image type. The answer comes to
            // onActivityResult under REQUEST_PICK_IMAGE.
            binding.attachButton -> startActivityForResult(
                    Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE)
            binding.removeAttachmentButton -> viewModel.updateAvatar(null)
            binding.sendButton -> {
                // Blank text with no picture sends nothing. A picture with text of only spaces
                // still sends.
                if (binding.messageInput.text.isNullOrBlank() && viewModel.hasAvatar.value != true) return
                viewModel.sendMessage()
                // Clearing the input runs the text watcher, which sets draftText to "" unless it
                // already holds that.
                binding.messageInput.setText("")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // Other request codes, cancelled picks and results without a uri all go to the default
        // handling.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK || uri == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        // use closes the stream after decoding. A missing activity, a null stream or data
        // decodeStream cannot read all leave bitmap null, which leads to the error toast.
        val bitmap = activity?.contentResolver?.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        if (bitmap != null) viewModel.updateAvatar(bitmap)
        else Toast.makeText(activity, R.string.chat_attachment_error, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * The request code that onActivityResult matches to recognise the picker's answer.
         */
        private const val REQUEST_PICK_IMAGE = 17655
    }
}
