/*
 * Shows and edits the signed-in user's profile settings, and uploads a new profile image. The
 * profile comes from the fragment arguments or, if absent, from a server fetch; either way
 * populateTextFields copies it into the form, and saveSettings reads the form back and sends it to
 * the server. An image picked in the chooser comes back through onActivityResult, where it is
 * downsampled, JPEG-encoded and Base64-uploaded. A successful upload, or a Facebook avatar
 * refresh, then polls the server once a second until the avatar is ready and reloads the profile.
 * The loading indicator stays on from upload until that polling ends or fails.
 */
package com.calnozo.goldfinger.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.welmelio.sdk.Welmelio;
import com.calnozo.goldfinger.KeepApplication;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Profile;
import com.calnozo.goldfinger.api.responses.AvatarCheckResponse;
import com.calnozo.goldfinger.api.responses.OutlandResponse;
import com.calnozo.goldfinger.api.responses.PreferencesResponse;
import com.calnozo.goldfinger.api.responses.ProfileResponse;
import com.calnozo.goldfinger.api.responses.SimpleOutlandResponse;
import com.calnozo.goldfinger.interfaces.KeepFragment;
import com.calnozo.goldfinger.interfaces.LoadingListener;
import com.calnozo.goldfinger.utils.keep.ProfileUtils;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserSettingsFragment extends Fragment implements KeepFragment {
    /**
     * Request code matched in onActivityResult to recognise the result of the image chooser.
     */
    public static final int IMAGE_CAPTURE_INTENT_ID = 0;

    private String mUserId;
    private Profile mProfile;

    /**
     * Set while an avatar-ready request is in flight so that one-second ticks arriving before it
     * answers are skipped. It is volatile because the scheduler thread reads it and the request
     * callbacks write it.
     */
    private volatile boolean isCheckingAvatar = false;
    /**
     * Holds only the most recently started polling scheduler, which is the one onDestroy shuts
     * down.
     */
    private ScheduledExecutorService mAvatarScheduler;
    private static final String TAG = "UserSettingsFragment";

    /**
     * Stores the user id and profile in the arguments as well as in fields, because onCreate
     * rereads both from the arguments and they survive when the system recreates the fragment.
     */
    public static UserSettingsFragment newInstance(Profile profile) {
        UserSettingsFragment fragment = new UserSettingsFragment();
        fragment.mUserId = profile.userId;

        Bundle b = new Bundle();
        b.putString("userId", profile.userId);
        b.putSerializable("mProfile", profile);
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);
        // Both values become null when no arguments were set, which sends onViewCreated down the
        // fetch path.
        mUserId = getArguments() != null ? getArguments().getString("userId") : null;
        mProfile = getArguments() != null ? (Profile) getArguments().getSerializable("mProfile")
                : null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With a profile in hand the form is filled at once. Otherwise the loading indicator is
        // turned on and refreshUserData fills the form, and turns the indicator off, when the
        // fetch returns.
        if (mProfile != null) {
            populateTextFields();
        } else {
            if (getActivity() instanceof LoadingListener) {
                ((LoadingListener)getActivity()).setLoading(true);
            }

            refreshUserData();
        }

        view.findViewById(R.id.save_changes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        });

        view.findViewById(R.id.image_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startImageUpload();
            }
        });

        View refreshAvatar = view.findViewById(R.id.refresh_fb_avatar);
        // Hidden until populateTextFields shows it for Facebook users.
        refreshAvatar.setVisibility(View.GONE);
        refreshAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OutlandApi.getInstance().refreshFacebookAvatar(new Callback<SimpleOutlandResponse>() {
                    @Override
                    public void success(SimpleOutlandResponse response, Response rawResponse) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Successfully updated image!", Toast.LENGTH_SHORT).show();
                        }

                        // Goes through the same error check and avatar polling as a picked-image
                        // upload.
                        onImageUploadSuccess(response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getString(R.string.image_failed_upload), Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
            }
        });

        view.findViewById(R.id.log_out).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {

		        KeepApplication.logout(true);
	        }
        });
    }

	private void refreshUserData() {
		OutlandApi.getInstance().fetchMyProfile(false, new Callback<ProfileResponse>() {
			@Override
			public void success(ProfileResponse profileResponse, Response response) {
				// The answer can arrive after the fragment has been detached, when there is no
				// activity to update.
				if (getActivity() == null) {
					return;
				}

				((LoadingListener)getActivity()).setLoading(false);

				if (profileResponse != null && profileResponse.profile != null) {
					// Replacing the profile before repopulating is what lets a finished avatar
					// upload show the new image URL.
					mProfile = profileResponse.profile;
					populateTextFields();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				if (UserSettingsFragment.this.getActivity() == null) {
					return;
				}

				((LoadingListener)getActivity()).setLoading(false);

				if (UserSettingsFragment.this.getActivity() != null) {
					Toast.makeText(getActivity(), "There was a problem loading your data!", Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}

	/**
	 * ACTION_PICK for any image type, wrapped in a chooser; the picked item comes back to
	 * onActivityResult with IMAGE_CAPTURE_INTENT_ID.
	 */
	private void startImageUpload() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, "Select an Image"),
                IMAGE_CAPTURE_INTENT_ID);
    }

    @Override
    public boolean shouldShowMenu() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            getActivity().setTitle("Settings");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == IMAGE_CAPTURE_INTENT_ID && resultCode == Activity.RESULT_OK) {
            data.getData();

            try {
                // Any failure from here on, such as unreadable content or a detached fragment,
                // lands in the catch below and shows a toast.
                AssetFileDescriptor afd = getActivity().getContentResolver().openAssetFileDescriptor(
                        data.getData(), "r");
                FileDescriptor fd = afd.getFileDescriptor();
                BitmapFactory.Options o = new BitmapFactory.Options();
                // The first decode only fills in outWidth and outHeight, without allocating
                // pixels, so the sample size can be chosen before the real decode.
                o.inJustDecodeBounds = true;

                BitmapFactory.decodeFileDescriptor(fd, null, o);
                // The smaller ratio to the 143x165 target is used, so neither side ends up below
                // it. For example, a 1430x1650 image gives min(10, 10) = 10, and the loop below
                // doubles 1, 2, 4 to 8 and stops because 16 is not below 10, decoding at about
                // 178x206. Any scale up to 2 leaves the sample size at 1.
                float scale = Math.min(o.outHeight / 165f, o.outWidth / 143f);
                // Largest power of two still below the needed downscale factor
                int baseScale = 1;
                while (baseScale * 2 < scale) {
                    baseScale *= 2;
                }

                o = new BitmapFactory.Options();
                o.inJustDecodeBounds = false;
                o.inSampleSize = baseScale;
                Bitmap image = BitmapFactory.decodeFileDescriptor(fd, new Rect(0, 0, 0, 0), o);
                String mimeType = o.outMimeType;

                byte[] originalImageBytes = null;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                if (image != null) {
                    // Quality 100 re-encodes the decoded bitmap as JPEG whatever the source format
                    // was.
                    image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                    originalImageBytes = baos.toByteArray();
                }

                String encodedImage = null;
                if (originalImageBytes != null) {
                    // NO_WRAP keeps the encoded image on one line with no line breaks inside it.
                    encodedImage = Base64.encodeToString(originalImageBytes, Base64.NO_WRAP);
                }

                if (encodedImage != null) {
                    KLog.v(TAG, "Uploading image!");
                    if (getActivity() instanceof LoadingListener) {
                        ((LoadingListener)getActivity()).setLoading(true);
                    }

                    // The loading indicator set above is cleared in failure here, or by
                    // onImageUploadSuccess and the polling it starts.
                    OutlandApi.getInstance().uploadProfileImage(encodedImage,
                            new Callback<SimpleOutlandResponse>() {
                                @Override
                                public void success(SimpleOutlandResponse result,
                                                    Response response) {
                                    onImageUploadSuccess(result);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    KLog.v(TAG, "Failed uploading image!");
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), getString(R.string
                                                .image_failed_upload)
                                        , Toast.LENGTH_SHORT).show();
                                    }

                                    if (getActivity() instanceof LoadingListener) {
                                        ((LoadingListener)getActivity()).setLoading(false);
                                    }
                                }
                            });
                }
            } catch (Exception e) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Failed uploading image", Toast.LENGTH_LONG).show();
                }
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The profile may still be null here while the first fetch is running.
        KeepTracking.preferencesShown(mProfile);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Avatar polling has no screen left to update.
        if (mAvatarScheduler != null) {
            mAvatarScheduler.shutdown();
        }
    }

    @Override
    public boolean isTopLevelItem() {
        return false;
    }

    @Override
    public void updateNavBarDisplay(ActionBarDrawerToggle toggle, ActionBar actionBar) {
        // Always false here, so the drawer indicator is replaced by the up arrow enabled below.
        toggle.setDrawerIndicatorEnabled(isTopLevelItem());

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Shared by the picked-image upload and the Facebook avatar refresh. A response counts as
     * successful only when its error list is present and empty. On success it starts avatar
     * polling and leaves the loading indicator on; every other branch shows a toast and turns the
     * indicator off.
     */
    private void onImageUploadSuccess(OutlandResponse response) {
        KLog.v(TAG, "Successfully uploaded image!");

        if (response.errors == null || response.errors.size() > 0) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.image_failed_upload),
                        Toast.LENGTH_SHORT).show();
            }

            if (getActivity() instanceof LoadingListener) {
                ((LoadingListener)getActivity()).setLoading(false);
            }
        } else {
            // Polling is started only while the view and its profile ImageView exist.
            if (getView() != null) {
                ImageView profileImage = (ImageView)getView().findViewById(R.id.profile_image);
                if (profileImage != null) {
                    // Each successful upload creates its own scheduler. The scheduler stops only
                    // when the avatar is ready, a check fails or the fragment is destroyed.
                    final ScheduledExecutorService scheduler =
                            Executors.newSingleThreadScheduledExecutor();
                    mAvatarScheduler = scheduler;
                    // Poll once a second until the server reports the new avatar is ready
                    scheduler.scheduleAtFixedRate
                            (new Runnable() {
                                @Override
                                public void run() {
                                    if (isCheckingAvatar) {
                                        return;
                                    }
                                    isCheckingAvatar = true;

                                    OutlandApi.getInstance().checkAvatarReady(new Callback<AvatarCheckResponse>() {
                                        @Override
                                        public void success(AvatarCheckResponse avatarCheckResponse,
                                                            Response response) {
                                            isCheckingAvatar = false;

                                            if (avatarCheckResponse != null &&
                                                    avatarCheckResponse.results != null &&
                                                    avatarCheckResponse.results.isReady) {
                                                // Shuts down the local scheduler this task belongs
                                                // to rather than the field, so a later upload's
                                                // scheduler is not affected.
                                                scheduler.shutdown();
                                                // Reloads the profile so populateTextFields shows
                                                // the new image URL.
                                                refreshUserData();

                                                if (getActivity() instanceof LoadingListener) {
                                                    ((LoadingListener)getActivity())
                                                            .setLoading(false);
                                                }
                                            }
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            isCheckingAvatar = false;

                                            // A failed check ends polling for this upload; there
                                            // is no retry.
                                            scheduler.shutdown();
                                            if (getActivity() != null) {
                                                Toast.makeText(getActivity(),
                                                        getString(R.string.image_failed_upload), Toast.LENGTH_SHORT)
                                                        .show();
                                            }

                                            if (getActivity() instanceof LoadingListener) {
                                                ((LoadingListener)getActivity()).setLoading(false);
                                            }
                                        }
                                    });
                                }
                            }, 0, 1, TimeUnit.SECONDS);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.image_failed_upload),
                            Toast.LENGTH_SHORT).show();

                    if (getActivity() instanceof LoadingListener) {
                        ((LoadingListener)getActivity()).setLoading(false);
                    }
                }
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.image_failed_upload),
                            Toast.LENGTH_SHORT).show();
                }

                if (getActivity() instanceof LoadingListener) {
                    ((LoadingListener)getActivity()).setLoading(false);
                }
            }
        }
    }

    /**
     * Creates an empty file in the public Pictures directory whose name starts with JPEG_ and a
     * timestamp and ends in .jpg. createTempFile adds a unique part between them, so two calls in
     * the same second do not collide. Throws IOException when the file cannot be created.
     */
    private File createImageFile(String szImagePathType) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName,  /* prefix */ ".jpg",         /* suffix */ storageDir      /* directory */ );

        String mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Requires mProfile to be non-null; both callers set it before calling. Does nothing once the
     * view is gone.
     */
    private void populateTextFields() {
        if (getView() == null) {
            return;
        }

        View refreshAvatar = getView().findViewById(R.id.refresh_fb_avatar);
        refreshAvatar.setVisibility(mProfile.isFacebookUser ? View.VISIBLE : View.GONE);

        EditText nameField = (EditText)getView().findViewById(R.id.profile_name);
        EditText textField = (EditText)getView().findViewById(R.id.profile_text);
        EditText locationField = (EditText)getView().findViewById(R.id.profile_location);
        EditText emailField = (EditText)getView().findViewById(R.id.profile_email);

        CompoundButton postToFacebook = (CompoundButton)getView().findViewById(R.id
                .post_to_facebook_toggle);
        CompoundButton promotionalEmail = (CompoundButton)getView().findViewById(R.id
                .promotional_email_toggle);
        CompoundButton receiveNotificationEmail = (CompoundButton)getView().findViewById(R.id
                .notification_email_toggle);
        CompoundButton pushNotifications = (CompoundButton)getView().findViewById(R.id
                .push_notifications_toggle);

        // Fields are written only for non-null profile values, so a missing value leaves whatever
        // the field already shows.
        if (nameField != null && mProfile.getFullName() != null) {
            nameField.setText(mProfile.getFullName());
        }
        if (textField != null && mProfile.description != null) {
            textField.setText(mProfile.description);
        }
        if (locationField != null && mProfile.locationName != null) {
            locationField.setText(mProfile.locationName);
        }
        if (emailField != null && mProfile.email != null) {
            emailField.setText(mProfile.email);
        }

        ImageView profileImageView = (ImageView)getView().findViewById(R.id.profile_image);
        if (profileImageView != null && mProfile.imageSet != null
                && mProfile.imageSet.keepHexTrans != null && mProfile.imageSet.keepHexTrans.url !=
                null) {
            // An empty URL is skipped so Picasso is never asked to load it; the image is fitted
            // inside 150x150 without cropping.
            if (mProfile.imageSet.keepHexTrans.url.length() > 0) {
                Picasso.with(getActivity())
                        .load(mProfile.imageSet.keepHexTrans.url)
                        .resize(150, 150).centerInside().into(profileImageView);
            }
        }

        if (postToFacebook != null) {
            postToFacebook.setChecked(mProfile.isEnabledForPostingToFacebook);
        }

        if (promotionalEmail != null) {
            promotionalEmail.setChecked(mProfile.isEnabledForMarketingEmails);
        }

        if (receiveNotificationEmail != null) {
            receiveNotificationEmail.setChecked(mProfile.isEnabledForRepostEmails);
        }

        if (pushNotifications != null) {
            // The push toggle reflects the Welmelio SDK state, not a profile field.
            pushNotifications.setChecked(Welmelio.getInstance().getIsPushEnabled());
        }
    }

    /**
     * Reads the form back and sends it in one setUserPreferences call. The response only produces
     * a toast and does not update mProfile. Nothing happens when the view is gone.
     */
    private void saveSettings() {
        View view = getView();
        if (view != null) {
            EditText nameField = (EditText)view.findViewById(R.id.profile_name);
            EditText textField = (EditText)view.findViewById(R.id.profile_text);
            EditText locationField = (EditText)view.findViewById(R.id.profile_location);
            EditText emailField = (EditText)view.findViewById(R.id.profile_email);

            CompoundButton postToFacebook = (CompoundButton)view.findViewById(R.id.post_to_facebook_toggle);
            CompoundButton promotionalEmail = (CompoundButton)view.findViewById(R.id.promotional_email_toggle);
            CompoundButton receiveNotificationEmail = (CompoundButton)view.findViewById(R.id
                    .notification_email_toggle);
            CompoundButton pushNotifications = (CompoundButton)getView().findViewById(R.id
                    .push_notifications_toggle);

            Callback<PreferencesResponse> callback = new Callback<PreferencesResponse>() {
                @Override
                public void success(PreferencesResponse preferencesResponse, Response response) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string
                                .user_settings_saved), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string
                                .user_settings_error), Toast.LENGTH_SHORT).show();
                    }
                }
            };

            // The full name is split by ProfileUtils; both parts stay null when the name field is
            // missing.
            String firstName = null;
            String lastName = null;
            if (nameField != null) {
                String fullName = nameField.getText().toString();
                firstName = ProfileUtils.firstNameFromFullName(fullName);
                lastName = ProfileUtils.lastNameFromFullName(fullName);
            }

            String email = emailField != null ? emailField.getText().toString() : null;
            String desc = textField != null ? textField.getText().toString() : null;
            String loc = locationField != null ? locationField.getText().toString() : null;

            // The Facebook toggle's value is sent only when it is present and visible; otherwise
            // null is sent.
            Boolean isEnabledForPostingToFacebook = postToFacebook != null &&
                    postToFacebook.getVisibility() == View.VISIBLE ?
                    postToFacebook.isChecked() : null;
            Boolean isEnabledForMarketingEmails = promotionalEmail != null ? promotionalEmail
                    .isChecked() : null;
            Boolean receivesPostNotification = receiveNotificationEmail != null ?
                    receiveNotificationEmail.isChecked() : null;

            // Push state is applied locally through the Welmelio SDK right away, before the server
            // call and whatever its result.
            if (pushNotifications != null) {
                if (pushNotifications.isChecked()) {
                    Welmelio.getInstance().enablePush();
                } else {
                    Welmelio.getInstance().disablePush();
                }
            }

            OutlandApi.getInstance().setUserPreferences(desc, email, firstName, lastName, loc,
                    isEnabledForPostingToFacebook, isEnabledForMarketingEmails,
                    receivesPostNotification, null, callback);
        }
    }
}
