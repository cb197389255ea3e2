/*
 * Lists the four columns of the category_add_mode table with their SQL types;
 * CategoryAddModeDbImpl.TABLE hands these values, with ID as primary key, to its TableDescriptor.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Column.Type;
import at.ixdavan.bauinf.db.util.TableDescriptor;

enum CategoryAddModeColumn implements Column{
    ID(Column.Type.INTEGER),
    LABEL(Column.Type.VARCHAR),
    DESCRIPTION(Column.Type.VARCHAR),
    ORDER_RANK(Column.Type.INTEGER);

    private final Column.Type type;

    private CategoryAddModeColumn(Column.Type type) {
        this.type = type;
    }

    @Override
    public Column.Type getType() {
        return type;
    }

    @Override
    public TableDescriptor getTable() {
        return null;
    }

}
