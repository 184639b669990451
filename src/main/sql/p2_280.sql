-- The prices file: build/android.sh makes the asset p2_280.db from it; DrugsDataThread copies it to
-- databases/drugs_p_280.db and native-lib attaches it as schema plaintext (tables read as plaintext.* in
-- DrugDatabase). Every name, number and registration here is invented for this project, not taken from any
-- real reference. Drug ids and names are those of d2_280.sql.

CREATE TABLE form (_id INTEGER PRIMARY KEY, form_name_ru TEXT);
CREATE TABLE drug_form (drug_id INTEGER, form_id INTEGER, is_active INTEGER, is_reference INTEGER);
CREATE TABLE drug_molecule (drug_id INTEGER, drug_form_id INTEGER, molecule_id INTEGER, molecule_is_primary INTEGER);
CREATE TABLE drug_atc (drug_id INTEGER, drug_form_id INTEGER, atc_id INTEGER);
CREATE TABLE drug_ftg (drug_id INTEGER, drug_form_id INTEGER, ftg_id INTEGER);
-- drug_analogs: a comma-separated list of drug ids, pasted into IN (...).
CREATE TABLE drug_analogs (drug_id INTEGER, drug_form_id INTEGER, drug_analogs TEXT);
CREATE TABLE company (_id INTEGER PRIMARY KEY, company TEXT);
-- rn: registrations; dosage_info uses '|' for '/' and ';' between dosages.
CREATE TABLE rn (_id INTEGER PRIMARY KEY, drug_id INTEGER, form_id INTEGER, holder_id INTEGER, rn TEXT,
  dosage_info TEXT, is_reference INTEGER, is_active INTEGER);
-- rn_company: manufacturers of a registration; is_fs = 1 for the maker of the substance.
CREATE TABLE rn_company (rn_id INTEGER, company_id INTEGER, is_fs INTEGER);
CREATE TABLE atc (_id INTEGER PRIMARY KEY, atc_id TEXT, atc_parent_id TEXT, atc_title_en TEXT, atc_title_ru TEXT,
  atc_has_children INTEGER, atc_drugs_number INTEGER);
CREATE TABLE ftg (_id INTEGER PRIMARY KEY, ftg_title_ru TEXT);
CREATE TABLE mkb_10_2017 (_id INTEGER PRIMARY KEY, mkb_10_2017_id TEXT, mkb_10_2017_parent_id TEXT,
  mkb_10_2017_title_en TEXT, mkb_10_2017_title_ru TEXT, mkb_10_2017_has_children INTEGER, mkb_10_2017_drugs_number INTEGER);

INSERT INTO form VALUES (1, 'таблетки, покрытые пленочной оболочкой'), (2, 'суспензия для приема внутрь'),
  (3, 'капсулы'), (4, 'гранулы гомеопатические'), (5, 'лиофилизат для приготовления раствора для инфузий'),
  (6, 'мазь для наружного применения'), (7, 'раствор для инфузий'), (8, 'капли для приема внутрь гомеопатические');

-- Drug 5 (Юнидазол) is the inactive drug, drug 2's suspension an inactive form; 6 and 7 are homeopathic.
INSERT INTO drug_form VALUES (1,1,1,1), (1,2,1,0), (2,1,1,0), (2,2,0,0), (3,3,1,1), (3,5,1,0), (4,1,1,0),
  (5,1,0,0), (5,7,0,0), (6,4,1,0), (7,8,1,0), (8,6,1,0);
INSERT INTO drug_form SELECT 101 + n, 1, 1, 0 FROM (WITH RECURSIVE c(n) AS (SELECT 0 UNION ALL SELECT n + 1 FROM c WHERE n < 119) SELECT n FROM c);

-- Molecules (d2_280.sql): 1 Целапрофен, 2 Дорамицин, 3 Тиамерол, 4 Юнидазол; Целадор (4) combines 1 and 3.
INSERT INTO drug_molecule VALUES (1,1,1,1), (1,2,1,1), (2,1,1,1), (2,2,1,1), (3,3,2,1), (3,5,2,1), (4,1,1,1),
  (4,1,3,0), (5,1,4,1), (5,7,4,1), (8,6,3,1);

