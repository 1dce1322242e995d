/*
 * Lets the user pick one point per player on a BadmintonField and reports the choice to the host
 * through OnFieldListener. The radio buttons choose which player's point the field edits, and the
 * attack checkbox sets that point's attack flag. The setters use the inflated views, so the host
 * calls them only once the view exists. Point, player, intermediate and selection state are saved
 * and restored through the bundle.
 */
package com.jalvotra.badmintoncourttraining;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalvotra.badmintoncourttraining.train.Point;

public class FieldFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public static final String PARAM_RESET_ATTACK = "ResetAttack";
    public static final String PARAM_SELECT_FIRST_POINT = "SelectFirstPoint";

    /**
     * Must be implemented by the hosting activity; onAttach casts the context to it.
     */
    public interface OnFieldListener {
        void selectPoint(Point point1, Point point2);
        void cancelField();
    }

    private BadmintonField badmintonField;
    private RadioGroup radioGroup;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private CheckBox checkBoxAttack;
    private OnFieldListener onFieldListener;
    /**
     * Kept here as well as on the field, because Select and saving state read these values.
     */
    private boolean twoPlayers;
    private boolean intermediate;

    public FieldFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_field, container, false);

        badmintonField = view.findViewById(R.id.badmintonFieldSelect);
        view.findViewById(R.id.buttonFieldSelect).setOnClickListener(this);
        view.findViewById(R.id.buttonFieldCancel).setOnClickListener(this);
        radioGroup = view.findViewById(R.id.radioGroupSelect);
        radioButton1 = view.findViewById(R.id.radioButtonFirstPlayer);
        radioButton1.setOnCheckedChangeListener(this);
        radioButton2 = view.findViewById(R.id.radioButtonSecondPlayer);
        radioButton2.setOnCheckedChangeListener(this);
        checkBoxAttack = view.findViewById(R.id.checkBoxAttack);
        checkBoxAttack.setOnClickListener(this);

        // The field is put into point-selection mode before any state is restored onto it.
        badmintonField.setMode(BadmintonField.FieldMode.SELECT_POINT);
        // Restoring passes false for the reset flag, so saved attack flags are kept. The
        // intermediate flag is restored after the player count, whose switch it may hide.
        if (savedInstanceState != null) {
            Point point1 = (Point) savedInstanceState.getSerializable(StageActivity.PARAM_POINT1);
            Point point2 = (Point) savedInstanceState.getSerializable(StageActivity.PARAM_POINT2);
            setSelectedPoint(point1, point2, false);
            setTwoPlayers(savedInstanceState.getBoolean(EditActivity.PARAM_TWO_PLAYERS, false));
            setIntermediate(savedInstanceState.getBoolean(StageActivity.PARAM_INTERMEDIATE, false));
            setSelectFirstPoint(savedInstanceState.getBoolean(PARAM_SELECT_FIRST_POINT, true));
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement OnFieldListener.
        onFieldListener = (OnFieldListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the click handlers check for null before calling.
        onFieldListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(StageActivity.PARAM_POINT1, badmintonField.getSelectedPoint1());
        outState.putSerializable(StageActivity.PARAM_POINT2, badmintonField.getSelectedPoint2());
        outState.putBoolean(EditActivity.PARAM_TWO_PLAYERS, twoPlayers);
        outState.putBoolean(StageActivity.PARAM_INTERMEDIATE, intermediate);
        // The selected player is read back from the field, which setSelectFirstPoint keeps in step
        // with the radio buttons.
        outState.putBoolean(PARAM_SELECT_FIRST_POINT, badmintonField.getSelectFirstPoint());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonFieldSelect:
                if (onFieldListener != null) {
                    // New points are filled from the field's current selection and handed to the
                    // listener.
                    Point point1 = new Point(false);
                    Point point2 = new Point(false);
                    point1.set(badmintonField.getSelectedPoint1());
                    point2.set(badmintonField.getSelectedPoint2());

                    // An intermediate pick reports only the point of the player being edited; the
                    // break skips the normal path below.
                    if (intermediate) {
                        if (badmintonField.getSelectFirstPoint())
                            onFieldListener.selectPoint(point1, null);
                        else
                            onFieldListener.selectPoint(null, point2);
                        break;
                    }

                    // With one player the second point is reported as null.
                    if (twoPlayers)
                        onFieldListener.selectPoint(point1, point2);
                    else
                        onFieldListener.selectPoint(point1, null);
                }
                break;

            case R.id.buttonFieldCancel:
                if (onFieldListener != null) {
                    onFieldListener.cancelField();
                }
                break;

            case R.id.checkBoxAttack:
                // The flag goes to the point of whichever player's radio button is checked.
                boolean attack = checkBoxAttack.isChecked();
                if (radioButton1.isChecked()) {
                    badmintonField.getSelectedPoint1().setAttack(attack);
                }
                if (radioButton2.isChecked()) {
                    badmintonField.getSelectedPoint2().setAttack(attack);
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the button being checked acts; it switches the field to that player and shows that
        // point's attack flag.
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.radioButtonFirstPlayer:
                    badmintonField.setSelectFirstPoint(true);
                    checkBoxAttack.setChecked(badmintonField.getSelectedPoint1().isAttack());
                    break;

                case R.id.radioButtonSecondPlayer:
                    badmintonField.setSelectFirstPoint(false);
                    checkBoxAttack.setChecked(badmintonField.getSelectedPoint2().isAttack());
                    break;
            }
        }
    }

    /**
     * Hides the player choice and attack box for intermediate points; when turning this off, the
     * radio group returns only with two players.
     */
    public void setIntermediate(boolean intermediate) {
        this.intermediate = intermediate;

        if (this.intermediate) {
            radioGroup.setVisibility(View.GONE);
            checkBoxAttack.setVisibility(View.GONE);
        } else {
            if (this.twoPlayers)
                radioGroup.setVisibility(View.VISIBLE);
            checkBoxAttack.setVisibility(View.VISIBLE);
        }
        badmintonField.setIntermediate(this.intermediate);
    }

    /**
     * With one player the radio group is hidden, so the user cannot switch to the second point.
     */
    public void setTwoPlayers(boolean twoPlayers) {
        this.twoPlayers = twoPlayers;
        badmintonField.setTwoPlayers(this.twoPlayers);
        if (this.twoPlayers)
            radioGroup.setVisibility(View.VISIBLE);
        else
            radioGroup.setVisibility(View.GONE);
    }

    /**
     * Null points leave the field's current selection unchanged; attack true clears both attack
     * flags. The checkbox then shows the flag of the player whose radio button is checked.
     */
    public void setSelectedPoint(Point point1, Point point2, boolean attack) {
        if (point1 != null)
            badmintonField.setSelectedPoint1(point1);
        if (point2 != null)
            badmintonField.setSelectedPoint2(point2);
        if (attack) {
            badmintonField.getSelectedPoint1().setAttack(false);
            badmintonField.getSelectedPoint2().setAttack(false);
        }
        if (radioButton1.isChecked())
            checkBoxAttack.setChecked(badmintonField.getSelectedPoint1().isAttack());
        else
            checkBoxAttack.setChecked(badmintonField.getSelectedPoint2().isAttack());
    }

    /**
     * Checking a radio button also fires onCheckedChanged, which syncs the attack checkbox to that
     * player's point.
     */
    public void setSelectFirstPoint(boolean selectFirstPoint) {
        badmintonField.setSelectFirstPoint(selectFirstPoint);
        if (selectFirstPoint)
            radioButton1.setChecked(true);
        else
            radioButton2.setChecked(true);
    }
}
