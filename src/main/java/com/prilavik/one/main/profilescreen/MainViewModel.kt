/*
 * Builds the state behind a main screen with tabs: card counts, loading flags, toolbar icon
 * colors, chat count, notification state and which toolbar buttons show. Each public value is a
 * LiveData, and most are MediatorLiveData that read their inputs from two card sources,
 * Preferences, ChatManager, NotificationCenterState and a few mutable fields the screen sets
 * (offlineToggle, offlineToggleLive, tabTypes, selectedPosition). Each time an input emits, a
 * helper recomputes the result from the current values of every input and writes it only when it
 * differs. The icon color can also be driven frame by frame by a ValueAnimator while
 * offlineToggleLive changes.
 */
package com.prilavik.one.main.profilescreen

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Color
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.prilavik.one.chat.service.ChatManager
import com.prilavik.one.main.cards.CardManager
import com.prilavik.one.main.view.ui.MainActivity
import com.prilavik.one.main.view.ui.SimpleAnimatorListener
import com.prilavik.one.notificationcenter.NotificationCenterState
import com.prilavik.one.push.Preferences
import com.prilavik.one.viewmodel.Card
import kotlinx.coroutines.experimental.launch

class MainViewModel : ViewModel() {

    /**
     * Each card source feeds two values: its cards list is exposed as is, and its load state
     * becomes a loading flag in init.
     */
    private val hubRepository = CardManager.getSource(CardManager.CardSourceType.ToDoType)
    val hubCards: LiveData<List<Card>> = hubRepository.cards
    private val taskRepository = CardManager.getSource(CardManager.CardSourceType.TasksType)
    val taskCards: LiveData<List<Card>> = taskRepository.cards
    /**
     * Counts only task cards, checked against the tab statuses; hubCards never affects this count.
     */
    val cardCount: MediatorLiveData<Int> = MediatorLiveData<Int>()
    val hubLoading: LiveData<Boolean>
    val taskLoading: LiveData<Boolean>
    /**
     * Runs in a coroutine so the caller does not wait; the refreshed preference is set only after
     * refresh returns, so a refresh that throws leaves it unset.
     */
    fun startHubRefresh() {
        launch {
            hubRepository.refresh()
            Preferences.setRefreshed(true)
        }
    }

    fun startTaskRefresh() {
        launch {
            taskRepository.refresh()
            Preferences.setRefreshed(true)
        }
    }

    /**
     * Offline value that the last finished animation ended on; while it is still null, the first
     * non-null value of offlineToggleLive starts an animation.
     */
    var cachedFlag: Boolean? = null
    /**
     * Feeds only the toolbar icon colors, while offlineToggleLive drives the icon color, tab
     * visibility, the refresh button and offlineLive.
     */
    val offlineToggle = MutableLiveData<Boolean>()
    val toolbarIconColors: LiveData<ToolbarIconColors>
    val chatCount: LiveData<Int>
    val hasNewNotifications: LiveData<Boolean>
    val showBackButton: LiveData<Boolean> = Preferences.showBackButtonLive()
    val offlineToggleLive = MutableLiveData<Boolean>()
    val toolbarFlag: LiveData<Boolean> = Preferences.toolbarFlagLive()
    /**
     * Holds each animation frame's color while an animation runs, and null otherwise.
     */
    private val animatedIconColor = AnimatedIconColorData()
    val iconColor: LiveData<Int>
    val tabsVisible: LiveData<Boolean>
    val tabTypes = MutableLiveData<List<Int>>()
    /**
     * Starts at 0, but the selection flags stay false until tabTypes is also set.
     */
    val selectedPosition = MutableLiveData<Int>().apply { value = 0 }
    /**
     * Tab ids for which the refresh, back and new chat buttons may show, matched against the
     * selected entry of tabTypes.
     */
    private val refreshTabs = arrayOf(MainActivity.TAB_HUB, MainActivity.TAB_TASKS, MainActivity.TAB_SEARCH)
    private val backButtonTabs = arrayOf(MainActivity.TAB_HUB, MainActivity.TAB_TASKS)
    private val newChatTabs = arrayOf(MainActivity.TAB_CHAT)
    val refreshVisible: LiveData<Boolean>
    val backButtonVisible: LiveData<Boolean>
    val newChatVisible: LiveData<Boolean>
    val offlineLive: LiveData<Boolean>

    /**
     * Setting a LiveData to its own value still notifies its observers, so this makes each of
     * these sources emit again and the mediators built on offlineToggleLive recompute.
     */
    fun refreshSources() {
        (toolbarIconColors as MutableLiveData<ToolbarIconColors>).value = toolbarIconColors.value
        offlineToggleLive.value = offlineToggleLive.value
        (showBackButton as MutableLiveData<Boolean>).value = showBackButton.value
        (toolbarFlag as MutableLiveData<Boolean>).value = toolbarFlag.value
    }

