/*
 * Stand-in for the TextDrawable library's ColorGenerator (not served by any registry): picks a
 * colour from a fixed palette by the key's hash, so the same key always gets the same colour.
 */
package com.amulyakhare.textdrawable.util;

import java.util.Arrays;
import java.util.List;

/**
 * Colour picker over a fixed palette; MATERIAL uses the Material Design 500 tones.
 */
public class ColorGenerator {

    public static final ColorGenerator MATERIAL = new ColorGenerator(Arrays.asList(
            0xfff44336,
            0xffe91e63,
            0xff9c27b0,
            0xff673ab7,
            0xff3f51b5,
            0xff2196f3,
            0xff03a9f4,
            0xff00bcd4,
            0xff009688,
            0xff4caf50,
            0xff8bc34a,
            0xffcddc39,
            0xffffc107,
            0xffff9800,
            0xffff5722,
            0xff795548,
            0xff607d8b
    ));

    private final List<Integer> colors;

    private ColorGenerator(List<Integer> colors) {
        this.colors = colors;
    }

    /**
     * A null key gets the first colour.
     */
    public int getColor(Object key) {
        if (key == null) {
            return colors.get(0);
        }
        return colors.get(Math.abs(key.hashCode() % colors.size()));
    }
}
