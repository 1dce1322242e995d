/*
 * Edits one stage of a training: a speed plus player 1 points and, in two-player mode, player 2
 * points. StageFragment holds the point lists and FieldFragment picks positions on the court. When
 * the layout has no FieldFragment, FieldActivity is opened for a result instead, and both routes
 * end in selectPoint. itemIndex links a pick to the row it edits, with -1 meaning the pick is
 * added as a new row. Saving returns the stage to the caller as flat intent extras.
 */
package com.jalvotra.badmintoncourttraining;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.jalvotra.badmintoncourttraining.train.Point;
import com.jalvotra.badmintoncourttraining.train.Stage;

import java.util.List;

public class StageActivity extends AppCompatActivity
        implements StageFragment.OnStageListener, FieldFragment.OnFieldListener {

    public static final String PARAM_SPEED = "Speed";
    public static final String PARAM_POINT_COUNT1 = "PointCount1";
    public static final String PARAM_POINT1 = "Point1";
    public static final String PARAM_POINT_COUNT2 = "PointCount2";
    public static final String PARAM_POINT2 = "Point2";
    public static final String PARAM_POINT_INDEX = "PointIndex";
    public static final String PARAM_INTERMEDIATE = "Intermediate";

    /**
     * Request code for FieldActivity, the single-pane substitute for FieldFragment.
     */
    static final int REQUEST_POINT = 1;
    private int stageIndex = -1;
    /**
     * Row being edited in StageFragment, or -1 when the next pick should be added; it is saved
     * across recreation with stageIndex.
     */
    private int itemIndex = -1;
    private boolean twoPlayers;

    /**
     * Returns null both when the layout has no field pane and when the fragment is not attached;
     * callers treat null as "use FieldActivity".
     */
    private FieldFragment getFieldFragment() {
        FieldFragment fieldFragment =
                (FieldFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentField);
        if (fieldFragment != null && fieldFragment.isAdded())
            return fieldFragment;
        return null;
    }

    private StageFragment getStageFragment() {
        StageFragment stageFragment =
                (StageFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentStage);
        if (stageFragment != null && stageFragment.isAdded())
            return stageFragment;
        return null;
    }

    /**
     * INVISIBLE rather than GONE keeps the pane's space in the layout while it is hidden.
     */
    private void setFieldFragmentVisibility(boolean visible) {
        FieldFragment fieldFragment = getFieldFragment();
        View v;
        if (fieldFragment != null) {
            v = fieldFragment.getView();
            if (visible)
                v.setVisibility(View.VISIBLE);
            else
                v.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.setLanguage(this);

        setContentView(R.layout.activity_stage);

        Intent intent = getIntent();
        Stage stage = (Stage) intent.getSerializableExtra(EditActivity.PARAM_STAGE);
        twoPlayers = intent.getBooleanExtra(EditActivity.PARAM_TWO_PLAYERS, false);

        // The fragments are filled from the intent only on first creation; after recreation only
        // the two indices are read back here.
        if (savedInstanceState == null) {
            stageIndex = intent.getIntExtra(EditActivity.PARAM_STAGE_INDEX, -1);
            StageFragment stageFragment = getStageFragment();
            if (stageFragment != null) {
                stageFragment.setTwoPlayers(twoPlayers);
                if (stage != null) {
                    stageFragment.setSpeed(stage.getSpeed());
                    for (int i = 0; i < stage.getPointCount1(); i++)
                        stageFragment.addPoint1(stage.getPoint1(i));
                    for (int i = 0; i < stage.getPointCount2(); i++)
                        stageFragment.addPoint2(stage.getPoint2(i));
                    // A two-player stage with no player 2 points gets one start-position point per
                    // non-intermediate player 1 point. For example, three player 1 points of which
                    // one is intermediate add two player 2 points.
                    if (twoPlayers && stage.getPointCount2() == 0) {
                        for (int i = 0; i < stage.getPointCount1(); i++)
                            if (!stage.getPoint1(i).isIntermediate())
                                stageFragment.addPoint2(new Point(BadmintonField.START_POSITION_X2,
                                        BadmintonField.START_POSITION_Y2));
                    }
                }
            }
        } else {
            stageIndex = savedInstanceState.getInt(EditActivity.PARAM_STAGE_INDEX, -1);
            itemIndex = savedInstanceState.getInt(PARAM_POINT_INDEX, -1);
        }

        FieldFragment fieldFragment = getFieldFragment();
        if (fieldFragment != null) {
            fieldFragment.setTwoPlayers(twoPlayers);
            // The field pane stays hidden until an add or change callback asks for a position.
            setFieldFragmentVisibility(false);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EditActivity.PARAM_STAGE_INDEX, stageIndex);
        outState.putInt(PARAM_POINT_INDEX, itemIndex);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed pick is applied; a cancelled FieldActivity leaves the stage unchanged.
        if (resultCode == RESULT_OK)
            if (requestCode == REQUEST_POINT) {
                selectPoint((Point) data.getSerializableExtra(PARAM_POINT1),
                        (Point) data.getSerializableExtra(PARAM_POINT2));
            }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    /**
     * Resets the link to the edited row so the next pick is added, and hides the field pane.
     */
    public void clearPointIndex() {
        itemIndex = -1;
        setFieldFragmentVisibility(false);
    }

    @Override
    public void onAddPoint(Point p1, Point p2) {
        // -1 makes selectPoint add the picked position as a new row. The three add callbacks
        // differ only in the intermediate flag and in which player's point is picked first.
        itemIndex = -1;
        setFieldFragmentVisibility(true);
        FieldFragment fieldFragment = getFieldFragment();
        if (fieldFragment == null) {
            Intent intent = new Intent(this, FieldActivity.class);
            intent.putExtra(PARAM_POINT1, p1);
            intent.putExtra(PARAM_POINT2, p2);
            intent.putExtra(EditActivity.PARAM_TWO_PLAYERS, twoPlayers);
            intent.putExtra(FieldFragment.PARAM_RESET_ATTACK, true);
            startActivityForResult(intent, REQUEST_POINT);
        } else {
            // The selected point is cleared in StageFragment because the pick now targets a new
            // row.
            fieldFragment.setSelectedPoint(p1, p2, true);
            fieldFragment.setSelectFirstPoint(true);
            fieldFragment.setIntermediate(false);
            StageFragment stageFragment = getStageFragment();
            if (stageFragment != null)
                stageFragment.removeSelectedPoint();
        }
    }

    @Override
    public void onAddIntermediatePoint1(Point p1, Point p2) {
        itemIndex = -1;
        setFieldFragmentVisibility(true);
        FieldFragment fieldFragment = getFieldFragment();
        if (fieldFragment == null) {
            Intent intent = new Intent(this, FieldActivity.class);
            intent.putExtra(PARAM_POINT1, p1);
            intent.putExtra(PARAM_POINT2, p2);
            intent.putExtra(EditActivity.PARAM_TWO_PLAYERS, twoPlayers);
            intent.putExtra(PARAM_INTERMEDIATE, true);
            intent.putExtra(FieldFragment.PARAM_SELECT_FIRST_POINT, true);
            intent.putExtra(FieldFragment.PARAM_RESET_ATTACK, true);
            startActivityForResult(intent, REQUEST_POINT);
        } else {
            fieldFragment.setSelectedPoint(p1, p2, true);
            fieldFragment.setSelectFirstPoint(true);
            fieldFragment.setIntermediate(true);
            StageFragment stageFragment = getStageFragment();
            if (stageFragment != null)
                stageFragment.removeSelectedPoint();
        }
    }

    @Override
    public void onAddIntermediatePoint2(Point p1, Point p2) {
        itemIndex = -1;
        setFieldFragmentVisibility(true);
        FieldFragment fieldFragment = getFieldFragment();
        if (fieldFragment == null) {
            Intent intent = new Intent(this, FieldActivity.class);
            intent.putExtra(PARAM_POINT1, p1);
            intent.putExtra(PARAM_POINT2, p2);
            intent.putExtra(EditActivity.PARAM_TWO_PLAYERS, twoPlayers);
            intent.putExtra(PARAM_INTERMEDIATE, true);
            intent.putExtra(FieldFragment.PARAM_SELECT_FIRST_POINT, false);
            intent.putExtra(FieldFragment.PARAM_RESET_ATTACK, true);
            startActivityForResult(intent, REQUEST_POINT);
        } else {
            fieldFragment.setSelectedPoint(p1, p2, true);
            fieldFragment.setSelectFirstPoint(false);
            fieldFragment.setIntermediate(true);
            StageFragment stageFragment = getStageFragment();
            if (stageFragment != null)
                stageFragment.removeSelectedPoint();
        }
    }

    @Override
    public void onChangePoint(int index, Point p1, Point p2) {
        itemIndex = index;
        boolean selectFirstPoint;
        boolean intermediate;
        // A null p1 means the player 2 point is being changed, so p2 must then be non-null.
        // Whichever point is given decides which player is picked first and the intermediate flag.
        if (p1 != null) {
            selectFirstPoint = true;
            intermediate = p1.isIntermediate();
        } else {
            selectFirstPoint = false;
            intermediate = p2.isIntermediate();
        }

        FieldFragment fieldFragment = getFieldFragment();
        if (fieldFragment == null) {
            Intent intent = new Intent(this, FieldActivity.class);
            intent.putExtra(PARAM_POINT1, p1);
            intent.putExtra(PARAM_POINT2, p2);
            intent.putExtra(EditActivity.PARAM_TWO_PLAYERS, twoPlayers);
            intent.putExtra(FieldFragment.PARAM_SELECT_FIRST_POINT, selectFirstPoint);
            intent.putExtra(PARAM_INTERMEDIATE, intermediate);
            // Unlike the add callbacks, no reset flag is passed and setSelectedPoint gets false,
            // so the existing point is edited as it is.
            startActivityForResult(intent, REQUEST_POINT);
        } else {
            setFieldFragmentVisibility(true);
            fieldFragment.setSelectedPoint(p1, p2, false);
            fieldFragment.setSelectFirstPoint(selectFirstPoint);
            fieldFragment.setIntermediate(intermediate);
        }
    }

    @Override
    public void onSaveStage(String speed, List<Point> points1, List<Point> points2) {
        StageFragment stageFragment = getStageFragment();
        if (stageFragment != null) {

            Intent intent = new Intent();
            intent.putExtra(EditActivity.PARAM_STAGE_INDEX, stageIndex);

            // Speed is checked before the points, so a bad speed is reported first; a value such
            // as "1,5" fails Float.parseFloat and keeps the screen open.
            float s;
            try {
                s = Float.parseFloat(speed);
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.wrong_speed, Toast.LENGTH_SHORT).show();
                return;
            }
            intent.putExtra(PARAM_SPEED, s);

            // Player 1 must have at least one point. Player 2 may be empty, and its count is still
            // sent.
            if (points1.isEmpty()) {
                Toast.makeText(this, R.string.no_points, Toast.LENGTH_SHORT).show();
                return;
            }
            intent.putExtra(PARAM_POINT_COUNT1, points1.size());
            // Points go under the key plus their index. For example, two player 1 points become
            // PointCount1 = 2 with keys "Point10" and "Point11", which the caller reads back using
            // the counts.
            for (int i = 0; i < points1.size(); i++)
                intent.putExtra(PARAM_POINT1 + i, points1.get(i));
            intent.putExtra(PARAM_POINT_COUNT2, points2.size());
            for (int i = 0; i < points2.size(); i++)
                intent.putExtra(PARAM_POINT2 + i, points2.get(i));

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onCancelStage() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Called by FieldFragment and by the FieldActivity result. With itemIndex -1 the pair is added
     * and the returned row index is kept, so a later pick before the index is cleared replaces
     * that row instead of adding another.
     */
    @Override
    public void selectPoint(Point p1, Point p2) {
        StageFragment stageFragment = getStageFragment();
        if (stageFragment != null) {
            if (itemIndex == -1)
                itemIndex = stageFragment.addPoints(p1, p2);
            else
                stageFragment.setPoint(itemIndex, p1, p2);
            setFieldFragmentVisibility(false);
        }
    }

    @Override
    public void cancelField() {
        setFieldFragmentVisibility(false);
        itemIndex = -1;
    }
}
