/*
 * Runs a swipe-to-rate card screen: each card shows one Keep, and a drag past the threshold or a
 * button press likes or tosses it, while a tap opens its details through the host activity.
 * Candidate keeps sit in queuedKeeps. loadRandomKeepFromQueue shows one as mCurrentKeep,
 * queueNextKeep prefetches another as mNextKeep, and fetchKeeps refills the pool from keeps
 * related to earlier likes or, with no likes, from trending pages. seenIds filters out products
 * already rated. Queue, current, next, seen and liked state goes to the instance Bundle and to
 * shared preferences and is read back when the view is created again. Liked images feed a collage
 * request on detach.
 */
package com.calnozo.goldfinger.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.ImageBundle;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.responses.KeepResponse;
import com.calnozo.goldfinger.api.responses.LikeResponse;
import com.calnozo.goldfinger.api.responses.UnfilteredKeepResponse;
import com.calnozo.goldfinger.auth.AuthHandler;
import com.calnozo.goldfinger.interfaces.AddToCartListener;
import com.calnozo.goldfinger.interfaces.CollageListener;
import com.calnozo.goldfinger.interfaces.KeepFragment;
import com.calnozo.goldfinger.interfaces.LikeTossListener;
import com.calnozo.goldfinger.interfaces.OnBuyButtonClickedListener;
import com.calnozo.goldfinger.interfaces.OnKeepClickedListener;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements AddToCartListener so the host can ask to buy the current card, and KeepFragment so
 * the host can ask how to show the menu and navigation bar.
 */
public class LikeTossFragment extends Fragment implements AddToCartListener, KeepFragment {

    private static final String TAG = "QuickLikeFragment";
    /**
     * Refill threshold: a fetch starts whenever fewer than this many keeps are queued. It also
     * caps how many liked ids seed one related fetch.
     */
    private static final int MIN_PRELOADED_ITEMS = 5;

    /**
     * Holds product ids, not keep ids, of every card liked or tossed. Queue draws and fetch
     * results skip any keep whose productId is in this set.
     */
    private HashSet<String> seenIds = new HashSet<>();
    /**
     * Keep ids of liked cards, used as seeds for related fetches. fetchKeeps removes each id it
     * uses, so each seed is spent once.
     */
    private HashSet<String> likedIds = new HashSet<>();
    /**
     * Image bundles of liked keeps that have a usable large image. They are sent in a collage
     * request on detach once the set holds more than 3.
     */
    private HashSet<ImageBundle> likedImageUrls = new HashSet<>();
    private int likedCount = 0;
    /**
     * Per-author like counter keyed by author userId. It is only written to the log and is not
     * saved with the other state.
     */
    private HashMap<String, Integer> likesByAuthor = new HashMap<>();
    /**
     * Stops fetchKeeps from starting another fetch while its callbacks are still pending.
     */
    private boolean isLoading = false;

    /**
     * Pool of candidate keeps. fetchKeeps creates it when it is null, and random draws consume it.
     */
    private ArrayList<Keep> queuedKeeps;
    /**
     * The card on screen and the prefetched next card. Both are held in these fields rather than
     * in queuedKeeps.
     */
    private Keep mCurrentKeep;
    private Keep mNextKeep;

    private GestureDetector gestureDetector;
    private View mNoButton;
    private View mYesButton;
    /**
     * The view that drags move. onViewCreated points it at hero_container.
     */
    private View mCurrentHero;
    /**
     * Offset of the next trending page. It grows by 10 after each trending fetch that returns
     * results.
     */
    private int trendingOffset = 0;

