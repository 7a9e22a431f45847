package common

import com.miberen.mapapp.R

/** View ids shared by popups. */
object CommonIds {
    const val btnClose = R.id.btnClose
}
