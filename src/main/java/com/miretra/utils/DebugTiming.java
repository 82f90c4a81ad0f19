package com.miretra.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase utilitaria para monitorear el tiempo en cada instancia de una tarea que se quiera medir.
 * Se utiliza de la siguiente manera:
 *      1) Se crea una instancia, y se indica un nombre de la tarea
 *      2) Se agregan los instantes de tiempo de los distintos lugares que se quieren evaluar los timings, a veces con un nombre, a veces tambien sin nombre (que se pondra con el nombre por default)
 *      3) Se invoca al mostrador, que mostrara el seguimiento de cada timing, y el tiempo total
 *
 * Los distintos timings agregados, se muestran en el orden de creacion, pudiendose distinguir por numero de forma creciente.
 * Cada etiqueta de timing se muestra con el tiempo (en milisegundos, relativo al timing anterior o al inicio de la tarea para el primero) que se demoro,
 * y el porcentaje del tiempo total que representa ese tramo.
 * Notar que todas estas mediciones son log de severidad DEBUG, por lo que deben usarse solo para debuggear.
 *
 * El proposito de esta clase es encontrar que partes del sistema toman mas tiempo.
 */
public class DebugTiming {

    private List<Timing> mTimingsList = new ArrayList<>(); // lista de los distintos momentos donde se indica un instante de tiempo
    private String mTaskName; // (string opcional) nombre de la tarea a evaluar, para que figure en el log
    /**
     * nanoTime is only meaningful as a difference between two readings, which is how every timing
     * here is used.
     */
    private final long mStartTime;  // instante en el que inicia la construccion de esta instancia


    public DebugTiming(String taskName) {
        this.mTaskName = taskName;
        this.mStartTime = System.nanoTime();
    }


    /**
     * Agrega un nuevo punto de control (a evaluar posteriormente para ver que parte de la tarea tomo tanto tiempo).
     * El punto de control agrega una nueva etiqueta de tiempo, que marca el tiempo de ahora.
     * @param label
     */
    public void addTiming(String label) {
        // Labels are numbered from 1 in the order they are added. For example, the third call with
        // "load" is logged as "3º load".
        mTimingsList.add(new Timing(Integer.toString(mTimingsList.size() + 1) + "º " + label, System.nanoTime()));
    }

    /**
     * Agrega
     * el mismo timing del caso anterior, con un nombre (generico) por default.
     */
    public void addTiming() {
        this.addTiming("Timing");
    }


    /**
     * Muestra por Logcat todos los timings que se agregaron,
     * con tiempo transcurrido por cada etiqueta que se agrego,
     * y tiempo total.
     */
    public void showTimeTrace() {
        long lastTimestamp = mStartTime;
        // The total runs up to this call, so it includes the time after the last timing and grows
        // with each call. The segment percentages therefore add up to at most 100. Example:
        // timings at 2 ms and 5 ms, shown at 10 ms, log 2 ms (20%), 3 ms (30%) and a 10 ms total.
        double totalTime = (System.nanoTime() - mStartTime) / 1e6;
        double time;
        String intermediateTime;
        for ( Timing t : mTimingsList) {
            // Each segment is measured from the previous timing, and the first one from
            // construction.
            time = (t.getTimestamp() - lastTimestamp) / 1e6;
            intermediateTime = Double.toString(time);
            intermediateTime += " ms - " + Double.toString(time / totalTime * 100) + "%";
            Log.d("DebugTiming", mTaskName + " - " + t.getName() + ": " + intermediateTime);
            lastTimestamp = t.getTimestamp();
        }
        String totalTimeString = Double.toString(totalTime) + " ms";
        Log.d("DebugTiming", mTaskName + " - Total Time: " + totalTimeString);
    }



    /**
     * Subclase que agrupa de una manera comoda la informacion del punto de control de la tarea a evaluar timings.
     * Un punto de control es un momento de tiempo en el que se indica cuanto renspecto al inicio ya se demoro, para conocer
     * posteriormente que parte de la tarea tomo mas tiempo.
     */
    private static class Timing {

        private final String mName; // label
        private final long mTimestamp;  // instante de tiempo


        /**
         * Constructor.
         * @param name label del punto de tiempo
         * @param timestamp instante de tiempo
         */
        public Timing( String name, long timestamp) {
            this.mName = name;
            this.mTimestamp = timestamp;
        }


        /**
         * Obtiene el nombre (label) del timing
         * @return
         */
        public String getName() {
            return this.mName;
        }


        /**
         * Obtiene el timestamp en nanosegundos.
         * @return
         */
        public long getTimestamp() {
            return this.mTimestamp;
        }
    }
}
