/*
 * Shows one item's detail page as the header of a staggered grid whose rows are related items
 * fetched page by page. A factory puts the item id and hero-image size into the arguments.
 * onCreate reads them, headerForGrid inflates the header, and populateItemDetails either binds the
 * already loaded mKeep or fetches it and binds it in the callback through populateView. The hero
 * image appears first as the bitmap passed in from the grid click, then as a high-res image loaded
 * underneath while that thumbnail fades out. mKeep is shared by the title, share, like, buy, keep
 * and question actions, each reading it at click time, while host-activity listeners are taken in
 * onActivityCreated and cleared in onDestroyView.
 */
package com.calnozo.goldfinger.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.StaggeredGridItemListAdapter;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.models.KeepCollection;
import com.calnozo.goldfinger.api.responses.KeepResponse;
import com.calnozo.goldfinger.api.responses.LikeResponse;
import com.calnozo.goldfinger.api.responses.RekeepResponse;
import com.calnozo.goldfinger.interfaces.AddToCartListener;
import com.calnozo.goldfinger.interfaces.ErrorListener;
import com.calnozo.goldfinger.interfaces.FloatingActionButtonListener;
import com.calnozo.goldfinger.interfaces.OnBuyButtonClickedListener;
import com.calnozo.goldfinger.interfaces.OnCollectionSelectedListener;
import com.calnozo.goldfinger.interfaces.OnProfileClickedListener;
import com.calnozo.goldfinger.interfaces.OnRekeepConfirmedListener;
import com.calnozo.goldfinger.interfaces.OnUserListClickedListener;
import com.calnozo.goldfinger.interfaces.TransitionAnimationListener;
import com.calnozo.goldfinger.interfaces.ViewOnStoreSiteListener;
import com.calnozo.goldfinger.utils.keep.KeepUtils;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.screen.DensityUtils;
import com.calnozo.goldfinger.utils.screen.ScreenUtils;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;
import com.squareup.picasso.Picasso;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The parent grid fragment supplies the grid, paging and item clicks. This class supplies the
 * header built in headerForGrid and the related-item pages requested in requestMoreItems. It also
 * receives the collection picker result it asks for, and the add-to-cart callback.
 */
public class KeepDetailFragment extends StaggeredItemGridFragment implements OnCollectionSelectedListener, AddToCartListener {
	private static final String 		TAG 						= "KeepDetailFragment";

	/**
	 * The chosen size and color survive recreation through onSaveInstanceState and are read back
	 * in onActivityCreated; nothing else in this class assigns them.
	 */
	private String 						mSelectedSize;
	private String 						mSelectedColor;
	/**
	 * Hero image dimensions in pixels, taken from the arguments. A 0 in either means the size is
	 * unknown, which makes setLayoutParamsForHeader fall back to wrap-content sizing.
	 */
	private double 						mKeepWidth;
	private double 						mKeepHeight;
	/**
	 * URL of the hero image already in hand. In the master-detail layout, a null value also marks
	 * that the high-res image has not yet been loaded into the fragment's own view.
	 */
	private String 						heroBitmapUrl;
	private Keep                        mKeep;
	/**
	 * Thumbnail handed over by the grid click. It is shown in detail_thumb until the high-res
	 * image arrives, then faded out.
	 */
	private Bitmap 						mHeroBitmap;
	/**
	 * Line count of the fully laid-out description, recorded on the first layout pass. It decides
	 * whether the more/less indicator shows, the expanded maxLines value and the animation length.
	 */
	private int 						mExpandedTextViewLines 		= 0;
	private String 						mKeepId;
    /**
     * Kept as a field so the rekeep callback can restyle the button after the view is built. It is
     * cleared in onDestroyView and looked up again from the view whenever it is null.
     */
    TextView 							mKeepButton;

    /**
	 * Listeners implemented by the containing activity
	 */
	OnProfileClickedListener 			mProfileClickedListener;
	OnBuyButtonClickedListener 			mBuyButtonClickedListener;
	ViewOnStoreSiteListener 			mViewOnStoreSiteListener;
	OnCollectionSelectedListener 		mCollectionSelectListener;
	TransitionAnimationListener			mTransitionAnimationListener;

	/**
	 * Used when the hero Bitmap and its URL are already available
	 */
	public static KeepDetailFragment newInstance(String selectedKeepId, Bitmap heroBitmap, String heroBitmapUrl, Rect bounds) {


		KeepDetailFragment keepDetailFragment = new KeepDetailFragment();
		Bundle args = new Bundle();

		args.putString("keepId", selectedKeepId);
		if (heroBitmapUrl != null) {
			args.putString("heroBitmapUrl", heroBitmapUrl);
		}

		// The bitmap is stored on the instance only, not in the Bundle, so a fragment rebuilt from
		// its arguments keeps the pixel width and height but has no thumbnail. A null bitmap
		// leaves both dimensions unset, and onCreate then reads them as 0.
		if (heroBitmap != null) {
			keepDetailFragment.mHeroBitmap = heroBitmap;
			args.putDouble("keepHeight", heroBitmap.getHeight());
			args.putDouble("keepWidth", heroBitmap.getWidth());
		}

		keepDetailFragment.setArguments(args);
		return keepDetailFragment;
	}

