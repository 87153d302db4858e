/*
 * Provides the image helpers for the Android app: sizing and unit conversion, bitmap drawing
 * (letter avatars, rounded masks, rotation), drawable lookup and resizing, and loading images for
 * Image controls and profile pictures. Remote images reach views through PicassoManager once
 * resolveUrl has turned a binding template into a normalized, density-specific, proxied URL. Local
 * bitmaps go from content URIs through a two-pass sampled decode and then an EXIF rotation check.
 * The object shares one regex matcher and a weak set of already-styled activities. Its icon-size
 * fields are read from resources when the object is first used.
 */
package com.prilavik.one.image

import android.app.Activity
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.control.Image
import com.prilavik.one.util.DateUtils
import com.prilavik.one.util.Logger
import com.prilavik.one.util.UiUtils
import com.prilavik.one.util.UserInfo
import com.prilavik.one.viewmodel.ViewModel
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.util.Collections
import java.util.WeakHashMap
import java.util.regex.Pattern
import kotlinx.coroutines.experimental.Dispatchers
import kotlinx.coroutines.experimental.withContext

@Suppress("MemberVisibilityCanBePrivate")
object ImageUtils {
    /**
     * Receives the loaded drawable, or null when the image control is invalid or the remote bitmap
     * did not arrive.
     */
    interface DrawableCallback {
        fun onDrawableReady(drawable: Drawable?)
    }

    data class Size(val width: Int, val height: Int)

    /**
     * Matches only '@', one digit and 'x' or 'X' as the whole input, so a three-character window
     * before the extension is tested against it.
     */
    private val resolutionSuffixMatcher = Pattern.compile("@\\d[xX]").matcher("") // "@1x", "@2X", etc.

    // Activities whose status bar flags have already been set
    private val styledActivities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    /**
     * These sizes are read from PrilavikOne.instance during object initialisation, so the
     * application instance must exist before ImageUtils is first touched.
     */
    @JvmField
    val defaultActionIconSize = getDimenPixelSize(R.dimen.default_action_icon_size)
    @JvmField
    val defaultIconSize = getDimenPixelSize(R.dimen.default_icon_size)
    val presetProfileSize = getDimenPixelSize(R.dimen.preset_profile_size)

    /**
     * Fits the longer side to maxSize and scales the other side in proportion; 200x400 with
     * maxSize 100 gives 50x100, and a square input takes the else branch and becomes maxSize x
     * maxSize.
     */
    @JvmStatic
    fun computeScaledSize(width: Int, height: Int, maxSize: Int): Size {
        return if (height > width) {
            Size(
                Math.round(width / (height.toFloat() / maxSize.toFloat())),
                maxSize
            )
        } else {
            Size(
                maxSize,
                Math.round(height / (width.toFloat() / maxSize.toFloat()))
            )
        }
    }

    /**
     * Uses system display density and truncates, so 3 dp at density 1.5 is 4.5 and becomes 4 px.
     */
    @JvmStatic
    fun dpToPx(dp: Int): Int {
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    /**
     * Does nothing below Lollipop, where window status bar colour cannot be set this way.
     */
    fun setStatusBarColor(activity: Activity, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window

            // The window flags are changed once per activity; the weak-keyed set lets finished
            // activities be collected without removal here.
            if (!styledActivities.contains(activity)) {
                // Clear statusbar translucent_mod and add drawsystembarbackgrounds flags
                // so we can styled the statusbar background
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

                styledActivities.add(activity)
            }

            window.statusBarColor = color
        }
    }

