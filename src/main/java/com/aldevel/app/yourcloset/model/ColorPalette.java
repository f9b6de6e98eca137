package com.aldevel.app.yourcloset.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Background colors offered for item and outfit pictures. Each entry is a "#RRGGBB" string, which
 * is what Color.parseColor reads and what travels as the "background_color" extra. The order is the
 * order of the swatch grid: neutrals first, then light tints, then a few darker tones; 24 entries
 * fill whole rows of the 6-column grid.
 */
public final class ColorPalette {

    public static final List<String> ITEMS = Collections.unmodifiableList(Arrays.asList(
            "#FFFFFF", "#F5F5F5", "#E0E0E0", "#9E9E9E", "#616161", "#212121",
            "#FFEBEE", "#F8BBD0", "#E1BEE7", "#D1C4E9", "#C5CAE9", "#BBDEFB",
            "#B2EBF2", "#B2DFDB", "#C8E6C9", "#F0F4C3", "#FFF9C4", "#FFE0B2",
            "#FFCCBC", "#D7CCC8", "#CFD8DC", "#795548", "#607D8B", "#000000"
    ));

    private ColorPalette() {
    }
}
