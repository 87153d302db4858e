/*
 * Runs declarative actions from a micro app or card definition against a view model and reports
 * follow-up work to the caller as an ActionQueue of integer codes with optional data. runOn is the
 * entry point: it checks the action's condition, stores a list item's view model in the
 * application view model, and hands itself and a fresh queue to action.execute. The execute
 * methods here take that same queue. Methods that call the server (runAction, executeSetValue)
 * show one shared, non-cancelable progress dialog through withProgress, while the others hide it
 * through withoutProgress. Server calls go through executeFunction and invokeCardMethod, which
 * either post a ServiceCall built by buildRequest, store it for later when offline, or ask the
 * user to retry after a timeout.
 */
package com.prilavik.one.action

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.common.messages.ErrorMessage
import com.prilavik.one.push.Preferences
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.AppScreen
import com.prilavik.one.viewmodel.Card
import com.prilavik.one.viewmodel.CardDefinition
import com.prilavik.one.viewmodel.ServiceCall
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.control.Action
import com.prilavik.one.control.GoBackAction
import com.prilavik.one.control.ChatControl
import com.prilavik.one.control.ConfirmDialog
import com.prilavik.one.control.OpenAppControl
import com.prilavik.one.control.OpenCardControl
import com.prilavik.one.control.ViewElement
import com.prilavik.one.control.Email
import com.prilavik.one.control.MessageBanner
import com.prilavik.one.control.ActionItem
import com.prilavik.one.control.MultiAction
import com.prilavik.one.control.NavigateAction
import com.prilavik.one.control.NavigationAction
import com.prilavik.one.control.PhoneControl
import com.prilavik.one.control.SetDataAction
import com.prilavik.one.control.ShareAction
import com.prilavik.one.control.ListControl
import com.prilavik.one.viewmodel.cache.ActionDao
import com.prilavik.one.http.ApiResponse
import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.http.ApiTimeout
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.openUri
import com.prilavik.one.main.cards.CardManager
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.microapp.view.ui.MicroAppActivity
import com.prilavik.one.util.DateUtils
import com.prilavik.one.util.Logger
import com.prilavik.one.util.TargetScreen
import com.prilavik.one.util.UiUtils
import com.prilavik.one.util.showToast
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.asCoroutineDispatcher
import kotlinx.coroutines.experimental.cancel
import kotlinx.coroutines.experimental.cancelChildren
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.sync.Mutex
import kotlinx.coroutines.experimental.sync.withLock
import kotlinx.coroutines.experimental.withContext
import org.json.JSONObject
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.coroutines.experimental.CoroutineContext
import kotlin.coroutines.experimental.suspendCoroutine

/**
 * The four identifiers are copied into every ServiceCall by buildRequest. When card is null,
 * cardId is -1 and the request carries no card fields.
 */
