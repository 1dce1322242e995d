/*
 * Walks through the training editor list, a SelectActivity in EDIT mode: opening a training,
 * saving selected trainings to a .bct file, a save that fails, deleting, and loading the file
 * back. Each step that leaves the list is finished by building the started activity from its
 * intent and returning its result with receiveResult, so the list's own result handling runs. The
 * second test checks that an ended selection is not carried into a new one. Both tests start
 * MainActivity first so that its first-start trainings are stored.
 */
package com.jalvotra.badmintoncourttraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.jalvotra.badmintoncourttraining.files.BadmintonFile;
import com.jalvotra.badmintoncourttraining.train.Point;
import com.jalvotra.badmintoncourttraining.train.Section;
import com.jalvotra.badmintoncourttraining.train.Stage;
import com.jalvotra.badmintoncourttraining.train.Training;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectEditorTest {

    @Test
    public void saveTrainingsToAFileDeleteThemAndLoadThemBack() {
        // The first start stores its trainings; together with the one added below, the list holds
        // 4 rows.
        Robolectric.buildActivity(MainActivity.class).setup();
        Database database = new Database(RuntimeEnvironment.getApplication());
        // The id returned by insertSection becomes the new training's section.
        Training own = new Training(0, "Own drill", false, false, database.insertSection("Drills"), null);
        own.addStage(new Stage(0, 7f));
        own.getStage(0).addPoint1(new Point(1f, 2f));
        database.addTraining(own);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectActivity.class);
        intent.putExtra(SelectActivity.PARAM_SELECT_TYPE, SelectActivity.EDIT);
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, intent).setup().get();
        ListView list = select.findViewById(R.id.listViewTraining);
        assertEquals(4, list.getCount());

        // A tap opens the training in the editor.
        shadowOf(list).performItemClick(0);
        Intent edit = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the id of the tapped training.
        assertEquals(((Training) list.getItemAtPosition(0)).getId(), edit.getIntExtra(EditActivity.PARAM_TRAINING_ID, 0));

        // Long press, select all, save to a file.
        TestSupport.longPressAction(list, 0, R.id.selectAllTraining);
        TestSupport.longPressAction(list, 0, R.id.saveTraining);
        Intent saveRequest = shadowOf(select).getNextStartedActivityForResult().intent;
        FileActivity save = Robolectric.buildActivity(FileActivity.class, saveRequest).setup().get();
        save.findViewById(R.id.buttonFileSave).performClick();
        // With no file name, Save shows a toast and leaves the screen open instead of returning a
        // result.
        assertEquals(save.getString(R.string.no_file_name), ShadowToast.getTextOfLatestToast());
        ((EditText) save.findViewById(R.id.editTextFileName)).setText("all");
        save.findViewById(R.id.buttonFileSave).performClick();
        shadowOf(select).receiveResult(saveRequest, Activity.RESULT_OK, shadowOf(save).getResultIntent());
        // The file appears in the external storage root with ".bct" added to the typed name, once
        // the list has handled the returned name.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "all.bct").isFile());

        // Into a folder that is not there the save fails, and says so.
        TestSupport.longPressAction(list, 0, R.id.saveTraining);
        saveRequest = shadowOf(select).getNextStartedActivityForResult().intent;
        save = Robolectric.buildActivity(FileActivity.class, saveRequest).setup().get();
        ((EditText) save.findViewById(R.id.editTextFileName)).setText("missing/all");
        save.findViewById(R.id.buttonFileSave).performClick();
        shadowOf(select).receiveResult(saveRequest, Activity.RESULT_OK, shadowOf(save).getResultIntent());
        // The error toast comes from the list after it receives the name, not from the file
        // screen.
        assertEquals(select.getString(R.string.save_training_error), ShadowToast.getTextOfLatestToast());

        // Long press, select all, delete; then the section goes too, and the editor is opened anew.
        TestSupport.longPressAction(list, 0, R.id.selectAllTraining);
        TestSupport.longPressAction(list, 0, R.id.delTraining);
        // Deleting all selected rows empties the list, including the first-start trainings.
        assertEquals(0, list.getCount());
        List<Section> sections = new ArrayList<>();
        database.loadSections(sections);
        // Deleting the first stored section means the load below has to create a section for the
        // file's trainings.
        database.deleteSection(sections.get(0).getId());
        // A fresh list is built so that its section spinner is filled from the reduced data.
        select = Robolectric.buildActivity(SelectActivity.class, intent).setup().get();
        list = select.findViewById(R.id.listViewTraining);
        assertEquals(0, list.getCount());

        // Menu: load the file back, twice; its section is made once, then reused.
        for (int i = 0; i < 2; i++) {
            select.onOptionsItemSelected(new RoboMenuItem(R.id.loadTraining));
            Intent openRequest = shadowOf(select).getNextStartedActivityForResult().intent;
            FileActivity open = Robolectric.buildActivity(FileActivity.class, openRequest).setup().get();
            ListView files = open.findViewById(R.id.listViewFiles);
            // The file list is searched by name because other files may be listed; the matching
            // click sets the result read just after.
            for (int f = 0; f < files.getCount(); f++)
                if (((BadmintonFile) files.getItemAtPosition(f)).getName().equals("all.bct"))
                    shadowOf(files).performItemClick(f);
            shadowOf(select).receiveResult(openRequest, Activity.RESULT_OK, shadowOf(open).getResultIntent());
            assertEquals(select.getString(R.string.load_training_success), ShadowToast.getTextOfLatestToast());
        }
        // Two loads of the 4 saved trainings give 8 rows.
        assertEquals(8, list.getCount());
        Spinner spinner = select.findViewById(R.id.spinnerSections);
        assertEquals(5, spinner.getCount());
        spinner.setSelection(4);
        // Running the main looper delivers the pending spinner selection, so the list is filtered
        // before it is counted.
        ShadowLooper.idleMainLooper();
        // The last section holds "Own drill" from each load: 2 rows, showing that both loads
        // placed it in one section.
        assertEquals(2, list.getCount());
        assertEquals("Own drill", list.getItemAtPosition(0).toString());
    }

    @Test
    public void aNewSelectionDeletesOnlyItsOwnRows() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectActivity.class);
        intent.putExtra(SelectActivity.PARAM_SELECT_TYPE, SelectActivity.EDIT);
        ListView list = Robolectric.buildActivity(SelectActivity.class, intent).setup().get()
                .findViewById(R.id.listViewTraining);
        String first = list.getItemAtPosition(0).toString();
        // Row 0 is checked, and then that selection mode is ended through the private
        // mChoiceActionMode read by reflection.
        list.setItemChecked(0, true);
        ((ActionMode) TestSupport.get(list, "mChoiceActionMode")).finish();
        // A new long press on row 1 must delete only row 1, so 3 rows become 2 and row 0 keeps its
        // name.
        TestSupport.longPressAction(list, 1, R.id.delTraining);
        assertEquals(2, list.getCount());
        assertEquals(first, list.getItemAtPosition(0).toString());
    }
}
