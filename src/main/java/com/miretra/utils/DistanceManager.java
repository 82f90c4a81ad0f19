package com.miretra.utils;

import android.util.Log;

/**
 * Clase que permite convertir las distancias de un sistema metrico a otro al momento de mostrarla al usuario segun su cultura (por ejemplo, en EEUU se utilizan millas).
 *
 */

public class DistanceManager {

    /**
     * Defaults to 0, which is KM, until setMetricSystem is called. The value is shared by the
     * whole process.
     */
    private static int actualMetricSystem;  // sistema metrico actual (kilometros o millas)


    /* Public Constants */

    public static final int KM = 0;
    public static final int MILES = 1;

    public static final String METRIC_SYSTEM = "MetricSystem";


    /**
     * Setea el sistema metrico a utilizar.
     * @param type
     */
    public static void setMetricSystem(int type) {

        // Any value other than KM or MILES is stored as KM, so getMetricSystem only ever returns
        // one of the two.
        switch (type) {
            case KM:
                actualMetricSystem = KM;
                break;
            case MILES:
                actualMetricSystem = MILES;
                break;
            default:
                actualMetricSystem = KM;
                Log.e("DistanceManager", "El tipo de sistema metrico indicado no esta configurado. Por defecto, se setea en kilometros.");
        }
    }


    /**
     * Retorna el sistema metrico actual (el que se esta mostrando actualmente).
     * Debe coincidir con lo seteado por setMetricSystem().
     * @return
     */
    public static int getMetricSystem() {
        return actualMetricSystem;
    }


    /**
     * Retorna un "tag", es decir, la abreviatura del sistema metrico actual de las medidas de las distancias.
     * Debe coincidir con el valor de setMetricSystem()/getMetricSystem().
     * @return
     */
    public static String getMetricSystemTag() {
        switch (actualMetricSystem) {
            case KM:
                return "km";
            case MILES:
                return "mi";
            default:
                return "km";
        }
    }


    public static String getConvertedDistanceString(long valueToConvert, int inputMetricSystem) {
        // The value is always shown in the current system's unit, whatever inputMetricSystem was.
        return String.valueOf(getConvertedDistance(valueToConvert, inputMetricSystem)) + " " + getMetricSystemTag();
    }


    /**
     * Converts from inputMetricSystem to the current system. An unknown input system is treated as
     * kilometres.
     */
    public static long getConvertedDistance(long valueToConvert, int inputMetricSystem) {

        switch (inputMetricSystem) {
            case KM:
                if (actualMetricSystem == KM) {
                    return valueToConvert;
                } else {  // actual metric system: miles
                    // The cast drops the fraction, so a result such as 6.2 becomes 6.
                    return (long)UnitConverter.kmToMiles(valueToConvert);
                }
            case MILES:
                if (actualMetricSystem == MILES) {
                    return valueToConvert;
                } else {
                    return (long)UnitConverter.milesToKm(valueToConvert);
                }
            default:
                Log.e("DistanceManager", "El sistema metrico desde el que se quiere convertir la distancia no esta configurado. Se considera que se quiere convertir kilometros a millas, por defecto.");
                if (actualMetricSystem == KM) {
                    return valueToConvert;
                } else {  // actual metric system: miles
                    return (long)UnitConverter.kmToMiles(valueToConvert);
                }
        }
    }


    /**
     * Follows the same rules as getConvertedDistance but keeps the fractional part.
     */
    public static float getConvertedDistanceFloat(float valueToConvert, int inputMetricSystem) {

        switch (inputMetricSystem) {
            case KM:
                if (actualMetricSystem == KM) {
                    return valueToConvert;
                } else {  // actual metric system: miles
                    return (float)UnitConverter.kmToMiles(valueToConvert);
                }
            case MILES:
                if (actualMetricSystem == MILES) {
                    return valueToConvert;
                } else {
                    return (float)UnitConverter.milesToKm(valueToConvert);
                }
            default:
                Log.e("DistanceManager", "El sistema metrico desde el que se quiere convertir la distancia no esta configurado. Se considera que se quiere convertir kilometros a millas, por defecto.");
                if (actualMetricSystem == KM) {
                    return valueToConvert;
                } else {  // actual metric system: miles
                    return (float)UnitConverter.kmToMiles(valueToConvert);
                }
        }
    }


    /**
     * Devuelve el nombre de la ubicacion truncado, eliminando el nombre del pais si es que lo tiene
     * en el nombre de la ubicacion. Por ej:
     *  - Buenos Aires, Capital Federal, Argentina -> Buenos Aires, Capital Federal
     *  - Lanus, Argentina -> Lanus
     *  - Azul -> Azul
     * @param locationName
     * @return
     */
    public static String getLocationName(String locationName) {
        // The country is taken to be the last token only when there are exactly two. With three or
        // more tokens, the first two are kept whatever follows them. An empty string has one token
        // and is returned unchanged.
        String[] locationTokens = locationName.split(",");
        if (locationTokens.length < 2) {  // si no hay comas, se devuelve el nombre tal cual
            return locationName;
        } else if (locationTokens.length == 2) {  // entonces hay solo dos tokens: el nombre de la localidad y el pais, y se elimina el pais
            return locationTokens[0];
        } else {  // entonces hay tres o mas: se devuelven los dos primeros
            return locationTokens[0] + ", " + locationTokens[1].trim();
        }
    }
}
