package com.miretra.interfaces;

import android.view.View;

import com.miretra.models.Item;

public interface ItemsFragment {
    /**
     * There are two overloads. This one takes the adapter sort position, and the next one takes
     * none.
     */
    void showMoreItems(int adapterSortPosition);
    void showMoreItems();
    void removeVerticalsHeaderItem(int index);
    /**
     * Registers the listener that receives keyword results for the current search.
     */
    void setNavigationKeywordResultArrivedListener(OnNavigationKeywordResultArrivedListener listener);

    /**
     * Llamado cuando se quiere guardar la búsqueda a través de un click en el botón save.
     */
    void saveSearch();

    /**
     * Chequea si la búsqueda que se muestra en los resultados es editable, es decir,
     * si es de una búsqueda guardada. Esta bandera va a indicar si se debe continuar o
     * no con las acciones que se harían luego (ej. guardar la búsqueda).
     */
    boolean isSearchEditable();

    /**
     * Verifica que se necesite un botón 'Save' para esta query.
     *
     * @return Si se necesita botón 'Save'.
     */
    boolean isSearchSaveable();

    /**
     * These report which optional headers are currently enabled or showing.
     */
    boolean isToolbarHeaderEnabled();
    boolean isCategoriesHeaderShowing();
    boolean isVerticalsHeaderShowing();
    boolean isSearchDataHeaderShowing();

    IQuickMessage getQuickPanelsInterface();

    /**
     * Indica que no se debe considerar la localizacion del usuario al ejecutar la consulta. Es para
     * cuando el usuario escribe un search term o selecciona un taxonomy elegido para el lugar actual.
     */
    boolean ignoreCurrentLocation();

    /**
     * Opens an item's post. The tapped image view and the item's list index are passed with it.
     */
    void openPost(Item itemPressed, View itemImage, int index);
}
