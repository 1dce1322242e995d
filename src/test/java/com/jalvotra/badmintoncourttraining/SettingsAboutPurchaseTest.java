/*
 * Covers the settings screen, the about screen and the purchase gate in front of the training
 * editor. The language preference restarts MainActivity in the chosen language, while picking the
 * same one again starts nothing. The second preference row sets the hideInfo that TrainingActivity
 * reads. Without ownership, Edit trainings opens PurchaseActivity, which handles no network, retry
 * and a failing buy. Only after OwnedForTests.own does it open SelectActivity. unpaid clears that
 * ownership after each test, so no test starts paid because of an earlier one.
 */
package com.jalvotra.badmintoncourttraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.OwnedForTests;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutPurchaseTest {

    @After
    public void unpaid() {
        OwnedForTests.clear();
    }

    private static SettingsActivity openSettings(MainActivity main) {
        main.findViewById(R.id.buttonSettings).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Picks a language in the list's dialog; returns the restart it asks for, if any. */
    private static Intent chooseLanguage(SettingsActivity settings, int index) {
        // Row 0 of the preference list is the language preference, and clicking it opens its
        // choice dialog.
        ListView rows = settings.findViewById(android.R.id.list);
        shadowOf(rows).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // performItemClick needs a row view, so the adapter builds one for the chosen index.
        choices.performItemClick(choices.getAdapter().getView(index, null, choices), index, index);
        // The preference dismisses its dialog through a post that Robolectric's dialog window
        // does not run; the dismissal is the host's part.
        dialog.dismiss();
        // Idling the looper lets the change handling run, including any restart it starts.
        ShadowLooper.idleMainLooper();
        // The result is null when the choice started nothing.
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void languageRestartsInRussianAndHideInfoIsStored() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = openSettings(main);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_content);
        // Before any choice, the summary reads "Automatic".
        assertEquals("Automatic", fragment.findPreference("language").getSummary().toString());

        // Choice 2 yields the Russian texts asserted below.
        Intent restart = chooseLanguage(settings, 2);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The restarted MainActivity shows Russian texts, so the choice outlives the activity that
        // made it.
        MainActivity russian = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("Начать тренировку", ((Button) russian.findViewById(R.id.buttonStartTraining)).getText().toString());
        assertEquals("Тренировка на корте по бадминтону", russian.getSupportActionBar().getTitle().toString());

        settings = openSettings(russian);
        // Choosing the language that is already set asks for no restart.
        assertNull(chooseLanguage(settings, 2));

        // Row 1 is the hide-info preference; TrainingActivity built afterwards must read it as
        // true.
        shadowOf((ListView) settings.findViewById(android.R.id.list)).performItemClick(1);
        TrainingActivity training = Robolectric.buildActivity(TrainingActivity.class,
                new Intent().putExtra("Training", com.jalvotra.badmintoncourttraining.bluetooth.MessagerTest.randomTraining(2)))
                .setup().get();
        assertTrue(TestSupport.<Boolean>get(training, "hideInfo"));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonAbout).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("About", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());
        // The home action finishes the about screen.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    private static PurchaseActivity openPurchase(MainActivity main) {
        // While unpaid, Edit trainings starts PurchaseActivity for a result instead of the editor.
        main.findViewById(R.id.buttonEditTraining).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
    }

    @Test
    public void editorStaysLockedUntilTheStoreReportsItOwned() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is saved so it can be restored below; null makes the device appear
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        PurchaseActivity purchase = openPurchase(main);
        assertEquals(main.getString(R.string.no_internet), ((TextView) purchase.findViewById(R.id.textViewError)).getText().toString());
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.buttonRetry).getVisibility());
        assertEquals(View.GONE, purchase.findViewById(R.id.buttonBuy).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Retry with a network back hides the error and shows Buy.
        purchase.findViewById(R.id.buttonRetry).performClick();
        assertEquals(View.GONE, purchase.findViewById(R.id.textViewError).getVisibility());
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.buttonBuy).getVisibility());
        purchase.findViewById(R.id.buttonBuy).performClick();
        // The buy attempt fails with the billing response shown in a toast, and the screen stays
        // open for another try.
        assertEquals("ERROR (BILLING_UNAVAILABLE)", ShadowToast.getTextOfLatestToast());
        assertFalse(purchase.isFinishing());

        // Still unpaid: Edit trainings opens the purchase screen again.
        openPurchase(main);

        OwnedForTests.own(MainActivity.SKU_TRAINING_EDITOR);
        // After own() a new MainActivity is built, and Edit trainings now starts SelectActivity in
        // EDIT mode directly.
        MainActivity paid = Robolectric.buildActivity(MainActivity.class).setup().get();
        paid.findViewById(R.id.buttonEditTraining).performClick();
        Intent editor = shadowOf(paid).getNextStartedActivity();
        assertEquals(SelectActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(SelectActivity.EDIT, editor.getIntExtra(SelectActivity.PARAM_SELECT_TYPE, 0));
    }
}
