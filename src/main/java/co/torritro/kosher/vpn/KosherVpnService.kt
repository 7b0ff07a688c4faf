package co.torritro.kosher.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import co.torritro.kosher.ConfigStore
import co.torritro.kosher.GuardState
import co.torritro.kosher.PairingActivity
import co.torritro.kosher.R
import co.torritro.kosher.media.MediaGuard
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors

/**
 * The kosher DNS-only VPN, plus the media-domain IP blackhole.
 *
 * Tunnel shape:
 *   - DNS proxy: the tunnel DNS servers (10.0.0.1 and its v6 twin) are routed
 *     into the tunnel, so resolver queries arrive as UDP:53 packets we answer
 *     in [DnsEngine].
 *   - Blackhole: the media hosts are resolved to their public IPs; those IPs are
 *     routed INTO the tunnel and TCP SYNs to them are answered with a RST
 *     (instant fail, no timeouts). Everything else stays on the default route.
 *   - Our own process is excluded from the tunnel.
 */
class KosherVpnService : VpnService() {

    /**
     * Four threads let slow upstream lookups run in parallel without blocking the reader.
     */
    private val dnsPool = Executors.newFixedThreadPool(4)
    private lateinit var engine: DnsEngine

    @Volatile private var tun: ParcelFileDescriptor? = null
    @Volatile private var starting = false
    private var reader: Thread? = null
    private var refresher: Thread? = null

    // Media blackhole: IPs of the media hosts. Addresses shared with the chat
    // hosts are normally left out.
    @Volatile private var blackhole4: Set<String> = emptySet()
    @Volatile private var blackhole6: Set<String> = emptySet()

    // Guard watchdog: alerts when the device is active but the guard is not working.
    private var guardWatch: Thread? = null

    // In-process media guard; runs only when the policy allows media with image
    // scanning and no IP blackhole is in place.
    private var mediaGuard: MediaGuard? = null

    private val writeLock = Any()

    override fun onCreate() {
        super.onCreate()
        // The policy and upstreams are read on every call, so a re-synced policy applies without a
        // new engine; protect() keeps the engine's own sockets out of the tunnel.
        engine = DnsEngine({ currentPolicy() }, { currentUpstreams() }, { protect(it) })
        createChannel()
    }

    private fun currentPolicy(): DomainPolicy =
        ConfigStore.cachedPolicy(this)?.dns?.toDomainPolicy() ?: DomainPolicy.baselineStrict()

