package com.miretra.interfaces;

import android.os.Bundle;

/**
 * Each post-ad step loads its data, returns what was entered as a Bundle, and reports whether the
 * required fields are complete.
 */
public interface PostAdFragmentState {

    /**
     * Carga los datos del fragment actualmente visible.
     */
    void loadData();

    /**
     * Recuperar la información resultante de la instancia del fragment actualmente visible.
     */
    Bundle gatherData();

    /**
     * @return Si los campos obligatorios del fragment están completos.
     */
    boolean isMandatoryDataFulfilled();

    /**
     * Hace visible el botón de ayuda.
     */
    void setHelpBtnVisible();
}
