/*
 * Shows a single card that was opened from a notification or a link, in a one-item list. onCreate
 * sends users who have no login state, PIN or email to the login screen; otherwise it starts a UI
 * coroutine that finds the card id in an intent extra or in the URI path, fetches the card,
 * dismisses it, marks it seen and hands it to the adapter. onNewIntent runs the same load again
 * for a new intent. Closing slides the screen down and, when it is the task root and user info
 * exists, opens MainActivity.
 */
package com.prilavik.one.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.cards.view.ui.CardStarter
import com.prilavik.one.cards.view.ui.navigation.StartActivityListener
import com.prilavik.one.cards.viewmodels.CardNotificationViewModel
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.login.view.ui.LoginActivity
import com.prilavik.one.main.cards.CardManager
import com.prilavik.one.main.view.category.CardDataStreamAdapter
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.storage.PinCodeStore
import com.prilavik.one.util.LocationPermissionsDelegate
import com.prilavik.one.util.LockState
import com.prilavik.one.util.Logger
import com.prilavik.one.util.UserInfo
import com.prilavik.one.util.showToastText
import com.prilavik.one.views.StreamItemDecoration
import com.prilavik.one.viewmodel.Card
import kotlinx.android.synthetic.main.activity_push.*
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class PushActivity : PrilavikActivity(), LocationPermissionsDelegate.HasPermissionsDelegate {

    /**
     * Every detail intent gets the back-button extra, but only the first one built in this
     * activity's life gets the push-animation extra, because the flag is cleared after use.
     */
    private val detailStarter by lazy {
        object : CardStarter.Starter() {
            override fun startDetail(intent: Intent, requestCode: Int) {
                intent.putExtra("com.prilavik.one.CardDetailActivity.EXTRA_SHOW_BACK_BUTTON", true)
                startActivityForResult(intent, requestCode)
            }

            override fun buildDetailIntent(context: Context, requestCode: Int): Intent {
                return super.buildDetailIntent(context, requestCode).apply {
                    if(pushAnimationPending) {
                        putExtra("com.prilavik.one.CardDetailActivity.EXTRA_PUSH_ANIMATION", true)
                        pushAnimationPending = false
                    }
                }
            }

            private var pushAnimationPending = true
        }
    }

    /**
     * Built on first use by calling findViewById, so it must not be touched before setContentView
     * has set the layout.
     */
    private val adapter by lazy { findViewById<RecyclerView>(R.id.notification_list).let {
        // Closing the stream through the adapter also closes this screen.
        val adapter = CardDataStreamAdapter(this, it, detailStarter, false, false).apply { setOnFinished {
            this@PushActivity.finish()
        }}

        it.addItemDecoration(StreamItemDecoration(ImageUtils.getDimenPixelSize(R.dimen.stream_margins)))
        it.layoutManager = LinearLayoutManager(this)
        it.adapter = adapter

        adapter
    }}

    private val permissionsDelegate by lazy { LocationPermissionsDelegate.getInstance(this) }

    /**
     * The factory is given a callback that closes this screen.
     */
    private val viewModel by lazy { ViewModelProviders.of(this, CardNotificationViewModel.Factory {
        finish()
    }).get(CardNotificationViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this redirect the card could not be loaded for a user with no session and no
        // stored credentials.
        if(isUserInfoMissing()) {
            Logger.error("Tried to start MainActivity without any user information.")

            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        overridePendingTransition(R.anim.activity_slide_in_from_bottom, R.anim.activity_no_animation)

        loadCardFromIntent(intent)

        setContentView(R.layout.activity_push)
    }

    /**
     * Counts as missing only when the lock state is Empty and there is neither a non-blank PIN nor
     * a non-blank email. For example, an Empty state with a saved PIN returns false.
     */
    private fun isUserInfoMissing(): Boolean {
        val isNotLoggedIn = SecurityToken.currentStatus == LockState.Empty
        val hasPinCode = PinCodeStore.getPinCode()?.isNotBlank() == true
        val hasUserInfo = UserInfo.getEmail()?.isNotBlank() == true

        return isNotLoggedIn && (!hasPinCode && !hasUserInfo)
    }

    override fun onDestroy() {
        super.onDestroy()
        permissionsDelegate.stopLocationUpdates()
    }

    /**
     * Sends the loading state to the list as well, which creates the adapter if it does not exist
     * yet.
     */
    override fun setLoading(isLoading: Boolean) {
        super.setLoading(isLoading)
        adapter.setLoading(isLoading)
    }

    /**
     * -1 marks a missing id extra, which sends the code to the URI fallback below.
     */
    private fun loadCardFromIntent(intent: Intent) = launch(UI) {
        setLoadingMessage(getString(R.string.push_loading_card))
        viewModel.cardId = intent.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", -1)
        toolbar.setHeaderTitle(getString(R.string.notification_title))

        if(viewModel.cardId == -1) {
            // This throws inside the coroutine when there is neither an id extra nor a URI.
            val data = intent.data ?: throw IllegalStateException("Didn't pass card id and did non contain card url.")

            // The card id is the path segment that follows "card".
            var nextPathElementIsId = false
            var cardId: Int? = null

            // For the path /x/card/57/more, the segments are x, card, 57 and more, so the id is
            // 57. If the segment after "card" is not a number, the loop still stops, the id stays
            // -1 and the title is kept.
            for(pathElement in data.pathSegments) {
                if(nextPathElementIsId) {
                    cardId = pathElement.toIntOrNull()
                    break
                }

                nextPathElementIsId = pathElement.equals("card", true)
            }

            if(cardId != null) {
                viewModel.cardId = cardId
                // The notification title is cleared only when the id came from the URL.
                toolbar.setHeaderTitle(null)
            }
        }

        // The result is used only to check that the card still exists; a null result shows a toast
        // and closes the screen.
        CardManager.fetchCard(viewModel.cardId, false)
                ?: run {
                    showToastText(this@PushActivity, getString(R.string.toast_card_not_available_anymore))
                    hideLoading()
                    finish()
                    hideLoading()
                    return@launch
                }

        // A cached card is used first. Otherwise the card is fetched again, and a null from that
        // fetch only hides the loader.
        val card = CardManager.getCard(viewModel.cardId) ?: fetchCard(viewModel.cardId) ?: run {
            hideLoading()
            return@launch
        }

        // Both calls happen before the card is shown.
        CardManager.dismissCard(card)
        CardManager.markSeen(card)

        adapter.addCards(listOf(card))

        hideLoading()
    }

    /**
     * Turns the fetched JSON into a Card. On a null fetch it shows the same toast, closes the
     * screen and returns null.
     */
    suspend fun fetchCard(cardId: Int): Card? {
        val fetchResult = CardManager.fetchCard(cardId, false) ?: run {
            showToastText(this, getString(R.string.toast_card_not_available_anymore))
            hideLoading()
            finish()
            return null
        }

        return Card.CardLoader.fromJson(fetchResult, false)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Replaces the stored intent so that later calls to getIntent see the newest one.
        this.intent = intent

        intent?.let{
            loadCardFromIntent(it)
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_no_animation, R.anim.activity_slide_out_to_bottom)

        // Opening MainActivity here means closing the only activity in the task leads to the main
        // screen and not out of the app.
        if(isTaskRoot && !isUserInfoMissing()) {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Every permission result goes to the delegate; super is not called.
        permissionsDelegate.handlePermissionResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // These request codes are passed on to the location delegate.
            42, 44 -> {
                permissionsDelegate.handleRequestCode(requestCode)
            }
            StartActivityListener.REQUEST_CARD_DETAIL -> {
                // Any other result code from the card detail screen leaves this screen open.
                if (resultCode == 1833) {
                    finish()
                }
            }
        }

        // super runs after this screen's own handling.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
