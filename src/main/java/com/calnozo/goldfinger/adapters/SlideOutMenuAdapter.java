/*
 * Builds slide-out menu rows from a string array and a matching TypedArray of icons. The
 * constructor replaces any entry equal to the %BlogTitle% marker, ignoring case, with
 * KeepLabs.getBlogTitle(), writing into the caller's array. getView inflates a new row on each
 * call and binds the title, icon and text colour by position. If inflating fails, it reports the
 * error to the context when that is an ErrorListener and returns a plain error TextView.
 */
package com.calnozo.goldfinger.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.interfaces.ErrorListener;
import com.calnozo.goldfinger.utils.keep.KeepLabs;

public class SlideOutMenuAdapter extends ArrayAdapter<String> {
  private LayoutInflater mInflater;
  private Context mContext;
  private int mViewResourceId;
  private String[] mStrings;
  private TypedArray mNavigationIcons;

  public SlideOutMenuAdapter(Context context, int viewResourceId, String[] strings, TypedArray navigationIcons) {
    super(context, viewResourceId, strings);
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mNavigationIcons = navigationIcons;
    mStrings = strings;
    for(int i = 0; i < mStrings.length; i++) {
      if (mStrings[i].equalsIgnoreCase("%BlogTitle%")) {
        mStrings[i] = KeepLabs.getBlogTitle();
      }
    }

    mViewResourceId = viewResourceId;
    mContext = context;
  }

  @Override
  public int getCount() {
    return mStrings.length;
  }

  @Override
  public String getItem(int position) {
    return mStrings[position];
  }

  @Override
  public long getItemId(int position) {
    // Every row has id 0, so only the position tells rows apart.
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    try {
      // convertView is never reused for binding here. If inflate throws, the convertView that was
      // passed in is still bound below if it is non-null, and the error TextView is used only when
      // it is null.
      convertView = mInflater.inflate(mViewResourceId, parent, false);
    } catch (Exception e) {
      if (mContext instanceof ErrorListener) {
        ((ErrorListener) mContext).onGenericError("Error while inflating Slide Out Menu element: " + e.getMessage());
      }
    }

    if (convertView != null) {
      ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

      TextView title = (TextView) convertView.findViewById(R.id.title);

      title.setText(mStrings[position]);

      // Icons are indexed by position, so the TypedArray needs at least as many entries as
      // mStrings.
      icon.setImageDrawable(mNavigationIcons.getDrawable(position));

      title.setTextColor(mContext.getResources().getColor(R.color.keep_black));
    } else {
      // If inflating the view failed make a new label stating there was an error
      convertView = new TextView(mContext);

      ((TextView)convertView).setText("Oops! Something went wrong");
    }
    return convertView;
  }
}
