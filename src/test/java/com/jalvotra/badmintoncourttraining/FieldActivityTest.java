/*
 * Robolectric tests of the court picker screen. Each test opens it with extras for the players and
 * the point type, taps the drawn court at places in metres, and reads the points returned under
 * the Point1 and Point2 keys. tapCourt turns metres into pixels from the private fieldRect and
 * mult of BadmintonField, so the field is drawn once in open before any tap. The last test calls
 * setMode and setReverse on the field directly and reads private drawing state after redrawing.
 */
package com.jalvotra.badmintoncourttraining;

import static com.jalvotra.badmintoncourttraining.TestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import com.jalvotra.badmintoncourttraining.train.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FieldActivityTest {

    /** Taps the court a few pixels off the given place, in metres. */
    static void tapCourt(BadmintonField field, float x, float y) {
        // Pixel = edge + mult × (0.5 + metres), so the court's zero lies half a metre in from
        // fieldRect. With left 0 and mult 100, x 0.46 becomes 96 + 3 = 99 px. The 3 px offset
        // checks that the tap snaps back onto the mark.
        Rect fieldRect = get(field, "fieldRect");
        float mult = get(field, "mult");
        TestSupport.tap(field, fieldRect.left + mult * (0.5f + x) + 3, fieldRect.top + mult * (0.5f + y) - 3);
    }

    static FieldActivity open(Intent intent) {
        // The field is drawn before use, so its measures exist by the time tapCourt reads them.
        FieldActivity activity = Robolectric.buildActivity(FieldActivity.class, intent).setup().get();
        TestSupport.draw(activity.findViewById(R.id.badmintonFieldSelect));
        return activity;
    }

    @Test
    public void tapsSnapToTheCourtAndSelectReturnsBothPlayers() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FieldActivity.class);
        intent.putExtra(EditActivity.PARAM_TWO_PLAYERS, true);
        // Starting points go in under the same Point1 and Point2 keys the result uses.
        intent.putExtra("Point1", new Point(0f, 0f));
        intent.putExtra("Point2", new Point(6.1f, 0f));
        // With this flag, player 1's attack comes only from the checkbox clicked below, and player
        // 2's point comes back without attack.
        intent.putExtra(FieldFragment.PARAM_RESET_ATTACK, true);
        FieldActivity activity = open(intent);
        BadmintonField field = activity.findViewById(R.id.badmintonFieldSelect);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.radioGroupSelect).getVisibility());

        // Tap for player 1, tick attack, switch to the second player, then tap again. The radio
        // button decides which player a tap moves.
        tapCourt(field, 0.46f, 1.98f);
        activity.findViewById(R.id.checkBoxAttack).performClick();
        activity.findViewById(R.id.radioButtonSecondPlayer).performClick();
        tapCourt(field, 3.05f, 5.94f);
        activity.findViewById(R.id.buttonFieldSelect).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Point point1 = (Point) result.getSerializableExtra("Point1");
        Point point2 = (Point) result.getSerializableExtra("Point2");
        // The off-by-3-px taps come back as exactly the intended marks, within 0.001 m.
        assertEquals(0.46f, point1.getX(), 0.001f);
        assertEquals(1.98f, point1.getY(), 0.001f);
        assertTrue(point1.isAttack());
        assertEquals(3.05f, point2.getX(), 0.001f);
        assertEquals(5.94f, point2.getY(), 0.001f);
        assertFalse(point2.isAttack());
    }

    @Test
    public void intermediatePointReturnsOnlyTheEditedPlayerAndCancelReturnsNothing() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FieldActivity.class);
        intent.putExtra(EditActivity.PARAM_TWO_PLAYERS, true);
        intent.putExtra(StageActivity.PARAM_INTERMEDIATE, true);
        // Player 2 is preselected. An intermediate pick hides the attack checkbox and returns only
        // the edited player, marked intermediate.
        intent.putExtra(FieldFragment.PARAM_SELECT_FIRST_POINT, false);
        FieldActivity activity = open(intent);
        assertEquals(View.GONE, activity.findViewById(R.id.checkBoxAttack).getVisibility());
        tapCourt(activity.findViewById(R.id.badmintonFieldSelect), 5.64f, 0f);
        activity.findViewById(R.id.buttonFieldSelect).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertNull(result.getSerializableExtra("Point1"));
        Point point2 = (Point) result.getSerializableExtra("Point2");
        assertTrue(point2.isIntermediate());
        assertEquals(5.64f, point2.getX(), 0.001f);

        // Turning the phone keeps the intermediate pick.
        activity = Robolectric.buildActivity(FieldActivity.class, intent).setup().recreate().get();
        assertEquals(View.GONE, activity.findViewById(R.id.checkBoxAttack).getVisibility());
        activity.findViewById(R.id.buttonFieldSelect).performClick();
        assertNull(shadowOf(activity).getResultIntent().getSerializableExtra("Point1"));

        activity = open(intent);
        // Cancel finishes with RESULT_CANCELED.
        activity.findViewById(R.id.buttonFieldCancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aDrawnCourtFollowsANewModeAndReverse() {
        BadmintonField field = open(new Intent(RuntimeEnvironment.getApplication(), FieldActivity.class))
                .findViewById(R.id.badmintonFieldSelect);
        // Switching to TRAINING mode and redrawing gives a non-empty buttonsRect, which the
        // earlier draw had not needed.
        field.setMode(BadmintonField.FieldMode.TRAINING);
        TestSupport.draw(field);
        assertFalse(TestSupport.<Rect>get(field, "buttonsRect").isEmpty());

        // Cloned because the next draw may write into the same array.
        float[] lines = TestSupport.<float[]>get(field, "linePoints").clone();
        field.setReverse(true);
        TestSupport.draw(field);
        // The top line is drawn where the bottom one was.
        assertEquals(lines[7], TestSupport.<float[]>get(field, "linePoints")[1], 0.01f);
    }
}
