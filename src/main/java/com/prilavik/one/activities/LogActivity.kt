/*
 * Screen that renders the HTML from LogSender.buildHtml() as styled text under a header with a
 * back button; the send button calls LogSender.shareLogs with this activity.
 */
package com.prilavik.one.activities

import android.os.Bundle
import android.text.Html
import android.widget.Button
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.login.states.PrilavikActivity
import com.prilavik.one.views.ScreenHeader
import com.prilavik.one.viewmodel.LogSender

/**
 * Shows the log LogSender keeps in memory; the button hands it to an e-mail app.
 */
class LogActivity : PrilavikActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)

        findViewById<ScreenHeader>(R.id.toolbar).apply {
            setHeaderTitle(getString(R.string.log_title))
            setBackButtonVisible(true)
        }
        // The one-argument Html.fromHtml is deprecated from API 24 on; the suppression keeps this
        // call as it is on every level.
        @Suppress("DEPRECATION")
        findViewById<TextView>(R.id.log_text).text = Html.fromHtml(LogSender.buildHtml())
        findViewById<Button>(R.id.log_send_button).setOnClickListener { LogSender.shareLogs(this) }
    }
}
