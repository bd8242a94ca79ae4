/*
 * Shows a user's profile as a header of avatar, counts, description and follow button above a
 * staggered grid whose contents switch among three tabs: Keeps, Collections and Likes. A null user
 * id means the logged-in user, so populateUserDetails and requestMoreItems call the "my"
 * endpoints, and otherwise the by-id ones. The tag in mTab decides which adapter is installed,
 * which page requestMoreItems fetches and whether filters show, and it survives recreation through
 * the saved state. headerForGrid builds the header, has populateUserDetails fill it from a given
 * profile or a fetch, then wires the tab host, whose listener swaps adapters and resets paging.
 */
package com.calnozo.goldfinger.fragments;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.CollectionListAdapter;
import com.calnozo.goldfinger.adapters.KeepListAdapter;
import com.calnozo.goldfinger.adapters.StaggeredGridItemListAdapter;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.models.KeepCollection;
import com.calnozo.goldfinger.api.models.Profile;
import com.calnozo.goldfinger.api.responses.FollowResponse;
import com.calnozo.goldfinger.api.responses.ProfileResponse;
import com.calnozo.goldfinger.auth.AuthHandler;
import com.calnozo.goldfinger.interfaces.KeepUserActionListener;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;
import com.squareup.picasso.Picasso;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A fragment representing a list of Items.
 */
public class ProfileFragment extends FilteredStaggeredItemGridFragment implements ActionBar.TabListener {

	private static final String TAG = "ProfileFragment";
	/**
	 * Null means the logged-in user's own profile; onCreate rereads it from the arguments.
	 */
	private String mUserId;
	/**
	 * Filled from the arguments or by the profile fetch callback; when already set,
	 * populateUserDetails skips the network.
	 */
	private Profile mProfile;
	/**
	 * Empty-state view for the current tab; Collections has none, so it is null there and
	 * onEmptyResults shows nothing.
	 */
	private View emptyView = null;
	/**
	 * One of "Keeps", "Collections" or "Likes"; the string must match the TabHost tags and the
	 * checks in requestMoreItems exactly.
	 */
	private String mTab = "Keeps";

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param userId
	 * @return A new instance of fragment ProfileFragment.
	 */
	public static ProfileFragment newInstance(String userId) {
		ProfileFragment fragment = new ProfileFragment();
		// The field is also set directly, but onCreate overwrites it from the arguments, which are
		// what survive recreation.
		fragment.mUserId = userId;
		Bundle args = new Bundle();
		args.putString("userId", userId);
		fragment.setArguments(args);
		return fragment;
	}

	public static ProfileFragment newInstance(Profile profile) {
		ProfileFragment fragment = new ProfileFragment();
		fragment.mUserId = profile.userId;
		Bundle args = new Bundle();
		args.putString("userId", profile.userId);
		// Passing the whole profile lets populateUserDetails draw the header without a fetch.
		args.putSerializable("mProfile", profile);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState != null) {
			// Restores the tab chosen before recreation, falling back to Keeps when none was
			// saved.
			mTab = savedInstanceState.getString("mTab", "Keeps");
		}

