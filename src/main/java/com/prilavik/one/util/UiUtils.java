package com.prilavik.one.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.prilavik.one.R;
import com.prilavik.one.PrilavikOne;
import com.prilavik.one.control.ViewElement;
import com.prilavik.one.logic.expression.ExpressionEvaluator;
import com.prilavik.one.viewmodel.AppDefinition;
import com.prilavik.one.viewmodel.ViewModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class UiUtils {

  /**
   * Rewrites a URL by pointing it at the app's image proxy.
   * @param url the URL of the target image.
   * @param value if {@code false} the url is not rewritten but returned unchanged.
   * @return the rewritten URL, except if {@code value} is {@code false} or encoding fails.
   */
  public static String proxyUrl(String url, boolean value) {
    // When value is true, url must be non-null: its bytes are read before anything else. The bytes
    // come from the platform default charset.
    if (value) {
      // The transformed bytes become a String and are then URL-encoded, so they can travel as the
      // single burl query parameter of the proxy endpoint.
      String encodedUrl = new String(
          org.apache.commons.codec.binary.Base64.encodeBase64(url.getBytes()));
      try {
        // Java always supports UTF-8, so in practice the catch below does not run. If it did, the
        // caller would get the unproxied url.
        encodedUrl = URLEncoder.encode(encodedUrl, "UTF-8");
        String proxiedUrl = String.format("%s/api/v2/remoteweb/img/?burl=%s", PrilavikOne.getBaseUrl(), encodedUrl);
        Logger.debug("Proxied URL for " + url + " is " + proxiedUrl);
        return proxiedUrl;
      } catch (UnsupportedEncodingException e1) {
        return url;
      }
    }
    return url;
  }

  /**
   * Parses the URL and writes it out again in normalized form.
   * @param url the URL to normalize
   * @return a normalized URL, or the given one if it can't be parsed
   */
  public static String normalizeUrl(String url) {
    okhttp3.HttpUrl result = okhttp3.HttpUrl.parse(url);
    return result != null ? result.toString() : url;
  }

  /**
   * Check to see if the control has a condition and if the condition evaluates to
   * true
   * @param control the control to evaluate
   * @param appDefinition the app data source
   * @param parentViewModel view model of parent if available
   * @return {@code true} if the control is visible (doesn't have a condition or the condition is true) otherwise {@code false}.
   */
  public static boolean evaluateCondition(ViewElement control, AppDefinition appDefinition, ViewModel parentViewModel) {
    String expression = control.getVisibleBinding();
    if (DateUtils.hasText(expression)) {
      // With no parent view model, the expression is evaluated against the app's own view model.
      if (parentViewModel == null)
        parentViewModel = appDefinition.getViewModel();
      ExpressionEvaluator ee = new ExpressionEvaluator(expression);
      Boolean visible = ee.evaluate(parentViewModel);
      // A null result counts as visible, so an expression that yields no boolean never hides the
      // control.
      if (visible == null || visible) {
        return true; // Show the view!
      } else return false; // Hide the view!

    } else {
      // Without a visibility expression, the control is always shown.
      return true;
    }
  }

  /**
   * Sets the visibility for a view based on whether the control the view shows
   * has a condition which is {@code true} or whether the control doesn't have a
   * condition.
   * @param view the view to set the visibility on
   * @param control the control to evaluate
   * @param appDefinition the app data source
   * @param parentViewModel view model of parent if available
   * @return {@code true} if the control is visible.
   */
  public static boolean applyVisibility(View view, ViewElement control, AppDefinition appDefinition,
                                 ViewModel parentViewModel) {
    if (UiUtils.evaluateCondition(control, appDefinition, parentViewModel)) {
      view.setVisibility(View.VISIBLE);
      return true;
    } else {
      // GONE rather than INVISIBLE, so a hidden control takes no space in the layout.
      view.setVisibility(View.GONE);
      return false;
    }
  }

  /**
   * Returns the height in pixels that the default display reports for this activity's window
   * manager.
   */
  public static int getScreenHeight(Activity activity) {
    Display display = activity.getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    return size.y;
  }

  /**
   * @return the default locale as a language tag (language and region)
   */
  public static String getLocaleTag() {
    Locale locale = Locale.getDefault();
    // toLanguageTag exists only from API 21. Older builds join language and country with a hyphen,
    // e.g. "en" and "US" give "en-US".
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      return locale.toLanguageTag();
    return String.format("%s-%s", locale.getLanguage(), locale.getCountry());
  }

  public static String getLanguage2() {
    return Locale.getDefault().getLanguage();
  }

  public static void addWindowOverlay(Context context, FrameLayout frameLayout) {
    // Resolve the windowContentOverlay theme attribute and use it as foreground.
    TypedArray a = context.obtainStyledAttributes(
        new int[] { android.R.attr.windowContentOverlay });
    // The drawable is read before recycle(), because the TypedArray must not be used once it is
    // returned to the pool.
    frameLayout.setForeground(a.getDrawable(0));
    a.recycle();
  }

  /**
   * Wrap a view with a FrameLayout
   * @param view The view to be wrapped
   * @param inflater The layout inflater
   * @return The new FrameLayout container
   */
  public static View wrapWithDropShadow(View view, LayoutInflater inflater) {
    return wrapWithDropShadow(view, inflater, null);
  }

  /**
   * Wrap a view with a drop shadow FrameLayout, putting the frame in the view's place
   * within its current parent.
   * @param view The view to be wrapped
   * @param inflater The layout inflater
   * @param container The intended parent of the frame, may be {@code null}
   * @return The new FrameLayout container
   */
  public static View wrapWithDropShadow(View view, LayoutInflater inflater, ViewGroup container) {

    // The view must leave its current parent before it is added to the frame, because a view can
    // have only one parent.
    ViewGroup parentView = (ViewGroup)view.getParent();
    int index = -1;

    if (parentView != null) {
      if (container != null && parentView != container) {
        Logger.warn("Intended container for wrapped view for drop shadow doesn't match actual parent");
      }
      // Record the position before removal, so the frame takes exactly the view's old slot. The
      // index stays -1 when there is no parent, and it is then never used.
      index = parentView.indexOfChild(view);
      parentView.removeView(view);
    }

    // The frame is not attached to container here. Container only supplies layout params during
    // inflation.
    FrameLayout frame = (FrameLayout) inflater.inflate(R.layout.drop_shadow_on_top, container, false);
    // The frame takes over the view's layout params, so it occupies the space the view had.
    frame.setLayoutParams(view.getLayoutParams());
    frame.addView(view);

    if (parentView != null) {
      parentView.addView(frame, index);
    }

    return frame;
  }

  public static int getStatusBarHeight(Context context) {
    Resources resources = context.getResources();
    int statusBarHeightResourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
    int statusBarHeight;

    // getIdentifier returns 0 when the platform has no such dimen, and the height is then reported
    // as 0.
    if (statusBarHeightResourceId > 0) {
      statusBarHeight = resources.getDimensionPixelSize(statusBarHeightResourceId);
    } else {
      statusBarHeight = 0;
    }
    return statusBarHeight;
  }
}
