/*
 * Inflates the profile tab and, once the view exists, gives four rows click listeners that each
 * start an account screen.
 */
package com.fenladex.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Profile tab: each row opens one of the account screens.
 */
public class ProfileFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Listeners are set here rather than in onCreateView because the rows have to be findable
        // in the inflated view.
        super.onViewCreated(view, savedInstanceState);
        openOnClick(view, R.id.row_userinfo, UserinfoActivity.class);
        openOnClick(view, R.id.row_realname, RealnameActivity.class);
        openOnClick(view, R.id.row_kefu, KefuActivity.class);
        openOnClick(view, R.id.row_about, AboutActivity.class);
    }

    /**
     * The host activity is looked up when the row is clicked, not when the listener is set.
     */
    private void openOnClick(View view, int rowId, Class<?> screen) {
        view.findViewById(rowId).setOnClickListener(v -> startActivity(new Intent(getActivity(), screen)));
    }
}
