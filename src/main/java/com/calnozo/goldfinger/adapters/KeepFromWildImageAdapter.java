/*
 * Backs a grid of image choices from a list of bundles, each cell showing the image that Picasso
 * loads from the bundle's src, with its height x width as text. Only one position can be selected
 * at a time. setSelectedPosition stores it and calls notifyDataSetChanged, so every visible cell
 * is rebound, and getView draws the selected background and check mark only at that position. The
 * list passed to the constructor is kept by reference, and getAllItems returns that same list.
 */
package com.calnozo.goldfinger.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.models.KeepFromWildImageBundle;
import com.squareup.picasso.Picasso;

import java.util.List;

public class KeepFromWildImageAdapter extends BaseAdapter {

  private Context mContext;
  private List<KeepFromWildImageBundle> mImageUrls;

  /**
   * -1 means nothing is selected, since no real position equals it.
   */
  int selectedPosition = -1;

  public KeepFromWildImageAdapter(Context context, List<KeepFromWildImageBundle> images) {
    mContext = context;
    mImageUrls = images;
  }

  @Override
  public int getCount() {
    return mImageUrls.size();
  }

  @Override
  public Object getItem(int position) {
    return mImageUrls.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  public List<KeepFromWildImageBundle> getAllItems() {
    return mImageUrls;
  }

  @Override public View getView(final int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = View.inflate(mContext, R.layout.keep_from_wild_grid_item, null);
    }

    ImageView imageThumb = (ImageView) convertView.findViewById(R.id.image_thumb);
    // A recycled cell may still have a load pending for its old position. Cancelling that load and
    // clearing the drawable stops the old image from arriving in, or staying in, the cell now
    // bound here.
    Picasso.with(mContext).cancelRequest(imageThumb);
    imageThumb.setImageDrawable(null);
    final ImageView checkMark = (ImageView) convertView.findViewById(R.id.selected_checkmark);
    final TextView size = (TextView) convertView.findViewById(R.id.size);

    final KeepFromWildImageBundle imageBundle = mImageUrls.get(position);

    // A null bundle returns the cell with its previous text, background and check mark untouched.
    if (imageBundle != null) {

      // Show the image dimensions in the textview
      size.setText(imageBundle.height + " x " + imageBundle.width);

      // load the image
      String image = mImageUrls.get(position).src;

      Picasso.with(mContext)
             .load(image)
             .noPlaceholder()
             .into(imageThumb);

      // Both branches set the background and the check mark, because a recycled cell may still
      // carry the other state.
      if (position == selectedPosition) {
        
        // If it's been selected
        convertView.setBackgroundResource(R.drawable.collection_container_selected);
        checkMark.setVisibility(View.VISIBLE);

      } else {

        // normal
        convertView.setBackgroundResource(R.drawable.collection_container);
        checkMark.setVisibility(View.GONE);
      }
    }
    return convertView;
  }

  public int getSelectedPosition() {
    return selectedPosition;
  }

  public void setSelectedPosition(int selectedPosition) {
    this.selectedPosition = selectedPosition;
    this.notifyDataSetChanged();
  }
}
