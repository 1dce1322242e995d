/*
 * Drives the random-training form by filling its fields, pressing Start and reading the Training
 * that comes back in the result intent. startFromList follows the whole path: from a
 * SelectActivity list to the form and back, ending with the intent the list starts
 * TrainingActivity with. The tests cover a variable-speed training started from the list and
 * remembered by the next form, one specific toast for each invalid field, and how the constant and
 * random speed modes shape the stages.
 */
package com.jalvotra.badmintoncourttraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.jalvotra.badmintoncourttraining.train.Point;
import com.jalvotra.badmintoncourttraining.train.Stage;
import com.jalvotra.badmintoncourttraining.train.Training;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class RandomTrainingActivityTest {

    /**
     * speedVariant is the id of the radio button to check. An empty string leaves its field blank,
     * which some cases use to supply no value.
     */
    private static void fill(Activity activity, String moves, int speedVariant, String speed1, String speed2,
                             String stages) {
        ((EditText) activity.findViewById(R.id.editTextMovesCount)).setText(moves);
        ((RadioGroup) activity.findViewById(R.id.radioGroupSpeed)).check(speedVariant);
        ((EditText) activity.findViewById(R.id.editTextSpeed1)).setText(speed1);
        ((EditText) activity.findViewById(R.id.editTextSpeed2)).setText(speed2);
        ((EditText) activity.findViewById(R.id.editTextStageCount)).setText(stages);
    }

    /** Presses Start; returns the training handed back, or null when the form stays open. */
    private static Training start(Activity activity) {
        activity.findViewById(R.id.buttonStartTraining).performClick();
        // A form that rejects its input stays open and sets no result, so null tells the caller
        // that Start was refused.
        if (!activity.isFinishing())
            return null;
        return (Training) shadowOf(activity).getResultIntent().getSerializableExtra("Training");
    }

    private static RandomTrainingActivity open() {
        return Robolectric.buildActivity(RandomTrainingActivity.class).setup().get();
    }

    /**
     * Joins player 1's moves of all stages in order, so checks on neighbouring moves also span the
     * borders between stages.
     */
    private static List<Point> moves(Training training) {
        List<Point> moves = new ArrayList<>();
        for (Stage stage : training.getStages())
            moves.addAll(stage.getPoints1());
        return moves;
    }

    /**
     * From a training list of the given kind: Random training, the form filled in, Start. Returns
     * the intent that the list then starts the training with.
     */
    static Intent startFromList(int selectType, Consumer<Activity> fillForm) {
        Intent selectIntent = new Intent(RuntimeEnvironment.getApplication(), SelectActivity.class);
        selectIntent.putExtra(SelectActivity.PARAM_SELECT_TYPE, selectType);
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, selectIntent).setup().get();
        select.findViewById(R.id.buttonRandomTraining).performClick();
        // The list starts the form for a result; the same intent builds the form and later routes
        // the result back to the list.
        Intent formIntent = shadowOf(select).getNextStartedActivityForResult().intent;
        ActivityController<RandomTrainingActivity> form =
                Robolectric.buildActivity(RandomTrainingActivity.class, formIntent).setup();

        fillForm.accept(form.get());
        form.get().findViewById(R.id.buttonStartTraining).performClick();
        // The form must have accepted the input; otherwise there would be no result for the list
        // to receive.
        assertTrue(form.get().isFinishing());
        // The form is taken down before the list gets its result, the order in which a finished
        // activity returns.
        form.pause().stop().destroy();
        // receiveResult runs the list's result handling with the form's intent, and the list is
        // expected to start the training from it.
        shadowOf(select).receiveResult(formIntent, Activity.RESULT_OK, shadowOf(form.get()).getResultIntent());
        return shadowOf(select).getNextStartedActivity();
    }

    @Test
    public void randomTrainingStartsFromTheList() {
        Intent trainingIntent = startFromList(SelectActivity.TRAINING,
                form -> fill(form, "10", R.id.radioButtonVariable, "8", "16", "3"));
        // A default of 0 means a missing extra, so the assertion also proves the list set the
        // type.
        assertEquals(1, trainingIntent.getIntExtra(TrainingActivity.PARAM_TRAINING_TYPE, 0));
        Training training = (Training) trainingIntent.getSerializableExtra("Training");
        assertEquals(3, training.getStageCount());
        // Ten moves over three stages with variable speed: speeds step evenly from 8 to 16 (8, 12,
        // 16), and the counts 3, 3, 4 add up to 10, with the remainder going to the last stage.
        float[] speeds = {8f, 12f, 16f};
        int[] counts = {3, 3, 4};
        for (int i = 0; i < 3; i++) {
            assertEquals(speeds[i], training.getStage(i).getSpeed(), 0.001f);
            assertEquals(counts[i], training.getStage(i).getPointCount1());
        }
        List<Point> moves = moves(training);
        // Because moves() flattens all stages, no move may repeat the one before it, even across a
        // stage border.
        for (int i = 1; i < moves.size(); i++)
            assertNotEquals(moves.get(i - 1), moves.get(i));

        TestSupport.registerSound();
        TrainingActivity trainingActivity = Robolectric.buildActivity(TrainingActivity.class, trainingIntent).setup().get();
        BadmintonField field = trainingActivity.findViewById(R.id.badmintonFieldTraining);
        // text1 is read by reflection and shows that the training opens on the first of its three
        // stages.
        assertEquals("Stage: 1/3", TestSupport.get(field, "text1"));

        // The next visit shows the form as it was left.
        RandomTrainingActivity again = open();
        assertEquals("10", ((EditText) again.findViewById(R.id.editTextMovesCount)).getText().toString());
        assertEquals("3", ((EditText) again.findViewById(R.id.editTextStageCount)).getText().toString());
        // The stored speed comes back as "16.0", not the "16" that was typed.
        assertEquals("16.0", ((EditText) again.findViewById(R.id.editTextSpeed2)).getText().toString());
        assertEquals(R.id.radioButtonVariable, ((RadioGroup) again.findViewById(R.id.radioGroupSpeed)).getCheckedRadioButtonId());
    }

    @Test
    public void eachWrongFieldGivesItsToastAndKeepsTheForm() {
        // Each row gives moves, the speed radio id, speed 1, speed 2, the stage count, whether
        // attack is checked, and the expected toast. Probability is set to 120 in every row. Only
        // the row that has attack checked and every other field valid expects wrong_probability.
        Object[][] cases = {
                {"1", R.id.radioButtonConstant, "8", "16", "3", false, R.string.wrong_moves_count},
                {"", R.id.radioButtonConstant, "8", "16", "3", false, R.string.wrong_moves_count},
                {"10", R.id.radioButtonConstant, "8", "16", "3", true, R.string.wrong_probability},
                {"10", R.id.radioButtonVariable, "8", "16", "11", false, R.string.wrong_stage_count},
                {"10", R.id.radioButtonConstant, "1.5", "16", "3", false, R.string.wrong_speed},
                {"10", R.id.radioButtonRandom, "8", "31", "3", false, R.string.wrong_speed},
        };
        for (Object[] c : cases) {
            RandomTrainingActivity activity = open();
            fill(activity, (String) c[0], (Integer) c[1], (String) c[2], (String) c[3], (String) c[4]);
            ((CheckBox) activity.findViewById(R.id.checkBoxAttack)).setChecked((Boolean) c[5]);
            ((EditText) activity.findViewById(R.id.editTextProbability)).setText("120");
            // Resetting makes getTextOfLatestToast report only this case's toast and not one left
            // by the case before.
            ShadowToast.reset();
            assertNull(start(activity));
            assertFalse(activity.isFinishing());
            assertEquals(activity.getString((Integer) c[6]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void constantAndRandomSpeedsShapeTheStages() {
        RandomTrainingActivity activity = open();
        // Constant speed accepts an empty speed 2 and stage count. It yields one stage holding all
        // 6 moves at speed 9.
        fill(activity, "6", R.id.radioButtonConstant, "9", "", "");
        ((CheckBox) activity.findViewById(R.id.checkBoxAttack)).setChecked(true);
        ((EditText) activity.findViewById(R.id.editTextProbability)).setText("100");
        Training constant = start(activity);
        assertEquals(1, constant.getStageCount());
        assertEquals(9f, constant.getStage(0).getSpeed(), 0f);
        assertEquals(6, constant.getStage(0).getPointCount1());
        for (Point move : moves(constant))
            assertTrue(move.isAttack());

        activity = open();
        // Random speed with 5 moves gives 5 stages of one move each. Each stage's speed lies
        // between speed 1 and speed 2, both included.
        fill(activity, "5", R.id.radioButtonRandom, "8", "16", "");
        Training random = start(activity);
        assertEquals(5, random.getStageCount());
        for (Stage stage : random.getStages()) {
            assertEquals(1, stage.getPointCount1());
            assertTrue(stage.getSpeed() >= 8f && stage.getSpeed() <= 16f);
        }
    }
}
