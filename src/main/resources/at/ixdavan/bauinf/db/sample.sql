-- The sample database the app ships with (src/main/assets/db/beltavio.h2.db): one home screen of
-- type GEO showing one location, a building with two floors and their areas, the mapping of its
-- plan, a picture, POIs, a tour, a routing graph and the app's metadata. It is schema.sql and then
-- this script run into a new empty database. After a change here or in schema.sql, make it again
-- from the project root:
--   rm -f /tmp/beltavio.h2.db
--   H2=~/.m2/repository/com/h2database/h2/1.3.176/h2-1.3.176.jar
--   for s in schema sample; do java -cp $H2 org.h2.tools.RunScript -url jdbc:h2:/tmp/beltavio \
--     -user sa -script src/main/resources/at/ixdavan/bauinf/db/$s.sql; done
--   cp /tmp/beltavio.h2.db src/main/assets/db/beltavio.h2.db
-- (SampleDatabaseTest checks that the shipped file holds what these scripts make.)

INSERT INTO app_text VALUES(1, 0, '0744fd73-d8b9-4a61-9474-a5c1e9954cdc');
INSERT INTO app_text VALUES(2, 1, 'Example Hall');
ALTER SEQUENCE app_text_id_seq RESTART WITH 3;
INSERT INTO application_settings VALUES('SPLASH_SCREEN_DURATION', '2');

-- the hall; its plan is turned 15 degrees from the UTM grid
INSERT INTO location VALUES(1, 'Example Hall', 'Exhibition hall with a library upstairs', 0);
ALTER SEQUENCE location_id_seq RESTART WITH 2;
INSERT INTO reference_area VALUES(1, 1, 0, 0, 48.20800000, 16.37300000);
INSERT INTO reference_area VALUES(2, 1, 40, 0, 48.20808691, 16.37352239);

INSERT INTO ips_model VALUES(1, 1, 'Example Hall', 'Plan of both floors');
INSERT INTO building VALUES(1, 1, 'Example Hall');
INSERT INTO floor VALUES(1, 1, 'Ground floor', 0, 3.5);
INSERT INTO floor VALUES(2, 1, 'First floor', 3.5, 3.5);
INSERT INTO area VALUES(1, 1, 'Entrance', '0 0, 10 0, 10 8, 0 8');
INSERT INTO area VALUES(2, 1, 'Exhibition', '10 0, 40 0, 40 20, 10 20');
INSERT INTO area VALUES(3, 1, 'Cloakroom', '0 8, 10 8, 10 20, 0 20');
INSERT INTO area VALUES(4, 2, 'Library', '0 0, 25 0, 25 20, 0 20');
INSERT INTO area VALUES(5, 2, 'Office', '25 0, 40 0, 40 20, 25 20');

-- a picture of the hall, 0.5 m a pixel, centred on local (20, 10)
INSERT INTO file_store VALUES(1, 'hall.png', 'Outline of the hall', X'89504e470d0a1a0a0000000d4948445200000078000000500800000000f7f0ee55000000584944415478daedd8b10900200c04c00ce6fe38897338800a168268eecb340769123edaa504180c0683c1607072b89cce03701d3219ed060c0683c16030180c5ebdb7560d0683c160673147dda4cb0483c1603018fc27dc01874f0d7097fa603e0000000049454e44ae426082', 2,
    '4b30f5f35195dfed418054f21e750b8c', TIMESTAMP '2024-05-02 10:00:00', NULL, NULL, NULL);
ALTER SEQUENCE file_store_id_seq RESTART WITH 2;
INSERT INTO image VALUES(1, 1, 'Hall from above', 'Outline of the hall and its rooms', 1,
    48.20813075, 16.37322869, 60, 40, 15, TIMESTAMP '2024-05-02 10:00:00', NULL);
ALTER SEQUENCE image_id_seq RESTART WITH 2;
-- high-resolution pictures on the publisher's server (the HTTP stand-in on 127.0.0.1:8731, see the
-- README), fetched into file_store by the image sync
INSERT INTO high_res_image VALUES(1, 1, 'http://127.0.0.1:8731/hall-large.png', 156, NULL);
INSERT INTO high_res_image VALUES(2, NULL, 'http://127.0.0.1:8731/globe-large.png', 249, NULL);

-- the screen's categories and the POIs in them (x, y, z in local metres)
INSERT INTO poi_category VALUES(1, 'Example Hall', 'What the hall offers', NULL, 0, 0);
INSERT INTO poi_category VALUES(2, 'Exhibits', 'On show in the hall', 1, 0, 0);
INSERT INTO poi_category VALUES(3, 'Services', 'Help for visitors', 1, 0, 1);
ALTER SEQUENCE poi_category_id_seq RESTART WITH 4;
INSERT INTO poi VALUES(1, 2, 1, 'Printing press', 'A hand press from 1850', 25, 10, 0);
INSERT INTO poi VALUES(2, 2, 1, 'Globe', 'A globe two metres wide', 35, 15, 0);
INSERT INTO poi VALUES(3, 3, 1, 'Information desk', 'Tickets and guided tours', 5, 4, 0);
INSERT INTO poi VALUES(4, 3, 1, 'Cloakroom', 'Coats and bags', 5, 14, 0);
INSERT INTO poi VALUES(5, 3, 1, 'Reading room', 'Quiet place to read', 12, 10, 3.5);

INSERT INTO screen VALUES(1, 'Example Hall', 'GEO', TRUE, 'FULL_IMAGE,SPLIT,LIST', 15, TRUE, FALSE, -1, 1, NULL);
INSERT INTO screen_location VALUES(1, 1, 0);

-- a short tour from the entrance past the exhibits and up to the library
INSERT INTO path VALUES(1, 1, 'Short tour', '10');
INSERT INTO path_point VALUES(1, 0, 5, 4, 0);
INSERT INTO path_point VALUES(1, 1, 25, 8, 0);
INSERT INTO path_point VALUES(1, 2, 35, 12, 0);
INSERT INTO path_point VALUES(1, 3, 12, 10, 3.5);

-- the routing graph: doors and rooms of both floors, joined by the stairs from the exhibition up to
-- the library; the office upstairs is closed to visitors, so no edge leads into it
INSERT INTO route_node VALUES(1, 1, 5, 4, 0);
INSERT INTO route_node VALUES(2, 1, 5, 14, 0);
INSERT INTO route_node VALUES(3, 1, 10, 4, 0);
INSERT INTO route_node VALUES(4, 1, 25, 10, 0);
INSERT INTO route_node VALUES(5, 1, 35, 15, 0);
INSERT INTO route_node VALUES(6, 1, 14, 17, 0);
INSERT INTO route_node VALUES(7, 1, 19, 17, 3.5);
INSERT INTO route_node VALUES(8, 1, 12, 10, 3.5);
INSERT INTO route_node VALUES(9, 1, 25, 10, 3.5);
INSERT INTO route_node VALUES(10, 1, 33, 10, 3.5);
INSERT INTO route_edge VALUES(1, 2);
INSERT INTO route_edge VALUES(1, 3);
INSERT INTO route_edge VALUES(3, 4);
INSERT INTO route_edge VALUES(3, 6);
INSERT INTO route_edge VALUES(4, 5);
INSERT INTO route_edge VALUES(4, 6);
INSERT INTO route_edge VALUES(6, 7);
INSERT INTO route_edge VALUES(7, 8);
INSERT INTO route_edge VALUES(9, 10);
