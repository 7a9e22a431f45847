/*
 * Holds an angle as signed decimal degrees and as degrees, minutes and seconds with a separate
 * sign, and converts text to angles and angles to hemisphere-labelled text. parseDms and
 * parseDecimal in the companion build it through a constructor that fills every field via one of
 * two setters. setDecimalDegrees derives minutes and seconds and then carries overflow with
 * normalize, while setDegreesMinutesSeconds derives the decimal value. Formatting prints
 * magnitudes only and leaves the sign to the N/S or E/W letter.
 */
package app.util

import java.text.DecimalFormat
import kotlin.math.abs

class Angle: Validator {
  private var decimalDegrees: Double = 0.0
  private var minutes: Double = 0.0
  private var seconds: Double = 0.0
  private var degrees: Int = 0
  private var sign: Int = 1
  private val normalized: Boolean = true
  private val precision: Int = 1 // decimal place

  companion object AngleFactory {

    private val angleFormat = DecimalFormat("##.0000");
    private val degreesFormat = DecimalFormat("###");

    private val minutesFormat = DecimalFormat("00.###");

    private val decimalMinutesFormat = DecimalFormat("0.000");
    /**
     * One decimal at most, so 24.0 prints as "24"; the separators in these patterns follow the
     * default locale.
     */
    private val secondsFormat = DecimalFormat("0.#");

    private val paddedSecondsFormat = DecimalFormat("00.00");

    fun parseDms(angle: String): Angle {
      val tcla = angle.trim().lowercase();
      // A 'w' or 's' anywhere in the text, or a leading '-', makes the angle negative.
      val sign = if (tcla.indexOf('w') != -1 || tcla.indexOf('s') != -1 || tcla.startsWith('-')) -1 else 1;

      ErrorLogger.log("sign: " + sign + " tcla: " + tcla)

      var degrees = 0;
      var minutes = 0.0;
      var seconds = 0.0;
      var degreesFound = false;
      var minutesFound = false;
      var secondsFound = false;


      // Strip out all alphas
      val splitter = Regex("[^0-9,.\\-+]");
      // Splits the untrimmed input on every character other than digits, comma, dot, minus and
      // plus, so 48°51'24"N gives 48, 51, 24 and trailing empty pieces.
      val args0 = splitter.split(angle, 0);

      val lastNonEmpty = args0.indexOfLast { p -> p.isNotEmpty() }
      // Blank input leaves no pieces, so all parts stay zero.
      val args = if (lastNonEmpty >= 0) args0.take(lastNonEmpty + 1) else emptyList<String>()

      for (arg in args) {
        val targ = arg.trim();
        if (targ.isNotEmpty()) {
          // Non-empty pieces fill degrees, minutes and seconds in that order, and any fourth piece
          // is ignored; degrees must be a whole number for toInt.
          if (!degreesFound) {
            degrees = abs(arg.toInt());
            degreesFound = true;
          } else if (!minutesFound) {
            minutes = arg.replace(',', '.').toDouble();
            minutesFound = true;
          } else if (!secondsFound) {
            seconds = arg.replace(',', '.').toDouble();
            secondsFound = true;
          }
        }
      }
      // The sign is passed apart from the degrees, so 0 degrees keeps it.
      return Angle(sign * degrees, minutes, seconds, sign);
    }

    fun parseDecimal(decimal: String): Angle {
      // Comma decimals such as "-48,8567" are accepted; non-numeric text throws
      // NumberFormatException.
      val t = decimal.replace(',', '.').toDouble();
      val angle = Angle(t);
      return angle;
    }
  }

  public enum class AngleFormat {
    DEGMINSEC, DEGMIN, DEGMINSEC_STEADY_LENGTH
  }

  constructor(degrees: Double) {
    this.setDecimalDegrees(degrees);
  }

  constructor(degrees: Int, minutes: Double, seconds: Double, sign: Int = if (degrees >= 0) 1 else -1) {
    this.setDegreesMinutesSeconds(degrees, minutes, seconds, sign)
  }

