package co.torritro.kosher

import android.content.Context
import android.content.Intent

/** Which apps the cached policy lets run. */
object AppPolicy {

    /**
     * Allowlist mode blocks every app that allowedApps and extraAllowedApps do not name;
     * denylist mode blocks only blockedApps. Chrome opens for a premium tier. This app and
     * the [essential] packages are never blocked.
     */
    fun isBlocked(ctx: Context, policy: Policy, pkg: String, essential: (String) -> Boolean): Boolean {
        if (pkg == ctx.packageName || essential(pkg)) return false
        if (pkg == StoreMembership.CHROME_PACKAGE && StoreMembership.isPremium(policy.tier)) return false
        return if (policy.appMode == "denylist") pkg in policy.blockedApps
        else pkg !in policy.allowedApps && pkg !in policy.extraAllowedApps
    }

    /** The installed apps with a launcher entry that [policy] blocks, as (package, label), by label. */
    fun blockedInstalledApps(ctx: Context, policy: Policy?, essential: (String) -> Boolean): List<Pair<String, String>> {
        // With no policy cached there is nothing to block by.
        if (policy == null) return emptyList()
        val pm = ctx.packageManager
        return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
            .distinctBy { it.first }
            .filter { isBlocked(ctx, policy, it.first, essential) }
            .sortedBy { it.second.lowercase() }
    }
}
