/*
 * Builds a Toolbar-based screen header whose children all sit in one RelativeLayout: an optional
 * back button at the start, a title (a TextView or a custom view made by reflection), a close
 * button at the end, and action buttons placed left of the close button. The init block reads the
 * styled attributes, creates the buttons through createButton, then anchors the title between them
 * with RIGHT_OF/LEFT_OF rules. Pixel sizes are read once into companion fields that every instance
 * shares. Later calls such as setBackButtonVisible, setContextAction and setActionButtonText add
 * or reuse buttons and rewrite the title's layout rules to match.
 */
package com.prilavik.one.views

import android.animation.ObjectAnimator
import android.animation.StateListAnimator
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.google.android.material.appbar.AppBarLayout
import com.prilavik.one.R
import com.prilavik.one.control.Image
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.IconDrawable
import com.prilavik.one.util.Logger
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel

import java.lang.reflect.Constructor

class ScreenHeader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.toolbarStyle) : Toolbar(context, attrs, defStyleAttr) {
    /**
     * Each action button stays null until its setter first runs; after that the same view is
     * reused.
     */
    private var contextActionButton: ImageButton? = null
    private var optionalActionButton: ImageButton? = null
    private var actionTextButton: TextView? = null

    private val container: RelativeLayout
    private val titleView: View
    /**
     * Holds a button only when one was made in init (hasBackButton) or later by
     * setBackButtonVisible; updateTitleLayout anchors the title to its id.
     */
    private var backButton: View? = null
    private var endInset = 0

    /**
     * Read from the attributes in init. It decides whether the context action and the text button
     * sit left of the close button or at the parent end.
     */
    private var showCloseButton = true

    companion object {
        /**
         * Companion fields are shared by all headers and are filled from the first instance's
         * resources. dimensionsLoaded stops later instances from reading them again.
         */
        private var padding = 0
        private var noBackButtonOffset = 0
        private var buttonPadding = 0
        private var closeButtonPadding = 0

        private var closeIconSize = 0
        private var buttonIconSize = 0

        private var headerElevation = 0

        private var dimensionsLoaded = false

        // Signature of the (Context, AttributeSet) constructor used for custom title views.
        private val constructorSignature = arrayOf(Context::class.java, AttributeSet::class.java)
        /**
         * Each thread keeps its own cache from class name to constructor, so repeated reflection
         * lookups are skipped and no map is shared between threads.
         */
        private val constructorMap = ThreadLocal<MutableMap<String, Constructor<View>>>()

        // Instantiates a custom title view by class name; names starting with '.' are relative to the app package.
        private fun instantiateView(context: Context, attrs: AttributeSet?, name: String): View? {
            var className = name
            if (TextUtils.isEmpty(className)) {
                return null
            }
            // A leading dot is resolved against the app package, so ".TitleView" becomes the
            // package name followed by ".TitleView".
            if (className.startsWith(".")) {
                className = context.packageName + className
            } else if (className.indexOf('.') < 0) {
                return null
            }
            return try {
                var map = constructorMap.get()
                if (map == null) {
                    map = LinkedHashMap()
                    constructorMap.set(map)
                }
                var constructor = map[className]
                if (constructor == null) {
                    @Suppress("UNCHECKED_CAST")
                    val clazz = Class.forName(className, true, context.classLoader) as Class<View>
                    val c = clazz.getConstructor(*constructorSignature)
                    c.isAccessible = true
                    map[className] = c
                    constructor = c
                }
                // The custom view gets the header's own AttributeSet, so it can read the same XML
                // attributes.
                constructor!!.newInstance(context, attrs)
            } catch (e: Exception) {
                Logger.error("Error loading custom view for ScreenHeader: $className", e)
                null
            }
        }
    }

    private fun initDimensions() {
        // Runs once per process. Later instances reuse the values even if their resources differ.
        if (dimensionsLoaded)
            return

        padding = resources.getDimensionPixelSize(R.dimen.header_padding)
        noBackButtonOffset = resources.getDimensionPixelSize(R.dimen.header_no_back_button_offset)
        buttonPadding = resources.getDimensionPixelSize(R.dimen.header_button_padding)

        closeButtonPadding = resources.getDimensionPixelSize(R.dimen.header_close_button_padding)
        closeIconSize = resources.getDimensionPixelSize(R.dimen.header_close_icon_size)
        buttonIconSize = resources.getDimensionPixelSize(R.dimen.header_button_icon_size)

        headerElevation = resources.getDimensionPixelSize(R.dimen.header_elevation)

        dimensionsLoaded = true
    }

