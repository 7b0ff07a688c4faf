package co.torritro.kosher.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.core.content.ContextCompat
import co.torritro.kosher.ConfigStore

/**
 * Public API for the app UI to drive the VPN service.
 *
 *  - [consentIntent] / [hasConsent]: Android's VPN consent dialog.
 *  - [start] / [stop]: user-driven on/off.
 *  - [startIfConsented]: silent auto-start. The VPN consent dialog cannot be
 *    shown from the background, so this only starts when consent was already
 *    granted.
 */
object VpnControl {

    fun isRunning(): Boolean = KosherVpnService.running

    /** Non-null if consent must be granted first (caller starts this activity). */
    fun consentIntent(ctx: Context): Intent? = VpnService.prepare(ctx)

    /**
     * prepare returns null once consent is held.
     */
    fun hasConsent(ctx: Context): Boolean = consentIntent(ctx) == null

    fun start(ctx: Context) {
        val i = Intent(ctx, KosherVpnService::class.java).setAction(KosherVpnService.ACTION_START)
        // Since Android 8, the started service must call startForeground promptly or the system
        // stops it.
        ContextCompat.startForegroundService(ctx, i)
    }

    /**
     * Ask the VPN service to re-sync its config. No-op when the device isn't
     * paired. With VPN consent it is started as a foreground service,
     * otherwise with a plain startService.
     */
    fun resync(ctx: Context) {
        if (!ConfigStore.isPaired(ctx)) return
        val i = Intent(ctx, KosherVpnService::class.java).setAction(KosherVpnService.ACTION_RESYNC)
        try {
            // Without consent, a plain startService from the background can throw
            // IllegalStateException on Android 8+, which the catch absorbs.
            if (hasConsent(ctx)) ContextCompat.startForegroundService(ctx, i) else ctx.startService(i)
        } catch (e: Throwable) {
            // Best-effort; failures are ignored.
        }
    }

    fun stop(ctx: Context) {
        try {
            ctx.startService(
                Intent(ctx, KosherVpnService::class.java).setAction(KosherVpnService.ACTION_STOP)
            )
        } catch (e: Throwable) {
            // Best-effort; failures are ignored.
        }
    }

    /** Start the filter only if the user already granted VPN consent. */
    fun startIfConsented(ctx: Context): Boolean {
        // The consent activity cannot be launched from the background, so a missing consent ends
        // here.
        if (!hasConsent(ctx)) {
            Log.w("KosherVpn", "auto-start skipped: no VPN consent yet")
            return false
        }
        Log.i("KosherVpn", "auto-start: consent present, starting filter")
        start(ctx)
        return true
    }
}
