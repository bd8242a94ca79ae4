package com.calnozo.goldfinger.api.datasources;

import android.widget.Adapter;

import com.calnozo.goldfinger.adapters.UserListAdapter;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.responses.UserSearchResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * UserSearchDataSource.
 */
public class UserSearchDataSource extends DataSource {

  private String mQuery;

  public UserSearchDataSource(String query) {
    this.mQuery = query;
  }

  @Override
  public void getMoreItems(Adapter adapter) {
    // Only one request runs at a time, and once an empty page arrives no further pages are asked
    // for.
    if (mRequestActive || stopLoading) {
      return;
    }

    if (adapter != null && adapter instanceof UserListAdapter) {
      Callback cb =
          new Callback<UserSearchResponse>() {
            @Override
            public void success(UserSearchResponse resp, Response response) {
              if (resp != null && resp.results != null && !resp.results.isEmpty()) {
                ((UserListAdapter) adapter).addItems(resp.results);
              } else {
                // A null or empty result list ends paging for this query.
                stopLoading = true;
              }

              // The offset is advanced when the page arrives; a new query set with setQuery keeps
              // the old offset and stop flag.
              mCurrentOffset += grabSize;
              mRequestActive = false;
            }

            @Override
            public void failure(RetrofitError retrofitError) {
              // After a failure the next call asks for the same page again.
              mRequestActive = false;
            }
          };
      OutlandApi.getInstance().searchUsers(mQuery, grabSize, mCurrentOffset, cb);

      mRequestActive = true;
    }
  }

  public String getQuery() {
    return mQuery;
  }

  public void setQuery(String mQuery) {
    this.mQuery = mQuery;
  }
}
