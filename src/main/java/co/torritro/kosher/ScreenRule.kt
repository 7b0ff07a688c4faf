package co.torritro.kosher

import org.json.JSONArray
import org.json.JSONObject

/**
 * A pattern that detects an *app screen* to block (as opposed to a whole app),
 * matched against the screen's class name.
 */
class ScreenRule(
    /** "*" = any app; otherwise the real package that hosts the screen. */
    val packageName: String,
    /** Optional: match the app by its label, case-insensitively (e.g. "Me"). */
    val label: String?,
    /** Case-insensitive substrings searched for in the class name. */
    val classFragments: List<String>,
    /** Brief description of the rule. */
    val note: String
) {
    /**
     * All three checks must pass. A null label puts no limit on the app. A set label never matches
     * a null appLabel. For example, fragment "Ads" matches "com.x.MainAdsActivity", because both
     * are lowercased first.
     */
    fun matches(pkg: String, appLabel: String?, className: String): Boolean {
        if (packageName != "*" && packageName != pkg) return false
        if (label != null && !label.equals(appLabel, ignoreCase = true)) return false
        val cls = className.lowercase()
        // An empty fragment list never matches, but fromJson never builds one.
        return classFragments.any { cls.contains(it.lowercase()) }
    }

    companion object {
        /**
         * Built-in rules: full-screen ads of common ad SDKs + an after-call ad screen.
         * Used when no valid rules are supplied.
         */
        val DEFAULTS = listOf(
            ScreenRule(
                packageName = "*",
                label = "Me",
                classFragments = listOf("AfterCall", "PostCall", "CallEnd", "EndCall", "Interstitial", "AdActivity", "Ads"),
                note = "Me caller-ID: after-call advertising screen"
            ),
            ScreenRule(
                packageName = "*",
                label = null,
                classFragments = listOf(
                    "com.google.android.gms.ads.AdActivity", "AdActivity",
                    "applovin", "ironsource", "unity3d.ads", "unity3d.services.ads",
                    "InterstitialActivity", "vungle", "chartboost", "inmobi",
                    "mbridge", "pangle", "bytedance.sdk.openadsdk"
                ),
                note = "full-screen ads of common ad SDKs"
            )
        )

        /** Parses rules, skipping entries without class fragments; falls back to [DEFAULTS] if none remain. */
        fun fromJson(arr: JSONArray?): List<ScreenRule> {
            // A missing array means the built-in rules apply.
            if (arr == null) return DEFAULTS
            val out = mutableListOf<ScreenRule>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped.
                val o = arr.optJSONObject(i) ?: continue
                val frags = mutableListOf<String>()
                val fa = o.optJSONArray("classFragments")
                if (fa != null) for (j in 0 until fa.length()) frags.add(fa.getString(j))
                if (frags.isEmpty()) continue
                out.add(
                    ScreenRule(
                        // isNull also holds for a JSON null, which optString would turn into "null".
                        packageName = if (o.isNull("packageName")) "*" else o.optString("packageName"),
                        label = if (o.isNull("label")) null else o.optString("label").ifEmpty { null },
                        classFragments = frags,
                        note = o.optString("note", "")
                    )
                )
            }
            // An empty array, or one whose entries were all skipped, also falls back to DEFAULTS,
            // so configuration can never leave zero rules.
            return if (out.isEmpty()) DEFAULTS else out
        }
    }
}
