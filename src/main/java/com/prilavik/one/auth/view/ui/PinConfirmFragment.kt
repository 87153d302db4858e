/*
 * Second PIN step: the user retypes the pin into a single field, and the text goes to the
 * activity-scoped PinViewModel, which answers through LiveData. The view model tints four
 * indicator images through its indicators streams. A pinStatus of 0 shows the check and advances
 * the activity; a pinStatus of 1 vibrates, shakes the digits, records a failed attempt and clears
 * the field. A lockedOut value of true abandons confirmation and goes back. afterTextChanged reads
 * the lateinit viewModel, so it relies on onActivityCreated having already run.
 */
package com.prilavik.one.auth.view.ui

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.prilavik.one.R
import com.prilavik.one.auth.viewmodel.PinViewModel
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.views.ScreenHeader

/**
 * Confirm what was entered on previous PinRegister Fragment
 */
public open class PinConfirmFragment : BasePinFragment() {

    private lateinit var viewModel: PinViewModel

    override val layoutId: Int = R.layout.fragment_pin_confirm

    /**
     * Built on first access, which needs the fragment's view to exist. The list order maps
     * indicator index 0 to 3, so an indicators entry past the fourth would be out of range here.
     */
    private val confirmViews by lazy {
        listOf(
                requireView().findViewById<ImageView>(R.id.first_confirm),
                requireView().findViewById<ImageView>(R.id.second_confirm),
                requireView().findViewById<ImageView>(R.id.third_confirm),
                requireView().findViewById<ImageView>(R.id.fourth_confirm)
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val header = view.findViewById<ScreenHeader>(R.id.toolbar)
        header.setCustomBackListener(View.OnClickListener {
            activity?.onBackPressed()
        })

        // Tapping a confirm indicator brings up the keyboard for the pin field
        confirmViews.forEach {
            it.setOnClickListener {
                setKeyboardVisible(true)
                setFocusView(view.findViewById(R.id.pin_confirm))
            }
        }

        view.findViewById<EditText>(R.id.pin_confirm).addTextChangedListener(object : SimpleTextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Skips the write when the stored value already equals the text, which avoids a
                // redundant LiveData notification.
                if (viewModel.pinError.getValue() != s.toString()) {
                    viewModel.pinError.setValue(s)
                }
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.let {
            // Scoped to the activity, so this is the same instance PinRegisterFragment gets when
            // both are hosted there, carrying the pin entered on the previous step.
            viewModel = ViewModelProviders.of(it).get(PinViewModel::class.java)
            setFocusView(view?.findViewById(R.id.pin_confirm))

            viewModel.lockedOut.observe(this, Observer<Boolean> {
                // Only true starts the failure path; false or null are ignored.
                if (it == true) {
                    viewModel.resetFailedAttempts()
                    showPinFailure()
                }
            })
            viewModel.indicators.forEachIndexed { index, status ->
                status.observe(this, ConfirmColorObserver(index, this))
            }
            viewModel.pinStatus.observe(this, Observer<Int?> {
                when (it) {
                    0 -> showCheckAndFocus(requireView().findViewById(R.id.four_digit_check), requireView().findViewById(R.id.toolbar))
                    1 -> {
                        // Pattern: wait 0 ms, vibrate 70 ms, pause 50 ms, vibrate 70 ms; -1 means
                        // no repeat. The shake and the recording of the failed attempt below run
                        // only when a Vibrator is obtained.
                        val vibrator = this.activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                        if (vibrator != null) vibrator.let {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                it.vibrate(longArrayOf(0, 70, 50, 70), -1)
                            } else {
                                val waveVibe = VibrationEffect.createWaveform(longArrayOf(0, 70, 50, 70), -1)
                                it.vibrate(waveVibe)
                            }

                            val shakeAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.shake)
                            shakeAnimation.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationEnd(anim: Animation?) {
                                    // The attempt is recorded and the field cleared only after the
                                    // shake finishes; clearing the text fires the watcher again,
                                    // which pushes the now-empty text to pinError.
                                    viewModel.recordFailedAttempt()
                                    view?.findViewById<EditText>(R.id.pin_confirm)?.setText(null)
                                }

                                override fun onAnimationStart(anim: Animation?) = Unit
                                override fun onAnimationRepeat(anim: Animation?) = Unit
                            })
                            requireView().findViewById<LinearLayout>(R.id.pin_container).startAnimation(shakeAnimation)
                        }
                    }
                }
            })
        }
    }

    /**
     * Clears the pin, shows the failure message and goes back
     */
    protected open fun showPinFailure() {
        viewModel.clearPin()
        AlertDialogs.SnackbarPresenter.showPinFailure(R.string.pin_confirm_failed)
        this.activity?.onBackPressed()
    }

    class ConfirmColorObserver(
            private val index: Int,
            private val fragment: PinConfirmFragment
    ) : Observer<Int?> {
        /**
         * Null removes the tint from the indicator at index; any other value is applied to it as
         * the color filter.
         */
        override fun onChanged(t: Int?) {
            if (t == null) {
                fragment.confirmViews[index].clearColorFilter()
            } else {
                fragment.confirmViews[index].setColorFilter(t)
            }
        }
    }
}
