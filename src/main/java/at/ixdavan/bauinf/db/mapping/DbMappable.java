/*
 * Lets DbObjectWriter store such a value as the id of the entity it returns.
 */
package at.ixdavan.bauinf.db.mapping;

import at.ixdavan.bauinf.db.poi.DbEnumValue;

/** A value of the code (e.g. an enum constant) that the database holds as a row. */
public interface DbMappable {

    DbEnumValue asDbEntity();
}
