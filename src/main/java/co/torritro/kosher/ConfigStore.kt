package co.torritro.kosher

import android.content.Context
import co.torritro.kosher.vpn.VpnControl
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object ConfigStore {
    private const val PREFS = "torritro_kosher"
    private const val K_DEVICE = "deviceId"
    private const val K_TOKEN = "token"
    private const val K_POLICY = "policy_json"
    private const val K_WALLPAPER = "wallpaper_set"
    private const val K_WALLPAPER_VERSION = "wallpaper_version"
    // When (system millis) the last successful config sync happened.
    private const val K_LAST_SYNC = "policy_synced_at"
    // Latest app version advertised by the update check.
    private const val K_LATEST = "latest_app_version"
    // App keys the child has already asked for.
    private const val K_REQUESTED = "requested_apps"
    // End of the Play pass-through grace window.
    private const val K_PLAY_GRACE_UNTIL = "play_grace_until"
    // What Play was opened for, so the screen reached there can be
    // checked against it.
    private const val K_PLAY_TARGET_PKG = "play_target_pkg"
    private const val K_PLAY_TARGET_NAME = "play_target_name"
    private const val K_PLAY_TARGET_TITLES = "play_target_titles"
    private const val K_PLAY_LAUNCH_AT = "play_launch_at"
    /**
     * 10 × 60 × 1000 = 600,000 ms, which is ten minutes.
     */
    private const val PLAY_GRACE_MS = 10 * 60 * 1000L
    // Parsed policy, memoized by its raw JSON.
    private val policyMemo = PolicyMemo<Policy?>()

    fun deviceId(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_DEVICE, null)
    fun token(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_TOKEN, null)
    /**
     * Both values must be present. A deviceId without a token counts as unpaired.
     */
    fun isPaired(ctx: Context) = deviceId(ctx) != null && token(ctx) != null

    // When the renewal notice was last shown. Persisted so it survives
    // app restarts.
    fun renewalNoticeShownAt(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("renewal_notice_shown_at", 0L)
    fun markRenewalNoticeShown(ctx: Context, at: Long) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong("renewal_notice_shown_at", at).apply()

    /**
     * Arms the Play pass-through grace window. [packageName]/[appName]/
     * [playTitles] record what Play was opened for, so the verification
     * hop can check the kid is on a matching screen ("" = generic, no
     * verification).
     */
    fun markStoreLaunch(
        ctx: Context,
        packageName: String = "",
        appName: String = "",
        playTitles: List<String> = emptyList(),
    ) {
        // The current time is read twice, so the grace end and the launch time can differ by a
        // millisecond. With a launch at 1,000,000 the window stays open until 1,600,000.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(K_PLAY_GRACE_UNTIL, System.currentTimeMillis() + PLAY_GRACE_MS)
            .putLong(K_PLAY_LAUNCH_AT, System.currentTimeMillis())
            .putString(K_PLAY_TARGET_PKG, packageName)
            .putString(K_PLAY_TARGET_NAME, appName)
            // Localized Play titles, newline-joined.
            .putString(K_PLAY_TARGET_TITLES, playTitles.joinToString("\n"))
            .apply()
    }

    /** What Play was opened for, and when. */
    data class StoreLaunch(
        val packageName: String,
        val name: String,
        val playTitles: List<String>,
        val launchedAt: Long,
    )

    /** The armed Play target, or null when the window is unarmed, expired or generic. */
    fun storeLaunchTarget(ctx: Context): StoreLaunch? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        /**
         * Exactly at the grace end the window counts as closed, matching the strict > in
         * storeLaunchActive. A never-armed window reads as 0, which is always past.
         */
        if (p.getLong(K_PLAY_GRACE_UNTIL, 0L) <= System.currentTimeMillis())
            return null
        val pkg = p.getString(K_PLAY_TARGET_PKG, "").orEmpty()
        /**
         * An empty package means a launch with no target, so there is nothing to check the screen
         * against.
         */
        if (pkg.isEmpty()) return null     // generic listing/update visit
        return StoreLaunch(
            packageName = pkg,
            name = p.getString(K_PLAY_TARGET_NAME, "").orEmpty(),
            playTitles = p.getString(K_PLAY_TARGET_TITLES, "")
                .orEmpty().split("\n").filter { it.isNotBlank() },
            launchedAt = p.getLong(K_PLAY_LAUNCH_AT, 0L),
        )
    }

    /** Whether the Play grace window is open. */
    fun storeLaunchActive(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(K_PLAY_GRACE_UNTIL, 0L) > System.currentTimeMillis()

    /** Drops the Play grant and its target. */
    fun clearStoreLaunch(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(K_PLAY_GRACE_UNTIL).remove(K_PLAY_TARGET_PKG)
            .remove(K_PLAY_TARGET_NAME).remove(K_PLAY_TARGET_TITLES)
            .apply()

    fun savePairing(ctx: Context, deviceId: String, token: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(K_DEVICE, deviceId)
            .putString(K_TOKEN, token)
            .apply()
    }

    /** Re-onboarding: drop every stored preference, pairing and cached policy included. */
    fun clear(ctx: Context) {
        // This also wipes the wallpaper flag, requested apps, renewal-notice time and Play window,
        // not only pairing.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun savePolicy(ctx: Context, json: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(K_POLICY, json)
            .putLong(K_LAST_SYNC, System.currentTimeMillis())
            .apply()
    }

    /** When the last successful config sync completed (0 = never). */
    fun lastSyncAt(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(K_LAST_SYNC, 0L)

    /**
     * Forget the cached policy. Called when the server no longer knows
     * this device (401/404).
     */
    fun clearPolicy(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(K_POLICY)
            .apply()
    }

    fun wallpaperSet(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_WALLPAPER, false)

    fun wallpaperVersion(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(K_WALLPAPER_VERSION, 1)

    fun markWallpaperSet(ctx: Context, version: Int) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(K_WALLPAPER, true)
            .putInt(K_WALLPAPER_VERSION, version)
            .apply()
    }

    /** Persist the version the server advertised. */
    fun rememberLatest(ctx: Context, v: AppUpdater.Version) {
        val o = JSONObject()
            .put("code", v.code).put("name", v.name)
            .put("md5", v.md5).put("size", v.size)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(K_LATEST, o.toString()).apply()
    }

    /** The last server-advertised version, or null if none is stored or it can't be read. */
    fun latestKnown(ctx: Context): AppUpdater.Version? {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(K_LATEST, null) ?: return null
        return runCatching {
            val o = JSONObject(raw)
            // Missing fields read as 0 or "", and malformed JSON yields null through runCatching.
            AppUpdater.Version(o.optInt("code"), o.optString("name"),
                o.optString("md5"), o.optLong("size"))
        }.getOrNull()
    }

    /** The app keys already requested. */
    fun requestedApps(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(K_REQUESTED, emptySet()) ?: emptySet()

    /** Mark an app key as requested. */
    fun markRequested(ctx: Context, key: String) {
        // The set returned by getStringSet must not be modified in place, so it is copied first;
        // adding a key that is already there leaves the stored set unchanged.
        val cur = HashSet(requestedApps(ctx))
        cur.add(key)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet(K_REQUESTED, cur).apply()
    }

    // Sends an app request (package name, app name, note) to the server.
    // Returns true only on HTTP 200; any exception is false.
    fun requestApp(
        ctx: Context,
        packageName: String?,
        appName: String,
        note: String = "",
    ): Boolean {
        val id = deviceId(ctx) ?: return false
        val tok = token(ctx) ?: return false
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("https://config-server.example/api/device-requests").openConnection()
                as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 10000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            val body = JSONObject()
                .put("deviceId", id)
                .put("token", tok)
                .put("packageName", packageName ?: "")
                .put("appName", appName)
                .put("note", note)
            // The body must be fully written before responseCode is read, because reading it sends
            // the request and ends the output phase.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request. Any 2xx other than 200 still counts as
            // failure.
            conn.responseCode == 200
        } catch (_: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }

    /** The cached policy, or null if none is stored or it fails to parse. */
    fun cachedPolicy(ctx: Context): Policy? {
        val json = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_POLICY, null)
            ?: return null
        // An unchanged JSON string reuses the already parsed policy instead of parsing again.
        return policyMemo.get(json) { j ->
            runCatching { parse(JSONObject(j)) }.getOrNull()
        }
    }

    /** Claim a pair code. Stores credentials and returns the initial policy, or null. */
    fun pair(ctx: Context, phone: String, code: String): Policy? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("https://config-server.example/api/pair").openConnection() as HttpURLConnection).apply {
                // Each phase may block up to 10 s, so this call must run off the main thread like
                // the other network calls here.
                connectTimeout = 10000; readTimeout = 10000
                requestMethod = "POST"; doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            val body = JSONObject().put("phone", phone).put("code", code).toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // The finally block still disconnects on this early return, and nothing is stored on a
            // non-200 reply.
            if (conn.responseCode != 200) return null
            val resp = conn.inputStream.bufferedReader().use { it.readText() }
            val o = JSONObject(resp)
            val dev = o.optString("deviceId")
            val tok = o.optString("token")
            // optString gives "" for a missing key, so this check also rejects a reply without
            // deviceId or token.
            if (dev.isEmpty() || tok.isEmpty()) return null
            // apply() writes to disk later, but the in-memory values change at once, so the sync
            // call below already sees the new deviceId and token.
            savePairing(ctx, dev, tok)
            // Credentials stay saved even if this sync fails, leaving the device paired while pair
            // returns null.
            sync(ctx)
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * What protections this device currently holds — a bitmask sent with
     * the config poll (`prot`).
     *   bit0 device admin · bit1 working-mode · bit2 VPN filter.
     * Read from the OS on each sync.
     */
    fun protectionBits(ctx: Context): Int {
        var b = 0
        // Example: device admin active and VPN running, working mode off, gives 1 or 4 = 5.
        if (ComplianceActivity.isAdminActive(ctx)) b = b or 1
        if (GuardState.isWorking(ctx)) b = b or 2
        if (VpnControl.isRunning()) b = b or 4
        return b
    }

    /**
     * Fetch fresh config from the service. Returns the policy, or null if offline / upstream down.
     * A 401 or 404 means the server no longer knows this device — the cached policy is cleared
     * and null returned. Other non-200s keep the last-good cache.
     */
    fun sync(ctx: Context): Policy? {
        val id = deviceId(ctx) ?: return null
        val tok = token(ctx) ?: return null
        // Both credentials are URL-encoded because they are sent as query parameters.
        val urlStr = "https://config-server.example/api/device-config?" +
            "deviceId=${URLEncoder.encode(id, "UTF-8")}&token=${URLEncoder.encode(tok, "UTF-8")}" +
            // Opt into the effective-shelf grid and report whether a PIN
            // lock is set (`pin`) and the protection bitmask (`prot`).
            "&shelves=1&v=${BuildConfig.VERSION_CODE}&pin=" + (if (StoreLock.isSet(ctx)) "1" else "0") +
            "&prot=" + protectionBits(ctx)
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000; readTimeout = 10000; requestMethod = "GET"
            }
            val code = conn.responseCode
            // Only the cached policy is dropped here. The deviceId and token stay, so isPaired
            // remains true.
            if (code == 401 || code == 404) { clearPolicy(ctx); return null }
            if (code != 200) return null
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            // Parsing comes before saving, so a 200 body that fails to parse throws into the catch
            // and the last-good cached policy stays untouched.
            val policy = parse(JSONObject(json))
            savePolicy(ctx, json)
            // Apply a server-side PIN reset, if any.
            StoreLock.applyServerReset(ctx, policy.storePinResetAt)
            // Remember the latest advertised app version. Best-effort;
            // never breaks config sync.
            runCatching { AppUpdater.check()?.let { rememberLatest(ctx, it) } }
            // Report the installed apps when they change.
            AppInventory.reportIfChanged(ctx, policy)
            policy
        } catch (_: Exception) {
            null // offline / upstream down
        } finally {
            conn?.disconnect()
        }
    }

    /** Parse a device-config JSON body into a [Policy]. Pure — no I/O.
     *  [sync] delegates here after fetching the body. */
    internal fun parse(o: JSONObject): Policy {
        val allowed = mutableSetOf<String>()
        // A JSON null entry makes getString throw, which fails the whole parse and so the sync.
        o.optJSONArray("allowedApps")?.let { arr -> for (i in 0 until arr.length()) allowed.add(arr.getString(i)) }
        val blocked = mutableSetOf<String>()
        o.optJSONArray("blockedApps")?.let { arr -> for (i in 0 until arr.length()) blocked.add(arr.getString(i)) }
        // extraAllowedApps — optional; absent = empty.
        val extraAllowed = mutableSetOf<String>()
        o.optJSONArray("extraAllowedApps")?.let { arr -> for (i in 0 until arr.length()) extraAllowed.add(arr.getString(i)) }
        // catalog — server-side app catalog entries; those without a package name are skipped.
        val catalog = mutableListOf<CatalogApp>()
        o.optJSONArray("catalog")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped instead of failing the whole
                // parse.
                val c = arr.optJSONObject(i) ?: continue
                val packageName = c.optString("packageName")
                if (packageName.isBlank()) continue
                // subcategory defaults to empty.
                catalog.add(
                    CatalogApp(
                        packageName = packageName,
                        name = c.optString("name", packageName),
                        category = c.optString("category", ""),
                        icon = c.optString("icon", "").ifEmpty { null },
                        subcategory = c.optString("subcategory", ""),
                        playTitles = c.optJSONArray("playTitles")?.let { a ->
                            (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
                        } ?: emptyList(),
                    )
                )
            }
        }
        // Parse dns first: media is allowed by default only where no media host is blackholed.
        val dnsPolicy = DnsPolicyData.fromJson(o.optJSONObject("dns"))
        return Policy(
            deviceId = o.optString("deviceId"),
            shortCode = o.optString("shortCode"),
            phone = o.optString("phone"),
            status = o.optString("status", "active"),
            profile = o.optString("profile", "default"),
            privateDnsHostname = o.optString("privateDnsHostname", ""),
            allowedApps = allowed,
            blockedApps = blocked,
            // allowlist (default) or denylist. A typo'd or missing value
            // falls back to allowlist.
            appMode = if (o.optString("appMode", "allowlist") == "denylist") "denylist" else "allowlist",
            extraAllowedApps = extraAllowed,
            blockedScreens = ScreenRule.fromJson(o.optJSONArray("blockedScreens")),
            catalog = catalog,
            dns = dnsPolicy,
            features = Features.fromJson(o.optJSONObject("features"), mediaAllowedDefault = dnsPolicy.blackholeHosts.isEmpty()),
            name = o.optString("name", ""),
            featured = o.optJSONArray("featured")?.let { a ->
                (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
            } ?: emptyList(),
            tier = o.optString("tier", ""),
            // Server-tripped PIN reset marker; empty if absent.
            storePinResetAt = o.optString("storePinResetAt", ""),
            featuredGames = o.optJSONArray("featuredGames")?.let { a ->
                (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
            } ?: emptyList(),
            email = o.optString("email", ""),
            // `subscription` is null when absent or when its expiry
            // doesn't parse.
            quietPeriods = o.optJSONArray("quietPeriods")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    a.optJSONObject(i)?.let { QuietPeriod(it.optLong("from"), it.optLong("to")) }
                }
            } ?: emptyList(),
            subscription = o.optJSONObject("subscription")?.let { s ->
                RenewalNotice.parseExpiry(s.optString("expiresAt"))?.let {
                    // A missing renewProductId or renewPrice becomes 0 here rather than dropping
                    // the subscription.
                    Subscription(it, s.optInt("renewProductId"), s.optInt("renewPrice"))
                }
            },
            // Missing or zero product id / price → null.
            premiumOffer = o.optJSONObject("premiumOffer")?.let {
                PremiumOffer(it.optInt("productId"), it.optInt("price"))
            }?.takeIf { it.productId > 0 && it.price > 0 },
        )
    }
}
