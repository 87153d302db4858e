/*
 * Handles the Delete button of the clear-cache dialog: it walks the checked flags, clears the
 * store whose label matches each checked entry, and then dismisses the dialog.
 */
package com.prilavik.one.preferences.view.ui

import android.content.DialogInterface

import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.util.AppPreferences
import com.prilavik.one.util.Logger
import com.prilavik.one.viewmodel.cache.ActionDao
import com.prilavik.one.viewmodel.cache.ApplicationDataDao
import com.prilavik.one.viewmodel.cache.ImageDao

import java.util.Calendar

/**
 * checkedItems and items line up by index. Labels are compared ignoring case, and a label that
 * matches none of the four branches is skipped.
 */
internal class DeleteClickListener(val checkedItems: BooleanArray, val items: Array<String>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        for (i in checkedItems.indices) {
            if (checkedItems[i]) {
                // Each item has its own try, so a clear that fails is logged and the loop goes on
                // to the next item.
                try {
                    when {
                        items[i].equals("Tokens", true) -> SecurityToken.clear()
                        items[i].equals("Refresh Time", true) -> {
                            // Moves the stored refresh time two hours back
                            val cal = Calendar.getInstance()
                            cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - 2)
                            AppPreferences.edit().putLong("LastRefreshTokenTime", cal.timeInMillis).apply()
                        }
                        items[i].equals("Application Data", true) -> {
                            ApplicationDataDao().clear()
                            ActionDao().clear()
                            ActionDao().clear()
                        }
                        items[i].equals("Images", true) -> ImageDao().clear()
                    }
                } catch (e: Exception) {
                    Logger.d(e.message, e)
                }
            }
        }
        // Dismiss runs after the loop, whatever failed inside it.
        dialog.dismiss()
    }
}
