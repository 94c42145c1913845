/*
 * Hosts the chat appearance settings. It sets up the toolbar with a back arrow and places a
 * SettingsChat fragment in content_frame, while the app lock checks come from LockableActivity.
 */
package com.obtenex.settings.chat;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.obtenex.R;
import com.obtenex.settings.security.LockableActivity;

public class SettingsChatActivity extends LockableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_appearance);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_fluent_arrow_left);
        }
        toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_fluent_more_vertical));

        // replace runs on every onCreate, so after recreation a fresh SettingsChat replaces any
        // restored one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new SettingsChat())
                .commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like Back.
        onBackPressed();
        return true;
    }

    @Override
    protected void updateContent() {

    }

}
