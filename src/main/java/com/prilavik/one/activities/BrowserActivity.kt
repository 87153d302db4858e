/*
 * Shows a web page in a WebView or downloads a file it links to, driven by a DownloadViewModel
 * whose LiveData fields the activity observes to update the toolbar, progress bars, retry controls
 * and image preview. onCreate wires all observers first, then, only when the view model holds no
 * download id, reads the intent URI: http and https links load after a security token check, and
 * other schemes go to another app. loadPage adds auth and client headers and installs a
 * WebViewClient that sends off-host navigation outside and reports errors through the view model.
 * A broadcast receiver, registered once a download starts, asks the view model to check the
 * finished download.
 */
package com.prilavik.one.activities

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.AuthManager
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.http.TimeZoneUtils
import com.prilavik.one.image.PicassoManager
import com.prilavik.one.login.states.PrilavikActivity
import com.prilavik.one.ui.dialogs.AlertDialogs
import com.prilavik.one.util.LockState
import com.prilavik.one.util.UiUtils
import com.prilavik.one.util.showActivityToast
import kotlinx.android.synthetic.main.activity_browser.*
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class BrowserActivity : PrilavikActivity() {
    /**
     * ViewModelProviders keeps the same instance across configuration changes, so the download id
     * checked in onCreate survives recreation.
     */
    private val viewModel by lazy { ViewModelProviders.of(this).get(DownloadViewModel::class.java) }

    private val downloadFinishedReceiver by lazy {
        object : BroadcastReceiver(), LifecycleObserver {
            /**
             * Guards against registering twice or unregistering a receiver that is not registered,
             * which Android rejects with an exception.
             */
            private var registered = false

            /**
             * Synchronized with unregister so the flag and the real registration state change
             * together.
             */
            @Synchronized
            fun registerReceiver() {
                if (registered) return

                this@BrowserActivity.registerReceiver(this, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                registered = true
            }

            @Synchronized
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun unregister() {
                if (!registered) return

                this@BrowserActivity.unregisterReceiver(this)
                registered = false
            }

            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) return

                // A missing extra yields -1, and completions for any other download id are
                // ignored.
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (id != viewModel.downloadId.value) return

                viewModel.checkStatus(id)
                // Unregisters after the first matching completion; a later download registers
                // again through the downloadStatus observer.
                unregister()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)

        // Shows the page spinner until the page commits or finishes or a download begins.
        viewModel.openRequested.value = true

        viewModel.fileName.observe(this, Observer {
            toolbar.setHeaderTitle(it)
        })
        viewModel.imageUri.observe(this, Observer {
            if (it == null) return@Observer
            image_display.visibility = View.VISIBLE
            PicassoManager.display(image_display, it)
        })
        viewModel.downloadStatus.observe(this, Observer {
            if (it == true) {
                showDownloadProgressState(true)
                downloadFinishedReceiver.registerReceiver()
            } else showDownloadProgressState(false)
        })
        viewModel.viewIntent.observe(this, Observer {
            if (it == null) return@Observer
            // The activity closes whether or not an app was found for the file.
            if (it.resolveActivity(packageManager) != null) startActivity(Intent.createChooser(it, getString(R.string.open_with)))
            else showActivityToast(this, R.string.no_app_found_for_file)

            finish()
        })
        viewModel.progress.observe(this, Observer {
            if (it == null) return@Observer
            download_progress.progress = it
        })
        viewModel.failed.observe(this, Observer {
            if (it == null) return@Observer
            setRetryState(it)
        })
        viewModel.paused.observe(this, Observer {
            if (it == null) return@Observer
            updateDownloadProgress(it)
        })
        viewModel.loading.observe(this, Observer {
            if (it == null) return@Observer
            // A true value means the main page failed to load; the retry click calls
            // dismissLoading, and once the value becomes false the page is reloaded.
            setRetryState(it, View.OnClickListener { viewModel.dismissLoading() }, R.string.page_load_failed)
            if (!it) web_view.reload()
        })
        viewModel.openRequested.observe(this, Observer {
            page_progress.visibility = if (it == true) View.VISIBLE else View.GONE
        })
        // On recreation with a download already tracked, the URL is not loaded again; the
        // observers above rebuild the UI from the view model's state.
        if (viewModel.downloadId.value != null) return

        lifecycle.addObserver(downloadFinishedReceiver)
        intent.data?.apply {
            // A prefix check, so both http and https are accepted.
            if (scheme?.startsWith("http") == true) {
                // The URL serves as the toolbar title until a committed page replaces it.
                viewModel.fileName.value = toString()
                viewModel.openRequested.value = true
                // This launch has no UI context, so the token check runs off the main thread, and
                // each WebView call is switched back with launch(UI).
                launch {
                    // A missing or expired token needs a new sign-in before the page is loaded
                    when (SecurityToken.getStatus()) {
                        LockState.Empty, LockState.Expired -> {
                            AlertDialogs.SnackbarPresenter.show(R.string.auth_token_expired_reauth)
                            // The page loads only if re-authentication reports success.
                            AuthManager.startFullAuth(this@BrowserActivity) {
                                if (it) launch(UI) { loadPage(this@apply.toString(), savedInstanceState) }
                            }
                        }
                        else -> launch(UI) { loadPage(this@apply.toString(), savedInstanceState) }
                    }
                }
            } else {
                startActivity(Intent(Intent.ACTION_VIEW, this))
                finish()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadPage(url: String, savedInstanceState: Bundle?) {
        // A restored state brings back the WebView history, and no headers are sent again.
        if (savedInstanceState != null) web_view.restoreState(savedInstanceState)
        else {
            val headers = mutableMapOf<String, String>()
            // The bearer token goes only to the server host, compared case-insensitively; a URI
            // with no host never matches.
            if (Uri.parse(url).host.equals(PrilavikOne.serverHost, true)) {
                headers["Authorization"] = "Bearer ${SecurityToken.getToken()}"
            }
            // Adding the maps creates a new map, so the client headers go with every fresh load,
            // with or without the token.
            web_view.loadUrl(url, headers + mapOf(
                "X-Prilavik-MobileClient-Version" to PrilavikOne.versionName,
                "Accept-Language" to UiUtils.getLocaleTag(),
                "UserDeviceType" to "1",
                "X-Prilavik-UtcOffset" to TimeZoneUtils.getUtcOffset().toString()))
        }
        web_view.settings.javaScriptEnabled = true

        web_view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                viewModel.openRequested.value = false
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                viewModel.openRequested.value = false
                url?.apply { viewModel.fileName.value = url }
            }

            // Returning true stops the WebView from loading the URL itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String) =
                    handleExternalLink(Uri.parse(url)) || super.shouldOverrideUrlLoading(view, url)

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                    if (request.isForMainFrame && handleExternalLink(request.url)) true
                    else super.shouldOverrideUrlLoading(view, request)

            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // This callback does not tell frames apart, so any reported error shows the retry
                // state.
                viewModel.loading.value = true
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                if (request.isForMainFrame) viewModel.loading.value = true
            }

            private fun handleExternalLink(url: Uri): Boolean {
                // For example, a link on the server host to another host opens in an outside app
                // and this activity finishes.
                return if (!url.host.equals(PrilavikOne.serverHost, true)) {
                    TimeZoneUtils.openExternally(this@BrowserActivity, url)
                    this@BrowserActivity.finish()
                    true
                } else false
            }
        }
        // Downloads started by the page are passed to the view model, whose downloadStatus then
        // drives the progress UI.
        web_view.setDownloadListener(viewModel.downloadListener)
    }

    private fun showDownloadProgressState(inProgress: Boolean) {
        // Hides the page spinner once a download begins.
        if (inProgress) viewModel.openRequested.value = false
        download_progress.visibility = if (inProgress) View.VISIBLE else View.GONE
        download_progress_label.visibility = if (inProgress) View.VISIBLE else View.GONE
    }

    /**
     * By default the retry click restarts the pending download under the download-failed label;
     * the loading observer supplies a page-reload listener and label instead.
     */
    private fun setRetryState(retry: Boolean, onClickListener: View.OnClickListener = View.OnClickListener {
        viewModel.retryPendingDownload()
    }, retryLabel: Int = R.string.download_failed) {
        val visibility = if (retry) View.VISIBLE else View.GONE
        arrayOf<View>(this.retry, retry_label).forEach {
            it.visibility = visibility
            // The listener is replaced only when the controls are shown.
            if (retry) it.setOnClickListener(onClickListener)
        }
        retry_label.setText(retryLabel)
    }

    private fun updateDownloadProgress(paused: Boolean) {
        // While paused the bar cannot show real progress, so it switches to indeterminate with a
        // waiting-for-network label.
        download_progress.isIndeterminate = paused
        download_progress_label.setText(if (paused) R.string.waiting_for_network else R.string.downloading)
    }

    override fun onBackPressed() {
        if (!web_view.canGoBack()) super.onBackPressed()
        web_view.goBack()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView history so that loadPage can restore it after recreation instead of
        // loading again.
        web_view.saveState(outState)
    }
}
