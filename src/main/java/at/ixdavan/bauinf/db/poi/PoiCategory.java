/*
 * Models one node of a tree of POI categories stored in the poi_category table, with its label,
 * description, child add mode, order rank and parent link. A static id-keyed cache holds the
 * in-memory instance for each loaded or saved row, so repeated lookups by id return the same
 * object while it stays cached. Parent and children are resolved lazily: the parent from a stored
 * parentId, the children by a parent_id query on first access. Saving first stores every ancestor
 * so the parent reference can be written, and deleting is refused while the node is used by POIs
 * or still has children.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.db.util.DbObjectWriter;
import at.ixdavan.bauinf.db.util.DeleteChecker;
import at.ixdavan.bauinf.db.util.IdCollector;
import at.ixdavan.bauinf.db.util.IdQueries;
import at.ixdavan.bauinf.db.util.QueryRunner;
import at.ixdavan.bauinf.db.util.RowReader;
import at.ixdavan.bauinf.db.util.TableDescriptor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PoiCategory extends DbObject implements CategoryNode {
    private static final int DEFAULT_ORDER_RANK = 0;

    private static final Logger LOG = Logger.getLogger(PoiCategory.class);

    public static final TableDescriptor TABLE = new TableDescriptor(
            "poi_category", "poi_category_id_seq", PoiCategoryColumn.values(),
            PoiCategoryColumn.ID, PoiCategoryColumn.PARENT_ID);

    /**
     * Filled by loadByIds and saveInternal and emptied per entry by a successful delete; loadByIds
     * overwrites any existing entry for a row it reads.
     */
    private static final Map<Integer, PoiCategory> CACHE = CadmsDB.createCache();

    private Integer id;
    private String label = null;
    private String description = null;
    private CategoryAddMode childAddMode = CategoryAddMode.defaultMode();
    /**
     * Null means the children were not loaded yet; ensureChildrenLoaded replaces it with a list
     * kept sorted by ORDER_COMPARATOR.
     */
    private List<PoiCategory> children = null;
    /**
     * A null parent together with a non-null parentId means the parent is not resolved yet; both
     * null means this is a root or detached node.
     */
    private PoiCategory parent = null;
    private int orderRank;

    /**
     * Used only to resolve the parent lazily; setParent clears it once parent is set.
     */
    private Integer parentId = null;


    /**
     * Used by loadByIds with the row's column values; the public constructors pass null for id and
     * parentId, so new instances are unsaved and parentless.
     */
    private PoiCategory(
            Integer id,
            String label,
            String description,
            Integer parentId,
            CategoryAddMode childAddMode,
            int orderRank) {
        this.id = id;
        this.label = label;
        this.description = description;
        this.parentId = parentId;
        this.childAddMode = childAddMode;
        this.orderRank = orderRank;
    }

    public PoiCategory(String label, String description) {
        this(label, description, CategoryAddMode.defaultMode(), DEFAULT_ORDER_RANK);
    }

    public PoiCategory(String label, String description, CategoryAddMode childAddMode, int orderRank) {
        this(null, label, description, null, childAddMode, orderRank);
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public TableDescriptor getTable() {
        return TABLE;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CategoryAddMode getChildAddMode() {
        return childAddMode;
    }

    public void setChildAddMode(CategoryAddMode childAddMode) {
        this.childAddMode = childAddMode;
    }

    @Override
    public int getOrderRank() {
        return orderRank;
    }

    public void setOrderRank(int orderRank) {
        this.orderRank = orderRank;
    }

    /**
     * Returns the live list rather than a copy, so a caller that changes it changes this node's
     * children.
     */
    public List<PoiCategory> getChildren() {
        ensureChildrenLoaded();
        return children;
    }

    /**
     * Adds the specified category object as a child to this element.
     * Also resets the parent reference of the new child.
     */
    public void addChild(PoiCategory child) {
        addChildren(Arrays.asList(child));
    }

    /**
     * setParent detaches each child from its previous parent's list before it is appended here;
     * the list is sorted once after all children are added.
     */
    public void addChildren(Collection<PoiCategory> newChildren) {
        ensureChildrenLoaded();
        for (PoiCategory child : newChildren) {
            child.setParent(this);
            children.add(child);
        }
        Collections.sort(children, CategoryNode.ORDER_COMPARATOR);
    }

    public void removeAllChildren() {
        ensureChildrenLoaded();
        // Iterates over a copy because removeChild shrinks the live list, and changing a list
        // while iterating over it directly would throw ConcurrentModificationException.
        List<PoiCategory> currentChildren = new ArrayList<PoiCategory>(getChildren());
        for (PoiCategory myToRemove : currentChildren) {
            removeChild(myToRemove);
        }
    }

    /**
     * Removes the specified element as a child from this one.
     * If this is also the its current parent, the parent reference is set to null.
     *
     * @return false if the specified element was not in this element's list of children.
     */
    public boolean removeChild(PoiCategory child) {
        ensureChildrenLoaded();
        // The parent is cleared only if it still points here; a child already moved to another
        // parent keeps that parent and is only dropped from this list.
        if (child.getParent() == this) {
            child.setParent(null);
        }
        return removeChildFromList(child);
    }

    /**
     * Touches only the list and not the child's parent, so setParent can call it without calling
     * back into setParent.
     */
    private boolean removeChildFromList(PoiCategory child) {
        ensureChildrenLoaded();
        return children.remove(child);
    }

    private void ensureChildrenLoaded() {
        if (children == null) {
            // An unsaved category has no id that child rows could reference, so it starts with an
            // empty list. getByIds returns cached entries before loaded ones, hence the sort.
            if (this.id != null) {
                children = getByIds(loadChildIds(this.id));
                Collections.sort(children, CategoryNode.ORDER_COMPARATOR);
            } else {
                children = new ArrayList<PoiCategory>();
            }
        }
    }

    private void ensureParentLoaded() {
        if (parent == null && parentId != null) {
            parent = getById(parentId);
        }
    }

    public ScreenProperties getScreenProperties() {
        // Screen properties depend on the top of the tree, not on this node.
        return ScreenProperties.forCategory(getRoot());
    }

    public PoiCategory getRoot() {
        PoiCategory root = this;
        // Walks up through getParent, which loads each ancestor on demand; a node without a parent
        // returns itself.
        while (root.parentId != null || root.parent != null) {
            root = root.getParent();
        }
        return root;
    }

    public PoiCategory getParent() {
        ensureParentLoaded();
        return parent;
    }

    public void setParent(PoiCategory newParent) {
        // getParent resolves a parent known only by parentId, so that parent's child list is still
        // updated.
        PoiCategory oldParent = this.getParent();
        if (oldParent != null && oldParent != newParent) {
            oldParent.removeChildFromList(this);
        }
        this.parent = newParent;
        // Clearing parentId makes the parent field the only source; otherwise, after
        // setParent(null), ensureParentLoaded would load the old parent again.
        this.parentId = null;
    }

    public synchronized boolean isDeletable() {
        // An unsaved category cannot be referenced by POIs, so the lookup is skipped; getChildren
        // may load the children first.
        return getChildren().isEmpty() && (this.id == null || POI.findByCategory(this).isEmpty());
    }

    /**
     * Checks this node and then each child recursively, returning false as soon as one category in
     * the subtree is used.
     */
    public synchronized boolean isSubtreeUnused() {
        boolean result = (this.id == null || POI.findByCategory(this).isEmpty());
        if (result) {
            for (PoiCategory child : getChildren()) {
                if (!child.isSubtreeUnused()) {
                    return false;
                }
            }
        }
        return result;
    }

    @Override
    public synchronized boolean delete() {
        return deleteInternal(false);
    }

    /**
     * Checks deletability first and throws IllegalStateException if it fails, then deletes the
     * screen element, optionally the subtree, detaches from the parent and deletes the row. A
     * failed step does not stop the later steps; the result is true only if all of them succeeded.
     */
    private synchronized boolean deleteInternal(boolean deleteUnusedSubtree) {
        boolean deletable = (deleteUnusedSubtree ? isSubtreeUnused() : isDeletable());
        if (!deletable) {
            String cause = deleteUnusedSubtree
                    ? "this instance cannot be deleted (used by POI or at least one child is used by POI(s))"
                    : "this instance cannot be deleted (used by POI or has children)";
            throw new IllegalStateException(cause);
        }

        // An unsaved category has no screen element, so that step counts as done.
        boolean elementDeleted = (this.id == null);
        if (!elementDeleted) {
            ElementAction act = ElementAction.forCategory(this);
            elementDeleted = ElementAction.delete(act, true); // TODO: how to notify about element-deletion failure ???
        }

        boolean subtreeDeleted = true;
        if (deleteUnusedSubtree) {
            for (PoiCategory child : getChildren()) {
                boolean deleted = child.deleteInternal(true);
                subtreeDeleted = (subtreeDeleted && deleted);
            }
        }
        // Detaches before the row is deleted, so the in-memory tree no longer lists this node even
        // if the SQL delete fails.
        if (getParent() != null) {
            getParent().removeChild(this);
        }

        boolean sqlDeleted = DeleteChecker.tryDelete(this);
        if (sqlDeleted) {
            // After a successful delete the id is cleared and the cache entry removed, leaving the
            // object unsaved like a new instance.
            CACHE.remove(this.id);
            this.id = null;
        }

        return (elementDeleted && subtreeDeleted && sqlDeleted);
    }

    public synchronized boolean save(boolean recursive) {
        return saveInternal(recursive, false);
    }

    @Override
    public synchronized boolean save() {
        return saveInternal(false, false);
    }

    /**
     * parentSaved is true only for calls from this method's own recursion over children, so the
     * parent that just stored itself is not stored again.
     */
    private synchronized boolean saveInternal(boolean recursive, boolean parentSaved) {
        boolean thisSaved = true;
        PoiCategory parent = getParent();
        if (!parentSaved && parent != null) {
            // The parent needs an id before PARENT_ID can refer to it; that call saves its own
            // parent in turn, so the whole chain up to the root is stored. Its result is ignored.
            parent.saveInternal(false, false);
        }

        DbObjectWriter writer = new DbObjectWriter(this);
        writer.set(PoiCategoryColumn.LABEL, label);
        writer.set(PoiCategoryColumn.DESCRIPTION, description);
        writer.set(PoiCategoryColumn.PARENT_ID, parent);
        writer.set(PoiCategoryColumn.CHILD_ADD_MODE_ID, childAddMode.toDbImpl());
        writer.set(PoiCategoryColumn.ORDER_RANK, Integer.valueOf(orderRank));

        // store returns the row id, which is cached so later lookups by id find this object.
        this.id = writer.store(PoiCategoryColumn.PARENT_ID, PoiCategoryColumn.CHILD_ADD_MODE_ID);
        assert this.id != null;
        CACHE.put(this.id, this);

        if (recursive) {
            // thisSaved starts as true and only a failing child can make it false; the write of
            // this node's own row does not affect it.
            for (PoiCategory child : getChildren()) {
                boolean childSaved = child.saveInternal(recursive, true);
                thisSaved = (thisSaved && childSaved);
            }
        }
        return thisSaved;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // For example, label "Roads", id 5 and rank 2 give "Roads id=5 orderRank=2"; an unsaved
        // category with an empty label gives "id=null orderRank=0".
        if (label != null && !label.isEmpty()) {
            builder.append(label).append(" ");
        }
        builder.append("id=").append(id).append(" orderRank=").append(orderRank);
        return builder.toString();
    }


    // ================
    // STATIC METHODS
    // ================

    /**
     * @return the category with ID 0, loaded from the DB if necessary.
     */
    @Deprecated
    public static synchronized PoiCategory getRootCategory() {
        return getById(0);
    }

    public static synchronized PoiCategory getById(Integer poiCategoryId) {
        // On a cache miss with a non-null id the row is loaded and cached; an id with no row gives
        // null.
        PoiCategory category = CACHE.get(poiCategoryId);
        if (category == null && poiCategoryId != null) {
            List<PoiCategory> items = loadByIds(poiCategoryId);
            if (items.isEmpty()) {
                category = null;
            } else {
                category = items.get(0);
            }
        }
        return category;
    }

    /**
     * The recursive query collects the topology category's id and the ids of all its descendants
     * through parent_id. It joins the element placements on those categories to their screen
     * elements and returns each non-null ooi_category_id. On query failure the error is logged and
     * an empty list is returned.
     */
    public static synchronized List<PoiCategory> getLinkedOoiCategories(PoiCategory topologyCategory) {
        if (topologyCategory.getId() == null) {
            throw new IllegalArgumentException("ancestor topology category must have non-null ID");
        }
        List<PoiCategory> items = new ArrayList<PoiCategory>();
        StringBuilder sql = new StringBuilder();

        sql.append("WITH RECURSIVE RECURSIVE_CAT(cat_id) AS (")

                .append("SELECT id FROM poi_category WHERE id=").append(topologyCategory.getId())
                .append(" UNION ALL ")
                .append("SELECT poi_category.id FROM RECURSIVE_CAT INNER JOIN poi_category ON RECURSIVE_CAT.cat_id = poi_category.parent_id)")

                .append(" SELECT sc.ooi_category_id AS id")
                .append(" FROM RECURSIVE_CAT, screen_element sc, element_placement ep")
                .append(" WHERE cat_id = ep.topology_category_id AND ep.screen_element_id = sc.id AND sc.ooi_category_id IS NOT NULL");

        IdCollector collector = new IdCollector("id");
        if (QueryRunner.execute(sql.toString(), collector)) {
            List<Integer> ids = collector.getIds();
            if (ids.size() > 0) {
                items = getByIds(ids);
            }

        } else {
            LOG.error("could not get OOI categories linked to topology category hierarchy: '" + sql + "'");
        }

        return items;
    }

    /**
     * Cached categories come first in input order, followed by the loaded ones in database order,
     * so the result does not follow the order of ids. Ids with no row are left out.
     */
    public static synchronized List<PoiCategory> getByIds(List<Integer> ids) {
        List<PoiCategory> items = new ArrayList<PoiCategory>(ids.size());
        List<Integer> uncachedIds = new ArrayList<Integer>();
        for (Integer catId : ids) {
            PoiCategory category = CACHE.get(catId);
            if (category != null) {
                items.add(category);
            } else {
                uncachedIds.add(catId);
            }
        }
        if (uncachedIds.size() > 0) {
            List<PoiCategory> byDbQuery = loadByIds(uncachedIds.toArray(new Integer[uncachedIds.size()]));
            items.addAll(byDbQuery);
        }
        return items;
    }

    public static synchronized List<PoiCategory> getAll() {
        return getByIds(IdQueries.loadAllIds(TABLE));
    }

    public static synchronized List<PoiCategory> getRoots() {
        List<PoiCategory> result = new ArrayList<PoiCategory>();
        PreparedStatement statm = null;
        ResultSet rset = null;
        StringBuilder sql = new StringBuilder("SELECT id FROM poi_category WHERE parent_id IS NULL");
        try {
            statm = CadmsDB.getInstance().prepareStatement(sql.toString());
            rset = statm.executeQuery();
            while (rset.next()) {
                // Each root goes through getById, so a root not yet cached costs one more query.
                result.add(getById(rset.getInt("id")));
            }
        } catch (SQLException e) {
            LOG.error("could not get root-categories", e);
            // SQL errors are logged and rethrown as SqlLoadingException; the finally block still
            // closes the statement and result set.
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().close(rset, statm);
        }
        return result;
    }


    // *********************
    // INTERNAL METHODS
    // *********************

    private static synchronized List<PoiCategory> loadByIds(Integer... poiCategoryIds) {
        // Builds one SELECT with an IN clause over all ids and creates a new instance for each
        // returned row, replacing any cached instance for that id.
        ResultSet rset = null;
        List<PoiCategory> poiCategories = new ArrayList<PoiCategory>();

        PreparedStatement statm = null;
        StringBuilder sqlStatm = new StringBuilder("SELECT id, label, description, parent_id, child_add_mode_id, order_rank FROM poi_category ");
        // With null or no ids the WHERE clause is left out and every row of the table is loaded.
        if (poiCategoryIds != null && poiCategoryIds.length > 0) {
            sqlStatm.append(" WHERE id ").append(DbObject.inClause(poiCategoryIds));
        }
        try {
            statm = CadmsDB.getInstance().prepareStatement(sqlStatm.toString());
            rset = statm.executeQuery();

            RowReader rr = new RowReader(rset);
            while (rr.next()) {
                Integer id = rr.getInteger("id");
                String label = rr.getString("label");
                String description = rr.getString("description");
                Integer parentId = rr.getInteger("parent_id");
                CategoryAddMode childAddMode = CategoryAddMode.fromId(rr.getInteger("child_add_mode_id"));
                int orderRank = rr.getInteger("order_rank");

                // Only parentId is stored here; the parent object is resolved later by
                // ensureParentLoaded.
                PoiCategory poiCategory = new PoiCategory(id, label, description, parentId, childAddMode, orderRank);
                poiCategories.add(poiCategory);
                CACHE.put(id, poiCategory);
            }

        } catch (SQLException e) {
            LOG.error("could not load PoiCategory instance(s)", e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().close(rset, statm);
        }
        return poiCategories;
    }

    /**
     * Returns the ids of the rows whose parent_id equals the given id, in database order;
     * ensureChildrenLoaded sorts the resulting categories.
     */
    private static synchronized List<Integer> loadChildIds(Integer parentId) {
        ResultSet rset = null;
        List<Integer> childIds = new ArrayList<Integer>();
        String sql = "SELECT id FROM poi_category WHERE parent_id = ?";
        PreparedStatement statm = null;
        try {
            statm = CadmsDB.getInstance().prepareStatement(sql);
            statm.setInt(1, parentId);
            rset = statm.executeQuery();
            while (rset.next()) {
                childIds.add(rset.getInt("id"));
            }
        } catch (SQLException e) {
            LOG.error("could not get children of PoiCategory parent with id=" + parentId, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().close(rset, statm);
        }

        return childIds;
    }
}
