/*
 * Stores badminton trainings in SQLite as a four-level tree: sections, trainings, stages and
 * points, each child row holding its parent's _id in a column with a FOREIGN KEY clause. Each
 * insert, update and delete helper opens the writable database, changes one table and closes it
 * again, and addTraining chains these helpers to save a whole Training. Reading starts at
 * loadTraining, which joins in the section name and then fills stages and points through
 * loadStages and loadPoints on the same open database. loadTrainingList calls loadTraining once
 * per matching row while its own cursor is still open.
 */
package com.jalvotra.badmintoncourttraining;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.jalvotra.badmintoncourttraining.train.Point;
import com.jalvotra.badmintoncourttraining.train.Section;
import com.jalvotra.badmintoncourttraining.train.Stage;
import com.jalvotra.badmintoncourttraining.train.Training;

import java.util.List;

/**
 * BaseColumns supplies _ID, the "_id" primary key column that every table here uses.
 */
public class Database extends SQLiteOpenHelper implements BaseColumns {

    private static final String DATABASE_NAME = "BadmintonTraining.db";
    /**
     * onUpgrade does nothing, so raising this number leaves any existing tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Each indented name is a column of the table named just above it. Some column names repeat
     * across tables ("name", "num"). The raw query in loadTraining writes these names out
     * literally, so renaming a table or column here also means changing that query.
     */
    private final String TABLE_TRAINING = "training";
    private final String   TRAINING_NAME = "name";
    private final String   TRAINING_TWO_PLAYERS = "two_players";
    private final String   TRAINING_HELP = "help";
    private final String   TRAINING_INNER = "inner";
    private final String   TRAINING_SECTION_ID = "section_id";

    private final String TABLE_STAGES = "stages";
    private final String   STAGES_NUM = "num";
    private final String   STAGES_SPEED = "speed";
    private final String   STAGES_TRAINING_ID = "training_id";

    private final String TABLE_POINTS = "points";
    private final String   POINTS_NUM = "num";
    private final String   POINTS_X = "x";
    private final String   POINTS_Y = "y";
    private final String   POINTS_PLAYER = "player";
    private final String   POINTS_STAGE_ID = "stage_id";
    private final String   POINTS_INTERMEDIATE = "intermediate";
    private final String   POINTS_ATTACK = "attack";

