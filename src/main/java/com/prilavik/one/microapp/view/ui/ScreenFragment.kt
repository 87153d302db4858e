package com.prilavik.one.microapp.view.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.prilavik.one.R
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.common.bus.MessageBus
import com.prilavik.one.common.messages.ErrorMessage
import com.prilavik.one.push.Preferences
import com.prilavik.one.resources.Dimens
import com.prilavik.one.image.picker.PictureSelector
import com.prilavik.one.microapp.state.MicroAppViewModel
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.AppScreen
import com.prilavik.one.control.Action
import com.prilavik.one.control.MapElement
import com.prilavik.one.control.ViewElement
import com.prilavik.one.control.WebContent
import com.prilavik.one.control.SearchSection
import com.prilavik.one.tabs.TabPagerAdapter
import com.prilavik.one.util.Logger
import com.prilavik.one.util.UiUtils
import com.prilavik.one.views.BackNavigable
import com.prilavik.one.views.BannerView
import com.prilavik.one.views.ElementView
import com.prilavik.one.views.RefreshableField
import com.prilavik.one.views.ScreenHeader
import com.prilavik.one.views.StatefulComponent
import com.prilavik.one.views.AppFieldContainer
import com.prilavik.one.views.WebViewField

import java.util.Collections
import java.util.WeakHashMap

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

class ScreenFragment : Fragment(), AppFieldContainer, PictureSelector {

    /** The attached screen */
    lateinit var screen: AppScreen

    override val containerHost: AppScreen
        get() = screen
    /**
     * This becomes true only after loadActions finishes without an exception.
     */
    var contentLoaded = false
    var headerHidden = false
    private lateinit var viewModel: MicroAppViewModel
    private lateinit var actionsContext: ActionExecutor

    /**
     * The full screen video container of this screen, attached through the activity.
     */
    var attachedContainer: WebViewField.FullScreenContainer? = null
    private var tabsHelper: TabPagerAdapter? = null
    private lateinit var rootLayout: CoordinatorLayout
    private var contentContainer: ViewGroup? = null

    /**
     * The container for all views of the screen outside of full screen video
     */
    lateinit var noFullScreenContainer: View
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Fields are held weakly through a WeakHashMap-backed set, so registering a field keeps no
     * strong reference to it, and registering the same field twice stores it once.
     */
    private val fields = Collections.newSetFromMap(WeakHashMap<ElementView<*>, Boolean>())
    private val pendingCallbacks = ArrayList<() -> Unit>()
    override val views = mutableListOf<View>()
    /**
     * Choosers are weak keys. Every callback still registered receives each selected picture, not
     * only the chooser that asked for it.
     */
    private val pictureCallbacks = WeakHashMap<BannerView, (Bitmap) -> Unit>()

    /** Pending callbacks of the screen */
    override val callbacks: MutableList<() -> Unit>
        get() = pendingCallbacks

    val fullScreenContainer: WebViewField.FullScreenContainer?
        get() = attachedContainer

    /**
     * The view hidden while a video plays full screen; null before the content is built.
     */
    val videoView: View?
        get() = if (::noFullScreenContainer.isInitialized) noFullScreenContainer else null

    fun attachContainer(container: WebViewField.FullScreenContainer) {
        attachedContainer = container
    }

