package com.prilavik.one.views

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout

/**
 * Chrome client that shows a web page's full-screen video: the video view goes into
 * [videoContainer] (made visible) while [nonVideoView] (the normal content) is hidden; leaving full
 * screen undoes both. [loadingView] is shown while a video loads.
 */
class VideoChromeClient(
    private val nonVideoView: View,
    private val videoContainer: ViewGroup,
    private val loadingView: View?,
    private val webView: VideoEnabledWebView?
) : WebChromeClient() {

    interface FullScreenListener {
        fun onFullScreenChanged(fullScreen: Boolean)
    }

    private var fullScreenListener: FullScreenListener? = null
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null

    val isFullScreen: Boolean
        get() = customView != null

    fun setFullScreenListener(listener: FullScreenListener?) {
        fullScreenListener = listener
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        if (customView != null) {
            // Already full screen: the new view is refused.
            callback.onCustomViewHidden()
            return
        }
        customView = view
        customViewCallback = callback
        nonVideoView.visibility = View.INVISIBLE
        videoContainer.addView(view, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        videoContainer.visibility = View.VISIBLE
        fullScreenListener?.onFullScreenChanged(true)
    }

    override fun onHideCustomView() {
        val view = customView ?: return
        videoContainer.visibility = View.GONE
        videoContainer.removeView(view)
        nonVideoView.visibility = View.VISIBLE
        customView = null
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        fullScreenListener?.onFullScreenChanged(false)
    }

    override fun getVideoLoadingProgressView(): View? {
        return if (loadingView != null) {
            loadingView.visibility = View.VISIBLE
            loadingView
        } else {
            super.getVideoLoadingProgressView()
        }
    }

    /**
     * Leaves full screen if a video is shown there.
     * @return true if the back press was used for that
     */
    fun onBackPressed(): Boolean {
        return if (isFullScreen) {
            onHideCustomView()
            true
        } else {
            false
        }
    }
}
