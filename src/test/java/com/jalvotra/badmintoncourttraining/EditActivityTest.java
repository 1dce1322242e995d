/*
 * Robolectric tests that drive EditActivity the way the app does. They capture each intent it
 * starts for a result, build the target activity from that intent, and hand its result back
 * through the shadow. addStage runs a real StageActivity for each stage. stageResult builds the
 * same extras by hand, which lets a test feed exact point lists, including intermediate ones, into
 * the save checks. stored reads a training back from a new Database on the same application, so
 * assertions see what was written, not what the screen holds.
 */
package com.jalvotra.badmintoncourttraining;

import static com.jalvotra.badmintoncourttraining.StageActivityTest.pickPoint;
import static com.jalvotra.badmintoncourttraining.TestSupport.point;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.jalvotra.badmintoncourttraining.train.Point;
import com.jalvotra.badmintoncourttraining.train.Stage;
import com.jalvotra.badmintoncourttraining.train.Training;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {

    /** Adds a stage through the stage screen, one main point per place given. */
    private static void addStage(EditActivity edit, String speed, float... places) {
        // Add Stage starts StageActivity for a result. That intent is taken from the shadow and
        // used to build the stage screen, and the stage screen's result intent is then passed back
        // as RESULT_OK.
        edit.findViewById(R.id.buttonAddStage).performClick();
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        StageActivity stage = Robolectric.buildActivity(StageActivity.class, request).setup().get();
        // places holds x, y pairs in metres, one main point per pair, so an odd count runs past
        // the end of the array.
        for (int i = 0; i < places.length; i += 2)
            pickPoint(stage, R.id.buttonAddPoint, places[i], places[i + 1]);
        ((EditText) stage.findViewById(R.id.editTextSpeed)).setText(speed);
        stage.findViewById(R.id.buttonStageSave).performClick();
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(stage).getResultIntent());
    }

    /**
     * Loads every training (filter -1) and returns the first one with the exact name, or fails the
     * test if none has it.
     */
    private static Training stored(String name) {
        List<Training> trainings = new ArrayList<>();
        new Database(RuntimeEnvironment.getApplication()).loadTrainingList(trainings, -1);
        for (Training training : trainings)
            if (training.getName().equals(name))
                return training;
        throw new AssertionError(name + " not stored");
    }

    @Test
    public void newTrainingWithASectionAndStagesIsStoredAndReopens() {
        // The edit screen is reached from the select screen in EDIT mode, so EditActivity gets the
        // same intent SelectActivity builds for a new training.
        Intent selectIntent = new Intent(RuntimeEnvironment.getApplication(), SelectActivity.class);
        selectIntent.putExtra(SelectActivity.PARAM_SELECT_TYPE, SelectActivity.EDIT);
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, selectIntent).setup().get();
        select.findViewById(R.id.buttonAddTraining).performClick();
        Intent editIntent = shadowOf(select).getNextStartedActivityForResult().intent;
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, editIntent).setup().get();

        ((EditText) edit.findViewById(R.id.editTextTrainingName)).setText("Net drill");
        edit.findViewById(R.id.checkBoxTwoPlayers).performClick();

        edit.findViewById(R.id.buttonAddSection).performClick();
        Intent sectionIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        SectionActivity sections = Robolectric.buildActivity(SectionActivity.class, sectionIntent).setup().get();
        // With the name field still empty, Add only shows the no_section_name toast.
        sections.findViewById(R.id.buttonSectionAdd).performClick();
        assertEquals(sections.getString(R.string.no_section_name), ShadowToast.getTextOfLatestToast());
        ((EditText) sections.findViewById(R.id.editTextSectionName)).setText("Drills");
        sections.findViewById(R.id.buttonSectionAdd).performClick();
        assertEquals("Drills", ((ListView) sections.findViewById(R.id.listViewSections)).getItemAtPosition(0).toString());
        sections.findViewById(R.id.buttonSectionBack).performClick();
        // Back sets no result, so RESULT_CANCELED is delivered. The spinner still has two entries
        // afterwards, so the edit screen reloads sections whatever the result.
        shadowOf(edit).receiveResult(sectionIntent, Activity.RESULT_CANCELED, null);
        Spinner spinner = edit.findViewById(R.id.spinnerSections);
        assertEquals(2, spinner.getCount());
        // Position 1 picks the new section, as the reopened screen confirms later by showing
        // Drills.
        spinner.setSelection(1);
        // Lets the spinner's selection callback run before the stages are added.
        ShadowLooper.idleMainLooper();

        // First stage: speed 10 and two picks, at (0.46, 1.98) and (5.64, 5.94). Second stage:
        // speed 12 and one pick.
        addStage(edit, "10", 0.46f, 1.98f, 5.64f, 5.94f);
        addStage(edit, "12", 3.05f, 1.98f);
        // Stage rows are labelled from 1, so row index 1 reads Stage 2.
        assertEquals("Stage 2", ((ListView) edit.findViewById(R.id.listViewStages)).getItemAtPosition(1).toString());
        edit.findViewById(R.id.buttonEditSave).performClick();
        assertTrue(edit.isFinishing());
        // The result delivered is RESULT_CANCELED, yet the list below shows the new training, so
        // the select screen reloads on return regardless of the result code.
        shadowOf(select).receiveResult(editIntent, Activity.RESULT_CANCELED, null);

        // The list shows it under its section.
        Spinner selectSections = select.findViewById(R.id.spinnerSections);
        // Drills is the fifth entry of the select screen's spinner, and choosing it narrows the
        // list to its single training.
        assertEquals("Drills", selectSections.getItemAtPosition(4).toString());
        selectSections.setSelection(4);
        ShadowLooper.idleMainLooper();
        ListView list = select.findViewById(R.id.listViewTraining);
        assertEquals(1, list.getCount());
        // Clicking the row starts EditActivity for a result with the stored training's intent,
        // which is used to build the reopened screen.
        shadowOf(list).performItemClick(0);

        EditActivity reopened = Robolectric.buildActivity(EditActivity.class,
                shadowOf(select).getNextStartedActivityForResult().intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Net drill", ((EditText) reopened.findViewById(R.id.editTextTrainingName)).getText().toString());
        assertTrue(((CheckBox) reopened.findViewById(R.id.checkBoxTwoPlayers)).isChecked());
        assertEquals("Drills", ((Spinner) reopened.findViewById(R.id.spinnerSections)).getSelectedItem().toString());
        Training training = stored("Net drill");
        assertEquals(2, training.getStageCount());
        Stage first = training.getStage(0);
        assertEquals(10f, first.getSpeed(), 0f);
        assertEquals(2, first.getPointCount1());
        assertEquals(2, first.getPointCount2());
        // Coordinates are compared with a tolerance of 0.001 m rather than exactly.
        assertEquals(5.64f, first.getPoint1(1).getX(), 0.001f);
        assertEquals(5.94f, first.getPoint1(1).getY(), 0.001f);
        assertEquals(1, training.getStage(1).getPointCount1());
    }

    /** A stage as StageActivity hands it back. */
    private static Intent stageResult(float speed, List<Point> points1, List<Point> points2) {
        Intent intent = new Intent();
        intent.putExtra(StageActivity.PARAM_SPEED, speed);
        intent.putExtra(StageActivity.PARAM_POINT_COUNT1, points1.size());
        for (int i = 0; i < points1.size(); i++)
            intent.putExtra(StageActivity.PARAM_POINT1 + i, points1.get(i));
        intent.putExtra(StageActivity.PARAM_POINT_COUNT2, points2.size());
        for (int i = 0; i < points2.size(); i++)
            intent.putExtra(StageActivity.PARAM_POINT2 + i, points2.get(i));
        return intent;
    }

    /**
     * The save must show exactly this message and leave the screen open.
     */
    private static void saveExpectingToast(EditActivity edit, int message) {
        edit.findViewById(R.id.buttonEditSave).performClick();
        assertEquals(edit.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void saveChecksAndPadsTheSecondPlayer() {
        EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
        // One intent is reused for every stage. Each receiveResult follows a
        // startActivityForResult with it, so the shadow can match the result to a pending request.
        Intent request = new Intent(edit, StageActivity.class);
        // An empty name is rejected first; with a name but no stages, the stages check fires next.
        saveExpectingToast(edit, R.string.no_training_name);
        ((EditText) edit.findViewById(R.id.editTextTrainingName)).setText("Checked");
        saveExpectingToast(edit, R.string.no_stages);

        List<Point> none = new ArrayList<>();
        edit.startActivityForResult(request, 1);
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK,
                stageResult(8f, List.of(point(1, true), point(2, false)), none));
        saveExpectingToast(edit, R.string.training_starts_with_intermediate_point);

        edit = Robolectric.buildActivity(EditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.editTextTrainingName)).setText("Checked");
        edit.findViewById(R.id.checkBoxTwoPlayers).performClick();
        edit.startActivityForResult(request, 1);
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK,
                stageResult(8f, List.of(point(1, false), point(2, false), point(3, false)), List.of(point(4, false))));
        edit.startActivityForResult(request, 1);
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK,
                stageResult(9f, List.of(point(5, false)), List.of(point(6, false), point(7, true))));
        saveExpectingToast(edit, R.string.training_ends_with_intermediate_point);

        // Dropping the last stage makes it valid; player 2 gets a point for each missing one.
        ListView stages = edit.findViewById(R.id.listViewStages);
        // Deleting row 1 leaves only the first stage. Player 2 had 1 point against player 1's 3,
        // so saving adds 2 points, and the one at index 2 has x 6.1.
        TestSupport.longPressAction(stages, 1, R.id.delStage);
        edit.findViewById(R.id.buttonEditSave).performClick();
        assertTrue(edit.isFinishing());
        Training training = stored("Checked");
        assertEquals(1, training.getStageCount());
        assertEquals(3, training.getStage(0).getPointCount2());
        assertEquals(6.1f, training.getStage(0).getPoint2(2).getX(), 0.001f);

        // Stages deleted in an edit that is then cancelled stay stored.
        Intent open = new Intent(edit, EditActivity.class).putExtra(EditActivity.PARAM_TRAINING_ID, training.getId());
        // Opening by training id loads the stored training into a new edit screen.
        edit = Robolectric.buildActivity(EditActivity.class, open).setup().get();
        TestSupport.longPressAction(edit.findViewById(R.id.listViewStages), 0, R.id.delStage);
        // Cancel writes nothing, so the deletion made in this screen never reaches the database
        // and the stored count stays 1.
        edit.findViewById(R.id.buttonEditCancel).performClick();
        assertEquals(1, stored("Checked").getStageCount());

        // Every stage is padded, even when the first one is even.
        edit = Robolectric.buildActivity(EditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.editTextTrainingName)).setText("Even first");
        edit.findViewById(R.id.checkBoxTwoPlayers).performClick();
        // The first stage is even (1 and 1). The second has 2 points for player 1 against 1 for
        // player 2, so save pads it to 2.
        for (Intent stage : List.of(stageResult(8f, List.of(point(1, false)), List.of(point(2, false))),
                stageResult(9f, List.of(point(3, false), point(4, false)), List.of(point(5, false))))) {
            edit.startActivityForResult(request, 1);
            shadowOf(edit).receiveResult(request, Activity.RESULT_OK, stage);
        }
        edit.findViewById(R.id.buttonEditSave).performClick();
        assertEquals(2, stored("Even first").getStage(1).getPointCount2());

        // A first stage with points of player 2 alone saves too.
        edit = Robolectric.buildActivity(EditActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.editTextTrainingName)).setText("Second only");
        edit.startActivityForResult(request, 1);
        // The two-player box is left unchecked, and a stage with no player-1 points and one
        // player-2 point still saves and closes the screen.
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, stageResult(8f, none, List.of(point(2, false))));
        edit.findViewById(R.id.buttonEditSave).performClick();
        assertTrue(edit.isFinishing());
    }
}
