/*
 * Shows the PIN-confirm screen with optional fingerprint unlock on top of the PIN entry from the
 * base class. onViewCreated builds a FingerprintAuthHelper with this fragment as its listener,
 * fills in the profile and welcome text, and adds a sign-out action. When the preference and
 * device checks pass, it shows the touch icon and starts a fingerprint attempt after 200 ms. The
 * helper reports back through onFingerprintListening, which sets the shared locked flag and the
 * countdown, and onFingerprintStatus, which dismisses the single reused dialog and finishes on
 * success. The lifecycle overrides forward pause, destroy, save and restore to the helper.
 */
package com.prilavik.one.auth.view.ui

import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.pro100svitlo.fingerprintAuthHelper.FahListener
import com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper
import com.prilavik.one.R
import com.prilavik.one.auth.AuthManager
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.util.AppPreferences
import com.prilavik.one.util.Logger
import com.prilavik.one.util.UserInfo
import com.prilavik.one.util.showToast
import com.prilavik.one.util.showToastText
import kotlinx.android.synthetic.main.fragment_pin_touch_authenticate.*
import kotlinx.coroutines.experimental.Dispatchers
import kotlinx.coroutines.experimental.GlobalScope
import kotlinx.coroutines.experimental.android.Main
import kotlinx.coroutines.experimental.launch

internal class PinTouchFragment : PinConfirmFragment(), FahListener {

    /**
     * Set by onFingerprintListening whenever lockout time remains, and while true
     * confirmWithFingerprint returns without doing anything.
     */
    private var locked: Boolean = false
    /**
     * Built on the first fingerprint attempt and shown again on later attempts rather than
     * rebuilt.
     */
    private var dialog: AlertDialog? = null
    /**
     * Assigned in onViewCreated and used by every lifecycle override below.
     */
    private lateinit var fingerprintManager: FingerprintAuthHelper

    override val layoutId: Int = R.layout.fragment_pin_touch_authenticate

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = context ?: return

        // Passing this fragment as the FahListener routes the helper's callbacks to
        // onFingerprintListening and onFingerprintStatus.
        fingerprintManager = FingerprintAuthHelper.Builder(context, this).build()


        // The explicit type arguments let the ImageView be passed straight to
        // UserInfo.bindProfileImage.
        profile_image.let<ImageView, Unit>(UserInfo::bindProfileImage)
        toolbar.setContextAction(
            VectorDrawableCompat.create(resources, R.drawable.sign_out, activity?.theme),
            View.OnClickListener {
                // Only the positive button signs out, and the negative button just closes the
                // dialog.
                AlertDialogs.show(
                    titleRes = R.string.pintouch_auth_sighout_title,
                    positiveRes = R.string.yes_text,
                    positiveListener = {
                        GlobalScope.launch(Dispatchers.Main) {
                            // wait for the sign-out to finish before closing
                            AuthManager.logout(activity).join()
                            activity?.finish()
                        }
                    },
                    negativeRes = R.string.cancel_text
                )
            }
        )

        welcome_text.text =
                getString(R.string.pin_touch_welcome_back, UserInfo.getFirstName())

        // All four checks must pass: the stored flag (false when absent), the hardware, an
        // enrolled fingerprint and the helper's ability to listen. Otherwise only PIN entry is
        // offered.
        if (AppPreferences.getBoolean("com.prilavik.one.PREF_KEY_FINGERPRINT_ENABLED", false) && fingerprintManager.isHardwareEnable() &&
            fingerprintManager.isFingerprintEnrolled() && fingerprintManager.canListen()) {
            touch_icon.apply {
                visibility = View.VISIBLE
                setOnClickListener { confirmWithFingerprint() }
            }

            // The first attempt starts by itself after 200 ms, and tapping the icon starts another
            // one.
            view.postDelayed({ confirmWithFingerprint() }, 200L)
        }

