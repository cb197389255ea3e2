/*
 * Lists the poi_category columns with their value types and, for column references, the table they
 * point to; PoiCategory builds its TableDescriptor from values() in declaration order.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Column.Type;
import at.ixdavan.bauinf.db.util.TableDescriptor;

enum PoiCategoryColumn implements Column {
    ID(Type.INTEGER),
    LABEL(Type.VARCHAR),
    DESCRIPTION(Type.VARCHAR),
    /**
     * No target table is given for this reference, unlike CHILD_ADD_MODE_ID.
     */
    PARENT_ID(Type.ITEM_REF),
    CHILD_ADD_MODE_ID(Type.ITEM_REF, CategoryAddModeDbImpl.TABLE),
    ORDER_RANK(Type.INTEGER);
    
    
    private final Type type;
    private final TableDescriptor referenceTarget;
    
    
    /**
     * Leaves the reference target null for columns that do not name a target table.
     */
    PoiCategoryColumn(Type type) {
        this(type, null);
    }
    
    PoiCategoryColumn(Type type, TableDescriptor referenceTarget) {
        this.type = type;
        this.referenceTarget = referenceTarget;
    }
    
    
    @Override
    public Type getType() {
        return type;
    }
    
    @Override
    public TableDescriptor getReferenceTarget() {
        return referenceTarget;
    }
    
}
