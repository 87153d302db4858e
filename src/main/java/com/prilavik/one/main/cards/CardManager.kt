/*
 * Keeps one shared map of cards by id and a set of card sources (to-do, tasks, search and
 * per-profile streams), each holding an ordered list of ids into that map. A source's refresh
 * fetches JSON through HttpHelper, parseCards stores every card in the map under a mutex and
 * returns the ids, and the source then sets streamIds and its LoadState on the main thread. Each
 * source's cards LiveData is a MediatorLiveData that rebuilds its list whenever its ids, the
 * shared map or pendingDismissal changes, leaving out the card waiting for undo. Dismissal,
 * removal and seen-tracking work on the same map and on a seen-id list kept in preferences, and
 * failed card, definition and search requests can ask the user to retry through dialogs.
 */
package com.prilavik.one.main.cards

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.ui.dialogs.AlertDialogs
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.prilavik.one.http.ApiError
import com.prilavik.one.http.ApiResponse
import com.prilavik.one.http.ApiSuccess
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.main.profile.ProfileType
import com.prilavik.one.util.AppPreferences
import com.prilavik.one.util.Logger
import com.prilavik.one.viewmodel.Card
import com.prilavik.one.viewmodel.CardDefinition
import kotlinx.coroutines.experimental.Dispatchers
import kotlinx.coroutines.experimental.GlobalScope
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.Main
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.sync.Mutex
import kotlinx.coroutines.experimental.sync.withLock
import kotlinx.coroutines.experimental.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Collections
import java.util.LinkedHashMap
import java.util.WeakHashMap
import kotlin.coroutines.experimental.Continuation
import kotlin.coroutines.experimental.suspendCoroutine
import kotlin.math.min

object CardManager {

    // Primary collection of cards, indexed by id
    private var cardsById = MutableLiveData<MutableMap<Int, Card>>()
    /**
     * Cache of card definitions keyed by name. loadDefinitions replaces it as a whole, and
     * getCardDefinition adds entries one at a time.
     */
    private val definitions = LinkedHashMap<String, CardDefinition>()
    /**
     * Card whose dismissal is waiting for undo. Every source's mediator leaves it out of its
     * published list, and a null value hides nothing.
     */
    val pendingDismissal = MutableLiveData<Card>()

    /**
     * Read once from preferences when CardManager is first used. It is ordered oldest first, which
     * markSeen relies on when trimming it to 100.
     */
    val seenCardIds = loadSeenCardIds()

    /**
     * Keys that getSource uses to find an existing source in activeSources. The three object types
     * compare by identity and ProfileStreamType compares by value.
     */
    sealed class CardSourceType {
        object ToDoType : CardSourceType()
        object TasksType : CardSourceType()
        object SearchType : CardSourceType()
        // Two instances with the same profile type and id are equal, so getProfileSource, which
        // builds a new key on each call, still finds the source created earlier.
        class ProfileStreamType(type: ProfileType, val id: Long) : CardSourceType() {
            val profileType: ProfileType = type

            override fun equals(other: Any?): Boolean {
                return if (this === other) {
                    true
                } else if (other is ProfileStreamType && profileType == other.profileType && id == other.id) {
                    true
                } else {
                    false
                }
            }

            override fun hashCode(): Int {
                val i = profileType.hashCode()
                // Folds the 64-bit id into an Int the way Long.hashCode does: for id 2^32 + 1, id
                // ushr 32 is 1, the xor gives 2^32, and toInt keeps only the low 32 bits, which
                // are 0.
                return 31 * i + (id xor (id ushr 32)).toInt()
            }

            override fun toString(): String {
                return "ProfileStream(type=$profileType, id=$id)"
            }
        }
    }

    /**
     * Contract for a card stream: cards is the list to show, state tracks the latest load, and
     * refresh reloads from the server.
     */
    interface CardSource {
        val cards: LiveData<List<Card>>
        val state: LiveData<LoadState>

        suspend fun refresh()
    }

    /**
     * Marker for sources that take a query; only SearchCardSource implements it here.
     */
    interface SearchableCardSource : CardSource

    fun getProfileSource(profileType: ProfileType, id: Long): CardSource {
        return getSource(CardSourceType.ProfileStreamType(profileType, id))
    }

