/*
 * Hosts the settings fragments; the screen slides in from the right when it opens and slides out
 * to the right when it finishes.
 */
package com.prilavik.one.preferences.view.ui

import android.os.Bundle
import com.prilavik.one.R
import com.prilavik.one.ui.screen.base.BaseActivity

/**
 * The settings screen: hosts PreferencesFragment, and AccountsFragment over it, in
 * R.id.preferences_activity_container.
 */
class PreferencesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)
        overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left)

        // This runs only on a fresh start; after recreation, the fragment manager restores the
        // fragments it had.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.preferences_activity_container, PreferencesFragment())
                .commit()
        }
    }

    override fun finish() {
        // Set after finish so the closing slide replaces the default exit animation.
        super.finish()
        overridePendingTransition(R.anim.activity_slide_in_from_left, R.anim.activity_slide_out_to_right)
    }
}
