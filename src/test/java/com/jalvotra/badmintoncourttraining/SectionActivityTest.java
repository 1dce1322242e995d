/*
 * Inserts two sections directly into the database, opens SectionActivity, and deletes the first
 * row through the long-press action menu. It then reloads the sections from the database, which
 * proves the deletion reached storage and not only the list.
 */
package com.jalvotra.badmintoncourttraining;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.jalvotra.badmintoncourttraining.train.Section;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SectionActivityTest {

    @Test
    public void longPressDeletesASection() {
        Database database = new Database(RuntimeEnvironment.getApplication());
        database.insertSection("Drills");
        database.insertSection("Games");
        SectionActivity activity = Robolectric.buildActivity(SectionActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewSections);
        assertEquals(2, list.getCount());

        // Row 0 is "Drills", so only "Games" may remain, both in the list and in the database.
        TestSupport.longPressAction(list, 0, R.id.delSection);

        assertEquals(1, list.getCount());
        List<Section> sections = new ArrayList<>();
        database.loadSections(sections);
        assertEquals("[Games]", sections.toString());
    }
}
