/*
 * Hosts one micro app: it reads the app id, version and category from the launching intent, builds
 * a MicroAppViewModel, and reacts to its load status with a loading dialog or with error and
 * timeout dialogs. When the app definition arrives it creates an ActionRunner, runs the initial
 * screen's click action and shows that screen as a ScreenFragment. Navigation is a screen stack
 * held in the view model and mirrored by fragments: executeAction turns action results into
 * release, back or navigate steps, showFragment pushes a screen (optionally clearing the stack),
 * and onBackPressed pops one. currentFragment tracks the visible fragment and backs the
 * full-screen host methods.
 */
package com.prilavik.one.microapp.view.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.login.states.PrilavikActivity
import com.prilavik.one.microapp.load.MicroAppRepository
import com.prilavik.one.microapp.state.MicroAppViewModel
import com.prilavik.one.util.LocationPermissionsDelegate
import com.prilavik.one.util.UiUtils
import com.prilavik.one.viewmodel.AppScreen
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.control.Action
import com.prilavik.one.views.WebViewField
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

class MicroAppActivity : PrilavikActivity(), ActionExecutor, LocationPermissionsDelegate.HasPermissionsDelegate, WebViewField.FullScreenHost {
    /**
     * Full-screen video handling is delegated to the visible fragment, so these return null or do
     * nothing until a first screen has been shown.
     */
    override fun getFullScreenContainer(): WebViewField.FullScreenContainer? =
            currentFragment?.fullScreenContainer

    override fun attachContainer(container: WebViewField.FullScreenContainer) {
        currentFragment?.attachContainer(container)
    }

    override fun getVideoView(): View? = currentFragment?.videoView


    private lateinit var viewModel: MicroAppViewModel
    /**
     * Null until the first showFragment; afterwards set by showFragment and onBackPressed to the
     * fragment just attached.
     */
    private var currentFragment: ScreenFragment? = null
    /**
     * Assigned only when the app definition is delivered, so code that can run earlier must check
     * isInitialized.
     */
    private lateinit var actionsDelegate: ActionRunner
    private lateinit var mainFragContainer: FrameLayout

    private val permissionsDelegateLazy = lazy { LocationPermissionsDelegate.getInstance(this) }

    companion object {
        const val EXTRA_APP_ID = "com.prilavik.one.MicroAppActivity.EXTRA_APP_ID"
        const val EXTRA_APP_VERSION = "com.prilavik.one.MicroAppActivity.EXTRA_APP_VERSION"
        const val EXTRA_CATEGORY__APP_ID = "com.prilavik.one.MicroAppActivity.EXTRA_CATEGORY__APP_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_microapp)
        initViewModel()
        mainFragContainer = findViewById(R.id.micro_app_screen_container)
        // Below API 21 an overlay is added over the screen container.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            UiUtils.addWindowOverlay(this, mainFragContainer)
    }

    override fun finish() {
        super.finish()
        // finish can be reached from the error dialogs before any content was loaded, when the
        // runner was never created; the guard avoids touching an uninitialized property.
        if (::actionsDelegate.isInitialized)
            actionsDelegate.dispose()
        dismissLoadingDialog()
        overridePendingTransition(R.anim.activity_slide_in_from_left, R.anim.activity_slide_out_to_right)
    }

