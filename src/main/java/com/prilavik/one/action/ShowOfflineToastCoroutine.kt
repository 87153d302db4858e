/*
 * Shows the toast saying that an offline action was stored.
 */
package com.prilavik.one.action

import android.content.Context
import com.prilavik.one.R
import com.prilavik.one.util.showToast

internal suspend fun showOfflineToast(context: Context)
{
    context.showToast(R.string.toast_offline_action_stored)
}