    /**
     * Lookup and creation both happen under lock, so two callers asking for the same type get one
     * source. createSource registers the new source before the lock is released.
     */
    fun getSource(type: CardSourceType): CardSource {
        return synchronized(lock) {
            activeSources.firstOrNull { it.type == type } ?: createSource(type)
        }
    }

    /**
     * Shared state for every source: streamIds holds the ordered ids into cardsById, and result
     * combines those ids with the map and pendingDismissal. eager is true only for the search
     * source, whose getter does not start a load.
     */
    private abstract class BaseCardSource<out T : CardSourceType>(
            val type: T,
            private val eager: Boolean = false
    ) : CardSource {
        val streamIds = MutableLiveData<MutableList<Int>>()
        override val state = MutableLiveData<LoadState>()

        private val result = MediatorLiveData<List<Card>>().apply {
            // The list is rebuilt whenever the ids, the pending dismissal or the card map changes.
            // The card in pendingDismissal (a dismissal waiting for undo) stays hidden.
            addSource(streamIds, CardsObserver(this, this@BaseCardSource))
            addSource(pendingDismissal, DismissalObserver(this, this@BaseCardSource))
            addSource(cardsById, CardMapObserver(this, this@BaseCardSource))
        }

        override val cards: LiveData<List<Card>>
            get() {
                // Every read of cards on a non-eager source sets LOADING and starts a new refresh,
                // so callers should read it once and keep the LiveData. Setting state.value
                // directly means the getter must be called on the main thread.
                if (!eager) {
                    state.value = LoadState.LOADING
                    launch {
                        refresh()
                    }
                }
                return result
            }

        /**
         * Publishes nothing until both the ids and the map exist, and ids missing from the map are
         * dropped. For example, ids [3, 7, 9] with hidden id 7 and a map holding only 3 gives just
         * the card for 3.
         */
        fun publishCards(target: MutableLiveData<List<Card>>, ids: List<Int>?, hiddenId: Int?, cards: Map<Int, Card>?) {
            if (ids == null || cards == null) return
            var cardIds = ids
            if (hiddenId != null) {
                cardIds = cardIds.filter { it != hiddenId }
            }

            target.value = cardIds.mapNotNull { cards[it] }
        }

        fun finalize() {}

    }

    /**
     * Exhaustive over the sealed type, so a new CardSourceType subtype will not compile until it
     * gets a source here. Only called from getSource while lock is held.
     */
    private fun createSource(type: CardSourceType): BaseCardSource<*> {
        val source = when (type) {
            is CardSourceType.ToDoType -> ToDoCardSource()
            is CardSourceType.TasksType -> TasksCardSource()
            is CardSourceType.SearchType -> SearchCardSource(type)
            is CardSourceType.ProfileStreamType -> ProfileCardSource(type)
        }
        // activeSources holds sources weakly, so a source stays listed only while something else
        // references it.
        activeSources.add(source)
        return source
    }

    /**
     * Refreshes every registered source one after another in one coroutine. The toList copy lets
     * the weak set change while the loop suspends.
     */
    fun refreshIfStale() {
        if (isStale) {
            launch {
                for (source in activeSources.toList()) {
                    source.refresh()
                }
            }
        }
    }

    /**
     * Reading this property also deletes the 'RefreshTime' preference. The older of the two
     * refresh times decides: if tasks last loaded 20 minutes ago and the to-do list 1 minute ago,
     * the minimum is 20 minutes, which is over the 900,000 ms limit, so the data is stale. A
     * missing time reads as 0 and so counts as stale.
     */
    private val isStale: Boolean
        get() {
            // Remove the 'RefreshTime' preference
            AppPreferences.preferences.edit().run {
                remove("RefreshTime")
                apply()
            }
            val lastRefreshTime = min(
                    AppPreferences.preferences.getLong("com.prilavik.one.HUB_REFRESH_TIME", 0),
                    AppPreferences.preferences.getLong("com.prilavik.one.TASKS_REFRESH_TIME", 0)
            )
            return System.currentTimeMillis() - lastRefreshTime > 1000 * 60 * 15
        }

    /**
     * Held by parseCards and clearStoredCards, so a reset cannot empty the map while a parse is
     * storing cards into it.
     */
    internal val mutex = Mutex()

