/*
 * Robolectric tests for keeping a product into a collection, the collection chooser's grid cells,
 * collection links and their filters, collage sharing, moving and deleting keeps, and the buy
 * flow. Helpers open screens by deep link or through the drawer and profile tabs. They reach into
 * a fragment's staggered grid through its unwrapped adapter and click cells built straight from
 * that adapter. After each UI action, results are checked against the server through ApiCall
 * requests: myCollections(), keepIdOf() and addToCart. The chooser and the rekeep confirmation
 * show in the subfragment container over the current fragment, which is why sub() and current()
 * are read separately.
 */
package com.calnozo.goldfinger.jobs;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.calnozo.goldfinger.MainActivity;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.StaggeredGridItemListAdapter;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.CartOptions;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.models.KeepCollection;
import com.calnozo.goldfinger.api.responses.AddToCartResponse;
import com.calnozo.goldfinger.api.responses.MultiCollectionResponse;
import com.calnozo.goldfinger.api.responses.UnfilteredKeepResponse;
import com.calnozo.goldfinger.fragments.CollageFragment;
import com.calnozo.goldfinger.fragments.CollectionDetailFragment;
import com.calnozo.goldfinger.fragments.CollectionSelectFragment;
import com.calnozo.goldfinger.fragments.EditableCollectionDetailFragment;
import com.calnozo.goldfinger.fragments.KeepDetailFragment;
import com.calnozo.goldfinger.fragments.LikeTossFragment;
import com.calnozo.goldfinger.fragments.ProfileFragment;
import com.calnozo.goldfinger.fragments.RekeepConfirmedFragment;
import com.calnozo.goldfinger.fragments.ViewOnStoreSiteFragment;
import com.calnozo.goldfinger.testing.ApiCall;
import com.calnozo.goldfinger.testing.AppTest;
import com.calnozo.goldfinger.utils.outland.OutlandId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CollectionsBuyTest extends AppTest {

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    private static Fragment sub(MainActivity activity) {
        // The chooser and the rekeep confirmation are placed in this container while current()
        // stays on the keep detail.
        return activity.getFragmentManager().findFragmentById(R.id.subfragment_container);
    }

    private static Adapter gridAdapter(Fragment fragment) {
        AdapterView<?> grid = (AdapterView<?>) fragment.getView().findViewById(R.id.staggered_grid_view);
        Adapter adapter = grid.getAdapter();
        // Unwraps a header-adding wrapper so positions and counts refer to the data items only. An
        // unwrapped adapter is returned as is, and may be null.
        return adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static int gridCount(Fragment fragment) {
        Adapter adapter = gridAdapter(fragment);
        // 0 while the grid has no adapter, so it can sit inside waitFor conditions.
        return adapter == null ? 0 : adapter.getCount();
    }

    /** Taps a grid cell: the adapters hand their cells' clicks to the fragment. */
    private static void clickGridItem(Fragment fragment, int position) {
        AdapterView<?> grid = (AdapterView<?>) fragment.getView().findViewById(R.id.staggered_grid_view);
        // A new cell is built from the adapter rather than taking an on-screen child. This works
        // for positions not laid out yet, but depends on getView attaching the click listener to
        // each cell.
        gridAdapter(fragment).getView(position, null, grid).performClick();
    }

    /** Where the collection of that title sits in a grid of collections. */
    private static int indexOf(Fragment grid, String title) {
        // The index is into the adapter's items. In the chooser, item 0 is the "New Collection"
        // cell, so callers add 1 there.
        List<?> collections = ((StaggeredGridItemListAdapter<?>) gridAdapter(grid)).getItems();
        for (int i = 0; i < collections.size(); i++) {
            if (title.equals(((KeepCollection) collections.get(i)).title)) {
                return i;
            }
        }
        throw new AssertionError("No collection " + title);
    }

    private static void menu(MainActivity activity, int itemId) {
        // Sends the item id as if chosen from the options menu, without opening it.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
    }

    private static String keepIdOf(String productTitle) {
        ApiCall<UnfilteredKeepResponse> trending = new ApiCall<>();
        // Only the first 50 Trending keeps are searched. A product further down fails with the
        // AssertionError below.
        OutlandApi.getInstance().fetchTrending(50, 0, trending);
        for (Keep keep : trending.result().results) {
            if (productTitle.equals(keep.product.title)) {
                return keep.keepId;
            }
        }
        throw new AssertionError("No keep of " + productTitle);
    }

    private static List<KeepCollection> myCollections() {
        ApiCall<MultiCollectionResponse> call = new ApiCall<>();
        // Reads the first 50 of the logged-in user's collections from the server.
        OutlandApi.getInstance().fetchMyCollections(50, 0, call);
        return call.result().results;
    }

    private static KeepCollection myCollection(String title) {
        for (KeepCollection collection : myCollections()) {
            if (title.equals(collection.title)) {
                return collection;
            }
        }
        // null when no collection has that title. Callers that read fields from the result then
        // fail with a NullPointerException.
        return null;
    }

    /** The support FileProvider keeps its roots in a static cache; each test has a new data directory. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The field is private, so it is opened by reflection. A NoSuchFieldException fails every
        // test if the library has no field of that name.
        Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private MainActivity openKeep(String productTitle) {
        // Deep links carry the encoded form of the keep id, not the raw id.
        String link = "keep://k/" + new OutlandId(keepIdOf(productTitle)).getEncodedId();
        final MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Waits for the keep button as well as the fragment type, so callers can click it straight
        // away.
        waitFor(() -> current(activity) instanceof KeepDetailFragment
                && current(activity).getView().findViewById(R.id.keep) != null);
        return activity;
    }

    /** Me → Collections tab → my collection of that title. */
    private EditableCollectionDetailFragment openMyCollection(final MainActivity activity, String title) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 4, 0);
        // Row 4 of the drawer list is taken to be Me, which opens the profile.
        waitFor(() -> current(activity) instanceof ProfileFragment);
        TabHost tabs = (TabHost) current(activity).getView().findViewById(R.id.profile_tab_host);
        tabs.setCurrentTabByTag("Collections");
        final Fragment profile = current(activity);
        // Requiring item 0 to be a KeepCollection makes sure the grid shows the Collections tab's
        // data, not items left from another tab.
        waitFor(() -> gridAdapter(profile).getCount() > 0 && gridAdapter(profile).getItem(0) instanceof KeepCollection);
        clickGridItem(profile, indexOf(profile, title));
        // A non-empty grid means the collection's keeps have loaded, so callers can select by
        // position.
        waitFor(() -> current(activity) instanceof EditableCollectionDetailFragment && gridCount(current(activity)) > 0);
        return (EditableCollectionDetailFragment) current(activity);
    }

    // ---------------------------------------------------------------------------------------
    // Rekeep
    // ---------------------------------------------------------------------------------------

    @Test
    public void rekeepIntoNewCollection() {
        login();
        final MainActivity activity = openKeep("Leather ankle boots");
        current(activity).getView().findViewById(R.id.keep).performClick();
        // More than one cell means at least one collection besides the "New Collection" cell.
        waitFor(() -> sub(activity) instanceof CollectionSelectFragment && gridCount(sub(activity)) > 1);
        // The first cell is "New Collection"; with it chosen, Keep asks for the name.
        clickGridItem(sub(activity), 0);
        sub(activity).getView().findViewById(R.id.keep).performClick();
        // The name dialog is shown as a DialogFragment. Pending work is run first so
        // findFragmentByTag can find it.
        settle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_edit_name");
        ((EditText) dialog.getDialog().findViewById(R.id.collection_name)).setText("Boots");
        dialog.getDialog().findViewById(R.id.keep).performClick();
        waitFor(() -> sub(activity) instanceof RekeepConfirmedFragment);
        // The confirmation shows over the detail screen rather than replacing it.
        assertTrue(current(activity) instanceof KeepDetailFragment);
        KeepCollection boots = myCollection("Boots");
        assertEquals(1, boots.keeps.size());
        assertEquals("Leather ankle boots", boots.keeps.get(0).product.title);
    }

    @Test
    public void chooserKeepsTheTappedCollectionHighlightedWhenTheGridRedraws() {
        login();
        final MainActivity activity = openKeep("Leather ankle boots");
        current(activity).getView().findViewById(R.id.keep).performClick();
        waitFor(() -> sub(activity) instanceof CollectionSelectFragment && gridCount(sub(activity)) > 1);
        // Taps Home. The +1 skips the "New Collection" cell at position 0.
        clickGridItem(sub(activity), indexOf(sub(activity), "Home") + 1);
        ((BaseAdapter) gridAdapter(sub(activity))).notifyDataSetChanged();
        settle();
        ViewGroup grid = (ViewGroup) sub(activity).getView().findViewById(R.id.staggered_grid_view);
        List<String> highlighted = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            View container = cell.findViewById(R.id.collection_container);
            // A cell counts as highlighted when its container's background was inflated from the
            // selected drawable.
            if (container != null && shadowOf(container.getBackground()).getCreatedFromResId() == R.drawable.collection_container_selected) {
                // The New cell has no title of its own, so it is recorded as "New" when its marker
                // view is visible.
                highlighted.add(cell.findViewById(R.id.new_collection).getVisibility() == View.VISIBLE ? "New"
                        : ((TextView) cell.findViewById(R.id.collection_title)).getText().toString());
            }
        }
        // Exactly one cell, the tapped one, must stay highlighted after the redraw.
        assertEquals(Arrays.asList("Home"), highlighted);
    }

    @Test
    public void chooserCellsDrawnIntoEachOthersViewsShowTheirOwnParts() {
        login();
        final MainActivity activity = openKeep("Leather ankle boots");
        current(activity).getView().findViewById(R.id.keep).performClick();
        waitFor(() -> sub(activity) instanceof CollectionSelectFragment && gridCount(sub(activity)) > 1);
        ViewGroup grid = (ViewGroup) sub(activity).getView().findViewById(R.id.staggered_grid_view);
        Adapter adapter = gridAdapter(sub(activity));
        // A collection drawn into the New cell's view shows its thumbs; the New cell drawn into a
        // collection's view shows no title.
        View cell = adapter.getView(1, adapter.getView(0, null, grid), grid);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.collection_thumbs).getVisibility());
        cell = adapter.getView(0, adapter.getView(1, null, grid), grid);
        assertEquals("", ((TextView) cell.findViewById(R.id.collection_title)).getText().toString());
    }

    // ---------------------------------------------------------------------------------------
    // Collections
    // ---------------------------------------------------------------------------------------

    @Test
    public void collectionLinkShowsKeepsNarrowedByFilter() {
        login();
        String summerId = myCollection("Summer").collectionId;
        final MainActivity activity = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("keep://c/" + new OutlandId(summerId).getEncodedId())));
        // Two keeps are expected in Summer before filtering. A collection opened by link is shown
        // read-only, even when it is one of the user's own.
        waitFor(() -> current(activity) instanceof CollectionDetailFragment && gridCount(current(activity)) == 2);
        assertFalse(current(activity) instanceof EditableCollectionDetailFragment);
        assertEquals("Summer", activity.getTitle().toString());
        // Open the filters, tick "Bags", apply.
        ViewGroup filters = (ViewGroup) current(activity).getView().findViewById(R.id.filter_content);
        // Child 0 is the filter header: the first click opens the filter list and the second click
        // applies the choice.
        View header = filters.getChildAt(0);
        header.performClick();
        View bags = null;
        // Rows start at 1, after the header. If no row reads "Bags", bags stays null and the click
        // below throws.
        for (int i = 1; i < filters.getChildCount(); i++) {
            View row = filters.getChildAt(i);
            if ("Bags".equals(((TextView) row.findViewById(R.id.filter_description)).getText().toString())) {
                bags = row;
            }
        }
        bags.findViewById(R.id.checkbox).performClick();
        header.performClick();
        waitFor(() -> gridCount(current(activity)) == 1);
        // Pending work is run and the count asserted again, so a late reload cannot bring the grid
        // back to two keeps unnoticed.
        settle();
        assertEquals(1, gridCount(current(activity)));
        assertEquals("Canvas tote", ((Keep) gridAdapter(current(activity)).getItem(0)).product.title);
    }

    @Test
    public void collectionKeepWhoseThumbnailIsStillAColorOpens() {
        login();
        String summerId = myCollection("Summer").collectionId;
        final MainActivity activity = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("keep://c/" + new OutlandId(summerId).getEncodedId())));
        waitFor(() -> current(activity) instanceof CollectionDetailFragment && gridCount(current(activity)) == 2);
        Fragment summer = current(activity);
        // The cell is built from the adapter with no thumbnail bitmap in place. The click must
        // still open the keep.
        View cell = gridAdapter(summer).getView(0, null, (ViewGroup) summer.getView().findViewById(R.id.staggered_grid_view));
        ((ImageView) cell.findViewById(R.id.image_thumb)).setImageDrawable(new ColorDrawable(Color.LTGRAY));
        cell.performClick();
        waitFor(() -> current(activity) instanceof KeepDetailFragment);
    }

    @Test
    public void profileCollectionSharedAsCollage() {
        login();
        final MainActivity activity = start(null);
        ApiCall<UnfilteredKeepResponse> trending = new ApiCall<>();
        OutlandApi.getInstance().fetchTrending(50, 0, trending);
        String benId = null;
        // Finds the other user's id through the authors of Trending keeps. If several keeps match,
        // the last one wins. If none match, benId stays null.
        for (Keep keep : trending.result().results) {
            if ("ben".equals(keep.author.username)) {
                benId = keep.author.userId;
            }
        }
        activity.profileClicked(benId);
        waitFor(() -> current(activity) instanceof ProfileFragment);
        final Fragment profile = current(activity);
        ((TabHost) profile.getView().findViewById(R.id.profile_tab_host)).setCurrentTabByTag("Collections");
        waitFor(() -> gridAdapter(profile).getCount() > 0 && gridAdapter(profile).getItem(0) instanceof KeepCollection);
        clickGridItem(profile, indexOf(profile, "Shoes"));
        // Another user's collection must open in the non-editable detail fragment.
        waitFor(() -> current(activity) instanceof CollectionDetailFragment && gridCount(current(activity)) == 2);
        assertFalse(current(activity) instanceof EditableCollectionDetailFragment);
        menu(activity, R.id.share);
        shareCollage(activity);
    }

    @Test
    public void likeTossLikesBecomeCollage() {
        login();
        final MainActivity activity = start(null);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 5, 0);
        waitFor(() -> current(activity) instanceof LikeTossFragment);
        final TextView title = (TextView) current(activity).getView().findViewById(R.id.description);
        final List<String> liked = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Like/Toss goes on asking for cards while it holds fewer than five: wait for the card.
            waitFor(() -> title.getText().length() > 0 && !liked.contains(title.getText().toString()));
            liked.add(title.getText().toString());
            current(activity).getView().findViewById(R.id.like).performClick();
            // Advances the main looper one second after each like, so the card change and any
            // follow-up requests can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Leaving Like/Toss after the likes is what should bring up the collage.
        activity.onBackPressed();
        shareCollage(activity);
    }

    /** Waits for the collage over the screen, shares it and checks what goes to the other app. */
    private static void shareCollage(final MainActivity activity) {
        waitFor(() -> current(activity) instanceof CollageFragment
                && current(activity).getView().findViewById(R.id.collage_share).isEnabled());
        assertTrue(((ImageView) current(activity).getView().findViewById(R.id.collage_image)).getDrawable() != null);
        current(activity).getView().findViewById(R.id.collage_share).performClick();
        // Sharing goes through a chooser. Its EXTRA_INTENT holds the SEND intent with the PNG
        // stream.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertEquals("com.calnozo.goldfinger.fileprovider", image.getAuthority());
        // The app's FileProvider answers for the written collage, with a "_data" column.
        try (Cursor row = activity.getContentResolver().query(image, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getLong(row.getColumnIndex(OpenableColumns.SIZE)) > 0);
            assertTrue(row.getColumnIndex("_data") >= 0);
        }
    }

    @Test
    public void moveKeepToAnotherCollection() {
        login();
        final MainActivity activity = start(null);
        EditableCollectionDetailFragment summer = openMyCollection(activity, "Summer");
        // Edit mode makes a grid tap select the keep rather than open it.
        menu(activity, R.id.edit);
        clickGridItem(summer, 0);
        // The id is read after the tap, from the adapter's item 0, which is the keep that was
        // selected.
        String movedId = ((Keep) gridAdapter(summer).getItem(0)).keepId;
        summer.getView().findViewById(R.id.move_keeps).performClick();
        waitFor(() -> sub(activity) instanceof CollectionSelectFragment && gridCount(sub(activity)) > 1);
        // Cell 0 is "New Collection", so the collections sit one cell further on.
        clickGridItem(sub(activity), indexOf(sub(activity), "Home") + 1);
        sub(activity).getView().findViewById(R.id.keep).performClick();
        waitFor(() -> current(activity) instanceof ProfileFragment);
        // Summer drops from two keeps to one, and Home goes up to two.
        assertEquals(1, myCollection("Summer").keeps.size());
        KeepCollection home = myCollection("Home");
        assertEquals(2, home.keeps.size());
        // The order of Home's keeps is not fixed, so the moved keep may be at either index.
        assertTrue(movedId.equals(home.keeps.get(0).keepId) || movedId.equals(home.keeps.get(1).keepId));
    }

    @Test
    public void deleteKeepFromMyCollection() {
        login();
        final MainActivity activity = start(null);
        EditableCollectionDetailFragment summer = openMyCollection(activity, "Summer");
        menu(activity, R.id.edit);
        // Selects the second keep, so the check below also proves the first was left alone.
        clickGridItem(summer, 1);
        String deletedId = ((Keep) gridAdapter(summer).getItem(1)).keepId;
        summer.getView().findViewById(R.id.delete_keeps).performClick();
        waitFor(() -> current(activity) instanceof ProfileFragment);
        List<Keep> left = myCollection("Summer").keeps;
        assertEquals(1, left.size());
        assertFalse(deletedId.equals(left.get(0).keepId));
    }

    // ---------------------------------------------------------------------------------------
    // Buy
    // ---------------------------------------------------------------------------------------

    @Test
    public void buyChoosesOptionsThenAddsToCart() {
        login();
        final MainActivity activity = openKeep("Linen wrap dress");
        activity.findViewById(R.id.floating_action_button).performClick();
        // All four sizes must be offered, in order, before "L" is chosen.
        choose("Choose Size", Arrays.asList("XS", "S", "M", "L"), "L");
        // Large comes in Navy no more.
        choose("Choose Color", Arrays.asList("Sand"), "Sand");
        waitFor(() -> "Added to your cart!".equals(ShadowToast.getTextOfLatestToast()));
        // The server's cart now holds it: adding another shows both.
        ApiCall<AddToCartResponse> again = new ApiCall<>();
        CartOptions options = new CartOptions();
        options.setSize("S");
        options.setColor("Navy");
        // A second add goes straight to the server with different options, so its reply shows the
        // whole cart.
        OutlandApi.getInstance().addToCart(keepIdOf("Linen wrap dress"), options, again);
        // The reply is turned into a JSON tree so the cart's count and item options can be read by
        // name.
        JsonObject cart = new Gson().toJsonTree(again.result()).getAsJsonObject().getAsJsonObject("results");
        assertEquals(2, cart.get("count").getAsInt());
        JsonObject first = cart.getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonObject("options");
        // Item 0 must be the earlier add, with the options picked in the dialogs.
        assertEquals("L", first.get("size").getAsString());
        assertEquals("Sand", first.get("color").getAsString());
    }

    @Test
    public void productNotForSaleOpensStoreSite() {
        login();
        final MainActivity activity = openKeep("Ceramic table lamp");
        // This product is not for sale, so the buy button must open the store-site page rather
        // than the option dialogs.
        current(activity).getView().findViewById(R.id.buy).performClick();
        waitFor(() -> current(activity) instanceof ViewOnStoreSiteFragment);
    }

    private static void choose(String title, List<String> offered, String choice) {
        // Waits for a showing dialog with this exact title. This skips a dialog from an earlier
        // step that may still be the latest.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        // The offered items must match exactly, order included.
        assertEquals(offered, items);
        // A choice missing from the list gives indexOf -1, which is handed to clickOnItem
        // unchecked.
        shadowOf(dialog).clickOnItem(items.indexOf(choice));
    }
}
