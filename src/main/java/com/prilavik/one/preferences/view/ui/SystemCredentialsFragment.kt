/*
 * Builds the credentials form for the system whose id came in the arguments. When the save button
 * is tapped, it sends the username, the password and the system name to saveCredentials.
 */
package com.prilavik.one.preferences.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.prilavik.one.R
import com.prilavik.one.action.saveCredentials
import com.prilavik.one.binding.FragmentBackendSystemsCredentialsBinding
import com.prilavik.one.ui.screen.base.BaseActivity
import com.prilavik.one.util.SystemRepository

/**
 * The credentials form (fragment_backend_systems_credentials) of one backend system. Saving goes
 * through saveCredentials; on success the form closes back to the systems list.
 */
class SystemCredentialsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = FragmentBackendSystemsCredentialsBinding.inflate(inflater, container, false)
        // The system is looked up by id in the repository's current list; if it is not there,
        // system is null and save does nothing.
        val system = SystemRepository.getSystemList().firstOrNull { it.id == arguments?.getString(ARG_SYSTEM_ID) }
        binding.setSystem(system)
        binding.toolbar.setHeaderTitle(getString(R.string.systems_title))
        binding.toolbar.setBackButtonVisible(true)
        binding.credentialsSave.setOnClickListener {
            // Taps are ignored unless the fragment sits in a BaseActivity, which hideKeyboard and
            // the saveCredentials call use.
            val activity = activity as? BaseActivity ?: return@setOnClickListener
            if (system == null) return@setOnClickListener
            activity.hideKeyboard()
            saveCredentials(activity,
                binding.credentialsUsername.text.toString(),
                binding.credentialsPassword.text.toString(),
                system.name,
                false,
                true)
        }
        return binding.root
    }

    companion object {
        private const val ARG_SYSTEM_ID = "com.prilavik.one.SystemCredentialsFragment.ARG_SYSTEM_ID"

        fun newInstance(system: com.prilavik.one.viewmodel.SystemModel) = SystemCredentialsFragment().apply {
            // Only the id is stored, so the form reads the current system data each time its view
            // is built.
            arguments = Bundle().apply { putString(ARG_SYSTEM_ID, system.id) }
        }
    }
}
