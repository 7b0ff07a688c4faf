package co.torritro.kosher

import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The subscription renewal reminder: due from two weeks before the subscription lapses and
 * shown at most once a day.
 */
object RenewalNotice {
    private const val DAY_MS = 24L * 60 * 60 * 1000
    /**
     * 14 × 86,400,000 = 1,209,600,000 ms before expiresAt.
     */
    private const val WINDOW_MS = 14 * DAY_MS
    private const val REPEAT_MS = DAY_MS
    /** How long the notice stays on screen. */
    const val SHOW_FOR_MS = 60_000L

    /** ISO instant ("2026-08-07T00:00:00Z") -> epoch millis, or null if unparseable. */
    fun parseExpiry(iso: String): Long? = runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()

    /** Inside the reminder window: within WINDOW_MS of (or past) lapse. */
    fun isDue(now: Long, expiresAt: Long): Boolean = now >= expiresAt - WINDOW_MS

    /**
     * The expiry instant itself already counts as expired.
     */
    fun isExpired(now: Long, expiresAt: Long): Boolean = now >= expiresAt

    /**
     * Quiet when there are no periods, when every period has already ended, or while [now]
     * falls inside one of them.
     */
    fun isQuiet(now: Long, periods: List<QuietPeriod>): Boolean {
        if (periods.isEmpty()) return true
        if (periods.none { it.to > now }) return true
        // Half-open: quiet at from, no longer quiet at to.
        return periods.any { now in it.from until it.to }
    }

    /** Inside the window and at least a day since the last show. */
    fun shouldShow(now: Long, expiresAt: Long, lastShownAt: Long): Boolean =
        isDue(now, expiresAt) && now - lastShownAt >= REPEAT_MS

    /** "07/08/2026" in the given zone, dd/MM/yyyy. */
    fun dateText(expiresAt: Long, zone: TimeZone = TimeZone.getDefault()): String =
        SimpleDateFormat("dd/MM/yyyy", Locale.US).apply { timeZone = zone }.format(Date(expiresAt))

    private fun daysLeft(now: Long, expiresAt: Long): Int {
        val diff = expiresAt - now
        // Partial days round up: 1.5 days left gives 2, one millisecond left gives 1. message
        // calls this only before expiry, so the result is at least 1 there.
        return Math.ceil(diff.toDouble() / DAY_MS).toInt()
    }

    fun title(now: Long, expiresAt: Long): String =
        if (isExpired(now, expiresAt)) "תוקף המנוי הסתיים" else "המנוי שלך מסתיים בקרוב"

    /**
     * The zone changes only the printed date; the day count uses whole 24-hour blocks from now.
     */
    fun message(now: Long, expiresAt: Long, planName: String, zone: TimeZone = TimeZone.getDefault()): String {
        val date = dateText(expiresAt, zone)
        if (isExpired(now, expiresAt)) {
            return "$planName היה בתוקף עד $date. הסינון כבוי עד לחידוש."
        }
        val left = daysLeft(now, expiresAt)
        // The singular wording is used only when exactly one day remains.
        val leftWords = if (left == 1) "עוד יום אחד" else "עוד $left ימים"
        return "$planName בתוקף עד $date, $leftWords. בלי חידוש הסינון ייכבה."
    }

    fun renewLabel(price: Int): String = "חידוש המנוי ב-$price ₪ לשנה"
}
