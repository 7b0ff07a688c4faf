package co.torritro.kosher.vpn

/**
 * What the DNS filter does with a name. A list entry covers the name and all its subdomains,
 * and the allow list wins over the block list; rewrites are by exact name.
 */
class DomainPolicy(
    blocklist: List<String>,
    allowlist: List<String>,
    rewrites: Map<String, String>,
) {
    private val block = blocklist.map { norm(it) }.filter { it.isNotEmpty() }.toHashSet()
    private val allow = allowlist.map { norm(it) }.filter { it.isNotEmpty() }.toHashSet()
    private val rewrite = rewrites.entries.associate { norm(it.key) to norm(it.value) }

    /** Blocked by an entry for the name or a parent, unless the allow list covers it. */
    fun isBlocked(name: String): Boolean {
        val n = norm(name)
        return covered(n, block) && !covered(n, allow)
    }

    /** The name to answer [name] with instead, or null. */
    fun rewriteFor(name: String): String? = rewrite[norm(name)]

    companion object {
        /** Lowercase, without the root's trailing dot. */
        fun norm(name: String): String = name.trim().trimEnd('.').lowercase()

        /** The name itself, or any parent domain of it, is in [set]: a.b.c checks a.b.c, b.c and c. */
        private fun covered(name: String, set: Set<String>): Boolean {
            var n = name
            while (true) {
                if (n in set) return true
                val dot = n.indexOf('.')
                if (dot < 0) return false
                n = n.substring(dot + 1)
            }
        }

        val BASELINE_BLOCK = listOf(
            "tiktok.com", "tiktokcdn.com", "instagram.com", "facebook.com", "twitter.com", "x.com", "reddit.com",
        )

        /** Kept reachable whatever the block list says: the messenger and its chat hosts. */
        val BASELINE_PROTECT = listOf("whatsapp.com", "whatsapp.net", "wa.me")

        /** Search engines and video answered with their safe-search hosts. */
        val BASELINE_REWRITES = mapOf(
            "www.google.com" to "forcesafesearch.google.com",
            "google.com" to "forcesafesearch.google.com",
            "www.bing.com" to "strict.bing.com",
            "duckduckgo.com" to "safe.duckduckgo.com",
            "www.youtube.com" to "restrict.youtube.com",
            "m.youtube.com" to "restrict.youtube.com",
        )

        /** The messenger's media hosts, whose addresses are blackholed. */
        val BASELINE_BLACKHOLE = listOf("mmg.whatsapp.net", "media.fhfa1-1.fna.whatsapp.net", "pps.whatsapp.net")

        /** The messenger's chat hosts: addresses they share with media hosts stay reachable. */
        val BASELINE_CHAT = listOf("g.whatsapp.net", "c.whatsapp.net", "web.whatsapp.com")

        /** Public family-filter resolvers. */
        val DEFAULT_UPSTREAMS = listOf("1.1.1.3", "1.0.0.3", "185.228.168.168")

        fun baselineStrict(): DomainPolicy = DomainPolicy(BASELINE_BLOCK, BASELINE_PROTECT, BASELINE_REWRITES)
    }
}
