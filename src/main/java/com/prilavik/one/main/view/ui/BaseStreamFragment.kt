/*
 * Shows a swipe-to-refresh list for a screen hosted in MainActivity, built from a layout, list id
 * and swipe id that each subclass supplies. onCreateView inflates the layout, finds both views,
 * routes the swipe gesture to onRefresh and fetches the view models shared through the activity.
 * onActivityCreated then installs the adapter from createAdapter with an observer that calls
 * onDataChanged. That order means subclasses may touch recyclerView only once onCreateView has
 * run. The spinner colours follow two preference values and are applied only when both are set.
 */
package com.prilavik.one.main.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.prilavik.one.R
import com.prilavik.one.push.Preferences
import com.prilavik.one.common.viewmodels.SessionViewModel
import com.prilavik.one.main.profilescreen.MainViewModel
import com.prilavik.one.main.view.adapters.StreamAdapter
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.views.StreamItemDecoration
import java.lang.ref.WeakReference

/**
 * Base fragment displaying a refreshable stream of items inside the MainActivity.
 */
abstract class BaseStreamFragment : Fragment(), StreamAdapter.Listener {

    protected lateinit var mainViewModel: MainViewModel
    protected lateinit var sessionViewModel: SessionViewModel
    lateinit var swipeLayout: SwipeRefreshLayout
    protected lateinit var recyclerView: RecyclerView

    /**
     * The fragment is held weakly, so the adapter's observer does not keep it strongly reachable.
     * Only full changes, inserts and removals are forwarded. Range updates and moves never reach
     * onDataChanged.
     */
    private class StreamAdapterObserver(fragment: BaseStreamFragment) : RecyclerView.AdapterDataObserver() {

        private val fragmentRef: WeakReference<BaseStreamFragment> = WeakReference(fragment)

        override fun onChanged() {
            super.onChanged()
            notifyFragment()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            notifyFragment()
        }

        override fun onItemRangeRemoved(fromPosition: Int, toPosition: Int) {
            super.onItemRangeRemoved(fromPosition, toPosition)
            notifyFragment()
        }

        private fun notifyFragment() {
            // If the fragment has already been collected, the notification is dropped.
            fragmentRef.get()?.onDataChanged()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout: View = inflater.inflate(layoutId, container, false)
        recyclerView = layout.findViewById(listViewId)

        val dividerHeight = ImageUtils.getDimenPixelSize(R.dimen.stream_margins)
        recyclerView.addItemDecoration(StreamItemDecoration(dividerHeight))

        swipeLayout = layout.findViewById(swipeLayoutId)
        swipeLayout.setOnRefreshListener { onRefresh() }

        // A host of another type fails the cast with ClassCastException. Only a null activity
        // reaches the IllegalStateException.
        val activity = activity as MainActivity?
                ?: throw IllegalStateException("Tried to create view for MainActivity in a detached state.")

        //Get the viewmodels
        mainViewModel = ViewModelProviders.of(activity).get(MainViewModel::class.java)
        // Both view models are scoped to the activity, so every stream fragment in the same
        // MainActivity gets the same instances.
        sessionViewModel = ViewModelProviders.of(activity).get(SessionViewModel::class.java)

        // This only reflects connectivity when the view is created. Later changes go through
        // setRefreshEnabled.
        swipeLayout.isEnabled = activity.isOnline()

        // Each observer reads the other preference's current value. Since setColorScheme ignores a
        // null, colours are set once both values exist and again whenever either one changes.
        Preferences.getColorSchemePrimary().let {
            it.observe(this, Observer { scheme1 -> setColorScheme(scheme1, Preferences.getColorSchemeSecondary().value) })
        }
        Preferences.getColorSchemeSecondary().let {
            it.observe(this, Observer { scheme2 -> setColorScheme(Preferences.getColorSchemePrimary().value, scheme2) })
        }

        return layout
    }

    private fun setColorScheme(scheme1: Int?, scheme2: Int?) {
        if (scheme1 != null && scheme2 != null) {
            swipeLayout.setColorSchemeColors(scheme1, scheme2)
        }
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        // This runs after onCreateView, so recyclerView is already initialized when the adapter is
        // created.
        setupRecyclerView()
    }

    /**
     * It is open so that subclasses can switch their adapter along with the swipe gesture.
     */
    open fun setRefreshEnabled(enabled: Boolean) {
        swipeLayout.isEnabled = enabled
    }

    private fun setupRecyclerView() {
        recyclerView.setLayoutManager(LinearLayoutManager(context))

        // The observer is registered before the adapter is attached, so the first data
        // notification already updates the empty state.
        createAdapter().apply {
            //Update state when the data changes (ie empty view)
            registerAdapterDataObserver(StreamAdapterObserver(this@BaseStreamFragment))
        }.let { recyclerView.setAdapter(it) }
    }

    fun setRefreshing(refreshing: Boolean) {
        swipeLayout.setRefreshing(refreshing)
    }

    protected abstract fun createAdapter(): RecyclerView.Adapter<*>

    @get:LayoutRes
    protected abstract val layoutId: Int

    @get:IdRes
    protected abstract val swipeLayoutId: Int

    @get:IdRes
    protected abstract val listViewId: Int

    protected abstract fun onDataChanged()

    protected abstract fun onRefresh()
}
