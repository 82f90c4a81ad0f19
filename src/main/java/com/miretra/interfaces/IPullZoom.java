package com.miretra.interfaces;

/**
 * Hooks for a pull-to-zoom view: a readiness check, progress in scroll pixels, and the end of the
 * pull.
 */
public interface IPullZoom {

    /**
     * Llamada al iniciar un zoom con pull
     */
    boolean isReadyForPullStart();

    /**
     * Llamado durante el zoom con pull
     *
     * @param scrollValue - La cantidad de pixeles que la view se desplaza
     */
    void onPullZooming(int scrollValue);

    /**
     * Llamado durante el cambio de estado, cuando el zoom con pull termina
     * 
     */
    void onPullZoomEnd();
}