INSERT INTO atc VALUES
  (1, 'M', '', 'MUSCULO-SKELETAL SYSTEM', 'Костно-мышечная система', 1, 5),
  (2, 'M01', 'M', 'ANTIINFLAMMATORY AND ANTIRHEUMATIC PRODUCTS', 'Противовоспалительные и противоревматические средства', 1, 3),
  (3, 'M01A', 'M01', 'NON-STEROIDAL ANTIINFLAMMATORY PRODUCTS', 'Нестероидные противовоспалительные средства', 1, 3),
  (4, 'M01AX', 'M01A', 'OTHER NON-STEROIDAL PRODUCTS', 'Прочие нестероидные средства', 0, 3),
  (5, 'M02', 'M', 'TOPICAL PRODUCTS FOR JOINT AND MUSCULAR PAIN', 'Средства наружного применения при боли в мышцах и суставах', 1, 1),
  (6, 'M02A', 'M02', 'TOPICAL PRODUCTS', 'Средства для наружного применения', 0, 1),
  (7, 'J', '', 'ANTIINFECTIVES FOR SYSTEMIC USE', 'Противомикробные средства системного действия', 1, 2),
  (8, 'J01', 'J', 'ANTIBACTERIALS FOR SYSTEMIC USE', 'Антибактериальные средства системного действия', 1, 2),
  (9, 'J01F', 'J01', 'MACROLIDES AND RELATED PRODUCTS', 'Макролиды и родственные им средства', 1, 2),
  (10, 'J01FX', 'J01F', 'OTHER PRODUCTS', 'Прочие средства', 0, 2);
INSERT INTO drug_atc VALUES (1,1,4), (1,2,4), (2,1,4), (2,2,4), (4,1,4), (8,6,6), (3,3,10), (3,5,10), (5,1,10), (5,7,10);

INSERT INTO ftg VALUES (1, 'Нестероидные противовоспалительные средства'), (2, 'Антибиотики'),
  (3, 'Анальгезирующие средства'), (4, 'Гомеопатические средства'), (5, 'Противопротозойные средства');
INSERT INTO drug_ftg VALUES (1,1,1), (1,2,1), (2,1,1), (2,2,1), (4,1,1), (4,1,3), (8,6,3), (3,3,2), (3,5,2),
  (5,1,5), (5,7,5), (6,4,4), (7,8,4);

INSERT INTO drug_analogs VALUES (1,1,'2,4'), (1,2,'2'), (2,1,'1,4'), (2,2,'1'), (4,1,'1,2');

INSERT INTO company VALUES (1, 'ООО Лесфарм (Россия)'), (2, 'АО Северная мануфактура (Россия)'),
  (3, 'Нова Фарм ГмбХ (Германия)'), (4, 'Синтелия АО (Россия)'), (5, 'Гомеолаб ООО (Россия)'),
  (6, 'Юньшань Кемикал Ко (Китай)');
INSERT INTO rn VALUES
  (1, 1, 1, 1, 'ЛП-009101', '200 мг;400 мг;200 мг', 1, 1),
  (2, 1, 2, 1, 'ЛП-009102', '100 мг|5 мл', 0, 1),
  (3, 2, 1, 3, 'ЛСР-004417/09', '200 мг', 0, 1),
  (4, 2, 2, 3, 'П N015580/01', '100 мг|5 мл', 0, 0),
  (5, 3, 3, 2, 'ЛП-007720', '250 мг;500 мг', 1, 1),
  (6, 3, 5, 2, 'ЛП-007721', '500 мг', 0, 1),
  (7, 4, 1, 4, 'ЛП-008300', '200 мг+50 мг', 0, 1),
  (8, 5, 1, 4, 'П N011200/01', '500 мг', 0, 0),
  (9, 5, 7, 4, 'П N011201/01', '5 мг|мл', 0, 0),
  (10, 6, 4, 5, 'ЛП-002020', '', 0, 1),
  (11, 7, 8, 5, 'ЛП-002021', NULL, 0, 1),
  (12, 8, 6, 1, 'ЛП-006660', '5%', 0, 1);
