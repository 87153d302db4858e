/*
 * Exposes one user or channel profile to a profile screen as LiveData, along with that profile's
 * card feed. Every profile field is mapped from a single fetched profile, and channel-only fields
 * fall back to false or null for users. Subscription state lives in a private MutableLiveData that
 * is reset from each fetched profile and flipped optimistically by toggleSubscription. Cards load
 * only when loadCards is called.
 */
package com.prilavik.one.main.profilescreen

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prilavik.one.main.cards.CardManager
import com.prilavik.one.main.cards.ProfileRepository
import com.prilavik.one.main.profile.ChannelProfile
import com.prilavik.one.main.profile.Profile
import com.prilavik.one.main.profile.ProfileType
import com.prilavik.one.viewmodel.Card
import com.prilavik.one.push.Preferences
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * ViewModel for profile screen.
 */
class ProfileViewModel(val profileId: Long, val type: ProfileType) : ViewModel() {
    val name: LiveData<String?>
    val description: LiveData<String?>

    /**
     * Backing store for subscribed, written both by the profile switchMap and by
     * toggleSubscription.
     */
    private val mutableSubscribed = MutableLiveData<Boolean>()
    val subscribed: LiveData<Boolean>
    val mandatory: LiveData<Boolean>

    /**
     * Starts true and is false only while a subscribe request is running.
     */
    private val mutableActionEnabled = MutableLiveData<Boolean>().apply { value = true }
    val actionEnabled: LiveData<Boolean>
        get() = mutableActionEnabled

    val followerCount: LiveData<Int>
    val postCount: LiveData<Int>

    val banner: LiveData<String?>
    val image: LiveData<String?>

    private val cardsRepository: CardManager.CardSource
    val cardsLoading: LiveData<Boolean>
    val cards: LiveData<List<Card>>

    private var pageListener: ((position: Int) -> Unit)? = null

    private val repository: ProfileRepository
    private val profileData: LiveData<Profile?>

    init {
        repository = ProfileRepository()
        // Only the profile from the fetch result is kept, and every profile-derived value below
        // maps from this one source.
        profileData = Transformations.map(repository.fetchProfile(profileId, type)) { it.profile }

        name = Transformations.map(profileData) { it?.name }
        description = Transformations.map(profileData) { it?.description }

        // Each arriving profile overwrites the local state with its server value, and a user
        // profile gives false. Returning the same mutable source lets toggles show without a
        // refetch.
        subscribed = Transformations.switchMap(profileData) { profile ->
            mutableSubscribed.value = (profile as? ChannelProfile)?.subscribed == true
            mutableSubscribed
        }
        mandatory = Transformations.map(profileData) { (it as? ChannelProfile)?.mandatory == true }

        // These counts come from Preferences, not from the fetched profile.
        followerCount = Preferences.followerCount()
        postCount = Preferences.postCount()

        banner = Transformations.map(profileData) { (it as? ChannelProfile)?.banner }
        image = Transformations.map(profileData) { it?.image }

        cardsRepository = CardManager.getProfileSource(type, profileId)
        // True only for LOADING, and any other state maps to false.
        cardsLoading = Transformations.map(cardsRepository.state) {
            it == CardManager.LoadState.LOADING
        }
        cards = cardsRepository.cards
    }

    /**
     * The returned Job lets a caller wait for or cancel the refresh.
     */
    fun loadCards(): Job = launch(UI) { cardsRepository.refresh() }

    fun toggleSubscription() {
        mutableActionEnabled.value = false
        // If subscribed is true, subscribe is false and the screen shows unsubscribed at once; a
        // null value counts as not subscribed.
        val subscribe = subscribed.value != true
        mutableSubscribed.value = subscribe
        launch(UI) {
            val success = repository.subscribe(
                profileId,
                subscribe
            )
            // On failure the optimistic value is reverted, and the action is re-enabled either
            // way.
            if (!success) {
                mutableSubscribed.value = !subscribe
            }
            mutableActionEnabled.value = true
        }
    }

    fun setPageListener(listener: ((position: Int) -> Unit)?) {
        pageListener = listener
    }

    class ProfileViewModelFactory(
        private val profileId: Long,
        private val type: ProfileType
    ) : ViewModelProvider.Factory {
        /**
         * Builds the view model from the stored id and type whatever class is requested, so the
         * cast is unchecked.
         */
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ProfileViewModel(
                profileId,
                type
            ) as T
        }
    }
}
