package co.torritro.kosher

import co.torritro.kosher.vpn.DomainPolicy
import org.json.JSONObject

/** The parsed DNS-policy blob: block/allow lists, rewrites, blackhole and protected hosts,
 *  and upstream resolvers. */
class DnsPolicyData(
    val blocklist: List<String>,
    val allowlist: List<String>,
    val rewrites: Map<String, String>,
    val blackholeHosts: List<String>,
    val protectHosts: List<String>,
    val upstreams: List<String>,
) {
    /** The block list, allow list and rewrites as a [DomainPolicy]. */
    fun toDomainPolicy(): DomainPolicy = DomainPolicy(blocklist, allowlist, rewrites)

    companion object {
        // Used only for a null blob. A blob with missing keys gets empty lists, not these
        // defaults.
        fun baseline(): DnsPolicyData = DnsPolicyData(
            DomainPolicy.BASELINE_BLOCK, DomainPolicy.BASELINE_PROTECT, DomainPolicy.BASELINE_REWRITES,
            DomainPolicy.BASELINE_BLACKHOLE, DomainPolicy.BASELINE_CHAT, DomainPolicy.DEFAULT_UPSTREAMS)

        /** A null blob gives [baseline]; missing keys give empty lists, and blank entries are skipped. */
        fun fromJson(o: JSONObject?): DnsPolicyData {
            if (o == null) return baseline()
            val rw = HashMap<String, String>()
            // Rewrites with a blank target are dropped, and their keys are kept as given.
            o.optJSONObject("rewrites")?.let { r -> r.keys().forEach { k -> r.optString(k)?.takeIf { it.isNotBlank() }?.let { rw[k] = it } } }
            fun list(key: String): List<String> =
                o.optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optString(it)?.takeIf { s -> s.isNotBlank() } } } ?: emptyList()
            return DnsPolicyData(
                blocklist = list("blocklist"), allowlist = list("allowlist"), rewrites = rw,
                blackholeHosts = list("blackholeHosts"), protectHosts = list("protectHosts"), upstreams = list("upstreams"))
        }
    }
}
