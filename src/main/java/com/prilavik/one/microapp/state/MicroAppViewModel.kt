/*
 * Holds one micro-app's load results and the stack of screen names visited. Content and status are
 * both mapped from the same repository LiveData, so reload refreshes both without any new
 * observers.
 */
package com.prilavik.one.microapp.state

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prilavik.one.microapp.load.MicroAppRepository
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.AppScreen
import java.util.Stack

@Suppress("TooGenericExceptionCaught", "TooManyFunctions")
class MicroAppViewModel(val appId: String, val appVersion: String?, val categoryAppId: Int) : ViewModel() {
    private val repository = MicroAppRepository()
    private val microAppResult: LiveData<Pair<MicroAppRepository.LoadState, AppDefinition?>> = repository.loadDefinition(appId, categoryAppId)

    val content: LiveData<AppDefinition?> = Transformations.map(microAppResult) { it.second }

    val status: LiveData<MicroAppRepository.LoadState> = Transformations.map(microAppResult) { it.first }

    private val screenStack = Stack<String>()

    val shownScreen = MutableLiveData<AppScreen>()

    fun clearScreens() {
        screenStack.clear()
    }

    fun pushScreen(screenName: String) {
        screenStack.push(screenName)
    }

    /**
     * True only with two or more entries, so a pop still leaves a current screen.
     */
    fun canGoBack() = screenStack.size > 1

    fun isStackEmpty() = screenStack.isEmpty()

    // True when the popped screen no longer appears further down the stack.
    fun popScreen(): Boolean {
        // Throws EmptyStackException when the stack is empty. For example, [home, list, home] pops
        // home and returns false, because home is still lower in the stack.
        val poppedScreenId = screenStack.pop()
        return !screenStack.contains(poppedScreenId)
    }

    fun getCurrentScreen(): String? {
        return if (isStackEmpty()) null else screenStack.peek()
    }

    fun reload() {
        // The returned LiveData is ignored because it is the object microAppResult already holds.
        repository.loadDefinition(appId, categoryAppId)
    }

    class ViewModelFactory(private val appId: String, private val appVersion: String?, private val categoryAppId: Int) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a MicroAppViewModel, so the unchecked cast holds
         * only when that class is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return MicroAppViewModel(appId, appVersion, categoryAppId) as T
        }
    }
}
