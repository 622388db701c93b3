/*
 * Hosts a UserProfileFragment in frame_container below a Save button. Pressing Save looks up the
 * fragment that is shown and passes it its own view, so updateUserData can read the fields the
 * user has filled in.
 */
package com.velvinix.nonstopchat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velvinix.nonstopchat.fragments.UserProfileFragment;

/**
 * Hosts the profile for editing; its Save button saves what the profile's fields hold.
 */
public class EditProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // The fragment is added only on a first start. After a recreation the fragment manager
        // restores the shown fragment, and adding another would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new UserProfileFragment()).commit();
        }
        findViewById(R.id.save_profile_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileFragment fragment = (UserProfileFragment) getSupportFragmentManager().findFragmentById(R.id.frame_container);
                fragment.updateUserData(fragment.getView());
            }
        });
    }
}
