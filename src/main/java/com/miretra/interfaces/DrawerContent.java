package com.miretra.interfaces;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Content placed inside a drawer gets its DrawerLayout through this interface.
 */
public interface DrawerContent {

    /**
     * Establece el drawer layout que controla el drawer contenedor, para poder abrir o cerrar
     * el drawer desde cualquier lado.
     */
    void setDrawerLayout(DrawerLayout drawerLayout);
}
