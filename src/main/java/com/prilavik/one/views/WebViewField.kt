/*
 * Embeds a configured WebView in a screen element that shows either inline HTML or a URL, and can
 * route requests for the proxy host through the app's HTTP client. The constructor registers the
 * field with its container. initViews then configures settings, the request client and the height,
 * and adds a VideoChromeClient when the context is a FullScreenHost with a container and a video
 * view; full-screen changes hide or show the system UI and the action bar. bindData chooses
 * between HTML and URL loading, and the back, pause and resume calls delegate to the WebView.
 * FullScreenContainer holds the web view and chrome client only while full screen is on.
 */
package com.prilavik.one.views

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.util.DateUtils
import com.prilavik.one.util.Logger
import com.prilavik.one.util.UiUtils
import com.prilavik.one.viewmodel.AppDefinition
import com.prilavik.one.viewmodel.ViewModel
import com.prilavik.one.control.WebContent
import kotlinx.coroutines.experimental.Dispatchers
import kotlinx.coroutines.experimental.runBlocking
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL

/**
 * Adds a WebView that displays HTML or a URL link.
 */
class WebViewField(context: Context, cloudApplication: AppDefinition,
    webControl: WebContent,
    viewModel: ViewModel?,
    container: AppFieldContainer
) : ElementView<WebContent>(context, cloudApplication, webControl, viewModel),
    BackNavigable,
    ControlView,
    RefreshableField {

    /**
     * Null until initViews assigns it; the delegate methods use safe calls, so before that point
     * they do nothing.
     */
    private var webView: VideoEnabledWebView? = null

    /**
     * Assigned in initViews and changed again by bindData for URL content, so bindData must run
     * after initViews.
     */
    private lateinit var settings: WebSettings

    init {
        // Registering as a view lets the container's bindModel push the view model into this
        // field.
        container.addView(this)
        container.registerComponent(this)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initViews() {
        View.inflate(context, R.layout.app_webview_field, this)

        orientation = LinearLayout.VERTICAL

        val webView = findViewById(R.id.web_view) as VideoEnabledWebView
        settings = webView.settings
        settings.loadWithOverviewMode = true
        settings.builtInZoomControls = true
        // The wide viewport stays off for inline HTML; bindData turns it on only for URL content.
        settings.useWideViewPort = false
        settings.textZoom = 100
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true

        // Mixed HTTP/HTTPS content in browser compatibility mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

        webView.webViewClient = object : WebViewClient() {
            /**
             * Ensure links that the user clicks are loaded locally.
             */
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                // Every navigation, including link clicks, loads in this same WebView; returning
                // true tells WebView the load was handled here.
                view.loadUrl(url)
                return true
            }

            // The request-based overload forwards the URL string to the string overload, so both
            // follow one rule.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString()
                return shouldOverrideUrlLoading(view, url)
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()
                // For controls that are not proxied, default handling applies without the URL
                // being parsed.
                return if (oneControl.isProxied) {
                    shouldInterceptRequest(view, url)
                } else {
                    super.shouldInterceptRequest(view, request)
                }
            }

            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                // Only hosts that match the proxy host, compared case-insensitively, count as
                // proxied; a malformed URL counts as not proxied.
                val proxied = try {
                    val host = URL(url).host
                    host.equals(PrilavikOne.proxyHost, ignoreCase = true)
                } catch (ex: MalformedURLException) { false }

                // Example: a proxied control that loads a page from the proxy host gets
                // fetchResponse, while an image on another host still uses WebView's default
                // handling.
                return if (oneControl.isProxied && proxied) {
                    fetchResponse(url)
                } else {
                    super.shouldInterceptRequest(view, url)
                }
            }
        }

            // Height from the control, otherwise the screen height minus a margin
            val activity = webView.context as Activity
            val screenHeight = UiUtils.getScreenHeight(activity)
            // Example: a control height of 5 gives 5 * 90 = 450 px; a height of 0, or fullScreen
            // set, on a 1920 px screen gives 1920 - 300 = 1620 px.
            val height: Int =
                if (oneControl.height != 0 && !oneControl.fullScreen) {
                    oneControl.height * 90
                } else {
                    screenHeight - 300
                }

            // Reassigning the layout params makes the view apply the new height.
            val params = webView.layoutParams
            params.height = height
            webView.layoutParams = params

        this.webView = webView

        val containerHost = context
        // Full-screen video is set up only when the context is a FullScreenHost that already has a
        // container and a video view; otherwise no chrome client is set.
        if (containerHost is FullScreenHost) {
            val fullScreenContainer = containerHost.getFullScreenContainer()
            if (fullScreenContainer != null) {
                val videoView = containerHost.getVideoView()
                if (videoView != null) {
                    val chromeClient: VideoChromeClient =
                        VideoChromeClient(videoView, fullScreenContainer, null, this.webView)

                    chromeClient.setFullScreenListener(object : VideoChromeClient.FullScreenListener {
                        override fun onFullScreenChanged(fullScreen: Boolean) {
                            val appCompatActivity = context as AppCompatActivity
                            val actionBar = appCompatActivity.supportActionBar

                            val systemUiVisibility: Int
                            if (fullScreen) {
                                // The container gets the web view and client only while full
                                // screen is on, so its handleBackPress can leave full screen
                                // first.
                                fullScreenContainer.webChromeClient = chromeClient
                                fullScreenContainer.webView = this@WebViewField.webView
                                systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                                actionBar?.hide()
                            } else {
                                // Clearing both makes handleBackPress and pauseWebView do nothing
                                // once full screen ends.
                                fullScreenContainer.webChromeClient = null
                                fullScreenContainer.webView = null
                                systemUiVisibility = 0
                                actionBar?.show()
                            }
                            // A value of 0 restores the default system UI after the view leaves
                            // full screen.
                            appCompatActivity.window.decorView.systemUiVisibility = systemUiVisibility
                        }
                    })

                    this.webView?.webChromeClient = chromeClient
                }
            }
        }
    }

    override fun bindData() {
        // HTML takes precedence if it's not empty
        val hasHtml = oneControl.hasHtmlContent()
        // Proxied controls skip inline HTML and take the URL branch even when HTML is present.
        if (hasHtml && !oneControl.isProxied) {
            var html = viewModel.resolveBindings(oneControl.htmlContent)

            // Null or empty resolved HTML is replaced with a minimal page that holds only a line
            // break and a rule.
            if (html.isNullOrEmpty()) {
                html = "<html><body><br/><hr></body></html>"
            }

            val htmlHeader = "<style>img{display: inline;height: auto;max-width: 100%;}</style>"
            // The style block is appended after the document rather than placed in a head; it
            // limits images to the view's width and keeps their aspect ratio.
            html += htmlHeader
            // The HTML is loaded Base64-encoded with the base64 flag, so characters such as '#'
            // and '%' are not read as URL syntax.
            webView?.loadData(Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64")
        } else if (DateUtils.isValidUrl(oneControl.url)) {
            val unresolvedUrl = oneControl.url

            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true

            var url = viewModel.resolveBindings(unresolvedUrl)
            if (!url.isNullOrBlank()) {
                if (oneControl.isProxied) {
                    // The proxy URL is prefixed to the resolved URL, so its requests reach the
                    // proxy host and shouldInterceptRequest hands them to fetchResponse.
                    url = PrilavikOne.proxyUrl + url

                    Logger.log("Web Proxy URL:$url")
                }

                // Load PDFs through the Google Docs viewer
                if (url.contains(".pdf")) {
                    webView?.loadUrl("http://docs.google.com/gview?embedded=true&url=" + Uri.encode(url))
                } else {
                    webView?.loadUrl(url)
                }
            }
        }
    }

    override fun canGoBack(): Boolean {
        // Returns false before initViews has created the web view.
        return webView?.canGoBack() ?: false
    }

    override fun goBack() {
        webView?.goBack()
    }

    override fun onPause() {
        webView?.onPause()
    }

    override fun onResume() {
        webView?.onResume()
    }

    interface FullScreenHost {
        fun attachContainer(container: FullScreenContainer)

        fun getVideoView(): View?

        fun getFullScreenContainer(): FullScreenContainer?
    }

    class FullScreenContainer(context: Context) : FrameLayout(context) {
        internal var webView: VideoEnabledWebView? = null

        internal var webChromeClient: VideoChromeClient? = null

        /**
         * A back press goes first to the chrome client, which may leave full screen, and then to
         * the page history; false means the host should handle the press itself.
         */
        fun handleBackPress(): Boolean {
            val webView = webView
            if (webView != null) {
                val chromeClient = webChromeClient
                if (chromeClient != null && chromeClient.onBackPressed()) {
                    return true
                } else if (webView.canGoBack()) {
                    webView.goBack()
                    return true
                }
            }

            return false
        }

        fun pauseWebView() {
            val webView = webView
            if (webView != null) {
                // handleBackPress runs first so the chrome client can leave full screen before the
                // pause; it may instead move the page back one step.
                handleBackPress()
                webView.onPause()
            }
        }
    }

    companion object {

        /**
         * Only a FullScreenHost context gets a container, which starts hidden, fills its parent
         * and is handed to the host through attachContainer; other contexts get null and a log
         * message.
         */
        fun createFullScreenContainer(context: Context): View? {
            if (context is FullScreenHost) {
                val container = FullScreenContainer(context)
                container.layoutParams =
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)
                container.visibility = View.GONE
                context.attachContainer(container)
                return container
            } else {
                Logger.log("You need to pass a SupportsFullScreen instance " +
                    "to AppWebViewField.createFullScreenVideoContainer!")
                return null
            }
        }

        /**
         * Fetches the URL with the app's HTTP client and returns the response
         * with its content type and encoding.
         * */
        private fun fetchResponse(url: String): WebResourceResponse {
            var mimeType: String? = null
            var encoding: String? = null
            var inputStream: InputStream? = null

            // shouldInterceptRequest must return a response synchronously, so runBlocking holds
            // the calling thread until the HTTP call on the IO dispatcher completes.
            val response = runBlocking(Dispatchers.IO) {
                HttpHelper.get(url, withBaseUrl = false, requireToken = false)
            }

            // When there is no HTTP response, the result carries a null type, null encoding and
            // null stream.
            val okResponse = response.response ?: return WebResourceResponse(
                mimeType, encoding, inputStream
            )

            val okBody = okResponse.body()
            if (okBody != null) {
                val contentType = okBody.contentType()
                if (contentType != null) {
                    // Example: the content type 'text/html; charset=utf-8' yields mimeType
                    // 'text/html' and encoding 'UTF-8'.
                    mimeType = "${contentType.type()}/${contentType.subtype()}"
                    val charset = contentType.charset()
                    if (charset != null) {
                        encoding = charset.name()
                    }
                }

                // The body stream is passed on unread, and WebView consumes it.
                inputStream = okBody.byteStream()
            }

            return WebResourceResponse(mimeType, encoding, inputStream)
        }

    }

}
