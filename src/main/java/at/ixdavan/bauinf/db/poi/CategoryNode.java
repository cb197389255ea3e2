/*
 * Orders nodes by rank through one shared comparator, which any sort of sibling nodes can use.
 */
package at.ixdavan.bauinf.db.poi;

import java.util.Comparator;

/** A node that is listed among its siblings by its order rank, lowest first. */
public interface CategoryNode {

    Comparator<CategoryNode> ORDER_COMPARATOR = new Comparator<CategoryNode>() {
        @Override
        public int compare(CategoryNode a, CategoryNode b) {
            // Integer.compare cannot overflow, unlike subtracting ranks such as Integer.MIN_VALUE
            // and 1.
            return Integer.compare(a.getOrderRank(), b.getOrderRank());
        }
    };

    int getOrderRank();
}
