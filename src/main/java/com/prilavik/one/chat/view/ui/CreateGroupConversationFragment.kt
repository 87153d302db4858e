/*
 * Lets the user enter a group name and create a group conversation through a view model shared
 * with the host activity. onCreateView inflates the binding and sets its initial flags.
 * onActivityCreated then fetches the view model, so it must run before any click is handled. One
 * click handler serves both toolbar buttons: create runs the view model call on a background pool,
 * then either finishes the activity or shows an error toast.
 */
package com.prilavik.one.chat.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.binding.FragmentCreateGroupConversationBinding
import com.prilavik.one.chat.conversation2.CreateConversationViewModel
import com.prilavik.one.util.Logger
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

class CreateGroupConversationFragment : Fragment(), View.OnClickListener{

    private lateinit var binding: FragmentCreateGroupConversationBinding

    private lateinit var viewModel: CreateConversationViewModel

    /**
     * Starts with loading and progress off and the back button and name field shown; the fragment
     * itself receives the binding's clicks.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_create_group_conversation, container, false)
        binding.loading = false
        binding.header = getString(R.string.chat_new_group_header)
        binding.clickListener = this
        binding.showBackButton = true
        binding.showProgress = false
        binding.showNameField = true
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.apply {
            // Scoped to the activity, so every fragment of that activity gets the same view model
            // instance.
            viewModel = ViewModelProviders.of(this)
                    .get(CreateConversationViewModel::class.java)
        }
    }

    override fun onClick(view: View) {
        when (view) {
            binding.toolbar.createButton -> {
                // The name is read before launching the coroutine, so the text captured is the
                // text present at the moment of the click.
                val groupName = binding.groupName.text.toString()
                launch(UI) {
                    binding.loading = true
                    // The conversation is created off the main thread; the result is handled back on the UI.
                    val resultId = withContext(CommonPool) {
                        viewModel.createConversation(groupName)
                    }
                    // Only a positive id counts as success; a result of 0 or below shows the toast
                    // and leaves the screen open.
                    if (resultId > 0) {
                        activity?.apply {
                            finish()
                        }
                    } else {
                        Toast.makeText(activity, R.string.chat_create_conversation_error, Toast.LENGTH_SHORT).show()
                    }
                    // Runs after either branch, so the loading flag is cleared whether creation
                    // succeeded or failed.
                    binding.loading = false
                }
            }

            binding.toolbar.backButton -> {
                activity?.apply {
                    finish()
                }
            }
            else -> {
                // Any other clicked view is only logged and ignored.
                Logger.d("View not recognized", tag="CreateGroupConversationFragment")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
