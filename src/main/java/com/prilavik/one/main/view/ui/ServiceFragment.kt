/*
 * Shows a swipe-refreshable list of service categories fetched from the server, with a placeholder
 * over it for the empty and offline states. Creating the view builds the adapter, sets up the
 * placeholder and starts a load. Each load runs on the UI thread under the shared parent job. The
 * request itself runs on a background pool, backed by a DAO second-level cache, and each JSON
 * object is parsed into a FieldGroup. Connection changes arrive through setRefreshEnabled, which
 * either reloads or switches the placeholder to its offline look.
 */
package com.prilavik.one.main.view.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.prilavik.one.R
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.http.ApiError
import com.prilavik.one.http.ApiArray
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.main.view.category.CategoryAdapter
import com.prilavik.one.util.Logger
import com.prilavik.one.util.SystemRepository
import com.prilavik.one.util.UiUtils
import com.prilavik.one.viewmodel.FieldGroup
import com.prilavik.one.viewmodel.cache.ApplicationDataDao
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import org.json.JSONException

class ServiceFragment: BaseStreamFragment() {
	lateinit var adapter: CategoryAdapter

	private lateinit var noAppsView: TextView
	private lateinit var noAppsContainer: View

	override val layoutId = R.layout.fragment_services

	override val swipeLayoutId = R.id.services_swipe

	override val listViewId = R.id.services_list

	override fun createAdapter(): CategoryAdapter = adapter

	private val dataSource = ServiceDataSource()

	/** Parent of the loads, cancelled when the fragment is destroyed so no load resumes on it. */
	private val loads = Job()

	override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
		val context = activity ?: throw IllegalStateException("Tried to create ServiceFragment in a detached state.")

		// createAdapter returns this lateinit field, so it must be set
		// before anything calls them. Reading it earlier throws
		// UninitializedPropertyAccessException.
		adapter = CategoryAdapter(context)
		// The !! throws if the base class returns no view, so the view lookups below never see
		// null.
		val v = super.onCreateView(inflater, group, bundle)!!
		noAppsContainer = v.findViewById(R.id.no_items_container)
		noAppsContainer.setBackgroundColor(Color.BLACK)
		// The black background starts fully transparent and becomes partly opaque (100 of 255)
		// only in the offline state.
		noAppsContainer.background?.alpha = 0

		noAppsView = noAppsContainer.findViewById(R.id.no_items_view)
		noAppsView.setText(R.string.apps_no_cards)
		noAppsView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_no_apps, 0, 0)

		loadServices()

		return v
	}

	override fun onDataChanged() {
	}

	private fun loadServices() {
		launch(UI + loads) {
			// The spinner is only turned on here when a swipe gesture has not already turned it
			// on.
			if(!swipeLayout.isRefreshing) {
				swipeLayout.isRefreshing = true
			}

			val path = "app/categories?deviceType=1&language=${UiUtils.getLocaleTag()}"

			// Only the HTTP call leaves the UI thread, and the coroutine resumes on UI with its
			// result.
			val response = withContext(CommonPool) {
				HttpHelper.get(path, secondLevel = dataSource)
			}

			if(response is ApiArray) {

				Logger.debug("Navigation data received.")
				val categories = ArrayList<FieldGroup>()
				val jArray = response.data
				// A malformed entry is logged and skipped, so five entries with one bad one give
				// four categories.
				for(i in 0 until jArray.length()) {
					try {
						categories.add(FieldGroup(jArray.getJSONObject(i)))
					} catch(e: JSONException) {
						Logger.error("Could not parse app data.", e)
					}

				}
				adapter.setCategories(categories)
				// The spinner stays on until the systems have also loaded, and onAfter turns it
				// off.
				SystemRepository.loadSystems(
						onAfter = {
							setRefreshing(false)
						})
			} else if(response is ApiError) {
				setRefreshing(false)
				// Yes starts a fresh load, which repeats this whole flow, while No only closes the
				// dialog.
				AlertDialogs.show("Request timed out",
						"Loading services timed out. Do you want to retry?",
						getString(R.string.yes_text),
						{
							loadServices()
						},
						getString(R.string.no_text),
						cancelCallback = {})
			} else {
				setRefreshing(false)
				Logger.error("There was an error parsing the apps.\nResult was $response")
			}
			// This runs after every branch, so on success the placeholder is updated while the
			// spinner may still be on.
			updateNoAppsView()
		}
	}

	override fun setRefreshEnabled(value: Boolean) {
		super.setRefreshEnabled(value)
		// Enabling hides the placeholder and also reloads, through hideNoAppsView, while disabling
		// shows the offline placeholder.
		if (value) {
			hideNoAppsView()
		} else {
			updateNoAppsView()
		}
		adapter.setConnected(value)
	}

	private fun updateNoAppsView() {
		(activity as? MainActivity)?.let {activity ->
			if(!activity.isConnected()) {
				noAppsView.visibility = View.VISIBLE
				swipeLayout.isEnabled = false
				noAppsView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_no_apps_offline, 0, 0)
				noAppsView.setTextColor(Color.WHITE)
				noAppsView.text = getString(R.string.apps_no_cards_offline)
				noAppsContainer.background?.alpha = 100
			} else {
				// When online, the placeholder shows only if no categories are loaded.
				noAppsView.visibility = if (adapter.itemCount > 0) View.GONE else View.VISIBLE
				swipeLayout.isEnabled = true
				noAppsView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_no_apps, 0, 0)
				noAppsView.setTextColor(ContextCompat.getColor(activity, R.color.stream_text_color))
				noAppsView.text = getString(R.string.apps_no_cards)
				noAppsContainer.background?.alpha = 0
			}
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		loads.cancel()
	}

	override fun scrollToTop() {
		// The scroll is posted to run after 200 ms rather than done at once.
		recyclerView.postDelayed({recyclerView.scrollToPosition(0)}, 200)
	}

	override fun onRefresh() {
		loadServices()
	}

	private fun hideNoAppsView() {
		noAppsView.visibility = View.GONE
		// Every call refetches, so each time refresh is enabled a new load starts.
		loadServices()
	}

	/**
	 * Each cache read or write creates a fresh DAO.
	 */
	private class ServiceDataSource : HttpHelper.SecondLevelCache {
		override fun getCached(url: String): String? = ApplicationDataDao().load(url)

		override fun putCached(url: String, data: String) {
			ApplicationDataDao().save(url, data)
		}
	}
}