    // Parses the card list, stores each card and returns the ids in list order
    private suspend fun parseCards(json: JSONObject, seenByDefault: Boolean = seenCardIds.isEmpty()): List<Int>? {
        // The default for seenByDefault is computed at each call. When no ids have been seen yet
        // (first load or after reset), every parsed card is added to seenCardIds and marked
        // active. Entries that fromJson returns null for are skipped. A JSONException drops the
        // whole id list, though cards stored before it stay in the map.
        return mutex.withLock {
            try {
                val ids = mutableListOf<Int>()
                val cardArray = json.getJSONArray("List")
                for (i in (0 until cardArray.length())) {
                    val cardJson = cardArray.getJSONObject(i)
                    Card.CardLoader.fromJson(cardJson)?.let {
                        storeCard(it)
                        ids.add(it.id)
                        val seen = if (seenByDefault) {
                            seenCardIds.add(it.id)
                            true
                        } else {
                            it.id in seenCardIds
                        }
                        it.active = seen
                    }
                }
                ids
            } catch (ex: JSONException) {
                Logger.error("Could not parse cards.", ex)
                null
            }
        }
    }

    /**
     * Same as storeCard: a card with an existing id replaces the stored one.
     */
    suspend fun addCard(card: Card) = storeCard(card)

    /**
     * Runs on the main thread so cardsById.value can be set directly. Reassigning the same map
     * instance is what notifies every source's mediator.
     */
    private suspend fun storeCard(card: Card) {
        withContext(Dispatchers.Main) {
            val cards = cardsById.value ?: mutableMapOf()
            cards[card.id] = card
            cardsById.value = cards
        }
    }

    suspend fun updateCard(card: Card) {
        storeCard(card)
    }

    /**
     * An ApiError asks the user whether to retry. Yes calls fetchCard again in a new coroutine and
     * resumes with its result, so retries can repeat until a request succeeds or the user
     * declines. No or cancel yields null, as does any other unsuccessful response.
     */
    suspend fun fetchCard(cardId: Int, redirect: Boolean): JSONObject? {
        val response = HttpHelper.get("cards/card/$cardId/", redirect)
        return if (response is ApiError) {
            suspendCoroutine<JSONObject?> { result ->
                AlertDialogs.show(
                        R.string.error_card_data_timeout,
                        R.string.error_card_data_timeout_message,
                        R.string.yes_text,
                        positiveListener = {
                            launch {
                                result.resume(fetchCard(cardId, redirect))
                            }
                        },
                        negativeRes = R.string.no_text,
                        negativeListener = ResumeNullOnNo(result),
                        cancelListener = ResumeNullOnCancel(result)
                )
            }
        } else if (response.response?.isSuccessful == true) {
            (response as? ApiSuccess)?.json
        } else {
            null
        }
    }

    /**
     * Returns the cached definition when present; otherwise it fetches the definition off the main
     * thread and caches it only if it parses. With retry true, or a failure other than ApiError,
     * it returns null without a dialog. The dialog's Yes calls again with the same retry flag.
     */
    suspend fun getCardDefinition(name: String, retry: Boolean): CardDefinition? {
        val local = definitions[name]
        return if (local != null) {
            local
        } else {
            val response = withContext(Dispatchers.Default) {
                HttpHelper.get("cards/definition/$name/")
            }
            if (response is ApiSuccess) {
                val definition = CardDefinition.fromJson(response.json, name)
                if (definition != null) {
                    definitions[definition.name] = definition
                }
                definition
            } else if (retry || response !is ApiError) {
                null
            } else {
                suspendCoroutine<CardDefinition?> { result ->
                    AlertDialogs.show(
                            R.string.timeout_card_definition_title,
                            R.string.timeout_card_definition_message,
                            R.string.yes_text,
                            positiveListener = {
                                launch {
                                    result.resume(getCardDefinition(name, retry))
                                }
                            },
                            negativeRes = R.string.no_text,
                            negativeListener = ResumeNullOnNo(result),
                            cancelListener = ResumeNullOnCancel(result)
                    )
                }
            }
        }
    }

    /**
     * Reads the shared map without the mutex. Returns null when the map was never set or the id is
     * absent.
     */
    fun getCard(id: Int): Card? = cardsById.value?.get(id)