    /**
     * Inflates layout for the screen fragment
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_screen, container, false)
        rootLayout = view.findViewById(R.id.main_content)
        context?.let {
            val videoContainer = WebViewField.createFullScreenContainer(it)
            rootLayout.addView(videoContainer)
        } ?: Logger.error("Tried to add full screen video container to detached fragment.")
        return view
    }

    private fun inflateContent(context: Context, inflater: LayoutInflater, app: AppDefinition) {
        noFullScreenContainer = rootLayout.findViewById<View>(R.id.micro_app_content)

        val content = noFullScreenContainer.findViewById<ViewGroup>(R.id.content)
        val contentInflated =
                inflater.inflate(R.layout.fragment_screen_content,
                        content, false) as NestedScrollView
        val container = contentInflated.findViewById<ViewGroup>(R.id.screen_content)
        // The negative padding offsets the itemSpacing bottom margin every child gets from
        // createLayoutParams. The last child then ends flush with the container.
        container.setPadding(0, -Dimens.VERTICAL_MARGIN, 0, -Dimens.VERTICAL_MARGIN)
        contentContainer = container
        // The content is wrapped for pull-to-refresh only when the screen has a refresh action.
        // Otherwise the scroll view is used directly.
        val tempWrapper: View = applyRefreshColorsFor(screen.refreshAction, contentInflated) ?: contentInflated
        val top =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    UiUtils.wrapWithDropShadow(tempWrapper, inflater, rootLayout)
                } else {
                    tempWrapper
                }

        val footerControl = screen.getFooter()
        if (footerControl != null) {
            val footerView = footerControl.createFooterView(context, app, null, this, actionsContext)
            val footer = noFullScreenContainer.findViewById<ViewGroup>(R.id.screen_sticky_footer)
            footer.addView(footerView)
            addView(footerView)
        }

        content.addView(top)
    }

    private fun setupToolbar(application: AppCompatActivity, app: AppDefinition) {
        val toolbar = findCachedViewById(R.id.toolbar) as ScreenHeader
        addView(toolbar)
        application.setSupportActionBar(findCachedViewById(R.id.toolbar) as ScreenHeader)
        application.supportActionBar?.let {
            it.setDisplayShowTitleEnabled(false)
            it.setDisplayShowCustomEnabled(true)
            it.setDisplayHomeAsUpEnabled(false)
            it.setDisplayShowHomeEnabled(false)
            bindScreen(app)
        }
    }

    /**
     * Adds actions to either the content layout or tab layout
     * @param v View to add
     */
    private fun addActions(v: View, tabIdx: Int) {
        val parent = tabsHelper?.getPageView(tabIdx) ?: contentContainer
        // Only visible children count, so the first visible view gets the larger top margin even
        // after hidden ones. If neither a tab container nor contentContainer exists, the view is
        // not added but is still attached.
        parent?.addView(v, createLayoutParams(v, !parent.hasVisibleChild()))
        addView(v)
    }

    /**
     * Whether the ViewGroup has a child that is visible
     * @return Whether any viewgroups has a child that is visible
     */
    private fun ViewGroup.hasVisibleChild(): Boolean {
        val count = childCount
        if (count == 0) return false
        for (i in 0 until count) {
            val view = getChildAt(i)
            if (view.visibility == View.VISIBLE) {
                return true
            }
        }
        return false
    }

    /**
     * Creates appropriate layout for a view
     * @param v View to create layout params for
     * @param first Whether the view should be the first in list of views
     */
    private fun createLayoutParams(v: View, first: Boolean): ViewGroup.LayoutParams {
        val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        var leftMargin = Dimens.SIDE_MARGIN
        var rightMargin = Dimens.SIDE_MARGIN
        // A plain first view gets sideMargin on top and later ones get itemSpacing. For example,
        // with sideMargin 16 and itemSpacing 8, that is 16 then 8.
        var topMargin = if (first) Dimens.SIDE_MARGIN else Dimens.VERTICAL_MARGIN

        // Fields with flag 1 span the full width and never take the larger sideMargin on top.
        if (v is ElementView<*> && v.fullWidthLayoutFlag) {
            leftMargin = 0
            rightMargin = 0
            if (first) topMargin = Dimens.VERTICAL_MARGIN
        }

        lp.setMargins(leftMargin, topMargin, rightMargin, Dimens.VERTICAL_MARGIN)
        return lp
    }

    private fun setupTabs(inflater: LayoutInflater, app: AppDefinition, tabs: List<SearchSection>) {
        val activity = activity ?: return
        val viewPager =
                inflater.inflate(R.layout.default_tabs_viewpager,
                        rootLayout, false) as ViewPager
        // In tab mode the pager is the container outside full screen video.
        noFullScreenContainer = viewPager
        val refreshLayout = applyRefreshColorsFor(screen.refreshAction, viewPager)
        rootLayout.addView(refreshLayout ?: viewPager)
        val appBarLayout = rootLayout.findViewById<AppBarLayout>(R.id.appbar)
        val tabLayout = inflater.inflate(
                R.layout.fragment_screen_tabs, appBarLayout, false) as TabLayout
        // Null colors are ignored, and the observer follows the lifecycle of the fragment's view.
        Preferences.primaryColor.observe(viewLifecycleOwner, Observer<Int> { color ->
            if (color != null) tabLayout.setSelectedTabIndicatorColor(color)
        })
        appBarLayout.addView(tabLayout)
        tabsHelper = TabPagerAdapter(this, tabs, app, tabLayout, viewPager, actionsContext)
        addView(viewPager)

        val appHeader = findCachedViewById(R.id.toolbar) as ScreenHeader
        appHeader.onTabsAttached()
    }

