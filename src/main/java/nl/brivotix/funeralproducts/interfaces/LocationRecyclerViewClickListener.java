/*
 * Reports a click on a list row with its position and location id.
 */
package nl.brivotix.funeralproducts.interfaces;

public interface LocationRecyclerViewClickListener {
    void onClick(int position, int locationId);
}
