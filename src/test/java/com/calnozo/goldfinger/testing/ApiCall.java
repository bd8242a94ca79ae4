package com.calnozo.goldfinger.testing;

import android.os.Looper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.robolectric.Shadows.shadowOf;

/**
 * A Callback to hand to an OutlandApi call, then wait on: Retrofit runs the request on its own
 * thread and posts the answer to the main looper, which this idles until the answer came.
 */
public class ApiCall<T> implements Callback<T> {
    private static final long TIMEOUT_MS = 10000;

    /**
     * Only mDone is volatile. mResult and mError are written before it, so once the wait loop
     * reads mDone as true, both are visible too.
     */
    private volatile boolean mDone;
    private T mResult;
    private RetrofitError mError;

    @Override
    public void success(T result, Response response) {
        mResult = result;
        mDone = true;
    }

    @Override
    public void failure(RetrofitError error) {
        mError = error;
        mDone = true;
    }

    private void await() {
        // The 10000 ms are counted from the first await(). A later call returns at once, because
        // mDone stays true.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!mDone) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No answer from the API within " + TIMEOUT_MS + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs whatever the callback itself posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The answer; fails the test when the call failed. */
    public T result() {
        await();
        if (mError != null) {
            throw new AssertionError("API call failed: " + mError.getMessage(), mError);
        }
        return mResult;
    }

    /** The failure; fails the test when the call succeeded. */
    public RetrofitError error() {
        await();
        if (mError == null) {
            throw new AssertionError("API call succeeded: " + mResult);
        }
        return mError;
    }
}
