/*
 * Builds the settings screen from a data-bound layout and sets its toolbar as the action bar.
 * LiveData observers copy the push and visibility flags of the activity-scoped
 * PreferencesViewModel into switches and rows. The master push switch writes back through the view
 * model, while the chat, comment and mention switches report straight to PushNotificationSettings.
 * Each settings row goes through makeClickable to the single onClick handler. That handler opens
 * other screens, the mail app, the licenses dialog, the logout confirmation or the clear-cache
 * dialog. onCreateView must run before onActivityCreated, because the latter reads the lateinit
 * binding.
 */
package com.prilavik.one.preferences.view.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.activities.ChangePasswordActivity
import com.prilavik.one.activities.LogActivity
import com.prilavik.one.auth.AuthManager
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.push.Preferences
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.login.states.PrilavikActivity
import com.prilavik.one.binding.FragmentPreferencesBaseBinding
import com.prilavik.one.binding.FragmentPreferencesBinding
import com.prilavik.one.preferences.push.PushNotificationSettings
import com.prilavik.one.preferences.viewmodel.PreferencesViewModel
import com.prilavik.one.util.UserInfo
import com.prilavik.one.viewmodel.LogSender

import de.psdev.licensesdialog.LicensesDialog

import java.util.HashMap

class PreferencesFragment : Fragment(), View.OnClickListener {

    private var viewCache: HashMap<Any, Any>? = null
    private lateinit var binding: FragmentPreferencesBaseBinding
    private lateinit var viewModel: PreferencesViewModel
    /**
     * Counts the taps still needed before the log screen opens, down to zero; starting at 2 means
     * the third tap opens it.
     */
    private var tapCount = 2