    override fun onResume() {
        super.onResume()

        for (field in fields) {
            if (field is RefreshableField) field.onResume()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        viewModel.content.value?.let {
            // The screen is rebound only when shown again and once the app has loaded.
            if (!hidden) bindScreen(it)
        }
    }

    private fun bindScreen(app: AppDefinition) {
        updateTitle(app)

        val toolbar = findCachedViewById(R.id.toolbar) as ScreenHeader
        toolbar.setHeaderVisible(!headerHidden)
        screen.headerAction?.let { headerAction ->
            toolbar.setAction(headerAction.text,
                    View.OnClickListener {
                        // The header action runs in a coroutine started with launch's default
                        // context, not UI.
                        launch {
                            actionsContext.executeAction(headerAction)
                        }
                    },
                    app.viewModel)
        }
    }


    /** Called to save the state of the fragment */
    override fun onSaveInstanceState(outState: Bundle) {
        // Fields write their state before super runs.
        for (field in fields) {
            if (field is StatefulComponent) field.saveState(outState)
        }

        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        for (field in fields) {
            // Fields are paused before super runs.
            if (field is RefreshableField) field.onPause()
        }

        super.onPause()
    }

    override fun onStart() {
        super.onStart()

        for (field in fields) {
            if (field is StatefulComponent) {
                field.onStart()
            }
        }
    }

    override fun onStop() {
        super.onStop()

        for (field in fields) {
            if (field is StatefulComponent) {
                field.onStop()
            }
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()

        for (field in fields) {
            if (field is StatefulComponent) {
                field.onLowMemory()
            }
        }
    }

    override fun onDestroy() {
        // Fields are destroyed before super runs.
        for (field in fields) {
            if (field is StatefulComponent) {
                field.onDestroy()
            }
        }
        super.onDestroy()
    }

    /**
     * Loads the screen named in the fragment arguments and builds its content
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A null activity ends loading silently. A non-AppCompat activity makes the cast throw.
        val application = activity as AppCompatActivity? ?: return

        val args = arguments
        val appId = args?.getString(ARG_APP_ID)
        val appVersion = args?.getString(ARG_APP_VERSION)
        // getInt returns 0 for a missing key, so this is null only when the fragment has no
        // arguments at all.
        val categoryAppId = args?.getInt(ARG_CATEGORY_APP_ID)
        if (appId == null || categoryAppId == null) {
            Logger.error("Could not load screen without proper arguments. appId = $appId, appVersion = $appVersion, categoryAppId = $categoryAppId")
            return
        }
        val screenName = arguments?.getString(ARG_SCREEN_NAME)
        if (screenName == null) {
            Logger.error("There was no screen name specified in ScreenFragment arguments.")
            return
        }
        // The model is scoped to the activity. If a MicroAppViewModel already exists there, it is
        // returned and this factory and its ids are not used.
        viewModel = ViewModelProviders.of(application,
                MicroAppViewModel.ViewModelFactory(appId, appVersion, categoryAppId))
                .get(MicroAppViewModel::class.java)
        viewModel.content.observe(this, Observer<AppDefinition?> { app: AppDefinition? ->
            if (app == null) return@Observer

            // If the named screen is not in the app, nothing is built and contentLoaded stays
            // false.
            app.getScreen(screenName)?.let { screen ->
                this.screen = screen
                // The hosting activity must implement ActionExecutor, or this cast throws.
                actionsContext = application as ActionExecutor

                val inflater = LayoutInflater.from(application)
                val tabs = this.screen.tabs
                // An empty tab list is treated like no tabs, so the single scrolling content is
                // built instead.
                if (tabs != null && !tabs.isEmpty()) {
                    setupTabs(inflater, app, tabs)
                } else {
                    inflateContent(application, inflater, app)
                }
                setupToolbar(application, app)

                loadActions(application, app)
            }
        })
    }

    private fun loadActions(application: AppCompatActivity, app: AppDefinition) {
        try {
            // The header is skipped while the fragment has no context.
            screen.header?.let {
                context?.let { context ->
                    val ui = it.createView(context, app, null, this, actionsContext)
                    val appHeader = rootLayout.findViewById<View>(R.id.appbar)
                    (appHeader as ViewGroup).addView(ui, 1)

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        UiUtils.wrapWithDropShadow(ui, LayoutInflater.from(application))
                        tabsHelper?.getTabLayout()?.let { tabs ->
                            tabs.foreground = null
                        }
                    }
                }
            }

            screen.tabs?.takeIf { !it.isEmpty() }?.let { tabActions ->
                val size = tabActions.size
                // Each tab's items go into the container at the same index, and tabs with null
                // items stay empty. Without tabs (or with an empty tab list), the screen's items go
                // to index 0, which falls through to contentContainer.
                for (i in 0 until size) {
                    val tabLoaded = tabActions[i].children
                    tabLoaded?.let { t -> loadActionItems(t, i, app) }
                }
            } ?: loadActionItems(screen.items, 0, app)

            // This is set only when every header and item view was created without an exception.
            // Any failure is logged and an error message is posted instead.
            contentLoaded = true
        } catch (e: Exception) {
            Logger.error(e.message, e)
            MessageBus.post(ErrorMessage(getString(R.string.error_screen_load_failed), true))
        }
    }

    fun availableHeight(): Int {
        // Returns -1 while detached.
        val context = context ?: return -1
        val displayMetrics = resources.displayMetrics
        var availableHeight = displayMetrics.heightPixels
        val appBarHeight = (findCachedViewById(R.id.appbar) as AppBarLayout).measuredHeight
        val statusBarHeight = UiUtils.getStatusBarHeight(context)
        // The measured heights are 0 before layout. For example, with a 1920 display, a 168 app
        // bar, a 72 status bar, itemSpacing 16 and the -16 paddings set in inflateContent: 1920 -
        // 168 - 72 + 32 = 1712, before the footer is subtracted.
        availableHeight -= appBarHeight
        availableHeight -= statusBarHeight

        val scrollView = findCachedViewById(R.id.screen_content) as LinearLayout
        var margins = scrollView.paddingBottom + scrollView.paddingTop
        val parent = scrollView.parent as View?
        if (parent != null) {
            margins += parent.paddingBottom + parent.paddingTop
        }
        availableHeight -= margins
        val footer = findCachedViewById(R.id.screen_sticky_footer) as FrameLayout
        availableHeight -= footer.measuredHeight
        return availableHeight
    }

    /**
     * Loads actions into the fragment
     * @param actionItems Actions to inflate
     */
    private fun loadActionItems(actionItems: List<ViewElement<*>>, tabIdx: Int, app: AppDefinition) {
        val context = context ?: return

        var hasFullScreenControl = false
        actionItems.forEach {
            addActions(it.createView(context, app, null, this, actionsContext), tabIdx)
            // One full screen capable control is enough, so later ones do not change the result.
            if (!hasFullScreenControl && (it is WebContent && it.fullScreen || it is MapElement && it.fullScreen)) hasFullScreenControl = true
        }

        // Set up full screen handling once a full screen capable control was added
        if (hasFullScreenControl) {
            // Setup is queued through addCallback rather than run while the views are still being
            // added.
            addCallback {
                setupFullScreen(findCachedViewById(R.id.content) as FrameLayout,
                        findCachedViewById(R.id.content) as FrameLayout)
            }
        }
    }

    /**
     * Makes [content] the view hidden while a video of a full screen capable control plays full
     * screen, and stretches the scroll view inside [container] to its height, so the control can
     * take the whole screen.
     */
    private fun setupFullScreen(content: FrameLayout, container: FrameLayout) {
        noFullScreenContainer = content
        fillViewport(container)
    }

    // The scroll view may sit inside the pull-to-refresh or drop shadow wrapper.
    private fun fillViewport(group: ViewGroup) {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is NestedScrollView) child.isFillViewport = true
            else if (child is ViewGroup) fillViewport(child)
        }
    }

