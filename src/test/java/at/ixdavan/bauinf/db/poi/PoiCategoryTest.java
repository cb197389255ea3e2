/*
 * Checks PoiCategory against a fresh schema-only database. It saves a tree with its children and
 * reloads it with the order and add modes kept, then renames and detaches a child. Deletion is
 * refused while a category is in use or is a parent, and is checked again once that no longer
 * holds. The last test finds the categories whose screen elements are placed in a category's
 * subtree. CadmsDB.initialize runs before each reload so that objects are read again from the
 * database, and screen, element and placement rows are inserted as raw SQL.
 */
package at.ixdavan.bauinf.db.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.TestDb;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PoiCategoryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void openDb() throws Exception {
        TestDb.open(tmp.getRoot());
    }

    @After
    public void closeDb() {
        CadmsDB.releaseInstance();
    }

    private static List<String> labels(List<PoiCategory> categories) {
        List<String> ret = new ArrayList<String>();
        for (PoiCategory c : categories) {
            ret.add(c.getLabel());
        }
        return ret;
    }

    @Test
    public void treeIsSavedAndLoadedWithChildrenInOrder() throws Exception {
        // Children are added late first, then early, yet the list puts early first, both straight
        // after adding and again after reloading.
        PoiCategory root = new PoiCategory("root", "the root", CategoryAddMode.ALPHABETIC, 0);
        root.addChild(new PoiCategory("late", null, CategoryAddMode.APPEND, 5));
        root.addChild(new PoiCategory("early", null, CategoryAddMode.PREPEND, 1));
        assertEquals(List.of("early", "late"), labels(root.getChildren()));
        // save(true) saves the children too, giving each the id used by the inserts below.
        assertTrue(root.save(true));
        // Makes the root a screen's primary category; early then finds that screen through its
        // parent, as asserted after the reload.
        TestDb.exec("INSERT INTO screen(id, name, primary_category_id, secondary_category_id) VALUES(1, 'map', ?, NULL)", root.getId());

        CadmsDB.initialize();
        PoiCategory loaded = PoiCategory.getById(root.getId());
        assertEquals("the root", loaded.getDescription());
        assertEquals(CategoryAddMode.ALPHABETIC, loaded.getChildAddMode());
        assertEquals(List.of("early", "late"), labels(loaded.getChildren()));
        PoiCategory early = loaded.getChildren().get(0);
        assertEquals(CategoryAddMode.PREPEND, early.getChildAddMode());
        assertSame(loaded, early.getParent());
        assertEquals("map", early.getScreenProperties().getName());
        assertEquals(List.of("root"), labels(PoiCategory.getRoots()));
        assertEquals(3, PoiCategory.getAll().size());
        // PREPEND has order rank 1, and three add modes are stored in the schema's table.
        assertEquals(1, CategoryAddMode.PREPEND.getOrderRank());
        assertEquals(3, CategoryAddModeDbImpl.loadAll().size());

        early.setLabel("first");
        early.save();
        CadmsDB.initialize();
        assertEquals(List.of("first", "late"), labels(PoiCategory.getById(root.getId()).getChildren()));

        PoiCategory first = PoiCategory.getById(root.getId()).getChildren().get(0);
        // removeChild clears the child's parent in memory; the database follows only after the
        // child's own save.
        first.getParent().removeChild(first);
        assertNull(first.getParent());
        first.save();
        CadmsDB.initialize();
        assertEquals(List.of("late"), labels(PoiCategory.getById(root.getId()).getChildren()));
        // A null id gives null instead of an exception.
        assertNull(PoiCategory.getById(null));
    }

    @Test
    public void deleteIsRefusedWhileUsedOrParentAndThenRemovesTheScreenElements() throws Exception {
        PoiCategory root = new PoiCategory("root", null);
        PoiCategory leaf = new PoiCategory("leaf", null);
        root.addChild(leaf);
        root.save(true);
        TestDb.exec("INSERT INTO poi(id, category_id) VALUES(1, ?)", leaf.getId());
        TestDb.exec("INSERT INTO screen_element VALUES(1, ?)", leaf.getId());
        TestDb.exec("INSERT INTO element_placement VALUES(1, ?)", root.getId());
        TestDb.exec("INSERT INTO element_placement VALUES(1, ?)", leaf.getId());

        // Each delete must throw IllegalStateException: the leaf has a point of interest, and the
        // root is a parent with placements.
        for (PoiCategory used : List.of(root, leaf)) {
            try {
                used.delete();
                fail("deleted " + used);
            } catch (IllegalStateException expected) {
            }
        }
        TestDb.exec("DELETE FROM poi");
        int leafId = leaf.getId();
        // With its point of interest gone the leaf can be deleted; its id becomes null and it
        // leaves the root's children in memory.
        assertTrue(leaf.delete());
        assertNull(leaf.getId());
        assertTrue(root.getChildren().isEmpty());
        CadmsDB.initialize();
        assertNull(PoiCategory.getById(leafId));
        assertTrue(PoiCategory.getById(root.getId()).getChildren().isEmpty());
        // Deleting the leaf also removed the screen element that pointed to it, so the root's
        // placement links to no category any more.
        assertTrue(PoiCategory.getLinkedOoiCategories(root).isEmpty());
    }

    @Test
    public void linkedOoiCategoriesAreThoseShownInTheTopologySubtree() throws Exception {
        PoiCategory building = new PoiCategory("building", null);
        PoiCategory floor = new PoiCategory("floor", null);
        PoiCategory elsewhere = new PoiCategory("elsewhere", null);
        building.addChild(floor);
        PoiCategory ooiRoot = new PoiCategory("ooi", null);
        PoiCategory shops = new PoiCategory("shops", null);
        PoiCategory toilets = new PoiCategory("toilets", null);
        ooiRoot.addChildren(List.of(shops, toilets));
        for (PoiCategory c : List.of(building, elsewhere, ooiRoot)) {
            c.save(true);
        }
        // Element 3 has no category and element 2 is placed outside the building tree, so for
        // building only shops, placed on floor, should count.
        TestDb.exec("INSERT INTO screen_element VALUES(1, ?)", shops.getId());
        TestDb.exec("INSERT INTO screen_element VALUES(2, ?)", toilets.getId());
        TestDb.exec("INSERT INTO screen_element VALUES(3, NULL)");
        TestDb.exec("INSERT INTO element_placement VALUES(1, ?)", floor.getId());
        TestDb.exec("INSERT INTO element_placement VALUES(3, ?)", building.getId());
        TestDb.exec("INSERT INTO element_placement VALUES(2, ?)", elsewhere.getId());

        // A placement on floor counts for building because floor lies in building's subtree, while
        // the element with no category adds nothing.
        assertEquals(List.of("shops"), labels(PoiCategory.getLinkedOoiCategories(building)));
        assertEquals(List.of("toilets"), labels(PoiCategory.getLinkedOoiCategories(elsewhere)));
    }
}
