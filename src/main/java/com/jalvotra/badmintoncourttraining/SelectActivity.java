/*
 * Shows the trainings of the section chosen in the spinner, and what a tap does depends on the
 * select type read in onCreate. In EDIT mode a tap opens EditActivity, an add button and a
 * file-load menu appear, and a multi-choice action mode deletes, saves or selects all rows. In the
 * other modes a tap or a random training starts TrainingActivity. The section field, the two lists
 * backing the adapters and selectedTrainings are shared across callbacks. selectedTrainings is
 * filled by check events and read by delete and by the save result that comes back from
 * FileActivity.
 */
package com.jalvotra.badmintoncourttraining;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalvotra.badmintoncourttraining.files.BadmintonXML;
import com.jalvotra.badmintoncourttraining.train.Section;
import com.jalvotra.badmintoncourttraining.train.Training;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener, AdapterView.OnItemSelectedListener {

    public static final String PARAM_SECTION_ID = "SectionId";
    public static final String PARAM_SELECT_TYPE = "SelectType";

    /**
     * Values passed in PARAM_SELECT_TYPE; a missing extra gives 0, which matches none of them, so
     * no add button shows and no training type is put on the TrainingActivity intent.
     */
    public static final int TRAINING = 1;
    public static final int TRAINING_TWO_DEVICES = 2;
    public static final int EDIT = 3;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the returning screens apart
     * by these.
     */
    private static final int REQUEST_EDIT_TRAINING = 1;
    private static final int REQUEST_OPEN_FILE = 2;
    private static final int REQUEST_SAVE_FILE = 3;
    private static final int REQUEST_RANDOM_TRAINING = 4;

    private Database database;
    private ArrayAdapter<Training> adapter;
    private ArrayAdapter<Section> sectionAdapter;
    private ListView listView;
    private List<Training> trainingList = new ArrayList<>();
    /**
     * Trainings checked in the action mode; it is kept after the mode ends so a save can still use
     * it once FileActivity returns.
     */
    private ArrayList<Training> selectedTrainings = new ArrayList<>();
    private int selectType;
    private ArrayList<Section> sections = new ArrayList<>();
    private ActionMode actionMode;
    /**
     * Current spinner section; its id -1 matches the "all" entry that loadSections puts first, so
     * the starting value and the first entry agree.
     */
    private Section section = new Section(-1, null);

    /**
     * Refills the backing list in place, because the adapter holds this same list object; onCreate
     * never calls it, so rows first appear through onItemSelected or onActivityResult.
     */
    private void loadTrainingList() {
        trainingList.clear();
        database.loadTrainingList(trainingList, section.getId());
        adapter.notifyDataSetChanged();
    }

    /**
     * A null result means the file could not be read; an empty list is not an error but shows no
     * success message, and the spinner and rows are reloaded either way.
     */
    private void loadTrainingsFromFile(String fileName) {
        List<Training> trainings = BadmintonXML.loadTrainingsFromFile(fileName);
        if (trainings == null) {
            Toast.makeText(this, R.string.load_training_error, Toast.LENGTH_LONG).show();
        } else {
            for (Training t : trainings) {
                addTraining(t);
            }
            if (!trainings.isEmpty())
                Toast.makeText(this, R.string.load_training_success, Toast.LENGTH_LONG).show();
            loadSections();
            loadTrainingList();
        }
    }

    /**
     * Resolves a training's section by name before storing it. The probe carries id 0, so a match
     * depends on how Section defines equality. When no match is found, the section is inserted and
     * the sections are reloaded at once, so during one import two trainings naming the same new
     * section insert it only once: the first inserts and reloads, the second finds it by index.
     */
    private void addTraining(Training t) {
        String sectionName = t.getSectionName();
        if (sectionName != null) {
            int id;
            Section section = new Section(0, sectionName);
            int index = sections.indexOf(section);
            if (index == -1) {
                id = database.insertSection(sectionName);
                loadSections();
            }
            else
                id = sections.get(index).getId();
            t.setSectionId(id);
        }
        database.addTraining(t);
    }

    /**
     * Sorts the selection in place, so the file lists trainings in Training's natural order, not
     * in the order they were checked.
     */
    private void saveTrainings(String fileName) {
        Collections.sort(selectedTrainings);
        if (!BadmintonXML.saveTrainingToFile(selectedTrainings, fileName))
            Toast.makeText(this, R.string.save_training_error, Toast.LENGTH_LONG).show();
    }

    /**
     * The first four entries have ids -1 to -4 and come from string resources;
     * database.loadSections appends the stored sections after them, and their ids are then used as
     * the filter in loadTrainingList.
     */
    private void loadSections() {
        sections.clear();
        sections.add(new Section(-1, getResources().getString(R.string.all)));
        sections.add(new Section(-2, getResources().getString(R.string.one_player)));
        sections.add(new Section(-3, getResources().getString(R.string.two_players)));
        sections.add(new Section(-4, getResources().getString(R.string.default_trainings)));
        database.loadSections(sections);
        sectionAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.setLanguage(this);
        setContentView(R.layout.activity_select);

        database = new Database(this);

        // On first start the type comes from the launching intent; after recreation it comes from
        // the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            selectType = intent.getIntExtra(PARAM_SELECT_TYPE, 0);
        } else {
            selectType = savedInstanceState.getInt(PARAM_SELECT_TYPE, 0);
        }

        Button buttonAddTraining = findViewById(R.id.buttonAddTraining);
        buttonAddTraining.setVisibility(selectType == EDIT ? View.VISIBLE : View.GONE);
        buttonAddTraining.setOnClickListener(this);

        Button buttonRandomTraining = findViewById(R.id.buttonRandomTraining);
        buttonRandomTraining.setVisibility(selectType == EDIT ? View.GONE : View.VISIBLE);
        buttonRandomTraining.setOnClickListener(this);

        Spinner spinnerSections = findViewById(R.id.spinnerSections);
        sectionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sections);
        sectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSections.setAdapter(sectionAdapter);
        spinnerSections.setOnItemSelectedListener(this);

        // Only sectionAdapter is touched here, so it can run before the training adapter exists.
        loadSections();

        listView = findViewById(R.id.listViewTraining);

        // The activated layout lets checked rows show their state in the multi-choice mode that
        // only EDIT uses.
        if (selectType == EDIT)
            adapter = new ArrayAdapter<>
                    (this, android.R.layout.simple_list_item_activated_1, trainingList);
        else
            adapter = new ArrayAdapter<>
                    (this, android.R.layout.simple_list_item_1, trainingList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        if (selectType == EDIT) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(this);
        }

        Button buttonBack = findViewById(R.id.buttonSelectBack);
        buttonBack.setOnClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PARAM_SELECT_TYPE, selectType);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In the other modes no menu is shown, so loading from a file is only possible while
        // editing.
        if (selectType == EDIT) {
            getMenuInflater().inflate(R.menu.select, menu);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.loadTraining:
                Intent intent = new Intent(this, FileActivity.class);
                intent.putExtra(FileActivity.PARAM_OPEN, true);
                startActivityForResult(intent, REQUEST_OPEN_FILE);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonAddTraining:
                Intent intent = new Intent(this, EditActivity.class);
                // Id 0 is sent when adding, where a list tap sends the tapped training's id; the
                // current section id goes along in both cases.
                intent.putExtra(EditActivity.PARAM_TRAINING_ID, 0);
                intent.putExtra(PARAM_SECTION_ID, section.getId());
                startActivityForResult(intent, REQUEST_EDIT_TRAINING);
                break;
            case R.id.buttonSelectBack:
                finish();
                break;
            case R.id.buttonRandomTraining:
                intent = new Intent(this, RandomTrainingActivity.class);
                startActivityForResult(intent, REQUEST_RANDOM_TRAINING);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final int trainingId = trainingList.get(position).getId();
        if (selectType == EDIT) {
            Intent intent = new Intent(this, EditActivity.class);
            intent.putExtra(EditActivity.PARAM_TRAINING_ID, trainingId);
            intent.putExtra(PARAM_SECTION_ID, section.getId());
            startActivityForResult(intent, REQUEST_EDIT_TRAINING);
        } else {
            Intent intent = new Intent(this, TrainingActivity.class);
            // TrainingType is LOCALE for TRAINING and TRAINER for TRAINING_TWO_DEVICES; the same
            // mapping is used for random trainings.
            if (selectType == TRAINING) {
                intent.putExtra(TrainingActivity.PARAM_TRAINING_TYPE, TrainingActivity.LOCALE);
            }
            if (selectType == TRAINING_TWO_DEVICES) {
                intent.putExtra(TrainingActivity.PARAM_TRAINING_TYPE, TrainingActivity.TRAINER);
            }
            intent.putExtra(MainActivity.PARAM_TRAINING_ID, trainingId);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // The list is reloaded whatever the result code, and sections too, since editing can
            // create a section.
            case REQUEST_EDIT_TRAINING:
                loadSections();
                loadTrainingList();
                break;
            case REQUEST_OPEN_FILE:
                if (resultCode == RESULT_OK)
                    loadTrainingsFromFile(intent.getStringExtra(FileActivity.PARAM_FILE_NAME));
                break;
            case REQUEST_SAVE_FILE:
                // The selection is cleared even when the file screen is cancelled, so the next
                // action mode starts empty either way.
                if (resultCode == RESULT_OK)
                    saveTrainings(intent.getStringExtra(FileActivity.PARAM_FILE_NAME));
                selectedTrainings.clear();
                break;
            case REQUEST_RANDOM_TRAINING:
                if (resultCode == RESULT_OK) {
                    // The random screen returns a whole Training object, not an id, so it is
                    // forwarded under PARAM_TRAINING instead of PARAM_TRAINING_ID.
                    Training training = (Training) intent.getSerializableExtra(EditActivity.PARAM_TRAINING);
                    Intent trainingIntent = new Intent(this, TrainingActivity.class);
                    if (selectType == TRAINING) {
                        trainingIntent.putExtra(TrainingActivity.PARAM_TRAINING_TYPE, TrainingActivity.LOCALE);
                    }
                    if (selectType == TRAINING_TWO_DEVICES) {
                        trainingIntent.putExtra(TrainingActivity.PARAM_TRAINING_TYPE, TrainingActivity.TRAINER);
                    }
                    trainingIntent.putExtra(EditActivity.PARAM_TRAINING, training);
                    startActivity(trainingIntent);
                }
        }
    }

    /**
     * Removal relies on Training equality to find the entry added when the row was checked.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
        Training training = trainingList.get(position);
        if (checked)
            selectedTrainings.add(training);
        else
            selectedTrainings.remove(training);

    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.trainings, menu);
        this.actionMode = actionMode;
        // The list clears its checks without reporting them when a mode ends, and saving still
        // needs the old selection after that, so it is dropped only when a new one begins.
        selectedTrainings.clear();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // False tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.delTraining:
                // Each checked training is deleted from the database and from the backing list;
                // the list is then reloaded after the mode ends so the rows match the database.
                for (Training t : selectedTrainings) {
                    database.deleteTraining(t.getId());
                    trainingList.remove(t);
                }
                actionMode.finish();
                loadTrainingList();
                selectedTrainings.clear();
                return true;
            case R.id.saveTraining:
                Intent intent = new Intent(this, FileActivity.class);
                intent.putExtra(FileActivity.PARAM_OPEN, false);
                // With exactly one training checked, its name is offered as the file name.
                if (selectedTrainings.size() == 1)
                    intent.putExtra(FileActivity.PARAM_FILE_NAME, selectedTrainings.get(0).getName());
                startActivityForResult(intent, REQUEST_SAVE_FILE);
                // Ending the mode here does not lose the selection, because only a new mode or the
                // save result clears it.
                actionMode.finish();
                return true;
            case R.id.selectAllTraining:
                // Rows are checked through the list view so that the selection listener records
                // each one in selectedTrainings. The list reports every call, so rows already
                // checked are skipped, or they would be recorded twice.
                for (int i = 0; i < listView.getCount(); i++)
                    if (!listView.isItemChecked(i))
                        listView.setItemChecked(i, true);
                return true;
            default:
               return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Checked positions refer to the old rows, so the mode is ended and the choices are
        // cleared before the list is reloaded for the new section.
        section = sections.get(position);
        if (actionMode != null)
            actionMode.finish();
        listView.clearChoices();
        loadTrainingList();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
