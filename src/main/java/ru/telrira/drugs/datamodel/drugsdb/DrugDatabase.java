/*
 * Reads an SQLCipher-encrypted drug database through one DrugsOpenHelper and turns its rows into
 * Drug, DrugForm, Molecule, RefBookItem and SearchItem objects. Queries use two schemas. The d
 * schema holds drugs, molecules and instructions. The plaintext schema holds forms, registration
 * numbers, companies, link tables, the ATC, FTG and MKB reference books, and the full-text search
 * caches. Text searches pass through normalizeText and buildFtsQuery before a MATCH on a search
 * cache. Listing and grouping methods load drug rows and link-table rows, join them in hash maps
 * keyed by ids, and sort the result, mostly with activeFirstComparator.
 */
package ru.telrira.drugs.datamodel.drugsdb;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.notify.AppSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.FormData;
import ru.telrira.drugs.model.Molecule;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.SearchItem;

/**
 * Holds a single helper for the object's lifetime and runs all SQL on the calling thread. Only the
 * constructor, enrichInstructionInfo and getAllDrugs catch exceptions. Every other method lets
 * database exceptions reach its caller.
 */
public class DrugDatabase {

    @SuppressWarnings("FieldCanBeLocal")
    private final String dbKey = "DB_KEY_PART_PLACEHOLDER";

    /**
     * Assigned only in the constructor. Every query method asks it for a readable database and
     * passes getDatabaseKey each time. If DrugsOpenHelper's constructor throws, the constructor
     * swallows the throwable and this field stays null.
     */
    private DrugsOpenHelper dbHelper;

    /**
     * Tag for the single Log.e call, which is in enrichInstructionInfo.
     */
    private static final String LOG_TAG = "a";
    private static final String CLASS_TAG = DrugDatabase.class.getSimpleName() + "P";

    public DrugDatabase(Context context) {
        try {
            dbHelper = new DrugsOpenHelper(context, getDatabaseKey());
            dbHelper.getWritableDatabase(getDatabaseKey()).execSQL("PRAGMA cipher_memory_security = OFF;");
            dbHelper.getWritableDatabase(getDatabaseKey()).execSQL("PRAGMA plaintext.cipher_memory_security = OFF;");
        } catch (Error err) {

        } catch (Exception exp) {

        }
    }

    /**
     * Метод возвращающий нормализованный текст.
     *
     * @param text текст
     * @return нормализованный текст
     */
    private String normalizeText(String text) {
        // Null and empty input both return an empty string, so the caller never gets null back.
        if (TextUtils.isEmpty(text))
            return "";
        String searchRequest = text;
        // Lowercasing comes first, so the later steps here and the letter folding in buildFtsQuery
        // only see lowercase characters.
        searchRequest = searchRequest.toLowerCase();
        // Each replacement below maps one separator or punctuation character to a space, so words
        // joined by it become separate words. For example, Aqua-Maris (spray) ends as aqua maris
        // spray after the space cleanup and trim at the end.
        searchRequest = searchRequest.replace("\n", " ");
        searchRequest = searchRequest.replace("\r", " ");
        searchRequest = searchRequest.replace("\t", " ");
        searchRequest = searchRequest.replace("-", " ");
        searchRequest = searchRequest.replace("+", " ");
        searchRequest = searchRequest.replace("_", " ");
        searchRequest = searchRequest.replace(" ", " ");
        searchRequest = searchRequest.replace(".", " ");
        searchRequest = searchRequest.replace("\"", " ");
        searchRequest = searchRequest.replace("\\", " ");
        searchRequest = searchRequest.replace("/", " ");
        searchRequest = searchRequest.replace("`", " ");
        // Apostrophes and double quotes become spaces as well. The search methods later wrap the
        // result in single quotes, and the text then holds no quote of its own inside that
        // literal.
        searchRequest = searchRequest.replace("'", " ");
        searchRequest = searchRequest.replace("?", " ");
        searchRequest = searchRequest.replace(":", " ");
        searchRequest = searchRequest.replace("(", " ");
        searchRequest = searchRequest.replace(")", " ");
        // Two passes of replacing a double space with one do not shorten every run to one space.
        // Five spaces become three after the first pass and two after the second. buildFtsQuery,
        // the only caller, removes what remains with its own loop.
        searchRequest = searchRequest.replace("  ", " ");
        searchRequest = searchRequest.replace("  ", " ");
        searchRequest = searchRequest.trim();
        return searchRequest;
    }

    /**
     * @param text текст поискового запроса
     * @return нормализованный текст FTS запроса
     */
    private String buildFtsQuery(String text) {
        // Only null or empty input returns early. Input made only of separators, such as three
        // hyphens, passes this check, normalizes to an empty string, and ends as two asterisks.
        if (TextUtils.isEmpty(text))
            return "";
        String searchRequest = text;
        searchRequest = searchRequest.toLowerCase();
        searchRequest = searchRequest.trim();
        searchRequest = normalizeText(searchRequest);
        // Collapses any remaining run of spaces. This keeps the single-space replacement below
        // from producing an empty term between two AND operators.
        while (searchRequest.contains("  "))
            searchRequest = searchRequest.replace("  ", " ");
        // Folds several Cyrillic letters into fewer ones, and the order of steps matters. й
        // becomes и, and the next step turns и into е, so й, и, э and ё all end as е. ю becomes у
        // and о becomes а.
        searchRequest = searchRequest.replace("э", "е");
        searchRequest = searchRequest.replace("ю", "у");
        searchRequest = searchRequest.replace("ё", "е");
        searchRequest = searchRequest.replace("й", "и");
        searchRequest = searchRequest.replace("и", "е");
        searchRequest = searchRequest.replace("о", "а");
        searchRequest = searchRequest.trim();
        // With several words, each word becomes an asterisk-wrapped term and the terms are joined
        // by AND, then ORed with all the words glued together. For example, aqua maris gives
        // (*aqua* AND *maris*) OR *aquamaris*, and a single word such as aqua gives *aqua*.
        if (searchRequest.contains(" "))
            searchRequest = ("(*" + searchRequest.replace(" ", "* AND *") + "*) OR *" + searchRequest.replace(" ", "") + "*").trim();
        else
            searchRequest = ("*" + searchRequest + "*").trim();
        return searchRequest;
    }

    /**
     * Maps the current row of a SELECT * on d.drug to a Drug. The cursor must already sit on a
     * row, and the query must return every column named here, since getColumnIndex returns -1 for
     * a missing one. The three flag columns treat any nonzero value as true.
     */
    private Drug cursorToDrug(Cursor cursor) {
        Drug d = new Drug();
        d.id = cursor.getInt(cursor.getColumnIndex("_id"));
        d.str_id = cursor.getString(cursor.getColumnIndex("drug_str_id"));
        d.nameRu = cursor.getString(cursor.getColumnIndex("drug_name_ru"));
        d.nameEn = cursor.getString(cursor.getColumnIndex("drug_name_en"));
        d.is_homeopathy = cursor.getInt(cursor.getColumnIndex("drug_is_homeopathy")) != 0;
        d.is_reference = cursor.getInt(cursor.getColumnIndex("drug_is_reference")) != 0;
        d.is_active = cursor.getInt(cursor.getColumnIndex("drug_is_active")) != 0;
        d.priceFrom = cursor.getInt(cursor.getColumnIndex("drug_price_from"));
        d.priceTo = cursor.getInt(cursor.getColumnIndex("drug_price_to"));
        return d;
    }

    /**
     * Reads only the numeric _id and the two names, leaving molecule_str_id unset. getDrugDetails
     * builds its molecules without this method so that it can fill the string id too.
     */
    private Molecule cursorToMolecule(Cursor cursor) {
        Molecule m = new Molecule();
        m.molecule_id = cursor.getInt(cursor.getColumnIndex("_id"));
        m.molecule_ru = cursor.getString(cursor.getColumnIndex("molecule_name_ru"));
        m.molecule_en = cursor.getString(cursor.getColumnIndex("molecule_name_en"));
        return m;
    }

    /**
     * Maps a row of plaintext.mkb_10_2017. The string code goes to id and the parent code to
     * parentId, and any positive child count sets hasChildren.
     */
    private RefBookItem cursorToMkbItem(Cursor cursor) {
        RefBookItem i = new RefBookItem();
        i.id = cursor.getString(cursor.getColumnIndex("mkb_10_2017_id"));
        i.parentId = cursor.getString(cursor.getColumnIndex("mkb_10_2017_parent_id"));
        i.en = cursor.getString(cursor.getColumnIndex("mkb_10_2017_title_en"));
        i.ru = cursor.getString(cursor.getColumnIndex("mkb_10_2017_title_ru"));
        i.hasChildren = cursor.getInt(cursor.getColumnIndex("mkb_10_2017_has_children")) > 0;
        i.drugsNumber = cursor.getInt(cursor.getColumnIndex("mkb_10_2017_drugs_number"));
        return i;
    }

