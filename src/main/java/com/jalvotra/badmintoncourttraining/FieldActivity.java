/*
 * Hosts FieldFragment so the user can pick court points, configuring it from intent extras and
 * returning the choice as a result. Points picked by the fragment come back through selectPoint as
 * PARAM_POINT1 and PARAM_POINT2 with RESULT_OK; cancel and Up finish without setting a result.
 */
package com.jalvotra.badmintoncourttraining;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.jalvotra.badmintoncourttraining.train.Point;

public class FieldActivity extends AppCompatActivity implements FieldFragment.OnFieldListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.setLanguage(this);
        setContentView(R.layout.activity_field);

        Intent intent  = getIntent();
        boolean twoPlayers = intent.getBooleanExtra(EditActivity.PARAM_TWO_PLAYERS, false);
        Point point1 = (Point) intent.getSerializableExtra(StageActivity.PARAM_POINT1);
        Point point2 = (Point) intent.getSerializableExtra(StageActivity.PARAM_POINT2);
        boolean resetAttack = intent.getBooleanExtra(FieldFragment.PARAM_RESET_ATTACK, false);

        FieldFragment fragment = (FieldFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentField);
        // Configured only on first creation; after recreation the fragment restores its own state,
        // which the intent would otherwise overwrite.
        if (fragment != null && !fragment.isVisible() && savedInstanceState == null) {
            fragment.setTwoPlayers(twoPlayers);
            fragment.setSelectedPoint(point1, point2, resetAttack);
            fragment.setIntermediate(intent.getBooleanExtra(StageActivity.PARAM_INTERMEDIATE, false));
            fragment.setSelectFirstPoint(intent.getBooleanExtra(FieldFragment.PARAM_SELECT_FIRST_POINT, true));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();

        return true;
    }

    @Override
    public void selectPoint(Point point1, Point point2) {
        Intent intent = new Intent();
        intent.putExtra(StageActivity.PARAM_POINT1, point1);
        intent.putExtra(StageActivity.PARAM_POINT2, point2);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void cancelField() {
        finish();
    }
}
