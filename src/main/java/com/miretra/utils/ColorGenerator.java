package com.miretra.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Generador de colores.
 * Para un mismo texto el color siempre sera el mismo.
 */

public class ColorGenerator {

    /**
     * una instancia por default que utiliza el gris como color predeterminado
     */
    public static ColorGenerator DEFAULT = create(Arrays.asList(0xffd0d0d0));
    /**
     * una instancia con colores pastel
     */
    public static final ColorGenerator PASTEL = create(Arrays.asList(
            0xfff16364,
            0xfff58559,
            0xfff9a43e,
            0xffe4c62e,
            0xff67bf74,
            0xff59a2be,
            0xff2093cd,
            0xffad62a7,
            0xff805781
    ));

    private final List<Integer> mColors;
    private final Random mRandom;

    /**
     * The list must not be empty, because getRandomColor and getColor both index into it by its
     * size.
     */
    public static ColorGenerator create(List<Integer> colorList) {
        return new ColorGenerator(colorList);
    }

    private ColorGenerator(List<Integer> colorList) {
        mColors = colorList;
        mRandom = new Random(System.currentTimeMillis());
    }

    public int getRandomColor() {
        return mColors.get(mRandom.nextInt(mColors.size()));
    }

    /**
     * Obtenemos el color de cada cadena. Se usa el hash para obtener siempre el mismo color para una misma clave.
     */
    public int getColor(Object key) {
        // The same hash always gives the same color. For example, a hash of 10 with the nine
        // PASTEL colors picks index 10 % 9 = 1.
        return mColors.get(Math.abs(key.hashCode() % mColors.size()));
    }
}
