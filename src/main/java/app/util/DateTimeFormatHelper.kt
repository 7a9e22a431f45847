/*
 * Formats and parses timestamps in two ways: companion functions use fixed shared patterns and
 * need no Context, while instance methods use the device's locale date and time formats read from
 * the Context at construction. Instance methods reuse one mutable Date, so concurrent calls on one
 * helper share it.
 */
package app.util

import android.content.Context
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DateTimeFormatHelper(ctx: Context) {
    private val timeFormat: DateFormat = android.text.format.DateFormat.getTimeFormat(ctx)
    private val dateFormat: DateFormat = android.text.format.DateFormat.getDateFormat(ctx)

    /**
     * Reused by formatDate and formatTime: each call sets its time before formatting, so no new
     * Date is allocated per call.
     */
    private val scratchDate = Date()

    companion object {
        // Medium date with short time in the default locale; format, formatTimestamp and
        // formatDateTime all end up here.
        private val defaultFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

        fun formatTimestamp(timestamp: Long): String = formatDateTime(Date(timestamp))

        fun formatDateTime(date: Date): String = defaultFormat.format(date)

        fun format(timestamp: Long): String = formatTimestamp(timestamp)

        /** Date and time to the second, for reports. */
        fun formatTime(timestamp: Long): String = formatIsoDateTime(timestamp)

        fun formatNow(): String = formatIsoDateTime(System.currentTimeMillis())

        fun formatIsoDateTime(timestamp: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(timestamp))

        /**
         * Format the current time as yyyyMMdd-HHmm.
         */
        fun formatFileStamp(): String {
            val df: NumberFormat = DecimalFormat("00")

            val cal = Calendar.getInstance()
            val year = cal.get(Calendar.YEAR)
            // Calendar months are zero-based, hence the +1; DecimalFormat("00") pads, so March
            // becomes 03.
            val month = df.format(cal.get(Calendar.MONTH) + 1)
            val day = df.format(cal.get(Calendar.DAY_OF_MONTH))
            val hour = df.format(cal.get(Calendar.HOUR_OF_DAY))
            val minute = df.format(cal.get(Calendar.MINUTE))

            return "$year$month$day-$hour$minute"
        }

        fun timestamp(): String = formatFileStamp()
    }

    fun formatDate(timestamp: Long): String {
        scratchDate.time = timestamp
        return dateFormat.format(scratchDate)
    }

    @Suppress("unused")
    fun formatTime(timestamp: Long): String {
        scratchDate.time = timestamp
        return timeFormat.format(scratchDate)
    }

    @Suppress("unused")
    fun parseDate(dateString: String): Long {
        return dateFormat.parse(dateString).time
    }
}
