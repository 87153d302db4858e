package com.prilavik.one.main.cards

import com.prilavik.one.util.AppPreferences
import org.json.JSONObject

class RefreshCardsCoroutine(private val source: CardManager.ToDoCardSource, private val cardData: JSONObject) {
    suspend operator fun invoke() {
        val cards = CardManager.loadDefinitions(cardData)
        // The refresh time is only stored when definitions were loaded.
        if (cards != null) {
            CacheCardsCoroutine(source, cards).invoke()
            AppPreferences.prefs.edit().putLong("com.prilavik.one.HUB_REFRESH_TIME", System.currentTimeMillis()).apply()
        }
        // DONE is set whether or not definitions loaded, so anything waiting on the state is
        // released either way.
        SetDoneStateCoroutine(source).invoke()
    }

}
