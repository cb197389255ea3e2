/*
 * Base of stored objects, which expose their id and table so that a DbObjectWriter can be built
 * from them. inClause builds SQL lists of ids.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.util.TableDescriptor;

/** An object kept as a row of its table. */
public abstract class DbObject implements DbEnumValue {

    @Override
    public abstract Integer getId();

    public abstract TableDescriptor getTable();

    public abstract boolean save();

    public abstract boolean delete();

    /** "IN (1,2,3)" for the given ids. */
    public static String inClause(Integer... ids) {
        StringBuilder sb = new StringBuilder("IN (");
        for (int i = 0; i < ids.length; i++) {
            // Ids 1, 2, 3 give "IN (1,2,3)", and no ids give "IN ()". A null id throws on
            // intValue.
            sb.append(i > 0 ? "," : "").append(ids[i].intValue());
        }
        return sb.append(")").toString();
    }
}
