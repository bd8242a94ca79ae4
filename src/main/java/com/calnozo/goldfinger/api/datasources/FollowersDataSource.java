package com.calnozo.goldfinger.api.datasources;

import android.widget.Adapter;

import com.calnozo.goldfinger.adapters.UserListAdapter;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.responses.MultiProfileResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * FollowersDataSource. Used for returning people who follow a given keeper.
 */
public class FollowersDataSource extends DataSource {
  private String mUserId;

  public FollowersDataSource(String userId) {
    mUserId = userId;
  }

  @Override
  public void getMoreItems(Adapter adapter) {
    // Only one request runs at a time, and once an empty page arrives no further pages are asked
    // for.
    if (mRequestActive || stopLoading) {
      return;
    }

    // Any other adapter type is ignored and no request is made.
    if (adapter != null && adapter instanceof UserListAdapter) {
      Callback cb =
          new Callback<MultiProfileResponse>() {
            @Override
            public void success(MultiProfileResponse resp, Response response) {
              if (resp != null
                  && resp.results.users != null
                  && !resp.results.users.isEmpty()) {
                ((UserListAdapter) adapter).addItems(resp.results.users);
              } else {
                // A null or empty page is taken as the end of the list, so later calls return at
                // once.
                stopLoading = true;
              }

              // The offset is advanced when the page arrives, not when it is asked for; with the
              // default size the pages start at 0, 50, 100.
              mCurrentOffset += grabSize;
              mRequestActive = false;
            }

            @Override
            public void failure(RetrofitError retrofitError) {
              // A failed request leaves stopLoading unset and the offset on this page, so the next
              // call asks for the same page again.
              mRequestActive = false;
            }
          };
      // A null user id means the signed-in user's own followers.
      if (mUserId != null) {
        OutlandApi.getInstance()
            .fetchPeopleFollowingUser(mUserId, grabSize, mCurrentOffset, cb);
      } else {
        OutlandApi.getInstance().fetchMyFollowers(grabSize, mCurrentOffset, cb);
      }

      mRequestActive = true;
    }
  }

  public String getmUserId() {
    return mUserId;
  }

  public void setmUserId(String mUserId) {
    this.mUserId = mUserId;
  }
}