-- One registration for each form of the long list's drugs (every form has at least one registration).
INSERT INTO rn SELECT 101 + n, 101 + n, 1, 1 + n % 6, printf('ЛП-%06d', 10101 + n), (50 + n % 5 * 50) || ' мг', 0, 1
  FROM (WITH RECURSIVE c(n) AS (SELECT 0 UNION ALL SELECT n + 1 FROM c WHERE n < 119) SELECT n FROM c);
INSERT INTO rn_company VALUES (1,1,0), (1,6,1), (2,1,0), (3,3,0), (3,6,1), (5,2,0), (6,2,0), (7,4,0), (7,6,1),
  (9,4,0), (10,5,0), (11,5,0), (12,1,0);

-- An ICD-10 branch (МКБ-10); the root items have the parent id ''.
INSERT INTO mkb_10_2017 VALUES
  (1, 'A00-B99', '', 'Certain infectious and parasitic diseases', 'Некоторые инфекционные и паразитарные болезни', 1, 3),
  (2, 'A00-A09', 'A00-B99', 'Intestinal infectious diseases', 'Кишечные инфекции', 1, 3),
  (3, 'A04', 'A00-A09', 'Other bacterial intestinal infections', 'Другие бактериальные кишечные инфекции', 0, 1),
  (4, 'A09', 'A00-A09', 'Diarrhoea and gastroenteritis of presumed infectious origin', 'Диарея и гастроэнтерит предположительно инфекционного происхождения', 0, 2),
  (5, 'M00-M99', '', 'Diseases of the musculoskeletal system and connective tissue', 'Болезни костно-мышечной системы и соединительной ткани', 1, 3),
  (6, 'M05-M14', 'M00-M99', 'Inflammatory polyarthropathies', 'Воспалительные полиартропатии', 1, 3),
  (7, 'M06', 'M05-M14', 'Other rheumatoid arthritis', 'Другие ревматоидные артриты', 0, 3);

-- Search caches. Their *_data text is folded exactly as DrugDatabase.buildFtsQuery folds a query: lower case,
-- its punctuation to spaces, single spaces, then э>е, ю>у, ё>е, й>и, и>е, о>а. *_sc_row_id is the rowid (_id)
-- of the reference-book row. search_cache: object type 1 = drug (d.drug._id, drug_str_id; number 1 = homeopathy),
-- 2 = molecule (d.molecule._id, molecule_id).
CREATE VIRTUAL TABLE search_cache USING fts4 (search_cache_title, search_cache_data, search_cache_object_id,
  search_cache_object_str_id, search_cache_object_type, search_cache_number);
CREATE VIRTUAL TABLE atc_search_cache USING fts4 (atc_sc_row_id, atc_sc_data);
CREATE VIRTUAL TABLE ftg_search_cache USING fts4 (ftg_sc_row_id, ftg_sc_data);
CREATE VIRTUAL TABLE mkb_10_2017_search_cache USING fts4 (mkb_10_2017_sc_row_id, mkb_10_2017_sc_data);

CREATE TEMP TABLE names (object_id INTEGER, str_id TEXT, type INTEGER, number INTEGER, title TEXT, en TEXT);
INSERT INTO temp.names VALUES
  (1, 'd_celaprofen', 1, 0, 'Целапрофен', 'Celaprofen'), (2, 'd_celaprofen_nova', 1, 0, 'Целапрофен-Нова', 'Celaprofen-Nova'),
  (3, 'd_doramin', 1, 0, 'Дорамин', 'Doramin'), (4, 'd_celador', 1, 0, 'Целадор', 'Celador'),
  (5, 'd_yunidazol', 1, 0, 'Юнидазол', 'Yunidazole'), (6, 'd_melisan', 1, 1, 'Мелисан гомеопатический', 'Melisan homeopathic'),
  (7, 'd_gomeokalm', 1, 1, 'Гомеокальм', 'Homeocalm'), (8, 'd_tiamerol_iota', 1, 0, 'Тиамерол-Йота', 'Tiamerol-Iota'),
  (1, 'm_celaprofen', 2, 0, 'Целапрофен', 'Celaprofen'), (2, 'm_doramycin', 2, 0, 'Дорамицин', 'Doramycin'),
  (3, 'm_tiamerol', 2, 0, 'Тиамерол', 'Tiamerol'), (4, 'm_yunidazol', 2, 0, 'Юнидазол', 'Yunidazole');
