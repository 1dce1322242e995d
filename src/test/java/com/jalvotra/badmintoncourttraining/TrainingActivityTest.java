/*
 * Drives the one-phone training screen under Robolectric, from the main menu to a running drill.
 * Each test reaches the trainer through pickTraining, which walks MainActivity and SelectActivity
 * and returns the intent they start. Each test then draws the BadmintonField so that its button
 * rectangles exist before taps land on them. Time passes for real: waitMillis sleeps while idling
 * the main looper, so what the app's threads post gets run. Every sound player created is recorded
 * in players, so a test can check that a move starts its sound.
 */
package com.jalvotra.badmintoncourttraining;

import static com.jalvotra.badmintoncourttraining.TestSupport.get;
import static com.jalvotra.badmintoncourttraining.TestSupport.tap;
import static com.jalvotra.badmintoncourttraining.TestSupport.tapButton;
import static com.jalvotra.badmintoncourttraining.TestSupport.waitMillis;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrainingActivityTest {

    /**
     * Filled by the create listener in setUp in creation order, so index 0 is the first player
     * made during the test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.registerSound();
        // Registered before any activity is built, so players created during setup are caught too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** From the main menu to the list of one-player trainings; returns the intent a tap starts. */
    private Intent pickTraining(String name) {
        // setup() carries the activity through create, start and resume, so its buttons answer
        // clicks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonStartTraining).performClick();
        // The select screen is built from the intent the main menu started, so it gets the same
        // extras as a real launch.
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Spinner spinner = select.findViewById(R.id.spinnerSections);
        ListView list = select.findViewById(R.id.listViewTraining);
        // Before a section is picked, the list shows three rows and the spinner offers four
        // sections.
        assertEquals(4, spinner.getCount());
        assertEquals(3, list.getCount());
        spinner.setSelection(2);
        // Idling the main looper lets the selection's listener refilter the list before its count
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getCount());
        assertEquals("Doubles rotation", list.getItemAtPosition(0).toString());
        spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getCount());
        // Clicks the row whose label equals name; if no row matches, nothing starts and the next
        // line gets no intent.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(name))
                shadowOf(list).performItemClick(i);
        Intent intent = shadowOf(select).getNextStartedActivity();
        // These one-player drills carry training type 1; the 0 passed here is only the fallback
        // for a missing extra.
        assertEquals(1, intent.getIntExtra(TrainingActivity.PARAM_TRAINING_TYPE, 0));
        return intent;
    }

    @Test
    public void trainOnOnePhone() {
        ActivityController<TrainingActivity> controller =
                Robolectric.buildActivity(TrainingActivity.class, pickTraining("Front and back")).setup();
        BadmintonField field = controller.get().findViewById(R.id.badmintonFieldTraining);
        // Drawing lays the field out, so the button rectangles and text fields are set before they
        // are read.
        TestSupport.draw(field);
        assertEquals("Point: 1/3", get(field, "text2"));

        tapButton(field, "buttonStartRect");
        assertTrue(field.getTimerActive());
        // Six seconds outlast the countdown the start button began.
        waitMillis(6000);
        // The countdown is over: the first move, to the back corner, is under way with its sound.
        assertFalse(field.getTimerActive());
        assertEquals("Stage: 1/1", get(field, "text1"));
        assertEquals("Point: 2/3", get(field, "text2"));
        assertEquals("Speed: 9.00 km/h", get(field, "text3"));
        // The 0.001 tolerance absorbs float rounding of the target's x.
        assertEquals(4.87f, field.getPoint1().getX(), 0.001f);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Start again pauses: the player's marker stands still until it resumes.
        tapButton(field, "buttonStartRect");
        assertTrue(field.getPause());
        // The first 100 ms let the pause take hold, so the sample is taken from a marker already
        // at rest.
        waitMillis(100);
        float x = field.getPlayer1().getX();
        waitMillis(500);
        // Zero tolerance: any motion during the 500 ms pause fails the test.
        assertEquals(x, field.getPlayer1().getX(), 0f);
        tapButton(field, "buttonStartRect");
        waitMillis(300);
        assertFalse(field.getPause());
        // After 300 ms of play, x must have grown, which shows that this move runs toward larger
        // x.
        assertTrue(field.getPlayer1().getX() > x);

        tapButton(field, "buttonStopRect");
        assertFalse(field.getActive());
        assertEquals("Point: 1/3", get(field, "text2"));
        // Stop puts the drill back to point 1 and the marker back at x 1.23.
        assertEquals(1.23f, field.getPlayer1().getX(), 0.001f);
        // Walks the activity through the rest of its lifecycle, so it does not stay running after
        // the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void hiddenInfoReturnsOnTap() {
        // commit() writes synchronously, so the preference is stored before the activity reads it
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(SettingsActivity.PREFERENCE_HIDE_INFO, true).commit();
        ActivityController<TrainingActivity> controller =
                Robolectric.buildActivity(TrainingActivity.class, pickTraining("Four corners")).setup();
        BadmintonField field = controller.get().findViewById(R.id.badmintonFieldTraining);
        TestSupport.draw(field);

        tapButton(field, "buttonStartRect");
        // The wait runs past the countdown; with the hide-info preference on, the info is hidden
        // by then.
        waitMillis(5700);
        assertFalse(field.getInfoVisible());
        // A tap near the field's top-left corner brings the info back.
        tap(field, 10, 10);
        assertTrue(field.getInfoVisible());
        // Three seconds later, the info hides again without another tap.
        waitMillis(3000);
        assertFalse(field.getInfoVisible());
        controller.pause().stop().destroy();
    }
}