    /**
     * Handles only taps. Horizontal drags are tracked by the onTouchEvent override in onAttach.
     */
    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            openDetails();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event lets the base detector follow the gesture, so
            // onSingleTapConfirmed can fire.
            return true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Tracks horizontal drags itself, then still passes each event to the base detector so
        // taps are handled there.
        gestureDetector = new GestureDetector(activity, new SwipeGestureDetector()) {

            // Raw pixels of horizontal travel a drag must pass to count as a like or toss. It is
            // also the distance over which a button fades.
            private final static int FLING_THRESHHOLD = 200;

            // delta is the travel since the gesture began. It is positive when the finger moved
            // left and negative when it moved right.
            private float startingHeroPosition = 0, downPosition = 0, lastPosition = 0, delta = 0;

            @Override
            public boolean onTouchEvent(@NonNull MotionEvent event) {

                boolean result = false;

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        result = true;
                        downPosition = event.getRawX();
                        lastPosition = event.getRawX();
                        // Records where the card started, so the move case can place it relative
                        // to this point.
                        startingHeroPosition = mCurrentHero.getX();
                        break;

                    case MotionEvent.ACTION_UP:

                        // Example: down at rawX 500 and released at 260 gives delta 240, which is
                        // over 200, so the card is tossed. Releasing at 740 gives -240 and a like.
                        if (delta > FLING_THRESHHOLD) {
                            onSwipeLeft();

                        } else if (delta < -FLING_THRESHHOLD) {
                            onSwipeRight();

                        } else {
                            // A drag that stays within the threshold snaps the card back to its
                            // resting x of 0.
                            mCurrentHero.setX(0);
                        }

                        // Resets the tracking values so the next gesture starts from zero travel.
                        delta = 0;
                        downPosition = 0;
                        lastPosition = 0;
                        startingHeroPosition = 0;

                        mYesButton.setAlpha(1.0F);
                        mNoButton.setAlpha(1.0F);

                        result = true;
                        break;

                    case MotionEvent.ACTION_MOVE:

                        // Adds the step since the previous move event, so delta follows the finger
                        // across many events.
                        delta += (lastPosition - event.getRawX());
                        mCurrentHero.setX(startingHeroPosition - delta);
                        lastPosition = event.getRawX();

                        // Dragging right (delta below 0) fades the No button, and dragging left
                        // fades the Yes button, showing which action a release would take.
                        if (delta < 0) {

                            // Example: a travel of 100 gives 1 - 0.5 = 0.5. A travel of 300 caps
                            // the ratio at 1, which gives 0, and the 0.2 floor raises that to 0.2.
                            float newAlpha = Math.max(0.2F, 1.0F - Math.min(1.0F, Math.abs(delta) / FLING_THRESHHOLD));

                            mYesButton.setAlpha(1.0F);
                            mNoButton.setAlpha(newAlpha);

                        } else if (delta > 0) {

                            float newAlpha = Math.max(0.2F, 1.0F - Math.min(1.0F, Math.abs(delta) / FLING_THRESHHOLD));

                            mYesButton.setAlpha(newAlpha);
                            mNoButton.setAlpha(1.0F);
                        }

                        result = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:

                        KLog.v(TAG, "Action_Cancel");

                        // A cancelled gesture puts the card and buttons back without liking or
                        // tossing.
                        mCurrentHero.setX(0);
                        delta = 0;
                        downPosition = 0;
                        lastPosition = 0;
                        startingHeroPosition = 0;

                        mYesButton.setAlpha(1.0F);
                        mNoButton.setAlpha(1.0F);

                        break;
                }

                // OR-ing with result keeps the gesture claimed even when the base detector
                // declines it, so later move and up events still arrive here.
                return super.onTouchEvent(event) || result;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Type tokens let Gson rebuild generic list and set types, which a plain Class object
        // can't describe.
        Gson gson = new Gson();

        Type listType = new TypeToken<ArrayList<Keep>>() {
        }.getType();

        Type hashType = new TypeToken<HashSet<String>>() {
        }.getType();

        Type imageBundleSetType = new TypeToken<HashSet<ImageBundle>>() {
        }.getType();

        // Restore state if possible
        if (savedInstanceState != null) {

            // Bundle state takes priority over disk state. Each key is read only if
            // onSaveInstanceState wrote it.
            if (savedInstanceState.containsKey("mCurrentKeep")) {
                String keepJson = savedInstanceState.getString("mCurrentKeep");
                mCurrentKeep = gson.fromJson(keepJson, Keep.class);
            }

            if (savedInstanceState.containsKey("mNextKeep")) {
                String keepJson = savedInstanceState.getString("mNextKeep");
                mNextKeep = gson.fromJson(keepJson, Keep.class);
            }

            if (savedInstanceState.containsKey("queuedKeeps")) {
                String ids = savedInstanceState.getString("queuedKeeps");
                queuedKeeps = gson.fromJson(ids, listType);
            }

            if (savedInstanceState.containsKey("seenIds")) {
                String ids = savedInstanceState.getString("seenIds");
                seenIds = gson.fromJson(ids, hashType);
            }

            if (savedInstanceState.containsKey("likedIds")) {
                String ids = savedInstanceState.getString("likedIds");
                likedIds = gson.fromJson(ids, hashType);
            }

            if (savedInstanceState.containsKey("likedImageUrls")) {
                String ids = savedInstanceState.getString("likedImageUrls");
                likedImageUrls = gson.fromJson(ids, imageBundleSetType);
            }

        } else {

            // With no Bundle, the state onPause wrote is loaded on a background thread.
            // onPostExecute then redraws the current card.
            if (getActivity() != null) {
                // Restore from disk asynchronously
                new LoadPreviousItemsAsyncTask().execute();
            }
        }

        View view = inflater.inflate(R.layout.like_toss_fragment, null);

        if (mCurrentKeep != null) {
            fetchKeepData(mCurrentKeep);
        }

        if (likedIds != null) {
            // Starts filling the queue. onKeepsFetched shows the first card once enough keeps have
            // arrived.
            fetchKeeps();
        }

        // When the host activity implements OnKeepClickedListener, it receives taps through
        // openDetails.
        if (getActivity() instanceof OnKeepClickedListener) {
            mKeepClickedListener = (OnKeepClickedListener) getActivity();
        }

        return view;
    }

