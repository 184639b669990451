/*
 * Stores drug instruction texts in one SQLCipher-encrypted table whose rows are keyed by a SHA-1
 * string, and moves data out of an older database file. migrateFrom3x must run before the helper
 * first opens its file. It deletes the current file, exports every table of the old file into a
 * fresh one and then deletes the old file. After that, the helper opens the current file at
 * version 107. The table gets its schema from onCreate, onUpgrade adds loading_month for versions
 * below 103, and onOpen tries the same ALTER on every open, ignoring any failure.
 */
package app.instructions;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 Класс для работы с БД инструкций
 */

public class InstructionDbHelper extends SQLiteOpenHelper {

    /**
     * Older file name. Only migrateFrom3x reads it, and the file is deleted once its contents have
     * been exported.
     */
    private static final String DATABASE_NAME_V1 = "instructions_v1.db";
    /**
     * Current file name. It is used both when the helper opens the database and as the export
     * target in migrateFrom3x.
     */
    private static final String DATABASE_NAME_V1_4x = "instructions_v1_4x.db";
    /**
     * Schema version. A file reporting a lower version goes through onUpgrade, and only versions
     * below 103 get the loading_month column there.
     */
    private static final int DATABASE_VERSION = 107;

    /**
     * Table name. The constants that follow are its column names, which InstructionStore also uses
     * to read columns by name.
     */
    static final String TABLE_INSTRUCTIONS = "instructions";
    static final String TABLE_INSTRUCTIONS_SHA1 = "instruction_sha1";
    static final String TABLE_INSTRUCTIONS_EXISTS = "instruction_exists";
    static final String TABLE_INSTRUCTIONS_SOURCE = "instruction_source";
    static final String TABLE_INSTRUCTIONS_DRUG_STR_ID = "instruction_drug_str_id";
    static final String TABLE_INSTRUCTIONS_PHARMACEUTICAL_FORM_STR_ID = "instruction_pharmaceutical_form_str_id";
    static final String TABLE_INSTRUCTIONS_PHARMACEUTICAL_FORM = "instruction_pharmaceutical_form";
    static final String TABLE_INSTRUCTIONS_WHAT_CONTAINS = "instruction_what_contains";
    static final String TABLE_INSTRUCTIONS_DESCRIPTION = "instruction_description";
    static final String TABLE_INSTRUCTIONS_PHARMACODYNAMICS = "instruction_pharmacodynamics";
    static final String TABLE_INSTRUCTIONS_PHARMACOKINETICS = "instruction_pharmacokinetics";
    static final String TABLE_INSTRUCTIONS_INDICATIONS_FOR_USE = "instruction_indications_for_use";
    static final String TABLE_INSTRUCTIONS_CONTRAINDICATIONS = "instruction_contraindications";
    static final String TABLE_INSTRUCTIONS_PRECAUTIONS = "instruction_precautions";
    static final String TABLE_INSTRUCTIONS_USE_IN_PREGNANCY_AND_LACTATION = "instruction_use_in_pregnancy_and_lactation";
    static final String TABLE_INSTRUCTIONS_DOSAGE_AND_ADMINISTRATION = "instruction_dosage_and_administration";
    static final String TABLE_INSTRUCTIONS_ADVERSE_EFFECTS = "instruction_adverse_effects";
    static final String TABLE_INSTRUCTIONS_OVERDOSAGE = "instruction_overdosage";
    static final String TABLE_INSTRUCTIONS_INTERACTIONS_WITH_OTHER_MEDICINES = "instruction_interactions_with_other_medicines";
    static final String TABLE_INSTRUCTIONS_SPECIAL_WARNINGS = "instruction_special_warnings";
    static final String TABLE_INSTRUCTIONS_EFFECTS_ON_THE_ABILITY_TO_DRIVE_AND_USE_MACHINES = "instruction_effects_on_the_ability_to_drive_and_use_machines";
    static final String TABLE_INSTRUCTIONS_PRESENTATION = "instruction_presentation";
    static final String TABLE_INSTRUCTIONS_STORAGE_CONDITIONS = "instruction_storage_conditions";
    static final String TABLE_INSTRUCTIONS_SHELF_LIFE = "instruction_shelf_life";
    static final String TABLE_INSTRUCTIONS_CONDITIONS_OF_LEAVE_FROM_PHARMACIES = "instruction_conditions_of_leave_from_pharmacies";
    /**
     * Column added after the rest of the schema, so older tables get it through ALTER in onUpgrade
     * or onOpen rather than in onCreate.
     */
    static final String TABLE_INSTRUCTIONS_LOADING_MONTH = "instruction_loading_month";