    /**
     * Wraps a view in a swipe refresh view using the theme colors
     * @param action Action to refresh with
     * @param view View to refresh
     * @return View with refresh capabilities
     */
    private fun applyRefreshColorsFor(action: Action<*>?, view: View): SwipeRefreshLayout? {
        // The color observers end with the fragment's view. Without an action no wrapper is made.
        val context = activity ?: return null
        action ?: return null
        val wrapper = SwipeRefreshLayout(context)

        Preferences.primaryColor.observe(viewLifecycleOwner, Observer<Int> {
            // Each observer reads the other color's current value, so colors apply only once both
            // are known.
            setRefreshColors(wrapper, it, Preferences.accentColor.value)
        })
        Preferences.accentColor.observe(viewLifecycleOwner, Observer<Int> {
            setRefreshColors(wrapper, Preferences.primaryColor.value, it)
        })
        // The wrapper takes the view's layout params so it fills the same slot in the parent.
        wrapper.layoutParams = view.layoutParams
        wrapper.addView(view)
        wrapper.setOnRefreshListener(ScreenFragment.RefreshListener(action, wrapper, this))
        return wrapper
    }

    private fun setRefreshColors(layout: SwipeRefreshLayout, activeColor: Int?, bg: Int?) {
        if (activeColor != null && bg != null) layout.setColorSchemeColors(activeColor, bg)
    }

