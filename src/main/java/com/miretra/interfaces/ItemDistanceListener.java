package com.miretra.interfaces;

/**
 * Lets the adapter report a distance change for the current item page.
 */
public interface ItemDistanceListener {

    /**
     * Llamado cuando una distancia en el adapter cambia respecto del item page actual
     *
     * @param itemDistance - La nueva distancia para el item
     */
    void onItemDistanceChange(int itemDistance);
}
