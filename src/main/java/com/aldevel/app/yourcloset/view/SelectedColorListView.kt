/*
 * Shows four colour slots, one of which is highlighted as the target for the next colour. setColor
 * writes into the highlighted slot through setColorAt, which also ticks that slot's checkbox.
 * getColorList returns the colours of the ticked slots in slot order.
 */
package com.aldevel.app.yourcloset.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout

import com.google.android.flexbox.FlexboxLayout
import com.aldevel.app.freecloset.R

class SelectedColorListView : FlexboxLayout {
    var colorViewList: ArrayList<View> = ArrayList<View>()
    /**
     * Every slot starts as light grey, and each index matches the view at the same position in
     * colorViewList.
     */
    internal var selectedColorList: IntArray = intArrayOf(Color.LTGRAY,Color.LTGRAY,Color.LTGRAY,Color.LTGRAY)
    /**
     * Assigning a new array to selectedColorList later leaves colorSlots pointing at the original
     * one.
     */
    @JvmField val colorSlots: IntArray = selectedColorList // the same array, read from Java for the slot count
    var selectedViewIndex: Int = 0

    constructor(context: Context) : super(context) {
        buildSelectList(context)
    }

    constructor(context: Context, set: AttributeSet?) : super(context, set, 0) {
        buildSelectList(context)
    }

    private fun buildSelectList(context: Context) {
        val rowLayout: LinearLayout = LayoutInflater.from(context).inflate(R.layout.color_select_list, this, false) as LinearLayout

        for(i in 0..3){
            val item: View = LayoutInflater.from(context).inflate(R.layout.color_select_item, this, false)
            colorViewList.add(item)
            // Tapping a slot makes it the target; the captured i fixes which index each listener
            // selects.
            item.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    selectIndex(i)
                    item.setBackgroundColor(Color.LTGRAY)
                }
            })
            rowLayout.addView(item)
        }
        // Slot 0 is the target until the user taps another.
        selectIndex(0)
        addView(rowLayout)
    }


    /**
     * index must be 0 to 3; any other value throws from the array access.
     */
    fun setColorAt(color: Int, index: Int) {
        selectedColorList[index] = color
        val colorBox = colorViewList[index].findViewById<View>(R.id.colorPreview)
        colorBox.setBackgroundColor(color)
        val checkbox = colorViewList[index].findViewById<CheckBox>(R.id.colorCheckbox)
        checkbox.isChecked = true
    }

    fun selectIndex(index: Int) {
        colorViewList.forEachIndexed {
            i, view ->
            val color = if(i == index) Color.LTGRAY else Color.TRANSPARENT
            view.setBackgroundColor(color)
        }
        selectedViewIndex = index
    }

    fun getColorList() : List<Int> {
        val colorIntArray = colorViewList.mapIndexed {
            i, view ->
            val checked = view.findViewById<CheckBox>(R.id.colorCheckbox).isChecked
            if(checked)
                selectedColorList[i]
            else
                0
        }
        // Unticked slots become 0 and are filtered out here, so a ticked slot holding 0
        // (transparent) is dropped as well.
        return colorIntArray.filter { it != 0 }
    }

    fun setColor(color: Int) {
        setColorAt(color, selectedViewIndex)
    }

}
