/*
 * Edits one training (its name, section, player count, help flag and list of stages) and writes it
 * to the database on Save. The training is restored as a serialized object from saved state,
 * loaded by the id in the intent, or created empty when that id is 0. Stages are created or
 * replaced through StageActivity under REQUEST_STAGE and rebuilt from its result extras. After
 * every change the stages are renamed by position. Save validates the training, pads the second
 * player's points, deletes the stages removed since opening, then replaces the stored training as
 * a whole.
 */
package com.jalvotra.badmintoncourttraining;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.badmintoncourttraining.train.Point;
import com.jalvotra.badmintoncourttraining.train.Section;
import com.jalvotra.badmintoncourttraining.train.Stage;
import com.jalvotra.badmintoncourttraining.train.Training;

import java.util.ArrayList;
import java.util.List;

public class EditActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AbsListView.MultiChoiceModeListener, CheckBox.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Extra and bundle keys; PARAM_STAGE_INDEX is sent to the stage editor and read back from its
     * result, so a result without it is treated as a new stage and appended.
     */
    public static final String PARAM_TRAINING = "Training";
    public static final String PARAM_TRAINING_ID = "TrainingId";
    public static final String PARAM_STAGE = "Stage";
    public static final String PARAM_STAGE_INDEX = "StageIndex";
    public static final String PARAM_TWO_PLAYERS = "TwoPayers";

    /**
     * Request codes that let onActivityResult tell a stage result from a return from the section
     * screen.
     */
    private static final int REQUEST_STAGE = 1;
    private static final int REQUEST_SECTION = 2;

    /**
     * Id of the training being edited; 0 marks a new training.
     */
    private int trainingId;
    private Training training;
    /**
     * Stages checked in the current selection mode, collected through onItemCheckedStateChanged
     * and cleared when the mode ends.
     */
    private ArrayList<Stage> delStages = new ArrayList<>();
    // Stages removed from the training, deleted from the database only when it is saved
    private ArrayList<Stage> deletedStages = new ArrayList<>();
    /**
     * Backed directly by the training's own stage list, so adding or removing stages in the
     * training shows after notifyDataSetChanged.
     */
    private ArrayAdapter<Stage> adapter;
    private ArrayAdapter<Section> sectionAdapter;
    private ListView listView;
    private TextView textViewTrainingName;
    private CheckBox checkBoxTwoPlayers;
    private CheckBox checkBoxHelp;
    /**
     * Backs the spinner; index 0 is always a blank entry with id -1, followed by the sections from
     * the database.
     */
    private List<Section> sections = new ArrayList<>();
    private Database database;
    /**
     * Current spinner choice; the placeholder id -1 is what Save stores if no selection has been
     * reported yet.
     */
    private Section section = new Section(-1, null);
    private Spinner spinner;

    /**
     * Names follow position, e.g. the third stage becomes the localized stage word plus " 3", so
     * they are recomputed after every add, replace or delete.
     */
    private void setNames() {
        String s = getResources().getString(R.string.stage);
        for (int i = 0; i < training.getStageCount(); i++) {
            training.getStage(i).setName(s + " " + Integer.toString(i + 1));
        }
    }

    private void refreshStages() {
        setNames();
        adapter.notifyDataSetChanged();
    }

    /**
     * The blank entry is added first so that index 0 stands for no section and setSection(-1)
     * finds it.
     */
    private void loadSections() {
        sections.clear();
        sections.add(new Section(-1, ""));
        database.loadSections(sections);
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Linear search by id; returns -1 when no section matches.
     */
    private int getSectionIndex(int sectionId) {
        for (int i = 0; i < sections.size(); i++)
            if (sections.get(i).getId() == sectionId)
                return i;

        return -1;
    }

    /**
     * An unknown id leaves the spinner on its current entry.
     */
    private void setSection(int sectionId) {
        int sectionIndex = getSectionIndex(sectionId);
        if (sectionIndex != -1)
            spinner.setSelection(sectionIndex);
    }

    /**
     * Last first-player point of the last stage, or null when there are no stages or that stage
     * has none; a new stage starts from it.
     */
    private Point getPrevPoint1() {
        if (training.getStageCount() > 0) {
            Stage lastStage = training.getStage(training.getStageCount() - 1);
            if (lastStage.getPointCount1() > 0)
                return lastStage.getPoint1(lastStage.getPointCount1() - 1);
        }
        return null;
    }

    private Point getPrevPoint2() {
        if (training.getStageCount() > 0) {
            Stage lastStage = training.getStage(training.getStageCount() - 1);
            if (lastStage.getPointCount2() > 0)
                return lastStage.getPoint2(lastStage.getPointCount2() - 1);
        }
        return null;
    }

    /**
     * Only the first player's first point of the first stage is checked.
     */
    private boolean isFirstPointIsIntermediate() {
        return training.getStageCount() > 0 && training.getStage(0).getPointCount1() > 0
                && training.getStage(0).getPoint1(0).isIntermediate();
    }

    /**
     * True if either player's last point in the last stage is intermediate; false with no stages.
     */
    private boolean isLastPointIsIntermediate() {
        if (training.getStageCount() > 0) {
            Stage lastStage = training.getStage(training.getStageCount() - 1);

            boolean ret = false;
            if (lastStage.getPointCount1() > 0 && lastStage.getPoint1(lastStage.getPointCount1() - 1).isIntermediate())
                ret = true;
            if (lastStage.getPointCount2() > 0 && lastStage.getPoint2(lastStage.getPointCount2() - 1).isIntermediate())
                ret = true;

            return ret;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.setLanguage(this);
        setContentView(R.layout.activity_edit);

        database = new Database(this);

        Intent intent = getIntent();
        trainingId = intent.getIntExtra(PARAM_TRAINING_ID, 0);

        textViewTrainingName = findViewById(R.id.editTextTrainingName);

        checkBoxTwoPlayers = findViewById(R.id.checkBoxTwoPlayers);
        checkBoxHelp = findViewById(R.id.checkBoxTwoHelp);

        sectionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sections);
        sectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = findViewById(R.id.spinnerSections);
        spinner.setAdapter(sectionAdapter);
        spinner.setOnItemSelectedListener(this);
        // Sections must be loaded before setSection below, which searches this list.
        loadSections();

        findViewById(R.id.buttonAddSection).setOnClickListener(this);

        training = new Training();
        // Saved state wins over the intent, including the id.
        if (savedInstanceState != null) {
            trainingId = savedInstanceState.getInt(PARAM_TRAINING_ID, 0);
            training = (Training) savedInstanceState.getSerializable(PARAM_TRAINING);
        } else {
            // For a new training, preselect the section passed in; the default -1 selects the
            // blank entry.
            if (trainingId == 0) {
                int sectionId = getIntent().getIntExtra(SelectActivity.PARAM_SECTION_ID, -1);
                setSection(sectionId);
            } else {
                training = database.loadTraining(trainingId);
                textViewTrainingName.setText(training.getName());
                checkBoxTwoPlayers.setChecked(training.getTwoPlayers());
                checkBoxHelp.setChecked(training.getHelp());
                setSection(training.getSectionId());
            }
        }

        // Created only after the training is final, because the adapter keeps a reference to that
        // training's stage list.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, training.getStages());

        listView = findViewById(R.id.listViewStages);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);

        // A long press starts an action mode with the stage menu and allows checking several rows.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);

        // Numbers the names of loaded or restored stages.
        refreshStages();

        findViewById(R.id.buttonAddStage).setOnClickListener(this);
        findViewById(R.id.buttonEditSave).setOnClickListener(this);
        findViewById(R.id.buttonEditCancel).setOnClickListener(this);

        // Listeners are attached after the loaded values were applied, so setting them up does not
        // call back into the training.
        checkBoxTwoPlayers.setOnCheckedChangeListener(this);
        checkBoxHelp.setOnCheckedChangeListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(PARAM_TRAINING_ID, training.getId());
        outState.putSerializable(PARAM_TRAINING, training);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves like Cancel, without saving.
        if (item.getItemId() == android.R.id.home)
            finish();

        return true;
    }

    @Override
    public void onClick(View v) {

        Intent intent;
        switch (v.getId()) {
            // Index -1 marks a new stage; the last points of the previous stage are sent so the
            // new one can continue from them.
            case R.id.buttonAddStage:
                intent = new Intent(this, StageActivity.class);
                intent.putExtra(PARAM_STAGE_INDEX, -1);
                intent.putExtra(StageActivity.PARAM_POINT1, getPrevPoint1());
                intent.putExtra(StageActivity.PARAM_POINT2, getPrevPoint2());
                intent.putExtra(PARAM_TWO_PLAYERS, checkBoxTwoPlayers.isChecked());
                startActivityForResult(intent, REQUEST_STAGE);
                break;

            case R.id.buttonEditSave:
                // Checks run in order (name, stage count, first point, last point); the first
                // failure shows a message and returns without saving.
                training.setSectionId(section.getId());
                String name = textViewTrainingName.getText().toString();
                if (name.trim().isEmpty()) {
                    Toast.makeText(this, R.string.no_training_name, Toast.LENGTH_SHORT).show();
                    return;
                }
                training.setName(name);

                if (training.getStageCount() == 0) {
                    Toast.makeText(this, R.string.no_stages, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (isFirstPointIsIntermediate()) {
                    Toast.makeText(this, R.string.training_starts_with_intermediate_point, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isLastPointIsIntermediate()) {
                    Toast.makeText(this, R.string.training_ends_with_intermediate_point, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Pad the second player's points so both players have the same count per stage
                if (training.getTwoPlayers()) {
                    // Every stage is padded by its own difference. A negative difference adds
                    // nothing. Example: 3 first-player points and 1 second-player point gives 2
                    // added points.
                    for (int i = 0; i < training.getStageCount(); i++) {
                        // Non-intermediate points are compared, e.g. 3 against 1 adds 2 points at
                        // the second player's start position.
                        int count = training.getStage(i).getNotIntermediatePointCount1() - training.getStage(i).getNotIntermediatePointCount2();
                        for (int j = 0; j < count; j++)
                            training.getStage(i).addPoint2(new Point(BadmintonField.START_POSITION_X2,
                                    BadmintonField.START_POSITION_Y2));
                    }
                }

                // Removed stages are deleted first; an existing training record is then deleted
                // and the whole training inserted again, while a new one (id 0) is only inserted.
                for (Stage stage : deletedStages)
                    database.deleteStage(stage.getId());
                if (training.getId() != 0)
                    database.deleteTraining(training.getId());
                database.addTraining(training);
                finish();
                break;

            case R.id.buttonEditCancel:
                // Nothing is written, so stages removed in this session stay in the database.
                finish();
                break;

            case R.id.buttonAddSection:
                intent = new Intent(this, SectionActivity.class);
                startActivityForResult(intent, REQUEST_SECTION);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Stage stage;
        int index;
        switch (requestCode) {
            case REQUEST_STAGE:
                if (resultCode == RESULT_OK) {
                    // Points arrive as numbered extras: a count of 2 reads the keys PARAM_POINT1 +
                    // "0" and PARAM_POINT1 + "1", and likewise for the second player.
                    stage = new Stage();
                    stage.setSpeed(data.getFloatExtra(StageActivity.PARAM_SPEED, 0f));

                    int count = data.getIntExtra(StageActivity.PARAM_POINT_COUNT1, 0);
                    for (int i = 0; i < count; i++)
                        stage.addPoint1((Point) data.getSerializableExtra(StageActivity.PARAM_POINT1 + Integer.toString(i)));

                    count = data.getIntExtra(StageActivity.PARAM_POINT_COUNT2, 0);
                    for (int i = 0; i < count; i++)
                        stage.addPoint2((Point) data.getSerializableExtra(StageActivity.PARAM_POINT2 + Integer.toString(i)));

                    // -1 appends the stage; any other value replaces the stage at that position.
                    index = data.getIntExtra(PARAM_STAGE_INDEX, -1);
                    if (index == -1) {
                        training.addStage(stage);
                    } else {
                        training.setStage(index, stage);
                    }

                    refreshStages();
                }
                break;

            case REQUEST_SECTION:
                // Reloaded whatever the result code, so a new section appears in the spinner.
                loadSections();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position equals the stage index, since the adapter shows the training's list.
        Stage stage = training.getStage(position);
        Intent intent = new Intent(this, StageActivity.class);
        intent.putExtra(PARAM_STAGE_INDEX, position);
        intent.putExtra(PARAM_TWO_PLAYERS, checkBoxTwoPlayers.isChecked());
        // An existing stage is sent whole, with no previous points.
        intent.putExtra(PARAM_STAGE, stage);
        startActivityForResult(intent, REQUEST_STAGE);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Stages are only collected for positions that exist in the training.
        if (position < training.getStageCount()) {
            Stage stage = training.getStage(position);
            if (checked)
                delStages.add(stage);
            else
                delStages.remove(stage);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.stages, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu never changes while the mode is active.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delStage:
                // Stages leave the training at once; the database keeps them until Save, so Cancel
                // discards the deletion.
                for (Stage stage : delStages) {
                    deletedStages.add(stage);
                    training.removeStage(stage);
                }
                mode.finish();
                refreshStages();
                return true;

            case R.id.selectAllStages:
                // Checking through the list reports each item back to onItemCheckedStateChanged,
                // which collects the stages to delete. Rows already checked are skipped, since the
                // list reports them again and they would be collected twice.
                for (int i = 0; i < listView.getCount(); i++)
                    if (!listView.isItemChecked(i))
                        listView.setItemChecked(i, true);
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The list clears its checks without reporting them, so drop the selection here
        delStages.clear();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.checkBoxTwoPlayers:
                // The training follows the checkboxes at once; Save pads points based on this
                // flag.
                training.setTwoPlayers(isChecked);
                break;

            case R.id.checkBoxTwoHelp:
                training.setHelp(isChecked);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the sections list directly; position 0 gives the blank entry with id
        // -1.
        section = sections.get(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
