package com.prilavik.one.image

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.http.TimeZoneUtils
import com.prilavik.one.push.Preferences
import com.prilavik.one.util.Logger
import com.prilavik.one.util.UiUtils
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

object PicassoManager {

    // True when Picasso is initialized.
    private var initialized: Boolean = false

    // The callback targets need to have a strong references. Otherwise they become eligble for garbage
    // collection when the load is run while the screen is off, and thus the callback is never invoked.
    private val strongReferences: MutableSet<CallbackTarget> by lazy {
        mutableSetOf<CallbackTarget>()
    }

    private fun initPicasso() {
        if (!initialized) {
            // Checked again inside the lock so that threads racing past the first check build and
            // register only one instance. Picasso.setSingletonInstance throws if it is called a
            // second time.
            synchronized(PicassoManager::class.java) {
                if (!initialized) {
                    val builder = OkHttpClient.Builder()
                            .addInterceptor(ImageRequestInterceptor)
                    // Only set the cache if the user hasn't turned it off.
                    if (Preferences.cacheEnabled.get() == true) {
                        builder.cache(Cache(PrilavikOne.instance.cacheDir, PrilavikOne.cacheQuotaBytes))
                    }
                    val okHttpDownloader = OkHttp3Downloader(builder.build())
                    val builtPicasso = Picasso.Builder(PrilavikOne.instance)
                            .downloader(okHttpDownloader).indicatorsEnabled(false).build()
                    Picasso.setSingletonInstance(builtPicasso)
                    // This is set only after the singleton is registered, so no caller reaches
                    // Picasso.get() before the custom client is installed.
                    initialized = true
                }
            }
        }
    }

    /**
     * @param useTextureSize Set to `true` if the image will be used as a texture that is painted. The size of the
     * created bitmap will be such that it covers the imgVw.
     * @param imageSize The size to load the image into. Set to `null` for full size image.
     * @param callback Can be set to null if there is no need for notification about when the picture has been loaded.
     */
    @JvmStatic
    @JvmOverloads
    fun display(imgVw: ImageView, url: String, useTextureSize: Boolean = false, placeholder: Drawable? = null, imageSize: ImageUtils.Size? = null, callback: Callback? = null) {
        initPicasso()
        // Singleton instance of the Picasso instance.
        val picasso = Picasso.get()
        // An empty url (an app without an icon) shows the placeholder, as Picasso does for null.
        val requestBuilder = picasso.load(url.takeIf { it.isNotEmpty() }).transform(
                if (useTextureSize)
                    TextureSizeTransformation()
                else
                    DefaultTransformation())
                        .apply {
                            configureRequest(this)
                        }
        imageSize?.let { requestBuilder.resize(it.width, it.height).centerInside() }
        placeholder?.let { requestBuilder.placeholder(placeholder).error(placeholder) }
        requestBuilder.into(imgVw, callback)
    }

    /**
     * Loads a bitmap from an URL.
     *
     * @param useTextureSize Set to `true` if the image will be used as a texture that is painted. The size of the
     * created bitmap will be such that it covers the imgVw.
     * @param imageSize The size to load the image into. Set to `null` for full size image.
     */
    fun loadBitmap(callback: (Bitmap?) -> Unit, url: String, useTextureSize: Boolean = false, imageSize: ImageUtils.Size? = null) {
        initPicasso()
        // Singleton instance of the Picasso instance.
        val picasso = Picasso.get()
        val requestBuilder = picasso
                .load(url)
                .apply {
                    configureRequest(this)
                }
        imageSize?.let { requestBuilder.resize(it.width, it.height).centerInside() }
        if (useTextureSize)
            requestBuilder.transform(TextureSizeTransformation())
        else
            requestBuilder.transform(DefaultTransformation())
        val callbackTarget = CallbackTarget(callback)
        // Stays in the set until onBitmapLoaded or onBitmapFailed removes it.
        strongReferences.add(callbackTarget)
        requestBuilder.into(callbackTarget)
    }

    private class CallbackTarget (
            private val callback: ((Bitmap?) -> Unit)?) : Target {

        companion object {
            private var instanceCount: Int = 0
        }
        /**
         * A counter-based hash together with identity equality keeps each target a separate set
         * entry, even when two targets wrap the same callback. Removal then drops exactly this
         * instance.
         */
        private val hashId = instanceCount++

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom) {
            // Removed before the callback runs, so the target is released even if the callback
            // throws.
            strongReferences.remove(this)
            callback?.invoke(bitmap)
        }

        override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
            Logger.logInfo("Image load failed.", e)
            strongReferences.remove(this)
            // A failed load reaches the caller as null, the same as a missing bitmap.
            callback?.invoke(null)
        }

        override fun equals(other: Any?): Boolean = other === this

        override fun hashCode(): Int = hashId
    }

    // Singleton interceptor that will add headers to all requests.
    private object ImageRequestInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            Logger.log("Loading picture from ${chain.request().url()}.")

            val requestBuilder = chain.request().newBuilder()
                    .header("X-Prilavik-MobileClient-Version", PrilavikOne.versionName)
                    .header("Accept-Language", UiUtils.getLocaleTag())
                    .header("UserDeviceType", "1")
                    .header("X-Prilavik-UtcOffset", TimeZoneUtils.currentUtcOffset().toString())

            // The bearer token is added only when PrilavikOne.serverHost equals, ignoring case, the
            // value taken from the request URL. Images from other hosts get no Authorization
            // header.
            if (PrilavikOne.serverHostValue.equals(chain.request().url().host(), true))
                requestBuilder.header("Authorization", "Bearer ${SecurityToken.token}")

            // Proceed with the request.
            val response = chain.proceed(requestBuilder.build())
            // A 404 is treated as expected and not logged. Every response is passed on unchanged.
            if (response.code() != 200 && response.code() != 404)
                Logger.log("PicassoManager.intercept - Error getting image: ${response.code()}")
            return response
        }
    }

    /**
     * @param requestBuilder that will be updated with information about caching from Preferences.
     */
    private fun configureRequest(requestBuilder: RequestCreator): RequestCreator {
        if (Preferences.cacheEnabled.get() == true) {
            // If cache is enabled then use it when we're not online so we can get the image.
            if (!PrilavikOne.isOnline())
                requestBuilder.networkPolicy(NetworkPolicy.OFFLINE)
        } else {
            // If no cache is setup force no caching and no store.
            requestBuilder.networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
        }
        return requestBuilder
    }
}
