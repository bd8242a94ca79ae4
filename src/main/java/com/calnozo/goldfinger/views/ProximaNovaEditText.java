/*
 * EditText that replaces every typeface request in normal runs with one from a ProximaNovaFactory
 * chosen by style, and maps pure black text to the keep_black color. The factory is stored in a
 * static field on first use outside edit mode, so all instances share it.
 */
package com.calnozo.goldfinger.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.utils.text.ProximaNovaFactory;

public class ProximaNovaEditText extends EditText {
  private static ProximaNovaFactory proximaNovaFactory;

  public ProximaNovaEditText(Context context) {
    super(context);
  }

  public ProximaNovaEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ProximaNovaEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override public void setTypeface(Typeface tf, int style) {
    // In the layout editor the factory is never fetched, so the requested typeface is used as
    // given.
    if (proximaNovaFactory == null && getContext() != null && !isInEditMode()) {
      proximaNovaFactory = ProximaNovaFactory.getInstance(getContext());
    }
    if (proximaNovaFactory != null) {
      super.setTypeface(proximaNovaFactory.getProximaNovaTypeface(style));
    } else {
      super.setTypeface(tf, style);
    }
  }

  @Override public void setTextColor(int color) {
    // Only an exact Color.BLACK is remapped; any other color, including translucent black, passes
    // through.
    if (color == Color.BLACK && getContext() != null) {
      super.setTextColor(getContext().getResources().getColor(R.color.keep_black));
    } else {
      super.setTextColor(color);
    }
  }

  @Override public void setTypeface(Typeface tf) {
    // Routes to the two-argument overload with NORMAL style; in edit mode the call is ignored and
    // the current typeface stays.
    if (!isInEditMode()) {
      setTypeface(tf, Typeface.NORMAL);
    }
  }
}
