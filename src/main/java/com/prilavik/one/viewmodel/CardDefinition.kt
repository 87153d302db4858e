/*
 * Specialises AppDefinition for cards: besides the inherited screens and view model it reads the
 * card type, dismiss and offline flags, an optional header and a text colour, and looks up
 * "DetailScreen" and "SummaryScreen" lazily. fromJson builds a definition that may be shared and
 * is not marked mutable, with "SummaryScreen" as its initial screen. copyAsMutable clones it
 * together with its view model, so data changes stay with one card.
 */
package com.prilavik.one.viewmodel

import android.graphics.Color
import com.prilavik.one.control.Action
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrNull
import org.json.JSONObject

class CardDefinition private constructor(json: JSONObject, id: String?) :
        AppDefinition(json, id), Cloneable {
    enum class CardType {
        Task,
        General;

        companion object {
            /**
             * Maps by enum position, 0 to Task and 1 to General; any larger value logs a warning
             * and falls back to General.
             */
            fun fromValue(value: Int): CardType {
                return if (value < values().size)
                    values()[value]
                else {
                    Logger.warn("Unrecognized value for CardType. Needs to be smaller than ${values().size}. Actual value was: $value")
                    General
                }
            }
        }
    }

    /**
     * A missing "CardType" defaults to 1, which maps to General.
     */
    val cardType = CardType.fromValue(json.optInt("CardType", 1))
    val isDismissable = json.optBoolean("IsDismissable", true)
    val isOfflineModeSupported = json.optBoolean("IsOfflineModeSupported", false)
    /**
     * Null when no parsed screen has that name; lazy, so the map is read on first use.
     */
    private val detailsScreen by lazy { screens["DetailScreen"] }
    private val summaryScreen by lazy { screens["SummaryScreen"] }
    val header: CardHeader? = parseHeader(json)

    /**
     * The detail screen's header action, which the card detail toolbar shows as its button.
     */
    val appScreenAction: Action<*>?
        get() = detailsScreen?.headerAction

    /**
     * Colour of that button's text, from "TextColor" (e.g. "#1E88E5"); null when absent.
     */
    val textColor: Int? = json.getStringOrNull("TextColor")?.let { Color.parseColor(it) }

    /**
     * Set only by copyAsMutable; clone alone copies the source's value.
     */
    private var mutable = false

    companion object {
        fun fromJson(json: JSONObject, id: String? = null): CardDefinition?  {
            // Passes checkEngineVersion, so engine versions below 4 read the "ViewModel" array.
            return initialize(CardDefinition(json, id), json, "SummaryScreen", true) ?: null
        }
    }

    /**
     * Overrides only to warn on reads from a definition copyAsMutable has not produced; the value
     * itself lives in the superclass.
     */
    override var viewModel: ViewModel
        get() {
            if(!mutable) Logger.warn("You are retrieving the View Model of a card " +
                    "definition, which isn't mutable yet. This may lead to data changes being " +
                    "propagated to every card which shares this definition!")
            return super.viewModel
        }
        protected set(value) {
            super.viewModel = value
        }

    /**
     * super.clone copies fields shallowly, so the copy would share the view model; super.viewModel
     * here reads the source's model without the warning, clones it and points it at the copy.
     */
    public override fun clone(): Any {
        return (super.clone() as CardDefinition).apply card@{
            this.viewModel = (super.viewModel.clone() as ViewModel).apply {
                // The copied view model has to point to the copied definition
                this.setApplication(this@card)
            }
        }
    }

    private fun parseHeader(json: JSONObject): CardHeader? {
        return json.optJSONObject("CardHeader")?.run {
            CardHeader(
                    cardTypeLabel = optJSONObject("CardTypeLabel")?.optString("Text", null),
                    cardActionLabel = optJSONObject("CardActionLabel")?.optString("Text", null)
            )
        }
    }

    /**
     * Returns a clone with its own view model and mutable set, leaving this definition unchanged.
     */
    fun copyAsMutable(): CardDefinition {
        return (clone() as CardDefinition).apply {
            mutable = true
        }
    }

    fun hasDetailScreen(): Boolean {
        return detailsScreen != null
    }

    fun getDetailAction(): Action<*>? {
        return detailsScreen?.action
    }

    /**
     * Because mutable is compared, a copyAsMutable copy of a definition that is not mutable does
     * not equal its source.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as CardDefinition

        if (isDismissable != other.isDismissable) return false
        if (isOfflineModeSupported != other.isOfflineModeSupported) return false
        if (mutable != other.mutable) return false
        if (cardType != other.cardType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + cardType.hashCode()
        result = 31 * result + isDismissable.hashCode()
        result = 31 * result + isOfflineModeSupported.hashCode()
        result = 31 * result + mutable.hashCode()
        return result
    }
}
