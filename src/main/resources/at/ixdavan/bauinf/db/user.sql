-- The template of a database of the user's own (src/main/res/raw/empty_user_db_template_h2_db): one
-- home screen of type GEO showing one place, with no plan, picture, POIs, tours or routing graph, and
-- the root of the user's categories. The map needs the place's mapping: one reference area, local
-- (0, 0) where the sample hall's is. It is schema.sql and then this script run into a new empty
-- database (see the head of schema.sql).

INSERT INTO poi_category VALUES(1, 'My places', 'Categories of my own', NULL, 0, 0);
ALTER SEQUENCE poi_category_id_seq RESTART WITH 2;
INSERT INTO location VALUES(1, 'My places', NULL, 0);
ALTER SEQUENCE location_id_seq RESTART WITH 2;
INSERT INTO reference_area VALUES(1, 1, 0, 0, 48.20800000, 16.37300000);
INSERT INTO screen VALUES(1, 'My places', 'GEO', TRUE, 'FULL_IMAGE,SPLIT,LIST', 0, FALSE, FALSE, -1, 1, NULL);
INSERT INTO screen_location VALUES(1, 1, 0);
