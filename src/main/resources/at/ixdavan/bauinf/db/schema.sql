-- The schema of a content database <name>.h2.db (H2 1.3): the tables, sequences and fixed rows
-- that the classes under at.ixdavan.bauinf.db read and write. Column names are the lower-case
-- names of the Column enums; a sequence <table>_id_seq gives the ids of new rows.
--
-- The raw resource src/main/res/raw/empty_user_db_template_h2_db is this script and then user.sql
-- (its home screen) run into a new empty database. After a change here or there, make it again
-- from the project root:
--   rm -f /tmp/template.h2.db
--   H2=~/.m2/repository/com/h2database/h2/1.3.176/h2-1.3.176.jar
--   for s in schema user; do java -cp $H2 org.h2.tools.RunScript -url jdbc:h2:/tmp/template \
--     -user sa -script src/main/resources/at/ixdavan/bauinf/db/$s.sql; done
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

-- places: a building or a region (type is the ordinal of Location.LocationType)
CREATE SEQUENCE location_id_seq;
CREATE TABLE location(
    id INTEGER PRIMARY KEY,
    name VARCHAR,
    description VARCHAR,
    type INTEGER NOT NULL DEFAULT 0);

-- the IPS mapping of a location: places known on its plan (local metres) and on the earth (WGS84);
-- the first one by id is the origin of the mapping's UTM zone
CREATE TABLE reference_area(
    id INTEGER PRIMARY KEY,
    location_id INTEGER NOT NULL REFERENCES location(id) ON DELETE CASCADE,
    local_x DOUBLE NOT NULL,
    local_y DOUBLE NOT NULL,
    latitude DOUBLE NOT NULL,
    longitude DOUBLE NOT NULL);

-- a POI lies at x, y, z local metres of its location
CREATE TABLE poi(
    id INTEGER PRIMARY KEY,
    category_id INTEGER REFERENCES poi_category(id),
    location_id INTEGER REFERENCES location(id) ON DELETE SET NULL,
    name VARCHAR,
    description VARCHAR,
    x DOUBLE,
    y DOUBLE,
    z DOUBLE);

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

-- what a file is to a POI; ids 0-6 as FileFunctionType names them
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
-- elements show an OOI category and are placed in topology categories. A screen's type is a
-- ScreenProperties.Type name, its view modes a comma-separated list of ScreenProperties.ViewMode
-- names, its rotation in degrees, its background colour an ARGB int; the home screen is the first
-- one with home set
CREATE TABLE screen(
    id INTEGER PRIMARY KEY,
    name VARCHAR,
    type VARCHAR NOT NULL DEFAULT 'GEO',
    home BOOLEAN NOT NULL DEFAULT FALSE,
    view_modes VARCHAR NOT NULL DEFAULT 'FULL_IMAGE,SPLIT,LIST',
    rotation DOUBLE NOT NULL DEFAULT 0,
    routing_allowed BOOLEAN NOT NULL DEFAULT FALSE,
    always_visible BOOLEAN NOT NULL DEFAULT FALSE,
    background_color INTEGER NOT NULL DEFAULT -1,
    primary_category_id INTEGER REFERENCES poi_category(id),
    secondary_category_id INTEGER REFERENCES poi_category(id));
-- the locations a screen shows, in order
CREATE TABLE screen_location(
    screen_id INTEGER NOT NULL REFERENCES screen(id) ON DELETE CASCADE,
    location_id INTEGER NOT NULL REFERENCES location(id) ON DELETE CASCADE,
    order_rank INTEGER NOT NULL DEFAULT 0);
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

-- the indoor models of a location: buildings, their floors (elevation and height in local metres)
-- and the floors' areas (outline "x y, x y, ..." in local metres)
CREATE TABLE ips_model(
    id INTEGER PRIMARY KEY,
    location_id INTEGER NOT NULL REFERENCES location(id) ON DELETE CASCADE,
    name VARCHAR,
    description VARCHAR);
