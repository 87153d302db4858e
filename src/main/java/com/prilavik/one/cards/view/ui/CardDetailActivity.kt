/*
 * Shows the detail screen of one card, chosen by the card id in the launching intent. It takes the
 * card from the CardManager cache, or else fetches and parses it from the server in a UI coroutine
 * behind a loading dialog. applyCard then sets up the card in a fixed order: it stores the card,
 * builds the ActionRunner, lays out the header, offline banner, full-screen container and
 * CardContainer, marks the card seen and runs the autorun action of its "DetailScreen". Actions go
 * through executeAction, whose result codes can rebind the card, discard it or close the activity.
 * The nullable card field guards the code that needs the lateinit layout and action fields.
 */
package com.prilavik.one.cards.view.ui

import android.content.Intent
import android.graphics.drawable.ShapeDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.appbar.AppBarLayout
import com.prilavik.one.R
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.activities.BaseActivity
import com.prilavik.one.cards.viewmodels.CardDetailViewModel
import com.prilavik.one.common.bus.MessageBus
import com.prilavik.one.common.messages.ErrorMessage
import com.prilavik.one.push.Preferences
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.main.cards.CardManager
import com.prilavik.one.main.view.ui.CardBannerBinder
import com.prilavik.one.viewmodel.Card
import com.prilavik.one.viewmodel.CardDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.control.Action
import com.prilavik.one.util.FontManager
import com.prilavik.one.util.Logger
import com.prilavik.one.util.LocationPermissionsDelegate
import com.prilavik.one.util.UiUtils
import com.prilavik.one.views.ScreenHeader
import com.prilavik.one.views.WebViewField
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class CardDetailActivity : BaseActivity(), ActionExecutor, LocationPermissionsDelegate.HasPermissionsDelegate, WebViewField.FullScreenHost {
    private val viewModel by lazy {
        // A missing extra gives card id 0; the factory also receives a callback that finishes this
        // activity.
        val cardId = intent.getIntExtra("com.prilavik.one.Card.EXTRA_CARD_ID", 0)
        val factory = CardDetailViewModel.Factory(cardId) { finish() }
        ViewModelProviders.of(this, factory).get(CardDetailViewModel::class.java)
    }
    /**
     * Stays null until applyCard runs, and stays null for good if the fetch or the parse fails;
     * the layout, toolbar, banner and finish code all check it first.
     */
    private var card: Card? = null
    private lateinit var actionsDelegate: ActionRunner
    private lateinit var cardUIManager: CardContainer
    private lateinit var permissionsDelegate: LocationPermissionsDelegate
    private lateinit var scrollView: NestedScrollView
    private var headerBinder: CardBannerBinder? = null
    private var offlineBanner: View? = null
    private var screenHandle: WebViewField.FullScreenContainer? = null

    override fun attachContainer(container: WebViewField.FullScreenContainer) {
        // Kept so that onPause and onBackPressed can pass events to the full-screen web view.
        screenHandle = container
    }

    /**
     * Full-screen web content: the card content gets at least the height left for it once laid
     * out.
     */
    fun attachContainer(content: ViewGroup, target: View) {
        // Posting defers the sizing until after a layout pass, because getLayoutResource reads
        // measured heights that are still 0 before layout.
        content.post { target.minimumHeight = getLayoutResource() }
    }

    override fun getFullScreenContainer(): WebViewField.FullScreenContainer? = screenHandle

    override fun getVideoView(): View = scrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_detail)

        // Only a push-animation extra set to true slides the screen up from the bottom; without it
        // the screen slides in from the right.
        if (intent.hasExtra("com.prilavik.one.CardDetailActivity.EXTRA_PUSH_ANIMATION")
                && intent.getBooleanExtra("com.prilavik.one.CardDetailActivity.EXTRA_PUSH_ANIMATION", false)) {
            overridePendingTransition(R.anim.activity_slide_in_from_bottom, R.anim.activity_no_animation)
        } else {
            overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left)
        }

        // Load card data if necessary.
        permissionsDelegate = LocationPermissionsDelegate.getInstance(this)
        val cachedCard = CardManager.getCard(viewModel.cardId)
        if (cachedCard == null) {
            Logger.log("Card not found. Trying to load from server.")
            launch(UI) {
                showLoadingDialog(R.string.loading_dialog_text)
                val json = CardManager.fetchCard(viewModel.cardId, false)
                if (json == null) {
                    MessageBus.post(ErrorMessage(getString(R.string.error_card_data_not_found), true))
                    // Leaves without a card, so the lateinit layout and action fields stay unset.
                    return@launch
                }
                val card = Card.fromJson(json, false)
                if (card != null) {
                    // Passing true adds the fetched card to CardManager and hides the loading
                    // dialog shown above.
                    applyCard(card, true)
                } else {
                    MessageBus.post(ErrorMessage(getString(R.string.error_card_parsing_failed), true))
                }
            }
        } else {
            applyCard(cachedCard)
        }
    }

    private fun applyCard(it: Card, addToCardManager: Boolean = false) {
        // Assigned first because setupLayout, setupToolbar and addOfflineBanner all return early
        // while card is null.
        card = it
        if (addToCardManager) {
            // A separate coroutine, so the card is added to the cache and the dialog closes after
            // the layout setup below.
            launch(UI) {
                Logger.log("Card loaded from server. Adding to CardManager.")
                CardManager.addCard(it)
                hideLoadingDialog()
            }
        }
        // Must exist before the autorun action below, since executeAction runs every action
        // through it.
        actionsDelegate = ActionRunner(it.definition, it.appId, it.appVersion, it.categoryApplicationId, it)
        setupLayout(intent)
        registerLocalReceivers(LocalBroadcastManager.getInstance(this))
        CardManager.markSeen(it)
        // Process attached actions, if any.
        it.definition
                .getScreen("DetailScreen")?.also { screen ->
                    if (!screen.autorun) return@also
                    // Runs only when DetailScreen is marked autorun and has an action; a new UI
                    // coroutine is needed because executeAction suspends.
                    screen.action?.let { action ->
                        launch(UI) {
                            executeAction(action)
                        }
                    }
                }
    }

    override fun onVisibilityChanged(isShown: Boolean) {
        super.onVisibilityChanged(isShown)
        updateBannerVisibility(isShown)
        headerBinder?.onVisibilityChanged(isShown)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only these two request codes go to the location permissions delegate; every code still
        // reaches super.
        if (requestCode == 42
                || requestCode == 44) {
            permissionsDelegate.handleRequestCode(requestCode)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        headerBinder?.refresh(isShown)
    }

    override fun onPause() {
        super.onPause()

        getFullScreenContainer()?.pauseWebView()
    }

    override fun onDestroy() {
        super.onDestroy()

        permissionsDelegate.stopLocationUpdates()
    }

    private fun setupLayout(intent: Intent) {
        val card = card ?: return
        val mainContent = findViewById<CoordinatorLayout>(R.id.main_content)
        val cardDetailContent = findViewById<ViewGroup>(R.id.card_detail_content)
        headerBinder = CardBannerBinder.create(cardDetailContent, layoutInflater)
        // Depends on the layout order: the second child of card_detail_content must be the
        // NestedScrollView, or the cast throws.
        scrollView = cardDetailContent.getChildAt(1) as NestedScrollView
        addOfflineBanner(findViewById<ViewGroup>(R.id.appbar))
        mainContent.addView(WebViewField.createFullScreenContainer(this))
        val screenContent = findViewById<LinearLayout>(R.id.screen_content)
        cardUIManager = CardContainer(screenContent, this, card,
                findViewById<ViewGroup>(R.id.card_actions_parent), this)
        setupToolbar(intent)
        // Shown after the toolbar is set up, and its containerHost is then copied to the activity.
        cardUIManager.showScreen("DetailScreen")
        containerHost = cardUIManager.containerHost
    }

    /**
     * Height left for the card content: the screen height without the app bar, the status bar,
     * the content paddings and the actions area.
     */
    override fun getLayoutResource(): Int {
        val screenHeight = resources.displayMetrics.heightPixels
        val appBarLayout = findViewById<AppBarLayout>(R.id.appbar)
        // For example, a 2000 px screen with a 300 px app bar and a 60 px status bar leaves 1640
        // px.
        val viewsHeight = screenHeight - appBarLayout.measuredHeight - UiUtils.getStatusBarHeight(this)

        var verticalPadding = 0
        val screenContent = findViewById<LinearLayout>(R.id.screen_content)
        verticalPadding += screenContent.paddingBottom + screenContent.paddingTop

        // A null parent adds no padding.
        val parent = screenContent.parent as View?
        parent?.run {
            verticalPadding += paddingBottom + paddingTop
        }

        val actionsView = findViewById<FrameLayout>(R.id.card_actions_parent)

        // Continuing the example: paddings of 16+16 and 8+8 (48 px) and a 150 px actions area give
        // 1640 - 48 - 150 = 1442 px.
        return viewsHeight - verticalPadding - actionsView.measuredHeight
    }

    private class HeaderBinder(private val card: Card) : (View) -> Unit {
        /**
         * The cast throws unless the header layout is a SlimSourceHeader.
         */
        override fun invoke(headerLayout: View) {
            (headerLayout as SlimSourceHeader).bind(card)
        }
    }

    private fun setupToolbar(intent: Intent) {
        val card = card ?: return
        val toolbar = findViewById<ScreenHeader>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayShowTitleEnabled(false)
            setDisplayShowCustomEnabled(true)
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowHomeEnabled(false)
        }
        toolbar.setOnBindHeaderListener(HeaderBinder(card))

        val cardDefinition = card.definition
        // The action button appears only when the definition has an app screen action, drawn in
        // the definition's text color.
        cardDefinition.appScreenAction?.let { action ->
            toolbar.setActionButtonText(action.text, HeaderClickListener(action,
                    toolbar, cardDefinition, this, intent), cardDefinition.textColor)
        }

        // Group cards get a bordered shape background and a 7 dp elevation on the toolbar.
        if (card.isGroup) {
            val shape = CardBorderShape(this)
            toolbar.background = ShapeDrawable(shape)
            toolbar.setHeaderElevation(ImageUtils.dpToPx(7))
        }
        // The back button stays hidden unless the intent sets the extra to true.
        toolbar.setBackButtonVisible(intent.getBooleanExtra("com.prilavik.one.CardDetailActivity.EXTRA_SHOW_BACK_BUTTON", false))
    }

    private class HeaderClickListener(private val action: Action<*>, private val header: ScreenHeader,
                                      private val definition: CardDefinition, private val activity: CardDetailActivity,
                                      val intent: Intent) : View.OnClickListener {
        override fun onClick(v: View) {
            // A UI coroutine because executeAction suspends; its Boolean result is not used.
            launch(UI) {
                activity.executeAction(action)
            }
        }

    }

    /**
     * Adds [R.layout.nooffline_card_banner] to this card activity if offline support is enabled
     * but the card is not available offline, otherwise nothing is added.
     */
    private fun addOfflineBanner(appBarLayout: ViewGroup) {
        val card = card ?: return
        // Comparing with true treats an unset LiveData value as offline disabled.
        if (!card.isAvailableOffline && Preferences.offlineEnabledLive().value == true) {
            val offlineHeader = layoutInflater.inflate(R.layout.nooffline_card_banner, appBarLayout, false)
            // Index 0 puts the banner above the other children of the app bar.
            appBarLayout.addView(offlineHeader, 0)

            val textview = offlineHeader.findViewById<TextView>(R.id.tv_offlineheadertext)
            textview.typeface = FontManager.regularTypeface
            this.offlineBanner = offlineHeader
            // Matches the new banner to the current visibility state straight away.
            updateBannerVisibility(isShown)
        }
    }

    private fun updateBannerVisibility(isShown: Boolean) {
        val offlineBanner = this.offlineBanner ?: return
        // The banner is hidden while isShown is true and shown otherwise; the view is changed only
        // when it does not already match.
        val isVisible = offlineBanner.visibility == View.VISIBLE
        if (isShown && isVisible) {
            offlineBanner.visibility = View.GONE
        } else if (!isShown && !isVisible) {
            offlineBanner.visibility = View.VISIBLE
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionsDelegate.handlePermissionResult(requestCode, permissions, grantResults)
    }

    override fun finish() {
        // actionsDelegate is initialized only by applyCard, so this guard keeps finish from
        // touching the unset lateinit when no card loaded.
        if (card != null) {
            actionsDelegate.dispose()
        }

        super.finish()
        // Called after super.finish so that it sets the exit animation, which slides out to the
        // right.
        overridePendingTransition(R.anim.activity_slide_in_from_left, R.anim.activity_slide_out_to_right)
    }

    override fun onBackPressed() {
        // An open full-screen web view takes the back press first.
        if (getFullScreenContainer()?.handleBackPress() == true) {
            return
        }

        super.onBackPressed()
    }

    override suspend fun executeAction(action: Action<*>?, viewModel: ViewModel?): Boolean {
        // A null action counts as handled.
        action ?: return true // Tolerate action == null.
        val result = actionsDelegate.runOn(this, action, viewModel)
        if (!result.handled) return false
        // Each result entry is handled in order by its first value: 0 rebinds the card, 189 flags
        // the card aborted, removes it from the database and finishes, and 750 only finishes.
        // Other values are ignored.
        for (entry in result) {
            when (entry.first) {
                0 -> release()
                189 -> {
                    card?.let {
                        it.wasAborted = true
                        it.removeFromDatabase()
                    }
                    finish()
                }
                750 -> finish()
            }
        }
        return result.handled
    }

    override fun release() {
        // With no card, only the loading dialog is hidden.
        card?.also {
            cardUIManager.bindModel(it.definition)
        }
        hideLoadingDialog()
    }
}
