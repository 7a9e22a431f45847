/*
 * Formats epoch milliseconds as UTC text like yyyy-MM-ddTHH:mm:ssZ, dropping milliseconds, and
 * parses such text back; the shared SimpleDateFormat is locked on each use because it is not
 * thread-safe.
 */
package app.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

abstract class Iso8601Utils {
  companion object Iso8601Helper {
    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
      timeZone = TimeZone.getTimeZone("UTC");
    }

    private val fractionPattern = Pattern.compile("\\.[0-9]+[zZ]{1}");

    public fun formatIso8601(value: Long): String {
      return synchronized(isoFormat) { isoFormat.format(Date(value)) };
    }

    fun format(value: Long): String = formatIso8601(value)

    @Throws(ParseException::class)
    public fun parseIso8601(iso8601: String): Date {
      val dateTime: String;

      // A seconds fraction right before Z, as in ".250Z", is cut to "Z" since the pattern has no
      // fraction field; other text, numeric offsets included, is parsed unchanged.
      if (iso8601.lastIndexOf('.') != -1) {
        val matcher = fractionPattern.matcher(iso8601);
        if (matcher.find()) {
          val begin = iso8601.substring(0, matcher.start());
          val z = iso8601.substring(matcher.end() - 1);

          dateTime = begin + z;
        } else {
          dateTime = iso8601;
        }
      } else {
        dateTime = iso8601;
      }
      return synchronized(isoFormat) { isoFormat.parse(dateTime) };
    }
  }
}
