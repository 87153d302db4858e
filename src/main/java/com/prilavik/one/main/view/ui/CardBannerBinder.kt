package com.prilavik.one.main.view.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.prilavik.one.R

/**
 * Offline banner at the top of a card's content: shown while the device is offline.
 */
class CardBannerBinder private constructor(private val banner: View) {

    fun onVisibilityChanged(isShown: Boolean) {
        refresh(isShown)
    }

    fun refresh(isShown: Boolean) {
        banner.visibility = if (isShown) View.GONE else View.VISIBLE
    }

    companion object {
        /**
         * Adds the banner as the first child of [parent].
         */
        fun create(parent: ViewGroup, inflater: LayoutInflater): CardBannerBinder {
            val banner = inflater.inflate(R.layout.card_offline_banner, parent, false)
            banner.visibility = View.GONE
            parent.addView(banner, 0)
            return CardBannerBinder(banner)
        }
    }
}
