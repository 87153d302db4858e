/*
 * Defines the base of every JSON-declared UI element. It stores an id, a visibility binding and
 * the parent element, and each subclass builds its Android view through createView. Equality
 * depends on exact class, id and visibility binding, and leaves the parent out. Nested enums turn
 * style names into text appearances and alignment indices into gravity values, falling back to
 * Text and Left when the input is not recognized.
 */
package com.prilavik.one.control

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.util.Logger
import com.prilavik.one.util.TextUtils
import com.prilavik.one.util.setTextStyle
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONObject

/**
 * Represents an abstract base for all UI elements that can move into the view hierarchy.
 */
abstract class ViewElement<out T : View> {
    /**
     * These are open, so subclasses may override them. equals and hashCode read them through their
     * getters.
     */
    open val elementId: String?
    open val visibleBinding: String?
    val parent: ViewElement<*>?

    protected constructor(parent: ViewElement<*>?) {
        elementId = null
        visibleBinding = null
        this.parent = parent
    }

    constructor(json: JSONObject, engineVersion: Int, parent: ViewElement<*>?) {
        elementId = json.getStringOrNull("Id")
        // The key depends on the engine version: below 4 it is VisibleBinding, and from 4 on it is
        // Visible.
        visibleBinding = json.getStringOrNull(if (engineVersion < 4) "VisibleBinding" else "Visible")
        this.parent = parent
    }

    /**
     * Each subclass returns its own View type built from this declaration. For example, MapElement
     * returns a MapView.
     */
    abstract fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        viewModel: ViewModel?,
        container: AppFieldContainer,
        actionsContext: ActionExecutor
    ): @UnsafeVariance T

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as ViewElement<*>

        // parent is not compared, so two equal elements may sit under different parents.
        if (elementId != other.elementId) return false
        return visibleBinding == other.visibleBinding
    }

    override fun hashCode(): Int {
        var result = elementId?.hashCode() ?: 0
        result = 31 * result + (visibleBinding?.hashCode() ?: 0)
        return result
    }

    /**
     * Enumeration of text style options.
     */
    enum class TextStyle {
        Text,
        FadedText,
        HighlightedText,
        Headline1,
        Headline2,
        SubTitle,
        Title,
        SubHeadline,
        TextBold,
        SmallPrinted,
        PrimaryHeadline,
        ActionableText,
        BBCode;

        fun applyStyle(textView: TextView) {
            // Only six styles have their own mapping. Headline1, Headline2, SubTitle, Title,
            // FadedText, HighlightedText and BBCode fall to the else branch and look the same as
            // Text.
            when (this) {
                PrimaryHeadline -> textView.setTextStyle(
                        R.style.TextAppearance_Prilavik_PrimaryHeadline,
                        R.dimen.style_headline_line_multiplier,
                        TextUtils.SOURCE_SANS_PRO_REGULAR)
                SubHeadline -> textView.setTextStyle(
                        R.style.TextAppearance_Prilavik_SubHeadline,
                        R.dimen.style_headline_line_multiplier,
                        TextUtils.SOURCE_SANS_PRO_REGULAR)
                Text -> textView.setTextStyle(
                        R.style.TextAppearance_Prilavik_Text,
                        R.dimen.style_text_line_multiplier,
                        TextUtils.OPEN_SANS_LIGHT)
                ActionableText -> textView.setTextStyle(
                        R.style.TextAppearance_Prilavik_ActionableText,
                        R.dimen.style_text_line_multiplier,
                        TextUtils.OPEN_SANS_REGULAR)
                TextBold -> textView.setTextStyle(
                        R.style.TextAppearance_Prilavik_Bold,
                        R.dimen.style_text_line_multiplier,
                        TextUtils.OPEN_SANS_SEMIBOLD)
                SmallPrinted -> textView.setTextStyle(
                        R.style.TextAppearance_Prilavik_SmallPrinted,
                        R.dimen.style_small_printed_line_multiplier,
                        TextUtils.OPEN_SANS_LIGHT)
                else -> textView.setTextStyle(
                            R.style.TextAppearance_Prilavik_Text,
                            R.dimen.style_text_line_multiplier,
                            TextUtils.OPEN_SANS_LIGHT)
            }
        }

        companion object {
            fun parse(value: String?): TextStyle {
                // A missing style value means plain Text, and no warning is logged.
                if (value == null) return Text

                return try {
                    // valueOf needs the exact constant name, so "text" or "TEXT" is logged as
                    // unrecognized and gives Text.
                    TextStyle.valueOf(value)
                } catch (exception: IllegalArgumentException) {
                    Logger.warn("Unrecognized value for Style: $value")
                    TextStyle.Text
                }
            }
        }
    }

    /**
     * Enumeration of alignment option for UI elements that can be aligned.
     */
    enum class Alignment {
        Left,
        Center,
        Right;

        fun getGravity(): Int {
            return when (this) {
                // START and END follow the layout direction, so Left aligns to the right edge in a
                // right-to-left layout.
                Left -> Gravity.START
                Center -> Gravity.CENTER_HORIZONTAL
                Right -> Gravity.END
            }
        }

        companion object {
            fun fromIndex(index: Int): Alignment {
                // Indices follow declaration order: 0 is Left, 1 is Center and 2 is Right. An
                // index of 3 or more logs a warning and gives Left.
                return if (index < values().size) {
                    values()[index]
                } else {
                    Logger.warn("Unrecognized value for Alignment. " +
                            "Needs to be smaller than ${values().size}. Actual value was: $index")
                    Left
                }
            }
        }
    }
}
