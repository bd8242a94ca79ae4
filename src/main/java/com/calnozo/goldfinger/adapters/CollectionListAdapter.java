/*
 * Shows keep collections as grid cells, each with a title and up to four keep thumbnails loaded by
 * Picasso at 300x300. When selection mode is on, an extra "New Collection" cell sits at position
 * 0, and every other position is shifted by one: in getCount, in the item lookup and in the stored
 * selection. In selection mode a click first records the selection and then moves the highlight
 * background from the previously selected container to the clicked one. Clicks are reported
 * through the inherited onItemClickListener. Recycled cells cancel their pending image loads and
 * are reset to placeholders before being filled again.
 */
package com.calnozo.goldfinger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.models.KeepCollection;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.views.CollectionPreviewView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CollectionListAdapter extends StaggeredGridItemListAdapter<KeepCollection> {

    /**
     * -1 means nothing is selected. In selection mode the value is the list index, which is the
     * adapter position minus one, so tapping the New Collection cell at position 0 also stores -1.
     */
    int mSelectedCollection = -1;
    boolean mSelectionEnabled = false;
    /**
     * The container drawn as selected right now, kept so that the next click can clear its
     * highlight.
     */
    private View currentSelectedView = null;

    public CollectionListAdapter(Context context) {
        super(context);
        // mObjects and mAdapterClass belong to the superclass; the list starts empty, so getCount
        // returns 0, or 1 in selection mode.
        mObjects = new ArrayList<KeepCollection>();
        mAdapterClass = KeepCollection.class;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final KeepCollection item;
        // A view is reused only when it is a CollectionPreviewView; anything else is replaced by a
        // freshly inflated cell with a new holder.
        if (convertView != null && convertView instanceof CollectionPreviewView) {
            holder = (ViewHolder) convertView.getTag();
            if (holder != null && holder.imageViews != null) {
                // Reuse the holder, but clear out the previous image
                for (ImageView imageView : holder.imageViews) {
                    // Pending loads are cancelled first, so a late image meant for the cell's
                    // earlier item cannot land in the reused view.
                    Picasso.with(mContext).cancelRequest(imageView);
                    imageView.setImageResource(R.drawable.keep_image_placeholder_transparent);
                }

            }
        } else {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.collection_grid_item, parent, false);
            if (convertView == null) {
                return null;
            }
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.collection_title);
            holder.imageViews = new ArrayList<ImageView>(4);
            holder.imageViews.add((ImageView) convertView.findViewById(R.id.collection_image));
            holder.imageViews.add((ImageView) convertView.findViewById(R.id.collection_image2));
            holder.imageViews.add((ImageView) convertView.findViewById(R.id.collection_image3));
            holder.imageViews.add((ImageView) convertView.findViewById(R.id.collection_image4));
            holder.collectionContainer = convertView.findViewById(R.id.collection_container);
            holder.newCollection = convertView.findViewById(R.id.new_collection);
            holder.collectionThumbs = convertView.findViewById(R.id.collection_thumbs);

            convertView.setTag(holder);
        }
        if (holder != null && holder.newCollection != null && holder.collectionThumbs != null) {
            // Position 0 in selection mode shows the "New Collection" cell, with no title; other
            // cells hide it and show their thumbs.
            if (isSelectionEnabled() && position == 0) {
                holder.newCollection.setVisibility(View.VISIBLE);
                holder.collectionThumbs.setVisibility(View.GONE);
                if (holder.title != null) {
                    holder.title.setText(null);
                }
            } else {
                holder.newCollection.setVisibility(View.GONE);
                holder.collectionThumbs.setVisibility(View.VISIBLE);
            }

        }
        if (holder != null && holder.collectionContainer != null) {
            // Reset the selection drawable for recycled views
            holder.collectionContainer.setBackgroundResource(R.drawable.collection_container);
        } else {
            KLog.v("CollectionList", "WTF");
        }
        // For example, if position 3 was tapped in selection mode, mSelectedCollection is 2, so
        // position 3 is drawn highlighted when it is bound again.
        if (isSelectionEnabled()) {
            // mSelectedCollection is stored already shifted by one in selection mode.
            if (getSelectedCollection() == position - 1 && holder != null && holder.collectionContainer != null) {
                holder.collectionContainer.setBackgroundResource(R.drawable.collection_container_selected);
                currentSelectedView = holder.collectionContainer;
            }
            // The selection index is stored even when no listener is set, but the highlight only
            // moves when a listener exists.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    setSelectedCollection(position);
                    if (onItemClickListener != null) {
                        if (currentSelectedView != null && currentSelectedView.findViewById(R.id.collection_container) != null) {
                            currentSelectedView.setBackgroundResource(R.drawable.collection_container);

                        }
                        if (view != null) {
                            View collectionContainer = view.findViewById(R.id.collection_container);
                            if (collectionContainer != null) {
                                collectionContainer.setBackgroundResource(R.drawable.collection_container_selected);
                            }
                            currentSelectedView = collectionContainer;
                        }
                        // The parent argument is passed as null, so listeners must not rely on it.
                        onItemClickListener.onItemClick(null, view, position, getItemId(position));
                    }
                }
            });
        } else {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(null, view, position, getItemId(position));
                    }
                }
            });
        }
        // Position 0 in selection mode maps to no item, so the New Collection cell returns below
        // without a title or thumbnails.
        if (isSelectionEnabled()) {
            if (position > 0) {
                item = mObjects.get(position - 1);
            } else {
                item = null;
            }
        } else {
            item = mObjects.get(position);
        }
        if (item == null) {
            return convertView;
        }
        if (holder != null && holder.title != null) {
            holder.title.setText(item.title);
        }
        int i = 0;
        // i counts only keeps with a valid large thumbnail, so invalid keeps leave no gaps, and
        // the loop stops at the four holder slots. For example, keeps [valid, invalid, valid] fill
        // slots 0 and 1.
        for (Keep k : item.keeps) {
            if (i >= 4) {
                break;
            }
            if (k != null && k.hasValidLargeThumbnailUrl()) {
                Picasso.with(mContext).load(k.getLargeThumbnailUrl())
                        .placeholder(R.drawable.keep_image_placeholder)
                        .resize(300, 300)
                        .into(holder.imageViews.get(i));
                i++;
            }
        }
        return convertView;
    }

    @Override
    public int getCount() {
        if (mObjects == null) {
            return 0;
        } else if (isSelectionEnabled()) {
            // The extra cell is the New Collection entry at position 0.
            return mObjects.size() + 1;
        } else {
            return mObjects.size();
        }

    }

    public int getSelectedCollection() {
        return mSelectedCollection;
    }

    public void setSelectedCollection(int selectedCollection) {

        // Have to subtract 1 to match up with our list, since we added an extra "New Collection" pill to the top of the list
        this.mSelectedCollection = (mSelectionEnabled) ? selectedCollection - 1 : selectedCollection;
    }

    public boolean isSelectionEnabled() {
        return mSelectionEnabled;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        mSelectionEnabled = selectionEnabled;
    }

    /**
     * Caches the cell's child views in the view tag, so rebinding a recycled cell needs no
     * findViewById calls.
     */
    static class ViewHolder {
        TextView title;
        View collectionContainer;
        ArrayList<ImageView> imageViews;
        View newCollection;
        View collectionThumbs;
    }
}