    // Creates the back button and adds it to the container.
    // Without an activity the button gets no click listener.
    private fun createBackButton(theme: Resources.Theme, inflater: LayoutInflater, activity: Activity?): View {
        // In edit mode a VectorDrawableCompat is built, and createButton skips its
        // IconDrawable-only sizing in that mode.
        val icon = when {
            isInEditMode -> VectorDrawableCompat.create(this.resources, R.drawable.ic_prilavik_back, theme)
            else -> IconDrawable.create(R.drawable.ic_prilavik_back)
        }
        // With an activity, a click calls its onBackPressed.
        activity?.let {
            return createButton(theme, inflater, icon, null, null, View.OnClickListener { _ -> it.onBackPressed() }, R.id.header_back_button)
        }
        return createButton(theme, inflater, icon, null, null, null, R.id.header_back_button)
    }

    /**
     * Only the end padding changes, to padding + endPadding. A later updateTitleLayout resets the
     * end to padding + endInset.
     */
    fun setEndPadding(endPadding:Int) {
        container.setPaddingRelative(container.paddingStart, container.paddingTop, padding + endPadding, container.paddingBottom)
    }

    private fun createButton(theme: Resources.Theme, inflater: LayoutInflater, icon: Drawable?, iconImage: Image?, viewModel: ViewModel?, listener: View.OnClickListener?, @IdRes buttonId: Int): ImageButton {
        // The button is inflated with the container as parent but not attached, so its layout
        // params are RelativeLayout params; it is added at the end with the rules set here.
        val button = inflater.inflate(R.layout.header_button, container, false) as ImageButton
        val params = button.layoutParams as RelativeLayout.LayoutParams

        val backgroundId: Int
        val touchFeedbackSize: Int

        // The button id selects both styling and placement: the close button gets the inset round
        // background and close padding, and every other id gets the theme's selectable background.
        when (buttonId) {
            // Outside edit mode the icon must be an IconDrawable; any other drawable fails this
            // cast.
            R.id.header_close_button -> {
                backgroundId = R.drawable.button_round_background_inset
                touchFeedbackSize = closeButtonPadding
                params.addRule(RelativeLayout.ALIGN_PARENT_END)
                if(!isInEditMode) {
                    (icon as IconDrawable).setSize(closeIconSize, closeIconSize)
                }
            }
            else -> {
                touchFeedbackSize = buttonPadding
                val typedValue = TypedValue()
                // From Lollipop on, the borderless ripple is used; before that, the bounded
                // selectable background.
                val rippleEffectType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) android.R.attr.selectableItemBackgroundBorderless else android.R.attr.selectableItemBackground
                theme.resolveAttribute(rippleEffectType, typedValue, true)
                backgroundId = typedValue.resourceId

                when (buttonId) {
                    R.id.header_back_button -> params.addRule(RelativeLayout.ALIGN_PARENT_START)
                    R.id.header_context_action -> {
                        when {
                            // The context action anchors to the close button's id, which exists
                            // only when showCloseButton is true.
                            showCloseButton -> params.addRule(RelativeLayout.LEFT_OF, R.id.header_close_button)
                            else -> params.addRule(RelativeLayout.ALIGN_PARENT_END)
                        }
                    }
                    // The optional action is placed by the context action's id, so it lines up
                    // left of that button.
                    R.id.header_optional_action -> params.addRule(RelativeLayout.LEFT_OF, R.id.header_context_action)
                }

                // A safe cast: other drawable types keep their intrinsic size.
                val buttonAsIconDrawable = (icon as? IconDrawable)
                buttonAsIconDrawable?.setSize(buttonIconSize, buttonIconSize)

            }
        }

        button.setBackgroundResource(backgroundId)
        button.setPaddingRelative(touchFeedbackSize, touchFeedbackSize, touchFeedbackSize, touchFeedbackSize)

        button.id = buttonId
        button.setOnClickListener(listener)

