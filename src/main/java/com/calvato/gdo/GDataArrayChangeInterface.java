/*
 * Callback that GDataArray calls on each listener after every add or remove.
 */
package com.calvato.gdo;

public interface GDataArrayChangeInterface {
    void dataItemsChanged();
}
