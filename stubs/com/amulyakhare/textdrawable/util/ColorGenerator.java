/*
 * Stand-in for the TextDrawable library's colour picker (com.amulyakhare.textdrawable.util,
 * not served by Maven Central): picks a colour of its palette from the key's hash, so a key always
 * gets the same colour.
 */
package com.amulyakhare.textdrawable.util;

public class ColorGenerator {

    // A few material-design colours (red, pink, purple, indigo, blue, teal, green, orange, brown).
    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[]{
            0xfff44336, 0xffe91e63, 0xff9c27b0, 0xff3f51b5, 0xff2196f3,
            0xff009688, 0xff4caf50, 0xffff9800, 0xff795548});

    private final int[] colors;

    private ColorGenerator(int[] colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        return colors[Math.abs(key.hashCode() % colors.length)];
    }
}
