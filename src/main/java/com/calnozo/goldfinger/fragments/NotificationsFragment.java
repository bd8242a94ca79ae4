/*
 * Shows the user's notifications in a list that loads pages of 50 from OutlandApi. It fetches the
 * next page when scrolling comes within 20 rows of the end and reloads from the start on
 * pull-to-refresh. The fragment instance is retained, so its adapter survives view recreation and
 * only the first onCreateView starts a load. mRequestActive stops scroll events from starting a
 * second request while one runs, and stopLoading ends paging after an empty page or an error until
 * a refresh resets it. Tapping a row hands follow notifications to the host's profile view and
 * like, rekeep and price-alert notifications to its keep view.
 */
package com.calnozo.goldfinger.fragments;

import android.app.ListFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.adapters.NotificationListAdapter;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.models.Keep;
import com.calnozo.goldfinger.api.models.Notification;
import com.calnozo.goldfinger.api.responses.MultiNotificationResponse;
import com.calnozo.goldfinger.auth.AuthHandler;
import com.calnozo.goldfinger.interfaces.KeepFragment;
import com.calnozo.goldfinger.interfaces.KeepUserActionListener;
import com.calnozo.goldfinger.interfaces.LoadingListener;
import com.calnozo.goldfinger.interfaces.OnNotificationsClickedListener;
import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.outland.OutlandId;
import com.calnozo.goldfinger.utils.screen.DensityUtils;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Displays a feed of last notifications.
 */