  /**
   * Writes absolute degrees and a degree mark. The two DEGMINSEC formats then add whole minutes
   * and seconds, e.g. 48°51'24", while DEGMIN adds three-decimal minutes. The minutes hold the
   * seconds as a fraction only when the angle was set from decimal degrees.
   */
  private fun appendFormatted(sb: StringBuilder, type: AngleFormat) {
    sb.append(degreesFormat.format(abs(this.degrees).toLong()));
    sb.append('\u00B0');
    if (type == AngleFormat.DEGMINSEC || type == AngleFormat.DEGMINSEC_STEADY_LENGTH) {
      sb.append(minutesFormat.format(abs(this.minutes.toInt()).toLong()));
      sb.append("'");

      // The steady-length variant pads the seconds to a fixed width
      if (type == AngleFormat.DEGMINSEC) {
        sb.append(secondsFormat.format(abs(this.seconds)));
      } else {
        sb.append(paddedSecondsFormat.format(abs(this.seconds)));
      }
      sb.append("\"");
    } else if (type == AngleFormat.DEGMIN) {
      sb.append(decimalMinutesFormat.format(abs(this.minutes)));
      sb.append("'");
    }
  }

  /**
   * Carries rounded seconds or minutes that reach 60 into the next unit, at `precision` decimals.
   * Example: 59.96 s rounds to 60.0, becoming 0.0 s and one more whole minute (the minutes'
   * fraction was those seconds). Minutes carry when they round to 60 at the three decimals DEGMIN
   * shows. Seconds below 60 keep their unrounded value, and decimalDegrees is not recomputed.
   */
  private fun normalize() {
    if (!normalized) {
      return;
    }
    var seconds = MathUtil.round(this.seconds, precision);
    if (seconds >= 60) {
      this.seconds = MathUtil.round(seconds % 60, precision);
      this.minutes = (this.minutes.toInt() + (seconds / 60).toInt()).toDouble();
    }
    var minutes = MathUtil.round(this.minutes, 3);
    if (minutes >= 60) {
      this.minutes = MathUtil.round(minutes % 60, precision);
      this.degrees += (minutes / 60).toInt();
    }
  }

  fun getDegrees(): Int {
    return this.degrees;
  }

  /**
   * DEGMINSEC truncates to whole minutes; the other formats keep up to three decimals, e.g.
   * 51.402.
   */
  fun formatMinutes(type: AngleFormat): String {
    return when (type) {
      AngleFormat.DEGMIN -> minutesFormat.format(this.minutes);
      AngleFormat.DEGMINSEC -> minutesFormat.format(this.minutes.toInt().toLong());
      else -> minutesFormat.format(this.minutes);
    }
  }

  fun formatSeconds(): String {
    return secondsFormat.format(this.seconds);
  }

  fun formatLatitude(type: AngleFormat): String {
    val sb = StringBuilder();
    this.appendFormatted(sb, type);
    // A negative sign gives S even at zero degrees.
    return sb.append(if (sign < 0) "S" else "N").toString();
  }

  fun formatLongitude(type: AngleFormat): String {
    val sb = StringBuilder();
    this.appendFormatted(sb, type);
    return sb.append(if (sign < 0) "W" else "E").toString();
  }

  fun getDecimalDegrees(): Double {
    return this.decimalDegrees;
  }

  /**
   * Stores the parts without normalizing them and, unlike setDecimalDegrees, leaves the decimal
   * value unrounded; only the magnitude of degrees counts, with sign supplying the direction.
   */
  private fun setDegreesMinutesSeconds(degrees: Int, minutes: Double, seconds: Double, sign: Int) {
    this.sign = sign;
    this.degrees = degrees;
    this.minutes = minutes;
    this.seconds = seconds;
    // Example: 48, 51 and 24 give 48 + (51 + 24/60)/60 = 48.8567.
    this.decimalDegrees = this.sign * (abs(this.degrees) + (this.minutes + this.seconds / 60) / 60);
  }

  fun setDecimalDegrees(decimalDegrees: Double) {
    // Only the stored decimal is rounded; the parts below come from the unrounded input.
    this.decimalDegrees = MathUtil.round(decimalDegrees, 6);
    // toInt truncates toward zero: -48.8567 gives degrees 48 and sign -1, then m = 0.8567 × 60 =
    // 51.402 and seconds = 0.402 × 60 = 24.12.
    this.degrees = abs(decimalDegrees.toInt());
    this.sign = if (decimalDegrees >= 0) 1 else -1;

    val m = (abs(decimalDegrees) - this.degrees) * 60;
    this.minutes = m;
    this.seconds = (m - m.toInt()) * 60;
    this.normalize();
  }
}
