package com.prilavik.one.views

import android.os.Bundle

/**
 * A component that follows the rest of its host's lifecycle (for example a map view).
 */
interface StatefulComponent {

    fun onStart()

    fun onStop()

    fun onDestroy()

    fun onLowMemory()

    fun saveState(outState: Bundle)
}
