/*
 * Builds a two-level colour picker: fourteen base swatches in two rows of seven, laid out after 56
 * smaller shade swatches in rows of fourteen. Tapping a base swatch recomputes every shade from
 * that swatch's HSV triple through updateSwatches, then reports the base colour. Tapping a shade
 * reports that shade. Colours reach the single listener in mListener as ARGB ints, and nothing is
 * reported while it is null. Construction ends by filling the shades from the first base colour,
 * red.
 */
package com.aldevel.app.yourcloset.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import com.google.android.flexbox.FlexboxLayout
import com.aldevel.app.freecloset.R

class ColorSelectorView : FlexboxLayout {
    /**
     * Receives the picked colour as a packed ARGB int, already converted from HSV.
     */
    interface OnColorSelectedListener {
        fun onColorSelected(color: Int)
    }

    /**
     * Both constructors build the palette in their bodies, after the property initializers have
     * run, so extendedPalette and mListener already exist when buildPalette reads them.
     */
    constructor(context: Context) : super(context) {
        buildPalette(context)
    }

    constructor(context: Context, set: AttributeSet?) : super(context, set, 0) {
        buildPalette(context)
    }


    private fun buildPalette(context: Context) {
        val rowLayout: FlexboxLayout = LayoutInflater.from(context).inflate(R.layout.paint_pallette_list, this, false) as FlexboxLayout
        // Each entry is hue in degrees, saturation and value. Eleven are full hues, followed by
        // black (value 0), mid grey (value 0.5) and white (value 1); updateSwatches tells these
        // last three apart by their saturation of 0.
        val colors = arrayOf(floatArrayOf(0f,1f,1f),floatArrayOf(30f,1f,1f),floatArrayOf(50f,1f,1f),floatArrayOf(60f,1f,1f),
                             floatArrayOf(120f,1f,1f),floatArrayOf(180f,1f,1f),floatArrayOf(210f,1f,1f),floatArrayOf(240f,1f,1f),
                             floatArrayOf(270f,1f,1f),floatArrayOf(300f,1f,1f),floatArrayOf(330f,1f,1f),floatArrayOf(180f,0f,0f),
                             floatArrayOf(180f,0f,.5f),floatArrayOf(60f,0f,1f))

        for (i in 0 until extendedPalette.size){
            val item: View = LayoutInflater.from(context).inflate(R.layout.paint_pallette_small_item, this, false)
            // Indices 0, 14, 28 and 42 start a new line, giving four rows of fourteen shades.
            if (i % 14 == 0) {
                val params: FlexboxLayout.LayoutParams = item.layoutParams as FlexboxLayout.LayoutParams
                params.setWrapBefore(true)
            }
            extendedPalette[i] = item
            // Stays hidden until updateSwatches colours it; extendedPalette keeps the view so
            // later updates can recolour it in place.
            item.visibility = View.GONE
            rowLayout.addView(item)
        }

        colors.forEachIndexed {
            i, color ->
            val item: View = LayoutInflater.from(context).inflate(R.layout.paint_pallette_item, this, false)
            // Indices 0 and 7 start new lines, so the base swatches form two rows of seven.
            if (i+1 == 8 || i+1 == 1) {
                val params: FlexboxLayout.LayoutParams = item.layoutParams as FlexboxLayout.LayoutParams
                params.setWrapBefore(true)
            }
            item.setBackgroundColor(Color.HSVToColor(color))
            // A base tap first repaints the shade grid and then reports the base colour itself.
            item.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    updateSwatches(color)
                    mListener?.onColorSelected(Color.HSVToColor(color))
                }
            })
            rowLayout.addView(item)
        }
        addView(rowLayout)
        // Fills the shades with red variants, so the grid is populated from the start.
        updateSwatches(colors[0])
    }

    //hsv - [0] deg, [1] saturation, [2] value
    internal var extendedPalette: Array<View?> = arrayOfNulls<View?>(56)

    /**
     * Recolours all 56 shade views from one base colour and shows them; the branch depends on
     * saturation and then value, and each new click listener replaces the previous one.
     */
    private fun updateSwatches(hsv: FloatArray) {
        if(hsv[1] > 0){ // saturated
            extendedPalette.forEachIndexed { index, view ->
                val row = (index / 14) + 1
                val col = (index % 14) + 1
                // Rows 1 to 4 lower value from 0.85 to 0.40, and columns 1 to 14 lower saturation
                // from 0.95 to 0.30. For example, index 15 (row 2, column 2) gives value 0.70 and
                // saturation 0.90.
                val value = (100f-(row * 15))/100f
                val saturation = (100f-(col * 5))/100f
                val newColor = floatArrayOf(hsv[0], saturation, value)
                view?.visibility = View.VISIBLE
                view?.setBackgroundColor(Color.HSVToColor(newColor))
                view?.setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                mListener?.onColorSelected(Color.HSVToColor(newColor))
                            }
                        })
            }
        } else { //desaturated
            if (hsv[2] == 1f) { // white
                extendedPalette.forEachIndexed { index, view ->
                    val row = (index / 6)
                    val col = (index % 6) + 1
                    val saturation = (6f-col)*2/100f
                    val value = 1f
                    val newColor = floatArrayOf(30f * row, saturation, value)
                    view?.visibility = View.VISIBLE
                    view?.setBackgroundColor(Color.HSVToColor(newColor))
                    view?.setOnClickListener(
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    mListener?.onColorSelected(Color.HSVToColor(newColor))
                                }
                            })
                }
            } else if (hsv[2] < 1f) { // black and grey
                extendedPalette.forEachIndexed { index, view ->
                    val lightness = (index + 1)*4+16
                    view?.visibility = View.VISIBLE
                    view?.setBackgroundColor(Color.rgb(lightness, lightness, lightness))
                    view?.setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                mListener?.onColorSelected(Color.rgb(lightness,lightness, lightness))
                            }
                        })
                }
            }
        }
    }


    /**
     * Stays null until setColorSelectionListener runs; each later call replaces the previous
     * listener.
     */
    internal var mListener: OnColorSelectedListener? = null
    fun setColorSelectionListener(listener: OnColorSelectedListener) {
        this.mListener = listener
    }

}
