/*
 * Holds one span that RenewalNotice.isQuiet checks the current time against.
 */
package co.torritro.kosher

/**
 * The span includes from and excludes to, so now equal to to is outside it.
 */
data class QuietPeriod(val from: Long, val to: Long)
