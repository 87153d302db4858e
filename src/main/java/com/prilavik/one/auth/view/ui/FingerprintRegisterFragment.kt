/*
 * Shows a screen offering fingerprint unlock and hands the user's choice back to the hosting
 * AuthenticateActivity. The fingerprint image is tinted from a colour preference that is observed
 * live, and each button shows a toast before calling finishAuthentication on the activity.
 */
package com.prilavik.one.auth.view.ui

import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.prilavik.one.R
import com.prilavik.one.push.Preferences
import com.prilavik.one.util.showToast
import com.prilavik.one.util.wrapWithDropShadow
import kotlinx.android.synthetic.main.fragment_fingerprint_register.*

/**
 * Fragment which provide an option for fingerprint unlock
 */
class FingerprintRegisterFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_fingerprint_register, container, false).also {
                // Wrap the container with a drop shadow on older devices
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Only devices below Lollipop get the drop shadow wrapper around the
                    // container.
                    it.findViewById<LinearLayout>(R.id.container).wrapWithDropShadow(inflater)
                }
            }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The observer is bound to this fragment's lifecycle, and a null colour leaves the current
        // tint unchanged.
        Preferences.fingerprintColor().observe(this@FingerprintRegisterFragment, Observer<Int> { color ->
            color?: return@Observer
            fingerprint_image.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        })

        button_skip.setOnClickListener {
            // If the fragment is already detached, activity is null and the click does nothing.
            val authenticateActivity = activity as AuthenticateActivity?
            authenticateActivity?.showToast(R.string.fingerprint_toast_disabled)
            // Skip passes false, while enable relies on finishAuthentication's default argument.
            authenticateActivity?.finishAuthentication(this, false)
        }

        button_enable.setOnClickListener {
            val authenticateActivity = activity as AuthenticateActivity?
            authenticateActivity?.showToast(R.string.fingerprint_toast_enabled)
            authenticateActivity?.finishAuthentication(this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