    /**
     * Reads both the numeric row _id and the string code. Titles longer than one character are
     * recased to an initial capital, so ANTIINFECTIVES FOR SYSTEMIC USE becomes Antiinfectives for
     * systemic use. Empty and one-character titles keep their stored form.
     */
    private RefBookItem cursorToAtcItem(Cursor cursor) {
        RefBookItem i = new RefBookItem();
        i._id = cursor.getInt(cursor.getColumnIndex("_id"));
        i.id = cursor.getString(cursor.getColumnIndex("atc_id"));
        i.parentId = cursor.getString(cursor.getColumnIndex("atc_parent_id"));
        i.en = cursor.getString(cursor.getColumnIndex("atc_title_en"));
        i.ru = cursor.getString(cursor.getColumnIndex("atc_title_ru"));
        i.hasChildren = cursor.getInt(cursor.getColumnIndex("atc_has_children")) > 0;
        i.drugsNumber = cursor.getInt(cursor.getColumnIndex("atc_drugs_number"));
        if (!TextUtils.isEmpty(i.en) && i.en.length() > 1) {
            i.en = i.en.toLowerCase();
            i.en = i.en.substring(0, 1).toUpperCase() + i.en.substring(1, i.en.length());
        }
        if (!TextUtils.isEmpty(i.ru) && i.ru.length() > 1) {
            i.ru = i.ru.toLowerCase();
            i.ru = i.ru.substring(0, 1).toUpperCase() + i.ru.substring(1, i.ru.length());
        }
        return i;
    }

    /**
     * FTG rows provide only a numeric id and a Russian title, so id, parentId and en stay unset on
     * the item.
     */
    private RefBookItem cursorToFtgItem(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        RefBookItem i = new RefBookItem();
        i._id = id;
        i.ru = cursor.getString(cursor.getColumnIndex("ftg_title_ru"));
        return i;
    }

    /**
     * Collects SearchItems from the cursor's current position to the end, so callers must call
     * moveToFirst before passing the cursor in. Column indexes are looked up once, ahead of the
     * loop. The rowid index exists only because both callers select rowid explicitly, since SELECT
     * * alone does not return it.
     */
    private ArrayList<SearchItem> cursorToSearchItems(Cursor cursor) {

        ArrayList<SearchItem> searchItems = new ArrayList<SearchItem>();

        int iRowId = cursor.getColumnIndex("rowid");
        int iTitle = cursor.getColumnIndex("search_cache_title");
        int iData = cursor.getColumnIndex("search_cache_data");
        int iObjectId = cursor.getColumnIndex("search_cache_object_id");
        int iObjectStrId = cursor.getColumnIndex("search_cache_object_str_id");
        int iObjectType = cursor.getColumnIndex("search_cache_object_type");

        int iNumber = cursor.getColumnIndex("search_cache_number");

        while (!cursor.isAfterLast()) {

            SearchItem item = new SearchItem();
            item.rowId = cursor.getInt(iRowId);
            item.title = cursor.getString(iTitle);
            item.data = cursor.getString(iData);
            item.objectId = cursor.getInt(iObjectId);
            item.objectStrId = cursor.getString(iObjectStrId);
            item.objectType = cursor.getInt(iObjectType);
            item.number = cursor.getInt(iNumber);

            // Rows whose title equals this fixed string are left out. All other rows, duplicates
            // included, are kept in cursor order.
            if (!"\u041e\u043a\u0441\u043e\u043b\u0438h".equals(item.title))
                searchItems.add(item);

            cursor.moveToNext();
        }

        return searchItems;
    }

