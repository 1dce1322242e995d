/*
 * Robolectric test of FileActivity in open mode. It builds a small tree in external storage and
 * checks which entries the list shows, how folder clicks and Back move the shown path, and that
 * choosing a file returns its full path.
 */
package com.jalvotra.badmintoncourttraining;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotra.badmintoncourttraining.files.BadmintonFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {

    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            names.append(((BadmintonFile) list.getItemAtPosition(i)).getName()).append(' ');
        return names.toString().trim();
    }

    @Test
    public void openBrowsesFoldersAndBctFilesOnly() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File plans = new File(root, "plans");
        plans.mkdirs();
        // notes.txt lacks the extension and .hidden.bct starts with a dot; neither is listed.
        for (String name : new String[] {"b.bct", "notes.txt", ".hidden.bct"})
            new File(plans, name).createNewFile();
        new File(root, "a.BCT").createNewFile();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileActivity.class);
        intent.putExtra(FileActivity.PARAM_OPEN, true);
        FileActivity activity = Robolectric.buildActivity(FileActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listViewFiles);
        TextView path = activity.findViewById(R.id.textViewPath);
        // The folder comes first, as BadmintonFile orders entries. a.BCT is listed, so the
        // extension match ignores case.
        assertEquals("plans a.BCT", names(list));
        // The path is shown relative to the storage root, which reads as "/".
        assertEquals("/", path.getText().toString());

        // Clicking a folder row enters it and shows its path; Back returns to the parent.
        shadowOf(list).performItemClick(0);
        assertEquals("b.bct", names(list));
        assertEquals("/plans", path.getText().toString());
        activity.findViewById(R.id.buttonFileBack).performClick();
        assertEquals("plans a.BCT", names(list));

        // The first click enters plans, and the second picks b.bct, returning its full path under
        // PARAM_FILE_NAME.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(0);
        assertEquals(new File(plans, "b.bct").getPath(),
                shadowOf(activity).getResultIntent().getStringExtra(FileActivity.PARAM_FILE_NAME));
    }
}