    /**
     * Only builds the helper. The file is opened later, on the first getReadableDatabase call with
     * a key.
     */
    InstructionDbHelper(Context context) {
        super(context, getDatabaseName(context), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("test", "migrate onCreate ");
        // IF NOT EXISTS keeps this harmless when the table is already present. Readers look
        // columns up by name, so the column order here, including shelf_life before
        // storage_conditions, does not matter.
        final String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_INSTRUCTIONS
                + " (" + TABLE_INSTRUCTIONS_SHA1 + " String,"
                + TABLE_INSTRUCTIONS_EXISTS + " Boolean,"
                + TABLE_INSTRUCTIONS_SOURCE + " String,"
                + TABLE_INSTRUCTIONS_DRUG_STR_ID + " String,"
                + TABLE_INSTRUCTIONS_PHARMACEUTICAL_FORM_STR_ID + " String,"
                + TABLE_INSTRUCTIONS_PHARMACEUTICAL_FORM + " String,"
                + TABLE_INSTRUCTIONS_WHAT_CONTAINS + " String,"
                + TABLE_INSTRUCTIONS_DESCRIPTION + " String,"
                + TABLE_INSTRUCTIONS_PHARMACODYNAMICS + " String,"
                + TABLE_INSTRUCTIONS_PHARMACOKINETICS + " String,"
                + TABLE_INSTRUCTIONS_INDICATIONS_FOR_USE + " String,"
                + TABLE_INSTRUCTIONS_CONTRAINDICATIONS + " String,"
                + TABLE_INSTRUCTIONS_PRECAUTIONS + " String,"
                + TABLE_INSTRUCTIONS_USE_IN_PREGNANCY_AND_LACTATION + " String,"
                + TABLE_INSTRUCTIONS_DOSAGE_AND_ADMINISTRATION + " String,"
                + TABLE_INSTRUCTIONS_ADVERSE_EFFECTS + " String,"
                + TABLE_INSTRUCTIONS_OVERDOSAGE + " String,"
                + TABLE_INSTRUCTIONS_INTERACTIONS_WITH_OTHER_MEDICINES + " String,"
                + TABLE_INSTRUCTIONS_SPECIAL_WARNINGS + " String,"
                + TABLE_INSTRUCTIONS_EFFECTS_ON_THE_ABILITY_TO_DRIVE_AND_USE_MACHINES + " String,"
                + TABLE_INSTRUCTIONS_PRESENTATION + " String,"
                + TABLE_INSTRUCTIONS_SHELF_LIFE + " String,"
                + TABLE_INSTRUCTIONS_STORAGE_CONDITIONS + " String,"
                + TABLE_INSTRUCTIONS_CONDITIONS_OF_LEAVE_FROM_PHARMACIES + " String,"
                + TABLE_INSTRUCTIONS_LOADING_MONTH + " Integer default 0" +
                ")";
        // Runs the CREATE statement as a single statement, because it contains no parameters.
        db.execSQL(sql);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // The base class must finish opening before the ALTER below runs.
        super.onOpen(db);
        Log.d("test", "migrate onOpen " + db.getVersion());
        try {
            // Runs on every open, not only after upgrades. Any exception is swallowed, so a
            // failing ALTER never stops the open. On a table that already has the column, nothing
            // changes.
            addLoadingMonthColumn(db);
        }catch (Exception e) {
            // колонка может уже существовать
        }
        Log.d("test", "migrate onOpen end " + db.getVersion());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("test", "migrate onUpgrade " + oldVersion + " " + newVersion);
        FirebaseCrashlytics.getInstance().log("migrate onUpgrade " + oldVersion + " " + newVersion);
        // For example, a file at version 102 gets the column, while one at 105 gets nothing here
        // and relies on onOpen. Unlike in onOpen, an ALTER error here is not caught.
        if (oldVersion < 103) {
            addLoadingMonthColumn(db);
        }
    }

    private void addLoadingMonthColumn(SQLiteDatabase db) {
        // With default 0, rows that existed before the column was added read back loading_month as
        // 0.
        final String sql = "ALTER TABLE " + TABLE_INSTRUCTIONS + " ADD COLUMN " + TABLE_INSTRUCTIONS_LOADING_MONTH + " Integer default 0";
        db.execSQL(sql);
    }

    /**
     * Returns the current file name whatever the context is, so the helper always opens the
     * post-migration file.
     */
    private static String getDatabaseName(Context context) {
        return DATABASE_NAME_V1_4x;
    }

    public static void migrateFrom3x(Context context, String databaseKey) {
        // Start time for the duration logged at the end. The duration is logged even when there is
        // no old file and nothing is migrated.
        long time = System.currentTimeMillis();
        boolean exists = context.getDatabasePath(DATABASE_NAME_V1).exists();
        // Once the old file has been deleted, later calls only check that it exists and log. If
        // any step below throws before the old file is deleted, the next call runs the whole
        // migration again.
        if (exists) {
            boolean newExists = context.getDatabasePath(DATABASE_NAME_V1_4x).exists();
            Log.d("test", "migrate from 3x, newExists - " + newExists);
            FirebaseCrashlytics.getInstance().log("migrate from 3x, newExists - " + newExists);
            File dbv1File = context.getDatabasePath(DATABASE_NAME_V1);
            File dbv1_4xFile = context.getDatabasePath(DATABASE_NAME_V1_4x);
            // Whatever the current file held is discarded. ATTACH below creates it again empty,
            // and newExists above is only logged.
            dbv1_4xFile.delete();
            // Opens the old file with the same key that the current file will use. The hook only
            // logs before the key is applied.
            SQLiteDatabase dbv1 = SQLiteDatabase.openOrCreateDatabase(dbv1File, databaseKey, null, new SQLiteDatabaseHook() {
                @Override
                public void preKey(SQLiteDatabase database) {
                    Log.d("test", "migrate preKey ");
                    FirebaseCrashlytics.getInstance().log("migrate preKey");
                }

                @Override
                public void postKey(SQLiteDatabase database) {
                    long timeInner = System.currentTimeMillis();
                    // Runs right after the key is applied and before any query. It rewrites a file
                    // made by an older SQLCipher major version into the current format, so the
                    // export below can read it.
                    database.rawExecSQL("PRAGMA cipher_migrate;");
                    long timeLastInner = System.currentTimeMillis() - timeInner;
                    Log.d("test", "migrate " + timeLastInner + "ms");
                    FirebaseCrashlytics.getInstance().log("migrate " + timeLastInner + "ms");
                }
            });
            // ATTACH with KEY creates the new file encrypted with the same key. sqlcipher_export
            // then copies the schema and data of the old main database into it.
            dbv1.rawExecSQL("ATTACH DATABASE '" + dbv1_4xFile.getAbsolutePath() + "' AS sqlcipher4 KEY '" + databaseKey + "';");
            dbv1.rawExecSQL("SELECT sqlcipher_export('sqlcipher4');");
            dbv1.rawExecSQL("DETACH DATABASE sqlcipher4;");
            // The old database is closed before its file is deleted.
            dbv1.close();
            dbv1File.delete();
        }
        long timeLast = System.currentTimeMillis() - time;
        Log.d("test", "migrate ends in " + timeLast);
        FirebaseCrashlytics.getInstance().log("migrate ends in " + timeLast);
    }

}
