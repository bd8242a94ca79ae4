/*
 * Backs a list of user profiles, each row showing an avatar, username, full name and a follow
 * checkbox. If the context implements OnProfileClickedListener, the adapter keeps it and loads a
 * handwriting typeface for full names; other contexts get neither. The profile list field is
 * shared by addItems, setItems and getProfiles, and each mutator calls notifyDataSetChanged.
 * Tapping the checkbox flips the profile's isFollowing flag and its icon at once, then asks
 * OutlandApi to follow or unfollow; a failed request shows a toast and restores both.
 */
package com.calnozo.goldfinger.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Profile;
import com.calnozo.goldfinger.api.responses.FollowResponse;
import com.calnozo.goldfinger.interfaces.OnProfileClickedListener;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserListAdapter extends BaseAdapter implements Serializable {

    List<Profile> mProfiles;

    Context mContext;

    OnProfileClickedListener mProfileClickedListener;

    /**
     * Null unless the context is an OnProfileClickedListener; getView applies it only when
     * non-null.
     */
    private Typeface mUsernameTypeface;

    public UserListAdapter(Context context) {

        if(context instanceof OnProfileClickedListener) {
            mProfileClickedListener = (OnProfileClickedListener) context;
            mUsernameTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/fabio_handwriting.otf");
        }

        mContext = context;
    }

    public void addItems(List<Profile> items) {

        // On the first call the caller's list becomes the backing list, so later appends also grow
        // that caller's list.
        if(mProfiles == null) {
            mProfiles = items;
            notifyDataSetChanged();
        } else {
            for(Profile profile : items) {
                mProfiles.add(profile);
            }
            notifyDataSetChanged();
        }
    }

    public List<Profile> getProfiles() {
        return mProfiles;
    }

    public void setItems(List<Profile> items) {
        mProfiles = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(mProfiles != null)
            return mProfiles.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int location) {
        // Returns null when no list is held or location is at or past the end; a negative location
        // still reaches get and throws.
        if(mProfiles != null  && mProfiles.size() > location)
            return mProfiles.get(location);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // An item's id is its position, so after setItems the same id can name a different
        // profile.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.profile_list_row, parent, false);

            if(convertView == null)
                return null;

            holder = new ViewHolder();

            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.username = (TextView) convertView.findViewById(R.id.username);
            holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
            holder.fullname = (TextView) convertView.findViewById(R.id.full_name);

            // Set only when the row is inflated, because a recycled row keeps the typeface it
            // already has.
            if(holder.fullname != null && mUsernameTypeface != null)
                holder.fullname.setTypeface(mUsernameTypeface);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

            /*  Cancel necessary requests here if we don't want to keep loading old image
                and prevent "flashing" of stuff in the list. */
            Picasso.with(mContext).cancelRequest(holder.avatar);
        }

        // Indexed directly, so position must be below getCount.
        final Profile profile = mProfiles.get(position);

        // A null entry returns the row without rebinding, so a recycled row keeps the previous
        // profile's text and image, with only its pending avatar load cancelled.
        if(profile == null)
            return convertView;

        // The avatar loads only when every link down to a non-empty URL is present; otherwise the
        // row shows the layout's placeholder.
        if(profile.imageSet != null && profile.imageSet.navatarHexTrans != null && profile.imageSet.navatarHexTrans.url != null && profile.imageSet.navatarHexTrans.url.length() > 0) {
            // Scaled to fit a 100x100 box with centerInside, keeping the image's aspect ratio.
            Picasso.with(mContext).load(profile.imageSet.navatarHexTrans.url)
                .resize(100, 100)
                .centerInside()
                .into(holder.avatar);
        } else {
            holder.avatar.setImageResource(R.drawable.keep_image_placeholder);
        }

        // Each child view is looked up and checked on its own, so a layout lacking username, full
        // name or checkbox still binds the rest.
        if(holder.username != null)
            holder.username.setText(profile.username);

        if(holder.fullname != null)
            holder.fullname.setText(profile.getFullName());

        if(holder.checkbox != null) {
            // The icon follows the flag stored on the Profile, so a toggle made earlier still
            // shows after the row is recycled and bound again.
            if (profile.isFollowing) {
                holder.checkbox.setImageResource(R.drawable.follow_button_checked);
            } else {
                holder.checkbox.setImageResource(R.drawable.follow_button_empty);
            }

            // The anonymous listener can only capture final or effectively final locals, and
            // holder is assigned in two branches, so a final copy is taken.
            final ViewHolder viewHolder = holder;

            // The listener is replaced on every bind, so a recycled checkbox acts on the profile
            // the row now shows.
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The flag flips before any request; for example false becomes true, the
                    // checked icon shows and follow is called, and a failure sets it back to
                    // false.
                    profile.isFollowing = !profile.isFollowing;

                    if (profile.isFollowing) {
                        viewHolder.checkbox.setImageResource(R.drawable.follow_button_checked);
                        // Success needs no work, since the flag and icon were already set before
                        // the request.
                        OutlandApi.getInstance().followUserWithUsername(profile.username, new Callback<FollowResponse>() {

                            @Override
                            public void success(FollowResponse followResponse, Response response) {
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                Toast.makeText(mContext, R.string.error_subtitle, Toast.LENGTH_LONG).show();
                                // On failure the flag and the icon are reverted, so the next bind
                                // shows the server's state. If the row was recycled meanwhile, the
                                // icon change lands on whichever profile the row now shows.
                                profile.isFollowing = false;
                                viewHolder.checkbox.setImageResource(R.drawable.follow_button_empty);
                            }
                        });
                    } else {
                        viewHolder.checkbox.setImageResource(R.drawable.follow_button_empty);
                        // Mirror of the follow branch: the empty icon shows at once and unfollow
                        // runs with the same username.
                        OutlandApi.getInstance().unfollowUserWithUsername(profile.username, new Callback<FollowResponse>() {
                            @Override
                            public void success(FollowResponse followResponse, Response response) {
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                Toast.makeText(mContext, R.string.error_subtitle, Toast.LENGTH_LONG).show();
                                // Same revert as the follow branch: the flag and the icon return
                                // to following.
                                profile.isFollowing = true;
                                viewHolder.checkbox.setImageResource(R.drawable.follow_button_checked);
                            }
                        });
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Caches the four child views found once per inflated row; any of them can be null if the
     * layout lacks that id.
     */
    private class ViewHolder {

        ImageView avatar;

        TextView username;

        ImageView checkbox;

        TextView fullname;
    }

}
