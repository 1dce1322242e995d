/*
 * Round-trips trainings through BadmintonXML and checks how loading treats damaged input. The
 * first test saves one training to a byte stream and loads it back. The second feeds a
 * hand-written document that mixes good and bad trainings, read under a Russian default locale.
 * The default locale is saved when the test instance is made and restored after each test, so the
 * change cannot leak into other tests.
 */
package com.jalvotra.badmintoncourttraining.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvotra.badmintoncourttraining.train.Point;
import com.jalvotra.badmintoncourttraining.train.Stage;
import com.jalvotra.badmintoncourttraining.train.Training;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BadmintonXMLTest {

    /**
     * Captured at construction, before any test changes the default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void writtenTrainingsReadBack() {
        Training training = new Training(0, "Pair", true, true, 3, "Drills");
        // The speed of 1.5 is checked again after the reload.
        Stage stage = new Stage(0, 1.5f);
        Point attack = new Point(1.234f, 2f);
        attack.setAttack(true);
        stage.addPoint1(attack);
        Point intermediate = new Point(3f, 4f);
        intermediate.setIntermediate(true);
        stage.addPoint1(intermediate);
        stage.addPoint2(new Point(5f, 6f));
        training.addStage(stage);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One training, saved to memory, is the whole document that is read back next.
        BadmintonXML.saveTraining(List.of(training), out);

        List<Training> read = BadmintonXML.loadTrainings(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(1, read.size());
        Training back = read.get(0);
        assertEquals("Pair", back.getName());
        assertTrue(back.getTwoPlayers());
        assertTrue(back.getHelp());
        assertEquals("Drills", back.getSectionName());
        // The version read back equals Training.VERSION, though the constructor set none.
        assertEquals(Training.VERSION, back.getVersion(), 0f);
        Stage backStage = back.getStage(0);
        assertEquals(1.5f, backStage.getSpeed(), 0f);
        assertEquals(2, backStage.getPointCount1());
        // 1.234 comes back as 1.23: the test expects x to keep two decimals.
        assertEquals(1.23f, backStage.getPoint1(0).getX(), 0f);
        assertTrue(backStage.getPoint1(0).isAttack());
        assertTrue(backStage.getPoint1(1).isIntermediate());
        assertEquals(1, backStage.getPointCount2());
        assertEquals(6f, backStage.getPoint2(0).getY(), 0f);
    }

    @Test
    public void badPartsAreSkippedAndTheLocalNameWins() {
        // With Russian as the default, the name_ru attribute is expected to win over name.
        Locale.setDefault(new Locale("ru"));
        // Of the four trainings, only the lower-case one and Short are expected back; the nameless
        // one and the one without a stage are dropped. The Unknown child is skipped.
        String xml = "<?xml version=\"1.0\"?><BadmintonTraining>"
                + "<Training two_players=\"false\"><Stage speed=\"5\"><Point1 x=\"1\" y=\"1\"/></Stage></Training>"
                + "<Training name=\"No stage\"><Note/></Training>"
                + "<training NAME=\"x\" name=\"Good\" name_ru=\"Хорошая\" version=\"2.0\">"
                + "<Stage speed=\"fast\"><Point1 x=\"9\" y=\"9\"/></Stage><Stage><Point1 x=\"9\" y=\"9\"/></Stage>"
                + "<Stage speed=\"6\"><Unknown/><Point1 x=\"1\" y=\"2\"/><Point1 x=\"bad\" y=\"2\"/>"
                + "<Point1 x=\"7\" y=\"7\"/></Stage></training>"
                + "<Training name=\"Short\"><Stage speed=\"7\"><Point1 x=\"1\" y=\"1\"/><Point1 x=\"2\"/></Stage></Training>"
                + "</BadmintonTraining>";

        List<Training> read = BadmintonXML.loadTrainings(new StringReader(xml));
        assertEquals(2, read.size());
        Training good = read.get(0);
        assertEquals("Хорошая", good.getName());
        assertEquals(2.0f, good.getVersion(), 0f);
        // A missing two_players attribute reads as false.
        assertFalse(good.getTwoPlayers());
        // The stages with speed fast and with no speed are dropped, leaving only the speed 6
        // stage.
        assertEquals(1, good.getStageCount());
        assertEquals(6f, good.getStage(0).getSpeed(), 0f);
        // The first malformed point ends the stage's list.
        assertEquals(1, good.getStage(0).getPointCount1());
        // So does a point without y.
        assertEquals(1, read.get(1).getStage(0).getPointCount1());

        // Text that is not XML yields null, while a root with no trainings yields an empty list.
        assertNull(BadmintonXML.loadTrainings(new StringReader("not xml at all")));
        assertTrue(BadmintonXML.loadTrainings(new StringReader("<BadmintonTraining/>")).isEmpty());
    }
}