    private final String TABLE_SECTIONS = "sections";
    private final String   SECTIONS_NAME = "name";

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created parent first: sections, training, stages, then points.
        db.execSQL("CREATE TABLE " + TABLE_SECTIONS + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SECTIONS_NAME + " TEXT)");
        // Booleans are kept as INTEGER columns; the load methods read them back by comparing with
        // 1.
        db.execSQL("CREATE TABLE " + TABLE_TRAINING + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                TRAINING_NAME + " TEXT, " +
                TRAINING_TWO_PLAYERS + " INTEGER, " +
                TRAINING_HELP + " INTEGER, " +
                TRAINING_INNER + " INTEGER, " +
                TRAINING_SECTION_ID + " INTEGER, " +
            "FOREIGN KEY (" + TRAINING_SECTION_ID + ") REFERENCES " + TABLE_SECTIONS + "(" + _ID + "))");
        db.execSQL("CREATE TABLE " + TABLE_STAGES + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                STAGES_NUM + " INTEGER, " +
                STAGES_SPEED + " REAL, " +
                STAGES_TRAINING_ID + " INTEGER, " +
            "FOREIGN KEY (" + STAGES_TRAINING_ID + ") REFERENCES " + TABLE_TRAINING + "(" + _ID + "))");
        db.execSQL("CREATE TABLE " + TABLE_POINTS + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                POINTS_NUM + " INTEGER, " +
                POINTS_X + " REAL, " +
                POINTS_Y + " REAL, " +
                POINTS_PLAYER + " INTEGER, " +
                POINTS_STAGE_ID + " INTEGER, " +
                POINTS_INTERMEDIATE + " INTEGER, " +
                POINTS_ATTACK + " INTEGER, " +
            "FOREIGN KEY (" + POINTS_STAGE_ID + ") REFERENCES " + TABLE_STAGES + "(" + _ID + "))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Returns the new row id cast to int, or -1 if the insert fails. A sectionID of -1 means no
     * section: the column is left out and stays NULL, which loadTraining reads back as -1.
     */
    public int insertTraining(String name, boolean twoPlayers, boolean help, int sectionID, boolean inner) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(TRAINING_NAME, name);
            cv.put(TRAINING_TWO_PLAYERS, twoPlayers);
            cv.put(TRAINING_HELP, help);
            cv.put(TRAINING_INNER, inner);
            if (sectionID!= -1)
                cv.put(TRAINING_SECTION_ID, sectionID);
            return (int) db.insert(TABLE_TRAINING, null, cv);
        } finally {
            db.close();
        }
    }

    public void deleteTraining(int id) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // The id is an int joined into the WHERE clause, and only the matching training row is
            // removed; stage and point rows are handled by deleteStages and deletePoints.
            db.delete(TABLE_TRAINING, _ID + "=" + id, null);
        } finally {
            db.close();
        }
    }

    /**
     * Only the name column changes; all other training fields stay as they were.
     */
    public void updateTraining(int id, String name) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(TRAINING_NAME, name);
            db.update(TABLE_TRAINING, cv, _ID + "=" + id, null);
        } finally {
            db.close();
        }
    }

    /**
     * num is the stage's position within its training; loadStages sorts by it to rebuild the list
     * in order.
     */
    public int insertStage(int num, float speed, int trainingID) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(STAGES_NUM, num);
            cv.put(STAGES_SPEED, speed);
            cv.put(STAGES_TRAINING_ID, trainingID);
            return (int) db.insert(TABLE_STAGES, null, cv);
        } finally {
            db.close();
        }
    }

    public void deleteStage(int id) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(TABLE_STAGES, _ID + "=" + id, null);
        } finally {
            db.close();
        }
    }

    /**
     * Removes every stage row of one training at once.
     */
    public void deleteStages(int training_id) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(TABLE_STAGES, STAGES_TRAINING_ID + "=" + training_id, null);
        } finally {
            db.close();
        }
    }

    /**
     * player is 1 or 2 and chooses which of the stage's two point lists this point belongs to; num
     * is its position in that list.
     */
    public int insertPoint(int num, float x, float y, int stageID, int player, boolean intermediate, boolean attack) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(POINTS_NUM, num);
            cv.put(POINTS_X, x);
            cv.put(POINTS_Y, y);
            cv.put(POINTS_STAGE_ID, stageID);
            cv.put(POINTS_PLAYER, player);
            cv.put(POINTS_INTERMEDIATE, intermediate);
            cv.put(POINTS_ATTACK, attack);
            return (int) db.insert(TABLE_POINTS, null, cv);
        } finally {
            db.close();
        }
    }

    /**
     * Removes every point of one stage, for both players.
     */
    public void deletePoints(int stage_id) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(TABLE_POINTS, POINTS_STAGE_ID + "=" + stage_id, null);
        } finally {
            db.close();
        }
    }

    /**
     * Saves a whole Training through separate helper calls, each opening and closing the database,
     * with no transaction around them. If a call fails partway, the rows already written stay.
     * Each new stage id becomes the parent key of that stage's points. Example: two stages, where
     * stage 0 has three player-1 points and two player-2 points, give one training row, stage rows
     * with num 0 and 1, and points numbered 0 to 2 with player 1 and 0 to 1 with player 2.
     */
    public void addTraining(Training training) {
        int trainingID = insertTraining(training.getName(),
                training.getTwoPlayers(), training.getHelp(), training.getSectionId(), training.getInner());
        for (int i = 0; i < training.getStageCount(); i++) {
            Stage stage = training.getStage(i);
            int stageID = insertStage(i, stage.getSpeed(), trainingID);
            for (int j = 0; j < stage.getPointCount1(); j++) {
                Point point = stage.getPoint1(j);
                insertPoint(j, point.getX(), point.getY(), stageID, 1, point.isIntermediate(), point.isAttack());
            }
            // Player-2 points are written whenever the stage has any, but loadStages reads them
            // back only for two-player trainings.
            for (int j = 0; j < stage.getPointCount2(); j++) {
                Point point = stage.getPoint2(j);
                insertPoint(j, point.getX(), point.getY(), stageID, 2, point.isIntermediate(), point.isAttack());
            }
        }
    }

    /**
     * Uses the stage ids held in the Training object, as loadStages sets them, to remove each
     * stage's points and then all of its stages. The training row itself is not deleted here.
     */
    public void delTraining(Training training) {
        for (int i = 0; i < training.getStageCount(); i++) {
            deletePoints(training.getStage(i).getId());
        }
        deleteStages(training.getId());
    }

    /**
     * Appends to trainingList without clearing it, sorted by name. Negative section_id values
     * choose filters instead of a section.
     */
    public void loadTrainingList(List<Training> trainingList, int section_id) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor;
            switch (section_id) {
                case -1: // all trainings
                    cursor = db.query(TABLE_TRAINING, new String[]{"*"}, null,
                        null, null, null, TRAINING_NAME + " ASC");
                    break;
                case -2: // single-player trainings
                    cursor = db.query(TABLE_TRAINING, new String[]{"*"}, TRAINING_TWO_PLAYERS + " = ?",
                            new String[] {"0"}, null, null, TRAINING_NAME + " ASC");
                    break;
                case -3: // two-player trainings
                    cursor = db.query(TABLE_TRAINING, new String[]{"*"}, TRAINING_TWO_PLAYERS + " = ?",
                            new String[] {"1"}, null, null, TRAINING_NAME + " ASC");
                    break;
                case -4: // built-in trainings
                    cursor = db.query(TABLE_TRAINING, new String[]{"*"}, TRAINING_INNER + " = ?",
                            new String[] {"1"}, null, null, TRAINING_NAME + " ASC");
                    break;
                // Any other value is matched against section_id, so trainings with no section
                // (NULL) show up only under the negative filters.
                default:
                    cursor = db.query(TABLE_TRAINING, new String[]{"*"}, TRAINING_SECTION_ID + " = ?",
                            new String[] {Integer.toString(section_id)}, null, null, TRAINING_NAME + " ASC");
            }
            try {
                if (cursor.moveToFirst()) {
                    int idColumn = cursor.getColumnIndex(_ID);
                    do {
                        // loadTraining closes the shared database once; this reference keeps it
                        // open for the cursor.
                        db.acquireReference();
                        Training training = loadTraining(cursor.getInt(idColumn));
                        trainingList.add(training);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Runs on the database that loadTraining opened and never closes it. Stages come back in num
     * order, so list order matches the order addTraining saved. Player-2 points are loaded only
     * when the training is marked two-player.
     */
    private void loadStages(SQLiteDatabase db, Training training) {
        Cursor cursor = db.query(TABLE_STAGES, new String[]{"*"}, STAGES_TRAINING_ID + " = ?",
                new String[] {Integer.toString(training.getId())},
                null, null, STAGES_NUM + " ASC", null);
        try {
            if (cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex(_ID);
                int speedColumn = cursor.getColumnIndex(STAGES_SPEED);
                do {
                    // The stage keeps its row _id, which loadPoints queries by and delTraining
                    // later deletes by.
                    Stage stage = new Stage(cursor.getInt(idColumn), cursor.getFloat(speedColumn));
                    training.addStage(stage);
                    loadPoints(db, stage, 1);
                    if (training.getTwoPlayers())
                        loadPoints(db, stage, 2);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Points are read in num order. Player 1 goes to the first list, and any other value goes to
     * the second.
     */
    private void loadPoints(SQLiteDatabase db, Stage stage, int player) {
        Cursor cursor = db.query(TABLE_POINTS, new String[]{"*"},
                POINTS_STAGE_ID + " = ?" + " AND " + POINTS_PLAYER + " = ?" ,
                new String[] {Integer.toString(stage.getId()), Integer.toString(player)},
                null, null, POINTS_NUM + " ASC", null);
        try {
            if (cursor.moveToFirst()) {
                int xColumn = cursor.getColumnIndex(POINTS_X);
                int yColumn = cursor.getColumnIndex(POINTS_Y);
                int intermediateColumn = cursor.getColumnIndex(POINTS_INTERMEDIATE);
                int attackColumn = cursor.getColumnIndex(POINTS_ATTACK);
                do {
                    Point point = new Point(cursor.getFloat(xColumn), cursor.getFloat(yColumn));
                    // Flags were stored as 1 or 0, so anything other than 1 reads as false.
                    point.setIntermediate(cursor.getInt(intermediateColumn) == 1);
                    point.setAttack(cursor.getInt(attackColumn) == 1);
                    if (player == 1)
                        stage.addPoint1(point);
                    else
                        stage.addPoint2(point);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when no training has this id. The LEFT JOIN keeps trainings without a section,
     * giving a null section name, and the columns are read by their position in the SELECT list.
     */
    public Training loadTraining(int id) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT t._id, t.name, t.two_players, t.help, t.inner, " +
                        "t.section_id, s.name FROM training t LEFT JOIN sections s " +
                        "ON t.section_id = s._id WHERE t._id = ?", new String[] { Integer.toString(id) });
            try {
                if (cursor.moveToFirst()) {
                    Training training = new Training(
                            cursor.getInt(0),
                            cursor.getString(1),
                            cursor.getInt(2) == 1,
                            cursor.getInt(3) == 1,
                            cursor.isNull(5) ? -1 : cursor.getInt(5),
                            cursor.getString(6)
                    );
                    // inner is not a constructor argument, so it is set after the object is built.
                    training.setInner(cursor.getInt(4) == 1);
                    // Stages are loaded before the finally block closes the database, while the
                    // connection is still open.
                    loadStages(db, training);
                    return training;
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return null;
    }

    /**
     * Appends every section to sectionList, sorted by name, without clearing the list first.
     */
    public void loadSections(List<Section> sectionList) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.query(TABLE_SECTIONS, new String[]{"*"},
                null, null, null, null, SECTIONS_NAME);
            try {
                if (cursor.moveToFirst()) {
                    int idColumn = cursor.getColumnIndex(_ID);
                    int nameColumn = cursor.getColumnIndex(SECTIONS_NAME);
                    do {
                        Section section = new Section(cursor.getInt(idColumn), cursor.getString(nameColumn));
                        sectionList.add(section);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Returns the new section id, or -1 if the insert fails.
     */
    public int insertSection(String name) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put(SECTIONS_NAME, name);
            return (int) db.insert(TABLE_SECTIONS, null, cv);
        } finally {
            db.close();
        }
    }

    /**
     * True when a row was removed. Training rows that point to this section are not changed here.
     */
    public boolean deleteSection(int id) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            return db.delete(TABLE_SECTIONS, _ID + "=" + id, null) > 0;
        } finally {
            db.close();
        }
    }
}