		// Both fields come only from the arguments, so a fragment made without them shows the
		// logged-in user and fetches that profile.
		if (getArguments() != null) {
			mUserId = getArguments().getString("userId");
		} else {
			mUserId = null;
		}
		if (getArguments() != null) {
			mProfile = (Profile)getArguments().getSerializable("mProfile");
		} else {
			mProfile = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Only the Keeps tab is filterable; mAdapter may not exist yet, in which case nothing is
		// set.
		if(mAdapter != null && mTab.equals("Keeps")) {
			mAdapter.setFilterable(true);
		} else if(mAdapter != null) {
			mAdapter.setFilterable(false);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Track that this was shown to the user.
		if (getIsMyProfile(mProfile)) {
			KeepTracking.meShown();
		} else {
			// mProfile can still be null if the fetch has not returned; getIsMyProfile then gives
			// false and profileShown receives null.
			KeepTracking.profileShown(mProfile);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position,
	                        long id) {
		if (mAdapter == null) {
			return;
		}
		// The adapter's class tells which kind of item the grid holds, so the item is cast to Keep
		// or KeepCollection to match.
		if (Keep.class.equals(mAdapter.getAdapterClass())) {
			Keep keep = (Keep)mAdapter.getItem(position);
			if (keep == null) {
				return;
			}
			Bitmap bitmap = null;
			if (v != null) {
				ImageView keepImageView = (ImageView)v.findViewById(R.id.image_thumb);
				// The thumbnail path needs a listener, the image view and a drawable with positive
				// width and height; if any is missing, control falls through to the size-only call
				// below.
				if (mKeepClickedListener != null && keepImageView != null) {
					if (keepImageView != null && keepImageView.getDrawable() != null
							&& keepImageView.getDrawable().getIntrinsicWidth() > 0 && keepImageView.getDrawable().getIntrinsicHeight() > 0) {
						Drawable drawable = keepImageView.getDrawable();
						// Render the drawable into a bitmap rather than assuming it is a BitmapDrawable;
						// one with no intrinsic size, such as a color placeholder, takes the size-only call.
						bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						drawable.draw(canvas);

						if(bitmap != null) {
							Rect imageLocation = new Rect();
							// The thumbnail's on-screen rectangle goes to the listener with the
							// bitmap, plus the hero URL only when the keep reports it valid, else
							// null.
							keepImageView.getGlobalVisibleRect(imageLocation);
							String heroUrl = (keep.hasValidHeroUrl()) ? keep.getHeroUrl() : null;
							mKeepClickedListener.keepClicked(keep.keepId, bitmap, heroUrl, imageLocation);
							// Returning here stops the size-only call below from firing as well.
							return;
						}
					}
				}
			}
			if (mKeepClickedListener != null) {
				// This call passes the hero height before the hero width, both truncated to int.
				int width = getView().getWidth();
				double heroHeight = keep.getHeroHeight();
				double heroWidth = keep.getHeroWidth();
				mKeepClickedListener.keepClicked(keep.keepId, (int)heroHeight, (int)heroWidth);
			}
		} else if (KeepCollection.class.equals(mAdapter.getAdapterClass())) {
			KeepCollection collection = (KeepCollection)mAdapter.getItem(position);
			if (collection == null) {
				return;
			}
			KeepTracking.collectionClicked(collection.collectionId);
			if (mCollectionClickedListener != null) {
				mCollectionClickedListener.collectionClicked(collection);
			}
			setDirty();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Because && binds tighter than ||, a null profile alone is enough: the own or
		// not-yet-loaded profile replaces the menu with the main and user-preferences menus, and
		// any other profile keeps the superclass menu.
		if(mProfile == null || mProfile.userId != null && mProfile.userId.equals(AuthHandler.getInstance().getLoggedInUserId())) {
			menu.clear();
			inflater.inflate(R.menu.main, menu);
			inflater.inflate(R.menu.user_prefs_menu, menu);
		} else {
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Notifications breaks out of the switch and still returns the superclass result,
			// while user options returns true as handled.
			case R.id.notifications:
				KeepTracking.notificationsClicked();
				if (getActivity() instanceof KeepUserActionListener) {
					((KeepUserActionListener)getActivity()).notificationsClicked();
				}
				break;
			case R.id.user_options:
				if (getActivity() instanceof KeepUserActionListener) {
					((KeepUserActionListener)getActivity()).showUserOptions(mProfile);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved so onCreate can reselect the same tab after recreation.
		outState.putString("mTab", mTab);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void requestMoreItems(Callback callback, StaggeredGridItemListAdapter adapter) {
		// Each fetch pairs the adapter class with the tab, and only the Keeps request sends the
		// selected filters; a pairing that matches no branch fetches nothing.
		if (Keep.class.equals(adapter.getAdapterClass()) && "Keeps".equals(mTab)) {
			if (mUserId == null) {
				OutlandApi.getInstance().fetchMyKeeps(DEFAULT_OBJECT_GRAB_SIZE, currentOffset, this.getSelectedFilters(), callback);
			} else {
				OutlandApi.getInstance().fetchUserKeeps(mUserId, DEFAULT_OBJECT_GRAB_SIZE, currentOffset, this.getSelectedFilters(), callback);
			}
		} else if (Keep.class.equals(adapter.getAdapterClass()) && "Likes".equals(mTab)) {
			if (mUserId == null) {
				OutlandApi.getInstance().fetchMyLikes(DEFAULT_OBJECT_GRAB_SIZE, currentOffset, callback);
			} else {
				OutlandApi.getInstance().fetchUserLikes(mUserId, DEFAULT_OBJECT_GRAB_SIZE, currentOffset, callback);
			}
		} else if (KeepCollection.class.equals(adapter.getAdapterClass()) && "Collections".equals(mTab)) {
			if (mUserId == null) {
				OutlandApi.getInstance().fetchMyCollections(DEFAULT_OBJECT_GRAB_SIZE, currentOffset, callback);
			} else {
				OutlandApi.getInstance().fetchUserCollections(mUserId, DEFAULT_OBJECT_GRAB_SIZE, currentOffset, callback);
			}
		}
		// The offset grows by one page after every call, whether or not a branch matched, so
		// successive requests start at 0, one page size, twice that, and so on until a tab change
		// resets it to zero.
		currentOffset += DEFAULT_OBJECT_GRAB_SIZE;
	}

	@Override
	public void onEmptyResults() {
		if (emptyView != null) {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getGridViewResource() {
		return R.id.staggered_grid_view;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.profile_keeps_grid;
	}

	@Override
	public View headerForGrid(LayoutInflater inflater) {
		// On master-detail layouts the details are filled into the fragment's own view and only
		// the tab host becomes the grid header; otherwise the whole inflated profile layout is the
		// header.
		if(getResources().getBoolean(R.bool.should_display_master_detail)) {
			View v = getView();
			populateUserDetails(v);
			TabHost tabHost = (TabHost)inflater.inflate(R.layout.profile_tab_host, null, false);
			if(tabHost != null) {
				displayTabHostInView(tabHost);
			}
			return tabHost;
		} else {
			View v = inflater.inflate(R.layout.profile_fragment, null, false);
			populateUserDetails(v);
			displayTabHostInView(v);
			return v;
		}
	}

	public void populateUserDetails(final View v) {
		// The empty view starts as the Keeps one, matching the default tab.
		emptyView = v.findViewById(R.id.empty_keeps);
		Callback<ProfileResponse> callback = new Callback<ProfileResponse>() {
			@Override
			public void success(ProfileResponse profileResponse, Response response) {
				// The response may arrive after the fragment has left its activity, so the
				// callback stops before touching any view.
				if (getActivity() == null || v == null) {
					return;
				}
				KLog.v(TAG, "Success: " + profileResponse);
				// mProfile is replaced even when the response carries no profile, and only a
				// non-null one is drawn.
				mProfile = profileResponse.profile;
				if (profileResponse.profile != null) {
					populateView(profileResponse.profile, v);
				}
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				KLog.v(TAG, "Failure: " + retrofitError);
			}
		};
		// A profile passed at creation is drawn at once; otherwise the own or the given user's
		// profile is fetched and drawn by the callback.
		if (mProfile != null) {
			populateView(mProfile, v);
		} else if (mUserId == null) {
			OutlandApi.getInstance().fetchMyProfile(false, callback);
		} else {
			OutlandApi.getInstance().fetchProfileById(mUserId, callback);
		}
	}

	public void populateView(@NonNull final Profile profile, final View v) {
		final ImageView avatar = (ImageView)v.findViewById(R.id.avatar);
		// The avatar loads only when the profile reports a valid image of this type; otherwise the
		// image view keeps what it had.
		if (profile.hasValidImage(Profile.ProfileImageType.MainHexTrans)) {
			Picasso.with(getActivity()).load(profile.getImageUrl(Profile.ProfileImageType.MainHexTrans)).into(avatar);
		}

		// The title is "Me" for the own profile, else the username, else "Profile".
		final boolean isMyProfile = getIsMyProfile(profile);
		if (isMyProfile) {
			getActivity().setTitle("Me");
		} else if (profile.username != null) {
			getActivity().setTitle(profile.username + "");
		} else {
			getActivity().setTitle("Profile");
		}
		final TextView followerCount = (TextView)v.findViewById(R.id.follower_count);
		final TextView followingCount = (TextView)v.findViewById(R.id.following_count);
		View followersContainer = v.findViewById(R.id.followers_container);
		View followingContainer = v.findViewById(R.id.following_container);
		followersContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both listeners pass mUserId as it is at click time, which is null for a fragment
				// made without a user id.
				KeepTracking.followersClicked(mUserId);
				if (getActivity() != null && getActivity() instanceof KeepUserActionListener) {
					((KeepUserActionListener)getActivity()).showFollowers(mUserId);
				}
			}
		});

		followingContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				KeepTracking.followingClicked(mUserId);
				if (getActivity() != null && getActivity() instanceof KeepUserActionListener) {
					((KeepUserActionListener)getActivity()).showFollowing(mUserId);
				}
			}
		});
		TextView profileDescription = (TextView)v.findViewById(R.id.profile_description);
		// A null or empty description hides the view so it takes no space.
		if (profile.description != null && !profile.description.equals("")) {
			profileDescription.setVisibility(View.VISIBLE);
			profileDescription.setText(profile.description);
		} else {
			profileDescription.setVisibility(View.GONE);
		}

		followerCount.setText(profile.followers + "");
		followingCount.setText(profile.following + "");

		TextView followButton = (TextView)v.findViewById(R.id.follow);
		// The follow button is hidden on the own profile.
		followButton.setVisibility(isMyProfile ? View.GONE : View.VISIBLE);
		setFollowButtonBackground(profile, followButton);
	}

	private void displayTabHostInView(View v) {
		final TabHost tabHost = (TabHost)v.findViewById(R.id.profile_tab_host);

		/**
		 * Set up an initial view for each tab. When a new tab is being created, the tabSpec set on it will be used to
		 * get a view to represent the tab on the screen. You can either specify the view directly or specify a factory
		 * to create one dynamically.
		 */
		View tabView = LayoutInflater.from(getActivity()).inflate(R.layout.apptheme_tab_indicator_holo,
				tabHost.getTabWidget(), false);
		if (tabView != null) {
			((TextView)tabView.findViewById(android.R.id.title)).setText("Tab 1");
		}

		// setup must run before tabs are added, because this TabHost is found in an inflated
		// layout.
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("Keeps").setIndicator(getTabIndicator(getActivity(),
				R.string.tab_title_keeps, R.drawable.apptheme_tab_indicator_holo)).setContent(R.id.profile_keeps_tab));
		tabHost.addTab(tabHost.newTabSpec("Collections").setIndicator(getTabIndicator(getActivity(),
				R.string.tab_title_collections, R.drawable.apptheme_tab_indicator_holo)).setContent(R.id.profile_collections_tab));
		tabHost.addTab(tabHost.newTabSpec("Likes").setIndicator(getTabIndicator(getActivity(),
				R.string.tab_title_likes, R.drawable.apptheme_tab_indicator_holo)).setContent(R.id.profile_likes_tab));
		// Selects the saved tab before the change listener is set, so this selection does not
		// rebuild the adapter.
		tabHost.setCurrentTabByTag(mTab);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				int top = mGridView.getScrollY();
				int offset = mGridView.getDistanceToTop();
				// Paging restarts at zero so the new tab's first request fetches its first page.
				currentOffset = 0;
				if(emptyView != null) {
					emptyView.setVisibility(View.GONE);
				}
				// Each branch installs a new adapter on the grid, points its clicks back here and
				// loads the first page before notifying; only Keeps is filterable.
				if ("Keeps".equals(tabId)) {
					mAdapterType = "Keep";
					mTab = "Keeps";
					mAdapter = new KeepListAdapter(getActivity());
					mAdapter.setFilterable(true);
					mGridView.setAdapter(mAdapter);
					mAdapter.setOnItemClickListener(ProfileFragment.this);
					loadMoreItems(mAdapter);
					emptyView = v.findViewById(R.id.empty_keeps);
					mAdapter.notifyDataSetChanged();
				} else if ("Likes".equals(tabId)) {
					mAdapterType = "Keep";
					mTab = "Likes";
					mAdapter = new KeepListAdapter(getActivity());
					mAdapter.setFilterable(false);
					mGridView.setAdapter(mAdapter);
					mAdapter.setOnItemClickListener(ProfileFragment.this);
					loadMoreItems(mAdapter);
					emptyView = v.findViewById(R.id.empty_likes);
					mAdapter.notifyDataSetChanged();
				} else if ("Collections".equals(tabId)) {
					mAdapterType = "Collection";
                    mTab = "Collections";
                    mAdapter = new CollectionListAdapter(getActivity());
					mAdapter.setFilterable(false);
					mGridView.setAdapter(mAdapter);
					mAdapter.setOnItemClickListener(ProfileFragment.this);
					loadMoreItems(mAdapter);
					emptyView = null;
					mAdapter.notifyDataSetChanged();
				}
				// Filter visibility is rechecked for the new tab and adapter.
				updateFilterDisplay();
			}
		});
	}

	/**
	 * Inflates a new indicator on each call because each tab needs a view of its own; only the
	 * title text is set.
	 */
	private View getTabIndicator(Context context, int title, int icon) {
		View view = LayoutInflater.from(context)
				.inflate(R.layout.apptheme_tab_indicator_holo, null);
		TextView tv = (TextView)view.findViewById(android.R.id.title);
		tv.setText(title);
		return view;
	}


	private void setFollowButtonBackground(final Profile profile, final TextView followButton) {
		// The two states replace each other: a successful follow or unfollow flips isFollowing on
		// the same profile object and calls this method again, which restyles the button and swaps
		// its click listener. A failed request leaves the button unchanged.
		if (profile.isFollowing == false) {
			followButton.setBackgroundResource(R.drawable.follow_button);
			followButton.setText("Follow");
			// Resource colors need the fragment to be attached; when it is not, fixed blue or
			// white are used.
			if (getActivity() != null) {
				followButton.setTextColor(getResources().getColor(R.color.follow_button_text_not_followed));
			} else {
				followButton.setTextColor(Color.BLUE);
			}
			followButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					KeepTracking.userFollowed(profile.userId, profile.username);
					Callback callback = new Callback<FollowResponse>() {
						@Override
						public void success(final FollowResponse followResponse, final Response response) {
							profile.isFollowing = true;
							setFollowButtonBackground(profile, followButton);
						}

						@Override
						public void failure(final RetrofitError error) {
						}
					};
					OutlandApi.getInstance().followUserWithUsername(profile.username, callback);
				}
			});
		} else {
			followButton.setBackgroundResource(R.drawable.follow_button_followed);
			followButton.setText("Unfollow");
			if (getActivity() != null) {
				followButton.setTextColor(getResources().getColor(R.color.follow_button_text_followed));
			} else {
				followButton.setTextColor(Color.WHITE);
			}
			followButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					KeepTracking.userUnfollowed(profile.userId);
					Callback callback = new Callback<FollowResponse>() {
						@Override
						public void success(FollowResponse followResponse, Response response) {
							profile.isFollowing = false;
							setFollowButtonBackground(profile, followButton);
						}

						@Override
						public void failure(RetrofitError error) {
						}
					};
					OutlandApi.getInstance().unfollowUserWithUsername(profile.username, callback);
				}
			});
		}
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String mUserId) {
		this.mUserId = mUserId;
	}

	public Profile getProfile() {
		return mProfile;
	}

	public void setProfile(Profile mProfile) {
		this.mProfile = mProfile;
	}

	/*
	 * Gets a value indicating whether this starts as a top-level screen.
	 */
	@Override
	public boolean isTopLevelItem() {
		// A fragment made without a user id shows the logged-in user and counts as a top-level
		// screen.
		return mUserId == null;
	}

	@Override
	protected void updateFilterDisplay() {
		// Filters show only on the Keeps tab with filtering enabled, and only when there are items
		// or a filter is already selected, so a filter that empties the grid can still be cleared.
		if(mTab != null && mTab.equals("Keeps") && isFilterable() && mAdapter != null && (mAdapter.getCount() > 0 || getSelectedFilters().size() > 0)) {
			mFilterContent.setVisibility(View.VISIBLE);
		} else {
			mFilterContent.setVisibility(View.GONE);
		}
	}

	// Get if this is my own profile.
	public boolean getIsMyProfile(Profile profile) {
		// A user counts as self when the profile's isMe flag is set or its id equals the logged-in
		// user's id; a null profile never does.
		if (profile == null) {
			return false;
		}
		return profile.isMe || profile.userId != null && profile.userId.equals(AuthHandler.getInstance().getLoggedInUserId());
	}
}
