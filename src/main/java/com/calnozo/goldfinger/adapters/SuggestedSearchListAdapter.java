/*
 * Backs a list view with suggested searches, each row showing the search text and a 50x50 image
 * loaded through Picasso. One list field is shared by addItems, setItems and getSearches, and each
 * mutator calls notifyDataSetChanged so the view re-reads getCount and getView. Rows are recycled,
 * with a ViewHolder stored as the row's tag so child views are looked up only once per inflated
 * row.
 */
package com.calnozo.goldfinger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.models.SuggestedSearch;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SuggestedSearchListAdapter extends BaseAdapter {

    /**
     * Null until addItems or setItems runs, and getCount reports 0 meanwhile; getItem and getView
     * index it directly, so they must only receive positions below getCount.
     */
    private List<SuggestedSearch> mSearches;

    private Context mContext;

    public SuggestedSearchListAdapter(Context context) {
        mContext = context;
    }

    public void addItems(List<SuggestedSearch> items) {

        // On the first call the caller's list becomes the backing list itself, so later appends
        // also grow that caller's list.
        if(mSearches == null) {
            mSearches = items;
            notifyDataSetChanged();
        } else {
            for(SuggestedSearch search : items) {
                mSearches.add(search);
            }
            notifyDataSetChanged();
        }
    }

    public List<SuggestedSearch> getSearches() {
        return mSearches;
    }

    public void setItems(List<SuggestedSearch> items) {
        mSearches = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSearches == null ? 0 : mSearches.size();
    }

    @Override
    public Object getItem(int location) {
        return mSearches.get(location);
    }

    @Override
    public long getItemId(int position) {
        // An item's id is its position, so after setItems the same id can name a different search.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if(convertView == null) {
            // Inflated against the parent for layout params but not attached, since the list view
            // attaches the returned row itself.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.suggested_search_row, parent, false);

            if(convertView == null)
                return null;

            holder = new ViewHolder();

            holder.searchBody = (TextView) convertView.findViewById(R.id.search_body);
            holder.searchImage = (ImageView) convertView.findViewById(R.id.search_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SuggestedSearch search = mSearches.get(position);

        // A null entry returns the row without rebinding, so a recycled row keeps the previous
        // search's text and image.
        if(search == null)
            return convertView;

        holder.searchBody.setText(search.getSearchText());

        // Rows with no image URL skip loading and clear a recycled row's image.
        if(search.getImageUrl() != null && !search.getImageUrl().equals("")) {
            Picasso.with(mContext).load(search.getImageUrl())
                    .resize(50,50)
                    .placeholder(R.drawable.keep_image_placeholder)
                    .into(holder.searchImage);
        } else {
            Picasso.with(mContext).cancelRequest(holder.searchImage);
            holder.searchImage.setImageDrawable(null);
        }

        return convertView;
    }

    private class ViewHolder {

        TextView searchBody;
        ImageView searchImage;
    }
}
