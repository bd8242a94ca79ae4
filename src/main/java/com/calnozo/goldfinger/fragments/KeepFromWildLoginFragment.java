package com.calnozo.goldfinger.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnozo.goldfinger.MainActivity;
import com.calnozo.goldfinger.R;
import com.calnozo.goldfinger.utils.tracking.KeepTracking;

public class KeepFromWildLoginFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters declared on the XML root are not
        // applied.
        return inflater.inflate(R.layout.keep_from_wild_login_message, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.login_redirect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && getActivity() instanceof SplashFragment.SplashListener) {
                    ((SplashFragment.SplashListener) getActivity()).showLogin();
                } else if (getActivity() != null) {
                    // Use the intent system to take us there.
                    Intent startMainWithLoginIntent = new Intent(getActivity(), MainActivity.class);
                    startMainWithLoginIntent.setData(Uri.parse("keep://login"));
                    startActivityForResult(startMainWithLoginIntent, 300);
                } else if (v != null && v instanceof TextView) {
                    ((TextView) v).setText("Something went wrong. Please open up the Keep app to log in.");
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        KeepTracking.keepFromWildLoginShown();
    }

    /**
     * Takes no arguments, so no bundle is set.
     */
    public static KeepFromWildLoginFragment newInstance() {
        return new KeepFromWildLoginFragment();
    }

}
