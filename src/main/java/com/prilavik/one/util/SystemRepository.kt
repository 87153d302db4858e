package com.prilavik.one.util

import com.prilavik.one.R
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.http.ApiError
import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.push.Preferences
import com.prilavik.one.viewmodel.SystemModel
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import org.json.JSONException
import kotlin.coroutines.experimental.suspendCoroutine

/**
 * A Singleton for downloading and listing all [SystemModel] objects.
 */
object SystemRepository {
    var connectedToHub = false
        private set
    var apiLevel = 0
        private set
    private val systems = ArrayList<SystemModel>()

    /**
     * Returns a copy of the list, so callers cannot add or remove entries. The SystemModel objects
     * are the same instances, which is what updateSystem relies on.
     */
    fun getSystemList(): List<SystemModel> = systems.toList()

    /**
     * Starts a request to load the user's system information from the backend.
     * @param onBefore Called before the call to the backend happens.
     * @param onAfter Called after the call to the backend happens with a boolean variable indicating whether or not the call was successful.
     * @param ignoreErrors If true, loading errors will not be shown to the user.
     */
    fun loadSystems(
            onBefore: (() -> Unit)? = null, onAfter: ((Boolean) -> Unit)? = null, ignoreErrors: Boolean = false) {
        // Callbacks and dialogs run on the UI thread. Only the HTTP call is moved to CommonPool.
        launch(UI) {
            onBefore?.invoke()
            var continueToOnAfter = false


            // Load systems
            withContext(CommonPool) {
                HttpHelper.get("endpoint/forUser", silent = ignoreErrors)
            }.let { response ->
                if (response is ApiSuccess) {
                    try {
                        connectedToHub = response.json.getBoolean("SuccessfullyConnectedToHub")
                        apiLevel = response.json.getInt("ApiLevel")

                        val endpoints = response.json.getJSONArray("Endpoints")
                        // The list is cleared only after "Endpoints" is read. If any of the three
                        // top-level fields is missing, the old list is kept, though connectedToHub
                        // may already have changed.
                        systems.clear()

                        for (i in 0 until endpoints.length()) {
                            try {
                                // A malformed entry is logged and skipped. The rest still load and
                                // the call still counts as a success.
                                systems.add(SystemModel.fromJson(endpoints.getJSONObject(i)))
                            } catch (ex: JSONException) {
                                Logger.error("Error while trying to parse System.", ex)
                            }
                        }
                        continueToOnAfter = true
                    } catch (ex: JSONException) {
                        Logger.error("Error while trying to parse systems", ex)
                    }
                } else if (!ignoreErrors && response is ApiError) {
                    // Suspends until the user answers. "Yes" starts a fresh loadSystems and
                    // resumes false, so this run returns without calling onAfter; the retry will
                    // call it. "No" or dismissing resumes true, and the code falls through to the
                    // failure path with onAfter(false).
                    if (
                        !suspendCoroutine<Boolean> { cont ->
                            AlertDialogs.show(
                                    titleRes = R.string.error_systems_load_timeout,
                                    messageRes =  R.string.error_systems_load_timeout_message,
                                    positiveRes = R.string.yes_text,
                                    positiveListener = {
                                        loadSystems(onBefore, onAfter, ignoreErrors)
                                        cont.resume(false)
                                    },
                                    negativeRes = R.string.no_text,
                                    negativeListener = {
                                        cont.resume(true)
                                    },
                                    cancelListener = {
                                        cont.resume(true)
                                    }
                            )
                        }
                    ) {
                        return@launch
                    }
                }
            }


            // Reached on a parse error, on a response that is neither ApiSuccess nor ApiError, or
            // after "No" on the retry dialog. The generic message is suppressed while
            // hubConnectionState is true.
            if (!continueToOnAfter) {
                // If there was an error while trying to load the list of systems, we show an alert indicating that something went wrong.
                if (Preferences.hubConnectionState.value != true && !ignoreErrors) {
                    AlertDialogs.showMessage(R.string.system_get_error)
                }
            }

            Logger.debug("Systems size is ${systems.size} and onAfterListener is $onAfter")

            onAfter?.invoke(continueToOnAfter)
        }
    }

    /**
     * Updates the shared instance in place. An id that is not in the list is ignored.
     */
    fun updateSystem(system: SystemModel) {
        getSystemList().find { it.id == system.id }?.let {
            it.status = system.status
            it.name = system.name
        }
    }
}