    /**
     * LOADING is set when a non-eager source's cards are read; the refresh methods set DONE or
     * ERROR.
     */
    enum class LoadState {
        LOADING,
        ERROR,
        DONE
    }

    /**
     * Sources and seen ids are cleared at once, while clearing the listeners and the card map runs
     * later in a coroutine under the mutex. Afterwards seenCardIds is empty, so the next
     * parseCards marks every card as seen.
     */
    fun reset() {
        pendingDismissal.postValue(null)
        activeSources.clear()
        GlobalScope.launch {
            removeListeners.clear()
            clearStoredCards()
        }
        seenCardIds.clear()
        AppPreferences.preferences.edit().run {
            remove("com.prilavik.one.CardManager.SEEN_CARD_IDS")
            apply()
        }
    }

    /**
     * Runs on the main thread, and a missing card does nothing. Passing true also records and
     * persists the id through markSeen, while false only clears active and leaves the id in
     * seenCardIds.
     */
    fun setCardSeen(cardId: Int, seen: Boolean): Job {
        return GlobalScope.launch(Dispatchers.Main) {
            val card = getCard(cardId) ?: return@launch
            card.active = seen
            if (seen) {
                markSeen(card)
            }
        }
    }

    /**
     * Weak keys let a listener go away with its view model. Callbacks get (id, 0) when a card is
     * hidden pending undo and (id, 1) when removeCard takes it out of the map.
     */
    internal val removeListeners = WeakHashMap<ViewModel, (Int, Int) -> Unit>()
    fun addRemoveListener(viewModel: ViewModel, callback: (index: Int, count: Int) -> Unit) {
        removeListeners[viewModel] = callback
    }

    /** Hides the card at once; the snackbar's undo brings it back, otherwise it is removed. */
    fun dismissCard(card: Card, undo: Boolean = true): Job = GlobalScope.launch(Dispatchers.Main) {
        DismissNotificationCoroutine(card.id, undo)
    }

    /** Loads one card again (after an action changed it) and refreshes the hub and task streams. */
    fun refresh(cardId: Int, redirect: Boolean): Job = launch {
        fetchCard(cardId, redirect)?.let { json ->
            Card.CardLoader.fromJson(json)?.let { storeCard(it) }
        }
        // Runs even when the card could not be fetched or parsed. The to-do and tasks sources then
        // reload one after the other in this coroutine.
        refreshHubAndTaskSources()
    }

    /**
     * Resolves to the private dismissCard(Int) overload, which removes the card outright with no
     * undo.
     */
    private fun removeCardById(cardId: Int): Job = dismissCard(cardId)

    /**
     * removeCard sets the map's value directly, hence the switch to the main thread.
     */
    private fun dismissCard(cardId: Int): Job = launch {
        withContext(Dispatchers.Main) {
            removeCard(getCard(cardId))
        }
    }

    /**
     * The cache is cleared first and entries that fail to parse are skipped. A JSONException stops
     * the loop, keeping only the definitions read before it.
     */
    fun loadDefinitions(definitions: JSONArray) {
        this.definitions.clear()
        try {
            for (i in (0 until definitions.length())) {
                val definitionJson = definitions.getJSONObject(i)
                CardDefinition.fromJson(definitionJson)?.let {
                    this.definitions[it.name] = it
                }
            }
        } catch (ex: JSONException) {
            Logger.error(ex.message, ex)
        }
    }

    /** Marks one or more cards as seen */
    fun markSeen(vararg todoCards: Card) {
        for (card in todoCards) {
            card.active = true
            if (!seenCardIds.contains(card.id)) {
                seenCardIds.add(card.id)
            }
        }
        // Limit the number of tracked seen cards to 100
        while (seenCardIds.size > 100) {
            // Index 0 is the earliest id added, so with 101 ids the oldest one goes.
            seenCardIds.removeAt(0)
        }
        // Saved as space-separated ids, the format that loadSeenCardIds splits on.
        AppPreferences.preferences.edit()
                .putString("com.prilavik.one.CardManager.SEEN_CARD_IDS", seenCardIds.joinToString(separator = " "))
                .apply()
    }