    init {
        // True only in the LOADING state; null or any other state maps to false.
        hubLoading = Transformations.map(hubRepository.state) { it == CardManager.LoadState.LOADING }
        taskLoading = Transformations.map(taskRepository.state) { it == CardManager.LoadState.LOADING }
        // Both sources call the same update with the latest value of each input, so whichever
        // emits first, the count reflects both.
        cardCount.addSource(Preferences.hubStatuses()) { updateCardCountValue(cardCount, taskCards.value, Preferences.hubStatuses().value) }
        cardCount.addSource(taskCards) { updateCardCountValue(cardCount, taskCards.value, Preferences.hubStatuses().value) }

        val iconColors = MediatorLiveData<ToolbarIconColors>()
        // All three sources recompute the same pair of colors; nothing is emitted while the card
        // count color is null.
        iconColors.addSource(Preferences.cardCountLive()) { updateToolbarColors(Preferences.cardCountLive().value, Preferences.loadingLive().value, offlineToggle.value) }
        iconColors.addSource(Preferences.loadingLive()) { updateToolbarColors(Preferences.cardCountLive().value, Preferences.loadingLive().value, offlineToggle.value) }
        iconColors.addSource(offlineToggle) { updateToolbarColors(Preferences.cardCountLive().value, Preferences.loadingLive().value, offlineToggle.value) }
        toolbarIconColors = iconColors
        val chatCountSource = MediatorLiveData<Int>()
        // Reports 0 unless offlineEnabledLive is exactly true, and passes through the chat count
        // otherwise, updating on a change to either.
        chatCountSource.addSource(Preferences.offlineEnabledLive()) { chatCountSource.value = if (it == true) ChatManager.ChatManagerInstance.chatCount.value else 0 }
        chatCountSource.addSource(ChatManager.ChatManagerInstance.chatCount) { chatCountSource.value = if (Preferences.offlineEnabledLive().value == true) it else 0 }
        chatCount = chatCountSource
        val newNotificationsSource = MediatorLiveData<Boolean>()
        newNotificationsSource.addSource(NotificationCenterState.hasNewData) { newNotificationsSource.value = it }
        hasNewNotifications = newNotificationsSource
        // Starts a new animation only when the value differs from the one the last animation ended
        // on.
        animatedIconColor.addSource(offlineToggleLive) { if (cachedFlag != it) animateToolbar(animatedIconColor, it) }
        val resolvedColor = MediatorLiveData<Int>()
        // Prefers the animated frame color; once that is cleared, the static color for the current
        // offline state is used.
        resolvedColor.addSource(Preferences.accentColorLive()) { resolveIconColor(resolvedColor, Preferences.accentColorLive().value, offlineToggleLive.value, animatedIconColor.value) }
        resolvedColor.addSource(offlineToggleLive) { resolveIconColor(resolvedColor, Preferences.accentColorLive().value, offlineToggleLive.value, animatedIconColor.value) }
        resolvedColor.addSource(animatedIconColor) { resolveIconColor(resolvedColor, Preferences.accentColorLive().value, offlineToggleLive.value, animatedIconColor.value) }
        iconColor = resolvedColor
        val multipleFlag = MediatorLiveData<Boolean>()
        // Tabs show only when not offline and more than one status is enabled.
        multipleFlag.addSource(offlineToggleLive) { updateMultipleFlag(multipleFlag, Preferences.hubStatuses().value, offlineToggleLive.value) }
        multipleFlag.addSource(Preferences.hubStatuses()) { updateMultipleFlag(multipleFlag, Preferences.hubStatuses().value, offlineToggleLive.value) }
        tabsVisible = multipleFlag
        val refreshFlag = MediatorLiveData<Boolean>()
        // Only this flag also checks the offline value; toolbarFlag is read at update time but is
        // not a source.
        refreshFlag.addSource(tabTypes) { updateSelectionFlag(refreshFlag, refreshTabs, toolbarFlag.value, tabTypes.value, selectedPosition.value, offlineToggleLive.value) }
        refreshFlag.addSource(selectedPosition) { updateSelectionFlag(refreshFlag, refreshTabs, toolbarFlag.value, tabTypes.value, selectedPosition.value, offlineToggleLive.value) }
        refreshFlag.addSource(offlineToggleLive) { updateSelectionFlag(refreshFlag, refreshTabs, toolbarFlag.value, tabTypes.value, selectedPosition.value, offlineToggleLive.value) }
        refreshVisible = refreshFlag
        val backButtonFlag = MediatorLiveData<Boolean>()
        // showBackButton is read at update time but is not a source, so a change to it alone does
        // not update this flag until the tabs or position change.
        backButtonFlag.addSource(tabTypes) { updateSelectionFlag(backButtonFlag, backButtonTabs, showBackButton.value, tabTypes.value, selectedPosition.value) }
        backButtonFlag.addSource(selectedPosition) { updateSelectionFlag(backButtonFlag, backButtonTabs, showBackButton.value, tabTypes.value, selectedPosition.value) }
        backButtonVisible = backButtonFlag
        val newChatFlag = MediatorLiveData<Boolean>()
        // Read again on each update, and a change to either flag updates newChatFlag too.
        val chatFlag = { Preferences.offlineEnabledLive().value == true && ChatManager.ChatManagerInstance.chatEnabled.value == true }
        newChatFlag.addSource(tabTypes) { updateSelectionFlag(newChatFlag, newChatTabs, chatFlag(), tabTypes.value, selectedPosition.value) }
        newChatFlag.addSource(selectedPosition) { updateSelectionFlag(newChatFlag, newChatTabs, chatFlag(), tabTypes.value, selectedPosition.value) }
        newChatFlag.addSource(Preferences.offlineEnabledLive()) { updateSelectionFlag(newChatFlag, newChatTabs, chatFlag(), tabTypes.value, selectedPosition.value) }
        newChatFlag.addSource(ChatManager.ChatManagerInstance.chatEnabled) { updateSelectionFlag(newChatFlag, newChatTabs, chatFlag(), tabTypes.value, selectedPosition.value) }
        newChatVisible = newChatFlag
        val offlineSource = MediatorLiveData<Boolean>()
        // Mirrors offlineToggleLive value for value.
        offlineSource.addSource(offlineToggleLive) { offlineSource.value = it }
        offlineLive = offlineSource
    }

