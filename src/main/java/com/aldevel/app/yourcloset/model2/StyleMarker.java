/*
 * Final class with no declared members, so its instances hold no data.
 */
package com.aldevel.app.yourcloset.model2;

public final class StyleMarker {
}
