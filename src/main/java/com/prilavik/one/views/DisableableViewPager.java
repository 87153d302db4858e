/*
 * Makes ViewPager paging switchable through one flag that both constructors set to true. While the
 * flag is false, both touch methods return false without calling ViewPager's handling, so swipes
 * neither turn pages nor are taken from child views.
 */
package com.prilavik.one.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * To be able to disable paging motion for ViewPager
 *
 * Use viewpager.setPagingEnabled(false) to disable
 */

public class DisableableViewPager extends ViewPager {
    private boolean pagingEnabled;

    public DisableableViewPager(Context context) {
      super(context);
      this.pagingEnabled = true;
    }

    public DisableableViewPager(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.pagingEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      return this.pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
      return this.pagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
      this.pagingEnabled = enabled;
    }
  }
