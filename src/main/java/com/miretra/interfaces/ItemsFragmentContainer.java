/*
 * Callbacks for items being retrieved and for searching a wider area.
 */
package com.miretra.interfaces;

public interface ItemsFragmentContainer {
    void onItemsRetrieved();
    void onSearchWiderArea();
}
