/*
 * Exposes the NumberEditView styleable array and the indexes of its min, max, value and hint
 * entries for reading view attributes.
 */
package com.miberen.mapapp

/** Attributes of NumberEditView. */
object NumberEditAttrs {
    val STYLEABLE: IntArray = R.styleable.NumberEditView
    const val MIN_VALUE = R.styleable.NumberEditView_minValue
    const val MAX_VALUE = R.styleable.NumberEditView_maxValue
    const val VALUE = R.styleable.NumberEditView_value
    const val HINT = R.styleable.NumberEditView_android_hint
}
