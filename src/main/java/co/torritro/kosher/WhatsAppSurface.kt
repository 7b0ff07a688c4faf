package co.torritro.kosher

/**
 * Matchers that recognize WhatsApp's home screen from activity class
 * names, view ids and tab labels.  Pure functions, no device needed.
 */
object WhatsAppSurface {

    // The simple class names of WhatsApp's top-level activities, which
    // render the tabs row.
    private val HOME_CLASSES = setOf("HomeActivity", "Main")

    /** True iff this class name's simple name is one of WhatsApp's top-level hosts. */
    fun isHomeClass(className: String): Boolean =
        className.substringAfterLast('.') in HOME_CLASSES

    /**
     * Does the bottom-of-screen tab row count?  Always when a bottom nav is
     * present; without one only while the last activity is unknown or one
     * of WhatsApp's tab hosts, so a tabless sub-screen does not read as Home.
     */
    fun judgesTabs(hasBottomNav: Boolean, lastActivityClass: String?): Boolean =
        hasBottomNav || lastActivityClass.isNullOrEmpty() || isHomeClass(lastActivityClass)

    /** Detects the short "Updates" label in English or Hebrew. */
    fun isUpdatesLabel(text: String): Boolean {
        // Labels can carry surrounding whitespace, which is stripped before the length check.
        val trimmed = text.trim()
        // The 40-character cap keeps longer text that merely contains the word from matching.
        // Because the match uses contains, a short label such as "Updates 3" still counts.
        if (trimmed.isEmpty() || trimmed.length > 40) return false
        return trimmed.contains("עדכונים") ||
            trimmed.contains("Updates", ignoreCase = true)
    }

    /** Is this a bottom_nav container view id (e.g. `…:id/bottom_nav`)? */
    fun isBottomNavId(viewId: String?): Boolean =
        viewId?.substringAfterLast('/')?.startsWith(BOTTOM_NAV_ID) == true

    /**
     * isBottomNavId matches by prefix, so ids such as bottom_nav_container count as well.
     */
    const val BOTTOM_NAV_ID = "bottom_nav"
}
