/*
 * Builds the whole screen in code as one TextView that shows the launching intent's "CODE" extra;
 * a missing extra leaves it empty.
 */
package com.velvinix.nonstopchat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * The screen of one chat, opened with the extras "CODE" and "CODEID"; it shows the chat's code.
 */
public class MainChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView code = new TextView(this);
        code.setText(getIntent().getStringExtra("CODE"));
        setContentView(code);
    }
}
