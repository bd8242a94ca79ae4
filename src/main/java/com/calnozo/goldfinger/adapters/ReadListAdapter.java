/*
 * Shows read items as cards with author, relative creation time, headline and a hero image.
 * addItems keeps the first list passed and appends later batches to it. getView recycles
 * LinearLayout rows through a ViewHolder tag and sets the author typeface once when a row is
 * inflated. Each field is bound so that null data clears the recycled row's value rather than
 * leaving it.
 */
package com.calnozo.goldfinger.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.models.ImageBundle;
import com.calnozo.goldfinger.api.models.ReadItem;
import com.calnozo.goldfinger.utils.text.DeicticUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ReadListAdapter extends BaseAdapter {

  private List<ReadItem> mObjects;
  protected transient Context mContext;
  private Typeface mUsernameTypeface;

  public ReadListAdapter(Context context) {
    mContext = context;
    // The handwriting font is loaded from assets once per adapter and shared by every author view.
    mUsernameTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/fabio_handwriting.otf");
  }

  /**
   * synchronized makes concurrent addItems calls on one adapter run one at a time. The first list
   * is kept by reference and later batches are added into it with addAll, so that list must be
   * mutable.
   */
  public synchronized void addItems(List<ReadItem> objects) {
    if (mObjects == null) {
      mObjects = objects;
      notifyDataSetChanged();
      return;
    } else {
      mObjects.addAll(objects);
    }

    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    if (mObjects != null) {
      return mObjects.size();
    }
    return 0;
  }

  @Override
  public Object getItem(int position) {
    // Positions at or past the end return null instead of throwing.
    if (mObjects != null && mObjects.size() > position) {
      return mObjects.get(position);
    } else {
      return null;
    }
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  public List<ReadItem> getItems() {
    return mObjects;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder viewHolder;

    // Only a LinearLayout is treated as a recycled row carrying a ViewHolder tag. A reused row has
    // its pending hero-image load cancelled, and any other view is replaced by a fresh inflate.
    if (convertView != null && convertView instanceof LinearLayout) {
      viewHolder = (ViewHolder) convertView.getTag();
      if (viewHolder.keepView != null) {
        Picasso.with(mContext).cancelRequest(viewHolder.keepView);
      }
    } else {

      convertView = View.inflate(mContext, R.layout.read_grid_item, null);
      if(convertView == null) {
        return null;
      }
      viewHolder = new ViewHolder();
      viewHolder.author = (TextView) convertView.findViewById(R.id.author);
      viewHolder.author.setTypeface(mUsernameTypeface);
      viewHolder.deicticTime = (TextView) convertView.findViewById(R.id.deictic_time);
      viewHolder.headline = (TextView) convertView.findViewById(R.id.headline);
      viewHolder.keepView = (ImageView) convertView.findViewById(R.id.image_hero);
      viewHolder.transparencyMask = (ImageView) convertView.findViewById(R.id.transparency_mask);
      viewHolder.rippleMask = convertView.findViewById(R.id.ripple_mask);
      convertView.setTag(viewHolder);
    }

    // Set on every bind. On API 21 and up it moves the ripple mask's hotspot to the touch point,
    // and it returns false so the touch is not consumed.
    convertView.setOnTouchListener(new View.OnTouchListener() {
      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && v.getTag() != null && v.getTag() instanceof ViewHolder) {
          View ripple = ((ViewHolder)v.getTag()).rippleMask;
          if (ripple != null && ripple.getBackground() != null) {
            ((ViewHolder)v.getTag()).rippleMask.getBackground().setHotspot(event.getX(), event.getY());
          }
        }
        return false;
      }
    });



    // bind the data efficiently with the holder
    ReadItem item = mObjects.get(position);

    if (item == null) {
      return convertView;
    }

    // Null fields clear their text, so recycled rows never show the previous item's text.
    if (viewHolder.deicticTime != null && mContext != null) {
      // DeicticUtils turns dateCreated into a phrase using the app resources. A null date sets
      // null text, which clears the view.
      viewHolder.deicticTime.setText(item.dateCreated != null
          ? DeicticUtils.getDeicticTimePhrase(item.dateCreated, mContext.getResources()) : null);
    }

    if (viewHolder.headline != null) {
      viewHolder.headline.setText(item.title);
    }

    if (viewHolder.author != null) {
      // The name is firstName and lastName joined by one space.
      viewHolder.author.setText(item.author != null ? item.author.firstName + " " + item.author.lastName : null);
    }

    ImageBundle image = null;
    ImageView imageView = viewHolder.keepView;

    if (item.imageSet != null) {
      // Only the phoneHighRes image of the set is used.
      image = item.imageSet.phoneHighRes;
    }

    // Without a high-res phone image the row shows the placeholder, not a recycled row's image.
    if(image==null){
      if (imageView != null) {
        imageView.setImageResource(R.drawable.keep_image_placeholder);
      }
      return convertView;
    }

    if (imageView != null) {
      // fit() waits until the view is measured and then scales the image to its bounds.
      // centerInside keeps the whole image visible.
      Picasso.with(mContext)
             .load(image.url)
             .fit()
             .centerInside()
             .into(imageView);
    }

    return convertView;
  }

  /**
   * Views are looked up once per inflated row and stored as the row's tag.
   */
  static class ViewHolder {
    ImageView keepView;
    ImageView transparencyMask;
    TextView headline;
    TextView deicticTime;
    TextView author;
    View rippleMask;
  }
}
