/*
 * First PIN step: four single-digit fields are bound through data binding to the activity-scoped
 * PinViewModel. Entering a digit moves focus to the next field, and fields two to four have a
 * go-back action to the previous one. When pinComplete turns true, the check mark fades in and the
 * activity advances to the confirmation step.
 */
package com.prilavik.one.auth.view.ui

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.prilavik.one.R
import com.prilavik.one.auth.viewmodel.PinViewModel
import com.prilavik.one.binding.PinLockActivityBinding as FragmentPinRegisterBinding
import com.prilavik.one.util.UiUtils

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Asks for a new pin
 */
public class PinRegisterFragment : BasePinFragment() {

    private lateinit var binding: FragmentPinRegisterBinding
    private lateinit var viewModel: PinViewModel

    override val layoutId: Int = R.layout.fragment_pin_register

    /**
     * Inner so it can call the fragment's setFocusView. Focus moves only when the field holds
     * exactly one character, so deleting a digit leaves focus where it is.
     */
    private inner class DigitTextWatcher(private val toView: View) : SimpleTextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (s != null && s.length > 0) {
                if (s.length == 1) {
                    setFocusView(toView)
                }
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflated through DataBindingUtil instead of the base onCreateView so that the binding
        // can receive the view model.
        this.binding = DataBindingUtil.inflate(inflater, layoutId, container, false)

        // Below Lollipop the drop shadow is added programmatically
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            UiUtils.wrapWithDropShadow(binding.root.findViewById(R.id.container), inflater)
        }

        return this.binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.let {
            viewModel = ViewModelProviders.of(it).get(PinViewModel::class.java)

            // Starts each registration from an empty pin, since the shared view model may still
            // hold one from an earlier pass.
            viewModel.clearPin()
            binding.viewModel = viewModel
            // The lifecycle owner lets LiveData expressions in the layout refresh while the
            // fragment is active.
            binding.setLifecycleOwner(this)

            // NOTE: Fields that are not the first digit have to be set up with "go to previous" action
            requireView().findViewById<PinEditText>(R.id.second_digit).setGotoPreviousAction {
                setFocusView(view?.findViewById(R.id.first_digit))
            }
            requireView().findViewById<PinEditText>(R.id.third_digit).setGotoPreviousAction {
                setFocusView(view?.findViewById(R.id.second_digit))
            }
            requireView().findViewById<PinEditText>(R.id.fourth_digit).setGotoPreviousAction {
                setFocusView(view?.findViewById(R.id.third_digit))
            }

            val firstDigitView = requireView().findViewById<PinEditText>(R.id.first_digit)
            val secondDigitView = requireView().findViewById<PinEditText>(R.id.second_digit)
            val thirdDigitView = requireView().findViewById<PinEditText>(R.id.third_digit)
            val fourthDigitView = requireView().findViewById<PinEditText>(R.id.fourth_digit)

            // Automatically advances digit fields as user enters numbers
            firstDigitView.addTextChangedListener(DigitTextWatcher(secondDigitView))
            secondDigitView.addTextChangedListener(DigitTextWatcher(thirdDigitView))
            thirdDigitView.addTextChangedListener(DigitTextWatcher(fourthDigitView))
            // The last field wraps focus back to the first, so typing four digits returns focus to
            // the first field.
            fourthDigitView.addTextChangedListener(DigitTextWatcher(firstDigitView))

            viewModel.pinComplete.observe(this, Observer<Boolean> {
                if (it == true) {
                    // Launched as a coroutine on the UI dispatcher so the check-mark animation
                    // starts on the main thread.
                    launch(UI) {
                        showCheckAndFocus(requireView().findViewById(R.id.four_digit_check), requireView().findViewById(R.id.toolbar))
                    }
                }
            })

            // The focus target is set before the keyboard is shown, since setKeyboardVisible only
            // acts on the stored view.
            setFocusView(view?.findViewById<PinEditText>(R.id.first_digit))
            setKeyboardVisible(true)
        }
    }
}
