package com.prilavik.one.chat.conversation2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.prilavik.one.chat.conversation.ChatActor
import com.prilavik.one.chat.conversation.ChatActorItem
import com.prilavik.one.chat.conversation.PrilavikConversation
import com.prilavik.one.chat.service.ChatService
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

/**
 * The actors picked for a new conversation, or for adding to the conversation [channelId].
 * [actors] lists the picked actors first, then the search results not picked yet.
 */
class CreateConversationViewModel : ViewModel() {
    /** The conversation new members are invited to; 0 creates a new conversation. */
    var channelId: Long = 0

    private val selectedActors = MutableLiveData<List<ChatActorItem>>()
    private val foundActors = MutableLiveData<List<ChatActor>>()
    val searching = MutableLiveData<Boolean>()
    private var searchJob: Job? = null

    val actors: LiveData<List<ChatActorItem>> = MediatorLiveData<List<ChatActorItem>>().apply {
        addSource(selectedActors) { value = mergeActors() }
        addSource(foundActors) { value = mergeActors() }
    }

    private fun mergeActors(): List<ChatActorItem> {
        val selected = selectedActors.value ?: emptyList()
        val found = (foundActors.value ?: emptyList())
            .filter { actor -> selected.none { it.actor.id == actor.id } }
            .map { ChatActorItem(it, selected = false, selectable = true) }
        return selected + found
    }

    fun initialize() {
        searchJob?.cancel()
        selectedActors.value = emptyList()
        foundActors.value = emptyList()
        searching.value = false
    }

    /** Replaces the picked actors (the members already in the conversation are not selectable). */
    fun updateSelectedActors(actors: List<ChatActorItem>) {
        selectedActors.value = actors
    }

    /** Picks a selectable actor, or drops it when already picked. */
    fun toggleActor(item: ChatActorItem) {
        if (!item.selectable) return
        val selected = selectedActors.value ?: emptyList()
        selectedActors.value = if (selected.any { it.actor.id == item.actor.id })
            selected.filter { it.actor.id != item.actor.id }
        else selected + item.copy(selected = true)
    }

    /** The ids of the actors picked here, without the members already in the conversation. */
    fun newMemberIds(): List<Long> = selectedActors.value?.filter { it.selectable }?.map { it.actor.id } ?: emptyList()

    fun search(searchText: String) {
        searchJob?.cancel()
        if (searchText.isBlank()) {
            foundActors.value = emptyList()
            return
        }
        searchJob = launch(UI) {
            searching.value = true
            foundActors.value = withContext(CommonPool) { ChatService.searchActors(searchText) }
            searching.value = false
        }
    }

    /**
     * Invites the picked actors to [channelId] when it is set, else creates a group conversation
     * with them named [name]. Returns the conversation id, or 0 on failure.
     */
    suspend fun createConversation(name: String): Long {
        val members = newMemberIds()
        if (channelId > 0) return if (ChatService.inviteMembers(channelId, members)) channelId else 0
        return ChatService.createConversation(PrilavikConversation(name, members, true, ChatService.GROUP_CHANNEL_TYPE))
    }
}
