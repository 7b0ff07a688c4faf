package co.torritro.kosher

object PlayPage {

    /** Sections shown on a Play app page. */
    fun hasDetailSections(t: String): Boolean =
        "אודות האפליקציה" in t ||
            "מידע על האפליקציה" in t ||
            "על האפליקציה" in t ||
            t.contains("About this app", ignoreCase = true) ||
            t.contains("About this game", ignoreCase = true) ||
            "אודות המשחק" in t ||
            "דירוגים וביקורות" in t ||
            t.contains("Ratings and reviews", ignoreCase = true) ||
            "מה חדש" in t ||
            t.contains("What's new", ignoreCase = true) ||
            "בטיחות הנתונים" in t ||
            t.contains("Data safety", ignoreCase = true)

    /** A short screen that mentions installing. */
    fun isInstallDialog(t: String): Boolean =
        ("התקנה" in t || t.contains("Install", ignoreCase = true)) && t.length < 400

    /** Labels of the app page's main action button. */
    private val INSTALL_LABELS = listOf(
        "התקנה", "התקן",
        "Install", "עדכון", "Update",
        "פתיחה", "פתח", "Open",
        "הסרת התקנה", "Uninstall",
    )

    fun installLabels(): List<String> = INSTALL_LABELS

    fun isInstallLabel(label: CharSequence?): Boolean {
        // Cleaning before trimming lets a label wrapped in direction marks or no-break spaces
        // still match. A blank label never matches.
        val s = clean(label?.toString().orEmpty()).trim()
        return s.isNotEmpty() && INSTALL_LABELS.any { it.equals(s, ignoreCase = true) }
    }

    // Drops direction marks, bidi controls and the BOM; turns no-break
    // spaces into plain ones.
    fun clean(t: String): String {
        val sb = StringBuilder(t.length)
        for (ch in t) {
            when {
                ch == '\u200E' || ch == '\u200F' -> Unit
                // until excludes its end, so this covers 202A to 202E. 202F is turned into a space
                // below.
                ch in '\u202A' until '\u202F' -> Unit
                ch in '\u2066' until '\u206A' -> Unit
                ch == '\uFEFF' -> Unit
                ch == '\u00A0' || ch == '\u202F' -> sb.append(' ')
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    enum class SessionVerdict { INSTALL_PAGE, BROWSE, OPEN }

    /** Read what a session is from the current screen.
     *  - [namesTarget]: this screen names the app we handed Play.
     *  - [browseText]: Play's own surfaces (feed, search, categories). */
    fun judgeSession(
        screen: Screen,
        targetSeen: Boolean,
        sinceLaunchMs: Long,
        settleMs: Long,
    ): SessionVerdict = when {
        screen.namesTarget -> SessionVerdict.INSTALL_PAGE
        // Only a screen naming the target beats the settle window. Until settleMs has passed,
        // everything else reads as OPEN.
        sinceLaunchMs < settleMs -> SessionVerdict.OPEN
        // An install button before the target was ever seen counts as an install page.
        !targetSeen && screen.installButton -> SessionVerdict.INSTALL_PAGE
        screen.browseText -> SessionVerdict.BROWSE
        // The dialog check precedes installButton, so a short install prompt stays OPEN instead of
        // falling to BROWSE.
        screen.installDialog -> SessionVerdict.OPEN
        screen.installButton -> SessionVerdict.BROWSE
        else -> SessionVerdict.OPEN
    }

    /** This screen names the app we handed Play and shows an install
     *  button or detail sections. */
    fun targetSeenNow(screen: Screen): Boolean =
        screen.namesTarget && (screen.installButton || screen.detailSections)

    /** Only Play's own browsing screens. */
    fun isBrowseSurface(t: String): Boolean =
        "בשבילך" in t || t.contains("For you", ignoreCase = true) ||
            "הכי פופולרי" in t ||
            t.contains("Top charts", ignoreCase = true) ||
            "חיפוש אפליקציות" in t ||
            "חיפוש באפליקציות" in t ||
            t.contains("Search apps", ignoreCase = true) ||
            t.contains("Search for apps", ignoreCase = true) ||
            "חיפוש ב-Google Play" in t ||
            t.contains("Search Google Play", ignoreCase = true) ||
            "ספריית המשחקים" in t ||
            "חיפושים אחרונים" in t ||
            t.contains("Recent searches", ignoreCase = true)

    data class Screen(
        val namesTarget: Boolean = false,
        val detailSections: Boolean = false,
        val installDialog: Boolean = false,
        val installButton: Boolean = false,
        val browseText: Boolean = false,
    )

    /** Which names a page must carry for us to believe it is our app.
     *  Names shorter than two characters are dropped. */
    fun targetNames(storeName: String, playTitles: List<String>): List<String> =
        (playTitles + storeName + storeName.substringBefore(" · "))
            .map { it.trim() }
            .filter { it.length >= 2 }
            .distinct()

    fun namesTarget(text: String, names: List<String>, packageName: String): Boolean {
        val t = clean(text)
        // The package name is a plain substring match, not a whole word. The empty check matters
        // because every text contains an empty string.
        return names.any { containsWholeWord(t, clean(it).trim()) } ||
            (packageName.isNotEmpty() && t.contains(packageName, ignoreCase = true))
    }

    /** A name counts when it is not buried inside a longer word
     *  ("Eat" in "EATing"). */
    private fun containsWholeWord(text: String, name: String): Boolean {
        if (name.length < 2) return false // no short anchors
        var from = 0
        while (true) {
            val i = text.indexOf(name, from, ignoreCase = true)
            if (i < 0) return false
            val before = i == 0 || !text[i - 1].isLetterOrDigit()
            // With "Eat", "EATing" fails here because 'i' follows. "Eat, now" passes.
            val after = i + name.length >= text.length ||
                !text[i + name.length].isLetterOrDigit()
            if (before && after) return true
            // Stepping by one rather than past the match still finds a later whole-word hit after
            // a rejected one.
            from = i + 1
        }
    }
}
