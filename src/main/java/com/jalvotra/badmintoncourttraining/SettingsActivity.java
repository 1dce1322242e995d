/*
 * Hosts a preference screen loaded from R.xml.settings whose language list shows the chosen
 * language's display name as its summary. Choosing a different language relaunches the app's
 * launch activity with CLEAR_TOP, so the screens are created again and each one calls
 * MainActivity.setLanguage in its onCreate.
 */
package com.jalvotra.badmintoncourttraining;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends AppCompatActivity
    implements View.OnClickListener {

    public static final String PREFERENCE_HIDE_INFO = "hideInfo";

    /**
     * Uses the package's launch intent, so the restart targets whatever activity the app starts
     * with.
     */
    private void restart() {
        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.setLanguage(this);

        setContentView(R.layout.activity_settings);

        SettingsFragment fragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(R.id.settings_content, fragment).commit();

        Button buttonBack = findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonBack)
            finish();
    }

    public static class SettingsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {

        /**
         * Relies on two parallel resource arrays: the index of a value in language_values picks
         * the name at the same index. For example, a value at index 1 returns names[1]. An empty
         * string is returned when the arrays differ in length or the value is absent.
         */
        private String getLanguageName(String value) {
            Activity activity = getActivity();
            String[] names = activity.getResources().getStringArray(R.array.language_names);
            String[] values = activity.getResources().getStringArray(R.array.language_values);
            if (names.length == values.length) {
                List<String> list = new ArrayList<>(Arrays.asList(values));
                int index = list.indexOf(value);
                if (index != -1) {
                    return names[index];
                }
            }
            return "";
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);

            ListPreference languagePreference = (ListPreference) findPreference("language");
            languagePreference.setOnPreferenceChangeListener(this);
            String name = getLanguageName(languagePreference.getValue());
            languagePreference.setSummary(name);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            ListPreference languagePreference = (ListPreference) preference;

            // Picking the current language again leaves the summary and activity alone; returning
            // true lets the preference keep the new value in both cases.
            if (!languagePreference.getValue().equals(o.toString())) {
                String name = getLanguageName((String)o);
                languagePreference.setSummary(name);
                SettingsActivity activity = (SettingsActivity) getActivity();
                activity.restart();
            }
            return true;
        }
    }
}
