/*
 * Opens the profile screen with a slide-in from the right, and reverses the slide when finishing.
 * The profile id and type are read from intent extras and given both to a factory-built
 * ProfileViewModel and, on first creation only, to a newly added ProfileFragment. After onCreate
 * they are exposed as read-only properties. Activity results with two specific request codes are
 * passed to the location permissions delegate, and location updates are stopped on destroy.
 */
package com.prilavik.one.main.view.ui

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.activities.BaseActivity
import com.prilavik.one.main.profile.ProfileType
import com.prilavik.one.main.profilescreen.ProfileViewModel
import com.prilavik.one.util.LocationPermissionsDelegate

/**
 * Activity for viewing profiles.
 */
class ProfileActivity : BaseActivity(), LocationPermissionsDelegate.HasPermissionsDelegate {

    private lateinit var profileViewModel: ProfileViewModel

    /**
     * Store the id of the profile this activity is viewing.
     */
    var profileId: Long? = null
        private set

    /**
     * Store the type of the profile this activity is viewing.
     */
    var profileType: ProfileType? = null
        private set

    /**
     * This is lazy, so getInstance runs on first use rather than during construction. The call in
     * onDestroy creates the delegate if nothing used it before.
     */
    private val permissionsDelegate: LocationPermissionsDelegate by lazy {
        LocationPermissionsDelegate.getInstance(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile_filter)
        overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left)

        // A missing id arrives as -1 and is passed on unchanged. A missing type extra makes the
        // cast to a non-null ProfileType throw.
        val profileId = intent.getLongExtra("com.prilavik.one.EXTRA_PROFILE_ID", -1)
        val profileType = intent.getSerializableExtra("com.prilavik.one.EXTRA_PROFILE_TYPE") as ProfileType

        val viewModelFactory = ProfileViewModel.ProfileViewModelFactory(profileId, profileType)
        // The provider keeps the existing view model across configuration changes, so the
        // factory's arguments only matter on first creation.
        profileViewModel = ViewModelProviders.of(this, viewModelFactory).get(ProfileViewModel::class.java)

        //Only add the fragment on first creation, it is restored by the fragment manager otherwise
        if (savedInstanceState == null) {
            val profileFragment = ProfileFragment.newInstance(profileId, profileType)

            supportFragmentManager.beginTransaction()
                .add(R.id.profile_fragment_container, profileFragment)
                .commit()
        }

        // These stay null until onCreate reaches this point, which happens after the fragment
        // transaction is committed.
        this.profileId = profileId
        this.profileType = profileType
    }

    override fun finish() {
        super.finish()
        // Calling this after super.finish swaps the default exit animation for the reverse slide.
        overridePendingTransition(R.anim.activity_slide_in_from_left, R.anim.activity_slide_out_to_right)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        //Results of requests started by the permissions delegate
        if (requestCode == 42
                || requestCode == 44) {
            // Only these two codes go to the delegate. The superclass still receives every result.
            permissionsDelegate.handleRequestCode(requestCode)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops location updates when the activity is destroyed.
        permissionsDelegate.stopLocationUpdates()
    }
}
