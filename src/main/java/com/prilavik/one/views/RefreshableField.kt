package com.prilavik.one.views

/**
 * A component that follows its host's resume and pause (for example a web view or a map).
 */
interface RefreshableField {

    fun onResume()

    fun onPause()
}
