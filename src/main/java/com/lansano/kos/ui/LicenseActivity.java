/*
 * Hosts the licence screen with an app bar whose up arrow is tracked, and records a screen view on
 * each start except the first start after the activity is re-created from saved state.
 */
package com.lansano.kos.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lansano.rap.pc.app.R;

import app.analytics.AnalyticsTracker;

public class LicenseActivity extends AppCompatActivity {
    /**
     * Cleared in onCreate on re-creation; onStart then skips one screen view and sets it back to
     * true.
     */
    public boolean shouldTrackScreen = true;

    @Override
    public boolean onSupportNavigateUp() {
        AnalyticsTracker.getInstance(this).trackEvent("Licence", "Navigate Up", null, 0L);
        return super.onSupportNavigateUp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license);
        Toolbar toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // skip the screen view on the next start when the activity is re-created
        if (savedInstanceState != null) {
            shouldTrackScreen = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (shouldTrackScreen) {
            AnalyticsTracker.getInstance(this).trackScreen("Licence");
        } else {
            shouldTrackScreen = true;
        }
    }
}