public class NotificationsFragment extends ListFragment
        implements AbsListView.OnScrollListener, OnNotificationsClickedListener, SwipeRefreshLayout.OnRefreshListener, KeepFragment {

    private static final String TAG = "NotificationsFragment";

    /**
     * Holds every loaded notification, and its count is the offset for the next page.
     */
    NotificationListAdapter mNotificationListAdapter;

    /**
     * Set once a page comes back empty or a request fails. onScroll stops paging until onRefresh
     * clears it.
     */
    boolean stopLoading;
    /**
     * True from the start of a fetch until its callback runs, so onScroll cannot overlap requests.
     */
    boolean mRequestActive = false;

    SwipeRefreshLayout mSwipeLayout;

    public NotificationsFragment() {
    }

    /**
     * Returns a new instance of this fragment.
     *
     * @return A new instance of fragment NotificationsFragment.
     */
    public static NotificationsFragment newInstance() {
        NotificationsFragment fragment = new NotificationsFragment();
        // Pass along any data we want to the fragment...
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter and its loaded items when the activity is
        // recreated, which onCreateView depends on.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the title and records a screen view on every resume.
        getActivity().setTitle("Notifications");
        KeepTracking.notificationsShown();

    }

    @Override
    public View onCreateView(@NonNull
                             LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.notifications_fragment, container, false);

        if (rootView == null) {
            return null;
        }

        // On first creation this builds the adapter and loads page one. When a retained fragment
        // gets a new view, it only clears the loading state and points the adapter at the new
        // activity.
        if (mNotificationListAdapter == null) {
            mNotificationListAdapter = new NotificationListAdapter(getActivity());
            setListAdapter(mNotificationListAdapter);
            loadMoreItems(false);
        } else {
            if (getActivity() instanceof LoadingListener) {
                ((LoadingListener) getActivity()).setLoading(false);
            }
            mNotificationListAdapter.setContext(getActivity());
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.pull_to_refresh);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.keep_green);

        // The refresh spinner comes to rest 125 dp down, converted to pixels for the current
        // screen.
        mSwipeLayout.setProgressViewEndTarget(true, (int) DensityUtils.convertDpToPixel(125.0f));

        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnScrollListener(this);
    }

    @Override
    public void onDestroyView() {
        // Drops the adapter's activity reference while there is no view. onCreateView sets it
        // again.
        if (mNotificationListAdapter != null) {
            mNotificationListAdapter.setContext(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onScroll(AbsListView absListView,
                         int firstVisibleItem,
                         int visibleItemCount,
                         int totalItemCount) {
        if (absListView.getAdapter() != null) {
            // Fetches when the last visible row is within 20 of the end. For example, with 50 rows
            // loaded, a first visible row of 25 and 6 visible rows give 31 >= 30, so the next page
            // is requested.
            if (!mRequestActive &&
                    !stopLoading &&
                    ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 20))) {
                // Time to fetch some more notifications
                loadMoreItems(false);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    /**
     * Requests 50 notifications from offset 0 on a refresh, otherwise from the adapter's count, so
     * 50 loaded rows give offset 50. On success a refresh replaces the items rather than appending
     * them.
     */
    private void loadMoreItems(final boolean refresh) {
        // A refresh is shown by the swipe spinner, so the host's loading indicator is used only
        // for paging.
        if (!refresh && getActivity() instanceof LoadingListener) {
            ((LoadingListener) getActivity()).setLoading(true);
        }
        mRequestActive = true;

        Callback<MultiNotificationResponse> requestCallback = new Callback<MultiNotificationResponse>() {

            @Override
            public void success(MultiNotificationResponse notificationResponse, Response response) {
                if (getActivity() instanceof LoadingListener) {
                    ((LoadingListener) getActivity()).setLoading(false);
                }

                // Old items are cleared only when the fresh page arrives, so the list stays filled
                // during a refresh.
                if (refresh) {
                    mNotificationListAdapter.setItems(null);
                }
                mNotificationListAdapter.addItems(notificationResponse.notifications);

                mRequestActive = false;

                // An empty page marks the end of the feed.
                if (notificationResponse.notifications.isEmpty()) {
                    stopLoading = true;
                }

                if (mSwipeLayout != null) {
                    mSwipeLayout.setRefreshing(false);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Disable the loading.  Nothing more to see.
                if (getActivity() instanceof LoadingListener) {
                    ((LoadingListener) getActivity()).setLoading(false);
                }
                // Nothing more. Nothing worth seeing here. Let go.
                mRequestActive = false;
                // A failure also ends paging, and only a refresh tries again.
                stopLoading = true;
                if (mSwipeLayout != null) {
                    mSwipeLayout.setRefreshing(false);
                }

            }
        };

        // Make the Api call
        OutlandApi.getInstance().fetchNotifications(50,
                refresh ? 0 : mNotificationListAdapter.getCount(),
                requestCallback);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is rebuilt from scratch each time, and the main menu appears only for a
        // logged-in user.
        menu.clear();

        // Only add the main menu if logged in
        if (AuthHandler.getInstance().isLoggedIn()) {
            inflater.inflate(R.menu.main, menu);
        }
    }

    @Override
    public boolean shouldShowMenu() {
        return true;
    }

    @Override
    public boolean isTopLevelItem() {
        return false;
    }

    @Override
    public void notificationsClicked() {
        // Forwards the click to the host activity when it handles notification clicks. Otherwise
        // it only logs.
        if (getActivity() != null
                && getActivity() instanceof OnNotificationsClickedListener) {
            ((OnNotificationsClickedListener) getActivity()).notificationsClicked();
        } else {
            KLog.e(TAG, "Error: Nothing can handle notifications clicks right now...");
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (getActivity() != null && getActivity() instanceof KeepUserActionListener) {
            KeepUserActionListener actionListener = (KeepUserActionListener) getActivity();
            // Follow notifications open the profile for the linked id. Like, rekeep and
            // price-alert notifications open the notification's keep. Other types do nothing.
            if (mNotificationListAdapter.getItem(position) != null) {
                Notification notification = (Notification) mNotificationListAdapter.getItem(position);
                Notification.NotificationType notificationType = notification.getNotificationType();
                OutlandId outlandId = notification.getOutlandIdForLink();

                switch (notificationType) {
                    case FOLLOW:
                        // Trigger profile page.
                        actionListener.profileClicked(outlandId.getEncodedId());
                        break;
                    case LIKE:
                    case REKEEP:
                    case PRICE_ALERT:
                        keepClicked(notification.keep, (ImageView) v.findViewById(R.id.notification_image), actionListener);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Open the clicked keep.
     *
     * @param keep       the keep that was clicked
     * @param imageView  the view where the image of the keep is being displayed
     * @param keepAction an actionListener to perform actions on the clicked keep
     */
    private void keepClicked(Keep keep,
                             ImageView imageView,
                             KeepUserActionListener keepAction) {

        // Hero image dimensions are truncated to int before being passed on, so 412.7 becomes 412.
        if (keepAction != null) {
            // Pass along the dimensions of the keep image.
            double imgHeight = keep.getHeroHeight();
            double imgWidth = keep.getHeroWidth();
            // Drilldown into the Keep
            keepAction.keepClicked(keep.keepId, (int) imgHeight, (int) imgWidth);
        }
    }

    @Override
    public void updateNavBarDisplay(ActionBarDrawerToggle drawerToggle, ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // Shows the up affordance with the drawer indicator turned off.
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
    }

    @Override
    public void onRefresh() {
        // Re-enables paging before fetching again from offset 0.
        stopLoading = false;

        loadMoreItems(true);
    }
}
