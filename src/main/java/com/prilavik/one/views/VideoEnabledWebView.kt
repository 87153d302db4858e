package com.prilavik.one.views

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The WebView of web fields: a plain WebView whose HTML5 videos can go full screen through a
 * [VideoChromeClient].
 */
class VideoEnabledWebView : WebView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
