/*
 * A room entry of a CAFM semantic file that adds an oid, a parent id and a normed room number to
 * the fields of XmlEntity. All three are ints that read 0 until set, and only oid has a getter.
 */
package at.ixdavan.bauinf.model.cafmBased;

/**
 * An area (room) inside a space, with its object id, the id of its parent and its normed room
 * number.
 */
public class Area2 extends XmlEntity {
    private int oid;

    private int parentId;

    private int normedRoomNumber;

    @Override
    public String getScalePropertyName() {
        return "Object.Area.Scale";
    }

    public int getOid() {
        return oid;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setNormedRoomNumber(int normedRoomNumber) {
        this.normedRoomNumber = normedRoomNumber;
    }
}
