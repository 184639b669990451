/*
 * Reads single instruction records from the encrypted database by their SHA-1 value. The
 * constructor runs the old-file migration before it creates the helper, so the helper never holds
 * open a file that the migration deletes and rebuilds. getInstruction opens the database lazily
 * through the helper with the key from getDatabaseKey. It maps the first matching row into an
 * Instruction and returns null when no row matches.
 */
package app.instructions;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

import ru.telrira.drugs.model.Instruction;

/**
 Класс для доступа к инструкциям
 */

public class InstructionStore {
    private static final String TAG = InstructionStore.class.getSimpleName() + "P";
    /**
     * Created once in the constructor. It keeps the opened database, so repeated getInstruction
     * calls reuse it.
     */
    private InstructionDbHelper dbHelper;

    private final String dbKey = "KEY_PLACEHOLDER";

    public InstructionStore(Context context) {
        // перенос базы 3.x в новый файл до открытия
        InstructionDbHelper.migrateFrom3x(context, getDatabaseKey());
        // migrateFrom3x has already run on the line above. Creating the helper opens nothing, so
        // the first getInstruction call triggers onCreate, onUpgrade and onOpen.
        dbHelper = new InstructionDbHelper(context);
        Log.d("test", "migrate mDatabaseOpenHelper created");
    }

    // Загрузка из БД
    private Instruction readInstruction(Cursor res) {
        // Expects the cursor to be on a row. Each column is found by name, so the column order of
        // SELECT * does not matter.
        Instruction instruction = new Instruction();
        instruction.sha1 = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_SHA1));
        // Any nonzero stored value counts as true. For example, 1 gives true and 0 gives false.
        instruction.exists = res.getInt(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_EXISTS)) > 0;
        instruction.source = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_SOURCE));
        instruction.drug_str_id = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_DRUG_STR_ID));
        instruction.pharmaceutical_form_str_id = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_PHARMACEUTICAL_FORM_STR_ID));
        instruction.pharmaceutical_form = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_PHARMACEUTICAL_FORM));
        instruction.what_contains = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_WHAT_CONTAINS));
        instruction.description = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_DESCRIPTION));
        instruction.pharmacodynamics = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_PHARMACODYNAMICS));
        instruction.pharmacokinetics = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_PHARMACOKINETICS));
        instruction.indications_for_use = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_INDICATIONS_FOR_USE));
        instruction.contraindications = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_CONTRAINDICATIONS));
        instruction.precautions = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_PRECAUTIONS));
        instruction.use_in_pregnancy_and_lactation = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_USE_IN_PREGNANCY_AND_LACTATION));
        instruction.dosage_and_administration = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_DOSAGE_AND_ADMINISTRATION));
        instruction.adverse_effects = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_ADVERSE_EFFECTS));
        instruction.overdosage = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_OVERDOSAGE));
        instruction.interactions_with_other_medicines = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_INTERACTIONS_WITH_OTHER_MEDICINES));
        instruction.special_warnings = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_SPECIAL_WARNINGS));
        instruction.effects_on_the_ability_to_drive_and_use_machines = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_EFFECTS_ON_THE_ABILITY_TO_DRIVE_AND_USE_MACHINES));
        instruction.presentation = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_PRESENTATION));
        instruction.storage_conditions = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_STORAGE_CONDITIONS));
        instruction.shelf_life = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_SHELF_LIFE));
        instruction.conditions_of_leave_from_pharmacies = res.getString(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_CONDITIONS_OF_LEAVE_FROM_PHARMACIES));
        // Rows written before the column existed read 0 through the ALTER default.
        instruction.loading_month = res.getInt(res.getColumnIndex(InstructionDbHelper.TABLE_INSTRUCTIONS_LOADING_MONTH));
        return instruction;
    }

    public Instruction getInstruction(String sha1) {
        Log.d("test", "migrate getInstruction ");
        Instruction instruction = null;
        // Passes the same key that the constructor gave to migrateFrom3x. A different key here
        // would not open the exported file.
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase(getDatabaseKey());
        final String sql = "SELECT * FROM " + InstructionDbHelper.TABLE_INSTRUCTIONS + " WHERE " + InstructionDbHelper.TABLE_INSTRUCTIONS_SHA1 + " = ?;";
        // sha1 is bound as a parameter. A null sha1 becomes the text "null" through
        // String.valueOf, which matches only a row storing that literal text.
        Cursor res = sqLiteDatabase.rawQuery(sql, new String[]{String.valueOf(sha1)});
        res.moveToFirst();
        // On an empty result, moveToFirst leaves the cursor after the last row, so null is
        // returned. When several rows share a sha1, only the first is read.
        if (!res.isAfterLast()) {
            instruction = readInstruction(res);
            res.moveToNext();
        }
        // Only the cursor is closed. The database stays open inside the helper for later calls.
        res.close();
        return instruction;
    }

    /**
     * One key for both the migration and every open. Changing it would leave existing files
     * unreadable.
     */
    String getDatabaseKey(){
        return "DATABASE_KEY_PLACEHOLDER";
    }
}