    /**
     * Backs all fields if necessary
     * @return Whether any of the fields backed
     */
    fun dispatchBack(): Boolean {
        // The full screen back handler gets the first chance. After that, only the first field
        // that can handle back does so.
        var backed = attachedContainer?.handleBackPress() ?: false
        if (!backed) {
            for (field in fields) {
                if (field is BackNavigable && field.canGoBack()) {
                    field.goBack()
                    backed = true
                    break
                }
            }
        }
        return backed
    }


    private fun updateTitle(app: AppDefinition) {
        val translator = app.viewModel
        val title = translator.resolveBindings(screen.title)

        (findCachedViewById(R.id.toolbar) as ScreenHeader).setHeaderTitle(title)
    }

    override fun registerComponent(field: ElementView<*>) {
        fields.add(field)

        // Allow fields to perform resume
        if (field is RefreshableField && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            launch(UI) { field.onResume() }
        }
    }

    override fun registerPictureCallback(pictureChooserView: BannerView, callback: (Bitmap) -> Unit) {
        pictureCallbacks[pictureChooserView] = callback
    }

    override fun deliverBitmap(image: Bitmap) = pictureCallbacks.values.forEach { it(image) }

    /** A picture picked for this screen goes to every registered picture callback. */
    override fun onImageReady(bitmap: Bitmap?) {
        bitmap?.let { deliverBitmap(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super sees the result only when handleActivityResult reports it unhandled.
        if (!handleActivityResult(activity, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /** Clears the view cache of the fragment */
    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun findViewCached(id: Int): View? = findCachedViewById(id)

    fun findCachedViewById(id: Int): View? {
        var map = viewCache
        if (map == null) {
            map = HashMap()
            viewCache = map
        }

        // A null entry counts as a miss, so an id not found earlier is searched again on the next
        // call.
        var cached = map[id]
        if (cached == null) {
            // Without a view, nothing is cached and null is returned.
            val root = view ?: return null
            cached = root.findViewById<View>(id)
            map[id] = cached
        }
        return cached
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views are dropped after super so later lookups do not return stale views.
        clearViewCache()
    }

    class RefreshListener(private val refreshAction: Action<*>,
                          private val swipeLayout: SwipeRefreshLayout,
                          private val fragment: ScreenFragment) : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            // The action runs off the UI context, and the spinner is stopped back on UI once it
            // returns.
            launch {
                fragment.actionsContext.executeAction(refreshAction)
                withContext(UI) {
                    swipeLayout.isRefreshing = false
                }
            }
        }
    }

    companion object {
        private const val ARG_APP_ID = "com.prilavik.one.ARG_APP_ID"
        private const val ARG_APP_VERSION = "com.prilavik.one.ARG_APP_VERSION"
        private const val ARG_CATEGORY_APP_ID = "com.prilavik.one.ARG_CATEGORY_APP_ID"
        private const val ARG_SCREEN_NAME = "com.prilavik.one.ARG_SCREEN_NAME"

        /**
         * Creates an instance of screen fragment
         * @param appId Id of the app
         * @param appVersion Version of the app
         * @param categoryAppId Id of the app in the category
         * @param screenName Name of the [AppScreen] to find
         */
        fun create(appId: String, appVersion: String?, categoryAppId: Int,
                   screenName: String): ScreenFragment {
            // Values travel in the arguments bundle so onActivityCreated can read them back.
            val fragment = ScreenFragment()
            val args = Bundle()
            args.putString(ARG_APP_ID, appId)
            args.putString(ARG_APP_VERSION, appVersion)
            args.putInt(ARG_CATEGORY_APP_ID, categoryAppId)
            args.putString(ARG_SCREEN_NAME, screenName)
            fragment.arguments = args
            return fragment
        }
    }
}
