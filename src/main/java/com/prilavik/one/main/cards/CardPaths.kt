package com.prilavik.one.main.cards

import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.util.UiUtils

/**
 * Relative server paths of the card streams.
 */
object CardPaths {
    /** The task cards, the hub's sync filtered to tasks. */
    fun tasksUrl(): String = "cards/sync/?language=" + UiUtils.getLocaleTag() + "&count=" +
            PrilavikOne.instance.resources.getInteger(R.integer.get_cards_count) + "&filter=tasks"
}
