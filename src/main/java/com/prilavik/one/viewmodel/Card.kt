package com.prilavik.one.viewmodel

import com.prilavik.one.cards.view.ui.CardView
import com.prilavik.one.main.cards.CardManager
import com.prilavik.one.util.DateUtils
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrNull
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections
import java.util.Date
import java.util.WeakHashMap

/**
 * Represents an instance of a [CardDefinition].
 *
 * A [Card] instance contains a loaded [CardDefinition], and its corresponding [CardView].
 * See also the [CardManager.getCardDefinition] method for details on loading Card Definitions.
 */
class Card private constructor() {
    /**
     * Different states a Card can be in.
     */
    private enum class CardState {
        /**
         * The order of these constants matters: parse maps the stored State integer to a constant
         * by its position, so reordering or inserting one changes how saved values are read.
         */
        Open,
        Dismissed,
        Closed,
        Deleted;

        companion object CardStateParser {
            /**
             * Attempts to return an Enum instance of type CardState from an integer.
             *
             * This method expects the integer to represent an index in the array of enums belonging to the CardState class
             *
             * @param stateAsInt The integer handle of the enum
             * @return A CardState enum corresponding to the given int or [CardState.Open] if an invalid integer is given.
             */
            fun parse(stateAsInt: Int): CardState {
                // Any out-of-range value falls back to Open; for example, 4 or -1 gives Open,
                // while 2 gives Closed.
                return if (stateAsInt < 0 || stateAsInt >= CardState.values().size) {
                    Logger.warn("Tried to parse CardState with unrecognised value: $stateAsInt")
                    Open
                } else {
                    CardState.values()[stateAsInt]
                }
            }
        }
    }

    /**
     * The Actor/Sender of the card.
     */
    private data class Actor(
        val displayName: String?,
        val email: String?,
        val picUrl: String?,
        val oneUserId: Long
    )

    var id = 0
        private set
    lateinit var appId: String
        private set
    lateinit var definition: CardDefinition
        private set
    private lateinit var state: CardState
    private var languageCode: String? = null
    var dirty = false
    var appVersion: String? = null
        private set
    var categoryApplicationId = 0
        private set
    lateinit var cardDate: Date
        private set
    private var expires: Date? = null
    var cardTypeLabel: String? = null
        private set
    var cardActionLabel: String? = null
        private set
    var important = false
        private set
    private var actor: Actor? = null
    var active = false
        set(newValue) {
            // Views are only notified when the value actually changes; setting the same value
            // again does nothing.
            if (field != newValue) {
                field = newValue
                for (cardView in cardViews) {
                    cardView.notifyActiveChanged()
                }
            }
        }

    var channel: Channel? = null
        private set

    /**
     * Hooks are held weakly, so an entry disappears once its hook has no other strong reference. A
     * callback that captures its own hook keeps that entry alive. Subscribing again with the same
     * hook replaces the earlier callback.
     */
    private val subscribers = WeakHashMap<Any, () -> Unit>()

    // Cache fields to prevent duplicate calculations
    val actorName: String by lazy { actor?.displayName ?: "" }
    val actorEmail: String by lazy { actor?.email ?: "" }
    val actorPicUrl: String by lazy { actor?.picUrl ?: "" }
    val actorId: Long by lazy { actor?.oneUserId ?: -1L }
    val isTask: Boolean by lazy { definition.cardType == CardDefinition.CardType.Task }
    val isDismissible: Boolean by lazy { definition.isDismissable }
    val isOfflineModeSupported: Boolean by lazy { definition.isOfflineModeSupported }
    val isAvailableOffline: Boolean
        get() = isOfflineModeSupported

    /**
     * The definition under the name the card screens use.
     */
    val model: CardDefinition
        get() = definition

    /**
     * A card posted to a channel is shown as a group card.
     */
    val isGroup: Boolean
        get() = channel != null

    /**
     * Set when the card's detail screen was closed because an action failed while offline.
     */
    var wasAborted = false

    fun removeFromDatabase() = CardManager.removeCard(this)

    /**
     * Views are held weakly, so this set never keeps a CardView alive.
     */
    private val cardViews = Collections.newSetFromMap(WeakHashMap<CardView, Boolean>())

    /**
     * Adds a [CardView] to be notified when important [Card] properties change.
     */
    fun addCardView(cardView: CardView) = cardViews.add(cardView)


    fun subscribe(hook: Any, callback: () -> Unit) {
        subscribers[hook] = callback
    }

    fun notifySubscribers() {
        for (action in subscribers.values) {
            action.invoke()
        }
    }

