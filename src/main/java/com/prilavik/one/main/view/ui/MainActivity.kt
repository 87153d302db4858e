/*
 * Builds the tab bar from the hub statuses, keeps one fragment per tab type alive under a tag, and
 * shows only the selected one. tabTypes maps a tab position to its type: setTabs rebuilds the bar,
 * showTab swaps the fragments, and updateMenu brings the toolbar in line with MainViewModel. Many
 * MainViewModel values are observed only to redraw tab titles or menu items. Visibility changes go
 * into the view model and into every stream fragment that has a view.
 */
package com.prilavik.one.main.view.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.tabs.TabLayout
import com.prilavik.one.R
import com.prilavik.one.activities.BaseActivity
import com.prilavik.one.chat.view.ui.ChannelListFragment
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.common.viewmodels.SessionViewModel
import com.prilavik.one.main.cards.CardManager
import com.prilavik.one.main.profilescreen.MainViewModel
import com.prilavik.one.main.view.adapters.StreamAdapter
import com.prilavik.one.notificationcenter.NotificationCenterActivity
import com.prilavik.one.preferences.view.ui.PreferencesActivity
import com.prilavik.one.push.Preferences
import com.prilavik.one.push.PushManager
import com.prilavik.one.search.view.ui.SearchFragment

/**
 * Home screen after sign-in: one tab per enabled hub status (hub, tasks, chat, services, search),
 * the task and chat badges, and the toolbar actions of the selected tab. Going offline disables
 * pulling to refresh on every stream.
 */
class MainActivity : BaseActivity() {

    /**
     * Obtained through ViewModelProviders for this activity, so the same instance survives
     * configuration changes.
     */
    private lateinit var mainViewModel: MainViewModel
    private lateinit var tabLayout: TabLayout
    private lateinit var toolbar: Toolbar
    private lateinit var offlineBanner: View
    /**
     * Null until onCreateOptionsMenu runs; until then updateMenu does nothing.
     */
    private var menu: Menu? = null
    /**
     * Tab types in bar order, so tab position i shows type tabTypes[i]. The list stays empty until
     * setTabs runs.
     */
    private var tabTypes: List<Int> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        toolbar = findViewById(R.id.main_toolbar)
        setSupportActionBar(toolbar)
        tabLayout = findViewById(R.id.main_tabs)
        offlineBanner = findViewById(R.id.main_offline_banner)

        mainViewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        // The call creates the session view model in this activity's scope; the returned instance
        // is not kept.
        ViewModelProviders.of(this).get(SessionViewModel::class.java)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showTab(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            // Reselecting a tab asks its fragment to scroll back to the top, if that fragment is a
            // StreamAdapter.Listener.
            override fun onTabReselected(tab: TabLayout.Tab) {
                (fragmentFor(tabTypes.getOrNull(tab.position)) as? StreamAdapter.Listener)?.scrollToTop()
            }
        })

        // Disabled statuses are dropped and only types from TAB_HUB to TAB_SEARCH are kept; a null
        // or empty result falls back to DEFAULT_TABS. Example: types 0, 2 and 7, with 2 disabled,
        // give the tabs [0].
        Preferences.hubStatuses().observe(this, Observer { statuses ->
            val types = statuses?.filter { !it.disabled }?.map { it.type }?.filter { it in TAB_HUB..TAB_SEARCH }
            setTabs(if (types == null || types.isEmpty()) DEFAULT_TABS else types)
        })
        // LiveData delivers to an observer only once the activity is started, so the default tabs
        // are set here while no tabs exist yet.
        if (tabTypes.isEmpty()) {
            setTabs(DEFAULT_TABS)
        }

        // The badge counts are part of the tab titles, so each change rewrites every title.
        mainViewModel.cardCount.observe(this, Observer { updateTabTitles() })
        mainViewModel.chatCount.observe(this, Observer { updateTabTitles() })
        mainViewModel.tabsVisible.observe(this, Observer {
            tabLayout.visibility = if (it == true) View.VISIBLE else View.GONE
        })
        mainViewModel.offlineLive.observe(this, Observer {
            offlineBanner.visibility = if (it == true) View.VISIBLE else View.GONE
        })
        // Kept active so the selection flags below read their current values (one observer per
        // screen: these LiveData are process-wide).
        mainViewModel.showBackButton.observe(this, object : Observer<Boolean> { override fun onChanged(t: Boolean?) {} })
        mainViewModel.toolbarFlag.observe(this, object : Observer<Boolean> { override fun onChanged(t: Boolean?) {} })
        mainViewModel.backButtonVisible.observe(this, Observer {
            supportActionBar?.setDisplayHomeAsUpEnabled(it == true)
        })
        // Each of these feeds updateMenu, which reads all four values together.
        mainViewModel.refreshVisible.observe(this, Observer { updateMenu() })
        mainViewModel.newChatVisible.observe(this, Observer { updateMenu() })
        mainViewModel.hasNewNotifications.observe(this, Observer { updateMenu() })
        mainViewModel.toolbarIconColors.observe(this, Observer { updateMenu() })
        mainViewModel.iconColor.observe(this, Observer { color ->
            color?.let { toolbar.overflowIcon?.let { icon -> DrawableCompat.setTint(DrawableCompat.wrap(icon).mutate(), it) } }
        })

        registerLocalReceivers(LocalBroadcastManager.getInstance(this))
        // The starting offline state comes from isShown, before any visibility callback arrives.
        setOffline(!isOnline())

        // The first start after sign-in subscribes the device to push; later starts resend an
        // expired token.
        if (PushManager.isPushNotifyUnset) PushManager.setSubscription(true) else PushManager.refreshTokenIfNeeded()
    }

    /**
     * Each return to the screen asks the view model for fresh sources, and asks CardManager for a
     * refresh through refreshIfStale.
     */
    override fun onResume() {
        super.onResume()
        mainViewModel.refreshSources()
        CardManager.refreshIfStale()
    }

    fun isOnline(): Boolean = isShown

    fun isConnected(): Boolean = isShown

    /**
     * The offline state goes to the view model. Every stream fragment that has a view gets
     * pull-to-refresh turned on or off, and is asked to reload when the screen is shown again.
     * Fragments without a view are skipped.
     */
    override fun onVisibilityChanged(isShown: Boolean) {
        super.onVisibilityChanged(isShown)
        setOffline(!isShown)
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is BaseStreamFragment && fragment.view != null) {
                fragment.setRefreshEnabled(isShown)
                if (isShown) {
                    fragment.onReloadRequested()
                }
            }
        }
    }

    private fun setOffline(offline: Boolean) {
        mainViewModel.offlineToggle.value = offline
        mainViewModel.offlineToggleLive.value = offline
    }

    private fun setTabs(types: List<Int>) {
        // An unchanged list keeps the current tabs and fragments.
        if (types == tabTypes) return
        // The selected type is carried over, not its position. Example: tabs [0, 1, 3] with tasks
        // selected at position 1, rebuilt as [0, 2, 1, 3], select position 2; if the type is gone,
        // position 0 is selected.
        val selectedType = tabTypes.getOrNull(tabLayout.selectedTabPosition)
        tabTypes = types
        mainViewModel.tabTypes.value = types
        tabLayout.removeAllTabs()
        for (type in types) {
            // Tabs are added unselected, so building the bar does not call showTab for each tab.
            tabLayout.addTab(tabLayout.newTab().setText(tabTitle(type)), false)
        }
        val index = types.indexOf(selectedType).takeIf { it >= 0 } ?: 0
        tabLayout.getTabAt(index)?.select()
        // showTab is also called directly, so the fragment for index is shown and the menu
        // refreshed after the rebuild.
        showTab(index)
    }

    /**
     * Hides every fragment in the container and shows the one for the tab's type, creating and
     * tagging it on first use, so each tab keeps its fragment and that fragment's state between
     * switches. commitNow applies the change at once, so fragmentFor and updateMenu see the
     * result.
     */
    private fun showTab(position: Int) {
        val type = tabTypes.getOrNull(position) ?: return
        mainViewModel.selectedPosition.value = position
        val transaction = supportFragmentManager.beginTransaction()
        for (fragment in supportFragmentManager.fragments) {
            if (fragment.id == R.id.main_fragment_container) {
                transaction.hide(fragment)
            }
        }
        val existing = fragmentFor(type)
        if (existing != null) {
            transaction.show(existing)
        } else {
            transaction.add(R.id.main_fragment_container, createFragment(type), tagFor(type))
        }
        transaction.commitNow()
        updateMenu()
    }

    private fun fragmentFor(type: Int?): Fragment? =
            type?.let { supportFragmentManager.findFragmentByTag(tagFor(it)) }

    /**
     * One tag per type; fragmentFor finds fragments by this tag, including fragments the fragment
     * manager restores after the activity is recreated.
     */
    private fun tagFor(type: Int) = "com.prilavik.one.MainActivity.TAB_$type"

    /**
     * Any type not listed here, TAB_SERVICES included, gets a ServiceFragment.
     */
    private fun createFragment(type: Int): Fragment = when (type) {
        TAB_HUB -> HubFragment()
        TAB_TASKS -> TaskFragment()
        TAB_CHAT -> ChannelListFragment()
        TAB_SEARCH -> SearchFragment()
        else -> ServiceFragment()
    }

    private fun tabTitle(type: Int): String {
        val title = getString(when (type) {
            TAB_HUB -> R.string.tab_hub
            TAB_TASKS -> R.string.tab_tasks
            TAB_CHAT -> R.string.tab_chat
            TAB_SEARCH -> R.string.tab_search
            else -> R.string.tab_services
        })
        // Only the tasks and chat tabs carry a count. Example: a cardCount of 4 gives the tasks
        // title followed by " (4)"; a null or zero count leaves the plain title.
        val count = when (type) {
            TAB_TASKS -> mainViewModel.cardCount.value
            TAB_CHAT -> mainViewModel.chatCount.value
            else -> null
        }
        return if (count != null && count > 0) "$title ($count)" else title
    }

    private fun updateTabTitles() {
        for ((index, type) in tabTypes.withIndex()) {
            tabLayout.getTabAt(index)?.text = tabTitle(type)
        }
    }

    /**
     * Stores the menu and applies the current view model values, since the observers may have
     * fired before the menu existed.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        this.menu = menu
        updateMenu()
        return true
    }

    private fun updateMenu() {
        val menu = menu ?: return
        menu.findItem(R.id.menu_refresh)?.isVisible = mainViewModel.refreshVisible.value == true
        menu.findItem(R.id.menu_new_chat)?.isVisible = mainViewModel.newChatVisible.value == true
        menu.findItem(R.id.menu_notifications)?.setIcon(
                if (mainViewModel.hasNewNotifications.value == true) R.drawable.ic_notifications_new else R.drawable.ic_notifications)
        // Tinting runs only once toolbarIconColors has a value. Refresh takes its own color, and
        // the other two items share iconColor.
        mainViewModel.toolbarIconColors.value?.let { colors ->
            tint(menu.findItem(R.id.menu_refresh), colors.refreshColor)
            tint(menu.findItem(R.id.menu_new_chat), colors.iconColor)
            tint(menu.findItem(R.id.menu_notifications), colors.iconColor)
        }
    }

    private fun tint(item: MenuItem?, color: Int) {
        val icon = item?.icon ?: return
        // The drawable is wrapped and mutated so the tint applies to this icon alone, not to other
        // users of the same drawable resource.
        val wrapped = DrawableCompat.wrap(icon).mutate()
        DrawableCompat.setTintList(wrapped, ColorStateList.valueOf(color))
        item.icon = wrapped
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.menu_refresh -> {
                // Refresh acts on the task stream on the tasks tab and on the hub stream on every
                // other tab.
                when (tabTypes.getOrNull(tabLayout.selectedTabPosition)) {
                    TAB_TASKS -> mainViewModel.startTaskRefresh()
                    else -> mainViewModel.startHubRefresh()
                }
            }
            R.id.menu_new_chat -> startActivity(Intent(this, ConversationActivity::class.java).putExtra(ConversationActivity.EXTRA_NEW_CONVERSATION, true))
            R.id.menu_notifications -> startActivity(Intent(this, NotificationCenterActivity::class.java))
            R.id.menu_settings -> startActivity(Intent(this, PreferencesActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The micro app asks for fresh card streams with result code 3.
        if (requestCode == 99 && resultCode == 3) {
            mainViewModel.startHubRefresh()
            mainViewModel.startTaskRefresh()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val TAB_HUB = 0
        const val TAB_TASKS = 1
        const val TAB_CHAT = 2
        const val TAB_SERVICES = 3
        const val TAB_SEARCH = 4
        private val DEFAULT_TABS = listOf(TAB_HUB, TAB_TASKS, TAB_SERVICES)
    }
}
