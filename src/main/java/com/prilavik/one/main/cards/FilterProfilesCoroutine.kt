package com.prilavik.one.main.cards

internal suspend fun CardManager.FilterProfilesCoroutine() {
    for (source in CardManager.sources.filter { it.type == CardManager.CardSourceType.ToDoType || it.type == CardManager.CardSourceType.TasksType })
        source.refresh()
}