CREATE TABLE building(
    id INTEGER PRIMARY KEY,
    ips_model_id INTEGER NOT NULL REFERENCES ips_model(id) ON DELETE CASCADE,
    name VARCHAR);
CREATE TABLE floor(
    id INTEGER PRIMARY KEY,
    building_id INTEGER NOT NULL REFERENCES building(id) ON DELETE CASCADE,
    name VARCHAR,
    elevation DOUBLE NOT NULL DEFAULT 0,
    height DOUBLE NOT NULL DEFAULT 0);
CREATE TABLE area(
    id INTEGER PRIMARY KEY,
    floor_id INTEGER NOT NULL REFERENCES floor(id) ON DELETE CASCADE,
    name VARCHAR,
    outline VARCHAR);

-- georeferenced pictures of a location: centre (WGS84), size in metres, rotation in degrees
-- counter-clockwise; the image itself is a file_store row
CREATE SEQUENCE image_id_seq;
CREATE TABLE image(
    id INTEGER PRIMARY KEY,
    location_id INTEGER REFERENCES location(id) ON DELETE CASCADE,
    name VARCHAR,
    description VARCHAR,
    file_store_id INTEGER REFERENCES file_store(id),
    latitude DOUBLE,
    longitude DOUBLE,
    width DOUBLE,
    height DOUBLE,
    rotation DOUBLE NOT NULL DEFAULT 0,
    created TIMESTAMP,
    modified TIMESTAMP);

-- high-resolution versions of images, fetched from url by ImageSync into file_store; pending while
-- file_store_id is NULL; size is the expected number of bytes
CREATE TABLE high_res_image(
    id INTEGER PRIMARY KEY,
    image_id INTEGER REFERENCES image(id) ON DELETE CASCADE,
    url VARCHAR NOT NULL,
    size BIGINT NOT NULL DEFAULT 0,
    file_store_id INTEGER REFERENCES file_store(id));

-- maps of a location; a map shows the region of an indoor model
CREATE SEQUENCE map_id_seq;
CREATE TABLE map(
    id INTEGER PRIMARY KEY,
    location_id INTEGER REFERENCES location(id) ON DELETE CASCADE,
    region_id INTEGER NOT NULL REFERENCES ips_model(id) ON DELETE CASCADE,
    name VARCHAR,
    description VARCHAR,
    created TIMESTAMP,
    modified TIMESTAMP);

-- tours: paths through a location, their points in local metres; duration in minutes
CREATE TABLE path(
    id INTEGER PRIMARY KEY,
    location_id INTEGER NOT NULL REFERENCES location(id) ON DELETE CASCADE,
    name VARCHAR,
    duration VARCHAR);
CREATE TABLE path_point(
    path_id INTEGER NOT NULL REFERENCES path(id) ON DELETE CASCADE,
    seq INTEGER NOT NULL,
    x DOUBLE NOT NULL,
    y DOUBLE NOT NULL,
    z DOUBLE NOT NULL DEFAULT 0,
    PRIMARY KEY(path_id, seq));

-- the routing graph of a location: the places one walks between (local metres) and the edges that
-- join two of them, walkable both ways; stairs join the nodes of two floors
CREATE TABLE route_node(
    id INTEGER PRIMARY KEY,
    location_id INTEGER NOT NULL REFERENCES location(id) ON DELETE CASCADE,
    x DOUBLE NOT NULL,
    y DOUBLE NOT NULL,
    z DOUBLE NOT NULL DEFAULT 0);
CREATE TABLE route_edge(
    from_node_id INTEGER NOT NULL REFERENCES route_node(id) ON DELETE CASCADE,
    to_node_id INTEGER NOT NULL REFERENCES route_node(id) ON DELETE CASCADE,
    PRIMARY KEY(from_node_id, to_node_id));

-- settings of the app that the database carries, by key (e.g. MobileAppSettings.Keys)
CREATE TABLE application_settings(
    name VARCHAR PRIMARY KEY,
    value VARCHAR);