    /**
     * Получаем id молекулы
     *
     * @return _id молекулы по её строковому идентификатору или -1
     */
    public int findMoleculeId(String moleculeStrId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        String query = "SELECT * FROM d.molecule WHERE molecule_id LIKE ?;";
        int result = -1;
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(moleculeStrId)});
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
            result = cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.close();
        return result;
    }

    /**
     * Метод выполняющий полнотекстовых поиск по всему содержимому базы данных препаратов
     *
     * @param text текст поискового запроса
     * @return список найденных позиций
     */
    public Collection<SearchItem> searchByText(String text) {
        String searchRequest = "'" + buildFtsQuery(text) + "'";
        return searchDrugItems(searchRequest);
    }

    /**
     * Метод выполняющий полнотекстовый поиск по всему содержимому search_data
     *
     * @param text поисковый запрос
     * @return список найденных позиций
     */
    public Collection<SearchItem> searchAllByText(String text) {
        long time = System.currentTimeMillis();
        String searchRequest = "'" + buildFtsQuery(text.replace(",", " ").trim()) + "'";
        Collection<SearchItem> result = querySearchCache(searchRequest);
        return result;
    }

    /**
     * Метод дополнения информации о добавленной инструкции
     *
     * @param instructionInfo карта полей и значений для обновления
     */
    public void enrichInstructionInfo(Map<String, String> instructionInfo) {
        if (
                instructionInfo.containsKey("message_id")
                        &&
                        (
                                instructionInfo.get("message_id").equals("instruction_added")
                                        ||
                                        instructionInfo.get("message_id").equals("pdf_instruction_added")

                        )
                        &&
                        instructionInfo.containsKey("instructions_v1_key")
                        &&
                        !TextUtils.isEmpty(instructionInfo.get("instructions_v1_key"))
                ) {
            try {
                String form_name_ru = "";
                String query = "SELECT form_name_ru FROM plaintext.form WHERE _id IN (SELECT drug_form_id FROM d.drug_instruction WHERE drug_instruction_key LIKE ?);";
                SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
                Cursor cursor = db.rawQuery(query, new String[]{instructionInfo.get("instructions_v1_key")});
                cursor.moveToFirst();
                // getCount counts every row, so a key tied to forms with different ids returns
                // here even though a first row exists. Several instruction rows pointing to one
                // form id still give one row, because the outer query filters with IN.
                if (cursor.getCount() != 1) {
                    cursor.close();
                    return;
                }
                form_name_ru = cursor.getString(cursor.getColumnIndex("form_name_ru"));
                cursor.close();
                String drug_str_id = "";
                String drug_name_ru = "";
                query = "SELECT drug_str_id,drug_name_ru FROM d.drug WHERE _id IN (SELECT drug_id FROM d.drug_instruction WHERE drug_instruction_key LIKE ?);";
                db = dbHelper.getReadableDatabase(getDatabaseKey());
                cursor = db.rawQuery(query, new String[]{instructionInfo.get("instructions_v1_key")});
                cursor.moveToFirst();
                if (cursor.getCount() != 1) {
                    cursor.close();
                    return;
                }
                drug_str_id = cursor.getString(cursor.getColumnIndex("drug_str_id"));
                drug_name_ru = cursor.getString(cursor.getColumnIndex("drug_name_ru"));
                cursor.close();
                // All three values are checked before any is written, so the map receives all
                // three entries or none of them.
                if (!TextUtils.isEmpty(form_name_ru) && !TextUtils.isEmpty(drug_str_id) && !TextUtils.isEmpty(drug_name_ru)) {
                    instructionInfo.put("drug_id", drug_str_id);
                    instructionInfo.put("drug_name", drug_name_ru);
                    instructionInfo.put("form_name", form_name_ru);
                }
            } catch (Exception exp) {
                Log.e(LOG_TAG, "" + exp.getMessage());
            }
        }
    }

    /**
     * Метод выполняющий поиск кода АТС
     *
     * @param text текст поискового запроса
     * @return список найденных кодов
     */
    public Collection<RefBookItem> searchAtc(String text) {
        ArrayList<RefBookItem> result = new ArrayList<RefBookItem>();
        String searchRequest = buildFtsQuery(text);
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        String query = "SELECT * FROM plaintext.atc WHERE rowid in (SELECT atc_sc_row_id FROM plaintext.atc_search_cache WHERE " +
                "atc_sc_data MATCH '" + searchRequest + "');";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(cursorToAtcItem(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Метод выполняющий поиск кода ФТГ
     *
     * @param text текст поискового запроса
     * @return список найденных кодов
     */
    public Collection<RefBookItem> searchFtg(String text) {
        ArrayList<RefBookItem> result = new ArrayList<RefBookItem>();
        String searchRequest = buildFtsQuery(text);
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        String query = "SELECT * FROM plaintext.ftg WHERE rowid in (SELECT ftg_sc_row_id FROM plaintext.ftg_search_cache WHERE " +
                "ftg_sc_data MATCH '" + searchRequest + "');";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(cursorToFtgItem(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Метод выполняющий поиск кода МКБ
     *
     * @param text текст поискового запроса
     * @return список найденных кодов
     */
    public Collection<RefBookItem> searchMkb(String text) {
        ArrayList<RefBookItem> result = new ArrayList<RefBookItem>();
        String searchRequest = buildFtsQuery(text);
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        String query = "SELECT * FROM plaintext.mkb_10_2017 WHERE rowid in (SELECT mkb_10_2017_sc_row_id FROM plaintext.mkb_10_2017_search_cache WHERE " +
                "mkb_10_2017_sc_data MATCH '" + searchRequest + "');";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(cursorToMkbItem(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Метод выполняющий запрос к таблице search_cache
     *
     * @param fts_match FTS часть запроса к search_cache, например 'profi'
     * @return Список найденных SearchItem
     */
    public ArrayList<SearchItem> querySearchCache(String fts_match) {
        long time = System.currentTimeMillis();
        ArrayList<SearchItem> searchItems = new ArrayList<SearchItem>();
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        String query = "SELECT rowid,* FROM plaintext.search_cache WHERE search_cache_data MATCH " + fts_match + ";";
        time = System.currentTimeMillis();
        Cursor cursor = db.rawQuery(query, null);
        time = System.currentTimeMillis();
        cursor.moveToFirst();
        time = System.currentTimeMillis();
        searchItems = cursorToSearchItems(cursor);
        time = System.currentTimeMillis();
        cursor.close();
        return searchItems;
    }

    /**
     * Метод выполняющий запрос к таблице search_cache
     * Учитывается признак search_cache_number=1
     *
     * @param fts_match FTS часть запроса к search_cache, например 'profi'
     * @return Список найденных SearchItem
     */
    public ArrayList<SearchItem> searchDrugItems(String fts_match) {
        ArrayList<SearchItem> searchItems = new ArrayList<SearchItem>();
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        String query = "SELECT rowid,* FROM plaintext.search_cache WHERE search_cache_object_type = 1 " +
                "AND search_cache_number=1 AND search_cache_data MATCH " + fts_match + ";";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        searchItems = cursorToSearchItems(cursor);
        cursor.close();
        return searchItems;
    }

    /**
     * Сортировка дочерних атрибутивных признаков по коду
     *
     * @param id код для которого ищутся дочерние признаки
     * @return сортированный массив дочерних признаков
     */
    public ArrayList<RefBookItem> getAtcChildren(String id) {
        ArrayList<RefBookItem> result = new ArrayList<RefBookItem>();
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        String query = "SELECT * FROM plaintext.atc WHERE atc_parent_id LIKE ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(cursorToAtcItem(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        Collections.sort(result, new Comparator<RefBookItem>() {
            @Override
            public int compare(RefBookItem o1, RefBookItem o2) {
                return o1.id.compareTo(o2.id);
            }
        });
        return result;
    }

    /**
     * Получаем все препараты с указанным кодом АТС
     *
     * @param atcId идентификатор кода АТС
     * @return список препаратов
     */
    public ArrayList<Drug> getDrugsByAtc(Integer atcId) {
        ArrayList<Drug> drugs = new ArrayList<>();
        if (atcId < 0)
            return drugs;
        long time = System.currentTimeMillis();
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        String query = "SELECT * FROM d.drug WHERE _id IN (SELECT drug_id FROM plaintext.drug_atc WHERE atc_id = " + atcId + ");";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            drugs.add(cursorToDrug(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        Collections.sort(drugs, activeFirstComparator);
        return drugs;
    }

    /**
     * Группируем препараты с указанным кодом атс по форме
     * Формы сортируются, препараты в форме сортируются
     *
     * @param atcId идентификатор кода АТС
     * @return список форм с входящими в них препаратами
     */
    public LinkedHashMap<String, ArrayList<Drug>> groupDrugsByAtcForm(Integer atcId) {
        LinkedHashMap<String, ArrayList<Drug>> result = new LinkedHashMap<>();
        HashMap<Integer, Drug> drugs = new HashMap<>();
        HashMap<Integer, HashSet<Integer>> active_drug_compositions = new HashMap<>();
        // A negative id returns the empty map before any query, and a null id would fail on
        // unboxing here.
        if (atcId < 0)
            return result;
        long time = System.currentTimeMillis();
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        //Получаем препараты с указанным АТС кодом
        String query = "SELECT * FROM d.drug WHERE _id IN (SELECT drug_id FROM plaintext.drug_atc WHERE atc_id = " + atcId + ");";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Drug d = cursorToDrug(cursor);
            drugs.put(d.id, d);
            cursor.moveToNext();
        }
        cursor.close();
        //Получаем формы препаратов
        HashMap<Integer, String> compositions = new HashMap<>();
        query = "SELECT * FROM plaintext.form WHERE _id IN (SELECT form_id FROM plaintext.drug_form WHERE form_id IN (SELECT drug_form_id FROM plaintext.drug_atc WHERE atc_id= " + atcId + "));";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Keyed by form _id, with the Russian name as the value. That name later becomes the
            // key in the result.
            compositions.put(cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("form_name_ru")));
            cursor.moveToNext();
        }
        cursor.close();
        //Сопоставляем лекарства с их формами
        HashMap<Integer, HashSet<Integer>> drug_compositions = new HashMap<>();
        query = "SELECT * FROM plaintext.drug_form WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_atc WHERE atc_id= " + atcId + ");";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int drug_id = cursor.getInt(cursor.getColumnIndex("drug_id"));
            int composition_id = cursor.getInt(cursor.getColumnIndex("form_id"));
            boolean is_active = cursor.getInt(cursor.getColumnIndex("is_active")) == 1;
            // A row counts as active only when is_active is exactly 1. For example, rows (drug 7,
            // form 3, active) and (drug 7, form 5, inactive) give all forms {7: {3, 5}} and active
            // forms {7: {3}}.
            if (is_active) {
                if (!active_drug_compositions.containsKey(drug_id))
                    active_drug_compositions.put(drug_id, new HashSet<Integer>());
                active_drug_compositions.get(drug_id).add(composition_id);
            }
            if (!drug_compositions.containsKey(drug_id))
                drug_compositions.put(drug_id, new HashSet<Integer>());
            drug_compositions.get(drug_id).add(composition_id);
            cursor.moveToNext();
        }
        cursor.close();
        // For each form, every drug's form set is scanned. In the example above, form 3 named
        // Tablets gets drug 7 with is_active true, and form 5 named Drops gets drug 7 with
        // is_active false. Two forms sharing one Russian name map to the same key, and one list
        // replaces the other depending on HashMap iteration order.
        for (Map.Entry<Integer, String> compositionsEntry : compositions.entrySet()) {
            String compositionName = compositionsEntry.getValue();
            ArrayList<Drug> drugsList = new ArrayList<>();
            //Выбираем препараты с указанной формой
            for (Map.Entry<Integer, HashSet<Integer>> drugCompositionsEntry : drug_compositions.entrySet()) {
                if (drugCompositionsEntry.getValue().contains(compositionsEntry.getKey())) {
                    //Устанавливаем флаг активности формы
                    Drug doneDrug = new Drug(drugs.get(drugCompositionsEntry.getKey()));
                    // The flag is set on the newly built object, so the same drug listed under
                    // another form keeps its own value there.
                    doneDrug.is_active =
                            active_drug_compositions.containsKey(drugCompositionsEntry.getKey())
                                    &&
                                    active_drug_compositions.get(drugCompositionsEntry.getKey()).contains(compositionsEntry.getKey());
                    drugsList.add(doneDrug);
                }
            }
            result.put(compositionName, drugsList);
        }
        //Перерабатываем в массив для сортировки по алфавиту
        ArrayList<String> regroupedDrugKeys = new ArrayList<>();
        regroupedDrugKeys.addAll(result.keySet());
        Collections.sort(regroupedDrugKeys);
        LinkedHashMap<String, ArrayList<Drug>> sortedResult = new LinkedHashMap<>();
        //Сортируем препараты внутри формы
        for (String key : regroupedDrugKeys) {
            ArrayList<Drug> currentDrugs = result.get(key);
            // Sorts the list held by result in place. sortedResult stores that same list object
            // under the same key.
            Collections.sort(currentDrugs, activeFirstComparator);
            sortedResult.put(key, currentDrugs);
        }
        return sortedResult;
    }

    /**
     * Returns every drug sorted by Russian name. Any exception is caught and dropped. If it is
     * thrown while reading rows, the rows read so far come back unsorted. If the sort throws, for
     * example on a null name in nameComparator, the list comes back in no guaranteed order.
     */
    public ArrayList<Drug> getAllDrugs() {
        ArrayList<Drug> drugs = new ArrayList<>();
        try {
            long time = System.currentTimeMillis();
            SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
            String query = "SELECT * FROM d.drug";
            Cursor cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                drugs.add(cursorToDrug(cursor));
                cursor.moveToNext();
            }
            cursor.close();
            Collections.sort(drugs, nameComparator);
        } catch (Exception exp) {
        }
        return drugs;
    }

    /**
     * Компаратор для сортировки препаратов
     */
    private Comparator<? super Drug> nameComparator = new Comparator<Drug>() {
        @Override
        public int compare(Drug o1, Drug o2) {
            return o1.nameRu.compareTo(o2.nameRu);
        }
    };

    /**
     * Компаратор для сортировки препаратов
     * Сортировка выполняется таким образом, чтобы в начале были препараты с активными формами
     * После идут препараты без активных форм
     * Каждый блок также отсортирован по алфавиту
     */
    private Comparator<? super Drug> activeFirstComparator = new Comparator<Drug>() {
        @Override
        public int compare(Drug o1, Drug o2) {
            if (o1.is_active != o2.is_active) {
                if (o1.is_active)
                    return -1;
                else
                    return 1;
            } else if (o1.nameRu != null && o2.nameRu != null)
                return o1.nameRu.compareTo(o2.nameRu);
            return 0;
        }
    };

    /**
     * Loads one drug and fills each of its forms with flags, instruction key, molecules,
     * registration data, analogs, ATC and FTG codes and display text. data.first is the numeric
     * _id and data.second the string id. The row found by _id is used only if its str_id equals
     * data.second; otherwise the drug is looked up by drug_str_id. Lookup maps are built first and
     * attached to DrugForm objects through compositionsById, so the later steps need the forms
     * query to have run.
     */
    public Drug getDrugDetails(Pair<Integer, String> data) {

        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());

        boolean goodCondition = false;
        Drug d = null;
        String query = "SELECT * FROM d.drug WHERE _id = " + String.valueOf(data.first) + ";";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            d = cursorToDrug(cursor);
        }
        cursor.close();
        if (d != null) {
            if (d.str_id.equals(data.second)) {
                goodCondition = true;
            }
        }
        // Falls back to the string id through a bound LIKE. If this lookup finds no row, d still
        // holds the row found by _id whose str_id did not match, and processing continues with
        // that row.
        if (!goodCondition) {
            query = "SELECT * FROM d.drug WHERE drug_str_id LIKE ?;";
            cursor = db.rawQuery(query, new String[]{String.valueOf(data.second)});
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                d = cursorToDrug(cursor);
            }
            cursor.close();
        }
        // Neither lookup found a row, so the caller receives null.
        if (d == null)
            return null;

        query = "select * from plaintext.drug_form where drug_id = " + d.id + ";";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();

        // Two sets of form ids for this drug: forms flagged as reference and forms flagged as
        // active. Each flag counts only when its value is exactly 1.
        HashSet<Integer> is_reference_form_ids = new HashSet<Integer>();
        HashSet<Integer> is_active_form_ids = new HashSet<Integer>();
        while (!cursor.isAfterLast()) {
            boolean is_reference = cursor.getInt(cursor.getColumnIndex("is_reference")) == 1;
            boolean is_active = cursor.getInt(cursor.getColumnIndex("is_active")) == 1;
            if (is_reference)
                is_reference_form_ids.add(cursor.getInt(cursor.getColumnIndex("form_id")));
            if (is_active)
                is_active_form_ids.add(cursor.getInt(cursor.getColumnIndex("form_id")));
            cursor.moveToNext();
        }
        cursor.close();

        //Получаем ключи инструкций
        HashMap<Integer, String> instructionKeys = new HashMap<Integer, String>();
        query = "SELECT * FROM d.drug_instruction WHERE drug_id = " + d.id + ";";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            instructionKeys.put(cursor.getInt(cursor.getColumnIndex("drug_form_id")),
                    cursor.getString(cursor.getColumnIndex("drug_instruction_key")));
            cursor.moveToNext();
        }
        cursor.close();

        // compositionsById lets the molecule, registration, ATC and FTG steps attach data to the
        // same DrugForm objects that d.forms holds.
        HashMap<Integer, DrugForm> compositionsById = new HashMap<Integer, DrugForm>();
        d.forms = new ArrayList<DrugForm>();
        query = "SELECT * FROM plaintext.form WHERE _id IN (SELECT form_id FROM plaintext.drug_form WHERE drug_id = " + d.id + ");";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            DrugForm c = new DrugForm();
            c.drug_str_id = d.str_id;
            c.composition_id = cursor.getInt(cursor.getColumnIndex("_id"));
            c.composition_name_ru = cursor.getString(cursor.getColumnIndex("form_name_ru"));
            c.instruction_key = instructionKeys.get(c.composition_id);
            c.is_reference = is_reference_form_ids.contains(c.composition_id);
            c.is_active = is_active_form_ids.contains(c.composition_id);
            d.forms.add(c);
            compositionsById.put(c.composition_id, c);
            cursor.moveToNext();
        }
        cursor.close();
        // Forms sort active first, then reference, then by Russian name. For example, an inactive
        // reference form Drops, an active form Tablets and an inactive non-reference form Cream
        // come out as Tablets, Drops, Cream.
        Collections.sort(d.forms, new Comparator<DrugForm>() {
            @Override
            public int compare(DrugForm o1, DrugForm o2) {
                if (o1.is_active != o2.is_active) {
                    if (o1.is_active)
                        return -1;
                    else
                        return 1;
                } else if (o1.is_reference != o2.is_reference) {
                    if (o1.is_reference)
                        return -1;
                    else
                        return 1;
                }
                return o1.composition_name_ru.compareTo(o2.composition_name_ru);
            }
        });

        // Molecules are read here without cursorToMolecule, so that molecule_str_id is filled as
        // well.
        HashMap<Integer, Molecule> moleculesById = new HashMap<Integer, Molecule>();

        //Получаем все молекулы препарата, вне зависимости от формы
        query = "SELECT * FROM d.molecule WHERE _id IN (SELECT molecule_id FROM plaintext.drug_molecule WHERE drug_id = " + d.id + ");";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Molecule m = new Molecule();
            m.molecule_id = cursor.getInt(cursor.getColumnIndex("_id"));
            m.molecule_str_id = cursor.getString(cursor.getColumnIndex("molecule_id"));
            m.molecule_ru = cursor.getString(cursor.getColumnIndex("molecule_name_ru"));
            m.molecule_en = cursor.getString(cursor.getColumnIndex("molecule_name_en"));
            moleculesById.put(m.molecule_id, m);
            cursor.moveToNext();
        }
        cursor.close();

        //Получаем данные о молекулах препарата и распределяем по формам
        query = "SELECT * FROM plaintext.drug_molecule WHERE drug_id = " + d.id + ";";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int composition_id = cursor.getInt(cursor.getColumnIndex("drug_form_id"));
            boolean molecule_is_primary = cursor.getInt(cursor.getColumnIndex("molecule_is_primary")) != 0;
            int molecule_id = cursor.getInt(cursor.getColumnIndex("molecule_id"));
            Molecule m = moleculesById.get(molecule_id);
            if (m != null) {
                DrugForm c = compositionsById.get(composition_id);
                if (c != null) {
                    if (molecule_is_primary)
                        c.molecules.add(0, m);
                    else
                        c.molecules.add(m);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();

        //Получаем заявителей
        HashMap<Integer, String> companiesById = new HashMap<Integer, String>();

        //Получаем список заявителей и производителей
        query = "SELECT * FROM plaintext.company WHERE _id IN (SELECT company_id FROM plaintext.rn_company WHERE rn_id in (select _id FROM plaintext.rn WHERE drug_id=" + d.id + "))" +
                " or _id IN (SELECT holder_id FROM plaintext.rn WHERE drug_id=" + d.id + ")";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int holder_id = cursor.getInt(cursor.getColumnIndex("_id"));
            String holder_name = cursor.getString(cursor.getColumnIndex("company"));
            companiesById.put(holder_id, holder_name);
            cursor.moveToNext();
        }
        cursor.close();

        //Соотносим производителей и регистрационные номера
        HashMap<Integer, ArrayList<String>> manufacturers_by_rn_id = new HashMap<Integer, ArrayList<String>>();
        HashMap<Integer, ArrayList<String>> fs_manufacturers_by_rn_id = new HashMap<Integer, ArrayList<String>>();
        query = "SELECT * FROM plaintext.rn_company WHERE rn_id IN (SELECT _id FROM plaintext.rn WHERE drug_id=" + d.id + ");";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int rn_id = cursor.getInt(cursor.getColumnIndex("rn_id"));
            int company_id = cursor.getInt(cursor.getColumnIndex("company_id"));
            boolean is_fs = cursor.getInt(cursor.getColumnIndex("is_fs")) == 1;
            if (companiesById.containsKey(company_id)) {
                if (is_fs) {
                    ArrayList<String> names = new ArrayList<String>();
                    if (fs_manufacturers_by_rn_id.containsKey(rn_id))
                        names = fs_manufacturers_by_rn_id.get(rn_id);
                    names.add(companiesById.get(company_id));
                    fs_manufacturers_by_rn_id.put(rn_id, names);
                } else {
                    ArrayList<String> names = new ArrayList<String>();
                    if (manufacturers_by_rn_id.containsKey(rn_id))
                        names = manufacturers_by_rn_id.get(rn_id);
                    names.add(companiesById.get(company_id));
                    manufacturers_by_rn_id.put(rn_id, names);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();

        //Получаем регистрационные данные
        HashMap<Integer, ArrayList<FormData>> formDataByCompositionId = new HashMap<Integer, ArrayList<FormData>>();
        query = "SELECT * FROM plaintext.rn WHERE drug_id = " + d.id;
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int rn_id = cursor.getInt(cursor.getColumnIndex("_id"));
            int form_id = cursor.getInt(cursor.getColumnIndex("form_id"));
            ArrayList<FormData> formDatas = new ArrayList<>();
            FormData fd = new FormData();
            if (formDataByCompositionId.containsKey(form_id))
                formDatas = formDataByCompositionId.get(form_id);
            formDatas.add(fd);
            formDataByCompositionId.put(form_id, formDatas);
            int holderId = cursor.getInt(cursor.getColumnIndex("holder_id"));
            if (companiesById.containsKey(holderId))
                fd.holder = companiesById.get(holderId);
            fd.reg_number = cursor.getString(cursor.getColumnIndex("rn"));
            fd.dosage = cursor.getString(cursor.getColumnIndex("dosage_info"));
            fd.is_reference = cursor.getInt(cursor.getColumnIndex("is_reference")) == 1;
            fd.is_active = cursor.getInt(cursor.getColumnIndex("is_active")) == 1;
            // Cleans the dosage text. Null becomes empty and every pipe becomes a slash. Text with
            // semicolons is split, parts that were empty before trimming are dropped, repeats of
            // the trimmed parts are removed, and the rest is joined with a semicolon and a space.
            // For example, 5 mg|ml; 10 mg;5 mg|ml becomes 5 mg/ml; 10 mg. Text without semicolons
            // is not trimmed.
            if (TextUtils.isEmpty(fd.dosage))
                fd.dosage = "";
            fd.dosage = fd.dosage.replace("|", "/");
            if (fd.dosage.contains(";")) {
                ArrayList<String> tempDosageArray = new ArrayList<>();
                String[] dosageArray = fd.dosage.split(";");
                for (String s : dosageArray) {
                    if (TextUtils.isEmpty(s))
                        continue;
                    if (!tempDosageArray.contains(s.trim()))
                        tempDosageArray.add(s.trim());
                }
                String dosage = "";
                for (String s : tempDosageArray) {
                    if (dosage == "")
                        dosage = s;
                    else
                        dosage += "; " + s;
                }
                fd.dosage = dosage;
            }
            if (manufacturers_by_rn_id.containsKey(rn_id))
                fd.manufacturersArray = manufacturers_by_rn_id.get(rn_id);
            if (fs_manufacturers_by_rn_id.containsKey(rn_id))
                fd.fsManufacturersArray = fs_manufacturers_by_rn_id.get(rn_id);
            cursor.moveToNext();
        }
        cursor.close();

        // Attaches each form's list of registration data. Forms with no rn rows are not touched by
        // this loop.
        for (DrugForm c: d.forms) {
            if (formDataByCompositionId.containsKey(c.composition_id))
                c.formData = formDataByCompositionId.get(c.composition_id);
        }

        //Получаем аналоги
        for (DrugForm c: d.forms) {
            // The drug_analogs text is placed as written inside IN ( ), so it must be a
            // comma-separated list of drug ids. If several rows exist, the last one read is used.
            // With no row, the empty string yields IN (), which SQLite accepts and which matches
            // nothing.
            query = "SELECT drug_analogs FROM plaintext.drug_analogs WHERE drug_id = " + d.id + " AND drug_form_id = " + c.composition_id;
            cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            String drug_analogs_id = "";
            while (!cursor.isAfterLast()) {
                drug_analogs_id = cursor.getString(cursor.getColumnIndex("drug_analogs"));
                cursor.moveToNext();
            }
            cursor.close();
            // Each analog's flags come from its drug_form row for this same form, so an analog is
            // marked active or reference only with respect to the form being filled.
            query = "select * from plaintext.drug_form where drug_id in (" + drug_analogs_id + ") AND form_id=" + c.composition_id;
            cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            HashSet<Integer> realAnalogsReference = new HashSet<Integer>();
            HashSet<Integer> realAnalogsActive = new HashSet<Integer>();
            while (!cursor.isAfterLast()) {
                boolean is_reference = cursor.getInt(cursor.getColumnIndex("is_reference")) == 1;
                boolean is_active = cursor.getInt(cursor.getColumnIndex("is_active")) == 1;
                if (is_reference)
                    realAnalogsReference.add(cursor.getInt(cursor.getColumnIndex("drug_id")));
                if (is_active)
                    realAnalogsActive.add(cursor.getInt(cursor.getColumnIndex("drug_id")));
                cursor.moveToNext();
            }
            cursor.close();
            // Loads the analog drugs from the same id list. Each form gets its own Drug objects,
            // so one analog can be active under one form and not under another.
            query = "SELECT * FROM d.drug WHERE _id IN (" + drug_analogs_id + ")";
            cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Drug analogItem = cursorToDrug(cursor);
                // The drug itself is left out of its own analog list.
                if (!analogItem.id.equals(d.id)) {
                    analogItem.is_reference = realAnalogsReference.contains(analogItem.id);
                    analogItem.is_active = realAnalogsActive.contains(analogItem.id);
                    c.analogs.add(analogItem);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        //Сортируем аналоги формы
        for (DrugForm c: d.forms)
            Collections.sort(c.analogs, activeFirstComparator);

        //Получаем все АТС препарата (могут быть различные для каждой формы)
        if (!AppSettings.getInstance().isAtcHidden()) {
            // Runs only when the app setting does not hide ATC codes. Titles are read directly
            // here, so they keep their stored casing instead of the recasing that cursorToAtcItem
            // applies.
            HashMap<Integer, RefBookItem> atcMap = new HashMap<Integer, RefBookItem>();
            query = "SELECT * FROM plaintext.atc WHERE _id IN (SELECT atc_id FROM plaintext.drug_atc WHERE drug_id = " + d.id + ");";
            cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int atc_id = cursor.getInt(cursor.getColumnIndex("_id"));
                RefBookItem ai = new RefBookItem();
                ai._id = atc_id;
                ai.id = cursor.getString(cursor.getColumnIndex("atc_id"));
                ai.ru = cursor.getString(cursor.getColumnIndex("atc_title_ru"));
                ai.en = cursor.getString(cursor.getColumnIndex("atc_title_en"));
                atcMap.put(atc_id, ai);
                cursor.moveToNext();
            }
            cursor.close();
            // Links ATC items to forms by drug_form_id. One RefBookItem object can end up in the
            // lists of several forms.
            query = "SELECT * FROM plaintext.drug_atc WHERE drug_id = " + d.id + ";";
            cursor = db.rawQuery(query, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int composition_id = cursor.getInt(cursor.getColumnIndex("drug_form_id"));
                int atc_id = cursor.getInt(cursor.getColumnIndex("atc_id"));
                RefBookItem atcItem = atcMap.get(atc_id);
                if (atcItem != null) {
                    DrugForm c = compositionsById.get(composition_id);
                    if (c != null) {
                        c.atc.add(atcItem);
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        //Получаем все ФТГ препарата (могут быть различными для каждой формы)
        HashMap<Integer, RefBookItem> ftgMap = new HashMap<Integer, RefBookItem>();
        query = "SELECT * FROM plaintext.ftg WHERE _id IN (SELECT ftg_id FROM plaintext.drug_ftg WHERE drug_id = " + d.id + ");";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int ftg_id = cursor.getInt(cursor.getColumnIndex("_id"));
            RefBookItem fi = new RefBookItem();
            fi._id = ftg_id;
            fi.ru = cursor.getString(cursor.getColumnIndex("ftg_title_ru"));
            ftgMap.put(ftg_id, fi);
            cursor.moveToNext();
        }
        cursor.close();
        query = "SELECT * FROM plaintext.drug_ftg WHERE drug_id = " + d.id + ";";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int composition_id = cursor.getInt(cursor.getColumnIndex("drug_form_id"));
            int ftg_id = cursor.getInt(cursor.getColumnIndex("ftg_id"));
            RefBookItem ftgItem = ftgMap.get(ftg_id);
            if (ftgItem != null) {
                DrugForm c = compositionsById.get(composition_id);
                if (c != null) {
                    c.ftg.add(ftgItem);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        // Builds the three HTML snippets each form shows. Entries are separated by two line
        // breaks, added only before the second and later entries, and null items are skipped. A
        // molecule with _id 12 becomes a link whose href is molecule_id=12, holding the Russian
        // name and, when present, the English name on a new line in small type.
        for (DrugForm c : d.forms) {
            c.molecules_info = "";
            c.atc_info = "";
            c.ftg_info = "";
            if (c.molecules != null) {
                for (Molecule m : c.molecules) {
                    if (m == null)
                        continue;
                    if (!TextUtils.isEmpty(c.molecules_info))
                        c.molecules_info += "<br><br>";
                    c.molecules_info += "<a href=\"molecule_id=" + m.molecule_id + "\">" + m.molecule_ru;
                    if (!TextUtils.isEmpty(m.molecule_en))
                        c.molecules_info += "<br><small>" + m.molecule_en + "</small>";
                    c.molecules_info += "</a>";
                }
            }
            if (c.atc != null) {
                for (RefBookItem tempAtc : c.atc) {
                    if (tempAtc == null)
                        continue;
                    if (!TextUtils.isEmpty(c.atc_info))
                        c.atc_info += "<br><br>";
                    String s = "";
                    // An ATC entry reads as the code, a dash and the Russian title, followed by
                    // the English title in small type in brackets. When the Russian title is
                    // empty, it reads as the code, a dash and the English title.
                    if (!TextUtils.isEmpty(tempAtc.ru))
                        s = tempAtc.id + " - " + tempAtc.ru + " <small>(" + tempAtc.en + ")</small>";
                    else
                        s = tempAtc.id + " - " + tempAtc.en;
                    c.atc_info += s;
                }
            }
            if (c.ftg != null) {
                for (RefBookItem tempFtg : c.ftg) {
                    if (tempFtg == null)
                        continue;
                    if (!TextUtils.isEmpty(c.ftg_info))
                        c.ftg_info += "<br><br>";
                    // FTG entries list only the Russian titles.
                    c.ftg_info += tempFtg.ru;
                }
            }
        }

        return d;
    }

    /**
     * Группируем препараты с указанной молекулой по форме
     * Формы сортируются, препараты в форме сортируются
     *
     * @param moleculeId идентификатор молекулы
     * @return список форм с входящими в них препаратами
     */
    public LinkedHashMap<String, ArrayList<Drug>> groupDrugsByMolecule(Integer moleculeId) {
        LinkedHashMap<String, ArrayList<Drug>> result = new LinkedHashMap<>();
        HashMap<Integer, Drug> drugs = new HashMap<>();
        HashMap<Integer, HashSet<Integer>> active_drug_compositions = new HashMap<>();
        // A negative id returns the empty map before any query, and a null id fails on unboxing.
        if (moleculeId < 0)
            return result;
        long time = System.currentTimeMillis();
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        //Получаем препараты с указанной молекулой
        String query = "SELECT * FROM d.drug WHERE _id IN (SELECT drug_id FROM plaintext.drug_molecule WHERE molecule_id = " + moleculeId + ");";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Drug d = cursorToDrug(cursor);
            drugs.put(d.id, d);
            cursor.moveToNext();
        }
        cursor.close();
        //Получаем формы препаратов
        HashMap<Integer, String> compositions = new HashMap<>();
        // Forms come from drug_molecule.drug_form_id for this molecule. The drug-to-form map below
        // reads every drug_form row of those drugs, but only forms loaded here become result keys.
        query = "SELECT * FROM plaintext.form WHERE _id IN (SELECT form_id FROM plaintext.drug_form WHERE form_id IN (SELECT drug_form_id FROM plaintext.drug_molecule WHERE molecule_id= " + moleculeId + "));";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            compositions.put(cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("form_name_ru")));
            cursor.moveToNext();
        }
        cursor.close();
        //Сопоставляем лекарства с их формами
        HashMap<Integer, HashSet<Integer>> drug_compositions = new HashMap<>();
        query = "SELECT * FROM plaintext.drug_form WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_molecule WHERE molecule_id= " + moleculeId + ");";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int drug_id = cursor.getInt(cursor.getColumnIndex("drug_id"));
            int composition_id = cursor.getInt(cursor.getColumnIndex("form_id"));
            boolean is_active = cursor.getInt(cursor.getColumnIndex("is_active")) == 1;
            if (is_active) {
                if (!active_drug_compositions.containsKey(drug_id))
                    active_drug_compositions.put(drug_id, new HashSet<Integer>());
                active_drug_compositions.get(drug_id).add(composition_id);
            }
            if (!drug_compositions.containsKey(drug_id))
                drug_compositions.put(drug_id, new HashSet<Integer>());
            drug_compositions.get(drug_id).add(composition_id);
            cursor.moveToNext();
        }
        cursor.close();
        for (Map.Entry<Integer, String> compositionsEntry : compositions.entrySet()) {
            String compositionName = compositionsEntry.getValue();
            ArrayList<Drug> drugsList = new ArrayList<>();
            //Выбираем препараты с указанной формой
            for (Map.Entry<Integer, HashSet<Integer>> drugCompositionsEntry : drug_compositions.entrySet()) {
                if (drugCompositionsEntry.getValue().contains(compositionsEntry.getKey())) {
                    //Устанавливаем флаг активности формы
                    Drug doneDrug = new Drug(drugs.get(drugCompositionsEntry.getKey()));
                    doneDrug.is_active =
                            active_drug_compositions.containsKey(drugCompositionsEntry.getKey())
                                    &&
                                    active_drug_compositions.get(drugCompositionsEntry.getKey()).contains(compositionsEntry.getKey());
                    drugsList.add(doneDrug);
                }
            }
            result.put(compositionName, drugsList);
        }
        //Перерабатываем в массив для сортировки по алфавиту
        ArrayList<String> regroupedDrugKeys = new ArrayList<>();
        regroupedDrugKeys.addAll(result.keySet());
        Collections.sort(regroupedDrugKeys);
        LinkedHashMap<String, ArrayList<Drug>> sortedResult = new LinkedHashMap<>();
        //Сортируем препараты внутри формы
        for (String key : regroupedDrugKeys) {
            ArrayList<Drug> currentDrugs = result.get(key);
            Collections.sort(currentDrugs, activeFirstComparator);
            sortedResult.put(key, currentDrugs);
        }
        return sortedResult;
    }

    /**
     * Группируем препараты с указанной молекулой по ФТГ
     * Группы сортируются, препараты в группе сортируются
     *
     * @param moleculeId идентификатор молекулы
     * @return список ФТГ с входящими в них препаратами
     */
    public LinkedHashMap<String, ArrayList<Drug>> groupDrugsByFtgMolecule(Integer moleculeId) {
        LinkedHashMap<String, ArrayList<Drug>> result = new LinkedHashMap<>();
        HashMap<Integer, Drug> drugs = new HashMap<>();
        if (moleculeId < 0)
            return result;
        long time = System.currentTimeMillis();
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        //Получаем препараты с указанной молекулой
        String query = "SELECT * FROM d.drug WHERE _id IN (SELECT drug_id FROM plaintext.drug_molecule WHERE molecule_id = " + moleculeId + ");";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Drug d = cursorToDrug(cursor);
            drugs.put(d.id, d);
            cursor.moveToNext();
        }
        cursor.close();
        //Получаем ФТГ препаратов
        HashMap<Integer, String> ftgList = new HashMap<>();
        // Every FTG code of every drug containing the molecule becomes a group, so one drug can
        // appear under several titles. When titles repeat, their lists replace one another as the
        // result map is filled.
        query = "SELECT * FROM plaintext.ftg WHERE _id IN (SELECT ftg_id FROM plaintext.drug_ftg WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_molecule WHERE molecule_id= " + moleculeId + "));";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ftgList.put(cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("ftg_title_ru")));
            cursor.moveToNext();
        }
        cursor.close();
        //Сопоставляем лекарства с их ФТГ
        HashMap<Integer, HashSet<Integer>> drugFtgList = new HashMap<>();
        query = "SELECT * FROM plaintext.drug_ftg WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_molecule WHERE molecule_id= " + moleculeId + ");";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int drug_id = cursor.getInt(cursor.getColumnIndex("drug_id"));
            // The variable holds the row's ftg_id.
            int composition_id = cursor.getInt(cursor.getColumnIndex("ftg_id"));
            if (!drugFtgList.containsKey(drug_id))
                drugFtgList.put(drug_id, new HashSet<Integer>());
            drugFtgList.get(drug_id).add(composition_id);
            cursor.moveToNext();
        }
        cursor.close();
        for (Map.Entry<Integer, String> ftgEntry : ftgList.entrySet()) {
            String ftgName = ftgEntry.getValue();
            ArrayList<Drug> drugsList = new ArrayList<>();
            //Выбираем препараты с указанным ftg
            for (Map.Entry<Integer, HashSet<Integer>> drugFtgEntry : drugFtgList.entrySet()) {
                if (drugFtgEntry.getValue().contains(ftgEntry.getKey())) {
                    Drug doneDrug = drugs.get(drugFtgEntry.getKey());
                    drugsList.add(doneDrug);
                }
            }
            result.put(ftgName, drugsList);
        }
        //Перерабатываем в массив для сортировки по алфавиту
        ArrayList<String> regroupedDrugKeys = new ArrayList<>();
        regroupedDrugKeys.addAll(result.keySet());
        Collections.sort(regroupedDrugKeys);
        LinkedHashMap<String, ArrayList<Drug>> sortedResult = new LinkedHashMap<>();
        //Сортируем препараты внутри группы
        for (String key : regroupedDrugKeys) {
            ArrayList<Drug> currentDrugs = result.get(key);
            Collections.sort(currentDrugs, activeFirstComparator);
            sortedResult.put(key, currentDrugs);
        }
        return sortedResult;
    }

    /**
     * Группируем препараты с указанным ИД молекулы по многокомпонентным молекулам
     *
     * @param moleculeId идентификатор молекулы
     * @return группы препаратов по составу молекул
     */
    public LinkedHashMap<String, ArrayList<Drug>> groupDrugsByMoleculeSet(Integer moleculeId) {
        LinkedHashMap<String, ArrayList<Drug>> result = new LinkedHashMap<>();
        HashMap<Integer, Drug> drugs = new HashMap<>();
        if (moleculeId < 0)
            return result;
        long time = System.currentTimeMillis();
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        //Получаем препараты с указанным ID молекулы
        String query = "SELECT * FROM d.drug WHERE _id IN (SELECT drug_id FROM plaintext.drug_molecule WHERE molecule_id = " + moleculeId + ");";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Drug d = cursorToDrug(cursor);
            drugs.put(d.id, d);
            cursor.moveToNext();
        }
        cursor.close();
        //Получаем молекулы препаратов
        HashMap<Integer, String> moleculeList = new HashMap<>();
        // Loads the names of all molecules of those drugs, not only the given one, so every member
        // of a set can be named.
        query = "SELECT * FROM d.molecule WHERE _id IN (SELECT molecule_id FROM plaintext.drug_molecule WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_molecule WHERE molecule_id= " + moleculeId + "));";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Molecule m = cursorToMolecule(cursor);
            moleculeList.put(m.molecule_id, m.molecule_ru);
            cursor.moveToNext();
        }
        cursor.close();
        //Сопоставляем лекарства с их молекулами
        HashMap<Integer, HashSet<Integer>> drugMoleculeList = new HashMap<>();
        query = "SELECT * FROM plaintext.drug_molecule WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_molecule WHERE molecule_id= " + moleculeId + ");";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int drug_id = cursor.getInt(cursor.getColumnIndex("drug_id"));
            int composition_id = cursor.getInt(cursor.getColumnIndex("molecule_id"));
            if (!drugMoleculeList.containsKey(drug_id))
                drugMoleculeList.put(drug_id, new HashSet<Integer>());
            drugMoleculeList.get(drug_id).add(composition_id);
            cursor.moveToNext();
        }
        cursor.close();
        //Групппируем препараты по составам
        HashSet<HashSet<Integer>> moleculeGroups = new HashSet<>();
        moleculeGroups.addAll(drugMoleculeList.values());
        HashMap<HashSet<Integer>, String> groupNames = new HashMap<>();
        //Формируем заголовки группам
        for (HashSet<Integer> group : moleculeGroups) {
            ArrayList<String> groupItems = new ArrayList<>();
            for (Integer mid : group) {
                // Ids with no loaded name are left out of the title, and a set whose ids are all
                // unnamed gets an empty title.
                if (moleculeList.containsKey(mid)) {
                    groupItems.add(moleculeList.get(mid));
                }
            }
            Collections.sort(groupItems);
            String groupName = "";
            for (String item : groupItems) {
                if (!TextUtils.isEmpty(groupName))
                    groupName += ", ";
                groupName += item;
            }
            groupNames.put(group, groupName);
        }
        //Формируем группы
        for (HashSet<Integer> group : moleculeGroups) {
            // Each group gets a fresh list under its title. Two different sets with the same
            // title, which can happen when names are missing or repeated, share the key, and the
            // later put drops the earlier list. A drug joins a group only when its set equals the
            // group exactly.
            result.put(groupNames.get(group), new ArrayList<Drug>());
            for (Map.Entry<Integer, HashSet<Integer>> gme : drugMoleculeList.entrySet()) {
                if (gme.getValue().equals(group))
                    result.get(groupNames.get(group)).add(drugs.get(gme.getKey()));
            }
        }
        //Перерабатываем в массив для сортировки по алфавиту
        ArrayList<String> regroupedDrugKeys = new ArrayList<>();
        regroupedDrugKeys.addAll(result.keySet());
        Collections.sort(regroupedDrugKeys);
        LinkedHashMap<String, ArrayList<Drug>> sortedResult = new LinkedHashMap<>();
        //Сортируем препараты внутри группы
        for (String key : regroupedDrugKeys) {
            ArrayList<Drug> currentDrugs = result.get(key);
            Collections.sort(currentDrugs, activeFirstComparator);
            sortedResult.put(key, currentDrugs);
        }
        return sortedResult;
    }

    /**
     * Получаем все препараты с указанным кодом фтг
     *
     * @param ftgId идентификатор кода ФТГ
     * @return список препаратов
     */
    public ArrayList<Drug> getDrugsByFtg(Integer ftgId) {
        ArrayList<Drug> drugs = new ArrayList<>();
        if (ftgId < 0)
            return drugs;
        long time = System.currentTimeMillis();
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        String query = "SELECT * FROM d.drug WHERE _id IN (SELECT drug_id FROM plaintext.drug_ftg WHERE ftg_id = " + ftgId + ");";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            drugs.add(cursorToDrug(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        Collections.sort(drugs, activeFirstComparator);
        return drugs;
    }

    /**
     * Группируем препараты с указанным кодом фтг по форме
     * Формы сортируются, препараты в форме сортируются
     *
     * @param ftgId идентификатор кода ФТГ
     * @return список форм с входящими в них препаратами
     */
    public LinkedHashMap<String, ArrayList<Drug>> groupDrugsByFtg(Integer ftgId) {
        LinkedHashMap<String, ArrayList<Drug>> result = new LinkedHashMap<>();
        HashMap<Integer, Drug> drugs = new HashMap<>();
        HashMap<Integer, HashSet<Integer>> active_drug_compositions = new HashMap<>();
        if (ftgId < 0)
            return result;
        long time = System.currentTimeMillis();
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        //Получаем препараты с указанным ФТГ кодом
        String query = "SELECT * FROM d.drug WHERE _id IN (SELECT drug_id FROM plaintext.drug_ftg WHERE ftg_id = " + ftgId + ");";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Drug d = cursorToDrug(cursor);
            drugs.put(d.id, d);
            cursor.moveToNext();
        }
        cursor.close();
        //Получаем формы препаратов
        HashMap<Integer, String> compositions = new HashMap<>();
        query = "SELECT * FROM plaintext.form WHERE _id IN (SELECT form_id FROM plaintext.drug_form WHERE form_id IN (SELECT drug_form_id FROM plaintext.drug_ftg WHERE ftg_id= " + ftgId + "));";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            compositions.put(cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("form_name_ru")));
            cursor.moveToNext();
        }
        cursor.close();
        //Сопоставляем лекарства с их формами
        HashMap<Integer, HashSet<Integer>> drug_compositions = new HashMap<>();
        // Reads all drug_form rows of those drugs, including forms not tied to this FTG code. Only
        // forms already loaded into compositions become result keys.
        query = "SELECT * FROM plaintext.drug_form WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_ftg WHERE ftg_id= " + ftgId + ");";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int drug_id = cursor.getInt(cursor.getColumnIndex("drug_id"));
            int composition_id = cursor.getInt(cursor.getColumnIndex("form_id"));
            boolean is_active = cursor.getInt(cursor.getColumnIndex("is_active")) == 1;
            if (is_active) {
                if (!active_drug_compositions.containsKey(drug_id))
                    active_drug_compositions.put(drug_id, new HashSet<Integer>());
                active_drug_compositions.get(drug_id).add(composition_id);
            }
            if (!drug_compositions.containsKey(drug_id))
                drug_compositions.put(drug_id, new HashSet<Integer>());
            drug_compositions.get(drug_id).add(composition_id);
            cursor.moveToNext();
        }
        cursor.close();
        for (Map.Entry<Integer, String> compositionsEntry : compositions.entrySet()) {
            String compositionName = compositionsEntry.getValue();
            ArrayList<Drug> drugsList = new ArrayList<>();
            //Выбираем препараты с указанной формой
            for (Map.Entry<Integer, HashSet<Integer>> drugCompositionsEntry : drug_compositions.entrySet()) {
                if (drugCompositionsEntry.getValue().contains(compositionsEntry.getKey())) {
                    //Устанавливаем флаг активности формы
                    Drug doneDrug = new Drug(drugs.get(drugCompositionsEntry.getKey()));
                    doneDrug.is_active =
                            active_drug_compositions.containsKey(drugCompositionsEntry.getKey())
                                    &&
                                    active_drug_compositions.get(drugCompositionsEntry.getKey()).contains(compositionsEntry.getKey());
                    drugsList.add(doneDrug);
                }
            }
            result.put(compositionName, drugsList);
        }
        //Перерабатываем в массив для сортировки по алфавиту
        ArrayList<String> regroupedDrugKeys = new ArrayList<>();
        regroupedDrugKeys.addAll(result.keySet());
        Collections.sort(regroupedDrugKeys);
        LinkedHashMap<String, ArrayList<Drug>> sortedResult = new LinkedHashMap<>();
        //Сортируем препараты внутри формы
        for (String key : regroupedDrugKeys) {
            ArrayList<Drug> currentDrugs = result.get(key);
            Collections.sort(currentDrugs, activeFirstComparator);
            sortedResult.put(key, currentDrugs);
        }
        return sortedResult;
    }

    /**
     * Группируем препараты с указанным кодом ФТГ по многокомпонентным молекулам
     *
     * @param ftgId идентификатор ФТГ
     * @return группы препаратов по составу молекул
     */
    public LinkedHashMap<String, ArrayList<Drug>> groupDrugsByFtgMoleculeSet(Integer ftgId) {
        LinkedHashMap<String, ArrayList<Drug>> result = new LinkedHashMap<>();
        HashMap<Integer, Drug> drugs = new HashMap<>();
        if (ftgId < 0)
            return result;
        long time = System.currentTimeMillis();
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        //Получаем препараты с указанным ФТГ кодом
        String query = "SELECT * FROM d.drug WHERE _id IN (SELECT drug_id FROM plaintext.drug_ftg WHERE ftg_id = " + ftgId + ");";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Drug d = cursorToDrug(cursor);
            drugs.put(d.id, d);
            cursor.moveToNext();
        }
        cursor.close();
        //Получаем молекулы препаратов
        HashMap<Integer, String> moleculeList = new HashMap<>();
        query = "SELECT * FROM d.molecule WHERE _id IN (SELECT molecule_id FROM plaintext.drug_molecule WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_ftg WHERE ftg_id= " + ftgId + "));";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Molecule m = cursorToMolecule(cursor);
            moleculeList.put(m.molecule_id, m.molecule_ru);
            cursor.moveToNext();
        }
        cursor.close();
        //Сопоставляем лекарства с их молекулами
        HashMap<Integer, HashSet<Integer>> drugMoleculeList = new HashMap<>();
        query = "SELECT * FROM plaintext.drug_molecule WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_ftg WHERE ftg_id= " + ftgId + ");";
        cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int drug_id = cursor.getInt(cursor.getColumnIndex("drug_id"));
            int composition_id = cursor.getInt(cursor.getColumnIndex("molecule_id"));
            if (!drugMoleculeList.containsKey(drug_id))
                drugMoleculeList.put(drug_id, new HashSet<Integer>());
            drugMoleculeList.get(drug_id).add(composition_id);
            cursor.moveToNext();
        }
        cursor.close();
        //Групппируем препараты по составам
        HashSet<HashSet<Integer>> moleculeGroups = new HashSet<>();
        moleculeGroups.addAll(drugMoleculeList.values());
        HashMap<HashSet<Integer>, String> groupNames = new HashMap<>();
        //Формируем заголовки группам
        for (HashSet<Integer> group : moleculeGroups) {
            ArrayList<String> groupItems = new ArrayList<>();
            for (Integer mid : group) {
                if (moleculeList.containsKey(mid)) {
                    groupItems.add(moleculeList.get(mid));
                }
            }
            Collections.sort(groupItems);
            String groupName = "";
            for (String item : groupItems) {
                if (!TextUtils.isEmpty(groupName))
                    groupName += ", ";
                groupName += item;
            }
            groupNames.put(group, groupName);
        }
        //Формируем группы
        for (HashSet<Integer> group : moleculeGroups) {
            result.put(groupNames.get(group), new ArrayList<Drug>());
            for (Map.Entry<Integer, HashSet<Integer>> gme : drugMoleculeList.entrySet()) {
                if (gme.getValue().equals(group))
                    result.get(groupNames.get(group)).add(drugs.get(gme.getKey()));
            }
        }
        //Перерабатываем в массив для сортировки по алфавиту
        ArrayList<String> regroupedDrugKeys = new ArrayList<>();
        regroupedDrugKeys.addAll(result.keySet());
        Collections.sort(regroupedDrugKeys);
        LinkedHashMap<String, ArrayList<Drug>> sortedResult = new LinkedHashMap<>();
        //Сортируем препараты внутри группы
        for (String key : regroupedDrugKeys) {
            ArrayList<Drug> currentDrugs = result.get(key);
            Collections.sort(currentDrugs, activeFirstComparator);
            sortedResult.put(key, currentDrugs);
        }
        return sortedResult;
    }

    /**
     * Возвращаем список всех ФТГ
     *
     * @return список всех ФТГ
     */
    public ArrayList<RefBookItem> getAllFtg() {
        ArrayList<RefBookItem> result = new ArrayList<RefBookItem>();
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        String query = "SELECT * FROM plaintext.ftg";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int ftg_id = cursor.getInt(cursor.getColumnIndex("_id"));
            RefBookItem fi = new RefBookItem();
            fi._id = ftg_id;
            fi.ru = cursor.getString(cursor.getColumnIndex("ftg_title_ru"));
            result.add(fi);
            cursor.moveToNext();
        }
        cursor.close();
        Collections.sort(result, new Comparator<RefBookItem>() {
            @Override
            public int compare(RefBookItem o1, RefBookItem o2) {
                if (TextUtils.isEmpty(o1.ru) || TextUtils.isEmpty(o2.ru))
                    return 0;
                return o1.ru.compareTo(o2.ru);
            }
        });
        return result;
    }

    /**
     * Возвращает список всех гомеопатических препаратов
     *
     * @return список всех гомеопатических препаратов, отсортированный по алфавиту, сперва с активной формой
     */
    public ArrayList<Drug> getHomeopathyDrugs() {
        ArrayList<Drug> result = new ArrayList<Drug>();
        long time = System.currentTimeMillis();
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        String query = "SELECT * FROM d.drug WHERE drug_is_homeopathy=1";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(cursorToDrug(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        Collections.sort(result, activeFirstComparator);
        return result;
    }

    /**
     * Returns the children of an MKB code through a bound LIKE on the parent code. Unlike
     * getAtcChildren, the list is not sorted and keeps the order the query returns.
     */
    public ArrayList<RefBookItem> getMkbChildren(String id) {
        ArrayList<RefBookItem> result = new ArrayList<RefBookItem>();
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        String query = "SELECT * FROM plaintext.mkb_10_2017 WHERE mkb_10_2017_parent_id LIKE ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(cursorToMkbItem(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Получаем все препараты с указанным ActiveSubstance
     *
     * @param data идентификатор молекулы
     * @return список препаратов
     */
    public ArrayList<Drug> getDrugsByMoleculeName(Pair<Integer, String> data) {
        ArrayList<Drug> drugs = new ArrayList<>();
        if (data.first < 0)
            return drugs;
        long time = System.currentTimeMillis();
        SQLiteDatabase db = dbHelper.getReadableDatabase(getDatabaseKey());
        String query = "SELECT * FROM d.drug WHERE _id IN (SELECT drug_id FROM plaintext.drug_molecule WHERE molecule_id = " + findMoleculeId(data.second) + ");";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            drugs.add(cursorToDrug(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        Collections.sort(drugs, activeFirstComparator);
        return drugs;
    }

    /**
     * Package-private. Returns one fixed literal that the constructor and every query method pass
     * to the helper as the database key.
     */
    String getDatabaseKey() {
        return "DATABASE_KEY_PLACEHOLDER";
    }

}