        // A drawable takes precedence over the view-model image. If both are null the button has
        // no image.
        if (icon != null) {
            button.setImageDrawable(icon)
        } else if (viewModel != null) {
            ImageUtils.loadImageControlInto(iconImage, button, viewModel)
        }

        container.addView(button, params)
        return button
    }

    /**
     * Has no effect when the title is a custom view that is not a TextView.
     */
    fun setHeaderTitle(title: String?) {
        (titleView as? TextView)?.text = title
    }

    fun updateTitle(updater: View.() -> Unit) {
        // Passes the title view to the updater
        updater(titleView)
    }

    /**
     * The first show creates the button; later shows only make it visible again. Hiding a header
     * that never had a back button leaves the layout untouched.
     */
    fun setBackButtonVisible(visible: Boolean) {
        // Do nothing if state is not changed.
        var changed = true
        if (visible) {
            when (backButton) {
                null -> {
                    val theme = context.theme
                    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    backButton = createBackButton(theme, inflater, context as Activity)
                }
                else -> backButton?.visibility = View.VISIBLE
            }
        } else {
            if(backButton != null) {
                backButton!!.visibility = View.GONE
            } else {
                changed = false
            }
        }
        if (changed) {
            // Also runs when the button was already visible, which re-applies the same rules and
            // padding.
            updateTitleLayout(visible)
        }
    }

    /**
     * In RelativeLayout, addRule(verb, 0) clears that rule, which is how each branch removes the
     * rule of the other.
     */
    private fun updateTitleLayout(hasBackButton: Boolean) {

        val params = titleView.layoutParams as RelativeLayout.LayoutParams
        // When there is a back button the title should start beside it, otherwise immediately from start.
        if (hasBackButton) {
            backButton?.let{
                params.addRule(RelativeLayout.RIGHT_OF, it.id)
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_START, 0)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, 0)
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        titleView.layoutParams = params
        // With padding 16 and offset 8 the start padding is 24 without a back button and 16 with
        // one. Top and bottom become padding, even for a custom title that init gave 0.
        container.setPaddingRelative(padding + if(!hasBackButton) noBackButtonOffset else 0, padding, padding + endInset, padding)
    }

    /**
     * Sets the header's own elevation from the shared dimension.
     */
    fun applyElevation() {
        ViewCompat.setElevation(this, headerElevation.toFloat())

        val appBarLayout = this.parent
        if (appBarLayout is AppBarLayout && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Remove default elevation from app bar.
            val disableElevation = StateListAnimator()
            // An empty state set matches every state, so this single entry always animates
            // elevation to 0.
            disableElevation.addState(IntArray(0), ObjectAnimator.ofFloat(this, "elevation", 0f))
            appBarLayout.stateListAnimator = disableElevation
        }
    }

    fun setContextAction(icon: Drawable?, listener: View.OnClickListener) {
        updateContextAction(icon, null, listener, null)
    }

    fun setContextActionWithModel(iconImage: Image?, listener: View.OnClickListener, model: ViewModel) {
        updateContextAction(null, iconImage, listener, model)
    }

    // Send in either icon or viewmodel and Image from header
    private fun updateContextAction(icon: Drawable?, iconImage: Image?, listener: View.OnClickListener?, model: ViewModel? ) {
        // Stores the result so the next call reuses the same button instead of adding another.
        contextActionButton = updateButton(contextActionButton, R.id.header_context_action, icon, iconImage, listener, model)
    }

    fun setOptionalAction(icon: Drawable?, listener: View.OnClickListener) {
        optionalActionButton = updateButton(optionalActionButton, R.id.header_optional_action, icon, null, listener, null)
    }

    /**
     * With no button yet, it creates one through createButton, which places it by id. Otherwise
     * only the image and listener change, and the position stays as it was.
     */
    private fun updateButton(button: ImageButton?, @IdRes buttonId: Int, icon: Drawable?, iconImage: Image?, listener: View.OnClickListener?, model: ViewModel?): ImageButton {
        if (button == null) {
            // Button creation needs the context to be an Activity for its theme and inflater.
            val activity = context as Activity
            val theme = activity.theme
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            return createButton(theme, inflater, icon, iconImage, model, listener, buttonId)
        }
        (icon as? IconDrawable)?.setSize(buttonIconSize, buttonIconSize)
        // When both icon and model are null, the previous image stays.
        if (icon != null) {
            button.setImageDrawable(icon)
        } else if (model != null) {
            ImageUtils.loadImageControlInto(iconImage, button, model)
        }
        button.setOnClickListener(listener)
        return button
    }

    fun setCustomBackListener(listener: View.OnClickListener) {
        // Has no effect while no back button exists. A button created later by
        // setBackButtonVisible gets the activity's onBackPressed instead.
        backButton?.setOnClickListener(listener)
    }

    fun setTranslatedTitle(cloudApplication: AppDefinition, title: String?) {
        // Resolves bindings in the title through the app definition's view model before showing
        // it.
        setHeaderTitle(cloudApplication.viewModel.resolveBindings(title))
    }

    /**
     * Shows a text button at the end of the header (left of the close button), replacing an
     * earlier one; a null text removes it.
     */
    fun setActionButtonText(text: String?, listener: View.OnClickListener, textColor: Int?) {
        // Any previous text button is removed first, so at most one exists.
        actionTextButton?.let { container.removeView(it) }
        actionTextButton = null
        // A null or empty text only removes the existing button.
        if (text.isNullOrEmpty()) {
            return
        }
        val button = TextView(context)
        button.text = text
        // The button reuses the context-action id, and the title's LEFT_OF rule below points at
        // this id.
        button.id = R.id.header_context_action
        button.gravity = android.view.Gravity.CENTER_VERTICAL
        if (textColor != null) {
            button.setTextColor(textColor)
        }
        button.setPaddingRelative(buttonPadding, buttonPadding, buttonPadding, buttonPadding)
        button.setOnClickListener(listener)
        // Full height lets CENTER_VERTICAL gravity center the text in the bar.
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        when {
            showCloseButton -> params.addRule(RelativeLayout.LEFT_OF, R.id.header_close_button)
            else -> params.addRule(RelativeLayout.ALIGN_PARENT_END)
        }
        container.addView(button, params)
        actionTextButton = button
        // The title ends before the button.
        val titleParams = titleView.layoutParams as RelativeLayout.LayoutParams
        // This replaces the title's earlier LEFT_OF rule (close button or none), so the title ends
        // at the text button.
        titleParams.addRule(RelativeLayout.LEFT_OF, button.id)
        titleView.layoutParams = titleParams
    }

    /**
     * The header action of a micro-app screen: its label (bindings resolved with [viewModel]) as a
     * text button.
     */
    fun setAction(label: String?, listener: View.OnClickListener, viewModel: ViewModel) {
        // Passes a null colour, so the button keeps the TextView's default text colour.
        setActionButtonText(viewModel.resolveBindings(label), listener, null)
    }

    fun setHeaderVisible(visible: Boolean) {
        // GONE removes the header from layout entirely, not just from view.
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Tabs now sit right below the header, so it drops its own elevation (the app bar's shadow
     * falls below the tabs instead).
     */
    fun onTabsAttached() {
        ViewCompat.setElevation(this, 0f)
    }

    /**
     * Hands the title view (a custom title from customTitleClass, or the title TextView) to
     * [listener] to fill in.
     */
    fun setOnBindHeaderListener(listener: (View) -> Unit) {
        // The listener runs at once, a single time, and is not stored.
        listener(titleView)
    }

    fun setHeaderElevation(elevation: Int) {
        // Overrides whatever applyElevation or onTabsAttached set.
        ViewCompat.setElevation(this, elevation.toFloat())
    }

    init {
        // This must run first: the paddings below read the companion dimensions.
        initDimensions()

        // To send focus to views we need to be focusable ourselves.
        isFocusable = true
        isFocusableInTouchMode = true

        // Zero content insets let the container start at the toolbar's very edge.
        setContentInsetsAbsolute(0, 0)
        setBackgroundColor(Color.WHITE)

        // Every header child goes into this container, not straight into the Toolbar.
        container = RelativeLayout(context)
        addView(container)

        val theme = context.theme

        // The typed array is recycled in the finally block, even if reading an attribute or
        // building the custom view throws.
        val typedAttributes = theme.obtainStyledAttributes(attrs, R.styleable.ScreenHeader, 0, 0)
        val customTitle: View?
        val titleText: CharSequence?
        val hasBackButton: Boolean

        try {
            hasBackButton = typedAttributes.getBoolean(R.styleable.ScreenHeader_hasBackButton, false)
            // Index 0: the title attribute
            titleText = typedAttributes.getText(0)
            // showCloseButton is set here, before any action button is placed against the close
            // button.
            showCloseButton = typedAttributes.getBoolean(R.styleable.ScreenHeader_showCloseButton, true)

            val customTitleClassName = typedAttributes.getString(R.styleable.ScreenHeader_customTitleClass)
            customTitle = customTitleClassName?.let { Companion.instantiateView(context, attrs, it) }?.also { view ->
                view.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    addRule(RelativeLayout.CENTER_VERTICAL)
                    // Each margin takes the XML attribute if given, otherwise the matching
                    // header_title_margin dimension.
                    topMargin = typedAttributes.getDimensionPixelOffset(R.styleable.ScreenHeader_customTitlePaddingTop, view.resources.getDimensionPixelSize(R.dimen.header_title_margin_top))
                    bottomMargin = typedAttributes.getDimensionPixelOffset(R.styleable.ScreenHeader_customTitlePaddingBottom, view.resources.getDimensionPixelSize(R.dimen.header_title_margin_bottom))
                    marginStart = typedAttributes.getDimensionPixelOffset(R.styleable.ScreenHeader_customTitlePaddingStart, view.resources.getDimensionPixelSize(R.dimen.header_title_margin_start))
                    marginEnd = typedAttributes.getDimensionPixelOffset(R.styleable.ScreenHeader_customTitlePaddingEnd, view.resources.getDimensionPixelSize(R.dimen.header_title_margin_end))
                }
            }
        } finally {
            typedAttributes.recycle()
        }

        // Use different padding between the back button and title depending on hasBackButton-parameter
        val customTitleTopPadding = if (customTitle == null) padding else 0
        container.setPaddingRelative(padding + if(!hasBackButton) noBackButtonOffset else 0, customTitleTopPadding, padding + endInset, customTitleTopPadding)

        var backButton: View?
        var closeButton: View?
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        when {
            !isInEditMode -> {
                // A safe cast: without an activity the back button has no listener and the close
                // click does nothing.
                val activity = context as? Activity

                backButton = if(hasBackButton) {
                    createBackButton(theme, inflater, activity)
                } else {
                    null
                }

                closeButton = if(showCloseButton) {
                    // The close button's click finishes the hosting activity.
                    createButton(theme, inflater,  IconDrawable.create(R.drawable.ic_prilavik_cancel), null, null, View.OnClickListener { activity?.finish() }, R.id.header_close_button)
                 } else {
                    null
                }
            }
            else -> {
                // In edit mode no click listeners are attached to either button.
                backButton = if(hasBackButton) {
                    createBackButton(theme, inflater, null)
                } else {
                    null
                }

                closeButton = if(showCloseButton){
                    createButton(theme, inflater, VectorDrawableCompat.create(resources, R.drawable.ic_prilavik_cancel, theme), null, null, null, R.id.header_close_button)
                } else {
                    null
                }
            }
        }

        // The fallback title is inflated unattached and gets the title attribute text.
        titleView = customTitle ?: (inflater.inflate(R.layout.header_title, container , false) as TextView).also {
            it.setText(titleText)
        }

        // Dynamically wrapping the layout holding title or custom view.
        val params = titleView.layoutParams as RelativeLayout.LayoutParams
        // Only a button actually created is stored in the field; the title then starts right of
        // it, or at the parent start if there is none.
        backButton?.let {
            this.backButton = it
            params.addRule(RelativeLayout.RIGHT_OF, it.id)
        } ?: params.addRule(RelativeLayout.ALIGN_PARENT_START)

        // With a close button the title ends before it, otherwise it runs all the way to the parent end
        closeButton?.let {
            params.addRule(RelativeLayout.LEFT_OF, it.id)
        } ?: params.addRule(RelativeLayout.ALIGN_PARENT_END)
        // The title is added last, after the buttons its rules refer to.
        container.addView(titleView, params)
    }

}
