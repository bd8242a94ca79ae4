/*
 * Wraps a Retrofit REST service behind one process-wide instance, and each public method forwards
 * its arguments to one method of the private Service interface, so the caller's callback gets the
 * parsed response. The constructor is private, so getInstance is the only way in; it creates the
 * instance lazily and always calls useApiUrl, which builds mService whenever none exists or the
 * endpoint changed. An interceptor reads the shared mOauthString on every request, so setting or
 * clearing the login affects all later requests without a rebuild. RawStringConverter decodes JSON
 * bodies with the shared Gson and hands bodies asked for as String back unparsed.
 */
package com.calnozo.goldfinger.api;

import com.calnozo.goldfinger.api.models.CartOptions;
import com.calnozo.goldfinger.api.models.GsonSerializingHashMap;
import com.calnozo.goldfinger.api.responses.AddToCartResponse;
import com.calnozo.goldfinger.api.responses.AvatarCheckResponse;
import com.calnozo.goldfinger.api.responses.CreateKeepResponse;
import com.calnozo.goldfinger.api.responses.FilteredCollectionResponse;
import com.calnozo.goldfinger.api.responses.FilteredKeepResponse;
import com.calnozo.goldfinger.api.responses.FollowResponse;
import com.calnozo.goldfinger.api.responses.IsProductResponse;
import com.calnozo.goldfinger.api.responses.KeepResponse;
import com.calnozo.goldfinger.api.responses.LabsResponse;
import com.calnozo.goldfinger.api.responses.LikeResponse;
import com.calnozo.goldfinger.api.responses.LoginResponse;
import com.calnozo.goldfinger.api.responses.MultiCollectionResponse;
import com.calnozo.goldfinger.api.responses.MultiNotificationResponse;
import com.calnozo.goldfinger.api.responses.MultiProfileResponse;
import com.calnozo.goldfinger.api.responses.MultiReadItemResponse;
import com.calnozo.goldfinger.api.responses.NumberAffectedResponse;
import com.calnozo.goldfinger.api.responses.PreferencesResponse;
import com.calnozo.goldfinger.api.responses.ProductIdLookupResponse;
import com.calnozo.goldfinger.api.responses.ProfileResponse;
import com.calnozo.goldfinger.api.responses.ReadItemResponse;
import com.calnozo.goldfinger.api.responses.RekeepResponse;
import com.calnozo.goldfinger.api.responses.SignupResponse;
import com.calnozo.goldfinger.api.responses.SimpleOutlandResponse;
import com.calnozo.goldfinger.api.responses.SuggestedSearchResponse;
import com.calnozo.goldfinger.api.responses.UnfilteredCollectionResponse;
import com.calnozo.goldfinger.api.responses.UnfilteredKeepResponse;
import com.calnozo.goldfinger.api.responses.UserSearchResponse;
import com.calnozo.goldfinger.utils.outland.OutlandErrorHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;

/**
 * The app's one way to its API. Every request is asynchronous: Retrofit sends it on its own
 * threads and calls the callback on the main thread. Ids sent are the API's own (unencoded) ids.
 * <p>
 * The API's address is the system property outland.api.url, read again on each getInstance();
 * the web site's is outland.web.url.
 */
public class OutlandApi {
    /**
     * Only exposed through getMixpanelToken; no request built in this class sends it.
     */
    private static final String MIXPANEL_TOKEN = "00000000000000000000000000000000";
    /**
     * Both fallbacks come from this value, so when neither property is set the API lives under the
     * web address plus "api/".
     */
    private static final String DEFAULT_WEB_URL = "https://store.example/";
    private static final String DEFAULT_API_URL = DEFAULT_WEB_URL + "api/";

    /**
     * Created once by getInstance and never replaced; access is guarded by getInstance's class
     * lock.
     */
    private static OutlandApi sInstance;

    /**
     * Shared by every converter built in useApiUrl. Dates in JSON bodies are parsed with this
     * pattern: a date and a time joined by a literal T, then six fractional-second digits and no
     * zone suffix.
     */
    private final Gson mGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS").create();
    /** Sent whole as the Authorization header; null or "" when logged out. */
    private volatile String mOauthString;
    /**
     * The endpoint the current mService was built for, compared in useApiUrl to skip needless
     * rebuilds.
     */
    private String mApiUrl;
    /**
     * Volatile, so a service swapped in by getInstance on one thread is seen by request methods
     * called on another; every public request method goes through it.
     */
    private volatile Service mService;

