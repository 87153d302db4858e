/*
 * Base for the PIN screens. Subclasses supply a layout through layoutId, which onCreateView
 * inflates. They register a focus target with setFocusView so that setKeyboardVisible knows which
 * field gets the soft keyboard. The stored focusView is the only shared state, and onResume
 * reopens the keyboard on it each time the fragment resumes. showCheckAndFocus ends a step: it
 * clears that target, hides the keyboard and, once the check-mark fade finishes, asks the hosting
 * activity to advance.
 */
package com.prilavik.one.auth.view.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment

import com.prilavik.one.util.UiUtils
import com.prilavik.one.R

/**
 * Base class for the Frames displaying the PinPad
 */
abstract class BasePinFragment : Fragment() {

    /**
     * Target for the soft keyboard; while it is null, setKeyboardVisible(true) neither requests
     * focus nor shows the keyboard.
     */
    private var focusView: View? = null

    protected abstract val layoutId: Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(layoutId, container, false)

        // Below Lollipop the drop shadow is added programmatically
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            UiUtils.wrapWithDropShadow(view.findViewById(R.id.container), inflater)
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        setKeyboardVisible(true)
    }

    /**
     * Fade in the check-mark and move focus to [focusView]; once the animation ends the activity advances
     */
    protected fun showCheckAndFocus(checkMarkView: View, focusView: View) {
        checkMarkView.animate()
                .alpha(1f)
                .setDuration(200L)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(a: Animator) {
                        super.onAnimationEnd(a)

                        checkMarkView.visibility = View.VISIBLE
                        // Runs 100 ms after the 200 ms fade ends. The host must be an
                        // AuthenticateActivity or the cast throws, and a detached fragment yields
                        // null, so nothing advances.
                        checkMarkView.postDelayed({
                            val activity = getActivity() as AuthenticateActivity?

                            activity?.advance(fragment = this@BasePinFragment)
                        }, 100L)
                    }
                })

        // Clearing the stored target keeps a later onResume from refocusing the pin field and
        // reopening the keyboard.
        setFocusView(null)
        focusView.requestFocus()
        setKeyboardVisible(false)
    }

    /**
     * Make soft-keyboard visible/hidden
     */
    protected fun setKeyboardVisible(show: Boolean) {
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE)
                as InputMethodManager?
        inputMethodManager?.let {
            if (show) {
                focusView?.requestFocus()
                // The 100 ms delay lets the focus request settle first; focusView is read again
                // when the delayed task runs, not when it is posted.
                focusView?.postDelayed({ it.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT) }, 100L)
            } else {
                it.hideSoftInputFromWindow(view?.windowToken, 0)
            }
        }
    }

    /**
     * Set what view will be requested focus when [setKeyboardVisible] is called
     */
    protected fun setFocusView(focusView: View?) {
        focusView?.requestFocus()
        this.focusView = focusView
    }
}
