/*
 * Robolectric tests that store trainings through Database and read them back. The training helper
 * builds a two-stage training with an attack point and an intermediate point for player 1 and one
 * player-2 point in the first stage, so a round trip checks speeds, counts and flags. names gives
 * the training names the database returns for a filter value. With the data used here, -1 returns
 * all, -2 the one-player trainings, -3 the two-player ones, -4 the inner ones, and a section id
 * that section's trainings.
 */
package com.jalvotra.badmintoncourttraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvotra.badmintoncourttraining.train.Point;
import com.jalvotra.badmintoncourttraining.train.Section;
import com.jalvotra.badmintoncourttraining.train.Stage;
import com.jalvotra.badmintoncourttraining.train.Training;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Built on the Robolectric application. The ids asserted below (1, 2, 99) assume each test
     * starts with an empty store.
     */
    private final Database database = new Database(RuntimeEnvironment.getApplication());

    private static Training training(String name, boolean twoPlayers, int sectionId, boolean inner) {
        // Id 0, with the fourth argument true, which reads back through getHelp. The last argument
        // is null; the section name is read back from the database join.
        Training training = new Training(0, name, twoPlayers, true, sectionId, null);
        training.setInner(inner);
        // Stage id 0 with speed 8.5; the second stage gets speed 12 and one point for player 1.
        Stage stage = new Stage(0, 8.5f);
        Point point = new Point(1.5f, 2.5f);
        point.setAttack(true);
        stage.addPoint1(point);
        Point intermediate = new Point(3f, 4f);
        intermediate.setIntermediate(true);
        stage.addPoint1(intermediate);
        stage.addPoint2(new Point(5f, 6f));
        training.addStage(stage);
        training.addStage(new Stage(0, 12f));
        training.getStage(1).addPoint1(new Point(0.5f, 0.5f));
        return training;
    }

    private List<String> names(int filter) {
        List<Training> trainings = new ArrayList<>();
        database.loadTrainingList(trainings, filter);
        List<String> names = new ArrayList<>();
        for (Training training : trainings)
            names.add(training.getName());
        return names;
    }

    @Test
    public void storedTrainingLoadsBackWhole() {
        int section = database.insertSection("Drills");
        database.addTraining(training("Pair", true, section, false));
        // The double-brace list loads every training (filter -1). Only one is stored at this
        // point, so index 0 is Pair.
        Training loaded = new ArrayList<Training>() {{ database.loadTrainingList(this, -1); }}.get(0);

        assertEquals("Pair", loaded.getName());
        assertTrue(loaded.getTwoPlayers());
        assertTrue(loaded.getHelp());
        assertEquals(section, loaded.getSectionId());
        assertEquals("Drills", loaded.getSectionName());
        assertEquals(2, loaded.getStageCount());
        Stage stage = loaded.getStage(0);
        assertEquals(8.5f, stage.getSpeed(), 0f);
        assertEquals(2, stage.getPointCount1());
        assertTrue(stage.getPoint1(0).isAttack());
        assertTrue(stage.getPoint1(1).isIntermediate());
        assertEquals(4f, stage.getPoint1(1).getY(), 0f);
        assertEquals(1, stage.getPointCount2());
        assertEquals(12f, loaded.getStage(1).getSpeed(), 0f);

        // A one-player training keeps no points of player 2, and no section reads back as -1.
        database.addTraining(training("Solo", false, -1, false));
        // Solo is the second training added, so it reads back with id 2.
        Training solo = database.loadTraining(2);
        assertEquals(0, solo.getStage(0).getPointCount2());
        assertEquals(-1, solo.getSectionId());
        assertNull(solo.getSectionName());
        // An id with no row gives null rather than throwing.
        assertNull(database.loadTraining(99));
    }

    @Test
    public void filtersAndSections() {
        int games = database.insertSection("Games");
        int drills = database.insertSection("Drills");
        database.addTraining(training("Built in", false, -1, true));
        database.addTraining(training("Pair", true, games, false));
        database.addTraining(training("Alone", false, drills, false));

        // The results come back sorted by name, not in insertion order.
        assertEquals(List.of("Alone", "Built in", "Pair"), names(-1));
        assertEquals(List.of("Alone", "Built in"), names(-2));
        assertEquals(List.of("Pair"), names(-3));
        assertEquals(List.of("Built in"), names(-4));
        assertEquals(List.of("Alone"), names(drills));

        List<Section> sections = new ArrayList<>();
        database.loadSections(sections);
        // Sorted by name too, although Games was inserted first.
        assertEquals("[Drills, Games]", sections.toString());
        assertTrue(database.loadTraining(1).getInner());
        // Deleting a section returns true when a row went away and false when the id is already
        // gone.
        assertTrue(database.deleteSection(games));
        assertFalse(database.deleteSection(games));
        // Id 1 is Built in, the first training added in this test.
        database.deleteTraining(1);
        assertEquals(List.of("Alone", "Pair"), names(-1));
    }
}