    /**
     * Inflates FragmentPreferencesBinding but keeps it as FragmentPreferencesBaseBinding, so all
     * later code reaches views through the base type.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentPreferencesBinding.inflate(inflater, container, false)
        // The first bind runs now, so it cannot hide the accounts row after accountsVisible showed it.
        binding.executePendingBindings()
        return binding.root
    }

    /**
     * Needs binding to be set already by onCreateView, and needs the host to be an
     * AppCompatActivity; the cast below throws ClassCastException for any other host.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val compatActivity = activity as AppCompatActivity

        // The fragment's own toolbar becomes the activity's action bar, with title, home and logo
        // turned off and custom views allowed; the null check skips this when no action bar
        // results.
        compatActivity.setSupportActionBar(binding.toolbar)
        val actionBar = compatActivity.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayShowCustomEnabled(true)
            actionBar.setDisplayShowHomeEnabled(false)
            actionBar.setDisplayUseLogoEnabled(false)
        }

        // Scoped to the activity, so every fragment of that activity that asks for
        // PreferencesViewModel gets this same instance.
        viewModel = ViewModelProviders.of(compatActivity).get(PreferencesViewModel::class.java)

        // Each observer treats null as false, so a LiveData with no value yet leaves its switch
        // unchecked or its row hidden.
        viewModel.pushEnabled.observe(this, Observer { binding.swPush.isChecked = it == true })
        viewModel.commentsEnabled.observe(this, Observer { binding.swPushComment.isChecked = it == true })
        viewModel.chatEnabled.observe(this, Observer { binding.swPushChat.isChecked = it == true })
        viewModel.mentionEnabled.observe(this, Observer { binding.pushMention.isChecked = it == true })
        viewModel.commentsVisible.observe(this, Observer { binding.swPushComment.visibility = if (it == true) View.VISIBLE else View.GONE })
        viewModel.chatVisible.observe(this, Observer { binding.swPushChat.visibility = if (it == true) View.VISIBLE else View.GONE })
        viewModel.mentionVisible.observe(this, Observer { binding.pushMention.visibility = if (it == true) View.VISIBLE else View.GONE })
        viewModel.accountsVisible.observe(this, Observer { binding.accountsLayout.visibility = if (it == true) View.VISIBLE else View.GONE })

        // Only the master switch goes through the view model. The pushEnabled observer's isChecked
        // assignment also fires this listener when the state changes, so updatePushEnabled also
        // receives values that came from the view model.
        binding.swPush.setOnCheckedChangeListener { _, isChecked ->
            viewModel.updatePushEnabled(isChecked)
        }

        makeClickable(binding.chgpicLayout)
        makeClickable(binding.chgpwdLayout)

        // Read once from SecurityToken; this screen does not pick up later changes to that flag.
        binding.setIsVisible(SecurityToken.getChangePasswordAllowed())
        makeClickable(binding.supportLayout)
        makeClickable(binding.sendLogs)
        makeClickable(binding.licenses)
        makeClickable(binding.logoutLayout)
        makeClickable(binding.accountsLayout)
        makeClickable(binding.clearDatabaseLayout)

        binding.tvVersion.text = getString(R.string.one_version_text, PrilavikOne.fullVersionName)

        // Every third tap on the version opens the log screen
        binding.tvVersion.setOnClickListener {
            // Trace: the first tap takes tapCount from 2 to 1 and the second from 1 to 0; the
            // third finds 0, opens LogActivity and resets it to 2.
            if (tapCount == 0) {
                startActivity(Intent(compatActivity, LogActivity::class.java))
                tapCount = 2
            } else {
                tapCount--
            }
        }

        // Name and image are set once here, not observed, so they change only when the fragment is
        // set up again.
        binding.tvUsername.text = UserInfo.getFullName()
        UserInfo.bindProfileImage(binding.ivUserimage)

        binding.ivUserimage.setOnClickListener {
            val intent = Intent(compatActivity, ProfileActivity::class.java)
            // 83 is the request code of the profile screen
            startActivityForResult(intent, 83)
        }

        // These three switches save on click and read isChecked after the click has already
        // toggled it; unlike swPush, they do not go through the view model.
        binding.swPushChat.setOnClickListener { PushNotificationSettings.updateChatSetting(binding.swPushChat.isChecked) }
        binding.swPushComment.setOnClickListener { PushNotificationSettings.updateCommentsSetting(binding.swPushComment.isChecked) }
        binding.pushMention.setOnClickListener { PushNotificationSettings.updateMentionSetting(binding.pushMention.isChecked) }

        // Data-binding expressions in the layout observe LiveData against the activity's
        // lifecycle, not the fragment's.
        binding.lifecycleOwner = compatActivity
        // Both calls run each time onActivityCreated runs, so every recreation of the fragment
        // asks the view model again.
        viewModel.refresh()
        viewModel.load()
    }

    /**
     * The single handler for every row passed to makeClickable; a view that matches no branch is
     * ignored.
     */
    override fun onClick(view: View) {
        // Assumes the host is a PrilavikActivity; any other host throws ClassCastException.
        val activity = activity as PrilavikActivity
        // when compares with equals, which for View is reference identity, so each branch fires
        // only for that exact bound view.
        when (view) {
            // Slides AccountsFragment into the container and puts it on the back stack, so Back
            // returns here with the reverse animations.
            binding.accountsLayout -> activity.supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left, R.anim.activity_slide_in_from_left, R.anim.activity_slide_out_to_right)
                    .replace(R.id.preferences_activity_container, AccountsFragment())
                    .addToBackStack(null)
                    .commit()
            binding.chgpicLayout -> {
                val intent = Intent(activity, ProfileActivity::class.java)
                startActivityForResult(intent, 83)
            }
            binding.chgpwdLayout -> {
                val intent = Intent(activity, ChangePasswordActivity::class.java)
                startActivity(intent)
            }
            binding.supportLayout -> {
                val intent = Intent(Intent.ACTION_VIEW)
                val supportEmail = Preferences.supportEmail.value
                intent.data = Uri.parse("mailto:?to=$supportEmail&subject=${getString(R.string.support_request_subject, getString(R.string.app_name))}")
                // resolveActivity returns null when no installed app handles the intent; checking
                // first avoids the ActivityNotFoundException startActivity would throw, and shows
                // a toast instead.
                if (intent.resolveActivity(activity.packageManager) != null) {
                    startActivity(intent)
                } else {
                    Toast.makeText(activity, R.string.toast_no_app_for_email, Toast.LENGTH_SHORT).show()
                }
            }
            binding.sendLogs -> {
                LogSender.shareLogs(activity)
            }
            binding.licenses -> {
                // Lists the notices from the raw notices resource plus the library's own license,
                // showing full license texts.
                LicensesDialog
                    .Builder(context)
                    .setNotices(R.raw.notices)
                    .setIncludeOwnLicense(true)
                    .setTitle(R.string.licenses)
                    .setShowFullLicenseText(true)
                    .build()
                    .show()
            }
            binding.logoutLayout -> {
                confirmLogout()
            }
            binding.clearDatabaseLayout -> {
                showClearCacheDialog()
            }
        }
    }

    /**
     * Gives the row a background that shows a color only in the pressed state, with no drawable
     * for other states, and sends its clicks to onClick. This replaces any background the layout
     * set.
     */
    private fun makeClickable(view: View) {
        val color = StateListDrawable()
        color.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.parseColor("#dddddd")))
        view.background = color
        view.setOnClickListener(this)
    }

    /**
     * Does nothing while the fragment has no context, such as when it is detached.
     */
    private fun showClearCacheDialog() {
        val context = context
        if (context != null) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Table Items to Delete")
            val items = arrayOf("Application Data", "Images", "Tokens", "Refresh Time")
            // This one array is shared: the dialog shows it as the initial state,
            // ItemSelectionListener writes toggles into it and DeleteClickListener reads it. It
            // must stay the same length and order as items, and the labels must match the strings
            // DeleteClickListener compares.
            val checkedItems = booleanArrayOf(false, false, false, false)
            builder.setMultiChoiceItems(items, checkedItems, ItemSelectionListener(checkedItems))
            builder.setPositiveButton("Delete", DeleteClickListener(checkedItems, items))
            builder.setNegativeButton("Cancel", CancelClickListener)
            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Logout runs only from the positive action; the negative action is empty, so choosing No runs
     * nothing.
     */
    private fun confirmLogout() {
        AlertDialogs.showDialog(
            titleRes = R.string.logout_dialog_title,
            messageRes = R.string.logout_confirm_dialog,
            positiveButtonRes = R.string.yes_text,
            positiveAction = {
                AuthManager.logout(activity)
            },
            negativeButtonRes = R.string.no_text,
            negativeAction = { }
        )
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
