/*
 * Tests the stage editor, StageActivity. The helpers open it the way EditActivity's Add stage
 * does, or with a stored stage in the intent. They also pick a court place in FieldActivity and
 * hand it back, and write the list rows as text. The tests cover adding, changing and deleting
 * points, the checks made on save, how rows pair player 1's and player 2's points, and that an
 * ended selection is not deleted by a later one.
 */
package com.jalvotra.badmintoncourttraining;

import static com.jalvotra.badmintoncourttraining.FieldActivityTest.tapCourt;
import static com.jalvotra.badmintoncourttraining.TestSupport.point;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvotra.badmintoncourttraining.train.Point;
import com.jalvotra.badmintoncourttraining.train.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StageActivityTest {

    /** Presses a button of the stage screen, picks the place in the court screen it opens. */
    static void pickPoint(Activity stage, int buttonOrRow, float x, float y) {
        // A negative value means the caller has already opened the court screen, for example by
        // tapping a row, so only the pending request is taken.
        if (buttonOrRow >= 0)
            stage.findViewById(buttonOrRow).performClick();
        Intent request = shadowOf(stage).getNextStartedActivityForResult().intent;
        FieldActivity field = FieldActivityTest.open(request);
        // The court is tapped at x, y, and the confirm button returns the picked place.
        tapCourt(field.findViewById(R.id.badmintonFieldSelect), x, y);
        field.findViewById(R.id.buttonFieldSelect).performClick();
        // Returning the result makes the stage screen add or replace the point for that request.
        shadowOf(stage).receiveResult(request, Activity.RESULT_OK, shadowOf(field).getResultIntent());
    }

    static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            rows.append(list.getItemAtPosition(i)).append(i + 1 < list.getCount() ? " | " : "");
        return rows.toString();
    }

    /** The stage screen as EditActivity's "Add stage" opens it. */
    static StageActivity openNewStage(boolean twoPlayers) {
        EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
        // The two-player box is ticked before Add stage, so the stage screen opens in two-player
        // mode.
        if (twoPlayers)
            edit.findViewById(R.id.checkBoxTwoPlayers).performClick();
        edit.findViewById(R.id.buttonAddStage).performClick();
        return Robolectric.buildActivity(StageActivity.class,
                shadowOf(edit).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void editPointsAndSaveTheStage() {
        StageActivity stage = openNewStage(true);
        ListView list = stage.findViewById(R.id.listViewPoints);
        assertTrue(stage.findViewById(R.id.buttonAddIntermediatePoint1).isShown());

        // A main point, an intermediate point for player 1 and a second main point; the
        // intermediate row sits between the two main rows.
        pickPoint(stage, R.id.buttonAddPoint, 0.46f, 1.98f);
        pickPoint(stage, R.id.buttonAddIntermediatePoint1, 3.05f, 1.98f);
        pickPoint(stage, R.id.buttonAddPoint, 5.64f, 5.94f);
        assertEquals("Point 1 | Intermediate point 1 player 1 | Point 2", rows(list));

        // A tap on a row changes its point.
        shadowOf(list).performItemClick(2);
        // -1 because the row tap has already opened the court screen; the labels stay the same and
        // only the place changes.
        pickPoint(stage, -1, 3.05f, 5.94f);
        assertEquals("Point 1 | Intermediate point 1 player 1 | Point 2", rows(list));

        // A long press selects rows; Delete removes their points.
        TestSupport.longPressAction(list, 1, R.id.delPoint);
        assertEquals("Point 1 | Point 2", rows(list));

        stage.findViewById(R.id.buttonStageSave).performClick();
        // An empty speed is refused with a toast, and the screen stays open.
        assertEquals(stage.getString(R.string.wrong_speed), ShadowToast.getTextOfLatestToast());
        assertFalse(stage.isFinishing());
        ((EditText) stage.findViewById(R.id.editTextSpeed)).setText("12");
        stage.findViewById(R.id.buttonStageSave).performClick();
        assertTrue(stage.isFinishing());
        Intent result = shadowOf(stage).getResultIntent();
        assertEquals(12f, result.getFloatExtra(StageActivity.PARAM_SPEED, 0f), 0f);
        // The two main points give 2 points to each player; the deleted intermediate point counts
        // for neither.
        assertEquals(2, result.getIntExtra(StageActivity.PARAM_POINT_COUNT1, 0));
        assertEquals(2, result.getIntExtra(StageActivity.PARAM_POINT_COUNT2, 0));
        Point last = (Point) result.getSerializableExtra("Point11");
        assertEquals(3.05f, last.getX(), 0.001f);
        // The changed place (3.05, 5.94) reaches the result, so editing a row changed the stored
        // point.
        assertEquals(5.94f, last.getY(), 0.001f);
    }

    @Test
    public void aStageNeedsAPoint() {
        StageActivity stage = openNewStage(false);
        // With one player, the intermediate-point button is hidden.
        assertFalse(stage.findViewById(R.id.buttonAddIntermediatePoint1).isShown());
        ((EditText) stage.findViewById(R.id.editTextSpeed)).setText("10");
        stage.findViewById(R.id.buttonStageSave).performClick();
        // A valid speed is not enough: a stage without points is refused with no_points.
        assertEquals(stage.getString(R.string.no_points), ShadowToast.getTextOfLatestToast());
        assertFalse(stage.isFinishing());
    }

    /** The stage screen as a tap on a stored stage of a two-player training opens it. */
    private static StageActivity openStage(Stage stage) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StageActivity.class);
        // Stage index 0 with two players and the stage itself: the extras a tap on a stored stage
        // supplies.
        intent.putExtra(EditActivity.PARAM_STAGE_INDEX, 0);
        intent.putExtra(EditActivity.PARAM_TWO_PLAYERS, true);
        intent.putExtra(EditActivity.PARAM_STAGE, stage);
        return Robolectric.buildActivity(StageActivity.class, intent).setup().get();
    }

    @Test
    public void rowsPairMainPointsAndListIntermediateOnes() {
        // true marks an intermediate point, as the first row label shows. Player 1 has an
        // intermediate point at x 1 and main points at 2, 3 and 4; player 2 has one main point at
        // 9.
        Stage stage = new Stage(0, 8f);
        for (Point p : new Point[] {point(1, true), point(2, false), point(3, false), point(4, false)})
            stage.addPoint1(p);
        stage.addPoint2(point(9, false));
        StageActivity activity = openStage(stage);
        ListView list = activity.findViewById(R.id.listViewPoints);
        // The intermediate point gets its own leading row, followed by one row for each of player
        // 1's main points.
        assertEquals("Intermediate point 1 player 1 | Point 1 | Point 2 | Point 3", rows(list));
        assertEquals("8.0", ((EditText) activity.findViewById(R.id.editTextSpeed)).getText().toString());
        // Player 2 has no main point left for the last row.
        shadowOf(list).performItemClick(3);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Row 3 is player 1's main point at x 4, and player 2's only main point was used by an
        // earlier row, so Point2 is null.
        assertEquals(4f, ((Point) request.getSerializableExtra("Point1")).getX(), 0f);
        assertNull(request.getSerializableExtra("Point2"));

        // With no points of player 2, each main point of player 1 gets one at the start place.
        stage = new Stage(0, 8f);
        for (Point p : new Point[] {point(1, false), point(2, true), point(3, false)})
            stage.addPoint1(p);
        activity = openStage(stage);
        list = activity.findViewById(R.id.listViewPoints);
        assertEquals("Point 1 | Intermediate point 1 player 1 | Point 2", rows(list));
        shadowOf(list).performItemClick(2);
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Row 2 is the second main point, and the place supplied for player 2 there has x 6.1.
        assertEquals(6.1f, ((Point) request.getSerializableExtra("Point2")).getX(), 0f);

        // Player 2's points after its last main point are listed once.
        stage = new Stage(0, 8f);
        for (int x = 1; x <= 3; x++)
            stage.addPoint1(point(x, false));
        stage.addPoint2(point(7, false));
        stage.addPoint2(point(8, true));
        list = openStage(stage).findViewById(R.id.listViewPoints);
        // Player 2's intermediate point at x 8 comes after its main point at x 7 and appears as
        // one row, right after Point 1.
        assertEquals("Point 1 | Intermediate point 1 player 2 | Point 2 | Point 3", rows(list));
    }

    @Test
    public void aNewSelectionDeletesOnlyItsOwnPoints() {
        Stage stage = new Stage(0, 8f);
        for (int x = 1; x <= 3; x++) {
            stage.addPoint1(point(x, false));
            stage.addPoint2(point(x + 6, false));
        }
        ListView list = openStage(stage).findViewById(R.id.listViewPoints);
        // Row 0 is checked, and then that selection mode is ended through the private
        // mChoiceActionMode.
        list.setItemChecked(0, true);
        ((ActionMode) TestSupport.get(list, "mChoiceActionMode")).finish();
        // The new selection holds only row 1, so 3 rows become 2 and the rest are renumbered to
        // "Point 1 | Point 2".
        TestSupport.longPressAction(list, 1, R.id.delPoint);
        assertEquals("Point 1 | Point 2", rows(list));
    }
}
