package com.calnozo.goldfinger.api.datasources;

import android.widget.Adapter;

import com.calnozo.goldfinger.adapters.UserListAdapter;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.api.responses.UserSearchResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * LikersDataSource returns people who have liked a product.
 */
public class LikersDataSource extends DataSource {
  private String mProductId;

  public LikersDataSource(String productId) {
    mProductId = productId;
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
                // A null or empty result list is taken as the end of the list.
                stopLoading = true;
              }

              // The offset is advanced when the page arrives, not when it is asked for.
              mCurrentOffset += grabSize;
              mRequestActive = false;
            }

            @Override
            public void failure(RetrofitError retrofitError) {
              // After a failure the next call asks for the same page again.
              mRequestActive = false;
            }
          };
      // With a null product id no request is sent and nothing changes, so a call after
      // setProductId loads the first page.
      if (mProductId != null) {
        OutlandApi.getInstance()
            .fetchPeopleWhoLikedProduct(mProductId, grabSize, mCurrentOffset, cb);

        // Set after the request is sent; the callback clears it when the page arrives or fails.
        mRequestActive = true;
      }
    }
  }

  public String getProductId() {
    return mProductId;
  }

  public void setProductId(String mProductId) {
    this.mProductId = mProductId;
  }
}
