package com.miretra.activities;

import android.os.Bundle;

import com.miretra.R;
import com.miretra.fragments.FirestoreMessagesFragment;

/**
 * Inbox screen: the list of the user's conversations. FirestoreMessagesFragment brings its own
 * toolbar, sign-in view and empty view, so this activity only holds it.
 */
public class FirestoreMessagesActivity extends TrackedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // Added once; after a recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, new FirestoreMessagesFragment())
                    .commit();
        }
    }
}
