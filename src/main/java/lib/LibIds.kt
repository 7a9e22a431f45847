package lib

import com.miberen.mapapp.R

/** View ids of the trip-master field views. */
object LibIds {
    const val button = R.id.button
}
