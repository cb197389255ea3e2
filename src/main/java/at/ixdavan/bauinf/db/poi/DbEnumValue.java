/*
 * Gives DbObjectWriter an id to store in place of the object itself.
 */
package at.ixdavan.bauinf.db.poi;

/** A row that other rows refer to by its id. */
public interface DbEnumValue {

    Integer getId();
}
