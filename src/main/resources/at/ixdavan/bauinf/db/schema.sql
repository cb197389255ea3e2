-- The schema of a content database <name>.h2.db (H2 1.3): the tables, sequences and fixed rows
-- that the classes under at.ixdavan.bauinf.db read and write. Column names are the lower-case
-- names of the Column enums; a sequence <table>_id_seq gives the ids of new rows.
--
-- The raw resource src/main/res/raw/empty_user_db_template_h2_db is this script run into a new
-- empty database. After a change here, make it again from the project root:
--   rm -f /tmp/template.h2.db
--   java -cp ~/.m2/repository/com/h2database/h2/1.3.176/h2-1.3.176.jar org.h2.tools.RunScript \
--     -url jdbc:h2:/tmp/template -user sa -script src/main/resources/at/ixdavan/bauinf/db/schema.sql
--   cp /tmp/template.h2.db src/main/res/raw/empty_user_db_template_h2_db
-- (AppModelTest checks that the template has every column of this script.)

-- how new children are added to a category; ids 0 APPEND, 1 PREPEND, 2 ALPHABETIC (CategoryAddMode)
CREATE SEQUENCE category_add_mode_id_seq START WITH 3;
CREATE TABLE category_add_mode(
    id INTEGER PRIMARY KEY,
    label VARCHAR,
    description VARCHAR,
    order_rank INTEGER NOT NULL DEFAULT 0);
INSERT INTO category_add_mode VALUES(0, 'append', 'new items are added at the end', 0);
INSERT INTO category_add_mode VALUES(1, 'prepend', 'new items are added at the beginning', 1);
INSERT INTO category_add_mode VALUES(2, 'alphabetic', 'items are ordered by their label', 2);

-- the category trees; a root has no parent
CREATE SEQUENCE poi_category_id_seq;
CREATE TABLE poi_category(
    id INTEGER PRIMARY KEY,
    label VARCHAR,
    description VARCHAR,
    parent_id INTEGER REFERENCES poi_category(id),
    child_add_mode_id INTEGER NOT NULL REFERENCES category_add_mode(id),
    order_rank INTEGER NOT NULL DEFAULT 0);

CREATE TABLE poi(
    id INTEGER PRIMARY KEY,
    category_id INTEGER REFERENCES poi_category(id));

-- the mime types that the application knows (MimeType.TYPE)
CREATE TABLE mime_type(
    id INTEGER PRIMARY KEY,
    label VARCHAR NOT NULL,
    description VARCHAR);
INSERT INTO mime_type VALUES(1, 'image/jpeg', 'JPEG image');
INSERT INTO mime_type VALUES(2, 'image/png', 'PNG image');

CREATE SEQUENCE file_store_id_seq;
CREATE TABLE file_store(
    id INTEGER PRIMARY KEY,
    label VARCHAR,
    description VARCHAR,
    file BLOB,
    mime_type INTEGER REFERENCES mime_type(id),
    md5sum VARCHAR NOT NULL,
    created TIMESTAMP,
    created_from UUID,
    modified TIMESTAMP,
    modified_from UUID);

-- what a file is to a POI; ids 0-6 as FileFunction$TYPE names them
CREATE SEQUENCE poi_filestore_functions_id_seq START WITH 7;
CREATE TABLE poi_filestore_functions(
    id INTEGER PRIMARY KEY,
    label VARCHAR,
    description VARCHAR,
    only_once_per_poi BOOLEAN NOT NULL DEFAULT TRUE);
INSERT INTO poi_filestore_functions VALUES(0, 'none', 'a file without a function', FALSE);
INSERT INTO poi_filestore_functions VALUES(1, 'symbol', 'the symbol of the POI', TRUE);
INSERT INTO poi_filestore_functions VALUES(2, 'picture', 'the picture of the POI', TRUE);
INSERT INTO poi_filestore_functions VALUES(3, 'image collection', 'one of the images of the POI', FALSE);
INSERT INTO poi_filestore_functions VALUES(4, 'large symbol', 'the large symbol of the POI', TRUE);
INSERT INTO poi_filestore_functions VALUES(5, 'form xml', 'the form of the POI', TRUE);
INSERT INTO poi_filestore_functions VALUES(6, 'form xml email delivery', 'the form of the POI, delivered by email', TRUE);

-- the files of the POIs (PoiFile)
CREATE TABLE poi_filestore(
    id INTEGER PRIMARY KEY,
    poi_id INTEGER NOT NULL REFERENCES poi(id),
    file_store_id INTEGER NOT NULL REFERENCES file_store(id),
    function_id INTEGER NOT NULL REFERENCES poi_filestore_functions(id));

-- screens show a topology category tree (primary) and an OOI category tree (secondary); screen
-- elements show an OOI category and are placed in topology categories
CREATE TABLE screen(
    id INTEGER PRIMARY KEY,
    name VARCHAR,
    primary_category_id INTEGER REFERENCES poi_category(id),
    secondary_category_id INTEGER REFERENCES poi_category(id));
CREATE TABLE screen_element(
    id INTEGER PRIMARY KEY,
    ooi_category_id INTEGER REFERENCES poi_category(id));
CREATE TABLE element_placement(
    screen_element_id INTEGER NOT NULL REFERENCES screen_element(id),
    topology_category_id INTEGER NOT NULL REFERENCES poi_category(id));

-- metadata of the database and its app; function ids as AppTextFunction.TYPE and
-- AppBinaryFunction.TYPE give them
CREATE SEQUENCE app_text_id_seq;
CREATE TABLE app_text(
    id INTEGER PRIMARY KEY,
    function_id INTEGER NOT NULL,
    value VARCHAR);
CREATE SEQUENCE app_binary_id_seq;
CREATE TABLE app_binary(
    id INTEGER PRIMARY KEY,
    function_id INTEGER NOT NULL,
    data BLOB);