    private fun updateCardCountValue(target: MutableLiveData<Int>, cards: List<Card>?, statuses: List<Preferences.CardStatus>?) {
        // A disabled tasks tab forces 0 even when task cards are loaded; missing statuses fall
        // back to the card count.
        val count = if (statuses != null && isTasksTabDisabled(statuses)) 0 else cards?.size ?: 0
        // Writing only on change keeps observers from receiving the same count again.
        if (target.value != count) {
            target.value = count
        }
    }

    // True when the first status of the tasks tab is disabled.
    private fun isTasksTabDisabled(statuses: List<Preferences.CardStatus>): Boolean {
        return statuses.firstOrNull { it.type == MainActivity.TAB_TASKS }?.disabled ?: false
    }

    private fun updateMultipleFlag(target: MutableLiveData<Boolean>, statuses: List<Preferences.CardStatus>?, offline: Boolean?) {
        // Example: three statuses with one disabled give a count of 2, so the flag is true unless
        // offline is true; null statuses give false.
        val multiple = offline != true && statuses != null && statuses.count { !it.disabled } > 1
        if (target.value != multiple) {
            target.value = multiple
        }
    }

    // Animates the icon color between the accent color and white.
    private fun animateToolbar(target: AnimatedIconColorData, enabled: Boolean?) {
        val color = Preferences.accentColorLive().value
        if (enabled != null && color != null) {
            // Cancelling a running animator also runs its end listener, which clears the frame
            // color and records that animator's flag before the new one starts.
            target.animator?.cancel()
            // -1 is white as an ARGB int, so enabled true fades accent to white and false fades
            // white to accent.
            val from = if (enabled) color else -1
            val to = if (!enabled) color else -1
            val animator = ValueAnimator.ofObject(ArgbEvaluator(), from, to)
            animator.duration = 250L
            animator.addUpdateListener { animation ->
                target.value = animation.animatedValue as Int
            }
            animator.addListener(object : SimpleAnimatorListener {
                override fun onAnimationEnd(animation: Animator?) {
                    // Clearing the value lets resolveIconColor fall back to the static accent
                    // or white color.
                    target.value = null
                    cachedFlag = enabled
                }
            })
            animator.start()
            target.animator = animator
        }
    }

    private fun updateToolbarColors(color: Int?, loading: Boolean?, offline: Boolean?) {
        if (color == null) {
            return
        }
        // Example: loading true and offline false give an accent icon with a gray refresh color;
        // offline null or true leaves both the accent color.
        val colors = ToolbarIconColors(color, if (loading == true && offline == false) Color.GRAY else color)
        if (toolbarIconColors.value != colors) {
            (toolbarIconColors as MutableLiveData<ToolbarIconColors>).value = colors
        }
    }

    private fun resolveIconColor(target: MutableLiveData<Int>, color: Int?, offline: Boolean?, animatedColor: Int?) {
        if (color == null) {
            return
        }
        // Example: with no animated frame, offline true gives -1 (white), while false or null
        // gives the accent color; nothing is emitted while the accent color is null.
        val resolved = animatedColor ?: if (offline != true) color else -1
        if (target.value != resolved) {
            target.value = resolved
        }
    }

    /**
     * Each null input, or enabled other than true, yields false.
     */
    private fun updateSelectionFlag(target: MutableLiveData<Boolean>, tabs: Array<Int>, enabled: Boolean?, tabList: List<Int>?, index: Int?, offline: Boolean? = null) {
        // index must be a valid position in tabList, or the lookup throws. With tabs [0, 2] and
        // index 1, tab 2 is checked against the given set, so only newChatFlag can become true.
        val selected = enabled == true && offline != true && tabList != null && index != null && tabList[index] in tabs
        if (target.value != selected) {
            target.value = selected
        }
    }

    /**
     * Being a data class, its equality compares both colors, which is what updateToolbarColors
     * uses to skip writing an unchanged pair.
     */
    data class ToolbarIconColors(val iconColor: Int, val refreshColor: Int)
    /**
     * Keeps the running animator beside its value so the next animation can cancel it.
     */
    private class AnimatedIconColorData : MediatorLiveData<Int>() {
        var animator: Animator? = null
    }
}
