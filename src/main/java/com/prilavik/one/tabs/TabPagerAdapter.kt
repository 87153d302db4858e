/*
 * Builds one page view per tab up front and shows only the tabs whose condition holds, mapping
 * adapter positions to tab indices through selectedPositions. Pages with a footer (the tab's own,
 * else the screen's) are wrapped in a RelativeLayout that pins the footer to the bottom. The
 * constructor installs the adapter on the ViewPager and links it to the TabLayout both ways, while
 * instantiateItem adds each tab as its page is created. refreshTabs re-evaluates the conditions,
 * rebinds footers, and when the visible set changes clears the tabs and lets the pager rebuild
 * every page.
 */
package com.prilavik.one.tabs

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.prilavik.one.R
import com.prilavik.one.action.ActionExecutor
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.resources.Dimens
import com.prilavik.one.microapp.view.ui.ScreenFragment
import com.prilavik.one.util.UiUtils
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.control.SearchSection
import com.prilavik.one.views.ElementView
import java.util.LinkedList

/**
 * Represents the custom view pager adapter for the tabs of a screen.
 */
class TabPagerAdapter(fragment: ScreenFragment,
                      private val tabs: List<SearchSection>,
                      private val cloudApplication: AppDefinition,
                      private val tabLayout: TabLayout,
                      viewPager: ViewPager,
                      actionsContext: ActionExecutor) : PagerAdapter () {

    /**
     * Shown tab indices kept in ascending order; adapter position p shows tab
     * selectedPositions[p]. For example, with tabs 0..3 and tab 1 hidden the list is [0, 2, 3], so
     * position 1 shows tab 2.
     */
    private val selectedPositions = LinkedList<Int>()

    /**
     * Indexed by tab index, hidden tabs included; built once in init and reused, so a hidden tab
     * keeps its view for when it is shown again.
     */
    private val pageViews = ArrayList<ViewGroup>()

    private val viewModel = cloudApplication.viewModel

    private val inflater: LayoutInflater

    /**
     * Footer views by tab index; tabs without a footer have no entry.
     */
    private var stickyFooters: MutableMap<Int, ElementView<*>>? = null

    /**
     * Kept as a field so refreshTabs can detach and reattach the same instance around rebuilding
     * the tabs.
     */
    private val pageChangeListener: TabLayout.ViewPagerOnTabSelectedListener

    init {
        val activity = fragment.context ?: throw IllegalStateException(
            "Fragment is not attached to activity.")

        inflater = LayoutInflater.from(activity)

        for (position in tabs.indices) {
            val tab = tabs[position]
            val tabPageContent = inflater.inflate(R.layout.fragment_screen_content,
                viewPager, false) as ViewGroup
            val tabPage = tabPageContent.getChildAt(0) as ViewGroup
            tabPage.setPadding(0, -Dimens.VERTICAL_MARGIN, 0, -Dimens.VERTICAL_MARGIN)
            val searchField = tab.searchField
            if (searchField != null) {
                tabPage.addView(searchField.createView(activity, cloudApplication, null,
                    fragment, actionsContext))
            }
            // A tab's own footer takes precedence over the screen footer.
            var footerControl = tab.footer
            if (footerControl == null) {
                footerControl = fragment.screen.getFooter()
            }
            if (footerControl != null) {
                val footer = footerControl.createFooterView(activity, cloudApplication, null,
                    fragment, actionsContext)
                // The id lets the page content be placed above the footer with the ABOVE rule
                // below.
                footer.id = R.id.tab_sticky_footer

                val stickyFooterContainer = RelativeLayout(activity)
                stickyFooterContainer.addView(footer)

                if (stickyFooters == null) {
                    stickyFooters = HashMap()
                }
                stickyFooters!![position] = footer

                // Once added, the footer carries RelativeLayout params, because the container
                // converts params it does not accept, so this cast holds.
                val footerLayoutParams = footer.layoutParams as RelativeLayout.LayoutParams
                footerLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
                footerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                footer.layoutParams = footerLayoutParams

                // Added after the footer, so the content is child 1 of the container; getPageView
                // depends on this order.
                stickyFooterContainer.addView(tabPageContent)
                val pageContentLayoutParams = tabPageContent.layoutParams as RelativeLayout.LayoutParams
                pageContentLayoutParams.addRule(RelativeLayout.ABOVE, R.id.tab_sticky_footer)
                tabPageContent.layoutParams = pageContentLayoutParams

                stickyFooterContainer.layoutParams =
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                pageViews.add(stickyFooterContainer)
            } else {
                pageViews.add(tabPageContent)
            }

            // Visibility is decided once here for the initial set; tabs are visited in ascending
            // order, so the list starts sorted.
            if (UiUtils.evaluateCondition(tab, cloudApplication, viewModel)) {
                selectedPositions.add(position)
            }
        }

        viewPager.adapter = this
        // Keeps every page attached instead of destroying off-screen ones; ViewPager raises values
        // below 1 to 1, which covers a single tab.
        viewPager.offscreenPageLimit = tabs.size - 1

        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            private val inputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            override fun onPageSelected(position: Int) {
                // hide the keyboard when another page is shown
                val focusedView = viewPager.findFocus()
                if (focusedView != null) {
                    focusedView.clearFocus()
                    inputMethodManager.hideSoftInputFromWindow(focusedView.windowToken, 0)
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // nothing to do
            }

            override fun onPageScrollStateChanged(state: Int) {
                // nothing to do
            }
        })
        // Mode is chosen from the initial visible count only; refreshTabs does not revisit it.
        tabLayout.tabMode = if (selectedPositions.size > 4)
            TabLayout.MODE_SCROLLABLE
        else
            TabLayout.MODE_FIXED
        pageChangeListener = TabLayout.ViewPagerOnTabSelectedListener(viewPager)
        tabLayout.addOnTabSelectedListener(pageChangeListener)
    }

    fun getTabLayout() = this.tabLayout

    /**
     * pos is a tab index into pageViews, not an adapter position. For wrapped pages, child 1 is
     * the page content and its first child is the inner page; otherwise the inner page is the
     * first child directly.
     */
    fun getPageView(pos: Int): ViewGroup {
        val pageContent = pageViews[pos]
        return if (pageContent is RelativeLayout) {
            val pageContentFrameLayout = pageContent.getChildAt(1) as ViewGroup
            pageContentFrameLayout.getChildAt(0) as ViewGroup
        } else
            pageViews[pos].getChildAt(0) as ViewGroup
    }

    override fun getCount(): Int = this.selectedPositions.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Adapter position is translated into the tab index that owns the page view.
        val pos = selectedPositions[position]
        val result = pageViews[pos]
        container.addView(result)
        // The pager may create the current page first, so each tab goes in after those of
        // earlier pages; its tag keeps its adapter position.
        val index = (0 until tabLayout.tabCount).count { (tabLayout.getTabAt(it)!!.tag as Int) < position }
        // Example: if the pager creates position 2 first, then 1, then 3, position 1 counts no
        // smaller tags and goes in at 0, and position 3 counts two and goes in at 2, giving tabs
        // in order 1, 2, 3.
        tabLayout.addTab(tabLayout.newTab().setTag(position)
            .setCustomView(createTabView(pos)), index)
        return result
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Only detaches the view; it stays in pageViews for later reuse.
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, other: Any): Boolean {
        return view === other
    }

    /**
     * Every page is reported as changed, so notifyDataSetChanged makes the pager destroy and
     * re-instantiate all pages, which re-adds their tabs to the cleared TabLayout.
     */
    override fun getItemPosition(`object`: Any): Int = PagerAdapter.POSITION_NONE

    /**
     * Refresh all tabs, their visibility and change footer view model if any.
     */
    fun refreshTabs() {
        val size = tabs.size
        var refreshRequired = false
        var newPos: Int
        for (pos in 0 until size) {
            if (UiUtils.evaluateCondition(tabs[pos], cloudApplication, viewModel)) {
                if (!selectedPositions.contains(pos)) {
                    newPos = 0
                    // Scanning from the end finds the last shown tab index below pos and inserts
                    // after it, keeping the list ascending. Example: [0, 3] with pos 2: j=2 sees
                    // 3, not below 2; j=1 sees 0, so newPos is 1 and the list becomes [0, 2, 3].
                    for (j in selectedPositions.size downTo 1) {
                        val shownIndex = selectedPositions[j - 1]
                        if (shownIndex < pos) {
                            newPos = j
                            break
                        }
                    }
                    selectedPositions.add(newPos, pos)
                    refreshRequired = true
                }
                // Tabs without a footer, or screens without any, have nothing to rebind.
                stickyFooters?.get(pos)?.setViewModel(viewModel)
            } else if (selectedPositions.contains(pos)) {
                // Kotlin resolves this to removing the value pos, not the element at index pos.
                selectedPositions.remove(pos)
                refreshRequired = true
            }
        }
        if (refreshRequired) {
            // Detached while the tabs are cleared and recreated, so tab selection changes during
            // the rebuild are not forwarded to the pager.
            tabLayout.removeOnTabSelectedListener(pageChangeListener)
            tabLayout.removeAllTabs()
            notifyDataSetChanged()
            tabLayout.addOnTabSelectedListener(pageChangeListener)
        }
    }

    /**
     * Creates a tab for the specified tab definition value.
     * @return a [View] this method has created.
     */
    private fun createTabView(pos: Int): View {
        val tab = tabs[pos]
        val icon = tab.image
        val tabView = inflater.inflate(R.layout.tab_title, tabLayout, false) as ViewGroup
        val titleTextView = tabView.findViewById<TextView>(R.id.title_text)
        // A valid image replaces the text entirely: the title is left empty and only the icon is
        // shown, once loaded.
        if (icon == null || !icon.isValid)
            titleTextView.text = tab.text
        else
            ImageUtils.loadImageControl(icon, cloudApplication.viewModel, object : ImageUtils.DrawableCallback {
                override fun onDrawableReady(drawable: Drawable?) {
                    // The callback may come after the tab is already shown; a null drawable or a
                    // failed resize leaves the tab with neither icon nor text.
                    if (drawable != null) {
                        val tabIcon = ImageUtils.resizeDrawable(drawable, ImageUtils.defaultIconSize)
                        if (tabIcon != null) {
                            titleTextView.setCompoundDrawablesWithIntrinsicBounds(tabIcon, null, null, null)
                        }
                    }
                }
            })
        return tabView
    }
}
