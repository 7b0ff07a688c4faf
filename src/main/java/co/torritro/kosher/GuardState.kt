package co.torritro.kosher

import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import android.provider.Settings

/** Whether [GuardAccessibilityService] is enabled in Settings and actually alive, based on
 *  its connect/beat signals and a grace window after process start. */
object GuardState {

    /**
     * The pure liveness state machine behind [GuardState]. Timestamps come from the caller,
     * which uses the monotonic uptime clock.
     */
    class Tracker(private val staleMs: Long = 30_000, private val startGraceMs: Long = 8_000) {
        /**
         * Volatile so reads from other threads see the latest marks. The fields are written
         * separately, not as one atomic step.
         */
        @Volatile private var connected: Boolean = false
        @Volatile private var lastBeatAt: Long = 0
        // MIN_VALUE = no process start recorded yet.
        @Volatile private var processStartAt: Long = Long.MIN_VALUE

        fun processStarted(now: Long) { processStartAt = now }

        /** Marks the service connected and counts this as a beat. */
        fun connected(now: Long) { connected = true; lastBeatAt = now }
        /**
         * Beats before connected or after gone are ignored, so a late beat can't make a stopped
         * service look alive.
         */
        fun beat(now: Long) { if (connected) lastBeatAt = now }
        fun gone() { connected = false }

        /** Connected and beat within [staleMs]. */
        fun running(now: Long): Boolean = connected && now - lastBeatAt <= staleMs

        /** Running, or within [startGraceMs] of a recorded process start. */
        fun runningOrStarting(now: Long): Boolean {
            if (running(now)) return true
            val started = processStartAt
            // Example with the defaults: a start at 5000 counts as starting through 13000, even
            // with no connect.
            return started != Long.MIN_VALUE && now - started <= startGraceMs
        }
    }

    private val tracker = Tracker()
    /**
     * Uptime, not wall time, so clock changes can't affect staleness. Time in deep sleep does not
     * count.
     */
    private fun now(): Long = SystemClock.uptimeMillis()

    /** Records a process start, opening the start grace window. */
    fun processStarted() = tracker.processStarted(now())

    fun markConnected() = tracker.connected(now())
    fun beat() = tracker.beat(now())
    fun markGone() = tracker.gone()

    /** Strict: a reading older than [Tracker]'s stale threshold counts as NOT running. */
    val isRunning: Boolean get() = tracker.running(now())

    /** Lenient: also true during the post-process-start grace window -- see
     *  [Tracker.runningOrStarting]. */
    val isRunningOrStarting: Boolean get() = tracker.runningOrStarting(now())

    /** Whether the service is listed in Settings' enabled accessibility services, by full or
     *  short component name, ignoring case. False when the setting can't be read. */
    fun isEnabledInSettings(ctx: Context): Boolean {
        val enabled = runCatching {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        }.getOrNull() ?: return false
        val me = ComponentName(ctx, GuardAccessibilityService::class.java)
        // Settings stores the enabled services separated by colons, and an entry may use either
        // the full or the short component name.
        return enabled.split(':').any { entry -> entry.equals(me.flattenToString(), true) || entry.equals(me.flattenToShortString(), true) }
    }

    /** Enabled in Settings and running or still within the start grace window. */
    fun isWorking(ctx: Context): Boolean = isEnabledInSettings(ctx) && isRunningOrStarting

    /** Enabled in Settings but neither running nor within the start grace window. */
    fun isStalled(ctx: Context): Boolean = isEnabledInSettings(ctx) && !isRunningOrStarting
}