WITH p(n, ru, en) AS (VALUES (0,'Абу','Abu'),(1,'Бизо','Bizo'),(2,'Вуса','Vusa'),(3,'Гето','Geto'),(4,'Думи','Dumi'),
  (5,'Жоре','Zhore'),(6,'Зафи','Zafi'),(7,'Ильмо','Ilmo'),(8,'Кусто','Kusto'),(9,'Лейва','Leyva'),(10,'Мусти','Musti'),(11,'Нуфа','Nufa')),
 s(n, ru, en) AS (VALUES (0,'дарин','darin'),(1,'зелон','zelon'),(2,'карит','karit'),(3,'лумет','lumet'),(4,'мезин','mezin'),
  (5,'нортал','nortal'),(6,'пикол','pikol'),(7,'рамет','ramet'),(8,'сулин','sulin'),(9,'тофан','tofan'))
INSERT INTO temp.names SELECT 101 + p.n * 10 + s.n, 'd_' || lower(p.en || s.en), 1, 0, p.ru || s.ru, p.en || s.en FROM p, s;

-- The folding steps, in order: Cyrillic capitals (lower() does ASCII), punctuation, spaces, vowels.
CREATE TEMP TABLE fold_map (n INTEGER PRIMARY KEY, f TEXT, t TEXT);
INSERT INTO temp.fold_map (f, t) SELECT char(1040 + n), char(1072 + n)
  FROM (WITH RECURSIVE c(n) AS (SELECT 0 UNION ALL SELECT n + 1 FROM c WHERE n < 31) SELECT n FROM c);
INSERT INTO temp.fold_map (f, t) VALUES ('Ё','ё'), ('-',' '), ('+',' '), ('_',' '), (char(160),' '), ('.',' '),
  ('"',' '), ('\',' '), ('/',' '), ('`',' '), ('''',' '), ('?',' '), (':',' '), ('(',' '), (')',' '),
  ('  ',' '), ('  ',' '), ('  ',' '), ('э','е'), ('ю','у'), ('ё','е'), ('й','и'), ('и','е'), ('о','а');
CREATE TEMP TABLE fold_src (grp TEXT, k INTEGER, txt TEXT);
INSERT INTO temp.fold_src SELECT 's', rowid, title || ' ' || en FROM temp.names;
INSERT INTO temp.fold_src SELECT 'atc', _id, atc_id || ' ' || atc_title_ru || ' ' || atc_title_en FROM atc;
INSERT INTO temp.fold_src SELECT 'ftg', _id, ftg_title_ru FROM ftg;
INSERT INTO temp.fold_src SELECT 'mkb', _id, mkb_10_2017_id || ' ' || mkb_10_2017_title_ru || ' ' || mkb_10_2017_title_en FROM mkb_10_2017;
CREATE TEMP TABLE folded AS WITH RECURSIVE f(grp, k, n, s) AS (SELECT grp, k, 0, lower(txt) FROM temp.fold_src
    UNION ALL SELECT f.grp, f.k, f.n + 1, replace(f.s, m.f, m.t) FROM f JOIN temp.fold_map m ON m.n = f.n + 1)
  SELECT grp, k, trim(s) AS txt FROM f WHERE n = (SELECT max(n) FROM temp.fold_map);

INSERT INTO search_cache SELECT title, f.txt, object_id, str_id, type, number
  FROM temp.names JOIN temp.folded f ON f.grp = 's' AND f.k = temp.names.rowid;
INSERT INTO atc_search_cache SELECT k, txt FROM temp.folded WHERE grp = 'atc';
INSERT INTO ftg_search_cache SELECT k, txt FROM temp.folded WHERE grp = 'ftg';
INSERT INTO mkb_10_2017_search_cache SELECT k, txt FROM temp.folded WHERE grp = 'mkb';
