/*
 * Converts lists of trainings to and from XML: a BadmintonTraining root holds Training elements,
 * those hold Stage elements, and those hold Point1 and Point2 elements. Writing runs saveTraining,
 * then writeTraining, writeStage and writePoint through one XmlSerializer. Reading shares one
 * XmlPullParser through readTrainings, readTraining, readStage and readPoint. Each reader starts
 * where the previous one left the parser and stops, without consuming it, on a tag that belongs to
 * an enclosing level. The stream, reader and file loaders return null instead of throwing on
 * failure.
 */
package com.jalvotra.badmintoncourttraining.files;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import com.jalvotra.badmintoncourttraining.train.Point;
import com.jalvotra.badmintoncourttraining.train.Stage;
import com.jalvotra.badmintoncourttraining.train.Training;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class BadmintonXML {
    /**
     * On reading, tag and attribute values are found by these names; tags are compared ignoring
     * case.
     */
    private final static String TAG_BADMINTON_TRAINING = "BadmintonTraining";
    private final static String TAG_TRAINING = "Training";
    private final static String TAG_STAGE = "Stage";
    private final static String TAG_POINT1 = "Point1";
    private final static String TAG_POINT2 = "Point2";

    private final static String ATTR_VERSION = "version";
    private final static String ATTR_NAME = "name";
    private final static String ATTR_TWO_PLAYERS = "two_players";
    private final static String ATTR_HELP = "help";
    private final static String ATTR_SECTION = "section";
    private final static String ATTR_SPEED = "speed";
    private final static String ATTR_X = "x";
    private final static String ATTR_Y = "y";
    private final static String ATTR_INTERMEDIATE = "intermediate";
    private final static String ATTR_ATTACK = "attack";


    private static void writeTraining(XmlSerializer xmlSerializer, Training training) throws IOException {
        xmlSerializer.startTag(null, TAG_TRAINING);
        // A random training has no name; an empty one keeps it readable, as the reader skips a
        // training without a name.
        xmlSerializer.attribute(null, ATTR_NAME, training.getName() == null ? "" : training.getName());
        // Float.toString ignores the locale, so the version always uses a dot, which
        // Float.parseFloat accepts on reading.
        xmlSerializer.attribute(null, ATTR_VERSION, Float.toString(training.getVersion()));
        xmlSerializer.attribute(null, ATTR_TWO_PLAYERS, Boolean.toString(training.getTwoPlayers()));
        xmlSerializer.attribute(null, ATTR_HELP, Boolean.toString(training.getHelp()));
        // The section is written only when set; on reading, a missing attribute gives a null
        // section.
        if (training.getSectionName() != null)
            xmlSerializer.attribute(null, ATTR_SECTION, training.getSectionName());
        for (Stage stage : training.getStages())
            writeStage(xmlSerializer, stage);
        xmlSerializer.endTag(null, TAG_TRAINING);
    }

    private static void writeStage(XmlSerializer xmlSerializer, Stage stage) throws IOException {
        xmlSerializer.startTag(null, TAG_STAGE);
        // Locale.US keeps a dot as the decimal separator in every device locale, so parsing works
        // back; a speed of 0.5 is written as "0.50".
        xmlSerializer.attribute(null, ATTR_SPEED, String.format(Locale.US, "%.2f", stage.getSpeed()));
        for (Point point : stage.getPoints1())
            writePoint(xmlSerializer, point, true);
        for (Point point : stage.getPoints2())
            writePoint(xmlSerializer, point, false);
        xmlSerializer.endTag(null, TAG_STAGE);
    }

    private static void writePoint(XmlSerializer xmlSerializer, Point point, boolean isFirstPoint) throws IOException {
        xmlSerializer.startTag(null, isFirstPoint ? TAG_POINT1 : TAG_POINT2);
        // Coordinates are written with two decimals, so finer precision is lost on a save and
        // reload.
        xmlSerializer.attribute(null, ATTR_X, String.format(Locale.US, "%.2f", point.getX()));
        xmlSerializer.attribute(null, ATTR_Y, String.format(Locale.US, "%.2f", point.getY()));
        xmlSerializer.attribute(null, ATTR_INTERMEDIATE, Boolean.toString(point.isIntermediate()));
        xmlSerializer.attribute(null, ATTR_ATTACK, Boolean.toString(point.isAttack()));
        xmlSerializer.endTag(null, isFirstPoint ? TAG_POINT1 : TAG_POINT2);
    }

    private static boolean startTagEquals(XmlPullParser xmlPullParser, String tag)
            throws XmlPullParserException {
        // Matches only while the parser sits on a start tag; the two-name forms below let callers
        // test for either of two levels at once.
        return xmlPullParser.getEventType() == XmlPullParser.START_TAG
                && xmlPullParser.getName().equalsIgnoreCase(tag);
    }

    private static boolean startTagEquals(XmlPullParser xmlPullParser, String tag1, String tag2)
            throws XmlPullParserException {
        return xmlPullParser.getEventType() == XmlPullParser.START_TAG
                && (xmlPullParser.getName().equalsIgnoreCase(tag1) || xmlPullParser.getName().equalsIgnoreCase(tag2));
    }

    private static boolean endTagEquals(XmlPullParser xmlPullParser, String tag)
            throws XmlPullParserException {
        return xmlPullParser.getEventType() == XmlPullParser.END_TAG
                && xmlPullParser.getName().equalsIgnoreCase(tag);
    }

    private static boolean endTagEquals(XmlPullParser xmlPullParser, String tag1, String tag2)
            throws XmlPullParserException {
        return xmlPullParser.getEventType() == XmlPullParser.END_TAG
                && (xmlPullParser.getName().equalsIgnoreCase(tag1) || xmlPullParser.getName().equalsIgnoreCase(tag2));
    }

    private static List<Training> loadTrainingsFromXML(XmlPullParser xmlPullParser) {
        try {
            // Skips every event before the root. A document without a BadmintonTraining element
            // gives null, and so does any parse error, rather than a partial list.
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (startTagEquals(xmlPullParser, TAG_BADMINTON_TRAINING)) {
                    // readTrainings starts on the first event inside the root.
                    xmlPullParser.next();
                    return readTrainings(xmlPullParser);
                }
                xmlPullParser.next();
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static List<Training> readTrainings(XmlPullParser xmlPullParser)
            throws XmlPullParserException, IOException {
        // The list ends at the first null from readTraining, which comes at the root's end tag or
        // at the end of the document; an empty root gives an empty list.
        List<Training> trainings = new ArrayList<>();
        Training training = readTraining(xmlPullParser);
        while (training != null) {
            trainings.add(training);
            training = readTraining(xmlPullParser);
        }
        return trainings;
    }

    private static Training readTraining(XmlPullParser xmlPullParser)
            throws XmlPullParserException, IOException {
        // A language such as "en" makes the reader look for a name_en attribute first.
        String language = Locale.getDefault().getLanguage();

        while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (startTagEquals(xmlPullParser, TAG_TRAINING)) {
                String versionString = xmlPullParser.getAttributeValue(null, ATTR_VERSION);
                // Localized name first, then the default one
                String nameString = xmlPullParser.getAttributeValue(null, ATTR_NAME + "_" + language);
                if (nameString == null)
                    nameString = xmlPullParser.getAttributeValue(null, ATTR_NAME);
                boolean twoPlayers = Boolean.parseBoolean
                        (xmlPullParser.getAttributeValue(null, ATTR_TWO_PLAYERS));
                boolean help = Boolean.parseBoolean
                        (xmlPullParser.getAttributeValue(null, ATTR_HELP));
                String section = xmlPullParser.getAttributeValue(null, ATTR_SECTION);

                // A Training element with neither name attribute is not returned, and scanning
                // moves on.
                if (nameString != null) {
                    Training training = new Training(0, nameString, twoPlayers, help, -1, section);
                    try {
                        // A missing or unparsable version throws and is caught, leaving whatever
                        // version the constructor set.
                        training.setVersion(Float.parseFloat(versionString));
                    } catch (Exception e) {
                    }

                    xmlPullParser.next();
                    // A training is returned only if at least one stage could be read.
                    if (readStages(xmlPullParser, training))
                        return training;
                }
            }

            // The root's end tag ends the list of trainings.
            if (endTagEquals(xmlPullParser, TAG_BADMINTON_TRAINING)) {
                return null;
            }
            xmlPullParser.next();
        }
        return null;
    }

    private static boolean readStages(XmlPullParser xmlPullParser, Training training)
            throws XmlPullParserException, IOException {

        Stage stage = readStage(xmlPullParser);

        // At least one stage is required; after that, stages are added until readStage finds no
        // more.
        if (stage == null)
            return false;

        while (stage != null) {
            training.addStage(stage);
            stage = readStage(xmlPullParser);
        }

        return true;
    }

    private static Stage readStage(XmlPullParser xmlPullParser)
            throws XmlPullParserException, IOException {

        while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (startTagEquals(xmlPullParser, TAG_STAGE)) {
                String speedString = xmlPullParser.getAttributeValue(null, ATTR_SPEED);
                // An unparsable or missing speed skips this stage; the scan then passes over its
                // points to the next Stage tag.
                try {
                    float speed = Float.parseFloat(speedString);
                    Stage stage = new Stage(0, speed);

                    xmlPullParser.next();
                    // If the stage's first point cannot be read, null is returned, which also ends
                    // the training's stage list.
                    if (readPoints(xmlPullParser, stage))
                        return stage;
                    return null;

                } catch (NumberFormatException | NullPointerException e) {
                }
            }

            // The next Training tag, or the current one's end, stops the scan without being
            // consumed, so readTraining still sees it.
            if (startTagEquals(xmlPullParser, TAG_TRAINING)
                    || endTagEquals(xmlPullParser, TAG_TRAINING)) {
                return null;
            }
            xmlPullParser.next();
        }
        return null;
    }

    private static boolean readPoints(XmlPullParser xmlPullParser, Stage stage)
            throws XmlPullParserException, IOException {

        Point point = readPoint(xmlPullParser);

        // At least one point is required, as with stages.
        if (point == null)
            return false;

        while (point != null) {
            // Point1 and Point2 elements may be interleaved; each goes to its own list in document
            // order.
            if (point.isFirstPoint())
                stage.addPoint1(point);
            else
                stage.addPoint2(point);
            point = readPoint(xmlPullParser);
        }

        return true;
    }

    private static Point readPoint(XmlPullParser xmlPullParser)
            throws XmlPullParserException, IOException {

        while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (startTagEquals(xmlPullParser, TAG_POINT1, TAG_POINT2)) {
                String xString = xmlPullParser.getAttributeValue(null, ATTR_X);
                String yString = xmlPullParser.getAttributeValue(null, ATTR_Y);
                String intermediateString = xmlPullParser.getAttributeValue(null, ATTR_INTERMEDIATE);
                String attackString = xmlPullParser.getAttributeValue(null, ATTR_ATTACK);

                // The first malformed or missing coordinate ends the stage's point list.
                try {
                    float x = Float.parseFloat(xString);
                    float y = Float.parseFloat(yString);
                    Point point = new Point(x, y);
                    // Boolean.parseBoolean gives false for a missing attribute, so both flags
                    // default to off.
                    point.setIntermediate(Boolean.parseBoolean(intermediateString));
                    point.setAttack(Boolean.parseBoolean(attackString));
                    point.setFirstPoint(xmlPullParser.getName().equalsIgnoreCase(TAG_POINT1));

                    // Steps past this start tag so the next call finds the following point, not
                    // the same one.
                    xmlPullParser.next();
                    return point;

                } catch (NumberFormatException | NullPointerException e) {
                    return null;
                }
            }

            // A Stage or Training boundary ends the point list without being consumed, so
            // readStage can pick up the next Stage tag.
            if (startTagEquals(xmlPullParser, TAG_TRAINING, TAG_STAGE)
                    || endTagEquals(xmlPullParser, TAG_TRAINING, TAG_STAGE)) {
                return null;
            }
            xmlPullParser.next();
        }
        return null;
    }

    public static List<Training> loadTrainings(InputStream inputStream) {
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            // With a null encoding, the parser works out the encoding from the XML declaration or
            // the byte order.
            xpp.setInput(inputStream, null);
            return loadTrainingsFromXML(xpp);
        } catch (Exception e) {
            return null;
        }
    }

    public static List<Training> loadTrainings(Reader reader) {
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(reader);
            return loadTrainingsFromXML(xpp);
        } catch (Exception e) {
            return null;
        }
    }

    public static List<Training> loadTrainingsFromFile(String fileName) {
        File file = new File(fileName);
        // The reader is closed after parsing; a missing or unreadable file gives null.
        try (FileReader reader = new FileReader(file)) {
            return loadTrainings(reader);
        } catch (Exception e) {
            return null;
        }
    }

    public static List<Training> loadTrainingsFromRes(Context context, int id) {
        // Parses the compiled XML resource with its own parser, which is closed afterwards; a
        // parse failure gives null through loadTrainingsFromXML.
        try (XmlResourceParser parser = context.getResources().getXml(id)) {
            return loadTrainingsFromXML(parser);
        }
    }

    /**
     * Returns false when writing fails.
     */
    public static boolean saveTraining(List<Training> trainings, OutputStream outputStream) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        try {
            xmlSerializer.setOutput(outputStream, "UTF-8");
            // This is an optional XmlPull feature; if the serializer rejects it, the exception is
            // caught and the method returns false.
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, TAG_BADMINTON_TRAINING);
            for (Training training : trainings)
                writeTraining(xmlSerializer, training);
            xmlSerializer.endTag(null, TAG_BADMINTON_TRAINING);
            xmlSerializer.endDocument();
            // flush pushes the buffered XML to the stream without closing it, so a stream such as
            // Messager's socket output stays usable.
            xmlSerializer.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates or truncates the file, then writes the whole list. Returns false when the file cannot
     * be opened or written.
     */
    public static boolean saveTrainingToFile(List<Training> trainings, String fileName) {
        File file = new File(fileName);
        try {
            // A failure here is ignored; FileOutputStream then creates or truncates the file
            // itself, or fails and returns false.
            file.createNewFile();
        } catch (Exception e) {
        }

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            return false;
        }

        // saved also becomes false if flushing or closing fails, so true means the whole document
        // reached the file stream.
        boolean saved = saveTraining(trainings, outputStream);

        try {
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            saved = false;
        }
        return saved;
    }
}
