/*
 * Manages stored sections. Add inserts the trimmed name into Database and reloads the list. A long
 * press starts a multi-choice action mode, whose checked rows collect in delSections and are
 * deleted together from its menu. The adapter shows the sections list itself, so every reload
 * refills that same list object and then notifies the adapter. delSections is emptied whenever the
 * action mode ends, by delete or by dismissal.
 */
package com.jalvotra.badmintoncourttraining;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvotra.badmintoncourttraining.train.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored sections: a name and Add store a new one, a long press selects sections to
 * delete.
 */
public class SectionActivity extends AppCompatActivity implements View.OnClickListener,
        AbsListView.MultiChoiceModeListener {

    private Database database;
    /**
     * Backing list of the adapter, so it must be refilled in place; assigning a new list would
     * leave the adapter showing the old one.
     */
    private List<Section> sections = new ArrayList<>();
    /**
     * Sections checked in the current action mode. Unchecking removes by Section.equals, which
     * compares names, so the first entry with that name is dropped.
     */
    private ArrayList<Section> delSections = new ArrayList<>();
    private ArrayAdapter<Section> adapter;
    private EditText editTextSectionName;

    /**
     * Clears and refills the list the adapter holds, then notifies it. It needs both database and
     * adapter to exist already.
     */
    private void loadSections() {
        sections.clear();
        database.loadSections(sections);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.setLanguage(this);
        setContentView(R.layout.activity_section);

        // Created before loadSections is first called, since that call reads through it.
        database = new Database(this);

        editTextSectionName = findViewById(R.id.editTextSectionName);
        findViewById(R.id.buttonSectionAdd).setOnClickListener(this);
        findViewById(R.id.buttonSectionBack).setOnClickListener(this);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, sections);
        ListView listView = findViewById(R.id.listViewSections);
        listView.setAdapter(adapter);
        // In this mode a long press starts the action mode, and each check or uncheck calls back
        // into this class.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        loadSections();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonSectionAdd:
                // Trimmed, so a name of only spaces counts as empty: it shows a toast and inserts
                // nothing.
                String name = editTextSectionName.getText().toString().trim();
                if (name.isEmpty()) {
                    Toast.makeText(this, R.string.no_section_name, Toast.LENGTH_SHORT).show();
                    return;
                }
                database.insertSection(name);
                // Clears the field so the next name starts fresh, then reloads to show the new
                // row.
                editTextSectionName.setText("");
                loadSections();
                break;
            case R.id.buttonSectionBack:
                finish();
                break;
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // position indexes sections, which matches the adapter rows because the list is not
        // reloaded while the mode is open.
        if (checked)
            delSections.add(sections.get(position));
        else
            delSections.remove(sections.get(position));
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.sections, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false because the menu built in onCreateActionMode never needs changing afterwards.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.delSection) {
            // Deletes by id before mode.finish(), because finishing calls onDestroyActionMode,
            // which empties delSections.
            for (Section section : delSections)
                database.deleteSection(section.getId());
            mode.finish();
            loadSections();
            return true;
        }
        // Any other item is left unhandled and the action mode stays open.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        delSections.clear();
    }
}
