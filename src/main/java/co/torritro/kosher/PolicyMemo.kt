package co.torritro.kosher

/**
 * Generic one-entry memo for the raw policy JSON. Returns the previously-parsed value
 * when the raw string is unchanged and only parses again when the string changes.
 */
class PolicyMemo<T> {
    /**
     * One volatile object keeps the raw string and parsed value paired across threads.
     */
    @Volatile private var entry: Entry<T>? = null

    fun get(raw: String, parse: (String) -> T): T {
        // The same instance skips the full string comparison.
        entry?.let { if (it.raw === raw || it.raw == raw) return it.value }
        return parse(raw).also { entry = Entry(raw, it) }
    }

    private class Entry<T>(val raw: String, val value: T)
}
