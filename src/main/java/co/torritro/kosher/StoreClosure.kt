package co.torritro.kosher

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * סגירת החנות בשבת ובחג — pure, ללא Android.
 * התקופות מגיעות מהמדיניות (policy.quietPeriods): בתוך טווח כזה — החנות סגורה.
 */
object StoreClosure {

    /** סוף הסגירה אם [now] בתוך תקופה כלשהי (הטווח של [QuietPeriod.from, to)); null אם פתוחה. */
    fun closedUntil(now: Long, periods: List<QuietPeriod>): Long? =
        periods.firstOrNull { now >= it.from && now < it.to }?.to

    fun isClosed(policy: Policy?, now: Long = System.currentTimeMillis()): Boolean =
        policy != null && closedUntil(now, policy.quietPeriods) != null

    /**
     * מתי המצב (פתוח/סגור) משתנה בפעם הבאה: בתוך תקופה → סיומה;
     * אחרת → תחילת התקופה הקרובה; אין → null.
     */
    fun nextChange(now: Long, periods: List<QuietPeriod>): Long? =
        closedUntil(now, periods) ?: periods.filter { it.from > now }.minOfOrNull { it.from }

    /** כותרת והודעה קצרה על סגירת החנות. */
    const val TITLE = "החנות לא פעילה בשבת ובחג"
    const val SHORT_NOTICE = "החנות לא פעילה בשבת ובחג. אפשר לחזור בצאת השבת או החג."

    /** הודעה מפורטת — תאריך בפורמט dd/MM/yyyy ושעה בפורמט HH:mm. */
    fun message(until: Long, zone: TimeZone = TimeZone.getDefault()): String {
        // Locale.US keeps the digits ASCII whatever the device language is. The default zone makes
        // this the device's local wall-clock time.
        val date = SimpleDateFormat("dd/MM/yyyy", Locale.US).apply { timeZone = zone }.format(Date(until))
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between threads.
        val time = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = zone }.format(Date(until))
        return "החנות תחזור לפעול בצאת השבת או החג, ב-$date בשעה $time. " +
            "עד אז אי אפשר להוריד אפליקציות או לשנות דבר."
    }
}
