package com.prilavik.one.ui.screen.base

import com.prilavik.one.login.states.PrilavikActivity

/**
 * Base of the screens that show the backend systems and their credentials forms
 * (CredentialSaver.saveCredentials runs on it).
 */
abstract class BaseActivity : PrilavikActivity() {

    /**
     * Navigation between the systems list and a system's credentials form.
     */
    val systemNavigation = SystemNavigation()

    fun showLoading(message: String) = setLoadingMessage(message)

    inner class SystemNavigation {
        /**
         * Closes the open credentials form and goes back to the systems list.
         */
        fun close() {
            supportFragmentManager.popBackStack()
        }
    }
}
