/*
 * Lays out its children in a box whose height is a fixed fraction of its width, set through
 * setHeightRatio. With no positive ratio it measures like a plain RelativeLayout.
 */
package com.calnozo.goldfinger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class CollectionPreviewView extends RelativeLayout {
  private double mHeightRatio;

  public CollectionPreviewView(Context context) {
    super(context);
  }

  public CollectionPreviewView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CollectionPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setHeightRatio(double ratio) {
    // Only a changed ratio triggers a new layout pass, so setting the same value again does
    // nothing.
    if (ratio != mHeightRatio) {
      mHeightRatio = ratio;
      requestLayout();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (mHeightRatio > 0.0) {
      // height follows the available width at the given ratio
      int width = View.MeasureSpec.getSize(widthMeasureSpec);
      // Truncates toward zero, e.g. width 300 at ratio 0.75 gives height 225; children are
      // measured within that size.
      int height = (int) (width * mHeightRatio);
      // Both dimensions are forced EXACTLY, so the parent's own height constraint is ignored while
      // a ratio is set.
      super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
