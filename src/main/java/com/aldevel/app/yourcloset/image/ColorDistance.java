/*
 * Measures how different two ARGB colors look by converting both to CIELAB and taking the
 * straight-line distance between them.
 */
package com.aldevel.app.yourcloset.image;

final public class ColorDistance {
    public static double[] toLab(int color) {
        double[] lab = new double[3];
        android.support.v4.graphics.ColorUtils.colorToLAB(color, lab);
        return(lab);
    }
    public static double colorDistance(int color1, int color2) {
        double[] lab1 = toLab(color1);
        double[] lab2 = toLab(color2);

        // Black against white gives about 100, nearly all of it from the lightness axis.
        return Math.sqrt(
                Math.pow(lab1[0] - lab2[0], 2) +
                        Math.pow(lab1[1] - lab2[1], 2) +
                        Math.pow(lab1[2] - lab2[2], 2)
        );
    }
}