    @Override
    public void onResume() {
        // onResume runs after onViewCreated, so this title replaces the blank one set there.
        // Tracking is told on every resume.
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle("Like it / Toss it");
        }

        KeepTracking.likeTossShown();
    }

    @Override
    public void updateNavBarDisplay(ActionBarDrawerToggle mToggle, ActionBar mActionBar) {
        // Shows the drawer indicator and enables the home button, matching this screen's top-level
        // role.
        mToggle.setDrawerIndicatorEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
    }

    private OnKeepClickedListener mKeepClickedListener;

    /**
     * Reads back the state that onPause wrote to the KEEP_QUICKLIKE preferences.
     */
    private class LoadPreviousItemsAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            Gson gson = new Gson();

            Type listType = new TypeToken<ArrayList<Keep>>() {
            }.getType();

            Type hashType = new TypeToken<HashSet<String>>() {
            }.getType();

            Type imageBundleSetType = new TypeToken<HashSet<ImageBundle>>() {
            }.getType();

            SharedPreferences sp = getActivity().getSharedPreferences("KEEP_QUICKLIKE", Context.MODE_PRIVATE);

            // The current and next keeps are removed after reading, so they are restored only
            // once. Queue, seen and liked ids stay on disk until onPause overwrites them.
            if (sp.contains("mCurrentKeep")) {
                String keepJson = sp.getString("mCurrentKeep", "");
                mCurrentKeep = gson.fromJson(keepJson, Keep.class);
                sp.edit().remove("mCurrentKeep").apply();
            }

            if (sp.contains("mNextKeep")) {
                String keepJson = sp.getString("mNextKeep", "");
                mNextKeep = gson.fromJson(keepJson, Keep.class);
                sp.edit().remove("mNextKeep").apply();
            }

            if (sp.contains("queuedKeeps")) {
                String ids = sp.getString("queuedKeeps", "");
                queuedKeeps = gson.fromJson(ids, listType);
            }

            if (sp.contains("seenIds")) {
                String ids = sp.getString("seenIds", "");
                seenIds = gson.fromJson(ids, hashType);
            }

            if (sp.contains("likedIds")) {
                String ids = sp.getString("likedIds", "");
                likedIds = gson.fromJson(ids, hashType);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the main thread after loading, so it can load the restored card's image into
            // the hero and fill in its text.
            if (mCurrentKeep != null) {
                fetchKeepData(mCurrentKeep);
            }

            if (mCurrentKeep != null && mCurrentKeep.hasValidLargeGridImageUrl() && getView() != null) {
                ImageView hero = (ImageView) getView().findViewById(R.id.hero);

                if (hero != null) {
                    Picasso.with(getActivity()).load(mCurrentKeep.getLargeGridImageUrl()).noFade().into(hero);
                }

                fetchKeepData(mCurrentKeep);
            }
        }
    }

    /**
     * Passes the keep id and the image height and width to the host. The size comes from the API
     * data when the large image is valid, otherwise from the drawable already shown in the hero.
     */
    private void openDetails() {
        if (mKeepClickedListener != null && mCurrentKeep != null) {

            if (mCurrentKeep.hasValidLargeGridImageUrl()) {
                mKeepClickedListener.keepClicked(mCurrentKeep.keepId, mCurrentKeep.getLargeGridHeight(), mCurrentKeep.getLargeGridWidth());
            } else if (getView() != null) {
                // Fallback in case API has not returned image data
                final ImageView hero = (ImageView) getView().findViewById(R.id.hero);

                // With no drawable there is no size to pass, so the tap is ignored.
                if (hero.getDrawable() != null) {
                    int height = hero.getDrawable().getIntrinsicHeight();
                    int width = hero.getDrawable().getIntrinsicWidth();
                    mKeepClickedListener.keepClicked(mCurrentKeep.keepId, height, width);
                }
            }
        }
    }

    /**
     * Records a like in the author counter, tracking, the host and the server, then slides the
     * card out and loads the next one.
     */
    private void onSwipeRight() {
        if (mCurrentKeep != null && mCurrentKeep.author != null && mCurrentKeep.author.userId != null) {
            String authorId = mCurrentKeep.author.userId;

            if (likesByAuthor.get(authorId) == null) {
                likesByAuthor.put(authorId, 1);
            } else {
                likesByAuthor.put(authorId, likesByAuthor.get(authorId) + 1);
            }

            if (likesByAuthor.get(authorId) > 0) {
                KLog.v(TAG, "Likes by author id: " + authorId + " : " + String.valueOf(likesByAuthor.get(authorId)));
            }
        }

        // Tracking, the host, the collage set and the server are told only when the keep has a
        // product with a product id and a keep id.
        if (mCurrentKeep != null && mCurrentKeep.product != null && mCurrentKeep.product.productId != null && mCurrentKeep.keepId != null) {

            if (getActivity() instanceof LikeTossListener) {
                KeepTracking.itemLiked(mCurrentKeep.keepId);
                ((LikeTossListener) getActivity()).onItemLiked(mCurrentKeep.keepId);
            }

            if (mCurrentKeep != null && mCurrentKeep.hasValidLargeGridImageUrl()) {
                ImageBundle bundle = mCurrentKeep.getLargeGridImageBundle();
                // Collage weight is the cube root of sentiment plus total keeps, with a floor of
                // 8. A sum of 125 gives 5, raised to 8; a sum of 1331 gives 11.
                bundle.importance = Math.max(Math.cbrt(mCurrentKeep.product.cachedSentimentScore + mCurrentKeep.product.cachedTotalKeeps), 8.0);
                likedImageUrls.add(bundle);
                likedCount++;
            }

            // The result of the like request is not used; both callbacks are empty.
            OutlandApi.getInstance().like(mCurrentKeep.product.productId, mCurrentKeep.keepId, new Callback<LikeResponse>() {
                @Override
                public void success(LikeResponse likeResponse, Response response) {

                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }

        // Animate like
        if (getActivity() != null && getView() != null) {
            final View container = getView().findViewById(R.id.hero_container);
            final ImageView hero = (ImageView) getView().findViewById(R.id.hero);
            final ImageView nextHero = (ImageView) getView().findViewById(R.id.next_hero);
            final View liked = getView().findViewById(R.id.liked);
            liked.setVisibility(View.VISIBLE);

            // With no current keep there is nothing to record, so the badge is hidden and the next
            // card loads at once.
            if (mCurrentKeep == null) {
                liked.setVisibility(View.GONE);
                loadRandomKeepFromQueue();
                return;
            }

            // likedIds takes the keep id while seenIds takes the product id, which matches how
            // fetchKeeps seeds requests and filters results.
            likedIds.add(mCurrentKeep.keepId);
            seenIds.add(mCurrentKeep.productId);

            Animation slideOutRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);

            // If the animation resource can't be loaded, the next card loads at once without
            // sliding.
            if (slideOutRight == null) {
                liked.setVisibility(View.GONE);
                loadRandomKeepFromQueue();
                return;
            }

            slideOutRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    liked.setVisibility(View.GONE);
                    loadRandomKeepFromQueue();
                    mCurrentHero.setX(0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            container.startAnimation(slideOutRight);

        } else {
            // With no attached view no animation runs, but the queue still moves on.
            loadRandomKeepFromQueue();
        }
    }

    /**
     * Marks the current product as seen, reports the toss to tracking and the host, and slides the
     * card left before loading the next one.
     */
    private void onSwipeLeft() {
        // Animate disliked then load next image
        if (getActivity() != null && getView() != null && mCurrentKeep != null) {
            final View container = getView().findViewById(R.id.hero_container);
            final TextView description = (TextView) getView().findViewById(R.id.description);
            final TextView heartScore = (TextView) getView().findViewById(R.id.heart_score);
            final ImageView hero = (ImageView) getView().findViewById(R.id.hero);
            final ImageView nextHero = (ImageView) getView().findViewById(R.id.next_hero);
            final View nope = getView().findViewById(R.id.disliked);
            nope.setVisibility(View.VISIBLE);

            seenIds.add(mCurrentKeep.productId);

            if (getActivity() instanceof LikeTossListener) {
                KeepTracking.itemTossed(mCurrentKeep.keepId);
                ((LikeTossListener) getActivity()).onItemTossed(mCurrentKeep.keepId);
            }

            Animation slideOutLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);

            if (slideOutLeft == null) {
                loadRandomKeepFromQueue();
                return;
            }

            slideOutLeft.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadRandomKeepFromQueue();
                    nope.setVisibility(View.GONE);
                    mCurrentHero.setX(0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            container.startAnimation(slideOutLeft);

        } else {
            // With no view or no current keep, no toss is recorded and only the queue moves on.
            loadRandomKeepFromQueue();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View container = view.findViewById(R.id.hero_container);
        final View outerContainer = view.findViewById(R.id.like_toss_card);
        final ImageView hero = (ImageView) view.findViewById(R.id.hero);
        final ImageView nextHero = (ImageView) view.findViewById(R.id.next_hero);
        // The next_hero view stays hidden. The next keep's image is only prefetched into Picasso's
        // cache.
        nextHero.setVisibility(View.GONE);
        mYesButton = view.findViewById(R.id.like);
        mNoButton = view.findViewById(R.id.nope);
        // mCurrentHero must be set before any touch arrives, since the gesture code moves it on
        // every event.
        mCurrentHero = container;

        outerContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        mYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwipeRight();
            }
        });

        mNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwipeLeft();
            }
        });

        if (mCurrentKeep != null && mCurrentKeep.hasValidLargeGridImageUrl()) {
            Picasso.with(getActivity()).load(mCurrentKeep.getLargeGridImageUrl()).noFade().into(hero);
            fetchKeepData(mCurrentKeep);
        }

        if (getActivity() != null) {
            getActivity().setTitle("");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each piece of state is stored as a JSON string. putSerializable accepts it because
        // String is Serializable, and onCreateView reads it back with getString. likedImageUrls is
        // saved here but not in onPause.
        Gson gson = new Gson();

        String likedIds = gson.toJson(this.likedIds);
        String seenIds = gson.toJson(this.seenIds);
        String queuedKeeps = gson.toJson(this.queuedKeeps);
        String currentKeep = gson.toJson(mCurrentKeep);
        String nextKeep = gson.toJson(mNextKeep);
        String urls = gson.toJson(likedImageUrls);

        outState.putSerializable("likedIds", likedIds);
        outState.putSerializable("seenIds", seenIds);
        outState.putSerializable("queuedKeeps", queuedKeeps);
        outState.putSerializable("mCurrentKeep", currentKeep);
        outState.putSerializable("mNextKeep", nextKeep);
        outState.putSerializable("likedImageUrls", urls);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        // A collage is requested only when the activity is neither finishing nor changing
        // configuration and more than 3 liked images were collected, so 4 or more.
        if (!getActivity().isFinishing() && !getActivity().isChangingConfigurations() && likedImageUrls != null && likedImageUrls.size() > 3) {
            if (getActivity() != null && getActivity() instanceof CollageListener) {

                CollageListener listener = (CollageListener) getActivity();
                String caption = "";

                // The caption names the user only when someone is logged in; otherwise it stays
                // empty.
                if (AuthHandler.getInstance().getLoggedInUsername() != null) {
                    String username = AuthHandler.getInstance().getLoggedInUsername();
                    if (username != null) {
                        caption = "Follow me on Keep! https://social.example/u/" + username + "/likes/";
                    }
                }

                listener.onCollageRequested(likedImageUrls, caption, "LikeToss");
            }
        }

        super.onDetach();
    }

    @Override
    public void onPause() {
        // Writes the same JSON strings to shared preferences. commit writes synchronously, so the
        // data is on disk before the pause completes and LoadPreviousItemsAsyncTask can read it on
        // a fresh start.
        Gson gson = new Gson();

        String likedIds = gson.toJson(this.likedIds);
        String seenIds = gson.toJson(this.seenIds);
        String queuedKeeps = gson.toJson(this.queuedKeeps);
        String currentKeep = gson.toJson(mCurrentKeep);
        String nextKeep = gson.toJson(mNextKeep);

        if (getActivity() != null) {
            SharedPreferences.Editor sp = getActivity().getSharedPreferences("KEEP_QUICKLIKE", Context.MODE_PRIVATE).edit();
            sp.putString("likedIds", likedIds);
            sp.putString("seenIds", seenIds);
            sp.putString("queuedKeeps", queuedKeeps);
            sp.putString("mCurrentKeep", currentKeep);
            sp.putString("mNextKeep", nextKeep);
            sp.commit();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Fetches that finish while a card is showing only grow the queue. A new card is drawn only
     * when none is current.
     */
    private void onKeepsFetched() {

        if (mCurrentKeep == null) {
            loadRandomKeepFromQueue();
        }
    }

    /**
     * Chooses the next card to show, then tops up the queue and prefetches the following card.
     */
    private void loadRandomKeepFromQueue() {
        if (getView() == null) {
            queueNextKeep();
            return;
        }

        final ImageView hero = (ImageView) getView().findViewById(R.id.hero);
        boolean isAppropriateKeepFound = true;

        // The loop keeps drawing random entries until an unseen keep with a usable image is shown
        // or the queue runs out. Seen entries and unseen entries without a usable image are removed.
        while (isAppropriateKeepFound && queuedKeeps != null && !queuedKeeps.isEmpty()) {

            // Picks a uniform random index from 0 to size - 1. With 7 queued keeps, a random value
            // of 0.5 gives index 3.
            int index = (int) (Math.random() * queuedKeeps.size());
            Keep keep = queuedKeeps.get(index);

            if (!seenIds.contains(keep.productId)) {
                if (mNextKeep != null && !seenIds.contains(mNextKeep.productId)) {
                    // The preloaded mNextKeep, while unseen, takes priority over the random pick,
                    // so its cached image shows right away. The random index only decides that
                    // some unseen keep still exists. Once promoted it is no longer the next keep.
                    mCurrentKeep = mNextKeep;
                    mNextKeep = null;

                } else {
                    mCurrentKeep = queuedKeeps.get(index);
                }

                hero.setBackgroundColor(Color.TRANSPARENT);

                if (mCurrentKeep != null && mCurrentKeep.hasValidLargeGridImageUrl()) {
                    Picasso.with(getActivity()).load(mCurrentKeep.getLargeGridImageUrl()).noFade().into(hero, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            hero.setBackgroundColor(Color.TRANSPARENT);
                        }

                        @Override
                        public void onError() {

                        }
                    });

                    fetchKeepData(mCurrentKeep);
                    isAppropriateKeepFound = false;
                }
            } else {
                queuedKeeps.remove(index);
            }

            // The shown and prefetched keeps leave the pool so they are not drawn again. When
            // mNextKeep was promoted instead, the random pick stays queued.
            queuedKeeps.remove(mCurrentKeep);
            queuedKeeps.remove(mNextKeep);

            if (queuedKeeps.isEmpty()) {
                isAppropriateKeepFound = false;
            }
        }

        // Tops up when fewer than 5 keeps remain. fetchKeeps returns at once if a fetch is already
        // running.
        if (queuedKeeps == null || queuedKeeps.size() < MIN_PRELOADED_ITEMS) {
            fetchKeeps();
        }

        queueNextKeep();
    }

    /**
     * Draws a random unseen keep with a usable image as mNextKeep and prefetches its image so it
     * can show at once later.
     */
    private void queueNextKeep() {
        if (getView() == null) {
            return;
        }

        final ImageView nextHero = (ImageView) getView().findViewById(R.id.next_hero);
        nextHero.setVisibility(View.GONE);
        boolean isAppropriateKeepFound = true;

        while (isAppropriateKeepFound && queuedKeeps != null && !queuedKeeps.isEmpty()) {

            int index = (int) (Math.random() * queuedKeeps.size());
            Keep keep = queuedKeeps.get(index);

            if (!seenIds.contains(keep.productId)) {
                mNextKeep = queuedKeeps.get(index);

                if (mNextKeep != null && mNextKeep.hasValidLargeGridImageUrl()) {
                    Picasso.with(getActivity()).load(mNextKeep.getLargeGridImageUrl()).fetch();
                    isAppropriateKeepFound = false;
                }
            }

            // Every drawn entry leaves the queue, including the chosen one, so mNextKeep is held
            // only in its field.
            queuedKeeps.remove(index);

            if (queuedKeeps.isEmpty()) {
                isAppropriateKeepFound = false;
            }
        }

        if (queuedKeeps == null || queuedKeeps.size() < MIN_PRELOADED_ITEMS) {
            fetchKeeps();
        }
    }

    /**
     * Fills the description and heart score from the keep's product. The score is sentiment plus
     * total keeps, so 12 and 30 show 42. With no product or no title, the description is empty and
     * the score is 0.
     */
    private void fetchKeepData(Keep keep) {

        if (getView() == null) {
            return;
        }

        final TextView description = (TextView) getView().findViewById(R.id.description);
        final TextView heartScore = (TextView) getView().findViewById(R.id.heart_score);

        if (keep.product != null && keep.product.title != null) {
            description.setText(keep.product.title);
            heartScore.setText((keep.product.cachedSentimentScore + keep.product.cachedTotalKeeps) + "");

        } else {
            description.setText("");
            heartScore.setText("0");
        }
    }

    /**
     * Refills queuedKeeps from keeps related to up to 5 random liked ids, or from the next
     * trending page, and fetches again while fewer than 5 are queued.
     */
    private void fetchKeeps() {
        // Only one fetch cycle runs at a time. The flag is cleared in every success and failure
        // callback shown below.
        if (isLoading) {
            return;
        }

        isLoading = true;

        if (queuedKeeps == null) {
            queuedKeeps = new ArrayList<>();
        }

        if (likedIds != null && !likedIds.isEmpty()) {

            // Example: with 3 liked ids, all 3 are used and likedIds ends empty. With 9, 5 are
            // used and 4 remain.
            int seeds = Math.min(MIN_PRELOADED_ITEMS, likedIds.size());
            for (int i = 0; i < seeds; i++) {
                int index = (int) (Math.random() * likedIds.size());
                // A HashSet has no index, so a random element is reached through an array copy.
                String likedId = (String) likedIds.toArray()[index];
                likedIds.remove(likedId);

                // Each seed asks for 20 related keeps, starting at offset 0.
                int count = 20;

                OutlandApi.getInstance().fetchRelatedKeepsForLikeToss(likedId, count, 0, new Callback<UnfilteredKeepResponse>() {
                    @Override
                    public void success(final UnfilteredKeepResponse response, Response rawResponse) {

                        for (Keep keep : response.results) {

                            if (seenIds.contains(keep.productId)) {
                                continue;
                            }

                            queuedKeeps.add(keep);
                        }

                        isLoading = false;

                        // A queue that is still short triggers another fetch. Used seeds were
                        // removed from likedIds, so it draws from the remaining liked ids, or from
                        // trending once none remain.
                        if (queuedKeeps.size() < MIN_PRELOADED_ITEMS) {
                            fetchKeeps();
                        } else {
                            onKeepsFetched();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        isLoading = false;
                    }
                });
            }

        } else { // If user hasn't liked anything quicklike is just top products

            // Trending is requested in pages of 10, positioned by trendingOffset.
            int count = 10;

            OutlandApi.getInstance().fetchTrendingForLikeToss(count, trendingOffset, new Callback<UnfilteredKeepResponse>() {

                @Override
                public void success(UnfilteredKeepResponse response, Response rawResponse) {

                    // A missing body ends the cycle without moving the offset, so the same page is
                    // requested next time.
                    if (response == null || response.results == null) {
                        isLoading = false;
                        return;
                    }

                    for (Keep keep : response.results) {

                        if (seenIds.contains(keep.productId)) {
                            continue;
                        }

                        queuedKeeps.add(keep);
                    }

                    isLoading = false;

                    // trendingOffset advances by the page size of 10, so the next call asks for
                    // the next page.
                    trendingOffset = trendingOffset + 10;

                    if (queuedKeeps == null || queuedKeeps.size() < MIN_PRELOADED_ITEMS) {
                        fetchKeeps();
                    } else {
                        onKeepsFetched();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    isLoading = false;
                }
            });
        }
    }

    @Override
    public void onAddToCartButtonClicked() {

        if (mCurrentKeep != null) {

            // A missing product, a missing source or allowPurchase set to false all count as
            // unavailable and stop before any network call.
            if (mCurrentKeep.product == null || mCurrentKeep.product.source == null || !mCurrentKeep.product.source.allowPurchase) {
                Toast.makeText(getActivity(), "Failed to add item to cart: Out of Stock or Unavailable", Toast.LENGTH_LONG).show();
                return;
            }

            OutlandApi.getInstance().fetchKeep(mCurrentKeep.keepId, new Callback<KeepResponse>() {
                @Override
                public void success(KeepResponse keepResponse, Response response) {
                    if (getActivity() != null && getActivity() instanceof OnBuyButtonClickedListener && keepResponse.results != null) {
                        KeepTracking.buyClicked(keepResponse.results);
                        ((OnBuyButtonClickedListener) getActivity()).buyButtonClicked(keepResponse.results);
                    } else if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Failed to add item to cart.", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Failed to add item to cart.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Tells the host that this screen hides the options menu and sits at the top navigation level.
     */
    @Override
    public boolean shouldShowMenu() {
        return false;
    }

    @Override
    public boolean isTopLevelItem() {
        return true;
    }
}
