package com.prilavik.one.main.cards

import kotlinx.coroutines.experimental.Dispatchers
import kotlinx.coroutines.experimental.android.Main
import kotlinx.coroutines.experimental.withContext

class SetDoneStateCoroutine(private val source: CardManager.ToDoCardSource) {
    suspend operator fun invoke() {
        // Setting value must happen on the main thread, so this switch is required.
        withContext(Dispatchers.Main) { source.state.value = CardManager.LoadState.DONE }
    }
}