    /**
     * Loads values from a supplied JSON object and sets them accordingly in the [ViewModel]
     *
     * @param json The [JSONObject] containing values for this [Card]'s [ViewModel]
     */
    private fun loadViewModel(json: JSONObject) {
        val viewModel = definition.viewModel

        // An empty object skips the loop entirely. A JSONException on one field is logged, and the
        // remaining fields are still bound.
        for (fieldIndex in 0 until json.length()) {
            try {
                val fieldName = json.names().optString(fieldIndex)
                val viewModelField = viewModel.getField(fieldName, true)
                definition.bindFieldValue(viewModelField, json, fieldName, viewModel)
            } catch (e: JSONException) {
                Logger.error("Error while trying to parse view model JSON.\nJSON: $json", e)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Card

        // dirty is publicly writable and takes part in both equals and hashCode. Changing it while
        // the card is in a hashed collection leaves the card filed under its old hash. active is
        // not compared.
        if (id != other.id) return false
        if (categoryApplicationId != other.categoryApplicationId) return false
        if (important != other.important) return false
        if (dirty != other.dirty) return false
        if (state != other.state) return false
        if (appId != other.appId) return false
        if (appVersion != other.appVersion) return false
        if (cardDate != other.cardDate) return false
        if (cardTypeLabel != other.cardTypeLabel) return false
        if (cardActionLabel != other.cardActionLabel) return false
        if (actor != other.actor) return false
        if (definition != other.definition) return false
        if (languageCode != other.languageCode) return false
        if (expires != other.expires) return false
        if (channel != other.channel) return false

        return true
    }

    override fun hashCode(): Int {
        // For an Int, hashCode is the value itself.
        var result = id.hashCode()
        result = 31 * result + categoryApplicationId
        result = 31 * result + (if (important) 1 else 0)
        result = 31 * result + (if (dirty) 1 else 0)
        result = 31 * result + appId.hashCode()
        result = 31 * result + definition.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + cardDate.hashCode()
        result = 31 * result + (appVersion?.hashCode() ?: 0)
        result = 31 * result + (cardTypeLabel?.hashCode() ?: 0)
        result = 31 * result + (cardActionLabel?.hashCode() ?: 0)
        result = 31 * result + (actor?.hashCode() ?: 0)
        result = 31 * result + (languageCode?.hashCode() ?: 0)
        result = 31 * result + (expires?.hashCode() ?: 0)
        result = 31 * result + (channel?.hashCode() ?: 0)
        return result
    }


    companion object CardLoader {
        /**
         * Creates a new Card instance from a given [JSONObject].
         *
         * @param json       The [JSONObject] instance that contains the necessary card information
         * @param useOnline    Passed on to [CardManager.getCardDefinition] when loading the card definition.
         * @return A new [Card] instance. Returns null if the card could not be created from the json
         */
        suspend fun fromJson(json: JSONObject, useOnline: Boolean = true): Card? {
            return try {
                val appId = json.optString("AppId")
                val seedCardDefinition = CardManager.getCardDefinition(appId, useOnline)
                if (seedCardDefinition == null) {
                    Logger.error("Missing Card Definition for app id: $appId")
                    null
                } else {
                    Card().apply {
                        id = json.optInt("Id")
                        this.appId = appId
                        // A missing State reads as 0, which parses to Open.
                        state = CardState.parse(json.optInt("State"))
                        languageCode = json.optString("LanguageCode")
                        // The title and Data values below are bound to the view model of this
                        // result, not to seedCardDefinition. definition must therefore be assigned
                        // before those steps.
                        definition = seedCardDefinition.copyAsMutable()
                        appVersion = json.getStringOrNull("AppVersion")
                        categoryApplicationId = json.optInt("CategoryApplicationId")
                        // The return null leaves fromJson itself, because apply is inline. A
                        // missing CardDate key makes getString throw instead, and the outer catch
                        // also turns that into null.
                        cardDate = DateUtils.parse(json.getString("CardDate")) ?: run {
                            Logger.error("Card data did not contain a valid CardDate. Value was: ${json.getString("CardDate")}")
                            return null
                        }
                        expires = json.getStringOrNull("Expires")?.let { DateUtils.parse(it) }
                        json.getStringOrNull("Title")?.let {
                            definition.viewModel.setTextValue("title", it)
                        }
                        cardTypeLabel = json.getStringOrNull("CardTypeLabel")
                        cardActionLabel = json.getStringOrNull("CardActionLabel")
                        // Only the text "true", in any case, gives true. Any other value, or no
                        // value, gives false.
                        important = json.getStringOrNull("Important")?.toBoolean() ?: false
                        actor = json.optJSONObject("Actor")?.let { actorJson ->
                            Actor(
                                actorJson.getStringOrNull("DisplayName"),
                                actorJson.getStringOrNull("Email"),
                                actorJson.getStringOrNull("PicUrl"),
                                actorJson.optLong("OneUserId")
                            )
                        }
                        json.optJSONObject("Data")?.let {
                            loadViewModel(it)
                        }
                        dirty = json.optBoolean("IsDirty", false)

                        json.optJSONObject("Channel")?.let {
                            // A Channel object without Id or Name throws, and the catch below then
                            // makes the whole card null.
                            val channelId = it.getLong("Id")
                            val channelName = it.getString("Name")
                            channel = Channel(channelId, channelName)
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error(e.message, e)
                null
            }

        }
    }
}
