/*
 * Exposes a finger's numeric index and the string resource that names it.
 */
package nl.brivotix.funeralproducts.interfaces;

public interface FingerInterface {
    int getIndex();
    int getStringResourceId();
}
