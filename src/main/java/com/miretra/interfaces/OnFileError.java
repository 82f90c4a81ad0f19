package com.miretra.interfaces;

/**
 * Usar esta interface cuando se produce un error guardando algún archivo.
 */
public interface OnFileError {
    /**
     * Se produce un error al guardar el archivo.
     */
    void onFileError();
}
