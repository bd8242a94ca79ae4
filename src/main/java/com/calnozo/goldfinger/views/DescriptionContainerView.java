/*
 * RelativeLayout that claims every touch for itself, so the container's own onTouchEvent handles
 * whole gestures.
 */
package com.calnozo.goldfinger.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class DescriptionContainerView extends RelativeLayout {

  public DescriptionContainerView(Context context) {
    super(context);
  }

  public DescriptionContainerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DescriptionContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Delegates unchanged to RelativeLayout; whether a gesture is consumed depends on the view's own
   * clickable and long-clickable settings.
   */
  @Override public boolean onTouchEvent(final @NonNull MotionEvent event) {
    return super.onTouchEvent(event);
  }

  // Intercept every touch so child views never receive it
  @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
    return true;
  }
}
