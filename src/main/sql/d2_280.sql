-- The drugs file: build/android.sh makes the asset d2_280.db from it; DrugsDataThread copies it to
-- databases/drugs_280.db and native-lib attaches it as schema d (tables read as d.* in DrugDatabase).
-- Every name, number and price here is invented for this project, not taken from any real reference.
-- The prices file (p2_280.sql) holds the forms, links, registrations, reference books and search caches.

CREATE TABLE drug (_id INTEGER PRIMARY KEY, drug_str_id TEXT, drug_name_ru TEXT, drug_name_en TEXT,
  drug_is_homeopathy INTEGER DEFAULT 0, drug_is_reference INTEGER DEFAULT 0, drug_is_active INTEGER DEFAULT 1,
  drug_price_from INTEGER, drug_price_to INTEGER);
CREATE TABLE molecule (_id INTEGER PRIMARY KEY, molecule_id TEXT, molecule_name_ru TEXT, molecule_name_en TEXT);
CREATE TABLE drug_instruction (drug_id INTEGER, drug_form_id INTEGER, drug_instruction_key TEXT);

INSERT INTO drug VALUES
  (1, 'd_celaprofen', 'Целапрофен', 'Celaprofen', 0, 1, 1, 120, 340),
  (2, 'd_celaprofen_nova', 'Целапрофен-Нова', 'Celaprofen-Nova', 0, 0, 1, 95, 150),
  (3, 'd_doramin', 'Дорамин', 'Doramin', 0, 1, 1, 410, 1290),
  (4, 'd_celador', 'Целадор', 'Celador', 0, 0, 1, 180, 260),
  (5, 'd_yunidazol', 'Юнидазол', 'Yunidazole', 0, 0, 0, NULL, NULL),
  (6, 'd_melisan', 'Мелисан гомеопатический', 'Melisan homeopathic', 1, 0, 1, 210, 240),
  (7, 'd_gomeokalm', 'Гомеокальм', 'Homeocalm', 1, 0, 1, 330, 380),
  (8, 'd_tiamerol_iota', 'Тиамерол-Йота', 'Tiamerol-Iota', 0, 0, 1, 150, 175);

-- A long alphabetical list (the search tab's fast scroller): 120 one-form drugs from two syllable lists.
-- p2_280.sql repeats these two lists for their forms and search-cache rows.
WITH p(n, ru, en) AS (VALUES (0,'Абу','Abu'),(1,'Бизо','Bizo'),(2,'Вуса','Vusa'),(3,'Гето','Geto'),(4,'Думи','Dumi'),
  (5,'Жоре','Zhore'),(6,'Зафи','Zafi'),(7,'Ильмо','Ilmo'),(8,'Кусто','Kusto'),(9,'Лейва','Leyva'),(10,'Мусти','Musti'),(11,'Нуфа','Nufa')),
 s(n, ru, en) AS (VALUES (0,'дарин','darin'),(1,'зелон','zelon'),(2,'карит','karit'),(3,'лумет','lumet'),(4,'мезин','mezin'),
  (5,'нортал','nortal'),(6,'пикол','pikol'),(7,'рамет','ramet'),(8,'сулин','sulin'),(9,'тофан','tofan'))
INSERT INTO drug (_id, drug_str_id, drug_name_ru, drug_name_en, drug_price_from, drug_price_to)
  SELECT 101 + p.n * 10 + s.n, 'd_' || lower(p.en || s.en), p.ru || s.ru, p.en || s.en,
         40 + (p.n * 37 + s.n * 13) % 400, 90 + (p.n * 37 + s.n * 13) % 400 + s.n * 20
  FROM p, s;

INSERT INTO molecule VALUES
  (1, 'm_celaprofen', 'Целапрофен', 'Celaprofen'),
  (2, 'm_doramycin', 'Дорамицин', 'Doramycin'),
  (3, 'm_tiamerol', 'Тиамерол', 'Tiamerol'),
  (4, 'm_yunidazol', 'Юнидазол', 'Yunidazole');

-- One instruction key per drug form (the forms are in p2_280.sql).
INSERT INTO drug_instruction VALUES
  (1, 1, 'instr-celaprofen-1'), (1, 2, 'instr-celaprofen-2'),
  (2, 1, 'instr-celaprofen-nova-1'), (2, 2, 'instr-celaprofen-nova-2'),
  (3, 3, 'instr-doramin-3'), (3, 5, 'instr-doramin-5'),
  (4, 1, 'instr-celador-1'),
  (5, 1, 'instr-yunidazol-1'), (5, 7, 'instr-yunidazol-7'),
  (6, 4, 'instr-melisan-4'), (7, 8, 'instr-gomeokalm-8'), (8, 6, 'instr-tiamerol-iota-6');
INSERT INTO drug_instruction SELECT _id, 1, 'instr-' || substr(drug_str_id, 3) || '-1' FROM drug WHERE _id > 100;