    /**
     * Logs and returns null for a null context instead of throwing.
     */
    @JvmStatic
    fun getDrawable(context: Context?, resId: Int): Drawable? {
        return if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                context.getDrawable(resId)
            } else {
                // The older Resources.getDrawable overload is used only on pre-Lollipop devices.
                context.resources.getDrawable(resId)
            }
        } else {
            Logger.error("ImageUtils.getDrawable - context is null")
            null
        }
    }

    /**
     * Draws the upper-cased text centred on a light grey square, then passes it through
     * roundBitmapCorners, whose default size makes the returned bitmap 152x152 whatever size was
     * given.
     */
    @Suppress("NAME_SHADOWING")
    fun createLetterAvatar(
        text: String,
        size: Size = Size(96, 96)
    ): Bitmap {
        val backgroundPaint = Paint()
        val textPaint = Paint()
        backgroundPaint.color = Color.parseColor("#dddddd")
        textPaint.color = Color.parseColor("#333333")
        // A 96 px high avatar gets a text size of 96 / 2.4 = 40 px.
        textPaint.textSize = size.height / 2.4f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.isAntiAlias = true

        val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val xPos = canvas.width / 2.0f
        // Ascent is negative and descent positive, so subtracting their average moves the baseline
        // until the glyphs sit around the vertical centre.
        val yPos = canvas.height / 2.0f - (textPaint.descent() + textPaint.ascent()) / 2.0f

        canvas.drawRect(0f, 0f, size.width.toFloat(), size.height.toFloat(), backgroundPaint)
        val text = text.toUpperCase()
        canvas.drawText(text, xPos, yPos, textPaint)

        // Only the bitmap and a radius of 100 are passed, so the default 152x152 output size
        // applies.
        return roundBitmapCorners(bitmap, 100)
    }

    /**
     * Scales the source to size without keeping its aspect ratio and returns a new bitmap that is
     * transparent outside a rounded rectangle.
     */
    fun roundBitmapCorners(bitmap: Bitmap, cornerRadiusPx: Int, size: Size = Size(152, 152)): Bitmap {
        // Negative radii are clamped to 0, which leaves square corners.
        val radius = if (cornerRadiusPx < 0) 0f else cornerRadiusPx.toFloat()
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, size.width, size.height, true)
        val mask = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(mask)
        canvas.drawARGB(0, 0, 0, 0)
        val paint = Paint()
        paint.isAntiAlias = true
        // -0x1 is opaque white; only the mask's alpha matters for the SRC_IN step that follows.
        paint.color = -0x1
        val rect = Rect(0, 0, scaledBitmap.width, scaledBitmap.height)
        val rectF = RectF(rect)
        canvas.drawRoundRect(rectF, radius, radius, paint)
        // SRC_IN keeps the scaled bitmap only where the mask is already opaque, which cuts it to
        // the rounded shape.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(scaledBitmap, rect, rect, paint)
        return mask
    }

    /**
     * Returns null for a null drawable and for any type other than BitmapDrawable or IconDrawable.
     */
    @JvmStatic
    fun resizeDrawable(drawable: Drawable?, targetSize: Int): Drawable? {
        if (drawable != null) {
            if (drawable is BitmapDrawable) {
                return scaleDrawable(drawable, drawable.bitmap, targetSize)
            } else if (drawable is IconDrawable) {
                // IconDrawable is resized in place, so the caller's instance is changed and
                // returned.
                drawable.setSize(targetSize, targetSize)
                return drawable
            }
        }

        return null
    }

    /**
     * Scales so the longer side equals targetSize; when the width would not change, the original
     * drawable is returned.
     */
    private fun scaleDrawable(drawable: Drawable, bitmap: Bitmap?, targetSize: Int): Drawable {
        val height = bitmap?.height ?: drawable.intrinsicHeight
        val width = bitmap?.width ?: drawable.intrinsicWidth

        val scaledSize = computeScaledSize(width, height, Math.round(targetSize.toFloat()))
        // Only the width is compared: a 100x200 bitmap with target 200 scales to 100x200, so it is
        // returned unchanged.
        if (width == scaledSize.width) {
            return drawable
        }

        if (bitmap != null) {
            // Filtering is off, so scaling uses nearest-neighbour sampling.
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledSize.width, scaledSize.height, false)
            return BitmapDrawable(PrilavikOne.instance.resources, scaledBitmap)
        } else {
            // Only bitmap drawables are scaled
            return drawable
        }
    }

    /**
     * Reopens the URI separately from the bitmap to read its EXIF tag; if the stream is null or
     * reading fails, the input bitmap is returned unrotated.
     */
    @JvmStatic
    fun correctExifRotation(context: Context, bitmap: Bitmap, uri: Uri): Bitmap {
        var inputStream: InputStream? = null
        try {
            inputStream = context.contentResolver.openInputStream(uri) ?: return bitmap

            val exif = ExifInterface(inputStream)
            // EXIF orientation 3, 6 and 8 map to 180, 90 and 270 degrees; mirrored and missing
            // orientations leave the bitmap as is.
            return when (exif.getAttribute("Orientation")?.toLowerCase()) {
                "3" -> rotateBitmap(bitmap, 180)
                "6" -> rotateBitmap(bitmap, 90)
                "8" -> rotateBitmap(bitmap, 270)
                else -> bitmap
            }
        } catch (e: IOException) {
            // The exception is logged and the original bitmap is returned after the finally block
            // closes the stream.
            Logger.error("Unable to access image at $uri to check for rotation.", e)
        } finally {
            try {
                inputStream?.close()
            } catch (ignored: IOException) {
            }
        }

        return bitmap
    }

    /**
     * Builds a new bitmap through a rotation matrix, so 90 and 270 degrees swap width and height;
     * the source is not modified.
     */
    private fun rotateBitmap(source: Bitmap, angle: Int): Bitmap {
        val width = source.width
        val height = source.height
        val matrix = Matrix()
        matrix.postRotate(angle.toFloat())
        return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
    }

    /**
     * Returns false if the image control has nothing to show.
     */
    fun loadImageControlInto(imageControl: Image?, targetView: ImageView, viewModel: ViewModel): Boolean {
        // An invalid or missing control shows nothing and reports false.
        if (imageControl == null || !imageControl.isValid) {
            return false
        }

        // A local IconDrawable takes precedence over any remote URL.
        val drawable = getImageControlDrawable(imageControl)
        if (drawable != null) {
            val iconDrawable = drawable as IconDrawable
            iconDrawable.setSize(defaultActionIconSize, defaultActionIconSize)
            targetView.setImageDrawable(drawable)
        } else {
            // If the control's URL cannot be resolved, the view is left untouched and false is
            // returned.
            val imageUrl = imageControl?.resolveUrl(viewModel) ?: return false
            PicassoManager.display(
                targetView,
                imageUrl,
                false,
                null,
                Size(defaultActionIconSize, defaultActionIconSize)
            )
        }

        return true
    }

    /**
     * Reads from the application's resources rather than a caller context, so no Context parameter
     * is needed.
     */
    @JvmStatic
    fun getDimenPixelSize(resourceId: Int): Int {
        return PrilavikOne.instance.resources.getDimensionPixelSize(resourceId)
    }

    fun getFloatResource(resourceId: Int): Float {
        val theValue = TypedValue()
        // With resolveRefs true, references are followed first; the final value must be a float
        // for TypedValue.float to be meaningful.
        PrilavikOne.instance.resources.getValue(resourceId, theValue, true);
        return theValue.float
    }

    /**
     * Only controls that report hasImage produce a drawable; others return null so callers fall
     * back to a URL.
     */
    @JvmStatic
    fun getImageControlDrawable(imageControl: Image): Drawable? {
        if (imageControl.hasImage()) {
            return IconDrawable.fromImageControl(imageControl)
        }

        return null
    }

    /**
     * The callback is called synchronously for invalid controls and for local drawables, and later
     * through PicassoManager for remote ones.
     */
    @JvmStatic
    fun loadImageControl(imageControl: Image, viewModel: ViewModel, callback: DrawableCallback) {
        // Invalid controls report null at once rather than trying a URL.
        if (!imageControl.isValid) {
            callback.onDrawableReady(null)
            return
        }

        val drawable = getImageControlDrawable(imageControl)
        if (drawable != null) {
            callback.onDrawableReady(drawable)
            return
        }

        // When resolveUrl yields null, no load is started and the callback is not called at all.
        imageControl.resolveUrl(viewModel)?.let { imageUrl ->
            PicassoManager.loadBitmap(
                { bitmap: Bitmap? ->
                    callback.onDrawableReady(
                        if (bitmap != null) BitmapDrawable(PrilavikOne.instance.resources, bitmap) else null
                    )
                },
                imageUrl, false
            )
        }
    }

    /**
     * Only IconDrawable gets the default action icon size; other drawables keep their intrinsic
     * bounds.
     */
    @JvmStatic
    fun setIconDrawable(icon: Drawable, textView: TextView) {
        (icon as? IconDrawable)?.run {
            setSize(defaultActionIconSize, defaultActionIconSize)
        }

        // The icon becomes the left compound drawable and replaces any existing top, right and
        // bottom ones with null.
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
    }

    /**
     * Plain substring checks against two path forms that contain the app id.
     */
    private fun isAppFileUrl(url: String, appId: String): Boolean {
        return url.contains("/applications/$appId")
                || url.contains("/api/v2/app/files/$appId")
    }

    /**
     * xyz@3x.png -> xyz.png on a 1x density, xyz@2x.png on a 2x density.
     *
     * Assumes [url] is valid.
     */
    private fun resolveDensityUrl(url: String?, viewModel: ViewModel): String? {
        if (url == null) {
            return null
        }

        val appId = viewModel.appName
        // URLs outside this app's files are returned as given, without density handling.
        if (!isAppFileUrl(url, appId)) {
            return url
        }

        val density = Resources.getSystem().displayMetrics.density
        var dotIndex = url.lastIndexOf('.')
        val startIndex = dotIndex - 3 // '@1x.ext'
        var currentSuffix: String = ""
        var cleanUrl = url

        if (startIndex >= 0) {
            val preExtension = url.substring(startIndex, dotIndex)

            // The shared matcher is reset onto the three characters before the extension.
            resolutionSuffixMatcher.reset(preExtension)
            if (resolutionSuffixMatcher.matches()) {
                val prePrefix = url.substring(0, startIndex)
                val postSuffix = url.substring(dotIndex)
                cleanUrl = prePrefix + postSuffix
                // Removing the three suffix characters moves the dot to where the suffix started,
                // so startIndex is the dot position in cleanUrl.
                dotIndex = startIndex // The dot index of the clean version
                currentSuffix = preExtension
            }
        }

        // The @4x and @1.5x variants are chosen only when appVersionCode is 7 or higher.
        val hasFractionalDensity = viewModel.appVersionCode >= 7

        // Density 3.5 gives "@3x"; density 1.5 with an app version below 7 gives "", which means
        // the URL without a suffix.
        val targetSuffix = when {
            hasFractionalDensity && density >= 4.0 -> "@4x"
            density >= 3.0 -> "@3x"
            density >= 2.0 -> "@2x"
            hasFractionalDensity && density >= 1.5 -> "@1.5x"
            else -> "" // Use clean url
        }

        return if (targetSuffix.equals(currentSuffix, true)) {
            url
        } else {
            val prefix = cleanUrl.substring(0, dotIndex)
            val postfix = cleanUrl.substring(dotIndex)
            prefix + targetSuffix + postfix
        }
    }

    /**
     * Loads image with pic-url, email-pic or letters based on initials
     *
     * @param userName name of the user to base letter-avatar on
     * @param email user-email used to load the profile picture from the server
     * @param picUrl user-provided themed picture url
     */
    fun loadProfilePicture(target: ImageView, userName: String, email: String, picUrl: String) {
        // An empty name gives empty initials and a blank avatar.
        var initials = userName
        if (userName.isNotEmpty()) {
            val builder = StringBuilder()
            // Initials of at most the first two words of the name
            val words = Regex("\\s+").split(userName, 0).withIndex().takeWhile { it.index < 2 }
            // Only the first two whitespace-separated words count, so "Ada Lovelace King" gives
            // "AL".
            for (indexedWord in words) {
                if (DateUtils.hasText(indexedWord.value)) {
                    builder.append(indexedWord.value[0])
                }
            }
            initials = builder.toString()
        }

        // The letter avatar is the placeholder for remote loads and the final image when neither
        // picUrl nor email is set.
        val bitmap = createLetterAvatar(initials)

        // picUrl wins over email, and email wins over the letter avatar.
        if (picUrl.isNotBlank()) {
            // If logged-in user bind the user's profile image, otherwise load from url
            if (picUrl.equals(UserInfo.getProfileImageUrl(), true)) {
                UserInfo.bindProfileImage(target)
            } else {
                PicassoManager.display(target, picUrl, true, BitmapDrawable(PrilavikOne.instance.resources, bitmap))
            }

            return
        } else if (email.isNotBlank()) {
            // build profile picture url and load

            val encodedEmail = URLEncoder.encode(email.toLowerCase(), "UTF-8")
            // The email is lower-cased and URL-encoded first, and that encoded form is also what
            // is compared with the logged-in user's encoded email.
            val profilePicUrl = String.format("%s/api/v2/profile/pic/?email=%s", PrilavikOne.getServerBaseUrl(), encodedEmail)

            // If logged-in user bind the user's profile image, otherwise load from url
            if (encodedEmail.equals(UserInfo.getEncodedEmail(), true)) {
                UserInfo.bindProfileImage(target)
            } else {
                PicassoManager.display(target, profilePicUrl, true, BitmapDrawable(PrilavikOne.instance.resources, bitmap))
            }

            return
        }

        // Reached only when both picUrl and email are blank.
        target.setImageBitmap(bitmap)
    }

    /**
     * Returns null for a blank template, a null binding result or a result starting with "?hash";
     * otherwise the result is normalized, density-adjusted and proxied, in that order.
     */
    @JvmStatic
    fun resolveUrl(urlTemplate: String?, viewModel: ViewModel, auth: Boolean): String? {
        if (urlTemplate == null || urlTemplate.isBlank()) {
            return null
        }

        // The "[chart]" token is removed before bindings are resolved.
        val resolvedUrl = viewModel.resolveBindings(urlTemplate.replace("[chart]", ""))

        if (resolvedUrl == null || resolvedUrl.startsWith("?hash")) {
            return null
        }

        // Normalizing first means the density step examines the normalized form of the URL.
        val url = UiUtils.normalizeUrl(resolvedUrl)
        val densityUrl = resolveDensityUrl(url, viewModel)
        return UiUtils.proxyUrl(densityUrl, auth)
    }

    /**
     * Stretches the decoded resource to the default display's exact pixel size without preserving
     * aspect ratio.
     */
    fun createScreenSizedDrawable(context: Activity, imageResource: Int): BitmapDrawable {
        val displayMetrics = DisplayMetrics()
        context.windowManager.defaultDisplay.getMetrics(displayMetrics)

        val bitmap = BitmapFactory.decodeResource(context.resources, imageResource)
        val bd = BitmapDrawable(
            context.resources,
            Bitmap.createScaledBitmap(
                bitmap,
                displayMetrics.widthPixels,
                displayMetrics.heightPixels,
                false
            )
        )
        // FILL gravity makes the drawable cover its bounds in both directions.
        bd.gravity = Gravity.FILL

        return bd
    }

    /**
     * Runs on the IO dispatcher; a missing file is logged and yields null, and the descriptor is
     * closed in every path.
     */
    suspend fun decodeSampledBitmap(context: Context, imagePath: Uri, targetWidth: Int): Bitmap? = withContext(Dispatchers.IO) {
        var afd: AssetFileDescriptor? = null

        try {
            try {
                afd = context.contentResolver.openAssetFileDescriptor(imagePath, "r")
            } catch (e: FileNotFoundException) {
                Logger.error(e.message, e)
            }

            if (afd != null) {
                val options = BitmapFactory.Options()
                // The sample size comes from a bounds-only pass over the same descriptor before
                // the full decode.
                options.inSampleSize = calculateInSampleSize(targetWidth, afd)

                // A failed decode returns null; a successful one is passed to correctExifRotation,
                // which opens the URI again.
                BitmapFactory.decodeFileDescriptor(afd.fileDescriptor, null, options)?.let { correctExifRotation(context, it, imagePath) }
            } else {
                null
            }
        } finally {
            // Failures while closing are logged as warnings and do not replace the result.
            try {
                afd?.close()
            } catch (e: IOException) {
                Logger.warning(e.message, e)
            }
        }
    }

    /**
     * Returns 1 when neither side exceeds targetWidth; otherwise returns a power of two chosen
     * from the longer side.
     */
    suspend fun calculateInSampleSize(targetWidth: Int, afd: AssetFileDescriptor): Int = withContext(Dispatchers.IO) {
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }

        // With inJustDecodeBounds only outWidth and outHeight are filled; no pixel memory is
        // allocated.
        BitmapFactory.decodeFileDescriptor(afd.fileDescriptor, null, options)

        // Calculate inSampleSize
        if (options.outHeight > targetWidth || options.outWidth > targetWidth) {
            // Despite the name, this ratio is targetWidth over the longer side of the image.
            val heightRatio = targetWidth / Math.max(options.outHeight, options.outWidth).toDouble()

            // log(ratio) / log(0.5) is -log2(ratio), rounded and used as the exponent: a 2000 px
            // side with target 500 gives ratio 0.25, exponent 2 and sample 4; a 1200 px side gives
            // ratio 0.417, exponent 1.26 rounded to 1 and sample 2.
            Math.pow(2.0, Math.round(Math.log(heightRatio) / Math.log(0.5)).toInt().toDouble()).toInt()
        } else {
            1
        }
    }
}
