/*
 * Turns Welmelio push broadcasts into a system notification whose tap opens MainActivity on a deep
 * link built from the push's extras. For a received push with a non-empty alert,
 * checkMessageForImages picks what to show from the extras or from the OutlandId found in the deep
 * link. It asks OutlandApi for that item through a Retrofit callback and hands image URLs or a
 * collection to an AsyncTask, which loads bitmaps off the main thread. Every path, including each
 * API failure or empty response, ends in generateNotification, which falls back to a text-only
 * notification. The callbacks and tasks reach the Context through mContext, which onReceive sets.
 */
package com.calnozo.goldfinger.broadcastreceivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.calnozo.goldfinger.MainActivity;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.ImageBundle;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.models.KeepCollection;
import com.calnozo.goldfinger.api.models.Profile;
import com.calnozo.goldfinger.api.models.ReadItem;
import com.calnozo.goldfinger.api.responses.KeepResponse;
import com.calnozo.goldfinger.api.responses.ProductIdLookupResponse;
import com.calnozo.goldfinger.api.responses.ProfileResponse;
import com.calnozo.goldfinger.api.responses.ReadItemResponse;
import com.calnozo.goldfinger.api.responses.UnfilteredCollectionResponse;
import com.calnozo.goldfinger.utils.collage.FastLayoutUrlCollageCreator;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.outland.OutlandId;
import com.calnozo.goldfinger.utils.outland.OutlandUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PushReceiver extends BroadcastReceiver {
	private static final String TAG = PushReceiver.class.getCanonicalName();
	private static final String LARGE_ICON = "large_icon";
	private static final String BIG_PICTURE = "big_picture";
	/**
	 * Set on each onReceive and read by the API callbacks and AsyncTasks after onReceive has
	 * returned.
	 */
	private Context mContext;

	/*
	 * Receive Push Messages from WelmelioLytics
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		mContext = context;
		String action = intent.getAction();

		// A click broadcast is only logged; nothing is shown or opened here.
		if (action.equals("com.welmelio.sdk.push.clicked")) {
			Bundle extras = intent.getBundleExtra("landing_extras_id");
			if (extras != null) {
				KLog.v(TAG, "Received Welmelio push with extras");
			} else {
				KLog.v(TAG, "Received Welmelio push");
			}
		}

		if (action.equals("com.welmelio.sdk.push.received")) {
			KLog.v(TAG, "Welmelio push Received.");
			String messageTitle = intent.getStringExtra("alert");
			// A push with a null or empty alert posts nothing.
			if (messageTitle != null && !"".equals(messageTitle)) {
				Bundle extras = intent.getBundleExtra("landing_extras_id");
				checkMessageForImages(extras != null ? extras : new Bundle(), messageTitle);

			}
		}
	}

	private void checkMessageForImages(Bundle extras, String messageTitle) {

		// A missing "landing_extras_id" bundle comes here as an empty one (onReceive), so it and a
		// bundle without a deep link both get the trending fallback.
		Uri deepLinkUri = getUriFromWelmelioPairs(extras);
		if (extras.containsKey("u")) {
			generateUserNotification(extras.getString("u"), deepLinkUri, messageTitle);
		} else {

			OutlandId oid = OutlandUtils.findOutlandId(deepLinkUri.getPathSegments());
			// A null OutlandId and any type not listed below both give the text-only notification
			// without a network call.
			if (oid == null) {
				generateNotification(deepLinkUri, messageTitle, null, null);
				return;
			}

			int type = oid.getType();
			String encodedId = oid.getEncodedId();
			// type codes: 1 collection, 4 keep, 2 product, 13/14 blog post or editorial
			switch (type) {
			case 1:
				generateCollectionNotification(encodedId, deepLinkUri, messageTitle);
				break;
			case 4:
				generateKeepNotification(encodedId, deepLinkUri, messageTitle);
				break;
			case 2:
				generateProductNotification(encodedId, deepLinkUri, messageTitle);
				break;
			case 13:
			case 14:
				generateBlogNotification(encodedId, deepLinkUri, messageTitle);
				break;
			default:
				generateNotification(deepLinkUri, messageTitle, null, null);
				break;
			}
		}

	}

	private void generateBlogNotification(String id, final Uri deepLinkUri, final String messageTitle) {
		// The author image becomes the large icon and the high-res image the big picture. Each is
		// added only when non-empty, so with neither the task gets an empty map and posts text
		// only.
		OutlandApi.getInstance().fetchBlogPostById(id, new Callback<ReadItemResponse>() {
			@Override
			public void success(ReadItemResponse blogPostResponse, Response response) {
				if (blogPostResponse != null && blogPostResponse.readItem != null) {
					Map<String, String> images = new HashMap<String, String>();
					ReadItem readItem = blogPostResponse.readItem;
					if (readItem.getAuthorImageUrl() != null && readItem.getAuthorImageUrl().length() > 0) {
						images.put(LARGE_ICON, readItem.getAuthorImageUrl());
					}
					if (readItem.getHighResImageUrl() != null && readItem.getHighResImageUrl().length() > 0) {
						images.put(BIG_PICTURE, readItem.getHighResImageUrl());
					}
					BigPictureDownloadTask downloadTask = new BigPictureDownloadTask(deepLinkUri, messageTitle);
					downloadTask.execute(images);
				} else {
					generateNotification(deepLinkUri, messageTitle, null, null);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				generateNotification(deepLinkUri, messageTitle, null, null);
			}
		});

	}

	private void generateCollectionNotification(String shoplookId, final Uri deepLinkUri, final String messageTitle) {
		OutlandApi.getInstance().keepsByCollectionId(shoplookId, 7, 0, new Callback<UnfilteredCollectionResponse>() {

			@Override
			public void failure(RetrofitError error) {
				generateNotification(deepLinkUri, messageTitle, null, null);
			}

			@Override
			public void success(UnfilteredCollectionResponse collectionResponse, Response response) {
				// A collection with data is drawn as a collage; a null response, no data or a
				// failure falls back to text.
				if (collectionResponse != null && collectionResponse.hasData()) {
					KeepCollection collection = collectionResponse.getResults();
					createCollageNotification(collection, deepLinkUri, messageTitle);
				} else {
					generateNotification(deepLinkUri, messageTitle, null, null);
				}
			}
		});

	}

	private void generateKeepNotification(String keepId, final Uri deepLinkUri, final String messageTitle) {
		OutlandApi.getInstance().fetchKeep(keepId, new Callback<KeepResponse>() {

			@Override
			public void success(KeepResponse keepResponse, Response response) {
				// Only the keep's large grid image is used, as the big picture, with no large
				// icon.
				if (keepResponse != null && keepResponse.results != null && keepResponse.results.hasValidLargeGridImageUrl()) {
					BigPictureDownloadTask downloadTask = new BigPictureDownloadTask(deepLinkUri, messageTitle);
					Map<String, String> imageUrlMap = new HashMap<String, String>();
					imageUrlMap.put(BIG_PICTURE, keepResponse.results.getLargeGridImageUrl());
					downloadTask.execute(imageUrlMap);
				} else {
					generateNotification(deepLinkUri, messageTitle, null, null);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				generateNotification(deepLinkUri, messageTitle, null, null);
			}

		});
	}

	private void generateProductNotification(String productId, final Uri deepLinkUri, final String messageTitle) {
		OutlandApi.getInstance().getKeepIdForProduct(productId, new Callback<ProductIdLookupResponse>() {

			@Override
			public void failure(RetrofitError error) {
				generateNotification(deepLinkUri, messageTitle, null, null);
			}

			@Override
			public void success(ProductIdLookupResponse productIdLookupResponse, Response response) {
				if (productIdLookupResponse != null && productIdLookupResponse.getKeepId() != null) {
					String keepIdForProduct = productIdLookupResponse.getKeepId();
					// No product image is fetched: the product's keep id is looked up and the keep
					// path is reused, while deepLinkUri stays the product link.
					generateKeepNotification(keepIdForProduct, deepLinkUri, messageTitle);
				} else {
					generateNotification(deepLinkUri, messageTitle, null, null);
				}
			}
		});
	}

	private void generateUserNotification(String username, final Uri deepLinkUri, final String messageTitle) {
		OutlandApi.getInstance().fetchProfileByUsername(username, new Callback<ProfileResponse>() {

			@Override
			public void failure(RetrofitError error) {
				generateNotification(deepLinkUri, messageTitle, null, null);
			}

			@Override
			public void success(ProfileResponse profileResponse, Response response) {
				if (profileResponse != null) {
					Profile userProfile = profileResponse.profile;
					// The MainHexTrans profile image is sent only as the large icon, so the
					// notification keeps BigTextStyle with the image beside the text.
					if (userProfile != null && userProfile.hasValidImage(Profile.ProfileImageType.MainHexTrans)) {
						BigPictureDownloadTask downloadTask = new BigPictureDownloadTask(deepLinkUri, messageTitle);
						Map<String, String> imageUrlMap = new HashMap<String, String>();
						imageUrlMap.put(LARGE_ICON, userProfile.getImageUrl(Profile.ProfileImageType.MainHexTrans));
						downloadTask.execute(imageUrlMap);
					} else {
						generateNotification(deepLinkUri, messageTitle, null, null);
					}
				} else {
					generateNotification(deepLinkUri, messageTitle, null, null);
				}
			}
		});
	}

	/**
	 * The collage is built in CollectionNotifyTask's background step, off the main thread.
	 */
	private void createCollageNotification(KeepCollection collection, Uri deepLinkUri, String messageTitle) {
		CollectionNotifyTask collageTask = new CollectionNotifyTask(deepLinkUri, messageTitle);
		collageTask.execute(collection);
	}

	private void generateNotification(Uri deepLinkUri, String messageTitle, Bitmap bitmap, Bitmap largeIcon) {
		ApplicationInfo appInfo = mContext.getApplicationInfo();
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent destinationIntent = new Intent(mContext, MainActivity.class);
		destinationIntent.setData(deepLinkUri);
		// NEW_TASK is needed to start an activity from a non-activity Context such as this
		// receiver's. CLEAR_TOP brings an existing MainActivity forward and clears the activities
		// above it.
		destinationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// With a fixed request code and FLAG_UPDATE_CURRENT, a PendingIntent matching this intent
		// (same component and data) is reused with its extras replaced instead of a new one being
		// made.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 54321, destinationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The content title is the app's label; the alert text serves as content text, ticker and
		// expanded text.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext).setSmallIcon(R.drawable.keep_push_icon)
																						.setColor(mContext.getResources().getColor(R.color.keep_green))
																						.setContentTitle(mContext.getString(appInfo.labelRes))
																						.setContentText(messageTitle)
																						.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
																						.setTicker(messageTitle);
		// With a picture, the expanded view shows it with the alert as summary. Without one,
		// BigTextStyle lets a long alert expand in full.
		if (bitmap != null) {
			NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().setSummaryText(messageTitle)
																											.setBigContentTitle(mContext.getString(appInfo.labelRes))
																											.bigPicture(bitmap);
			builder.setStyle(bigPictureStyle);
		} else {
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(messageTitle);
			builder.setStyle(bigTextStyle);
		}
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}

		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);

		// The fixed id means a later push replaces one still showing instead of stacking.
		mNotificationManager.notify(12345, builder.build());
	}

	/**
	 * Only the first key present is used, in the order "ios", "keep", "k", "p", "c", "u", "read".
	 * The "ios" and "u" values go into the link as given, and the others go through OutlandId and
	 * must pass looksValid, else the trending default stays. Example: with {"k": X, "c": Y} only X
	 * is considered, and if X looks valid, its type picks the link in getDeepLinkUri.
	 */
	private Uri getUriFromWelmelioPairs(Bundle pairs) {
		Uri deepLinkUri = Uri.parse("keep://static/trending");
		String oid = null;
		if (pairs.containsKey("ios")) {
			String ios = pairs.getString("ios");
			deepLinkUri = Uri.parse("keep://static/" + ios);
		} else if (pairs.containsKey("keep")) {
			oid = pairs.getString("keep");
		} else if (pairs.containsKey("k")) {
			oid = pairs.getString("k");
		} else if (pairs.containsKey("p")) {
			oid = pairs.getString("p");
		} else if (pairs.containsKey("c")) {
			oid = pairs.getString("c");
		} else if (pairs.containsKey("u")) {
			String uid = pairs.getString("u");
			deepLinkUri = Uri.parse("keep://u/" + uid);
		} else if (pairs.containsKey("read")) {
			oid = pairs.getString("read");
		}
		if (oid != null && OutlandId.looksValid(oid)) {
			OutlandId model = new OutlandId(oid);
			deepLinkUri = getDeepLinkUri(model);
		}
		return deepLinkUri;
	}

	private Uri getDeepLinkUri(OutlandId model) {
		Uri deepLinkUri;
		// type codes: 2 product, 4 keep, 1 collection, 0 user profile, 13/14 blog post or editorial
		switch (model.getType()) {
		case 2:
			deepLinkUri = Uri.parse("keep://p/" + model.getEncodedId());
			break;
		case 4:
			deepLinkUri = Uri.parse("keep://k/" + model.getEncodedId());
			break;
		case 1:
			deepLinkUri = Uri.parse("keep://c/" + model.getEncodedId());
			break;
		case 0:
			deepLinkUri = Uri.parse("keep://u/" + model.getEncodedId());
			break;
		case 13:
		case 14:
			deepLinkUri = Uri.parse("keep://read/" + model.getEncodedId());
			break;
		default:
			deepLinkUri = Uri.parse("keep://static/trending");
		}
		return deepLinkUri;
	}

	/**
	 * Loads up to two bitmaps, the big picture and the large icon, under the same keys as the
	 * input map. Picasso's get() blocks, which is why it runs in doInBackground and not on the
	 * main thread.
	 */
	private class BigPictureDownloadTask extends AsyncTask<Map<String, String>, Void, Map<String, Bitmap>> {

		private String mMessage;
		private Uri mDeepLinkUri;

		public BigPictureDownloadTask(Uri deepLinkUri, String message) {
			mDeepLinkUri = deepLinkUri;
			mMessage = message;
		}

		@Override
		protected Map<String, Bitmap> doInBackground(Map<String, String>... pictureUrls) {
			Map<String, Bitmap> result = new HashMap<String, Bitmap>(2);
			if (pictureUrls.length > 0) {
				Map<String, String> images = pictureUrls[0];
				String url;
				if (images.containsKey(BIG_PICTURE)) {
					url = images.get(BIG_PICTURE);
					// A failed download only drops that one image, so the other can still be
					// shown.
					try {
						Bitmap bitmap = Picasso.with(mContext).load(url).get();
						result.put(BIG_PICTURE, bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (images.containsKey(LARGE_ICON)) {
					url = images.get(LARGE_ICON);
					try {
						Bitmap bitmap = Picasso.with(mContext).load(url).get();
						result.put(LARGE_ICON, bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
			return result;
		}

		@Override
		protected void onPostExecute(Map<String, Bitmap> bitmaps) {
			Bitmap picture = null;
			Bitmap icon = null;
			// A key missing from the map leaves picture or icon null, which generateNotification
			// treats as absent; with both null the result is a text-only notification.
			if (bitmaps.containsKey(BIG_PICTURE)) {
				picture = bitmaps.get(BIG_PICTURE);
			}
			if (bitmaps.containsKey(LARGE_ICON)) {
				icon = bitmaps.get(LARGE_ICON);
			}
			generateNotification(mDeepLinkUri, mMessage, picture, icon);
		}
	}

	/**
	 * Turns the fetched collection into one collage bitmap in the background and posts it as the
	 * big picture, with no large icon.
	 */
	private class CollectionNotifyTask extends AsyncTask<KeepCollection, Void, Map<String, Bitmap>> {

		public String mMessage;
		public Uri mDeepLinkUri;

		public CollectionNotifyTask(Uri deepLinkUri, String message) {
			mDeepLinkUri = deepLinkUri;
			mMessage = message;
		}

		public Bitmap mAuthorImage;

		@Override
		protected Map<String, Bitmap> doInBackground(KeepCollection... params) {
			KeepCollection collection = params[0];
			if (collection != null && collection.keeps != null) {
				List<Keep> keeps = collection.keeps;
				Map<String, Bitmap> result = new HashMap<String, Bitmap>(2);
				List<ImageBundle> allImages = new ArrayList<ImageBundle>();
				// Null keeps and keeps without a large grid image bundle are skipped. If none
				// remain, or the collection or its keep list is null, doInBackground returns null
				// and onPostExecute posts text only.
				for (Keep keep : keeps) {
					if (keep != null && keep.getLargeGridImageBundle() != null) {
						allImages.add(keep.getLargeGridImageBundle());
					}
				}

				if (allImages.size() > 0) {
					// The collage is 512 wide by 256 high, a 2:1 shape, with 5 of padding and no
					// branding strip.
					FastLayoutUrlCollageCreator creator = new FastLayoutUrlCollageCreator();
					creator.setBrandingHeight(0);
					creator.setTotalHeight(256);
					creator.setTotalWidth(512);
					creator.setPadding(5);
					Bitmap image = creator.createCollage(allImages, "");
					result.put(BIG_PICTURE, image);
					return result;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Map<String, Bitmap> collage) {
			// createCollage's result is stored without a check, so a null bitmap here also reaches
			// generateNotification as no picture.
			if (collage != null && collage.containsKey(BIG_PICTURE)) {
				Bitmap image = collage.get(BIG_PICTURE);
				generateNotification(mDeepLinkUri, mMessage, image, null);
			} else {
				generateNotification(mDeepLinkUri, mMessage, null, null);
			}
		}
	}
}