    private fun initViewModel() {
        // The app id is a hard precondition: without it the activity fails in onCreate instead of
        // loading nothing.
        if (intent == null || !intent.hasExtra(EXTRA_APP_ID))
            throw IllegalArgumentException("Need to pass in app id via EXTRA_APP_ID intent extra.")
        val appId = intent.getStringExtra(EXTRA_APP_ID)
        val appVersion = intent.getStringExtra(EXTRA_APP_VERSION)
        // A missing category extra becomes -1.
        val category = intent.getIntExtra(EXTRA_CATEGORY__APP_ID, -1)
        // ViewModelProviders returns the existing view model for this activity if one is alive, so
        // the factory arguments only take effect when it is first created.
        viewModel = ViewModelProviders.of(this, MicroAppViewModel.ViewModelFactory(appId, appVersion, category)).get(MicroAppViewModel::class.java)
        viewModel.content.observe(this, Observer { data ->
            data ?: return@Observer
            // Result code 3 asks the caller to refresh its card stream.
            if (data.refreshCardStreamOnExit)
                setResult(3)
            else
                setResult(Activity.RESULT_CANCELED)
            // A new ActionRunner is built for each delivered definition, replacing any earlier
            // one.
            actionsDelegate = ActionRunner(data, appId, appVersion, category)

            viewModel.shownScreen.value = data.initialScreen

            // executeAction suspends, so it runs in a UI coroutine; the initial screen is shown
            // only when its click action reports handled, and a null click action counts as
            // handled.
            launch(UI) {
                if (executeAction(data.initialScreen.clickAction))
                    showFragment(data.initialScreen, false)
            }

        })

        viewModel.status.observe(this, Observer { state ->
            state ?: return@Observer
            when (state) {
                MicroAppRepository.LoadState.LOADING ->
                    showLoadingDialog(R.string.loading_dialog_text)
                MicroAppRepository.LoadState.DONE ->
                    dismissLoadingDialog()
                // Both failure states offer one button that closes the activity, and cancelling
                // the dialog closes it too.
                MicroAppRepository.LoadState.ERROR, MicroAppRepository.LoadState.PARSER_ERROR -> {
                    dismissLoadingDialog()
                    AlertDialog.Builder(this)
                            .setPositiveButton(R.string.ok_text) { dialog, _ ->
                                dialog.dismiss()
                                finish()
                            }
                            .setMessage(R.string.error_exit_dialog)
                            .setTitle(R.string.error_msg_title)
                            .setOnCancelListener {
                                finish()
                            }
                            .create()
                            .show()
                }
                // The timeout dialog cannot be cancelled, so the user must pick reloading the
                // definition or leaving.
                MicroAppRepository.LoadState.TIMEOUT -> {
                    dismissLoadingDialog()
                    AlertDialog.Builder(this)
                            .setPositiveButton(R.string.yes_text) { dialog, _ ->
                                dialog.dismiss()
                                viewModel.reload()
                            }
                            .setNegativeButton(R.string.no_text) { dialog, _ ->
                                dialog.dismiss()
                                finish()
                            }
                            .setMessage(R.string.error_app_definition_timeout_message)
                            .setTitle(R.string.error_app_definition_timeout)
                            .setCancelable(false).create().show()
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Only these two request codes are routed to the location delegate; super still receives
        // every result.
        if (requestCode == 42 || requestCode == 44)
            permissionsDelegateLazy.value.handleRequestCode(requestCode)
        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Pushes a screen in one transaction: with clearStack the view model stack is emptied, every
     * ScreenFragment is removed and a fresh fragment is always created; without it a fragment
     * already tagged with the screen's viewRef is reused and the current one is only detached so
     * it can return on back.
     */
    private fun showFragment(screen: AppScreen, clearStack: Boolean) {
        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left)
        if (clearStack) {
            viewModel.clearScreens()
            // Remove every screen fragment the fragment manager still holds.
            supportFragmentManager.fragments.any {
                if (it is ScreenFragment)
                    ft.remove(it)
                return@any false
            }
        }
        var fragment: ScreenFragment? = supportFragmentManager.findFragmentByTag(screen.viewRef) as ScreenFragment?
        if (clearStack || fragment == null) {
            fragment = ScreenFragment.create(viewModel.appId, viewModel.appVersion, viewModel.categoryAppId, screen.viewRef)
            ft.add(mainFragContainer.id, fragment, screen.viewRef)
        }
        if (!clearStack)
            currentFragment?.let { ft.detach(it) }
        // Computed before pushScreen, so the header is hidden exactly when this is the first
        // screen on the stack; for example, after clearStack empties the stack the new screen gets
        // no header.
        fragment.headerHidden = viewModel.isStackEmpty()
        ft.attach(fragment).commit()
        viewModel.shownScreen.value = screen
        currentFragment = fragment
        viewModel.pushScreen(screen.viewRef)
        // Binds the loaded definition to the fragment that has just become current and drops the
        // loading dialog.
        release()
    }

    override fun onDestroy() {
        super.onDestroy()
        permissionsDelegateLazy.value.stopLocationUpdates()
    }

    /**
     * A null action counts as handled; if the runner reports unhandled, no result is processed and
     * false is returned, otherwise every result is processed in order.
     */
    override suspend fun executeAction(action: Action<*>?, model: ViewModel?): Boolean {
        action ?: return true
        val results = this.actionsDelegate
                .runOn(this, action, model)
        if (!results.handled)
            return false
        for (result in results) {
            val actionId = result.first
            // 0 releases the screen, 658 goes back, 750 navigates to another screen.
            when (actionId) {
                0 -> release()

                750 -> {
                    // A navigate result without data is ignored.
                    val info = result.second as ActionRunner.NavigateResultData?
                    if (info != null) {
                        val isClearStack = info.clearStack
                        val screen = info.screen
                        // The target screen's own click action runs first, recursively through
                        // this method, and the screen is shown only if that action is handled;
                        // showFragment switches to the UI context because it commits fragment
                        // transactions.
                        if (executeAction(screen.clickAction)) {
                            withContext(UI) {
                                showFragment(screen, isClearStack)
                            }
                        }
                    }
                }

                658 -> withContext(UI) {
                    onBackPressed()
                }
            }
        }
        return results.handled
    }

    /**
     * If the definition has not loaded yet, only the loading dialog is dismissed.
     */
    override fun release() {
        val appDefinition = viewModel.content.value
        if (appDefinition != null) {
            currentFragment?.bindModel(appDefinition)
        }
        dismissLoadingDialog()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionsDelegateLazy.value.handlePermissionResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        if (currentFragment?.dispatchBack() == true)
        // Back press should not be propagated to the MicroApp view model.
            return
        // At the bottom of the stack the default back behaviour runs and the activity is finished.
        if (!viewModel.canGoBack()) {
            super.onBackPressed()
            finish()
            return
        }
        // The popped result decides what happens to the outgoing fragment: true removes it and
        // marks its content unloaded, while false or null only detaches it for later reuse.
        val clearScreen = viewModel.popScreen()
        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(R.anim.activity_slide_in_from_left, R.anim.activity_slide_out_to_right)
        // With no current fragment the method stops here, after the screen has already been
        // popped.
        val previousFragment = currentFragment ?: return
        previousFragment.run {
            if (clearScreen == true) {
                this.contentLoaded = false
                ft.remove(this)
            } else ft.detach(this)
        }
        // Both an empty stack and a screen name missing from the definition end the method without
        // attaching anything.
        val screenName = viewModel.getCurrentScreen() ?: return
        val screen = viewModel.content.value?.getScreen(screenName) ?: return
        var fragment: ScreenFragment? = supportFragmentManager.findFragmentByTag(screen.viewRef) as ScreenFragment?
        if (fragment == null)
            fragment = ScreenFragment.create(viewModel.appId, viewModel.appVersion, viewModel.categoryAppId, screen.viewRef)
        // The header is hidden when the screen being returned to has no further screen behind it.
        fragment.headerHidden = !viewModel.canGoBack()
        currentFragment = fragment
        viewModel.shownScreen.value = screen
        ft.attach(fragment).commit()
        previousFragment.onResume()
        release()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed()
                true
            } else
                super.onKeyDown(keyCode, event)

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button triggers the same back navigation, and super still handles the
        // item afterwards.
        if (item.itemId == android.R.id.home)
            onBackPressed()
        return super.onOptionsItemSelected(item)
    }
}