    /**
     * Does nothing if the map was never set or card is null. Listeners still run when the id was
     * not in the map.
     */
    fun removeCard(card: Card?) {
        val cards = cardsById.value ?: return
        card?.let {
            val id = it.id
            cards.remove(id)
            // Reassigned to notify observers (posted when called off the main thread). Each
            // listener then gets the removed card's id and a count of 1.
            if (Looper.myLooper() == Looper.getMainLooper()) cardsById.value = cards else cardsById.postValue(cards)
            for (listener in removeListeners.values) {
                listener(id, 1)
            }
        }
    }

    /**
     * Reverses markSeen's format: "4 9 12" becomes [4, 9, 12]. With no stored string the list
     * starts empty.
     */
    private fun loadSeenCardIds(): MutableList<Int> {
        val value = AppPreferences.preferences.getString("com.prilavik.one.CardManager.SEEN_CARD_IDS", null)
        return value?.split(" ")?.map { it.toInt() }?.toMutableList() ?: mutableListOf()
    }

    /**
     * Guards lookup and creation in getSource.
     */
    private val lock = Any()
    /**
     * A set view over a WeakHashMap, so sources drop out once nothing else references them.
     */
    private val activeSources = Collections.newSetFromMap(WeakHashMap<BaseCardSource<*>, Boolean>())

    /**
     * Loading goes through CardSync.sync with two callbacks: RefreshCardsLambda takes the card
     * JSON, and the second lambda posts ERROR.
     */
    private class ToDoCardSource : BaseCardSource<CardSourceType.ToDoType>(CardSourceType.ToDoType) {
        override suspend fun refresh() {
            // DONE is set once the loaded ids are stored; a load that fails or is declined ends
            // in ERROR, so the loading state always ends.
            CardSync.sync(RefreshCardsLambda(this)) {
                state.postValue(LoadState.ERROR)
            }
        }
    }

    /**
     * Unlike the search and profile sources, parsing and the id update run in this coroutine, so
     * refresh returns only after state is DONE or ERROR.
     */
    private class TasksCardSource : BaseCardSource<CardSourceType.TasksType>(CardSourceType.TasksType) {
        override suspend fun refresh() {
            val response = HttpHelper.get(CardPaths.tasksUrl())
            if (response !is ApiSuccess) {
                withContext(Dispatchers.Main) {
                    state.value = LoadState.ERROR
                }
                return
            }

            val ids = parseCards(response.json)
            if (ids != null) {
                withContext(Dispatchers.Main) {
                    streamIds.value = ids.toMutableList()
                }
                // The tasks refresh time, read by isStale, is stored only when the list parsed.
                AppPreferences.preferences.edit()
                        .putLong("com.prilavik.one.TASKS_REFRESH_TIME", System.currentTimeMillis())
                        .apply()
            }
            // DONE is set even when parsing failed, so state does not stay LOADING.
            withContext(Dispatchers.Main) {
                state.value = LoadState.DONE
            }
        }
    }

    /**
     * Eager, so reading cards never triggers a load. Results appear only after refresh is called
     * with query set.
     */
    private class SearchCardSource(searchStream: CardSourceType.SearchType) : BaseCardSource<CardSourceType.SearchType>(
            searchStream,
            true
    ), SearchableCardSource {

        /**
         * The search text, read by refresh when it runs.
         */
        val query = MutableLiveData<String>()

        override suspend fun refresh() {
            // Reassigning the cleared list makes observers drop old results before the new query
            // runs. Posted, because refresh runs off the main thread. With no query, refresh stops
            // here and state is unchanged.
            streamIds.value?.clear()
            streamIds.postValue(streamIds.value)
            val query = query.value ?: return

            // The query is URL-encoded as UTF-8 and the request asks for the first 25 results.
            val response = HttpHelper.get("cards/search/?q=${URLEncoder.encode(query, "UTF-8")}&count=25&skip=0")
            if (response is ApiSuccess) {
                // Parsing runs in a Main coroutine so streamIds and state can be set directly.
                launch(Dispatchers.Main) {
                    LoadPageCoroutine(this@SearchCardSource, response).invoke()
                }
            } else {
                state.postValue(LoadState.ERROR)
            }
        }
    }

