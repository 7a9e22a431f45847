/*
 * Integer input widget pairing a text field with decrement and increment buttons, holding value
 * inside minVal..maxVal. XML attributes are read in init while inAttrInit is set, so the three
 * setters store raw numbers before the child views exist. After that, every change goes through
 * the value setter, whether it comes from a button, from typing or from code. That setter rewrites
 * the text, refreshes button enablement and notifies valueChangedListener only when the number
 * really changes.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.LinearLayout
import app.util.ErrorLogger
import com.miberen.mapapp.AppResourceIdsA
import com.miberen.mapapp.NumberEditAttrs
import com.miberen.mapapp.ResourceIds
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Edit view/widget for inputting an Int value
 */
class NumberEditView(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(ctx, attrs, defStyle) {

    /**
     * Supplies the (Context, AttributeSet) signature that layout inflation looks up, since Java
     * callers do not see the primary constructor's default arguments.
     */
    constructor(ctx: Context, attrs: AttributeSet?) : this(ctx, attrs, 0)

    interface OnValueChangedListener {
        fun onValueChanged(value: Int)
    }

    /**
     * True only while init reads XML attributes; the setters then skip range checks and view
     * updates, because inputEdit and the buttons are not yet assigned.
     */
    private var inAttrInit = false

    var minVal: Int = 0
        set(min) {
            if (inAttrInit) {
                field = min
            } else if (min <= maxVal) {
                field = min
                if (value < field) {
                    value = field
                }
                updateHint()
            }
        }

    var maxVal: Int = 100
        set(max) {
            if (inAttrInit) {
                field = max
            } else if (max >= minVal) {
                field = max
                if (value > field) {
                    value = field
                }
                updateHint()
            }
        }

    var value: Int = 50
        set(v) {
            if (inAttrInit) { field = v; return }
            val min = minVal
            val max = maxVal
            // Out-of-range numbers are dropped without touching the text, so typed text outside
            // the range stays on screen while value keeps its old number.
            if (v <= max && min <= v) {
                // The equality check ends the loop that setText would start: the TextWatcher feeds
                // the same number back, finds it unchanged and stops.
                val b = field != v
                if (b) {
                    field = v
                    inputEdit.setText(field.toString())
                    updateButtons()
                    valueChangedListener?.onValueChanged(field)
                }
            }
        }

    var hintText: String? = null

    private val inputLayout: TextInputLayout
    private val inputEdit: TextInputEditText
    private val decrementButton: ImageButton
    private val incrementButton: ImageButton

    var valueChangedListener: OnValueChangedListener? = null

    init {
        if (attrs != null) {
            inAttrInit = true
            val array = context.obtainStyledAttributes(attrs, NumberEditAttrs.STYLEABLE)
            if (array.hasValue(NumberEditAttrs.MIN_VALUE)) {
                minVal = array.getInt(NumberEditAttrs.MIN_VALUE, minVal)
            }
            if (array.hasValue(NumberEditAttrs.MAX_VALUE)) {
                maxVal = array.getInt(NumberEditAttrs.MAX_VALUE, maxVal)
            }
            if (array.hasValue(NumberEditAttrs.VALUE)) {
                value = array.getInt(NumberEditAttrs.VALUE, value)
            }
            if (array.hasValue(NumberEditAttrs.HINT)) {
                hintText = array.getString(NumberEditAttrs.HINT)
            }
            // A TypedArray must be recycled once its values are read.
            array.recycle()
            inAttrInit = false
        }

        orientation = HORIZONTAL
        inflate(context, AppResourceIdsA.numberEditView, this)

        inputLayout = findViewById(ResourceIds.numberInputLayout)
        inputEdit = findViewById(ResourceIds.numberInput)
        decrementButton = findViewById(ResourceIds.buttonDecrease)
        incrementButton = findViewById(ResourceIds.buttonIncrease)

        decrementButton.setOnClickListener {
            try {
                // Steps from the field's text rather than from value, so text 7 with minVal 0
                // gives 6; unparseable text is replaced by value.
                val curVal = inputEdit.text.toString().toInt()
                if (curVal > minVal) {
                    value = curVal - 1
                    inputEdit.setText(value.toString())
                    updateButtons()
                }
            } catch (e: NumberFormatException) {
                inputEdit.setText(value.toString())
                ErrorLogger.logException(e)
            }
        }

        incrementButton.setOnClickListener {
            try {
                val curVal = inputEdit.text.toString().toInt()
                if (curVal < maxVal) {
                    value = curVal + 1
                    inputEdit.setText(value.toString())
                    updateButtons()
                }
            } catch (e: NumberFormatException) {
                inputEdit.setText(value.toString())
                ErrorLogger.logException(e)
            }
        }

        inputEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

            override fun afterTextChanged(s: Editable?) {
                try {
                    // Empty or non-numeric text throws here and is replaced by the current value,
                    // so clearing the field puts the number back.
                    value = s.toString().toInt()
                } catch (e: NumberFormatException) {
                    inputEdit.setText(value.toString())
                    ErrorLogger.logException(e)
                }
            }
        })
        hintText?.let { inputLayout.hint = it }
        updateHint()

        // Fills the field for the first time; the watcher sees the same number, so no listener
        // fires.
        inputEdit.setText(value.toString())
    }

    private fun updateButtons() {
        decrementButton.isEnabled = value > minVal
        incrementButton.isEnabled = value < maxVal
    }

    private fun updateHint() {
        hintText?.let {
            if (it.isNotBlank()) {
                // E.g. hintText Zoom with range 1..20 gives "Zoom (1..20)"; a null or blank
                // hintText gives just "1..20".
                inputEdit.hint = "$it ($minVal..$maxVal)"
                return
            }
        }
        inputEdit.hint = "$minVal..$maxVal"
    }
}
