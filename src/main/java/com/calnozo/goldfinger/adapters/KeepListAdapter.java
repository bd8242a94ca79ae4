/*
 * Binds Keep items from the base staggered grid adapter into grid cells. On large screens it uses
 * the large grid image when that one is valid, and it sizes each image from the base class's
 * widthPx. Each cell has a hover overlay with title, price and a count. The overlay is filled from
 * a cache keyed by keepId or, on a miss, fetched through OutlandApi and then cached. An editing
 * mode keeps a set of selected keep ids, and setEditing and toggleKeepSelected change that set and
 * call notifyDataSetChanged. getView then draws unselected images dimmed and selected ones with a
 * check mark.
 */
package com.calnozo.goldfinger.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.etsy.android.grid.util.DynamicHeightImageView;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.responses.KeepResponse;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class KeepListAdapter extends StaggeredGridItemListAdapter<Keep> {
  
  private static final String TAG = StaggeredGridItemListAdapter.class.getSimpleName();

  /**
   * Ids picked in editing mode. Because it is a set, toggling the same id twice leaves it out.
   */
  private Set<String> selectedKeeps = new HashSet<>();
  private HashMap<View, BitmapDrawable> bitmaps = new HashMap<>();

  private boolean isEditing = false;
  private boolean isLargeScreen = false;

  /**
   * Keep details fetched for hover overlays, keyed by keepId. Entries are added on each successful
   * fetch and are never removed in this class.
   */
  private Map<String, Keep> hoveredKeepCache = new HashMap<>();

  public KeepListAdapter(Context context) {
    super(context);
    mAdapterClass = Keep.class;
    mObjects = new ArrayList<>();
    if (context != null) {
      // Read once here. getView uses it to prefer the large grid image.
      if (context.getResources().getBoolean(R.bool.screen_large)) {
        isLargeScreen = true;
      }
    }
  }

  public View getView(final int position, View convertView, ViewGroup parent) {

    // Only a FrameLayout convertView is reused, and any other view, or none, is replaced by a
    // fresh inflate. A reused cell has its pending Picasso load cancelled, so a slow earlier load
    // cannot overwrite this position's image.
    if (convertView != null && convertView instanceof FrameLayout) {
      ImageView imageView = (ImageView) convertView.findViewById(R.id.image_thumb);
      if (imageView != null) {
        Picasso.with(mContext).cancelRequest(imageView);
      }
    } else {
      convertView = View.inflate(mContext, R.layout.keep_grid_item, null);
    }

    final Keep keep = mObjects.get(position);
    final DynamicHeightImageView imageThumb = (DynamicHeightImageView) convertView.findViewById(R.id.image_thumb);
    
    // If you are on API >= 21 then animate it with a Ripple
    if (convertView.findViewById(R.id.ripple_mask) != null) {
      // Moves the ripple background's hotspot to the touch point. It returns false, so the touch
      // is not consumed and the click listener still fires.
      convertView.findViewById(R.id.ripple_mask).setOnTouchListener(new View.OnTouchListener() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v.getBackground().setHotspot(event.getX(), event.getY());
          }
          return false;
        }
      });
    }

    // A null keep returns before listeners, overlay and image are bound, so a recycled cell keeps
    // its earlier content.
    if (keep == null) {
      return convertView;
    }

    // Set onClickListener to whatever requested it
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // position is captured when the cell is bound. The parent argument is null because the
        // adapter holds no AdapterView here.
        if (onItemClickListener != null) {
          onItemClickListener.onItemClick(null, v, position, getItemId(position));
        }
      }
    });

    // init the hover state
    final View hoverContainer = convertView.findViewById(R.id.hover_container);
    // Every bind starts with the overlay hidden, since a recycled cell may still show another
    // keep's overlay.
    hoverContainer.setVisibility(View.GONE);

    // Set up the hover listener
    convertView.setOnHoverListener(new View.OnHoverListener() {
      @Override
      public boolean onHover(View v, MotionEvent event) {
        return handleHover(event, hoverContainer, position);
      }
    });

    String url = null;

    // Check if large screen and if an large image exists...
    if (isLargeScreen && keep.hasValidLargeGridImageUrl() && keep.getLargeGridImageUrl().length() > 1) {
      url = keep.getLargeGridImageUrl();
    } else if (keep.hasValidGridImageUrl()) {
      url = keep.getGridImageUrl();
    } else {
      return convertView;
    }

    // Get the appropriate widths
    final Keep.ImageHeightWidthRatio displaySizes = keep.getAdjustedHeightWidthRectForGrid(widthPx);

    if (imageThumb != null) {
      // The height ratio is set before loading so the view reserves its height. The download is
      // resized to the width and height that getAdjustedHeightWidthRectForGrid derives from
      // widthPx.
      imageThumb.setHeightRatio(displaySizes.ratio);
      Picasso.with(mContext)
             .load(url)
            .resize(displaySizes.width, displaySizes.height).into(imageThumb);


      if (isEditing()) {
        // The image should appear dimmed
        final View checkMarker = convertView.findViewById(R.id.selected_checkmark);
        if (!selectedKeeps.contains(keep.keepId)) {
          // Draws white at alpha 153 of 255, about 60%, over unselected images so they look faded.
          // setColorFilter(0) removes the tint.
          imageThumb.setColorFilter(Color.argb(153, 255, 255, 255), PorterDuff.Mode.SRC_OVER); //gray out
          checkMarker.setVisibility(View.GONE);
        } else {
          // the image should appear full opacity
          imageThumb.setColorFilter(0);
          checkMarker.setVisibility(View.VISIBLE);
        }
      } else {
        // the image should appear full opacity and checkmark should not be visible
        View checkMarker = convertView.findViewById(R.id.selected_checkmark);
        if (checkMarker != null) {
          checkMarker.setVisibility(View.GONE);
        }
        imageThumb.setColorFilter(0);
      }
    }

    return convertView;
  }

  // Handle what happens on a hover event
  private boolean handleHover(MotionEvent event, final View hoverContainer, final int position) {

    // With hover disabled the event is not consumed. On enter, other overlays are hidden first so
    // at most one shows, and this container is recorded and filled. On exit, it is hidden and
    // dropped from hoveredViews.
    if (!hoverEnabled) {
      return false;
    }

    switch (event.getAction()) {

      case MotionEvent.ACTION_HOVER_ENTER:

        KLog.d("FloatingTouch", "ACTION_HOVER_ENTER");
        // initialize an overlay
        final TextView price = (TextView) hoverContainer.findViewById(R.id.price);
        final TextView productTitle = (TextView) hoverContainer.findViewById(R.id.description);
        final TextView totalKeeps = (TextView) hoverContainer.findViewById(R.id.keep_total);

        clearHoverOverlays();
        hoveredViews.add(hoverContainer);
        final String keepId = ((Keep) getItem(position)).keepId;

        // The cache is keyed by keepId, so it stays right when the list order or contents change.
        if (hoveredKeepCache.containsKey(keepId)) {
          if (hoveredViews.contains(hoverContainer)) {
            hoverContainer.setVisibility(View.VISIBLE);
          }
          Keep keep = hoveredKeepCache.get(keepId);
          productTitle.setText(keep.getProductTitle());
          if (keep.product != null) {
            // The count shown is cachedTotalKeeps plus cachedSentimentScore; for example, 40 and 2
            // show "42". Without a product the count view is hidden.
            int keepCount = (keep.product.cachedTotalKeeps + keep.product.cachedSentimentScore);
            totalKeeps.setText(keepCount + "");
            totalKeeps.setVisibility(View.VISIBLE);
          } else {
            totalKeeps.setVisibility(View.GONE);
          }
          price.setText(keep.getDisplayPrice(mContext.getString(R.string.currency_symbol), mContext.getString(R.string.out_of_stock)));

        } else {

          OutlandApi.getInstance().fetchKeep(keepId, new Callback<KeepResponse>() {
            @Override public void success(KeepResponse keepResponse, Response response) {

              // The response can arrive after a hover exit or after a hover on another cell
              // removed this container from hoveredViews. In that case the overlay stays hidden,
              // but its text is still filled and the result is cached.
              if (hoveredViews.contains(hoverContainer)) {
                hoverContainer.setVisibility(View.VISIBLE);
              }

              productTitle.setText(keepResponse.results.getProductTitle());
              if (keepResponse.results.product != null) {
                int keepCount = (keepResponse.results.product.cachedTotalKeeps + keepResponse.results.product.cachedSentimentScore);
                totalKeeps.setText(keepCount + "");
                totalKeeps.setVisibility(View.VISIBLE);
              } else {
                totalKeeps.setVisibility(View.GONE);
              }

              price.setText(keepResponse.results.getDisplayPrice(mContext.getString(R.string.currency_symbol), mContext.getString(R.string.out_of_stock)));

              // Once cached, a later hover on the same keep skips the network call.
              hoveredKeepCache.put(keepId, keepResponse.results);
            }

            @Override public void failure(RetrofitError error) {

            }
          });

        }
        // The enter event is consumed; exit falls through to return false.
        return true;
      case MotionEvent.ACTION_HOVER_EXIT:
        KLog.d("FloatingTouch", "ACTION_HOVER_EXIT");
        // clear overlay

        hoverContainer.setVisibility(View.GONE);
        hoveredViews.remove(hoverContainer);

        break;
    }

    return false;
  }

  public boolean isEditing() {
    return isEditing;
  }

  public void setEditing(boolean isEditing) {
    // Selection is cleared on both entering and leaving edit mode, so each edit session starts
    // empty.
    selectedKeeps.clear();
    this.isEditing = isEditing;
    notifyDataSetChanged();
  }

  public void toggleKeepSelected(String keepId) {
    if (selectedKeeps.contains(keepId)) {
      selectedKeeps.remove(keepId);
    } else {
      selectedKeeps.add(keepId);
    }
    notifyDataSetChanged();
  }

  public boolean hasSelectedKeeps() {
    return selectedKeeps != null && !selectedKeeps.isEmpty();
  }

  public List<String> getSelectedKeepIds() {
    // Returns a copy, so callers cannot change the selection through it. The order follows the
    // HashSet and is not fixed.
    return new ArrayList<>(selectedKeeps);
  }
}
