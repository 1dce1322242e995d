/*
 * Sets the app language, loads the layout, and fills the version text with the package's version
 * name from the package manager. The action bar's up arrow closes the screen.
 */
package com.jalvotra.badmintoncourttraining;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so the layout is inflated only after the language has been
        // applied.
        MainActivity.setLanguage(this);
        setContentView(R.layout.activity_about);

        // If the package lookup throws, the exception is swallowed and the version text keeps
        // whatever the layout gives it.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.textViewVersion)).setText(getString(R.string.version, version));
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, but only the home (up) item closes the screen.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }
}
