package com.miretra.interfaces;

/**
 * Interfaz para notificar que la lista de búsquedas realizadas se terminó de construir.
 */
public interface OnSearchesListBuiltListener {
    /**
     * No data is passed. It only signals that building the list has finished.
     */
    void onSearchesListBuilt();
}