@Suppress("LongParameterList")
class ActionRunner(val cloudApplication: AppDefinition,
                      private val appId: String,
                      private val appVersion: String?,
                      private val categoryApplicationId: Int,
                      private val card: Card? = null) {

    /**
     * Falls back to -1 without a card, so the share metric then posts CardId -1.
     */
    val cardId get() = card?.id ?: -1

    /**
     * Created lazily on first use and reused by every later show and hide. Only dispose dismisses
     * it.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * The mutex makes concurrent first callers create a single dialog. The dialog is bound to the
     * context of whichever caller created it, and later callers with other contexts get that same
     * instance. It is made non-cancelable so the user cannot close it while work runs.
     */
    internal suspend fun ensureProgressDialog(context: Context): ProgressDialog {
        return mutex.withLock {
            progressDialog ?: ProgressDialog(context).apply {
                setCancelable(false)
                setMessage(context.getString(R.string.processing_dialog))
            }.also { progressDialog = it }
        }
    }

    /**
     * withProgress and withoutProgress read this to skip redundant show and hide calls. It changes
     * only when the context is a live Activity, so calls with any other context leave it as it
     * was.
     */
    private var showingProgress: Boolean = false
    /**
     * Switches to the UI dispatcher before touching the dialog. Finishing or destroyed activities
     * are skipped, so neither the dialog nor the flag changes for them.
     */
    internal suspend fun showProgress(context: Context) {
        withContext(UI) {
            if (context is Activity) {
                if (!context.isFinishing && !context.isDestroyed) {
                    ensureProgressDialog(context).show()

                    showingProgress = true
                }
            }
        }
    }

    /**
     * Hides rather than dismisses, so the next showProgress reuses the same dialog instance.
     */
    internal suspend fun hideProgress(context: Context) {
        withContext(UI) {
            if (context is Activity) {
                if (!context.isFinishing && !context.isDestroyed) {
                    ensureProgressDialog(context).hide()

                    showingProgress = false
                }
            }
        }
    }

    /**
     * Guards only the lazy creation in ensureProgressDialog.
     */
    private val mutex = Mutex()
    /**
     * A cached thread pool wrapped as a dispatcher. It is the default context for runOn,
     * withProgress and withoutProgress, and it is where a timeout retry is relaunched.
     */
    private val scope = Executors.newCachedThreadPool().asCoroutineDispatcher()

    /**
     * Teardown for the host. Dismissing here is the only place the shared dialog is removed rather
     * than hidden.
     */
    fun dispose() {
        scope.cancelChildren()
        scope.cancel()
        progressDialog?.dismiss()
    }

    /**
     * Payload of the code-750 entry that executeNavigate queues when the host is not MainActivity,
     * CardDetailActivity or PushActivity.
     */
    data class NavigateResultData(val clearStack: Boolean, val screen: AppScreen)

    /**
     * The result of one runOn call: a list of codes with optional payloads that the caller walks
     * in insertion order. This class uses codes 0, 189, 658 and 750.
     */
    class ActionQueue {
        /**
         * Set by runOn to what action.execute returned. It stays false when the condition check
         * skips the action.
         */
        var handled: Boolean = false
        /**
         * Kept in insertion order. Only code 0 is removed, and only in add.
         */
        private val items = ArrayList<Pair<Int, Any?>>()

        /**
         * A code-0 entry replaces any earlier code-0 entry, so the queue holds at most
         * one. Entries with other codes build up, duplicates included.
         */
        fun add(code: Int, data: Any? = null) {
            if (code == 0) {
                items.removeAll { it.first == 0 }
            }

            items.add(Pair(code, data))
        }

        // Index-based so that entries added while iterating are still visited
        operator fun iterator(): Iterator<Pair<Int, Any?>> = object : Iterator<Pair<Int, Any?>> {
            private var index = 0

            override fun hasNext() = index < items.size

            override fun next() = items[index++]
        }
    }

    /**
     * Adding a code-0 entry with no data. Calling this several times during one run still
     * leaves a single such entry.
     */
    private fun finishQueue(queue: ActionQueue) {
        queue.add(0)
    }

    /**
     * True only when CardState is present and equals 1 or 2. A missing key, any other number, or a
     * non-numeric value (optInt falls back to -1) gives false. For example, {"CardState":2} gives
     * true and {"CardState":0} gives false.
     */
    private fun hasActiveCardState(response: ApiSuccess): Boolean {
        val json = response.json
        return if (json.has("CardState")) {
            when (json.optInt("CardState", -1)) {
                1, 2 -> {
                    true
                }
                else -> false
            }
        } else false
    }

    /**
     * Starts at the parent, not the element itself, and returns the nearest ListControl above it,
     * or null when the chain ends without one.
     */
    private fun findEnclosingList(element: ViewElement<*>): ListControl? {
        // The recursion goes up one level per parent. For a button in a row in a ListControl, it
        // returns that ListControl after two steps.
        val parent = element.parent ?: return null
        return parent as? ListControl ?: findEnclosingList(parent)
    }

    /**
     * Builds a fresh call for each action. The caller still has to set actionName and load
     * parameters. cacheable mirrors the card's isTask flag and is only set when a card exists.
     */
    private fun buildRequest(): ServiceCall {

        val call = ServiceCall().apply {
            appId = this@ActionRunner.appId
            appVersion = this@ActionRunner.appVersion
            categoryApplicationId = this@ActionRunner.categoryApplicationId
            // Read for every request, so a locale change applies to the next call.
            languageCode = UiUtils.getLocaleTag()
            objectName = cloudApplication.viewModel.name
            card?.also {
                cardId = it.id
                cacheable = it.isTask
            }
        }
        return call
    }

    // Shows the progress dialog if it is not showing yet, then runs the block
    internal suspend fun <T> withProgress(context: Context,
                                          dispatcher: CoroutineContext = scope,
                                          block: suspend () -> T): T {
        // The block then runs on the given dispatcher (scope by default), not on UI, so any UI
        // work inside it must switch back itself.
        if (!showingProgress) {
            showProgress(context)
        }
        return withContext(dispatcher) { block() }
    }

    // Hides the progress dialog if it is showing, then runs the block
    internal suspend fun <T> withoutProgress(context: Context,
                                             dispatcher: CoroutineContext = scope,
                                             block: suspend () -> T): T {
        // Hiding first keeps the dialog from sitting over screens or system apps these actions
        // open.
        if (showingProgress) {
            hideProgress(context)
        }
        return withContext(dispatcher) { block() }
    }

    /**
     * Always returns a queue. When the action's condition fails, the queue is empty, handled is
     * false, and the progress dialog is left untouched.
     */
    suspend fun runOn(context: Context, action: Action<*>, viewModel: ViewModel?): ActionQueue =
            withContext(scope) {
                val appViewModel = cloudApplication.viewModel
                val queue = ActionQueue()
                if (!UiUtils.evaluateCondition(action, cloudApplication, viewModel)) {
                    return@withContext queue
                }

                // A view model other than the application's (a list item's) is stored in the
                // enclosing list's selected item field, so the action can resolve it. A blank or
                // missing name skips this.
                if (viewModel != null && viewModel != appViewModel) {
                    val parentView = findEnclosingList(action)
                    if (parentView != null) {
                        val name = parentView.selectedItem
                        if (name != null && !name.isBlank()) {
                            appViewModel.setValue(parentView.selectedItem, viewModel)
                        }
                    }
                }

                // Falls back to the application view model when none is given. The runner and the
                // queue are passed on so that nested execute methods append to this same queue.
                val executed = action.execute(context, this@ActionRunner,
                        viewModel ?: cloudApplication.viewModel, queue)
                queue.handled = executed

                // Code 189 is added only when all of these hold: execution returned false, the
                // device is offline, the offline-actions preference is true, and the application
                // is a CardDefinition that supports offline mode.
                withContext(UI) {
                    if (!executed && !PrilavikOne.isOnline()
                            && Preferences.offlineActions().value == true
                            && cloudApplication is CardDefinition
                            && cloudApplication.isOfflineModeSupported) {
                        queue.add(189)
                    }
                }

                // Runs unconditionally, so a dialog that runAction or executeSetValue showed does
                // not outlive the run, and showingProgress is reset.
                hideProgress(context)
                queue
            }

    /**
     * Calls the server only when the action name is non-empty and names an action in the
     * application view model. In that case the call's parameters are loaded from that view model,
     * and any exception from executeFunction is logged and turned into false. Every other case
     * logs a diagnostic and returns false.
     */
    suspend fun runAction(context: Context, action: ActionItem, viewModel: ViewModel, queue: ActionQueue): Boolean =
            withProgress(context) {
                val call = buildRequest()
                val appViewModel = cloudApplication.viewModel
                call.actionName = action.actionName

                // For example, "Save" that exists in the view model goes to executeFunction. An
                // empty or null name, or an unknown name such as "Sav", falls through to the error
                // log below.
                if (call.actionName != null && call.actionName.isNotEmpty() &&
                        appViewModel.getAction(call.actionName) != null) {
                    call.loadParameters(appViewModel)
                    try {
                        return@withProgress executeFunction(context, call, appViewModel, queue)
                    } catch (e: Exception) {
                        Logger.error(e.message, e)
                        return@withProgress false
                    }
                }

                // No server call happens on this path, so the dialog shown by withProgress is
                // hidden before logging.
                hideProgress(context)

                // The message ends in either `Action "<name>" not found in view model.` or `Action
                // Name Missing`, depending on which check failed.
                val builder = StringBuilder()
                builder.append("*** \n MicroApp Error: ")
                builder.append(cloudApplication.name)
                builder.append("\nInvoke Error with ViewModel:")
                builder.append(call.objectName)
                builder.append("\n Error:")
                if (call.actionName != null) {
                    if (call.actionName.isNotEmpty()) {
                        if (appViewModel.getAction(call.actionName) == null) {
                            builder.append("Action \"")
                            builder.append(call.actionName)
                            builder.append("\" not found in view model.")
                        }
                    } else {
                        builder.append("Action Name Missing")
                    }
                } else {
                    builder.append("Action Name Missing")
                }
                Logger.error(builder.toString())
                false
            }

    /**
     * The dialog coroutine runs on UI and gets the runner and the queue, so whatever it triggers
     * can queue follow-ups. Its result is returned as is.
     */
    suspend fun executeConfirm(context: Context, action: ConfirmDialog,
                               viewModel: ViewModel,
                               queue: ActionQueue): Boolean =
            withoutProgress(context, UI) {
                ShowInputDialogCoroutine(this, context, action, viewModel, queue).runSuspend()
            }

    /**
     * Runs on UI with no queue access, so the banner cannot add follow-up codes.
     */
    suspend fun executeNotify(context: Context, action: MessageBanner, viewModel: ViewModel, queue: ActionQueue): Boolean =
            withoutProgress(context, UI) {
                ShowMessageCoroutine(viewModel, action, context).runSuspend()
            }

    /**
     * Unlike confirm and notify, this runs on scope, not on UI.
     */
    suspend fun executePhone(context: Context, action: PhoneControl,
                             viewModel: ViewModel,
                             queue: ActionQueue): Boolean =
            withoutProgress(context) {
                dialPhone(viewModel, action, context)
            }

    suspend fun executeClose(
            context: Context,
            action: GoBackAction,
            viewModel: ViewModel,
            queue: ActionQueue
    ): Boolean =
            withoutProgress(context) {
                // Queues the 658 entry, which takes the host one screen back.
                GoBackQueuer(queue).start()
            }

    /**
     * Adds the same code-0 entry as finishQueue, so repeated refreshes in one run still leave a
     * single entry. Always returns true.
     */
    suspend fun executeRefresh(context: Context, action: NavigationAction, viewModel: ViewModel, queue: ActionQueue): Boolean =
            withoutProgress(context) {
                queue.add(0)
                true
            }

    /**
     * Runs on scope. The opener switches to UI on its own only for its error dialog.
     */
    suspend fun executeChat(context: Context, action: ChatControl,
                            viewModel: ViewModel,
                            queue: ActionQueue): Boolean =
            withoutProgress(context) {
                ChatNotificationOpener(viewModel, action, context).start()
            }

    suspend fun executeEmail(context: Context, action: Email, viewModel: ViewModel, queue: ActionQueue): Boolean =
            withoutProgress(context) {
                EmailIntentLauncher(viewModel, action, context).start()
            }

    suspend fun executeOpenCard(
            context: Context,
            action: OpenCardControl,
            viewModel: ViewModel,
            queue: ActionQueue
    ): Boolean =
            withoutProgress(context) {
                CardOpener(viewModel, action, context).start()
            }

    suspend fun executeOpenApp(context: Context, action: OpenAppControl, viewModel: ViewModel, queue: ActionQueue): Boolean =
            withoutProgress(context) {
                MicroAppLauncher(context, action).start()
            }

    /**
     * Takes no queue, so opening a link can never add follow-up codes.
     */
    suspend fun executeLink(
            context: Context,
            action: NavigationAction,
            viewModel: ViewModel
    ): Boolean =
            withoutProgress(context) {
                UrlOpener(viewModel, action, context).start()
            }

    /**
     * Does anything only when the target field exists in the view model. Otherwise nothing is set,
     * nothing is queued, and the result is still true. Each DataType maps to a fixed value: IntMax
     * gives 2147483647 and DateTimeMin gives the string "0001-01-01T00:00:00". DateTimeNow is
     * formatted with DateUtils.dateFormat, and Custom copies the value of another field named by
     * action.value.
     */
    suspend fun executeSetValue(context: Context,
                                action: SetDataAction,
                                viewModel: ViewModel,
                                queue: ActionQueue): Boolean =
            withProgress(context) {
                val fieldName = action.field

                if (fieldName != null && viewModel.getField(fieldName, true) != null) {
                    var value: Any? = null;
                    val dataType = action.dataType;
                    val customValue = action.value

                    when (dataType) {
                        SetDataAction.DataType.True -> value = true
                        SetDataAction.DataType.False -> value = false
                        SetDataAction.DataType.IntMax -> value = Integer.MAX_VALUE
                        SetDataAction.DataType.IntMin -> value = Integer.MIN_VALUE
                        SetDataAction.DataType.IntZero -> value = 0
                        SetDataAction.DataType.EmptyString -> value = ""
                        SetDataAction.DataType.EmptyGuid -> value = UUID.fromString("00000000-0000-0000-0000-000000000000")
                        SetDataAction.DataType.DateTimeMax -> value = "9999-12-31T23:59:59"
                        SetDataAction.DataType.DateTimeMin -> value = "0001-01-01T00:00:00"
                        SetDataAction.DataType.DateTimeNow -> value = DateUtils.dateFormat.format(Date(System.currentTimeMillis()))
                        SetDataAction.DataType.Custom -> {
                            // If action.value names a field, that field's value is copied.
                            // Otherwise getValue(customValue) decides the result.
                            val field = viewModel.getField(customValue)
                            value = if (field != null) field.value else viewModel.getValue(customValue)
                        }
                    }

                    viewModel.setValue(fieldName, value)

                    // Adds the code-0 entry only after a value was actually set.
                    finishQueue(queue)
                }

                true
            }

    /**
     * Runs on scope. A missing field leaves the text extra as null.
     */
    suspend fun executeShare(
            context: Context,
            action: ShareAction,
            viewModel: ViewModel,
            queue: ActionQueue
    ): Boolean =
            withoutProgress(context) {
                val text = viewModel.getValue(action.field)?.toString()

                val send = Intent();
                send.action = Intent.ACTION_SEND;
                send.putExtra(Intent.EXTRA_TEXT, text);
                send.type = "text/plain";
                // Checks that some app handles plain-text ACTION_SEND before starting, because
                // starting an Intent no app can handle throws ActivityNotFoundException.
                val canHandle = send.resolveActivity(context.packageManager) != null
                if (canHandle) {
                    context.startActivity(Intent.createChooser(send, context.getString(R.string.action_share_via)))

                    // The share metric is sent only for card definitions.
                    if (cloudApplication is CardDefinition) {
                        val request = JSONObject()
                        request.put("CardId", this.cardId)
                        request.put("Action", "Share")
                        // Posted only after the chooser was started. The response is ignored and
                        // does not affect the result.
                        HttpHelper.post("badging/clientmetric", request)
                    }

                    true
                } else {
                    withContext(UI) {
                        context.showToast(R.string.toast_no_app_for_share)
                    }

                    false
                }
            }

    /**
     * Runs on CommonPool. A null response means the call was stored for later (or storing failed),
     * which leaves success false with no alert. A server Error object shows that error. A
     * successful HTTP ApiSuccess returns applyMethodParams' result. Anything else shows an HTTP
     * status alert. Exceptions are logged and turned into false.
     */
    internal suspend fun executeFunction(context: Context, call: ServiceCall, viewModel: ViewModel, queue: ActionQueue): Boolean =
            withContext(CommonPool) {
                var success = false
                try {
                    call.storeOffline = false
                    val isCard = cloudApplication is CardDefinition
                    if (isCard) {
                        // Stored offline only for a CardDefinition with offline support, the
                        // preference set to true, and a call that does not require a connection.
                        call.storeOffline = (cloudApplication as CardDefinition).isOfflineModeSupported
                                && Preferences.offlineActions().value == true
                                && !call.requiresConnection()
                    }

                    val response = invokeCardMethod(context, call, viewModel)

                    if (response != null) {
                        // Checked before the HTTP status, so an Error object in an ApiSuccess body
                        // shows its own message instead of the status alert.
                        val error = (response as? ApiSuccess)?.json?.optJSONObject("Error")
                        if (error != null) {
                            AlertDialogs.show(ErrorMessage(error))

                        } else {
                            val httpResponse = response.response
                            if (httpResponse != null && httpResponse.isSuccessful && response is ApiSuccess) {
                                success = cloudApplication.applyMethodParams(response.json, call)
                                // For a card whose state is 1 or 2, the card is refreshed through
                                // CardManager and no code-0 entry is queued. Every other success
                                // queues code 0.
                                if (isCard && hasActiveCardState(response)) {
                                    CardManager.refresh(cardId, false)
                                } else {
                                    finishQueue(queue)
                                }
                            } else {
                                success = false
                                // The status code falls back to "-1" when there is no underlying
                                // HTTP response.
                                AlertDialogs.show(context.getString(R.string.error_msg_title),
                                        context.getString(R.string.error_http_status_code,
                                                response.response?.code() ?: "-1"),
                                        context.getString(R.string.ok_text))
                            }
                        }
                    }
                } catch (e: Exception) {
                    Logger.error(e.message, e)
                    return@withContext false
                }

                success
            }

    /**
     * Inside MainActivity, CardDetailActivity or PushActivity, a bare 750 entry with no data is
     * queued. Elsewhere the named screen must exist in the application, and the 750 entry carries
     * the screen and the clear-stack flag. A missing or unknown screen name is logged and returns
     * false.
     */
    suspend fun executeNavigate(context: Context, action: NavigateAction, viewModel: ViewModel, queue: ActionQueue): Boolean =
            withoutProgress(context) {
                if (context is MainActivity || context is CardDetailActivity || context is PushActivity) {
                    return@withoutProgress NavigateQueuer(queue).start()
                } else {
                    val screenName = action.targetScreen
                    if (screenName != null) {
                        val targetScreen = cloudApplication.getScreen(screenName)
                        if (targetScreen != null) {
                            queue.add(750, NavigateResultData(action.isClearStack, targetScreen))

                            return@withoutProgress true
                        } else {
                            Logger.error("Corrupted app data: Tried to navigate to screen \"" +
                                    screenName + "\", but no screen with that name exists.")
                        }
                    } else {
                        Logger.error("Could not execute navigate action, as the screen name was not given.")
                    }
                }

                false
            }

    /**
     * Children run in order on the same queue, and stopping at the first false skips all later
     * children. Skipped children do not change the result, so an empty list or all-skipped
     * children give true. For example, with [A skipped, B true, C false, D], D never runs and the
     * result is false.
     */
    suspend fun executeMulti(context: Context, action: MultiAction, viewModel: ViewModel, queue: ActionQueue): Boolean =
            withoutProgress(context) {
                var allExecuted = true
                for (child in action.actions) {
                    if (!UiUtils.evaluateCondition(child, cloudApplication, viewModel)) {
                        continue
                    }
                    allExecuted = child.execute(context, this, viewModel, queue)
                    if (!allExecuted) {
                        break
                    }
                }

                allExecuted
            }

    /**
     * Resets the per-attempt fields before serializing, so a retry starts clean. retryCount goes
     * back to 0 on each attempt, including the recursive one after a timeout.
     */
    internal suspend fun invokeCardMethod(context: Context, call: ServiceCall, viewModel: ViewModel): ApiResponse<*>? {
        call.result = null
        call.error = null
        call.hasError = false
        call.errorDetail = null
        call.requestId = UUID.fromString("00000000-0000-0000-0000-000000000000")
        call.timestamp = System.currentTimeMillis()
        call.retryCount = 0

        val request = call.toJsonRequest(viewModel)

        Logger.debug("Post Function Json: $request")

        val endpoint = "execute/method"

        // Offline: keep the action to be sent later instead of posting it now
        if (!PrilavikOne.isOnline() && call.storeOffline) {
            // IsTask is added only to the stored request, taken from the card's isTask flag via
            // cacheable.
            request.put("IsTask", call.cacheable)
            try {
                val actionDao = ActionDao()
                actionDao.save(call.cardId, endpoint, request.toString())
                // The screen is closed after storing, as if the action had completed. The card is
                // marked as changed locally until the stored action is sent.
                withContext(UI) {
                    CardManager.getCard(call.cardId)?.dirty = true
                    (context as? Activity)?.finish()
                    // Shown after finishing the activity. Since the context is used for the toast,
                    // it still has to be valid right after finish.
                    showOfflineToast(context)
                }
            } catch (e: Exception) {
                Logger.error("There was an error storing the card action.", e)
            }
            // Returns null whether saving succeeded or failed, so executeFunction reports false
            // without an alert in both cases.
            return null
        }

        val response = HttpHelper.post(endpoint, request)
        // Only a timeout falls through to the prompt. Yes relaunches this method on scope and
        // resumes with the result of that attempt, which can prompt again on another timeout. No
        // or cancel resumes with the timed-out response, which executeFunction then classifies.
        if (response !is ApiTimeout) {
            return response
        }

        // Ask the user whether to retry a timed out call
        return suspendCoroutine { continuation ->
            AlertDialogs.show(R.string.error_app_method_timeout,
                    R.string.error_app_method_timeout_message,
                    R.string.yes_text,
                    { launch(scope) { continuation.resume(invokeCardMethod(context, call, viewModel)) } },
                    R.string.no_text,
                    { continuation.resume(response) },
                    cancelListener = { continuation.resume(response) })
        }
    }

    //Opens the resolved navigation url, only when started from an Activity
    class UrlOpener(
            private val viewModel: ViewModel,
            private val navigation: NavigationAction,
            private val context: Context) {

        /**
         * Resolves bindings first, then applies the proxy when isProxied is set. A blank URL or a
         * context that is not an Activity gives false without trying. Otherwise openUri decides
         * the result.
         */
        suspend fun start(): Boolean {
            val url = UiUtils.proxyUrl(
                    viewModel.resolveBindings(navigation.url),
                    navigation.isProxied)

            return if (!url.isNullOrBlank() && context is Activity) {
                openUri(context, Uri.parse(url))
            } else false
        }
    }

    /**
     * Always returns true. A missing categoryAppId is sent as -1.
     */
    class MicroAppLauncher(
            private val context: Context,
            private val app: OpenAppControl) {

        suspend fun start(): Boolean {
            val intent = Intent(context, MicroAppActivity::class.java)
            intent.putExtra("com.prilavik.one.MicroAppActivity.EXTRA_APP_ID", app.appId)
            intent.putExtra("com.prilavik.one.MicroAppActivity.EXTRA_APP_VERSION", app.appVersion)
            intent.putExtra("com.prilavik.one.MicroAppActivity.EXTRA_CATEGORY__APP_ID", app.categoryAppId?.toInt()
                    ?: -1)
            context.startActivity(intent)
            return true
        }
    }

    /**
     * A card id that does not resolve to an integer shows a toast and returns false. A missing
     * targetScreen is read as 0. Only DetailsScreen opens CardDetailActivity, and every other
     * target opens PushActivity.
     */
    class CardOpener(
            private val viewModel: ViewModel,
            private val card: OpenCardControl,
            private val context: Context) {
        suspend fun start(): Boolean {
            val cardId = viewModel.resolveBindings(card.cardId)?.toIntOrNull()
            val targetScreen = TargetScreen.fromValue(card.targetScreen?.toInt() ?: 0)
            if (cardId == null) {
                withContext(UI) {
                    context.showToast(R.string.toast_card_not_available_anymore)
                }
                return false
            }

            val classToStart = when (targetScreen) {
                TargetScreen.DetailsScreen -> CardDetailActivity::class.java
                else -> PushActivity::class.java
            }

            val intent = Intent(context, classToStart)
            // Random suffix keeps the action unique for every launch
            intent.action = "$cardId${Math.random()}"
            // The definition extra is the view model's appName, not the card id.
            intent.putExtra("com.prilavik.one.Card.EXTRA_CARD_DEFINITION_ID", viewModel.appName)
            intent.putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", cardId)
            context.startActivity(intent)
            return true
        }
    }

    /**
     * Returns false silently unless the chat-notifications preference is exactly true. A chat id
     * that does not parse as a Long shows an info dialog on UI and returns false.
     */
    class ChatNotificationOpener(
            private val viewModel: ViewModel,
            private val chat: ChatControl,
            private val context: Context) {

        suspend fun start(): Boolean {
            if (Preferences.chatNotifications.get() != true) return false

            val channelId = viewModel.resolveBindings(chat.chatId)?.toLongOrNull()
            if (channelId == null) {
                withContext(UI) {
                    AlertDialog.Builder(context)
                            .setTitle(R.string.text_info)
                            .setMessage(R.string.chat_conversation_not_found)
                            .setPositiveButton(R.string.ok_text) { _, _ -> }
                            .show()
                }
                return false
            }

            val intent = Intent(context, ConversationActivity::class.java)
            // CLEAR_TOP brings an existing ConversationActivity to the front and finishes the
            // activities above it, instead of stacking a new one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.action = "com.prilavik.one.CHAT_NOTIFICATION_RECEIVED"
            intent.putExtra("com.prilavik.one.EXTRA_CHANNEL_ID", channelId)
            context.startActivity(intent)
            return true
        }
    }

    class EmailIntentLauncher(
            private val viewModel: ViewModel,
            private val email: Email,
            private val context: Context) {
        /**
         * Subject and body are URL-encoded, with null treated as empty. The address is appended
         * without encoding. For subject "Hi there", a null body and an address X, the URI is
         * "mailto:?subject=Hi%20there&body=&to=X".
         */
        suspend fun start(): Boolean {
            val emailAddress = viewModel.resolveBindings(email.emailAddress)
            val subject = viewModel.resolveBindings(email.subject)
            val body = viewModel.resolveBindings(email.body)
            val uri = Uri.parse(
                    "mailto:?subject=" + Uri.encode(subject ?: "") +
                            "&body=" + Uri.encode(body ?: "") +
                            (if (emailAddress != null) {
                                "&to=$emailAddress"
                            } else {
                                ""
                            }))
            val emailIntent = Intent(Intent.ACTION_VIEW)
            emailIntent.data = uri
            // Checks for a handler first, and shows a toast on UI when no app can handle mailto.
            return if (emailIntent.resolveActivity(context.packageManager) != null) {
                context.startActivity(emailIntent)
                true
            } else {
                withContext(UI) {
                    context.showToast(R.string.toast_no_app_for_email)
                }
                false
            }
        }
    }

    /**
     * Queues 750 without data, unlike executeNavigate's other branch, which attaches a
     * NavigateResultData. Always returns true.
     */
    class NavigateQueuer(private val queue: ActionQueue) {
        suspend fun start() : Boolean {
            queue.add(750)
            return true
        }
    }

    /**
     * Always returns true. Since only code 0 collapses in ActionQueue.add, several go-back actions
     * in one run add several 658 entries.
     */
    class GoBackQueuer(private val queue: ActionQueue) {
        suspend fun start() : Boolean {
            queue.add(658)
            return true
        }
    }
}