    /**
     * Loads the card stream for one channel or one user, chosen by type.profileType.
     */
    private class ProfileCardSource(profileStreamType: CardSourceType.ProfileStreamType) :
            BaseCardSource<CardSourceType.ProfileStreamType>(profileStreamType) {
        override suspend fun refresh() {
            val urlFormat = when (type.profileType) {
                ProfileType.CHANNEL -> "cards/sync/?count=%d&filter=channel:%d"
                ProfileType.USER -> "cards/sync/?count=%d&filter=user:%d"
            }
            val count = PrilavikOne.instance.resources.getInteger(R.integer.get_cards_count)

            // For a user id of 42 and a get_cards_count of 20, the URL becomes
            // "cards/sync/?count=20&filter=user:42".
            val url = String.format(urlFormat, count, type.id)
            val response = HttpHelper.get(url)
            if (response is ApiSuccess) {
                // refresh returns once this is launched, before the ids and DONE are set on the
                // main thread.
                launch(Dispatchers.Main) {
                    LoadCardsCoroutine(this@ProfileCardSource, response).invoke()
                }
            } else {
                state.postValue(LoadState.ERROR)
            }
        }
    }

    /**
     * Returns at once; the outcome arrives through searching and searchResults.
     */
    fun search(query: String) {
        launch {
            SearchCoroutine(query).invoke()
        }
    }

    /**
     * A Count of 0 returns an empty list without reading List, and a JSONException returns null. A
     * card already in the map is reused; otherwise a new one is built but not stored. In both
     * cases active is set from seenCardIds, so a stored card's flag changes too.
     */
    suspend fun parseSearchResults(json: JSONObject): List<Card>? {
        try {
            val cards = mutableListOf<Card>()

            val count = json.getInt("Count")
            if (count == 0) {
                return cards
            }
            val cardArray = json.getJSONArray("List")
            for (i in (0 until cardArray.length())) {
                val cardJson = cardArray.getJSONObject(i)
                // An entry without Id gives 0 here.
                val cardId = cardJson.optInt("Id")
                val card = getCard(cardId) ?: Card.CardLoader.fromJson(cardJson, false)
                card?.let {
                    it.active = cardId in seenCardIds
                    cards.add(it)
                }
            }
            return cards
        } catch (ex: JSONException) {
            Logger.error("Couldn't parse search results", ex)
        }
        return null
    }

    /**
     * Posts null, not an empty list, so observers must handle null. Also creates the LiveData if
     * it does not exist yet.
     */
    fun clearSearchResults() {
        (searchResults as MutableLiveData<List<Card>>).postValue(null)
    }

    // Lazily created
    val searchResults: LiveData<List<Card>> by lazy {
        // CardsLiveDataFactory.instance is one shared factory, and calling it builds a new
        // MutableLiveData; lazy keeps that first one.
        CardsLiveDataFactory.instance()
    }

    /**
     * Starts false. SearchCoroutine casts it back to MutableLiveData to post changes.
     */
    val searching: LiveData<Boolean> = MutableLiveData<Boolean>().apply { value = false }


    /**
     * A function object whose every call returns a new, empty MutableLiveData.
     */
    class CardsLiveDataFactory: () -> MutableLiveData<List<Card>> {
        override fun invoke(): MutableLiveData<List<Card>> {
            return createCardsLiveData()
        }

        fun createCardsLiveData(): MutableLiveData<List<Card>> {
            return MutableLiveData()
        }

        companion object {

            val instance = CardsLiveDataFactory()

        }
    }

    /**
     * Reacts to a new id list. The other two observers cover the map and the dismissal, and each
     * reads the current values of the other inputs.
     */
    private class CardsObserver(private val liveData: MediatorLiveData<List<Card>>, private val source: BaseCardSource<*>): Observer<MutableList<Int>> {
        override fun onChanged(cards: MutableList<Int>?) {
            cardListChanged(cards)
        }

        /**
         * Republishes the new list with the current pending dismissal and card map. The other
         * observers handle changes to those.
         */
        fun cardListChanged(cards: List<Int>?) =
            source.publishCards(
                liveData,
                cards,
                CardManager.pendingDismissal.value?.id,
                CardManager.cardsById.value
            )
    }

    private class CardMapObserver(private val liveData: MediatorLiveData<List<Card>>, private val source: BaseCardSource<*>): Observer<MutableMap<Int, Card>> {
        override fun onChanged(cards: MutableMap<Int, Card>?) {
            cardMapChanged(cards)
        }