	/**
	 * Used when only the image dimensions are known
	 */
	public static KeepDetailFragment newInstance(String selectedKeepId, double keepHeight, double keepWidth) {


		KeepDetailFragment keepDetailFragment = new KeepDetailFragment();
		Bundle args = new Bundle();

		// Without a bitmap the header is sized from these two dimensions alone, and the high-res
		// image loads with no thumbnail over it.
		args.putString("keepId", selectedKeepId);
		args.putDouble("keepHeight", keepHeight);
		args.putDouble("keepWidth", keepWidth);

		keepDetailFragment.setArguments(args);
		return keepDetailFragment;
	}

	public KeepDetailFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast with an exception unless the activity implements these four interfaces; the
		// matching casts in onActivityCreated rely on this check.
		if (!(activity instanceof OnProfileClickedListener) || !(activity instanceof OnBuyButtonClickedListener)
				|| !(activity instanceof OnCollectionSelectedListener) || !(activity instanceof ViewOnStoreSiteListener)) {
			throw new IllegalArgumentException("Fragment must be added to an activity implementing OnProfileClickedListener, OnBuyButtonClickedListener, and DetailImageClickedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments give a null id and 0 dimensions. getDouble also returns 0 for an
		// absent key, as happens after the bitmap factory received a null bitmap.
		mKeepId = (getArguments() != null ? getArguments().getString("keepId") : null);
		mKeepHeight = (getArguments() != null ? getArguments().getDouble("keepHeight") : 0);
		mKeepWidth = (getArguments() != null ? getArguments().getDouble("keepWidth") : 0);
		heroBitmapUrl = (getArguments() != null ? getArguments().getString("heroBitmapUrl") : null);

		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Until the fetch in populateItemDetails completes, mKeep is null and the title is
		// blanked; the fetch callback sets the product title itself once data arrives.
		if (mKeep != null && mKeep.product != null) {
			getActivity().setTitle(mKeep.product.title);
		} else {
			getActivity().setTitle("");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getActivity() != null) {
			getActivity().getActionBar();
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		super.onScrollStateChanged(absListView, scrollState);
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Any scroll of the grid cancels a running transition animation in the host activity. The
		// listener is null before onActivityCreated and after onDestroyView, hence the check.
		if (mTransitionAnimationListener != null) {
			mTransitionAnimationListener.cancelAnimation();
		}

		super.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			// These casts come after the instanceof checks in onAttach. The fields are nulled
			// again in onDestroyView, so every click handler and network callback tests them
			// before calling.
			mProfileClickedListener = (OnProfileClickedListener) getActivity();
			mBuyButtonClickedListener = (OnBuyButtonClickedListener) getActivity();
			mViewOnStoreSiteListener = (ViewOnStoreSiteListener) getActivity();
			mCollectionSelectListener = (OnCollectionSelectedListener) getActivity();
			mTransitionAnimationListener = (TransitionAnimationListener) getActivity();
		}
		//restore selected size and color
		if (savedInstanceState != null) {
			// containsKey is also true when null was saved, in which case getString restores null.
			if (savedInstanceState.containsKey("mSelectedColor")) {
				mSelectedColor = savedInstanceState.getString("mSelectedColor");
			}
			if (savedInstanceState.containsKey("mSelectedSize")) {
				mSelectedSize = savedInstanceState.getString("mSelectedSize");
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops items already in the menu, so inflating the shared main menu and
		// then the detail menu yields one copy of each.
		menu.clear();
		// Inflate the menu resource file.
		inflater.inflate(R.menu.main, menu);
		inflater.inflate(R.menu.keep_detail_menu, menu);
	}

	@Override
	public void onPause () {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved under the same keys that onActivityCreated reads back.
		savedInstanceState.putString("mSelectedColor", mSelectedColor);
		savedInstanceState.putString("mSelectedSize", mSelectedSize);
	}

	@Override
	public void onStop () {
		super.onStop();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true whether or not a chooser opened. Before mKeep loads, or when it lacks a web
		// URL or title, the tap is consumed with no effect.
		if (item.getItemId() == R.id.share) {
			if (mKeep != null && mKeep.webDetailUrl != null && mKeep.getProductTitle() != null) {
				String url = mKeep.webDetailUrl;

				// share the URL over https
				if (mKeep.webDetailUrl.startsWith("http://")) {
					// Only the first occurrence of the plain-scheme prefix is replaced. A URL
					// starting with it is shared over the secure scheme, and any other URL is
					// passed through unchanged.
					url = mKeep.webDetailUrl.replaceFirst("http://", "https://");
				}

				Intent myIntent = buildShareIntent(url, mKeep.getProductTitle());

				startActivity(Intent.createChooser(myIntent, "Share with..."));


			}
			return true;
		}


		return super.onOptionsItemSelected(item);
	}

	private Intent getDefaultShareIntent(){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Check out what I found on Keep!");
		intent.putExtra(Intent.EXTRA_TEXT, "I discovered this on Keep: http://share.example");
		return intent;
	}

	private Intent buildShareIntent(final String url, final String productTitle, final File pictureFileAttachment) {
		return buildShareIntent(url, productTitle);
	}

	/**
	 * Builds a plain-text send intent whose body joins the product title and the URL. The caller
	 * wraps it in Intent.createChooser, so the user picks the target app each time.
	 */
	private Intent buildShareIntent(final String url, final String productTitle) {
		Intent myIntent = new Intent(Intent.ACTION_SEND);
		myIntent.setType("text/plain");
		myIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out what I found on Keep!");
		myIntent.putExtra(Intent.EXTRA_TEXT, "I discovered this " + productTitle + " on Keep: " + url);

		return myIntent;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Nulling these once the view is gone makes later clicks and network callbacks skip their
		// listener calls instead of reaching the old activity.
		mProfileClickedListener = null;
		mBuyButtonClickedListener = null;
		mViewOnStoreSiteListener = null;
		mCollectionSelectListener = null;
		mTransitionAnimationListener = null;
		mKeepButton = null;
	}

	/**
	 * Opens the clicked related item in one of two ways. One is a transition carrying a bitmap
	 * copy of its thumbnail and the thumbnail's on-screen rect. The other, used when no bitmap can
	 * be made, is a plain open with the hero dimensions only.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (mAdapter == null) {
			return;
		}

		final Keep itemClicked = (Keep) mAdapter.getItem(position);
		if (itemClicked == null) {
			return;
		}

		boolean transitionBegan = false;
		if (view != null) {
			ImageView heroImage = (ImageView) view.findViewById(R.id.image_thumb);

			if (mKeepClickedListener != null && heroImage != null && heroImage.getDrawable() != null) {

				// copy the thumbnail into a Bitmap for the transition
				Drawable d = heroImage.getDrawable();
				if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
					// ARGB_8888 keeps alpha, so a transparent thumbnail stays transparent in the
					// transition bitmap. A drawable with a non-positive intrinsic size, for example
					// a plain color drawable, has no size to copy and takes the fallback below.
					Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					d.draw(canvas);

					if (bitmap != null) {
						Rect rect = new Rect();
						// Fills rect with the visible part of the thumbnail in global coordinates,
						// so the receiver can start the transition from where the image sits on
						// screen.
						heroImage.getGlobalVisibleRect(rect);
						String heroUrl;

						// An item without a valid hero URL is sent with null rather than an
						// unusable URL.
						if (itemClicked.hasValidHeroUrl()) {
							heroUrl = itemClicked.getHeroUrl();
						} else {
							heroUrl = null;
						}

						mKeepClickedListener.keepClicked(itemClicked.keepId, bitmap, heroUrl, rect);
						transitionBegan = true;
					}
				}
			}
		}

		// The fallback fires only for items with a valid hero URL; otherwise the click does
		// nothing. Both dimensions are truncated to int, and height is passed before width.
		if (!transitionBegan && mKeepClickedListener != null) {
			if (getView() != null && itemClicked.hasValidHeroUrl()) {

				getView().getWidth();
				double keepHeight = itemClicked.getHeroHeight();
				double keepWidth = itemClicked.getHeroWidth();
				mKeepClickedListener.keepClicked(itemClicked.keepId, (int) keepHeight, (int) keepWidth);
			}
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void checkKeepDetailViewHeight(View headerDetailView) {
		ImageView detailThumb = (ImageView) headerDetailView.findViewById(R.id.detail_thumb);
		// Only the bitmap path fills the thumbnail here. Sizing runs first, so the bitmap appears
		// at the header's final size.
		if (detailThumb != null && mHeroBitmap != null) {

			setLayoutParamsForHeader(detailThumb);

			detailThumb.setImageBitmap(mHeroBitmap);
		}
	}

	/**
	 * Sizes the image view from the stored aspect ratio and the last known screen width. Example:
	 * height 800 and width 600 give a ratio of 1.333; with a screen width of 1080 the view becomes
	 * 1080 by 1440, and in master-detail the 0.6666667 factor gives 720 by 960.
	 */
	private void setLayoutParamsForHeader(ImageView detailImage) {
		if (mKeepHeight != 0 && mKeepWidth != 0) {
			double autoRatio = (mKeepHeight / mKeepWidth);

			// calculate the screen width adjustment factor
			// if we're using the master detail layout
			double screenWidthAdjustmentFactor;
			if (getActivity() != null && getResources() != null) {
				if (getResources().getBoolean(R.bool.should_display_master_detail)) {
					screenWidthAdjustmentFactor = 0.6666667f;
				} else {
					screenWidthAdjustmentFactor = 1;
				}
			} else {
				screenWidthAdjustmentFactor = 1;
			}

			int absoluteHeight;
			int absoluteWidth;
			// A screen width of 0 means none is known yet, so the raw pixel dimensions are used
			// unscaled.
			if (ScreenUtils.getLastKnownScreenWidth() == 0) {
				absoluteWidth = (int)mKeepWidth;
				absoluteHeight = (int)mKeepHeight;
			} else {
				absoluteWidth = (int)(ScreenUtils.getLastKnownScreenWidth() * screenWidthAdjustmentFactor);
				absoluteHeight = (int) (ScreenUtils.getLastKnownScreenWidth() * autoRatio * screenWidthAdjustmentFactor);
			}

			if (detailImage != null) {
				ViewGroup.LayoutParams params = detailImage.getLayoutParams();
				params.height = absoluteHeight;
				params.width = absoluteWidth;
				detailImage.setLayoutParams(params);
			}
		} else {
			// With no known size, the view spans the full width and its height follows the image's
			// own aspect ratio once a drawable is set.
			if (detailImage != null) {
				detailImage.setAdjustViewBounds(true);
				detailImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

				ViewGroup.LayoutParams params = detailImage.getLayoutParams();
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				detailImage.setLayoutParams(params);
			}
		}
	}

	/**
	 * Binds the header at once when mKeep is already loaded. Otherwise it fetches the item by
	 * mKeepId and binds it in the callback, which captures this header view and image view.
	 */
	public void populateItemDetails(View headerDetailView) {

		mKeepButton = (TextView) headerDetailView.findViewById(R.id.keep);

		ImageView detailImage = (ImageView) headerDetailView.findViewById(R.id.detail_image);
		ImageView detailThumb = (ImageView) headerDetailView.findViewById(R.id.detail_thumb);

		if (mHeroBitmap != null && detailThumb != null) {
			// On the single-pane layout the thumbnail goes straight into the header. In
			// master-detail it is left for loadHighResHeroBitmap to place on the hero view.
			if (getResources() != null && !getResources().getBoolean(R.bool.should_display_master_detail)) {
				detailThumb.setImageBitmap(mHeroBitmap);
			}
		}
		setLayoutParamsForHeader(detailImage);
		TextView relatedTitle = (TextView) headerDetailView.findViewById(R.id.related_title);
		//NOTE we hide 'Related results' title when the Keep Detail view is displayed as a section of the master-detail view
		if (relatedTitle != null && getResources() != null && getResources().getBoolean(R.bool.should_display_master_detail)) {
			relatedTitle.setVisibility(View.GONE);
		}

		/*
		 * Populate view
		 */
		if (mKeep != null) {
			populateView(mKeep, headerDetailView, detailImage);
		} else {
			// fetch keep data
			Callback callback = new Callback<KeepResponse>() {
				@Override
				public void success(KeepResponse keepResponse, Response response) {
					// The response can arrive after the fragment is detached; returning here
					// avoids touching a missing activity.
					if (getActivity() == null) {
						KLog.v(TAG, "got results, but fragment no longer attached.");
						return;
					}

					// A missing Resources object is only reported to the activity; binding still
					// continues below.
					if (getResources() == null) {
						if (getActivity() instanceof ErrorListener) {
							((ErrorListener)getActivity()).onGenericError("Activity no longer attached after data loaded. No big deal.");
						}
					}

					KLog.v(TAG, "Success: " + keepResponse);

					// A null results body leaves mKeep null and the header empty, with no message
					// to the user.
					if (keepResponse.results == null) {
						return;
					}

					// Stored so that onResume, share, later clicks and a rebuilt header all use
					// this item without fetching again.
					mKeep = keepResponse.results;

					if (mKeep.product != null) {
						//set the activity title as the product title
						getActivity().setTitle(mKeep.product.title);
						KeepTracking.keepDetailShown(mKeep);
					}

					populateView(mKeep, headerDetailView, detailImage);
				}

				@Override
				public void failure(RetrofitError retrofitError) {
					KLog.v(TAG, "Failure: " + retrofitError);
					// mKeep stays null after a failure, so the next populateItemDetails call
					// fetches again.
					if (getActivity() != null) {
						Toast.makeText(getActivity(), "Couldn't load this keep. Please try again.", Toast.LENGTH_LONG).show();
					}
				}
			};

			OutlandApi.getInstance().fetchKeep(mKeepId, callback);
		}
	}


	/**
	 * Everything below runs only when mKeep has a hero URL. Values are read from mKeep rather than
	 * the keep argument, so callers must store the loaded item in mKeep first. The lookups assume
	 * the header layout contains each id.
	 */
	private void populateView(final Keep keep, View headerDetailView, View detailImage) {
		if (headerDetailView == null) {
			return;
		}

		TextView priceText = (TextView) headerDetailView.findViewById(R.id.price);
		TextView titleText = (TextView) headerDetailView.findViewById(R.id.title);
		TextView storeNameText = (TextView) headerDetailView.findViewById(R.id.store_name);
		TextView likeTotalText = (TextView) headerDetailView.findViewById(R.id.like_total);
		TextView keepTotalText = (TextView) headerDetailView.findViewById(R.id.keep_total);
		ImageView keptByAvatar = (ImageView) headerDetailView.findViewById(R.id.kept_by_avatar);
		TextView keptByName = (TextView) headerDetailView.findViewById(R.id.kept_by_name);
		final View keptByContainer = headerDetailView.findViewById(R.id.kept_by_container);

		if (mKeep != null &&  mKeep.getHeroUrl() != null) {
			// This local shadows the field of the same name; the master-detail branch below uses
			// this.heroBitmapUrl explicitly to reach the field.
			String heroBitmapUrl = mKeep.getHeroUrl();

			if (detailImage != null) {

				detailImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						viewOnStoreSite();
					}
				});
			}

			// in the master detail layout the hero image is loaded into the fragment's own view
			if (getResources().getBoolean(R.bool.should_display_master_detail)) {
				View detailFrame = headerDetailView.findViewById(R.id.detail_frame);
				if (detailFrame != null) {
					detailFrame.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mViewOnStoreSiteListener != null && mKeep != null) {
								mViewOnStoreSiteListener.viewOnStoreSite(mKeep);
								KeepTracking.storeSiteClicked(mKeep.keepId);
							}
						}
					});
				}

				if (this.heroBitmapUrl == null && getView() != null) {
					if (mKeep != null && mKeep.getHeroUrl() != null) {
						this.heroBitmapUrl = mKeep.getHeroUrl();
						loadHighResHeroBitmap(this.heroBitmapUrl, getView());
					}

				}
			} else {
				loadHighResHeroBitmap(heroBitmapUrl, headerDetailView);
			}

			if (getActivity() != null) {
				priceText.setText(mKeep.getDisplayPrice(getResources().getString(R.string.currency_symbol), getResources().getString(R.string.out_of_stock)));
			}
			titleText.setText(mKeep.getProductTitle());
			storeNameText.setText(mKeep.getDisplayStore());

			// The bold count is followed by quantity text chosen by that count. For example, 1
			// picks the singular form of the keep plural and 12 the plural form. The like total
			// below works the same way.
			int totalKeeps = mKeep.product.cachedTotalKeeps;
			keepTotalText.setText(Html.fromHtml("<big><strong>" + totalKeeps + "</strong></big> " + getResources().getQuantityText(R.plurals.keep, totalKeeps)));
			keepTotalText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((getActivity() != null) && (getActivity() instanceof OnUserListClickedListener) && (mKeep != null)
							&& (mKeep.product != null) && (mKeep.product.productId != null)) {
						KeepTracking.peopleWhoKeptClicked(mKeep.product.productId);
						((OnUserListClickedListener) getActivity()).showPeopleWhoKeptProduct (mKeep.product.productId);
					}
				}
			});


			int likeTotal = mKeep.product.cachedSentimentScore;
			likeTotalText.setText(Html.fromHtml("<big><strong>" + likeTotal + "</strong></big> " + getResources().getQuantityText(R.plurals.like, likeTotal)));
			likeTotalText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((getActivity() != null) && (getActivity() instanceof OnUserListClickedListener) && (mKeep != null)
							&& (mKeep.product != null) && (mKeep.product.productId != null)) {
						KeepTracking.peopleWhoLikedClicked(mKeep.product.productId);
						((OnUserListClickedListener) getActivity()).showPeopleWhoLikedProduct (mKeep.product.productId);
					}
				}
			});


			// The avatar loads only from a non-empty URL and is resized to 45 by 51 dp, converted
			// to pixels for the screen density.
			if (getActivity() != null && mKeep != null && mKeep.author != null && mKeep.author.imageSet != null && mKeep.author.imageSet.keepHexTrans != null) {
				int profileImageHeight = (int) DensityUtils.convertDpToPixel(51, getActivity());
				int profileImageWidth = (int) DensityUtils.convertDpToPixel(45, getActivity());
				if (mKeep.author.imageSet.keepHexTrans.url != null && mKeep.author.imageSet.keepHexTrans.url.length() > 0) {
					Picasso.with(getActivity())
							.load(mKeep.author.imageSet.keepHexTrans.url)
							.resize(profileImageWidth, profileImageHeight)
							.into(keptByAvatar);

				}
			}
			if (mKeep != null && mKeep.author != null) {
				String abbreviatedName = mKeep.author.getAbbreviatedName();
				keptByName.setText(Html.fromHtml(getResources().getString(R.string.kept_by) + " <strong>" + abbreviatedName + "</strong>"));
			}

			// expandable description
			TextView descriptionContent = (TextView) headerDetailView.findViewById(R.id.description_content);
			View descriptionContainer = headerDetailView.findViewById(R.id.description_container);
			String description = mKeep.product.description;

			final TextView moreLessButton = (TextView) headerDetailView.findViewById(R.id.more_less_indicator);
			if ((description != null) && (description.length() > 0)) {
				descriptionContent.setText(mKeep.product.description.trim());
				descriptionContainer.setVisibility(View.VISIBLE);

				// A large cap lets the first layout measure the whole description, so the listener
				// below can record its full line count.
				descriptionContent.setMaxLines(2000);

				descriptionContent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right,
											   int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

						if (v instanceof TextView) {
							final TextView textView = (TextView) v;
							mExpandedTextViewLines = ScreenUtils.getLineCountInDescriptionTextView(textView);
						}

						// if we need more/less button, make it visible after this got set up
						if ((mExpandedTextViewLines > 4) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)) {
							moreLessButton.setVisibility(View.VISIBLE);
						} else {
							moreLessButton.setVisibility(View.GONE);
						}

						v.removeOnLayoutChangeListener(this);
					}
				});

			} else {
				descriptionContainer.setVisibility(View.GONE);
			}

			// Below API 16 the full description shows with no more/less indicator; the ask-question,
			// store-site, kept-by, like, buy and keep buttons further down are wired either way.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// no more/less indicator before API 16
				moreLessButton.setVisibility(View.GONE);
				descriptionContent.setMaxLines(Integer.MAX_VALUE);

			} else {
				// Passing true collapses the text to 4 lines and labels the indicator More. Layout
				// has not run yet at this point, so mExpandedTextViewLines may still be 0 or hold
				// a count from an earlier header, which affects the animation length.
				setupDescriptionExpansion (true, descriptionContent, moreLessButton, descriptionContainer);
			}




			headerDetailView.findViewById(R.id.ask_question).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// The question mail carries the product title and a link built from the API's
					// web base URL plus mKeepId. Tracking runs even when no activity is attached
					// to send it.
					String DO_NOT_REPLY_EMAIL_ADDRESS = "questions@support.example";

					// email link
					String url = OutlandApi.getInstance().getWebBaseUrl() + "question/k/" + mKeepId;

					// email body
					String body = "\r\n\n\r\n" +
							"Product:" + "\n" + mKeep.product.title + "\r\n\n" +
							"Link:" + "\n" + url;

					if (getActivity() != null) {
						Intent sendMailIntent = KeepUtils.getSendMailIntent(
								DO_NOT_REPLY_EMAIL_ADDRESS,
								"I have a question about this product",
								body);

						startActivity(sendMailIntent);
					}
					KeepTracking.questionAsked(mKeep);
				}
			});


			/*
			 * Listen for events
			 */
			// wire-up view_details_store_site to call the store site listener
			headerDetailView.findViewById(R.id.view_details_store_site).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewOnStoreSite();
				}
			});
			keptByContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mProfileClickedListener != null && mKeep != null && mKeep.author != null) {
						mProfileClickedListener.profileClicked(mKeep.author.userId);
					}
				}
			});

			View likeButtonContainer = headerDetailView.findViewById(R.id.like_container);
			// Sets the like button's look and click action from mKeep's current like state.
			setLikedButtonBackground(likeButtonContainer);


			TextView buyButton = (TextView) headerDetailView.findViewById(R.id.buy);
			if (buyButton != null) {


				// An in-app purchase needs an available product whose source allows purchase.
				// Otherwise the buy button opens the store site instead, and the floating action
				// button is shown or hidden to match.
				if ((mKeep.product.isAvailable) && (mKeep.product.source != null) && (mKeep.product.source.allowPurchase)) {
					buyButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mBuyButtonClickedListener != null && mKeep != null) {
								KeepTracking.buyClicked(mKeep);
								mBuyButtonClickedListener.buyButtonClicked(mKeep);
							}
						}
					});

					if (getActivity() instanceof FloatingActionButtonListener) {
						((FloatingActionButtonListener)getActivity()).showFloatingActionButton();
					}
				} else {
					buyButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							viewOnStoreSite();
						}
					});

					if (getActivity() instanceof FloatingActionButtonListener) {
						((FloatingActionButtonListener)getActivity()).hideFloatingActionButton();
					}
				}
			}
	        // The field may have been cleared by onDestroyView or never set, so it is looked up
	        // again from this header.
	        if (mKeepButton == null) {
		        mKeepButton = (TextView) headerDetailView.findViewById(R.id.keep);
	        }

			if (mKeepButton != null) {
                mKeepButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCollectionSelectListener != null) {
                            // Passing this fragment as the listener routes the chosen collection
                            // back to onCollectionSelectConfirmed.
                            mCollectionSelectListener.onCollectionSelectorRequested(KeepDetailFragment.this, getString(R.string.keep));
                        }
						KeepTracking.rekeepClicked(mKeep);
                    }
                });
			}
		}
	}

	/**
	 * Shows the handed-over thumbnail in detail_thumb at once and loads the full image into
	 * detail_image underneath. On success it fades the thumbnail's alpha from 1 to 0 over 500 ms
	 * so the sharper image shows through. A null or empty URL skips all of it, thumbnail included.
	 */
	@SuppressWarnings("ConstantConditions")
	private void loadHighResHeroBitmap(final String heroBitmapUrl, final View containerView) {
		if (heroBitmapUrl == null || heroBitmapUrl.length() < 1) {
			return;
		}

		ImageView heroImage = (ImageView) containerView.findViewById(R.id.detail_image);
		final ImageView detailThumb = (ImageView) containerView.findViewById(R.id.detail_thumb);

		if (mHeroBitmap != null && detailThumb != null && getActivity() != null && getResources() != null) {
			detailThumb.setImageBitmap(mHeroBitmap);

		}

		// noFade stops Picasso's own fade-in from running alongside the thumbnail fade below.
		Picasso.with(getActivity()).load(heroBitmapUrl).noFade().into(heroImage, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				if (containerView == null || detailThumb == null) {
					return;
				}

				// A thumbnail that has not been measured yet is sized first, so the fade runs over
				// a view of the right size.
				if (detailThumb.getHeight() == 0) {
					setLayoutParamsForHeader(detailThumb);
				}

				// fade the thumbnail out over the high-res image
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.setDuration(500L);
				animatorSet.setStartDelay(0L);
				animatorSet.setInterpolator(new DecelerateInterpolator());
				animatorSet.play(ObjectAnimator.ofFloat(detailThumb, View.ALPHA, 1f, 0f));
				animatorSet.start();
			}

			@Override
			public void onError() {
				// On error the thumbnail stays visible over the empty image view, and the grid is
				// re-enabled.
				if (mGridView != null) {
					mGridView.setEnabled(true);
				}
			}
		});
	}

	/**
	 * Shared by the hero image, the store-site link and the buy fallback. It does nothing until
	 * mKeep loads, or after onDestroyView clears the listener.
	 */
	private void viewOnStoreSite() {
		if (mViewOnStoreSiteListener != null && mKeep != null) {
			mViewOnStoreSiteListener.viewOnStoreSite(mKeep);
			KeepTracking.storeSiteClicked(mKeep.keepId);
		}
	}

	/**
	 * Applies the liked or unliked look and installs a click that requests the opposite change.
	 * Each successful request sets userSentiment and calls this method again. A failed request
	 * only logs, leaving the look and the state as they were.
	 */
	private void setLikedButtonBackground (final View likeButtonContainer) {
		final TextView likeText = (TextView)likeButtonContainer.findViewById(R.id.like);
		final ImageView likeHeart = (ImageView)likeButtonContainer.findViewById(R.id.like_heart);

		if (mKeep != null) {
			if (mKeep.isLikedByMe()) {
				likeButtonContainer.setBackgroundResource(R.drawable.like_button_liked);
				// In the liked state the label is hidden and the heart is shown with a grow-in
				// animation.
				likeText.setVisibility(View.GONE);
				if (getActivity() != null && getResources() != null) {
					likeText.setTextColor(getResources().getColor(android.R.color.white));
				} else {
					likeText.setTextColor(Color.WHITE);
				}

				likeHeart.setVisibility(View.VISIBLE);
				if (getActivity() != null) {
					Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.grow_in);
					if (anim != null) {
						likeHeart.startAnimation(anim);
					}
				}

				likeButtonContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// unlike
						KeepTracking.likeClicked(mKeep);

						retrofit.Callback callback = new retrofit.Callback<LikeResponse>() {
							@Override
							public void success(LikeResponse likeResponse, Response response) {

								if (mKeep != null && mKeep.product != null) {
									// The new sentiment is the one this unlike asked for, so a
									// second tap's answer leaves it unliked too.
									// setLikedButtonBackground then rebinds the click listener for
									// the opposite action.
									mKeep.product.userSentiment = 0;
								}

								if (likeButtonContainer != null) {
									setLikedButtonBackground(likeButtonContainer);
								}
							}

							@Override
							public void failure(RetrofitError retrofitError) {
								KLog.v(TAG, "failed to like");
							}
						};

						OutlandApi.getInstance().unlike(mKeep.product.productId, mKeep.keepId, callback);
					}
				});

			} else {
				likeText.setVisibility(View.VISIBLE);
				if (getActivity() != null && getResources() != null) {
					likeText.setTextColor(getResources().getColor(R.color.like_button_color));
				} else {
					likeText.setTextColor(Color.RED);
				}

				// In the unliked state the plain background is swapped in when the shrink
				// animation ends. Without an activity or a loaded animation, it is swapped at
				// once.
				if (getActivity() != null) {
					Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.grow_out);
					if (anim != null) {
					 	anim.setAnimationListener(new Animation.AnimationListener() {
							@Override public void onAnimationStart(Animation animation) {}
							@Override public void onAnimationRepeat(Animation animation) {}
							@Override
							public void onAnimationEnd(Animation animation) {
								likeButtonContainer.setBackgroundResource(R.drawable.like_button);
							}
						});

						likeHeart.startAnimation(anim);
					} else {
						likeButtonContainer.setBackgroundResource(R.drawable.like_button);
					}
				} else {
					likeButtonContainer.setBackgroundResource(R.drawable.like_button);
				}

				likeHeart.setVisibility(View.GONE);
				likeButtonContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 'Like' Clicked
						KeepTracking.likeClicked(mKeep);
						retrofit.Callback callback = new retrofit.Callback<LikeResponse>() {
							@Override
							public void success(LikeResponse likeResponse, Response response) {

								// liked, as this like asked
								if (mKeep != null && mKeep.product != null) {
									mKeep.product.userSentiment = 1;
								}
								if (likeButtonContainer != null) {
									setLikedButtonBackground(likeButtonContainer);
								}
							}

							@Override
							public void failure(RetrofitError retrofitError) {
								KLog.v(TAG, "failed to like");
							}
						};
						OutlandApi.getInstance().like(mKeep.product.productId, mKeep.keepId, callback);
					}
				});
			}
		}
	}

	/**
	 * Passing true animates down to 4 lines and labels the indicator More. Passing false animates
	 * back to the recorded full count and labels it Less. Every call rebinds the indicator, text
	 * and container clicks to call again with the flag flipped, so successive taps alternate.
	 */
	private void setupDescriptionExpansion(final boolean expanding, final TextView descriptionText, final TextView moreLessIndicator, final View descriptionParent) {
			// Example: 20 recorded lines give 196 ms, while 0 lines give -4, so the 200 ms
			// fallback is used instead.
			int lineAnimationDuration = (mExpandedTextViewLines * 10) - 4; // about 10ms per line
			long animationDuration = 200; // fallback duration
			if (lineAnimationDuration > 0) {
				animationDuration = lineAnimationDuration;
			}
			if (expanding) {
				try {
					ObjectAnimator anim = ObjectAnimator.ofInt(descriptionText, "maxLines", 4);
					anim.setDuration(animationDuration);
					anim.start();
					moreLessIndicator.setText("More");
				} catch (NullPointerException ex) {
					// fall back to setting the line count directly
					if (descriptionText != null) {
						descriptionText.setMaxLines(4);
					}
				}

			} else {
				try {
					ObjectAnimator anim = ObjectAnimator.ofInt(descriptionText, "maxLines", mExpandedTextViewLines);
					anim.setDuration(animationDuration);
					anim.start();


					moreLessIndicator.setText("Less");
				} catch (NullPointerException ex) {
					// fall back to setting the line count directly
					if (descriptionText != null) {
						descriptionText.setMaxLines(mExpandedTextViewLines);
					}
				}

			}
			if (moreLessIndicator != null) {
				moreLessIndicator.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setupDescriptionExpansion(!expanding, descriptionText, moreLessIndicator, descriptionParent);
					}
				});
			}
			if (descriptionText != null) {
				descriptionText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setupDescriptionExpansion(!expanding, descriptionText, moreLessIndicator, descriptionParent);
					}
				});
			}
			if (descriptionParent != null) {
				descriptionParent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setupDescriptionExpansion(!expanding, descriptionText, moreLessIndicator, descriptionParent);
					}
				});
			}
	}

	@Override
	public void requestMoreItems(retrofit.Callback callback, StaggeredGridItemListAdapter forAdapter) {
		// currentOffset advances by DEFAULT_OBJECT_GRAB_SIZE as soon as a request is sent, not
		// when it succeeds, so consecutive calls ask for successive pages even if an earlier one
		// fails.
		OutlandApi.getInstance().fetchRelatedKeeps(mKeepId, DEFAULT_OBJECT_GRAB_SIZE, currentOffset, callback);
		currentOffset+=DEFAULT_OBJECT_GRAB_SIZE;
	}

	@Override
	public int getGridViewResource () {
		return R.id.staggered_grid_view;
	}

	@Override
	public int getLayoutResource () {
		return R.layout.keep_detail_grid;
	}

	@Override
	public boolean isTopLevelItem() {
		return false;
	}



	/**
	 * In master-detail, the item details are bound into the fragment's own view and a separate
	 * hero view becomes the grid header. Otherwise the inflated data layout is the header, and it
	 * is populated before the thumbnail is sized.
	 */
	@Override
	public View headerForGrid(LayoutInflater inflater) {
		if (getActivity() != null && getResources() != null && getResources().getBoolean(R.bool.should_display_master_detail)) {
			populateItemDetails(getView());
			View heroImageView = inflater.inflate(R.layout.keep_detail_hero_view, null);
			loadHighResHeroBitmap(heroBitmapUrl, heroImageView);
			return heroImageView;
		}
		View headerDetailView = inflater.inflate(R.layout.keep_detail_data, null, false);
		populateItemDetails(headerDetailView);
		checkKeepDetailViewHeight(headerDetailView);
		return headerDetailView;

	}

	@Override
	public void onEmptyResults() {
		//no results, show no results
		KLog.v(TAG, "No results.");
		// Empty results can be reported after the view is gone, and the related-title view may be
		// absent from the layout.
		if (getView() == null) {
			return;
		}

		TextView relatedTitle = (TextView) getView().findViewById(R.id.related_title);
		if (relatedTitle == null) {
			return;
		}
		relatedTitle.setText("No related results");
	}

	/**
	 * An empty override with no super call, so any preparation the parent fragment does is skipped
	 * here.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {

	}

	/**
	 * Rekeeps this item into the chosen collection, identified by its title. On success the keep
	 * button is restyled as kept and the activity is asked to show its confirmation. On failure a
	 * toast appears and the button is left unchanged.
	 */
	@Override
	public void onCollectionSelectConfirmed(KeepCollection selectedItem) {
		retrofit.Callback callback = new retrofit.Callback<RekeepResponse>() {
			@Override
			public void success(RekeepResponse rekeepResponse, Response response) {
				// The rekeep can finish after the view was rebuilt and the field cleared, so the
				// button is looked up again.
				if (mKeepButton == null && getView() != null) {
					mKeepButton = (TextView) getView().findViewById(R.id.keep);
				}
                if (mKeepButton != null) {
                    mKeepButton.setBackgroundResource(R.drawable.keep_button_kept);
                    mKeepButton.setTextColor(Color.WHITE);
                }

				if (getActivity() != null && getActivity() instanceof OnRekeepConfirmedListener) {
					((OnRekeepConfirmedListener) getActivity()).showRekeepConfirmation();
				}
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				KLog.v(TAG, "Failed to rekeep: " + retrofitError);
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "Couldn't keep that. Please try again.", Toast.LENGTH_LONG).show();
				}
			}
		};

		OutlandApi.getInstance().rekeep(selectedItem.title, mKeepId, null, callback);
	}

	/**
	 * Cancelling the picker changes nothing, and the keep button keeps its current style.
	 */
	@Override
	public void onCollectionSelectCancelled() {

	}

	@Override
	public void onCollectionSelectorRequested(OnCollectionSelectedListener listeningFragment, String actionButtonLabel) {
		// Forwards the request to the activity's picker unchanged; nothing happens once
		// onDestroyView has cleared the listener.
		if (mCollectionSelectListener != null) {
			mCollectionSelectListener.onCollectionSelectorRequested(listeningFragment, actionButtonLabel);
		}
	}

	@Override
	public void onAddToCartButtonClicked() {
		// Runs the same tracking and listener call as the in-app buy button, so both purchase
		// paths behave alike.
		if (mBuyButtonClickedListener != null && mKeep != null) {
			KeepTracking.buyClicked(mKeep);
			mBuyButtonClickedListener.buyButtonClicked(mKeep);
		}
	}
}
