package com.calnozo.goldfinger.utils.outland;

import android.os.Handler;
import android.os.Looper;

import com.calnozo.goldfinger.utils.logging.KLog;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

/**
 * Reports errors to the trackers. API failures go through KeepTracking.outlandError, where a 401
 * or 403 logs the user out; the failure itself is passed on unchanged to the request's callback.
 */
public class OutlandErrorHandler implements ErrorHandler {
    private static final String TAG = OutlandErrorHandler.class.getCanonicalName();

    public OutlandErrorHandler() {
    }

    /**
     * Runs on Retrofit's request thread; the tracking (and a log-out) is posted to the main thread
     * ahead of the callback's failure.
     */
    @Override
    public Throwable handleError(final RetrofitError cause) {
        KLog.e(TAG, "API error: " + cause.getUrl() + " " + cause.getMessage());
        // This thread is Retrofit's, so the tracking is posted rather than run here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                KeepTracking.outlandError(cause, null);
            }
        });
        // The same error object is returned, so callbacks see the original status and body.
        return cause;
    }

    /**
     * For errors outside the API, e.g. a fragment committed after the state was saved.
     */
    public void onGenericError(Throwable error) {
        // Unlike handleError, this tracks at once on the caller's thread.
        KLog.e(TAG, "Error: " + error);
        KeepTracking.genericError(String.valueOf(error));
    }
}
