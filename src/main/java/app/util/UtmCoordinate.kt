/*
 * Mutable UTM position made of zone number, latitude band, easting and northing, filled by
 * withValues or copyFrom, which return the same object for chaining. toString joins the two-digit
 * zone and the band, then both distances rounded by the chosen method, with separator between.
 */
package app.util

import java.text.DecimalFormat
import kotlin.math.floor
import kotlin.math.roundToInt

open class UtmCoordinate {
  public val zoneFormat = DecimalFormat("00");
  public var zoneNumber: Int = 0;
  public var latitudeBand: String? = null;
  public var easting: Double = 0.0;
  public var northing: Double = 0.0;

  public var separator: String = " ";
  private var roundMethod = RoundMethod.round;

  public enum class RoundMethod {
    floor, round;
  }

  protected fun formatRounded(value: Double): String {
    return this.applyRounding(value).toInt().toString();
  }

  /**
   * Unpadded: zone 5 with band "T" gives "5T" here, but "05T" in toString.
   */
  public fun getZoneId(): String {
    return this.zoneNumber.toString() + this.latitudeBand;
  }

  /**
   * Easting 500000.6 becomes 500001 under round and 500000 under floor.
   */
  protected fun applyRounding(value: Double): Double {
    return when (this.roundMethod) {
      RoundMethod.floor -> floor(value);
      RoundMethod.round -> value.roundToInt().toDouble();
    }
  }

  public fun withValues(
    zone: Int,
    latZone: String,
    easting: Double,
    northing: Double
  ): UtmCoordinate {

    this.zoneNumber = zone;
    this.latitudeBand = latZone;
    this.easting = easting;
    this.northing = northing;
    return this;
  }

  /**
   * Copies the four position values only, not separator or rounding method.
   */
  public fun copyFrom(other: UtmCoordinate): UtmCoordinate {
    this.zoneNumber = other.zoneNumber;
    this.latitudeBand = other.latitudeBand;
    this.easting = other.easting;
    this.northing = other.northing;
    return this;
  }

  public fun setToStringRoundMethod(toStringRoundMethod: RoundMethod) {
    this.roundMethod = toStringRoundMethod;
  }

  override fun toString(): String {
    return StringBuilder(zoneFormat.format(this.zoneNumber.toLong()))
      .append(this.latitudeBand)
      .append(this.separator)
      .append(this.formatRounded(this.easting))
      .append(this.separator)
      .append(this.formatRounded(this.northing))
      .toString();
  }
}
