/*
 * Starts the main screen under Robolectric, checks its English title, and prints the labels of its
 * six menu buttons. It then reads back, through Database, the trainings that this first start
 * stored. loadTrainingList fills the list it is given with the set chosen by its second argument.
 */
package com.jalvotra.badmintoncourttraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.jalvotra.badmintoncourttraining.train.Training;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsMenuAndStoresBuiltInTrainings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Badminton Court Training", activity.getSupportActionBar().getTitle().toString());
        int[] ids = {R.id.buttonStartTraining, R.id.buttonStartTrainingTwo, R.id.buttonWaitForConnection,
                R.id.buttonEditTraining, R.id.buttonSettings, R.id.buttonAbout};
        StringBuilder menu = new StringBuilder();
        // Each label is wrapped in brackets, as in "[Start training] ". The line is only printed
        // and never asserted.
        for (int id : ids)
            menu.append('[').append(((Button) activity.findViewById(id)).getText()).append("] ");
        System.out.println(activity.getSupportActionBar().getTitle() + ": " + menu);

        List<Training> builtIn = new ArrayList<>();
        // The rows read here exist only because the activity's setup above has already run the
        // first start.
        new Database(activity).loadTrainingList(builtIn, -4);
        assertEquals(3, builtIn.size());
        List<Training> twoPlayers = new ArrayList<>();
        new Database(activity).loadTrainingList(twoPlayers, -3);
        assertEquals(1, twoPlayers.size());
        // Index 1 of the second player's points in stage 0 must be an intermediate point, not a
        // main one.
        assertTrue(twoPlayers.get(0).getStage(0).getPoint2(1).isIntermediate());
    }
}
