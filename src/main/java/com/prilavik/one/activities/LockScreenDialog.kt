package com.prilavik.one.activities

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.prilavik.one.R
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.util.LockState
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * A locking screen shown as a full-screen dialog.
 */
class LockScreenDialog : DialogFragment() {

    private var cachedViews: HashMap<Any, Any>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.auth_lock_screen, container, false)

        // The layout must contain this id. Otherwise the null lookup fails on assignment to the
        // non-null Toolbar.
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)

        // Set callback for menu
        toolbar.setOnMenuItemClickListener {
            // Any menu item starts this check. The status is read later on the UI dispatcher, and
            // the dialog stays open while still Locked.
            launch(UI) {
                // Dismiss the dialog once the status is no longer locked
                if (SecurityToken.getStatus() != LockState.Locked) {
                    dialog.dismiss()
                }
            }
            // Menu listener has always been handled at this point, return true
            true
        }

        // Ensure that the menu is drawn
        toolbar.inflateMenu(R.menu.auth_lock_screen_menu)
        return view
    }

    /**
     * onCreateDialog is used to configure the dialog
     * onCreateView is used to fill the dialog with the view
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Create parent and child views
        val context = activity ?: throw IllegalStateException("Tried to create Lock Screen at a detached state")
        val relativeLayout = RelativeLayout(context)
        relativeLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Create the dialog to render to
        val dialog = Dialog(context)
        // Window features must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(relativeLayout)

        // Resize the dialog to take up the entire screen
        dialog.window?.let { window ->
            // Set a white background
            window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            // Replacing the background drops the default dialog frame, so MATCH_PARENT fills the
            // screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        // DialogFragment then puts the view from onCreateView into this dialog.
        return dialog
    }

    /**
     * Clear all the views that has been cached
     */
    fun clearCachedViews() {
        cachedViews?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views must not outlive the destroyed view hierarchy.
        clearCachedViews()
    }
}
