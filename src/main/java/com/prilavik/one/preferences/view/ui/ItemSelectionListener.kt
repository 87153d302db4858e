/*
 * Writes each checkbox toggle into the shared array, which the Delete listener later reads by the
 * same index.
 */
package com.prilavik.one.preferences.view.ui

import android.content.DialogInterface

internal class ItemSelectionListener(val checkedItems: BooleanArray) : DialogInterface.OnMultiChoiceClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int, checked: Boolean) {
        checkedItems[which] = checked
    }
}
