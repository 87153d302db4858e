/*
 * Builds a search box from JSON. The element keeps the search text, an optional parsed search
 * action and a watermark. createView inflates a FrameLayout holding an input field and a button.
 * Text edits go to an InputTextWatcher tied to the app definition's view model. Both the custom
 * editor action and a button click hide the keyboard and then launch the search action on
 * ActionExecutor. Equality and hashing add the three fields to ViewElement's.
 */
package com.prilavik.one.control

import android.content.Context
import android.graphics.PorterDuff
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.views.InputTextWatcher
import com.prilavik.one.views.AppFieldContainer
import kotlinx.coroutines.experimental.launch
import org.json.JSONObject

class SearchControl(json: JSONObject,
                    minVersion: Int,
                    parent: ViewElement<*>?)
    : ViewElement<FrameLayout>(json, minVersion, parent) {
    val searchText: String? = json.getStringOrNull("SearchText")
    /**
     * Versions below 4 read "Action" and later ones read "SearchAction". If the object is absent,
     * action is null, and pressing search then only hides the keyboard.
     */
    val action: Action<*>? = json.optJSONObject(if (minVersion < 4) {
        "Action"
    } else {
        "SearchAction"
    })?.let {
        // The parsed element is cast to Action, so any other element type throws
        // ClassCastException.
        ElementFactory.ImageParser.parse<Action<*>>(it, minVersion, this) as Action<*>
    }
    private val watermarkText: String? = json.getStringOrNull("WatermarkText")

    override fun createView(context: Context, cloudApplication: AppDefinition,
                            viewModel: ViewModel?, container: AppFieldContainer,
                            actionsContext: ActionExecutor): FrameLayout {
        return buildLayout(this, context, cloudApplication, actionsContext)
    }

    private fun buildLayout(searchControl: SearchControl, context: Context,
                            cloudApplication: AppDefinition,
                            actionsExecutor: ActionExecutor): FrameLayout {
        // It is inflated without a parent, so layout params from the XML root are not applied
        // here. The caller places the returned frame.
        val layout = LayoutInflater.from(context).inflate(R.layout.search_microapp, null)
                as FrameLayout
        val searchInput = layout.findViewById<EditText>(R.id.search_input)
        // A null or empty watermark falls back to the R.string.search_text resource. For example,
        // "" gives the default hint and "Find" is used as is.
        searchInput.hint = searchControl.watermarkText?.takeIf { it.isNotEmpty() }
                ?: context.getString(R.string.search_text)
        // The watcher gets cloudApplication.viewModel, not the viewModel parameter passed to
        // createView.
        searchInput.addTextChangedListener(
                InputTextWatcher(searchInput, this, cloudApplication.viewModel))

        searchInput.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
                // 100 is the search field's custom editor action id
                if (actionId == 100) {
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // The keyboard is hidden before the action starts. The action runs in its own
                    // coroutine, so the listener returns without waiting for it.
                    imm.hideSoftInputFromWindow(searchInput.windowToken, 0)
                    searchControl.action?.let { action ->
                        launch { actionsExecutor.executeAction(action) }
                    }
                }
                // Returning false for every id, including 100, leaves the event unconsumed, so the
                // editor's default handling still runs.
                return false
            }
        })

        val searchButton = layout.findViewById<ImageButton>(R.id.search_button)
        // SRC_ATOP draws the colour only where the drawable has pixels and keeps its alpha, which
        // tints the icon.
        searchButton.drawable.setColorFilter(0xFFB3B3B3.toInt(),
                PorterDuff.Mode.SRC_ATOP)

        // A click repeats the editor-action steps with no id check: it hides the keyboard, then
        // launches the action if there is one.
        searchButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchInput.windowToken, 0)
                searchControl.action?.let { action ->
                    launch { actionsExecutor.executeAction(action) }
                }
            }
        })

        return layout
    }

    /**
     * The watermark is private but still compared, so two searches differing only in hint are not
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        if (!super.equals(other)) return false

        other as SearchControl

        if (searchText != other.searchText) return false
        if (action != other.action) return false
        if (watermarkText != other.watermarkText) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (searchText?.hashCode() ?: 0)
        result = 31 * result + (action?.hashCode() ?: 0)
        result = 31 * result + (watermarkText?.hashCode() ?: 0)
        return result
    }
}
