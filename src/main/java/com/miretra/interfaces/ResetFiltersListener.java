package com.miretra.interfaces;

/**
 * Interfaz para notificar acciones de reseteo de los filtros en las búsquedas.
 */
public interface ResetFiltersListener {
    /**
     * Resetea los filtros en una búsqueda.
     */
    void resetFilters();
}
