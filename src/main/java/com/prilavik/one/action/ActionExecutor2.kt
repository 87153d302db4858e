package com.prilavik.one.action

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.prilavik.one.R
import com.prilavik.one.activities.PushActivity
import com.prilavik.one.cards.view.ui.CardDetailActivity
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.http.openUri
import com.prilavik.one.microapp.view.ui.MicroAppActivity
import com.prilavik.one.push.Preferences
import com.prilavik.one.util.TargetScreen
import com.prilavik.one.util.UiUtils
import com.prilavik.one.util.showToast
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.viewmodel.control.CardControl
import com.prilavik.one.control.ChatControl
import com.prilavik.one.control.Email
import com.prilavik.one.viewmodel.control.MicroAppControl
import com.prilavik.one.control.NavigationAction
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.withContext

/**
 * Each nested runner's start() returns false when its action ends without launching anything.
 */
class ActionExecutor2 {

    //Opens the resolved navigation url, only when started from an Activity
    class UrlOpener(
            private val viewModel: ViewModel,
            private val navigation: NavigationAction,
            private val context: Context) {

        suspend fun start(): Boolean {
            val url = UiUtils.proxyUrl(
                    viewModel.resolveBindings(navigation.url),
                    navigation.isProxied)

            // A null or blank url, or a non-Activity context, ends here with false and opens
            // nothing.
            return if (!url.isNullOrBlank() && context is Activity) {
                openUri(context, Uri.parse(url))
            } else false
        }
    }

    class MicroAppLauncher(
            private val context: Context,
            private val app: MicroAppControl) {

        suspend fun start(): Boolean {
            val intent = Intent(context, MicroAppActivity::class.java)
            intent.putExtra("com.prilavik.one.MicroAppActivity.EXTRA_APP_ID", app.appId)
            intent.putExtra("com.prilavik.one.MicroAppActivity.EXTRA_APP_VERSION", app.appVersion)
            // A missing category is passed as -1, so the extra is always present.
            intent.putExtra("com.prilavik.one.MicroAppActivity.EXTRA_CATEGORY__APP_ID", app.category?.toInt()
                    ?: -1)
            context.startActivity(intent)
            return true
        }
    }

    class CardOpener(
            private val viewModel: ViewModel,
            private val card: CardControl,
            private val context: Context) {
        /**
         * The id is resolved through bindings first and must parse as Int; anything else shows a
         * toast and returns false.
         */
        suspend fun start(): Boolean {
            val cardId = viewModel.resolveBindings(card.cardId)?.toIntOrNull()
            // A missing view type falls back to 0.
            val targetScreen = TargetScreen.fromValue(card.viewType?.toInt() ?: 0)
            if (cardId == null) {
                // The toast is posted on the UI context because start() is a suspend function that
                // may run off the main thread.
                withContext(UI) {
                    showToast(context, R.string.toast_card_not_available_anymore)
                }
                return false
            }

            // Only DetailsScreen opens the detail screen; every other target opens PushActivity.
            val classToStart = when (targetScreen) {
                TargetScreen.DetailsScreen -> CardDetailActivity::class.java
                else -> PushActivity::class.java
            }

            val intent = Intent(context, classToStart)
            // Random suffix keeps the action unique for every launch
            intent.action = "$cardId${Math.random()}"
            intent.putExtra("com.prilavik.one.Card.EXTRA_CARD_DEFINITION_ID", viewModel.appName)
            intent.putExtra("com.prilavik.one.Card.EXTRA_CARD_ID", cardId)
            context.startActivity(intent)
            return true
        }
    }

    class ChatNotificationOpener(
            private val viewModel: ViewModel,
            private val chat: ChatControl,
            private val context: Context) {

        suspend fun start(): Boolean {
            // Disabled or unset chat notifications return false without showing any dialog.
            if (Preferences.chatNotifications.get() != true) return false

            // The resolved chat id must parse as Long, or a dialog is shown instead.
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
            // CLEAR_TOP finishes any activities above an existing ConversationActivity in the
            // task.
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
        suspend fun start(): Boolean {
            val emailAddress = viewModel.resolveBindings(email.emailAddress)
            val subject = viewModel.resolveBindings(email.subject)
            val body = viewModel.resolveBindings(email.body)
            val uri = Uri.parse(
                    "mailto:?subject=" + subject +
                            "&body=" + body +
                            (if (emailAddress != null) {
                                "&to=$emailAddress"
                            } else {
                                ""
                            }))
            val emailIntent = Intent(Intent.ACTION_VIEW)
            emailIntent.data = uri
            // Checking for a handler first avoids ActivityNotFoundException when no mail app is
            // installed.
            return if (emailIntent.resolveActivity(context.packageManager) != null) {
                context.startActivity(emailIntent)
                true
            } else {
                withContext(UI) {
                    showToast(context, R.string.toast_no_app_for_email)
                }
                false
            }
        }
    }

    /**
     * Always returns true once the value is queued.
     */
    class ListRefreshDelayer(private val queue: ActionQueue) {
        suspend fun start() : Boolean {
            queue.add2(750)
            return true
        }
    }

    class ListRefreshScheduler(private val queue: ActionQueue) {
        suspend fun start() : Boolean {
            queue.add2(658)
            return true
        }
    }
}
