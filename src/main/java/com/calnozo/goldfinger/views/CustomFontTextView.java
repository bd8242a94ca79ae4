/*
 * Abstract TextView base in which every constructor calls loadTypefaceResource after the
 * superclass constructor, so each subclass applies its typeface once the view is built.
 */
package com.calnozo.goldfinger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public abstract class CustomFontTextView extends TextView {

  /**
   * Because loadTypefaceResource runs from this constructor chain, subclass field initializers
   * have not run yet when it is called.
   */
  public CustomFontTextView(Context context) {
    super(context);
    loadTypefaceResource(context);
  }

  public CustomFontTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadTypefaceResource(context);
  }

  public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    loadTypefaceResource(context);
  }

  /**
   * Override to provide resource for your custom typeface.
   */
  protected abstract
  void loadTypefaceResource(Context context);
}
