package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.mapping.DbMappable;

/**
 * defines the way that new items are added to a Category instance.
 * Each mode maps to a row of the category_add_mode table.
 */
public enum CategoryAddMode implements DbMappable, CategoryNode {

    /**
     * The numbers are the ids of the category_add_mode rows; fromId and toDbImpl look rows up by
     * them.
     */
    APPEND(0),
    PREPEND(1),
    ALPHABETIC(2);



    private final int idInDatabase;

    @Override
  	public DbEnumValue asDbEntity() {
  		return toDbImpl();
  	}

	  private CategoryAddMode(int idInDatabase) {
        this.idInDatabase = idInDatabase;
    }

    public static CategoryAddMode defaultMode() {
        return APPEND;
    }

    public static CategoryAddMode fromId(int id) {
        for(CategoryAddMode mode : CategoryAddMode.values()) {
            if (mode.idInDatabase == id) {
                return mode;
            }
        }
        // An id without a matching constant is an error, never a null result.
        throw new RuntimeException("unknown add mode, id="+id );
    }

     public CategoryAddModeDbImpl toDbImpl() {
        return CategoryAddModeDbImpl.getById(idInDatabase);
    }

  @Override
  public int getOrderRank() {
    // The rank is read from the database row, not taken from the declaration order.
    return this.toDbImpl().getOrderRank();
  }
}
