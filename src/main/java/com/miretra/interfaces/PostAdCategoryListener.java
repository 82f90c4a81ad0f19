package com.miretra.interfaces;

/**
 * Interfaz a implementar para escuchar el click en una categoria. De otra manera no hay forma de avisarle al padre 
 * del fragment que se ha seleccionado una nueva categoria. Y siempre se necesita saber que se seleccionó
 * una nueva categoria.
 */
public interface PostAdCategoryListener {
    /**
     * Receives the selected category id as a primitive int, so it is never null.
     */
    void onCategorySelected(int categoryID);
}
