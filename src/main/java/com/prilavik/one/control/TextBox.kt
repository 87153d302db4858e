package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.TextFieldView
import com.prilavik.one.views.AppFieldContainer
import org.json.JSONException
import org.json.JSONObject

/**
 * The Text Box Element is a field that is used for taking input from User.
 * The input from a user can be of All Characters and Numbers.
 * It can be multiline input.
 *
 * @property height Number of lines of text.
 * @property password If true, the text is obfuscated.
 * @property keyboardType Sets the type of keyboard being used.
 * @property label Description of the box
 * @property value Text of the element
 * @property alignment Console/Text Alignment set for the text.
 * @property watermarkText Watermark shown as long as the text box is empty.
 */
class TextBox(json: JSONObject, appDesignVersion: Int, parent: ViewElement<*>?) :
    ViewElement<TextFieldView>(json, appDesignVersion, parent) {

    val alignment: Alignment = Alignment.fromIndex(json.optInt("Alignment"))
    /**
     * Height, password and keyboardType start at defaults and are assigned only in init, hence the
     * private setters.
     */
    var height: Int = 0
        private set
    val label: String? = json.getStringOrNull("Label")
    var password: Boolean = false
        private set
    var keyboardType: KeyboardType? = null
        private set
    val value: String? =
        json.getStringOrNull(if (appDesignVersion < 4) "Text" else "Value")
    val watermarkText: String? = json.getStringOrNull("WatermarkText")

    init {
        // The reads run in order, and the first missing or mistyped key stops the rest. For
        // example, with "Height" present but "IsPassword" absent, height is set, password stays
        // false and keyboardType stays null. The error is logged, not rethrown.
        try {
            height = json.getInt("Height")
            password = json.getBoolean("IsPassword")
            keyboardType = KeyboardType(json.getInt("KeyboardType"))
        } catch (e: JSONException) {
            Logger.error("There was an error parsing TextBox data. JSON: $json", e)
        }
    }


    /**
     * Only the model is passed. containerView and actionsContext are not used by TextFieldView
     * here.
     */
    override fun createView(
        context: Context,
        cloudApplication: AppDefinition,
        modelBox: ViewModel?,
        containerView: AppFieldContainer,
        actionsContext: ActionExecutor
    ) = TextFieldView(context, cloudApplication, this, modelBox)

    /**
     * The wire value is the ordinal, so the order of constants must stay fixed.
     */
    enum class KeyboardType {
        Normal,
        Url,
        EMail,
        Number;

        companion object {
            /**
             * The invoke operator lets KeyboardType(n) read like a constructor. 2 gives EMail. 4
             * or more gives Normal with a warning.
             */
            infix operator fun invoke(value: Int) =
                if (value < values().size) {
                    values()[value]
                } else {
                    Logger.warn("Unrecognized value for TextBox.KeyboardType. Needs to be smaller than ${values().size}. Actual value was: $value")
                    Normal
                }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as TextBox

        if (height != other.height) return false
        if (password != other.password) return false
        if (alignment != other.alignment) return false
        if (keyboardType != other.keyboardType) return false
        if (label != other.label) return false
        if (value != other.value) return false
        if (watermarkText != other.watermarkText) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + alignment.hashCode()
        result = 31 * result + height
        result = 31 * result + password.hashCode()
        result = 31 * result + (keyboardType?.hashCode() ?: 0)
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + (value?.hashCode() ?: 0)
        result = 31 * result + (watermarkText?.hashCode() ?: 0)
        return result
    }

}
