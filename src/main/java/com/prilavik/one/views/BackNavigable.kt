package com.prilavik.one.views

/**
 * For views that have their own back navigation stack (for example WebView)
 */
interface BackNavigable {

    fun canGoBack(): Boolean

    fun goBack()

}