        // Leaving through "forgot PIN" ends this fragment with a false result.
        forgot_pin.setOnClickListener {
            (activity as AuthenticateActivity).onFragmentFinished(this, false)
        }

    }

    /**
     * Runs after too many wrong PINs, shows a toast and ends the fragment with a false result.
     */
    override fun showPinFailure() {
        val activity = activity as AuthenticateActivity? ?: return
        activity.showToastText("Entered incorrect pin too often. Please re-authenticate.")
        activity.onFragmentFinished(this, false)
    }

    override fun onPause() {
        super.onPause()
        // Stopping here releases the sensor whenever the fragment leaves the foreground. The
        // dialog is dismissed so it does not outlive the screen.
        fingerprintManager.stopListening()
        dialog?.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        fingerprintManager.onDestroy()
        dialog?.dismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The helper writes its state into the same bundle, and onViewStateRestored hands it back.
        fingerprintManager.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let<Bundle, Unit>(fingerprintManager::onRestoreInstanceState)
    }

    override fun onFingerprintListening(listening: Boolean, remainingTime: Long) {
        // For example, remainingTime 75000 shows "1:15" and tints the icon, while 0 hides the text
        // and clears the tint.
        locked = remainingTime > 0
        touch_locked_text.apply {
            if (locked) {
                visibility = View.VISIBLE
                text = formatLockoutTime(remainingTime)
            } else {
                visibility = View.GONE
            }
        }
        touch_icon.apply {
            if (locked) {
                setColorFilter(0xFFCC0000.toInt(), PorterDuff.Mode.SRC_ATOP)
            } else {
                clearColorFilter()
            }
        }
    }

    private fun confirmWithFingerprint() {
        // During a lockout no attempt is started and no dialog appears.
        if (locked) return
        try {
            fingerprintManager.startListening()
        } catch (e: SecurityException) {
            Logger.d("Unable to use fingerprint authentication.", e)
            activity?.showToast(R.string.fingerprint_error)
            return
        }

        // The keyboard is hidden while the fingerprint dialog is up.
        setKeyboardVisible(false)

        // An existing dialog is shown again, and only the first call builds one. Because of
        // setCancelable(false), only Cancel or a status callback closes it.
        dialog?.show() ?: run{
            val context = activity ?: return
            dialog = AlertDialog.Builder(context)
                .setView(R.layout.fingerprint_dialog)
                .setNegativeButton(R.string.cancel_text, object :
                    DialogInterface.OnClickListener {
                    // The keyboard was hidden before the dialog opened, so Cancel brings it back
                    // after stopListening().
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                        fingerprintManager.stopListening()
                        setKeyboardVisible(true)
                    }

                }).setCancelable(false).show()
        }
    }

    /**
     * Only errorCode AUTH_TOO_MANY_TRIES closes the dialog on failure. Every other failure leaves it open.
     */
    override fun onFingerprintStatus(success: Boolean, errorCode: Int, data: CharSequence?) {
        if (success) {
            // On success the dialog closes and the fragment finishes with the default result.
            dialog?.dismiss()
            (activity as AuthenticateActivity).onFragmentFinished(this)
        } else if (errorCode == FingerprintAuthHelper.AUTH_TOO_MANY_TRIES) {
            // Any other failure code keeps the dialog open for another try.
            dialog?.dismiss()
        }
    }

    /**
     * For example, 125000 ms gives "2:05".
     */
    private fun formatLockoutTime(millis: Long): String{
        return "${formatMinutes(millis)}:${formatSeconds(millis)}"
    }

    /**
     * Integer division truncates, so 59999 ms gives 0 minutes.
     */
    private fun formatMinutes(millis: Long): String = (millis / 1000 / 60).toInt().toString()

    private fun formatSeconds(millis: Long): String {
        val seconds = (millis / 1000 % 60).toInt()
        // Seconds are zero-padded to two digits, so 5 becomes "05".
        return if(seconds < 10) "0$seconds" else seconds.toString()
    }

}
