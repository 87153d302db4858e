/*
 * Gives a screen host shared lists of views and callbacks, filled through addView and addCallback,
 * into which bindModel pushes a loaded application's view model. bindModel launches on the UI
 * dispatcher and returns the Job. Each registered view is updated according to its type, and every
 * callback then runs in registration order after all views are done.
 */
package com.prilavik.one.views

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.prilavik.one.cards.view.ui.CardActionsWrapper
import com.prilavik.one.tabs.TabPagerAdapter
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.AppScreen
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Provides methods to collect and bind models to resolve templates
 */
interface ViewContainer {

    /** The screen shown in this container; null for hosts without one (plain activities). */
    val containerHost: AppScreen?

    val views: MutableList<View>

    val callbacks: MutableList<(() -> Unit)>

    fun addView(view: View) {
        views.add(view)
    }

    fun addCallback(callback: () -> Unit) {
        callbacks.add(callback)
    }

    fun bindModel(cloudApplication: AppDefinition): Job {
        return launch(UI) {
            val viewModel = cloudApplication.viewModel
            for (view in views) {
                // Element views receive the view model directly; other view types are refreshed by
                // their own update call.
                if (view is ElementView<*>) {
                    view.setViewModel(viewModel)
                } else {
                    // Precondition: any ViewPager registered here must have a TabPagerAdapter,
                    // because the adapter is cast without a check.
                    if (view is ViewPager) {
                        val adapter = view.adapter
                        (adapter as TabPagerAdapter).refreshTabs()
                    } else if (view is CardActionsWrapper) {
                        view.updateButtons()
                    } else if (view is ScreenHeader) {
                        // For hosts without a screen the title is null, and the header still
                        // receives that null.
                        val title = containerHost?.title
                        view.setTranslatedTitle(cloudApplication, title)
                    }
                }
            }

            // Run callbacks in list
            for (callback in callbacks) {
                // Callbacks run on the UI dispatcher, after every view has been bound.
                callback.invoke()
            }
        }
    }

}
