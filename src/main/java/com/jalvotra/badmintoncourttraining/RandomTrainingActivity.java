/*
 * Collects settings for a randomly generated training and hands the built Training back to the
 * caller as RESULT_OK, stored under EditActivity.PARAM_TRAINING. startTraining validates the text
 * fields. getTraining then takes the point set for the spinner position from getPoints, draws a
 * move sequence from it with getRandomPoints, and groups the moves into stages by one of three
 * speed modes. onResume loads the field values from the default SharedPreferences and onPause
 * writes them back. An unparsable field is stored as 0, and a stored 0 leaves that field as the
 * layout has it. onCheckedChanged and the attack check box's onClick show only the inputs the
 * chosen options use.
 */
package com.jalvotra.badmintoncourttraining;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.badmintoncourttraining.train.Point;
import com.jalvotra.badmintoncourttraining.train.Stage;
import com.jalvotra.badmintoncourttraining.train.Training;

import java.util.ArrayList;
import java.util.Random;

public class RandomTrainingActivity extends AppCompatActivity
        implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private TextView textViewSpeed1, textViewSpeed2, textViewStageCount, textViewProbability,
        textViewPercent;
    private EditText editTextSpeed1, editTextSpeed2, editTextStageCount, editTextProbability,
        editTextMovesCount;
    private Spinner spinnerPoints;
    private RadioGroup radioGroupSpeed;
    private CheckBox checkBoxAttack, checkBoxHelp;

    /**
     * Spinner items are just the positions 0 to 7, which getPoints maps to point sets;
     * PointsArrayAdapter renders them.
     */
    private ArrayList<Integer> points;
    private PointsArrayAdapter adapter;
    /**
     * Holds the values under MainActivity's preference keys, read in onResume and written in
     * onPause.
     */
    private SharedPreferences preferences;

    /**
     * variant must match a spinner position from 0 to 7; any other value returns an empty list.
     * Sets 0 to 7 hold 4, 5, 4, 5, 6, 6, 8 and 9 points, and each call builds new Point objects.
     */
    private ArrayList<Point> getPoints(int variant) {
        ArrayList<Point> points = new ArrayList<>();
        switch (variant) {
            case 0:
                points.add(new Point(1.23f, 1.4300001f));
                points.add(new Point(1.23f, 5.27f));
                points.add(new Point(4.8700004f, 1.4300001f));
                points.add(new Point(4.8700004f, 5.27f));
                break;
            case 1:
                points.add(new Point(1.23f, 1.4300001f));
                points.add(new Point(1.23f, 5.27f));
                points.add(new Point(3.05f, 3.35f));
                points.add(new Point(4.8700004f, 1.4300001f));
                points.add(new Point(4.8700004f, 5.27f));
                break;
            case 2:
                points.add(new Point(1.23f, 3.35f));
                points.add(new Point(3.05f, 1.4300001f));
                points.add(new Point(3.05f, 5.27f));
                points.add(new Point(4.8700004f, 3.35f));
                break;
            case 3:
                points.add(new Point(1.23f, 3.35f));
                points.add(new Point(3.05f, 1.4300001f));
                points.add(new Point(3.05f, 3.35f));
                points.add(new Point(3.05f, 5.27f));
                points.add(new Point(4.8700004f, 3.35f));
                break;
            case 4:
                points.add(new Point(1.23f, 0.87999994f));
                points.add(new Point(1.23f, 3.35f));
                points.add(new Point(1.23f, 5.8300004f));
                points.add(new Point(4.8700004f, 0.87999994f));
                points.add(new Point(4.8700004f, 3.35f));
                points.add(new Point(4.8700004f, 5.8300004f));
                break;
            case 5:
                points.add(new Point(0.72999996f, 1.4300001f));
                points.add(new Point(0.72999996f, 5.26f));
                points.add(new Point(3.05f, 1.4300001f));
                points.add(new Point(3.05f, 5.26f));
                points.add(new Point(5.38f, 1.4300001f));
                points.add(new Point(5.38f, 5.26f));
                break;
            case 6:
                points.add(new Point(0.72999996f, 0.87999994f));
                points.add(new Point(0.72999996f, 3.35f));
                points.add(new Point(0.72999996f, 5.8300004f));
                points.add(new Point(3.05f, 0.87999994f));
                points.add(new Point(3.05f, 5.8300004f));
                points.add(new Point(5.38f, 0.87999994f));
                points.add(new Point(5.38f, 3.35f));
                points.add(new Point(5.38f, 5.8300004f));
                break;
            case 7:
                points.add(new Point(0.72999996f, 0.87999994f));
                points.add(new Point(0.72999996f, 3.35f));
                points.add(new Point(0.72999996f, 5.8300004f));
                points.add(new Point(3.05f, 0.87999994f));
                points.add(new Point(3.05f, 3.35f));
                points.add(new Point(3.05f, 5.8300004f));
                points.add(new Point(5.38f, 0.87999994f));
                points.add(new Point(5.38f, 3.35f));
                points.add(new Point(5.38f, 5.8300004f));
                break;
        }
        return points;
    }

    /**
     * Each attempt creates a fresh Point with new Point(true) and passes a random entry of
     * allPoints to its set method. The result is accepted as soon as it is not equal to previous.
     * A null previous accepts the first draw, and the loop is capped at 1000 attempts.
     */
    private Point getNextRandomPoint(ArrayList<Point> allPoints, Point previous, Random random) {
        for (int i = 0; i < 1000; i++) {
            Point point = new Point(true);
            point.set(allPoints.get(random.nextInt(allPoints.size())));
            if (!point.equals(previous)) {
                return point;
            }
        }
        return null;
    }

    /**
     * Each move is compared only with the one before it, so a point can come back after a single
     * other move. random.nextInt(100) yields 0 to 99, so with attackProbability 30 a move is
     * marked when the draw is 0 to 29, about 30 percent. A probability of 0 never marks a move,
     * and 100 always does.
     */
    private ArrayList<Point> getRandomPoints(ArrayList<Point> allPoints, int number, boolean attack,
                                             int attackProbability) {
        ArrayList<Point> randomPoints = new ArrayList<>();
        Random random = new Random();
        Point point = null;
        for (int i = 0; i < number; i++) {
            point = getNextRandomPoint(allPoints, point, random);
            if (attack && random.nextInt(100) < attackProbability) {
                point.setAttack(true);
            }
            randomPoints.add(point);
        }
        return randomPoints;
    }

    private float getRandomSpeed(float speed1, float speed2) {
        // Uniform value between the two speeds, rounded to one decimal. For 8 and 16 with a random
        // 0.37: 8 + 2.96 = 10.96, then 109.6 rounds to 110, giving 11.0.
        float d = (float) (speed1 + Math.random() * (speed2 - speed1));
        d = Math.round(d * 10.0f) / 10.0f;
        return d;
    }

    /**
     * speedVariant is the id of the checked radio button. An id matching none of the three modes
     * returns a training with no stages, with only help set.
     */
    private Training getTraining(int movesNumber, int points, int stageCount, int speedVariant,
                                 float speed1, float speed2, boolean help, boolean attack,
                                 int attackProbability) {
        ArrayList<Point> pointSet = getPoints(points);
        ArrayList<Point> randomPoints = getRandomPoints(pointSet, movesNumber, attack, attackProbability);
        Training training = new Training();
        training.setHelp(help);
        Stage stage;
        // Constant mode: one stage at speed1 holds every move.
        if (speedVariant == R.id.radioButtonConstant) {
            stage = new Stage();
            stage.setSpeed(speed1);
            for (Point point : randomPoints) {
                stage.addPoint1(point);
            }
            training.addStage(stage);
        }
        // Random mode: every move gets its own stage with its own random speed.
        if (speedVariant == R.id.radioButtonRandom) {
            for (Point point : randomPoints) {
                stage = new Stage();
                stage.setSpeed(getRandomSpeed(speed1, speed2));
                stage.addPoint1(point);
                training.addStage(stage);
            }
        }
        // Variable mode: stageCount stages whose speeds rise in equal steps from speed1 to speed2.
        if (speedVariant == R.id.radioButtonVariable) {
            // startTraining passes 0 in other modes, but in variable mode it accepts any value up
            // to movesNumber, so a value below 1 is replaced with 2 here.
            if (stageCount < 1) {
                stageCount = 2;
            }
            // Example: 50 moves and 5 stages give 10 moves per stage and a step of (16 - 8) / 4 =
            // 2, so the stages run at 8, 10, 12, 14 and 16.
            int stagePointsNumber = randomPoints.size() / stageCount;
            float speedStep = (speed2 - speed1) / (stageCount - 1);
            int stagesNumber = 1;
            int pointsNumber = 0;
            stage = new Stage();
            stage.setSpeed(speed1);
            for (int i = 0; i < randomPoints.size(); i++) {
                stage.addPoint1(randomPoints.get(i));
                // The last stage takes all remaining points
                if (++pointsNumber >= stagePointsNumber && stagesNumber != stageCount
                        || i == randomPoints.size() - 1) {
                    // With 52 moves and 5 stages, the first four stages close after 10 moves each,
                    // and the fifth closes at the last index with 12 moves. The new stage opened
                    // after the final move is never added.
                    training.addStage(stage);
                    stage = new Stage();
                    // Speed accumulates across closed stages, so stage k, counting from 0, runs at
                    // speed1 plus k steps.
                    speed1 += speedStep;
                    stage.setSpeed(speed1);
                    stagesNumber++;
                    pointsNumber = 0;
                }
            }
        }
        return training;
    }

    /**
     * Validates the fields in order. The first failure shows a toast and returns, leaving the
     * activity open with no result set.
     */
    private void startTraining() {
        Intent intent = new Intent();

        int movesNumber = 0;
        try {
            movesNumber = Integer.parseInt(editTextMovesCount.getText().toString());
            // Non-numeric text throws NumberFormatException, which is caught the same way as the
            // explicit exception for fewer than 2 moves.
            if (movesNumber < 2) {
                throw new Exception("Wrong number of moves");
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.wrong_moves_count, Toast.LENGTH_LONG).show();
            return;
        }

        int points = spinnerPoints.getSelectedItemPosition();
        // A position of -1 means nothing is selected, so the first point set is used.
        if (points < 0) {
            spinnerPoints.setSelection(0);
            points = 0;
        }

        int attackProbability = 0;
        // Parsed only when attacks are on; otherwise it stays 0, which is valid for any range
        // check.
        if (checkBoxAttack.isChecked()) {
            try {
                attackProbability = Integer.parseInt(editTextProbability.getText().toString());
                if (attackProbability < 0 || attackProbability > 100) {
                    throw new Exception("Wrong probability");
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.wrong_probability, Toast.LENGTH_LONG).show();
                return;
            }
        }

        int speedVariant = radioGroupSpeed.getCheckedRadioButtonId();
        // -1 means no radio button is checked, so constant mode is both chosen and shown.
        if(speedVariant==-1) {
            radioGroupSpeed.check(R.id.radioButtonConstant);
            speedVariant = R.id.radioButtonConstant;
        }

        int stageCount = 0;
        // Checked only in variable mode. No more stages than moves keeps getTraining's
        // moves-per-stage at 1 or more. Values below 1 pass here and are replaced there.
        if (speedVariant == R.id.radioButtonVariable) {
            try {
                stageCount = Integer.parseInt(editTextStageCount.getText().toString());
                if (stageCount > movesNumber) {
                    throw new Exception("Wrong number of stages");
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.wrong_stage_count, Toast.LENGTH_LONG).show();
                return;
            }
        }

        float speed1 = 0.0f;
        float speed2 = 0.0f;
        try {
            speed1 = Float.parseFloat(editTextSpeed1.getText().toString());
            // speed1 needs at least 2 in every mode; speed2 is read only for the variable and
            // random modes and may not exceed 30.
            if (speed1 < 2.0f) {
                throw new Exception("Wrong speed");
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.wrong_speed, Toast.LENGTH_LONG).show();
            return;
        }
        if (speedVariant == R.id.radioButtonVariable || speedVariant == R.id.radioButtonRandom) {
            try {
                speed2 = Float.parseFloat(editTextSpeed2.getText().toString());
                if (speed2 > 30.0f) {
                    throw new Exception("Wrong speed");
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.wrong_speed, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Training training = getTraining(movesNumber, points, stageCount, speedVariant,
                speed1, speed2, checkBoxHelp.isChecked(), checkBoxAttack.isChecked(),
                attackProbability);

        // The caller reads the training from this result intent under EditActivity.PARAM_TRAINING.
        intent.putExtra(EditActivity.PARAM_TRAINING, training);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.setLanguage(this);

        setContentView(R.layout.activity_random_training);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        textViewSpeed1 = findViewById(R.id.textViewSpeed1);
        editTextSpeed1 = findViewById(R.id.editTextSpeed1);

        textViewSpeed2 = findViewById(R.id.textViewSpeed2);
        editTextSpeed2 = findViewById(R.id.editTextSpeed2);

        textViewStageCount = findViewById(R.id.textViewStageCount);
        editTextStageCount = findViewById(R.id.editTextStageCount);

        textViewProbability = findViewById(R.id.textViewProbability);
        editTextProbability = findViewById(R.id.editTextProbability);

        textViewPercent = findViewById(R.id.textViewPercent);

        editTextMovesCount = findViewById(R.id.editTextMovesCount);

        points = new ArrayList<>();
        // Positions 0 to 7 line up with the cases in getPoints.
        for(int i = 0; i<8; i++ ) {
            points.add(i);
        }
        spinnerPoints = findViewById(R.id.spinnerPoints);
        adapter = new PointsArrayAdapter(this, points);
        spinnerPoints.setAdapter(adapter);

        radioGroupSpeed = findViewById(R.id.radioGroupSpeed);
        // Registered before onResume calls check, so restoring a saved mode that differs from the
        // checked button triggers onCheckedChanged and updates which fields are visible.
        radioGroupSpeed.setOnCheckedChangeListener(this);

        checkBoxAttack = findViewById(R.id.checkBoxAttack);
        checkBoxAttack.setOnClickListener(this);

        checkBoxHelp = findViewById(R.id.checkBoxHelp);

        Button button = findViewById(R.id.buttonStartTraining);
        button.setOnClickListener(this);

        button = findViewById(R.id.buttonBack);
        button.setOnClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Defaults apply only when a key is absent: 50 moves, point set 7, variable speed, 8.0 and
        // 16.0, and 5 stages. A stored 0 from an unparsable field leaves the text as is.
        int i = preferences.getInt(MainActivity.PREFERENCES_MOVES_COUNT, 50);
        if(i!=0) {
            editTextMovesCount.setText(Integer.toString(i));
        }

        spinnerPoints.setSelection(preferences.getInt(MainActivity.PREFERENCES_POINTS, 7));

        checkBoxAttack.setChecked(preferences.getBoolean(MainActivity.PREFERENCES_ATTACK, false));
        i = preferences.getInt(MainActivity.PREFERENCES_PROBABILITY, 0);
        if(i!=0) {
            editTextProbability.setText(Integer.toString(i));
        }

        // A saved -1, from no button checked, clears the selection; startTraining then falls back
        // to constant mode.
        radioGroupSpeed.check(preferences.getInt(MainActivity.PREFERENCES_SPEED, R.id.radioButtonVariable));

        float f = preferences.getFloat(MainActivity.PREFERENCES_SPEED1, 8.0f);
        if(f!=0) {
            editTextSpeed1.setText(Float.toString(f));
        }
        f = preferences.getFloat(MainActivity.PREFERENCES_SPEED2, 16.0f);
        if(f!=0) {
            editTextSpeed2.setText(Float.toString(f));
        }

        i = preferences.getInt(MainActivity.PREFERENCES_STAGE_COUNT, 5);
        if(i!=0) {
            editTextStageCount.setText(Integer.toString(i));
        }

        // setChecked does not call the click listener, so onClick is called directly to match the
        // probability fields to the restored check state.
        onClick(checkBoxAttack);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences.Editor editor = preferences.edit();

        // 0 marks text that would not parse, matching the 0 test in onResume.
        int i = 0;
        try {
            i = Integer.parseInt(editTextMovesCount.getText().toString());
        } catch (Exception e) {
            // ok there was an error
        }
        editor.putInt(MainActivity.PREFERENCES_MOVES_COUNT, i);

        editor.putInt(MainActivity.PREFERENCES_POINTS, spinnerPoints.getSelectedItemPosition());

        editor.putBoolean(MainActivity.PREFERENCES_ATTACK, checkBoxAttack.isChecked());

        i = 0;
        try {
            i = Integer.parseInt(editTextProbability.getText().toString());
        } catch (Exception e) {
            // ok there was an error
        }
        editor.putInt(MainActivity.PREFERENCES_PROBABILITY, i);

        editor.putInt(MainActivity.PREFERENCES_SPEED, radioGroupSpeed.getCheckedRadioButtonId());

        float f = 0.0f;
        try {
            f = Float.parseFloat(editTextSpeed1.getText().toString());
        } catch (Exception e) {
            // ok there was an error
        }
        editor.putFloat(MainActivity.PREFERENCES_SPEED1, f);
        f = 0.0f;
        try {
            f = Float.parseFloat(editTextSpeed2.getText().toString());
        } catch (Exception e) {
            // ok there was an error
        }
        editor.putFloat(MainActivity.PREFERENCES_SPEED2, f);

        i = 0;
        try {
            i = Integer.parseInt(editTextStageCount.getText().toString());
        } catch (Exception e) {
            // ok there was an error
        }
        editor.putInt(MainActivity.PREFERENCES_STAGE_COUNT, i);

        editor.apply();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Constant mode hides the speed1 label but keeps editTextSpeed1, the only speed it uses.
        // Random mode shows both speeds without the stage count, and variable mode shows all the
        // fields.
        if(checkedId == R.id.radioButtonConstant) {
            textViewSpeed1.setVisibility(View.GONE);
            textViewSpeed2.setVisibility(View.GONE);
            editTextSpeed2.setVisibility(View.GONE);
            textViewStageCount.setVisibility(View.GONE);
            editTextStageCount.setVisibility(View.GONE);
        } else {
            textViewSpeed1.setVisibility(View.VISIBLE);
            textViewSpeed2.setVisibility(View.VISIBLE);
            editTextSpeed2.setVisibility(View.VISIBLE);
            if (checkedId == R.id.radioButtonRandom) {
                textViewStageCount.setVisibility(View.GONE);
                editTextStageCount.setVisibility(View.GONE);
            } else {
                textViewStageCount.setVisibility(View.VISIBLE);
                editTextStageCount.setVisibility(View.VISIBLE);

            }
        }
    }

    @Override
    public void onClick(View view) {
        // INVISIBLE keeps the probability views' space in the layout while they are hidden.
        if(view.getId() == R.id.checkBoxAttack) {
            if(checkBoxAttack.isChecked()) {
                textViewProbability.setVisibility(View.VISIBLE);
                editTextProbability.setVisibility(View.VISIBLE);
                textViewPercent.setVisibility(View.VISIBLE);
            } else {
                textViewProbability.setVisibility(View.INVISIBLE);
                editTextProbability.setVisibility(View.INVISIBLE);
                textViewPercent.setVisibility(View.INVISIBLE);
            }
        }
        if(view.getId() == R.id.buttonStartTraining) {
            startTraining();
        }
        if(view.getId() == R.id.buttonBack) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // True is returned for every item, so unhandled menu items also count as consumed.
        return true;
    }
}
