/*
 * Lists the backend systems from SystemRepository and opens a credentials fragment for a tapped
 * system. The list is first drawn from what the repository already holds when the view is created.
 * It is drawn again after loadSystems finishes, if the view still exists then.
 */
package com.prilavik.one.preferences.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.binding.FragmentBackendSystemsBinding
import com.prilavik.one.binding.PreferencesSystemEntryBinding
import com.prilavik.one.util.SystemRepository
import com.prilavik.one.viewmodel.SystemModel

/**
 * The user's backend systems (SystemRepository), one preferences_system_entry row each; a row opens
 * that system's credentials form.
 */
class AccountsFragment : Fragment() {

    private lateinit var binding: FragmentBackendSystemsBinding
    private val adapter = SystemsAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentBackendSystemsBinding.inflate(inflater, container, false)
        binding.toolbar.setHeaderTitle(getString(R.string.systems_title))
        binding.toolbar.setBackButtonVisible(true)
        binding.systemsList.layoutManager = LinearLayoutManager(context)
        binding.systemsList.adapter = adapter
        // Shows the systems the repository already has, before the load in onActivityCreated
        // finishes.
        showSystems()
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The load can finish after the view is gone; checking view keeps showSystems from
        // touching a binding whose view was destroyed.
        SystemRepository.loadSystems(onAfter = { if (view != null) showSystems() })
    }

    private fun showSystems() {
        adapter.systems = SystemRepository.getSystemList()
        binding.setIsEmpty(adapter.systems.isEmpty())
    }

    private fun openCredentials(system: SystemModel) {
        // Replaces this screen in the preferences container and adds the change to the back stack,
        // so Back returns to the list with the reverse slide. Nothing happens while the fragment
        // has no fragmentManager.
        fragmentManager?.beginTransaction()
            ?.setCustomAnimations(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left, R.anim.activity_slide_in_from_left, R.anim.activity_slide_out_to_right)
            ?.replace(R.id.preferences_activity_container, SystemCredentialsFragment.newInstance(system))
            ?.addToBackStack(null)
            ?.commit()
    }

    private inner class SystemsAdapter : RecyclerView.Adapter<SystemsAdapter.Holder>() {
        var systems: List<SystemModel> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(PreferencesSystemEntryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = systems.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val system = systems[position]
            holder.binding.setSystem(system)
            holder.binding.executePendingBindings()
            // Each bind sets a listener for the system this row shows now.
            holder.binding.root.setOnClickListener { openCredentials(system) }
        }

        inner class Holder(val binding: PreferencesSystemEntryBinding) : RecyclerView.ViewHolder(binding.root)
    }
}