        /**
         * Republishes the source's current list and pending dismissal when the card map changes. A
         * null map is passed on as null.
         */
        fun cardMapChanged(cards: Map<Int, Card>?) =
            source.publishCards(
                liveData,
                source.streamIds.value,
                CardManager.pendingDismissal.value?.id,
                cards
            )
    }

    private class DismissalObserver(private val liveData: MediatorLiveData<List<Card>>, private val source: BaseCardSource<*>): Observer<Card> {
        override fun onChanged(card: Card?) {
            dismissalChanged(card)
        }

        /**
         * Reuses the current list and card map. A null card publishes with no hidden id.
         */
        fun dismissalChanged(card: Card?) =
            source.publishCards(
                liveData,
                source.streamIds.value,
                card?.id,
                CardManager.cardsById.value
            )
    }

    /**
     * Runs on the main thread, where ProfileCardSource launches it, so streamIds and state are set
     * directly.
     */
    private class LoadCardsCoroutine(private val source: ProfileCardSource, private val response: ApiResponse<*>) {
        suspend operator fun invoke() {
            val json = (response as ApiSuccess).data
            val cards = CardManager.parseCards(json)
            cards?.let { source.streamIds.value = it.toMutableList() }
            // DONE is set even when parsing returned null.
            source.state.value = CardManager.LoadState.DONE
        }
    }

    /**
     * Same steps as LoadCardsCoroutine, for the search source.
     */
    private class LoadPageCoroutine(private val source: SearchCardSource, private val response: ApiResponse<*>) {
        suspend operator fun invoke() {
            val json = (response as ApiSuccess).data
            val cards = CardManager.parseCards(json)
            cards?.let { source.streamIds.value = it.toMutableList() }
            source.state.value = CardManager.LoadState.DONE
        }
    }

    /**
     * Each instance runs one search. searching is true during the request and is set back to false
     * after every outcome.
     */
    class SearchCoroutine(private val query: String) {

        suspend operator fun invoke() {
            // The cast throws if CardManager.searching is not a MutableLiveData. postValue is used
            // because this may run on any thread.
            val loadingState = CardManager.searching as MutableLiveData<Boolean>
            loadingState.postValue(true)
            val apiResult = searchRequest()
            val resultLiveData = CardManager.searchResults as MutableLiveData<List<Card>>
            // Three outcomes: ApiError shows a retry dialog and leaves the results unchanged,
            // ApiSuccess posts the parsed list (null if parsing failed), and anything else posts
            // an empty list.
            when (apiResult) {
                is ApiError -> {
                    AlertDialogs.show(
                        R.string.error_search_timeout, R.string.error_search_timeout_retry,
                        R.string.yes_text, RetrySearchAction(query),
                        R.string.no_text
                    )
                    loadingState.postValue(false)
                }
                is ApiSuccess -> {
                    val json = apiResult.data
                    val cards = CardManager.parseSearchResults(json)
                    resultLiveData.postValue(cards)
                    loadingState.postValue(false)
                }
                else -> {
                    resultLiveData.postValue(emptyList())
                    loadingState.postValue(false)
                }
            }

        }

        // The request itself runs off the calling context.
        private suspend fun searchRequest() = withContext(Dispatchers.Default) {
            HttpHelper.get("cards/search/?q=${URLEncoder.encode(query, "UTF-8")}&count=25&skip=0")
        }

        /**
         * Yes on the dialog starts a new search with the same query in a new coroutine.
         */
        inner class RetrySearchAction(private val query: String): () -> Unit {
            override fun invoke() {
                retrySearch()
            }

            fun retrySearch() {
                CardManager.search(query)
            }
        }
    }

    /**
     * A continuation may be resumed only once, so a dialog must call at most one of the listeners
     * that resume it.
     */
    private class ResumeNullOnNo<T>(private val continuation: Continuation<T?>) : () -> Unit {
        override fun invoke() {
            runCallback()
        }

        fun runCallback() {
            continuation.resume(null)
        }
    }

    /**
     * Same as ResumeNullOnNo, used when the dialog is cancelled without a choice.
     */
    private class ResumeNullOnCancel<T>(private val continuation: Continuation<T?>) : () -> Unit {
        override fun invoke() {
            runCallback()
        }

