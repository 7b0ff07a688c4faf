/*
 * Looks up a Rule by host package and decides whether a window class name is allowed. Callers get
 * the rule with ruleFor, then pass each class name to allows.
 */
package co.torritro.kosher

object HostedSurface {
    class Rule(
        val host: String,
        val guest: String,
        val guestFragments: List<String>,
        val hostScreenPrefixes: List<String>,
    )

    val RULES = listOf(
        Rule(
            host = "com.google.android.googlequicksearchbox",
            guest = "com.google.android.apps.bard",
            guestFragments = listOf("robin", "gemini", "bard"),
            hostScreenPrefixes = listOf(
                "com.google.android.apps.gsa",
                "com.google.android.googlequicksearchbox",
                "com.google.android.apps.search",
            ),
        ),
    )

    fun ruleFor(host: String): Rule? = RULES.firstOrNull { it.host == host }

    fun isGuestScreen(rule: Rule, className: String): Boolean {
        val c = className.lowercase()
        // Fragments match anywhere in the lowercased name, but host prefixes below are
        // case-sensitive.
        return rule.guestFragments.any { it in c }
    }

    fun isHostScreen(rule: Rule, className: String): Boolean =
        rule.hostScreenPrefixes.any { className.startsWith(it) }

    /**
     * With guestOpen true, "com.android.systemui.X" matches no host prefix and is allowed, while
     * "com.google.android.apps.gsa.Main" is blocked unless it contains a guest fragment.
     */
    fun allows(rule: Rule, className: String, guestOpen: Boolean): Boolean =
        isGuestScreen(rule, className) || (guestOpen && !isHostScreen(rule, className))
}