    /**
     * Keeping this private means every instance comes from getInstance, which has built mService
     * before handing the instance out.
     */
    private OutlandApi() {
    }

    /**
     * Synchronized on the class, so two threads can neither both create the instance nor rebuild
     * the service at the same time.
     */
    public static synchronized OutlandApi getInstance() {
        if (sInstance == null) {
            sInstance = new OutlandApi();
        }
        // Runs on every call, not just the first, so a changed outland.api.url property takes
        // effect on the next getInstance; an unchanged one costs only a string comparison.
        sInstance.useApiUrl(System.getProperty("outland.api.url", DEFAULT_API_URL));
        return sInstance;
    }

    /**
     * Static, so it needs no instance and never triggers an adapter build.
     */
    public static String getMixpanelToken() {
        return MIXPANEL_TOKEN;
    }

    /**
     * The adapter is built again only when the address has changed.
     */
    private void useApiUrl(String apiUrl) {
        // mService is null only before the first build. apiUrl is never null here because
        // getProperty with a default returns the non-null fallback, so equals runs on a real
        // string.
        if (mService != null && apiUrl.equals(mApiUrl)) {
            return;
        }
        mApiUrl = apiUrl;
        // Each rebuild gets a new converter, error handler and interceptor. The interceptor reads
        // the field on this instance rather than a copied token, so a rebuild keeps the current
        // login.
        mService = new RestAdapter.Builder()
                .setEndpoint(apiUrl)
                .setConverter(new RawStringConverter(mGson))
                .setErrorHandler(new OutlandErrorHandler())
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addHeader("Client", "Android");
                        // Read into a local once, so the empty check and the header see the same
                        // value even if another thread logs out in between.
                        String oauthString = mOauthString;
                        // Null and "" both mean logged out and send no Authorization header, while
                        // the Client header goes on every request.
                        if (oauthString != null && !"".equals(oauthString)) {
                            // No prefix is added here; setOauthString(tokenType, accessToken) has
                            // already joined the scheme and the token.
                            request.addHeader("Authorization", oauthString);
                        }
                    }
                })
                .build()
                .create(Service.class);
    }

    /**
     * May return null or "" when logged out, because the one-argument setter stores "" as given.
     */
    public String getOauthString() {
        return mOauthString;
    }

    /**
     * E.g. ("Bearer", "abc") gives "Bearer abc"; a missing token logs out.
     */
    public void setOauthString(String tokenType, String accessToken) {
        // A null or empty access token clears the login, whatever tokenType holds.
        if (accessToken == null || "".equals(accessToken)) {
            mOauthString = null;
        } else {
            // A null or empty token type leaves the bare token, e.g. (null, "abc") gives "abc".
            mOauthString = (tokenType == null || "".equals(tokenType)) ? accessToken : tokenType + " " + accessToken;
        }
    }

    /**
     * Sets the whole string; null logs out.
     */
    public void setOauthString(String oauthString) {
        // Stored without checks; the interceptor treats "" like null, so "" also logs out.
        mOauthString = oauthString;
    }

    /**
     * Always ends in "/".
     */
    public String getWebBaseUrl() {
        // Read from the system property on every call, so a changed value applies at once with no
        // rebuild.
        String url = System.getProperty("outland.web.url", DEFAULT_WEB_URL);
        // E.g. a value ending in "shop" gets "/" appended, and one ending in "shop/" comes back
        // unchanged.
        return url.endsWith("/") ? url : url + "/";
    }

    // ---------------------------------------------------------------------------------------
    // Log-in and sign-up. user/password is an email and password, or "auth:facebook" and a
    // Facebook access token.
    // ---------------------------------------------------------------------------------------

    public void requestLogin(String user, String password, Callback<LoginResponse> cb) {
        // Both values go as the form fields user and password to /auth/login.
        mService.login(user, password, cb);
    }

    public void signupEmail(String email, String firstName, String lastName, String password, Callback<SignupResponse> cb) {
        // The first and last names travel as the form fields fname and lname.
        mService.signupEmail(email, firstName, lastName, password, cb);
    }

    public void signupFacebook(String facebookToken, Callback<SignupResponse> cb) {
        // The Facebook token goes as the single form field token.
        mService.signupFacebook(facebookToken, cb);
    }

    public void selectUsername(String user, String password, String username, Callback<SignupResponse> cb) {
        // Sends the log-in credentials again together with the chosen username, all three as form
        // fields.
        mService.selectUsername(user, password, username, cb);
    }

    // ---------------------------------------------------------------------------------------
    // People
    // ---------------------------------------------------------------------------------------

    /**
     * With includeSuggestions the profile also carries suggested avatar images.
     */
    public void fetchMyProfile(boolean includeSuggestions, Callback<ProfileResponse> cb) {
        // Always asks for /users/me; the flag becomes the include_suggestions query parameter.
        mService.myProfile(includeSuggestions, cb);
    }

    public void fetchProfileById(String userId, Callback<ProfileResponse> cb) {
        // Looks up by the API's user id in the path, where fetchProfileByUsername looks up under
        // /usernames/ instead.
        mService.profile(userId, cb);
    }

    public void fetchProfileByUsername(String username, Callback<ProfileResponse> cb) {
        mService.profileByUsername(username, cb);
    }

    public void followUserWithUsername(String username, Callback<FollowResponse> cb) {
        // Follow and unfollow share one path and differ only in POST versus DELETE; both are keyed
        // by username, not by user id.
        mService.follow(username, cb);
    }

    public void unfollowUserWithUsername(String username, Callback<FollowResponse> cb) {
        mService.unfollow(username, cb);
    }

    public void fetchMyFollowers(int limit, int offset, Callback<MultiProfileResponse> cb) {
        // Passes the literal "me" in place of a user id; the same Service method also serves
        // fetchPeopleFollowingUser with a real id.
        mService.followers("me", limit, offset, cb);
    }

    public void fetchPeopleFollowingUser(String userId, int limit, int offset, Callback<MultiProfileResponse> cb) {
        mService.followers(userId, limit, offset, cb);
    }

    public void fetchPeopleIFollow(int limit, int offset, Callback<MultiProfileResponse> cb) {
        // The same "me" path segment is used for everyone the logged-in user follows.
        mService.following("me", limit, offset, cb);
    }

    public void fetchPeopleUserFollows(String userId, int limit, int offset, Callback<MultiProfileResponse> cb) {
        mService.following(userId, limit, offset, cb);
    }

    /**
     * A product id, not a keep id, fills the path, and the results arrive as a UserSearchResponse,
     * the same type searchUsers gets.
     */
    public void fetchPeopleWhoKeptProduct(String productId, int limit, int offset, Callback<UserSearchResponse> cb) {
        mService.keepers(productId, limit, offset, cb);
    }

    public void fetchPeopleWhoLikedProduct(String productId, int limit, int offset, Callback<UserSearchResponse> cb) {
        mService.likers(productId, limit, offset, cb);
    }

    /**
     * Paging is limit items starting at offset, e.g. limit 20 and offset 40 ask for the third page
     * of twenty.
     */
    public void searchUsers(String query, int limit, int offset, Callback<UserSearchResponse> cb) {
        mService.searchUsers(query, limit, offset, cb);
    }

    // ---------------------------------------------------------------------------------------
    // Keeps. filters maps a filter group (e.g. "category") to the chosen filter names.
    // ---------------------------------------------------------------------------------------

    public void searchKeeps(String query, int limit, int offset, GsonSerializingHashMap<String, List<String>> filters, Callback<FilteredKeepResponse> cb) {
        // filters goes as a single query parameter named filters, written from the map object as
        // text; Retrofit leaves out a null query value, so a null map sends no filters parameter.
        mService.searchKeeps(query, limit, offset, filters, cb);
    }

    public void fetchTrending(int limit, int offset, Callback<UnfilteredKeepResponse> cb) {
        // Sends unliked=false, so keeps the user already liked stay in the list;
        // fetchTrendingForLikeToss sends true on the same endpoint.
        mService.trending(limit, offset, false, cb);
    }

    public void fetchFeed(int limit, int offset, Callback<UnfilteredKeepResponse> cb) {
        mService.feed(limit, offset, cb);
    }

    public void fetchRelatedKeeps(String keepId, int limit, int offset, Callback<UnfilteredKeepResponse> cb) {
        // Same endpoint as fetchRelatedKeepsForLikeToss, but with unliked set to false.
        mService.related(keepId, limit, offset, false, cb);
    }

    public void fetchMyLikes(int limit, int offset, Callback<UnfilteredKeepResponse> cb) {
        // Uses "me" as the user id on the likes path that fetchUserLikes fills with a real id.
        mService.likes("me", limit, offset, cb);
    }

    public void fetchUserLikes(String userId, int limit, int offset, Callback<UnfilteredKeepResponse> cb) {
        mService.likes(userId, limit, offset, cb);
    }

    /**
     * Like the related keeps, less the products the user has liked already.
     */
    public void fetchRelatedKeepsForLikeToss(String keepId, int limit, int offset, Callback<UnfilteredKeepResponse> cb) {
        mService.related(keepId, limit, offset, true, cb);
    }

    public void fetchTrendingForLikeToss(int count, int offset, Callback<UnfilteredKeepResponse> cb) {
        // The count argument is sent as the limit query parameter.
        mService.trending(count, offset, true, cb);
    }

    public void fetchMyKeeps(int limit, int offset, GsonSerializingHashMap<String, List<String>> filters, Callback<FilteredKeepResponse> cb) {
        // Uses the same filtered keeps endpoint as fetchUserKeeps, with the id "me".
        mService.keeps("me", limit, offset, filters, cb);
    }

    public void fetchUserKeeps(String userId, int limit, int offset, GsonSerializingHashMap<String, List<String>> filters, Callback<FilteredKeepResponse> cb) {
        mService.keeps(userId, limit, offset, filters, cb);
    }

    public void fetchKeep(String keepId, Callback<KeepResponse> cb) {
        mService.keep(keepId, cb);
    }

    public void like(String productId, String keepId, Callback<LikeResponse> cb) {
        // The product id goes in the path and the keep id as the keep_id form field.
        mService.like(productId, keepId, cb);
    }

    public void unlike(String productId, String keepId, Callback<LikeResponse> cb) {
        // This DELETE carries no form body, so keep_id travels as a query parameter instead of a
        // field.
        mService.unlike(productId, keepId, cb);
    }

    /**
     * Keeps the keep into the user's collection with that title, made (with the description) if
     * the user has none.
     */
    public void rekeep(String collectionTitle, String keepId, String collectionDescription, Callback<RekeepResponse> cb) {
        // The argument order differs from the Service method: the keep id moves first and into the
        // path, while title and description become form fields.
        mService.rekeep(keepId, collectionTitle, collectionDescription, cb);
    }

    /**
     * Keeps a page from elsewhere on the web.
     */
    public void createKeep(String collectionTitle, String imageUrl, String originUrl, String title, Callback<CreateKeepResponse> cb) {
        // All four values are form fields, and no keep id is sent because the keep is being made.
        mService.createKeep(collectionTitle, imageUrl, originUrl, title, cb);
    }

    public void deleteKeeps(List<String> keepIds, Callback<NumberAffectedResponse> cb) {
        // Retrofit sends a List @Field as one keep_ids field repeated per element, e.g. ["a","b"]
        // gives keep_ids=a&keep_ids=b, and an empty list sends no keep_ids at all.
        mService.deleteKeeps(keepIds, cb);
    }

    public void moveKeeps(List<String> keepIds, String collectionTitle, Callback<NumberAffectedResponse> cb) {
        // The ids repeat as keep_ids fields, as in deleteKeeps, next to a single collection_title
        // field.
        mService.moveKeeps(keepIds, collectionTitle, cb);
    }

    // ---------------------------------------------------------------------------------------
    // Collections
    // ---------------------------------------------------------------------------------------

    public void fetchMyCollections(int limit, int offset, Callback<MultiCollectionResponse> cb) {
        // Same collections endpoint as fetchUserCollections, with the id "me".
        mService.collections("me", limit, offset, cb);
    }

    public void fetchUserCollections(String userId, int limit, int offset, Callback<MultiCollectionResponse> cb) {
        mService.collections(userId, limit, offset, cb);
    }

    public void keepsByCollectionId(String collectionId, int limit, int offset, GsonSerializingHashMap<String, List<String>> filters, Callback<FilteredCollectionResponse> cb) {
        // This overload, the one with filters, calls /collections/{id}/filtered and gets a
        // FilteredCollectionResponse.
        mService.filteredCollection(collectionId, limit, offset, filters, cb);
    }

    public void keepsByCollectionId(String collectionId, int limit, int offset, Callback<UnfilteredCollectionResponse> cb) {
        // Without filters, the plain /collections/{id} path is called and the answer is an
        // UnfilteredCollectionResponse.
        mService.collection(collectionId, limit, offset, cb);
    }

    // ---------------------------------------------------------------------------------------
    // Everything else
    // ---------------------------------------------------------------------------------------

    public void fetchNotifications(int limit, int offset, Callback<MultiNotificationResponse> cb) {
        mService.notifications(limit, offset, cb);
    }

    public void fetchSuggestedSearches(Callback<SuggestedSearchResponse> cb) {
        // Takes no paging; the whole suggestion list comes in one response.
        mService.suggestedSearches(cb);
    }

    public void fetchBlogPosts(int limit, int offset, Callback<MultiReadItemResponse> cb) {
        mService.blogPosts(limit, offset, cb);
    }

    public void fetchBlogPostById(String blogPostId, Callback<ReadItemResponse> cb) {
        mService.blogPost(blogPostId, cb);
    }

    /**
     * A product the API doesn't know answers with no keep id.
     */
    public void getKeepIdForProduct(String productId, Callback<ProductIdLookupResponse> cb) {
        // Maps a product id to a keep through /products/{id}/keep.
        mService.keepForProduct(productId, cb);
    }

    public void getIsProduct(String url, Callback<IsProductResponse> cb) {
        // The url goes as a query parameter, so Retrofit URL-encodes it rather than placing it in
        // the path.
        mService.isProduct(url, cb);
    }

    /**
     * The picture is a Base64 JPEG; checkAvatarReady tells when the new avatar is served.
     */
    public void uploadProfileImage(String base64Jpeg, Callback<SimpleOutlandResponse> cb) {
        // The source is null, and Retrofit leaves null fields out of the form, so only the image
        // field is sent.
        mService.avatar(base64Jpeg, null, cb);
    }

    public void refreshFacebookAvatar(Callback<SimpleOutlandResponse> cb) {
        // Sends source "facebook" and leaves out image, asking the same endpoint for the Facebook
        // picture instead of an upload.
        mService.avatar(null, "facebook", cb);
    }

    public void checkAvatarReady(Callback<AvatarCheckResponse> cb) {
        // A GET on the same path that the avatar upload POSTs to.
        mService.avatarReady(cb);
    }

    /**
     * Null values are left out of the request and leave the setting as it is.
     */
    public void setUserPreferences(String description, String email, String firstName, String lastName, String location,
                                   Boolean postToFacebook, Boolean marketingEmails, Boolean repostEmails, Boolean noIndex,
                                   Callback<PreferencesResponse> cb) {
        // Boxed Booleans let each flag be null, and Retrofit writes a set flag as "true" or
        // "false".
        mService.preferences(description, email, firstName, lastName, location, postToFacebook, marketingEmails,
                repostEmails, noIndex, cb);
    }

    /**
     * Skywriter messages, the blog's title and experiment values.
     */
    public void fetchLabs(Callback<LabsResponse> cb) {
        mService.labs(cb);
    }

    public void addToCart(String keepId, CartOptions options, Callback<AddToCartResponse> cb) {
        // options goes as one form field, written from the CartOptions object as text.
        mService.addToCart(keepId, options, cb);
    }

    /**
     * The script comes back as it is, not as JSON.
     */
    public void getKeepmarkJs(Callback<String> cb) {
        // Asking for Callback<String> sends the body through RawStringConverter's String branch
        // instead of through Gson.
        mService.keepmarkJs(cb);
    }

    /**
     * Gson for JSON, and the body as it is where a String is asked for.
     */
    private static class RawStringConverter extends GsonConverter {
        RawStringConverter(Gson gson) {
            super(gson);
        }

        @Override
        public Object fromBody(TypedInput body, Type type) throws ConversionException {
            // Compared by identity, so only the exact String class takes the raw path; every other
            // type, generic types included, goes to Gson.
            if (type != String.class) {
                return super.fromBody(body, type);
            }
            try {
                // Copies the body in 4096-byte chunks until read returns -1, e.g. 10000 bytes
                // arrive in reads of 4096, 4096 and 1808.
                InputStream in = body.in();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                // Decodes with the charset named in the body's content type, falling back to UTF-8
                // when none is given.
                return out.toString(MimeUtil.parseCharset(body.mimeType(), "UTF-8"));
            } catch (IOException e) {
                // Wrapped so Retrofit handles a failed read the same way as a failed parse.
                throw new ConversionException(e);
            }
        }
    }

    private interface Service {
        @FormUrlEncoded
        @POST("/auth/login")
        void login(@Field("user") String user, @Field("password") String password, Callback<LoginResponse> cb);

        @FormUrlEncoded
        @POST("/auth/signup")
        void signupEmail(@Field("email") String email, @Field("fname") String firstName, @Field("lname") String lastName,
                         @Field("password") String password, Callback<SignupResponse> cb);

        @FormUrlEncoded
        @POST("/auth/signup/facebook")
        void signupFacebook(@Field("token") String facebookToken, Callback<SignupResponse> cb);

        @FormUrlEncoded
        @POST("/auth/username")
        void selectUsername(@Field("user") String user, @Field("password") String password,
                            @Field("username") String username, Callback<SignupResponse> cb);

        @GET("/users/me")
        void myProfile(@Query("include_suggestions") boolean includeSuggestions, Callback<ProfileResponse> cb);

        @GET("/users/{id}")
        void profile(@Path("id") String userId, Callback<ProfileResponse> cb);

        @GET("/usernames/{username}")
        void profileByUsername(@Path("username") String username, Callback<ProfileResponse> cb);

        @POST("/usernames/{username}/follow")
        void follow(@Path("username") String username, Callback<FollowResponse> cb);

        @DELETE("/usernames/{username}/follow")
        void unfollow(@Path("username") String username, Callback<FollowResponse> cb);

        @GET("/users/{id}/followers")
        void followers(@Path("id") String userId, @Query("limit") int limit, @Query("offset") int offset,
                       Callback<MultiProfileResponse> cb);

        @GET("/users/{id}/following")
        void following(@Path("id") String userId, @Query("limit") int limit, @Query("offset") int offset,
                       Callback<MultiProfileResponse> cb);

        @GET("/products/{id}/keepers")
        void keepers(@Path("id") String productId, @Query("limit") int limit, @Query("offset") int offset,
                     Callback<UserSearchResponse> cb);

        @GET("/products/{id}/likers")
        void likers(@Path("id") String productId, @Query("limit") int limit, @Query("offset") int offset,
                    Callback<UserSearchResponse> cb);

        @GET("/search/users")
        void searchUsers(@Query("q") String query, @Query("limit") int limit, @Query("offset") int offset,
                         Callback<UserSearchResponse> cb);

        @GET("/search/keeps")
        void searchKeeps(@Query("q") String query, @Query("limit") int limit, @Query("offset") int offset,
                         @Query("filters") GsonSerializingHashMap<String, List<String>> filters, Callback<FilteredKeepResponse> cb);

        @GET("/search/suggested")
        void suggestedSearches(Callback<SuggestedSearchResponse> cb);

        @GET("/keeps/trending")
        void trending(@Query("limit") int limit, @Query("offset") int offset, @Query("unliked") boolean unliked,
                      Callback<UnfilteredKeepResponse> cb);

        @GET("/keeps/feed")
        void feed(@Query("limit") int limit, @Query("offset") int offset, Callback<UnfilteredKeepResponse> cb);

        @GET("/keeps/{id}")
        void keep(@Path("id") String keepId, Callback<KeepResponse> cb);

        @GET("/keeps/{id}/related")
        void related(@Path("id") String keepId, @Query("limit") int limit, @Query("offset") int offset,
                     @Query("unliked") boolean unliked, Callback<UnfilteredKeepResponse> cb);

        @GET("/users/{id}/likes")
        void likes(@Path("id") String userId, @Query("limit") int limit, @Query("offset") int offset,
                   Callback<UnfilteredKeepResponse> cb);

        @GET("/users/{id}/keeps")
        void keeps(@Path("id") String userId, @Query("limit") int limit, @Query("offset") int offset,
                   @Query("filters") GsonSerializingHashMap<String, List<String>> filters, Callback<FilteredKeepResponse> cb);

        @FormUrlEncoded
        @POST("/products/{id}/like")
        void like(@Path("id") String productId, @Field("keep_id") String keepId, Callback<LikeResponse> cb);

        @DELETE("/products/{id}/like")
        void unlike(@Path("id") String productId, @Query("keep_id") String keepId, Callback<LikeResponse> cb);

        @FormUrlEncoded
        @POST("/keeps/{id}/rekeep")
        void rekeep(@Path("id") String keepId, @Field("collection_title") String collectionTitle,
                    @Field("collection_description") String collectionDescription, Callback<RekeepResponse> cb);

        @FormUrlEncoded
        @POST("/keeps")
        void createKeep(@Field("collection_title") String collectionTitle, @Field("image_url") String imageUrl,
                        @Field("origin_url") String originUrl, @Field("title") String title, Callback<CreateKeepResponse> cb);

        @FormUrlEncoded
        @POST("/keeps/delete")
        void deleteKeeps(@Field("keep_ids") List<String> keepIds, Callback<NumberAffectedResponse> cb);

        @FormUrlEncoded
        @POST("/keeps/move")
        void moveKeeps(@Field("keep_ids") List<String> keepIds, @Field("collection_title") String collectionTitle,
                       Callback<NumberAffectedResponse> cb);

        @GET("/users/{id}/collections")
        void collections(@Path("id") String userId, @Query("limit") int limit, @Query("offset") int offset,
                         Callback<MultiCollectionResponse> cb);

        @GET("/collections/{id}")
        void collection(@Path("id") String collectionId, @Query("limit") int limit, @Query("offset") int offset,
                        Callback<UnfilteredCollectionResponse> cb);

        @GET("/collections/{id}/filtered")
        void filteredCollection(@Path("id") String collectionId, @Query("limit") int limit, @Query("offset") int offset,
                                @Query("filters") GsonSerializingHashMap<String, List<String>> filters,
                                Callback<FilteredCollectionResponse> cb);

        @GET("/notifications")
        void notifications(@Query("limit") int limit, @Query("offset") int offset, Callback<MultiNotificationResponse> cb);

        @GET("/blog")
        void blogPosts(@Query("limit") int limit, @Query("offset") int offset, Callback<MultiReadItemResponse> cb);

        @GET("/blog/{id}")
        void blogPost(@Path("id") String blogPostId, Callback<ReadItemResponse> cb);

        @GET("/products/{id}/keep")
        void keepForProduct(@Path("id") String productId, Callback<ProductIdLookupResponse> cb);

        @GET("/is_product")
        void isProduct(@Query("url") String url, Callback<IsProductResponse> cb);

        @FormUrlEncoded
        @POST("/users/me/avatar")
        void avatar(@Field("image") String base64Jpeg, @Field("source") String source, Callback<SimpleOutlandResponse> cb);

        @GET("/users/me/avatar")
        void avatarReady(Callback<AvatarCheckResponse> cb);

        @FormUrlEncoded
        @POST("/users/me/preferences")
        void preferences(@Field("description") String description, @Field("email") String email,
                         @Field("fname") String firstName, @Field("lname") String lastName,
                         @Field("location_name") String location,
                         @Field("is_enabled_for_posting_to_facebook") Boolean postToFacebook,
                         @Field("is_enabled_for_marketing_emails") Boolean marketingEmails,
                         @Field("is_enabled_for_repost_emails") Boolean repostEmails,
                         @Field("is_enabled_for_noindex") Boolean noIndex, Callback<PreferencesResponse> cb);

        @GET("/labs")
        void labs(Callback<LabsResponse> cb);

        @FormUrlEncoded
        @POST("/cart")
        void addToCart(@Field("keep_id") String keepId, @Field("options") CartOptions options, Callback<AddToCartResponse> cb);

        /**
         * The path takes no parameters, and the response is read as raw text by the String
         * converter.
         */
        @GET("/keepmark_images_only_js")
        void keepmarkJs(Callback<String> cb);
    }
}