        fun runCallback() {
            continuation.resume(null)
        }
    }

    /**
     * Switches to the main thread so state can be set directly.
     */
    private class SetDoneStateCoroutine(private val source: ToDoCardSource) {
        suspend operator fun invoke() {
            withContext(Dispatchers.Main) { source.state.value = CardManager.LoadState.DONE }
        }
    }

    /**
     * Does the same for streamIds, copying the ids into a new mutable list.
     */
    private class CacheCardsCoroutine(private val source: ToDoCardSource, private val cards: List<Int>) {
        suspend operator fun invoke() {
            withContext(Dispatchers.Main) { source.streamIds.value = cards.toMutableList() }
        }
    }

    private class RefreshCardsCoroutine(private val source: ToDoCardSource, private val cardData: JSONObject) {
        suspend operator fun invoke() {
            val cards = CardManager.parseCards(cardData)
            // The refresh time is only stored when the cards were parsed.
            if (cards != null) {
                CacheCardsCoroutine(source, cards).invoke()
                AppPreferences.preferences.edit().putLong("com.prilavik.one.HUB_REFRESH_TIME", System.currentTimeMillis()).apply()
            }
            // DONE is set whether or not the cards parsed, so anything waiting on the state is
            // released either way.
            SetDoneStateCoroutine(source).invoke()
        }

    }

    /**
     * A plain callback for CardSync. It starts RefreshCardsCoroutine in a new coroutine and
     * returns at once.
     */
    private class RefreshCardsLambda(private val toDoCardSource: ToDoCardSource): (JSONObject) -> Unit {
        override fun invoke(cardData: JSONObject) { refreshCards(cardData) }

        fun refreshCards(cardData: JSONObject) {
            launch { RefreshCardsCoroutine(toDoCardSource, cardData).invoke() }
        }

    }

    /**
     * Refreshes the registered to-do and tasks sources one after another. filter copies the set
     * before the loop.
     */
    private suspend fun refreshHubAndTaskSources() {
        for (source in CardManager.activeSources.filter { it.type == CardManager.CardSourceType.ToDoType || it.type == CardManager.CardSourceType.TasksType })
            source.refresh()
    }

    /**
     * Empties the shared map in place under the mutex.
     */
    private suspend fun clearStoredCards() {
        CardManager.mutex.withLock {
            CardManager.cardsById.value?.clear()
        }
    }

    /**
     * A second dismissal of the card already pending is ignored, including when both are null. If
     * no card has cardId while another card is pending, pendingDismissal becomes null and nothing
     * else happens.
     */
    private suspend fun DismissNotificationCoroutine(cardId: Int, removeCard: Boolean) {
        val card = CardManager.getCard(cardId)
        if (card === CardManager.pendingDismissal.value) {
            return
        }

        CardManager.pendingDismissal.value = card
        CardManager.pendingDismissal.value?.let { c ->
            if (removeCard) {
                // The card is only hidden through pendingDismissal, so listeners get a count of 0.
                CardManager.removeListeners.values.forEach { it.invoke(c.id, 0) }
                // The snackbar is shown for 3000 ms. Its action removes the card from the map and
                // clears the pending card. The undo button clears the pending card only if it is
                // still this one, which brings the card back into every list.
                AlertDialogs.SnackbarPresenter.show(
                    res = R.string.snack_successfully_dismissed,
                    duration = 3000,
                    action = {
                        CardManager.removeCard(c)
                        if (CardManager.pendingDismissal.value === c)
                            CardManager.pendingDismissal.value = null
                        CardManager.removeCardById(cardId)
                    },
                    buttonRes = R.string.snack_undo_dismissal,
                    buttonAction = {
                        if (CardManager.pendingDismissal.value === c)
                            CardManager.pendingDismissal.value = null
                    }
                )
            }
            else {
                // With removeCard false, the card leaves the map at once and pendingDismissal is
                // posted null afterwards.
                CardManager.removeCard(CardManager.pendingDismissal.value)
                CardManager.pendingDismissal.postValue(null)
            }

            // In both cases the system notification whose id equals the card's id is cancelled.
            val notificationManager = PrilavikOne.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(c.id)
        }
    }

}
