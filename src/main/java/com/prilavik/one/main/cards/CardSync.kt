/*
 * Uploads queued user actions to the server, then loads app card definitions and synced card data
 * in parallel and returns the synced JSON through callbacks. Both loads go through HttpHelper with
 * a second-level cache, and when the device is offline they are forced to read from that cache. If
 * either load fails, the user is asked whether to retry, and only the requests that did not
 * succeed are repeated.
 */
package com.prilavik.one.main.cards

import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.http.ApiArray
import com.prilavik.one.http.ApiError
import com.prilavik.one.http.ApiResponse
import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.util.Logger
import com.prilavik.one.util.UiUtils
import com.prilavik.one.viewmodel.cache.ActionDao
import com.prilavik.one.viewmodel.cache.ApplicationDataDao
import com.prilavik.one.viewmodel.cache.CardDao
import kotlin.coroutines.experimental.suspendCoroutine
import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.Dispatchers
import me.leolin.shortcutbadger.ShortcutBadger
import org.json.JSONObject

object CardSync {

	// second level cache

	private val localStore = object : HttpHelper.SecondLevelCache {

		// The url is ignored, so this cache holds a single card payload from CardDao. Read errors
		// are logged and treated as a miss (null).
		override fun getCached(url: String): String? {
			return try {
				CardDao().loadAll()
			} catch (e: Exception) { Logger.d(e.message, e); null }
		}

		override fun putCached(url: String, data: String) {

			try {
				CardDao().saveAll(data)
			} catch (e: Exception) { Logger.d(e.message, e) }
		}
	}

	/**
	 * This cache is keyed by the full url, so each locale and count combination is stored
	 * separately.
	 */
	private val remoteStore = object : HttpHelper.SecondLevelCache {

		override fun getCached(url: String): String? {

			return try {
				ApplicationDataDao().load(url)
			} catch (e: Exception) { Logger.d(e.message, e); null }
		}

		override fun putCached(url: String, data: String) {

			try {
				ApplicationDataDao().save(url, data)
			} catch (e: Exception) { Logger.d(e.message, e) }
		}
	}


	/**
	 * Always returns true at once; the real result arrives later through one of the callbacks,
	 * from the launched coroutine.
	 */
	fun sync(completeCallback: (JSONObject) -> Unit, failedCallback: () -> Unit = {}): Boolean {

		launch {

			syncInternal()

			// Local caching is used only when isOnline() is false, the case where syncInternal
			// returns at once.
			val caches = !PrilavikOne.isOnline()

			val json = confirmLoad(caches)
			if (json != null)
				completeCallback(json)
			else
				failedCallback()
		}

		return true
	}


	suspend fun syncInternal() {

		if (!PrilavikOne.isOnline()) return

		try {

			// upload pending actions
			val actionDao = ActionDao()
            var sentIds = ArrayList<Int>()
			for (action in actionDao.all) {

				// get isTask
                var isTask = false
                try {
                    // A missing IsTask yields an empty string, which parses to false; malformed
                    // action JSON also leaves isTask false.
                    val isTaskStr = JSONObject(action.action).optString("IsTask")
                    if (isTaskStr != null)
                        isTask = java.lang.Boolean.parseBoolean(isTaskStr)
                } catch (e: Exception) {

                }

				// send to server
				val result = HttpHelper.post(
					action.url,
					action.action,
					silent = true
				)

				// delete on success
				if (result.response?.isSuccessful == true) {
                    // Ids are collected and deleted in one batch after the loop, so a failed post
                    // keeps its action queued for the next sync.
                    sentIds.add(action.id)
                    if (isTask)
                        CardManager.setCardSeen(action.id, false)
                }
			}

			if (sentIds.size > 0) {
				try {
					actionDao.deleteByIds(sentIds)
				} catch (e: Exception) { Logger.d(e.message, e) }
			}
		} catch (e: Exception) { Logger.d(e.message, e) }
	}


	/**
	 * syncData and appData carry results from an earlier attempt; a request is started again only
	 * when its earlier result is not the success type it needs (ApiSuccess or ApiArray).
	 */
	private suspend fun confirmLoad(
		caches: Boolean,
		syncData: ApiResponse<*>? = null,
		appData: ApiResponse<*>? = null
	): JSONObject? {

		// run async data load
		val appCardsAttempt =
			if (appData !is ApiArray) loadAppCards(caches)
			else null
		val syncCardsAttempt =
			if (syncData !is ApiSuccess) loadSyncCards(caches)
			else null

		// wait for results
		val fSyncData = syncCardsAttempt?.await() ?: syncData
		// Both requests start before either is awaited, so they run concurrently.
		val fAppData = appCardsAttempt?.await() ?: appData

		// check for errors
		return if (fSyncData is ApiError || fAppData is ApiError) {
			// Suspends until the user answers. Yes reruns confirmLoad with the current results, so
			// good results are reused. No or dismissing the dialog resumes with null, which leads
			// sync to call failedCallback.
			suspendCoroutine<JSONObject?> { cont ->
				AlertDialogs.show(R.string.error_stream_load_timeout,
					R.string.error_stream_load_timeout_message,
					R.string.yes_text, {
						launch { cont.resume(confirmLoad(caches, fSyncData, fAppData)) }
					},
					R.string.no_text, { cont.resume(null) }
				) { cont.resume(null) }
			}
		}

		// check for success
		else if (fSyncData is ApiSuccess
			&& fAppData is ApiArray) {

			// The launcher badge is cleared when the sync result reports no badge.
			if (!fSyncData.hasBadge()) {
                ShortcutBadger.removeCount(PrilavikOne.instance)
			}

			// Reached only when both loads succeeded. Any other mix without an error yields null.
			fSyncData.data
		}

		// loading
		else null
	}


	private fun loadAppCards(caches: Boolean): Deferred<ApiResponse<*>> = async(Dispatchers.IO) {

		val url = "app/cards?language=" + UiUtils.getLocaleTag() + "&count=" + PrilavikOne.instance.resources.getInteger(R.integer.get_cards_count)
		val response = HttpHelper.get(url, secondLevel = remoteStore, forceCache = caches)

		// Definitions are loaded whenever the response is an ApiArray, including one served from
		// cache.
		if (response is ApiArray) {
			CardManager.loadDefinitions(response.data)
		}

		response
	}


	private fun loadSyncCards(caches: Boolean): Deferred<ApiResponse<*>> = async(Dispatchers.IO) {
		val checkUrl = "cards/sync/?language=" + UiUtils.getLocaleTag() + "&count=" + PrilavikOne.instance.resources.getInteger(R.integer.get_cards_count)
		// With caches true, the stored card payload from localStore is returned instead of
		// reaching the network.
		HttpHelper.get(checkUrl, secondLevel = localStore, forceCache = caches)
	}
}
