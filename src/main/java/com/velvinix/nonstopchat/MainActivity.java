/*
 * Starts on a RecentChatFragment in frame_container. The Profile button replaces it with a
 * UserProfileFragment and records that swap on the back stack, so Back brings the chat list back.
 */
package com.velvinix.nonstopchat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velvinix.nonstopchat.fragments.RecentChatFragment;
import com.velvinix.nonstopchat.fragments.UserProfileFragment;

/**
 * The start: shows the recent-chat list; the Profile button puts the profile in its place.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This is skipped on recreation, because the fragment manager has already restored
        // whichever fragment was shown.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new RecentChatFragment()).commit();
        }
        findViewById(R.id.profile_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press makes a new profile fragment. addToBackStack(null) lets Back undo the
                // replace.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, new UserProfileFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });
    }
}
