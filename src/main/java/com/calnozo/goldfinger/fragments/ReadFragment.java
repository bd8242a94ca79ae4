/*
 * Hands one blog post from list to detail screen and fills it in. newInstance stores the item as
 * JSON, onCreate parses it back into mReadItem, and onViewCreated draws it at once through
 * showReadItem. When the body is missing or empty but a blogPostId exists, fetchBody asks
 * OutlandApi for the full post, swaps it into mReadItem and draws again; a host implementing
 * LoadingListener shows a spinner meanwhile. As a KeepFragment it reports a non-top-level screen
 * with no menu and an up arrow instead of the drawer icon.
 */
package com.calnozo.goldfinger.fragments;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.ReadItem;
import com.calnozo.goldfinger.api.responses.ReadItemResponse;
import com.calnozo.goldfinger.interfaces.KeepFragment;
import com.calnozo.goldfinger.interfaces.LoadingListener;
import com.calnozo.goldfinger.utils.keep.KeepLabs;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.text.DeicticUtils;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;
import com.squareup.picasso.Picasso;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * One blog post: hero image, title, author, age and html body. List entries may come without a
 * body; the full post is then fetched by its id.
 */
public class ReadFragment extends Fragment implements KeepFragment {

    private static final String TAG = "ReadFragment";

    /**
     * Holds a copy parsed from the arguments, not the caller's object; after a successful fetch it
     * is replaced by the server's post.
     */
    private ReadItem mReadItem;

    /**
     * ReadItem is neither Serializable nor Parcelable, so it travels in the arguments as JSON
     * under "readItem".
     */
    public static ReadFragment newInstance(ReadItem item) {
        ReadFragment fragment = new ReadFragment();
        Bundle args = new Bundle();
        args.putString("readItem", new Gson().toJson(item));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // This copy is rebuilt from the argument string each time the fragment is created.
            mReadItem = new Gson().fromJson(getArguments().getString("readItem"), ReadItem.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.read_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an item there is nothing to draw or fetch, so the layout stays as inflated.
        if (mReadItem == null) {
            return;
        }
        // Drawing before fetching puts title, author and hero on screen while the body is still on
        // its way.
        showReadItem(view);
        // Both conditions are needed: an empty body with a null blogPostId is left empty, since
        // there is nothing to ask the server by.
        if ((mReadItem.body == null || mReadItem.body.length() == 0) && mReadItem.blogPostId != null) {
            fetchBody();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle(KeepLabs.getBlogTitle());
        }
        // After a fetch this reports the fetched item, since mReadItem was replaced.
        KeepTracking.readItemShown(mReadItem);
    }

    private void fetchBody() {
        // The spinner appears only when the host implements LoadingListener; otherwise the fetch
        // runs silently.
        if (getActivity() instanceof LoadingListener) {
            ((LoadingListener) getActivity()).setLoading(true);
        }
        OutlandApi.getInstance().fetchBlogPostById(mReadItem.blogPostId, new Callback<ReadItemResponse>() {
            @Override
            public void success(ReadItemResponse readItemResponse, Response response) {
                if (getActivity() instanceof LoadingListener) {
                    ((LoadingListener) getActivity()).setLoading(false);
                }
                // A null or dataless response keeps the list entry on screen; only the spinner is
                // cleared.
                if (readItemResponse != null && readItemResponse.hasData()) {
                    mReadItem = readItemResponse.readItem;
                    // The view is gone if the fragment was torn down meanwhile; the post is still
                    // kept in mReadItem, so a recreated view draws it with its body and skips
                    // fetching.
                    if (getView() != null) {
                        showReadItem(getView());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Failure is only logged; the partial post stays on screen.
                KLog.v(TAG, "Failed: " + error);
                if (getActivity() instanceof LoadingListener) {
                    ((LoadingListener) getActivity()).setLoading(false);
                }
            }
        });
    }

    /**
     * Each field is set only when non-null, so a missing value leaves the view's text as it was,
     * whether the layout default or an earlier call's. The hero is the one view hidden when its
     * value is missing.
     */
    private void showReadItem(View view) {
        ImageView hero = (ImageView) view.findViewById(R.id.image_hero);
        TextView title = (TextView) view.findViewById(R.id.headline);
        TextView author = (TextView) view.findViewById(R.id.author);
        TextView time = (TextView) view.findViewById(R.id.deictic_time);
        TextView body = (TextView) view.findViewById(R.id.body);

        if (mReadItem.title != null) {
            title.setText(mReadItem.title);
        }
        if (mReadItem.author != null) {
            // Same handwriting face and name form as the rows of ReadListAdapter.
            author.setTypeface(Typeface.createFromAsset(view.getContext().getAssets(), "fonts/fabio_handwriting.otf"));
            author.setText(mReadItem.author.firstName + " " + mReadItem.author.lastName);
        }
        if (mReadItem.dateCreated != null) {
            time.setText(DeicticUtils.getDeicticTimePhrase(mReadItem.dateCreated, getResources()));
        }
        if (mReadItem.getHighResImageUrl() != null) {
            hero.setVisibility(View.VISIBLE);
            // Picasso loads the image in the background and sets it on the view when it arrives.
            Picasso.with(getActivity()).load(mReadItem.getHighResImageUrl()).into(hero);
        } else {
            hero.setVisibility(View.GONE);
        }
        if (mReadItem.body != null) {
            body.setText(Html.fromHtml(mReadItem.body));
            // Without this movement method the links in the spanned body text would not respond to
            // taps.
            body.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * A post is a detail screen, so home acts as up instead of opening the drawer; with no action
     * bar nothing changes.
     */
    @Override
    public void updateNavBarDisplay(ActionBarDrawerToggle drawerToggle, ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
    }

    @Override
    public boolean isTopLevelItem() {
        return false;
    }

    @Override
    public boolean shouldShowMenu() {
        return false;
    }
}
