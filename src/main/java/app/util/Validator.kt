/*
 * Records why the last validate call failed as a status code and maps it to a localized message: 3
 * means null or blank input, 1 and 2 come only through setStatus, and 0 or any other code gives no
 * message.
 */
package app.util

import android.content.Context
import res.AppStrings

abstract class Validator {
  companion object ValidatorFactory {
  }

  private var status: Int = 0;

  public fun getMessage(ctx: Context): String? {
    return when (status) {
      1 -> ctx.getString(AppStrings.invalidFormat)
      2 -> ctx.getString(AppStrings.invalidValue)
      3 -> ctx.getString(AppStrings.valueRequired)
      else -> null
    }
  }

  protected fun setStatus(status: Int) {
    this.status = status;
  }

  open fun validate(o: Any?): Boolean {
    if (o == null) {
      this.status = 3;
      return false;
    }
    if (o is String && o.isBlank()) {
      this.status = 3;
      return false;
    }
    this.status = 0;
    return true;
  }
}
