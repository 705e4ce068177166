/*
 * Reports which finger the user selected, identified by its integer index.
 */
package nl.brivotix.funeralproducts.interfaces;

public interface FingerClickListener {
    void onFingerSelected(int fingerIndex);
}
