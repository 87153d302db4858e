package com.prilavik.one.main.cards

import kotlinx.coroutines.experimental.sync.withLock

internal suspend fun CardManager.ClearListenersCoroutine() {
    // Clears under the shared mutex; a null map value is skipped.
    CardManager.mutex.withLock {
        CardManager.cardMap.value?.clear()
    }
}