    private fun currentUpstreams(): List<String> {
        val up = ConfigStore.cachedPolicy(this)?.dns?.upstreams
        return if (up.isNullOrEmpty()) DomainPolicy.DEFAULT_UPSTREAMS else up
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        handleStart(intent)

    private fun handleStart(intent: Intent?): Int {
        try {
            // Called before any branch so every start command, even STOP, meets the
            // foreground-service deadline; a failure is logged and handling continues.
            startAsForeground()
        } catch (e: Throwable) {
            Log.w(TAG, "startForeground failed: ${e.message}")
        }
        if (intent?.action == ACTION_STOP) {
            shutdown(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_RESYNC) {
            // The sync runs off the main thread, where onStartCommand is called, so a slow sync
            // can't stall it.
            Thread({
                try { ConfigStore.sync(this) } catch (_: Throwable) {}
                applyPolicyStatus("resync")
            }, "vpn-resync").start()
            return START_STICKY
        }
        // A suspended device keeps the filter OFF.
        val cached = ConfigStore.cachedPolicy(this)
        if (cached?.status == "suspended") {
            Log.i(TAG, "device suspended: filter stays off")
            shutdown(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
            return START_NOT_STICKY
        }
        // Tunnel already up: only the media guard is re-checked; a start in progress is left
        // alone.
        if (tun == null && !starting) {
            startTunnel()
        } else if (tun != null) {
            Thread({ try { syncMediaGuard() } catch (_: Throwable) {} }, "media-sync").start()
        }
        return START_STICKY
    }

    /**
     * Apply the cached policy to the service: suspended (or no policy on an
     * unpaired device) turns the filter off; otherwise the tunnel is started,
     * or refreshed if it is already up.
     */
    private fun applyPolicyStatus(source: String) {
        val status = ConfigStore.cachedPolicy(this)?.status
        // A paired device with no cached policy stays on with the baseline policy; only an
        // unpaired one is turned off.
        if (status == "suspended" || (status == null && !ConfigStore.isPaired(this))) {
            Log.i(TAG, "policy ($source): not active -> filter off")
            shutdown(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
        } else if (tun == null && !starting) {
            Log.i(TAG, "policy ($source): active -> filter on")
            startTunnel()
        } else {
            // Already running: drop cached answers, re-resolve the blackhole (rebuilding the
            // tunnel if its routes changed) and re-sync the media guard so list edits apply
            // without a restart.
            try { engine.clearCache() } catch (_: Throwable) {}
            val prev4 = blackhole4; val prev6 = blackhole6
            try { refreshBlackhole() } catch (_: Throwable) {}
            // A tunnel still starting is not rebuilt, or two would be established.
            if (running && tun != null && (blackhole4 != prev4 || blackhole6 != prev6)) {
                runCatching { rebuild() }.onFailure { Log.e(TAG, "rebuild failed: ${it.message}") }
            }
            try { syncMediaGuard() } catch (_: Throwable) {}
        }
    }

    /**
     * Keep the in-process media guard in step with the current policy. It only
     * runs when the device is active, media and image scanning are allowed, the
     * app has All-files access, and no IP blackhole is in place. Synchronized because the
     * start, media-sync, resync and hourly threads all call it; unlocked, two could each start
     * a guard.
     */
    @Synchronized
    private fun syncMediaGuard() {
        val policy = ConfigStore.cachedPolicy(this)
        // The guard and the IP blackhole never run together; any blackholed address keeps the
        // guard off.
        val want = policy != null &&
            policy.status == "active" &&
            policy.features.mediaAllowed &&
            policy.features.imageScan &&
            blackhole4.isEmpty() && blackhole6.isEmpty() &&
            MediaGuard.hasAllFilesAccess()
        when {
            want && mediaGuard == null -> {
                val g = MediaGuard(this)
                // If start() fails the field stays null and the next sync retries.
                if (g.start()) mediaGuard = g
            }
            !want && mediaGuard != null -> {
                mediaGuard?.stop(); mediaGuard = null
            }
            // Modesty model changed: restart the guard so it loads the new one.
            want && mediaGuard != null &&
                mediaGuard?.loadedModestyId != policy?.features?.modestyModelId -> {
                mediaGuard?.stop(); mediaGuard = null
                val g = MediaGuard(this)
                if (g.start()) mediaGuard = g
            }
        }
    }

    private fun startTunnel() {
        // Set before the worker starts so a second start command can't launch another tunnel while
        // tun is still null.
        starting = true
        // Must be true before the reader, refresher and watchdog start, or their loops exit at
        // once.
        running = true
        Thread({
            try {
                // Routes are fixed at establish(), so the blackhole must be resolved first;
                // syncMediaGuard runs last because it only starts when both blackhole sets are
                // empty.
                refreshBlackhole()
                establish()
                startReader()
                startRefresher()
                startGuardWatch()
                syncMediaGuard()
            } catch (e: Exception) {
                Log.e(TAG, "tunnel start failed: ${e.message}")
                shutdown()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            } finally {
                // Cleared on failure too, so a later start command can retry.
                starting = false
            }
        }, "vpn-start").start()
    }

    /** Build the tunnel: only the DNS server addresses and the blackholed IPs
     *  are routed into it. */
    private fun establish() {
        val b = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(1500)
            .addAddress(TUN4, 32)
            .addAddress(TUN6, 128)
            .addDnsServer(DNS4)
            .addDnsServer(DNS6)
            .addRoute(DNS4, 32)
            .addRoute(DNS6, 128)
            .setBlocking(true)
        // Media blackhole: route the CDN IPs into our tunnel (→ RST).
        for (ip in blackhole4) runCatching { b.addRoute(ip, 32) }
        for (ip in blackhole6) runCatching { b.addRoute(ip, 128) }
        // Exclude this app's own package from the tunnel.
        runCatching { b.addDisallowedApplication(packageName) }
        // establish() returns null when VPN consent has not been granted to this app.
        tun = b.establish() ?: throw IllegalStateException("VPN consent missing")
        Log.i(TAG, "tunnel up, blackhole v4=${blackhole4.size} v6=${blackhole6.size}")
    }

    /** Pump packets out of the tunnel, answer DNS in our pool, write responses in.
     *  The loop binds to the tunnel's pfd at start and exits once the field no
     *  longer points at it or the fd is closed. */
    private fun startReader() {
        val t = Thread({ readLoop() }, "vpn-reader").apply { isDaemon = true }
        t.start(); reader = t
    }

    private fun readLoop() {
        val pfd = tun ?: return
        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)
        // Far larger than the 1500-byte MTU, so one read always holds a whole packet.
        val buf = ByteArray(32767)
        try {
            // The loop runs only while it reads the same pfd it started with; rebuild() and
            // shutdown() null the field and close the fd, so this check or the IOException from
            // the closed fd ends the old reader.
            while (running && tun === pfd) {
                val n = input.read(buf)
                if (n <= 0) continue
                handlePacket(buf, n, output)
            }
        } catch (_: IOException) {
            // tun closed by shutdown/rebuild: normal exit
        }
    }

    private fun handlePacket(buf: ByteArray, n: Int, out: FileOutputStream) {
        val pkt = IpPacket.parse(buf, n) ?: return
        val dst = IpPacket.ipToString(pkt.dst)

        // DNS proxy path: UDP to the tunnel DNS address.
        if (pkt.protocol == IpPacket.PROTO_UDP && pkt.dstPort == 53 &&
            (dst == DNS4 || dst == DNS6)
        ) {
            // No payload means there is no query to answer.
            if (pkt.payloadOffset >= n) return
            // The query is copied because buf is reused by the next read while the pool thread is
            // still resolving.
            val query = buf.copyOfRange(pkt.payloadOffset, n)
            dnsPool.execute {
                // A null reply means no packet is written back.
                val reply = engine.resolve(query) ?: return@execute
                val resp = IpPacket.buildUdpReply(pkt, reply)
                // Pool threads and the reader all write to the same fd; writeLock keeps two reply
                // packets from interleaving.
                synchronized(writeLock) { runCatching { out.write(resp) } }
            }
            return
        }

        // Blackhole: TCP SYNs without ACK to media IPs get an instant RST.
        if (dst in blackhole4 || dst in blackhole6) {
            val isSyn = pkt.protocol == IpPacket.PROTO_TCP &&
                (pkt.tcpFlags and IpPacket.TCP_SYN) != 0 &&
                (pkt.tcpFlags and IpPacket.TCP_ACK) == 0
            if (isSyn) {
                // A RST fails connect() immediately instead of leaving the app waiting for a
                // timeout.
                val rst = IpPacket.buildTcpRst(pkt)
                synchronized(writeLock) { runCatching { out.write(rst) } }
            }
            // Everything else to blackholed IPs is dropped.
        }
    }

    /**
     * Resolve the blackhole hosts and cache their IPs as the blackhole, leaving
     * out addresses shared with the protected chat hosts.
     */
    private fun refreshBlackhole() {
        val dns = ConfigStore.cachedPolicy(this)?.dns
        // No policy cached yet: use the compiled baseline lists.
        val media = dns?.blackholeHosts ?: DomainPolicy.BASELINE_BLACKHOLE
        // An empty media list means no blackhole, but an empty protect list falls back to the
        // baseline chat hosts.
        val protect = dns?.protectHosts?.takeIf { it.isNotEmpty() } ?: DomainPolicy.BASELINE_CHAT
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        if (media.isEmpty()) {
            // Media allowed by profile: nothing to blackhole at the IP level;
            // forget the last-known IPs as well.
            blackhole4 = emptySet(); blackhole6 = emptySet()
            prefs.edit().remove(PREF_LAST_BLACKHOLE).apply()
            Log.i(TAG, "media allowed by profile: no IP blackhole")
            return
        }

        // Collect all IPs each hostname resolves to.
        val media4 = HashSet<String>(); val media6 = HashSet<String>()
        for (h in media) {
            for (ip in engine.lookupAddresses(h, DnsEngine.TYPE_A)) media4.add(IpPacket.ipToString(ip))
            for (ip in engine.lookupAddresses(h, DnsEngine.TYPE_AAAA)) media6.add(IpPacket.ipToString(ip))
        }
        val chat4 = HashSet<String>(); val chat6 = HashSet<String>()
        for (h in protect) {
            for (ip in engine.lookupAddresses(h, DnsEngine.TYPE_A)) chat4.add(IpPacket.ipToString(ip))
            for (ip in engine.lookupAddresses(h, DnsEngine.TYPE_AAAA)) chat6.add(IpPacket.ipToString(ip))
        }

        var b4 = HashSet(media4); b4.removeAll(chat4)
        var b6 = HashSet(media6); b6.removeAll(chat6)

        if (b4.isEmpty() && b6.isEmpty()) {
            if (media4.isEmpty() && media6.isEmpty()) {
                // No media IPs resolved at all: fall back to the last-known
                // dedicated media IPs so they stay blocked.
                val last = prefs.getStringSet(PREF_LAST_BLACKHOLE, emptySet()) ?: emptySet()
                // A colon marks an IPv6 address; the stored set mixes both families.
                for (ip in last) if (ip.contains(':')) b6.add(ip) else b4.add(ip)
            } else {
                // Every media address is shared with chat hosts: keep blackholing
                // them all (may route some chat) rather than unblocking media.
                Log.w(TAG, "media CDN shares every address with chat hosts; keeping media block")
                b4.addAll(media4); b6.addAll(media6)
            }
        }

        blackhole4 = b4; blackhole6 = b6
        if (b4.isNotEmpty() || b6.isNotEmpty()) {
            // Only a non-empty result is saved, so a round where nothing resolves never wipes the
            // fallback.
            prefs.edit().putStringSet(PREF_LAST_BLACKHOLE, HashSet(b4).also { it.addAll(b6) }).apply()
        }
        Log.i(TAG, "blackhole v4=$b4 v6=${b6.size} (chat excluded v4=$chat4)")
    }

    /** Hourly: re-sync the policy, turn the filter off if the device is
     *  suspended, and rebuild the tunnel if the blackholed IPs changed. */
    private fun startRefresher() {
        val t = Thread({
            while (running) {
                try { Thread.sleep(REFRESH_MS) } catch (_: InterruptedException) { break }
                if (!running) break
                // Captured before the refresh; sets compare by content, so a rebuild happens only
                // when an address was added or removed.
                val prev4 = blackhole4; val prev6 = blackhole6
                // A failed sync is a no-op; the cached policy still applies.
                runCatching { ConfigStore.sync(this) }
                if (ConfigStore.cachedPolicy(this)?.status == "suspended") {
                    Log.i(TAG, "policy (hourly): device suspended -> filter off")
                    shutdown(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
                    break
                }
                runCatching { engine.clearCache() }
                runCatching { refreshBlackhole() }
                // running is rechecked because a shutdown may have happened during the sync and
                // lookups.
                if (running && (blackhole4 != prev4 || blackhole6 != prev6)) {
                    runCatching { rebuild() }.onFailure { Log.e(TAG, "rebuild failed: ${it.message}") }
                }
                // Keep the media guard in step with the refreshed policy.
                runCatching { syncMediaGuard() }
            }
        }, "vpn-refresh").apply { isDaemon = true }
        t.start(); refresher = t
    }

    /** Re-establish the tunnel with updated blackhole routes: close the old
     *  pfd, let its reader exit, then establish a new one and read from it. */
    private fun rebuild() {
        // Clearing tun first makes the old reader's loop check fail; closing the fd unblocks its
        // read. The join waits at most 3 s before the new fd is read.
        val old = tun
        tun = null
        runCatching { old?.close() }
        runCatching { reader?.join(3000) }
        establish()
        startReader()
    }

    private fun shutdown() {
        // running is shared by every loop; the interrupts wake the threads sleeping between polls
        // so they see it at once.
        running = false
        val old = tun
        tun = null
        runCatching { old?.close() }
        refresher?.interrupt()
        guardWatch?.interrupt()
        runCatching { mediaGuard?.stop() }
        mediaGuard = null
    }

    override fun onRevoke() { shutdown(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); super.onRevoke() }
    /**
     * shutdownNow() interrupts DNS lookups still in flight; their replies are dropped.
     */
    override fun onDestroy() { shutdown(); dnsPool.shutdownNow(); super.onDestroy() }

    /**
     * Guard watchdog. While the device is paired and active we expect the guard
     * to be working. Poll it; after a couple of consecutive misses raise an
     * alert and re-sync the policy. The alert is cleared once the guard works again.
     */
    private fun startGuardWatch() {
        val t = Thread({
            var misses = 0
            while (running) {
                try { Thread.sleep(GUARD_WATCH_MS) } catch (_: InterruptedException) { break }
                if (!running) break
                val active = ConfigStore.isPaired(this) &&
                    ConfigStore.cachedPolicy(this)?.status == "active"
                // While the device isn't paired and active, a poll counts as fine and resets the
                // miss count.
                if (active && !GuardState.isWorking(this)) {
                    misses++
                    if (misses == GUARD_MISSES_TO_ALERT) {
                        Log.w(TAG, "guard is not working (enabled=${GuardState.isEnabledInSettings(this)}): alerting")
                        showGuardAlert()
                        runCatching { ConfigStore.sync(this) }
                    }
                } else {
                    // Cancelled only when the alert was actually shown.
                    if (misses >= GUARD_MISSES_TO_ALERT) cancelGuardAlert()
                    misses = 0
                }
            }
        }, "guard-watch").apply { isDaemon = true }
        t.start(); guardWatch = t
    }

    private fun showGuardAlert() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(ALERT_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(ALERT_CHANNEL_ID, "התראות הגנה", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "הודעה כאשר אחת מההגנות של גל עיניי אינה פעילה"
                },
            )
        }
        // Request code 1 keeps this intent apart from the tap intent (code 0); PendingIntent
        // matching ignores extras, so the same code would make FLAG_UPDATE_CURRENT rewrite one
        // with the other's extras.
        val open = PendingIntent.getActivity(this, 1,
            Intent(this, PairingActivity::class.java).putExtra("setup", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val enabledInSettings = GuardState.isEnabledInSettings(this)
        val body = if (enabledInSettings)
            "השומר מופעל בהגדרות אך אינו פועל. לחצו להפעלה מחדש."
        else
            "השומר כבוי, ולכן אפליקציות אינן נחסמות. לחצו להפעלה."
        val n = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_shield_check)
            .setContentTitle("ההגנה במכשיר אינה פעילה")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        runCatching { nm.notify(ALERT_NOTIF_ID, n) }
    }

    private fun cancelGuardAlert() {
        runCatching { (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(ALERT_NOTIF_ID) }
    }

    private fun createChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.vpn_channel_name),
                    NotificationManager.IMPORTANCE_LOW).apply {
                    description = getString(R.string.vpn_channel_desc)
                    setShowBadge(false)
                },
            )
        }
    }

    private fun buildNotification(): Notification {
        val tapOpen = PendingIntent.getActivity(
            this, 0, Intent(this, PairingActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_shield_check)
            .setContentTitle(getString(R.string.vpn_notif_title))
            .setContentText(getString(R.string.vpn_notif_text))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(tapOpen)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    // API 34+ needs the foreground service type passed explicitly.
    private fun startAsForeground() {
        val n = buildNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    companion object {
        const val TUN4 = "10.0.0.2"
        const val TUN6 = "fd5d:1515:1e00::2"
        const val DNS4 = "10.0.0.1"
        const val DNS6 = "fd5d:1515:1e00::1"
        const val ACTION_START = "co.torritro.kosher.vpn.START"
        const val ACTION_STOP = "co.torritro.kosher.vpn.STOP"
        const val ACTION_RESYNC = "co.torritro.kosher.vpn.RESYNC"
        const val CHANNEL_ID = "torritro_kosher_filter"
        const val NOTIF_ID = 1001

        private const val TAG = "KosherVpn"

        /**
         * 60 × 60 × 1000 = 3,600,000 ms, one hour.
         */
        private const val REFRESH_MS = 60L * 60L * 1000L
        // Guard watchdog cadence + how many consecutive not-working polls before the
        // alert fires.
        private const val GUARD_WATCH_MS = 60_000L
        private const val GUARD_MISSES_TO_ALERT = 2
        private const val ALERT_CHANNEL_ID = "torritro_kosher_alerts"
        private const val ALERT_NOTIF_ID = 1002
        // Last-known-good dedicated media CDN IPs, used when no media address
        // resolves.
        private const val PREFS = "torritro_kosher_vpn"
        private const val PREF_LAST_BLACKHOLE = "last_blackhole"

        /**
         * Kept in the companion so it is readable outside the service; only the service sets it.
         */
        @Volatile var running: Boolean = false
            private set
    }
}
