package co.torritro.kosher

/**
 * Settings areas that could neutralize the lock while it's on: reset paths, battery/sleep
 * restrictions, the developer menu and its debugging toggles, private DNS, maintenance mode
 * and extra users.
 */
object ProtectedSettings {

    /**
     * Any package ending in ".settings" counts, not only the listed system packages.
     */
    fun isSettingsPackage(pkg: String): Boolean =
        pkg == "com.android.settings" || pkg == "com.samsung.android.settings" ||
            pkg.endsWith(".settings") || pkg == "com.android.settings.intelligence" ||
            pkg == "com.samsung.accessibility" || pkg == "com.samsung.android.lool"

    private val RESET = listOf(
        // Hebrew
        "איפוס הגדרות נגישות", "איפוס כל ההגדרות", "איפוס הגדרות רשת", "איפוס נתוני יצרן",
        "איפוס לנתוני היצרן", "איפוס להגדרות היצרן", "איפוס העדפות אפליקצי", "מחיקת כל הנתונים",
        "אפשרויות איפוס",
        // English
        "Reset accessibility settings", "Reset all settings", "Reset network settings",
        "Reset mobile network settings", "Factory data reset", "Reset app preferences",
        "Erase all data", "Reset options",
        // Settings rows that are themselves the reset/erase action
        "איפוס הטלפון", "איפוס המכשיר", "איפוס נתוני היצרן", "מחק את כל הנתונים",
        "מחיקת כל הנתונים", "גיבוי ואיפוס", "איפוס Wi-Fi",
        "Erase all data (factory reset)", "Reset phone", "Reset device", "Backup & reset",
        "Reset Bluetooth", "Erase all eSIMs", "Reset Wi-Fi"
    )

    private val BATTERY_SLEEP = listOf(
        // Hebrew
        "אפליקציות בשינה", "אפליקציות בשינה עמוקה", "אפליקציות שלא נכנסות לשינה",
        "הרדמה אוטומטית", "הגבלת רקע", "הגבל שימוש ברקע",
        // English
        "Sleeping apps", "Deep sleeping apps", "Never auto sleeping apps",
        "Put unused apps to sleep", "Restrict background"
    )

    private val DEVELOPER = listOf(
        "אפשרויות מפתח", "אפשרויות למפתחים", "אפשרויות פיתוח", "Developer options"
    )

    /** Debugging toggles from the developer menu. */
    private val USB_DEBUG = listOf(
        "ניפוי באגים ב-USB", "ניפוי באגים באמצעות USB",
        "USB debugging", "Wireless debugging", "ניפוי באגים אלחוטי"
    )

    private val MAINTENANCE = listOf(
        "מצב תחזוקה", "Maintenance mode"
    )

    private val USERS = listOf(
        // A second user or guest profile runs outside the guard.
        "הוסף משתמש", "הוספת משתמש", "הוסף אורח", "הוספת אורח",
        "Add user", "Add guest"
    )

    // A phrase found before this index counts as a title; later hits are treated as body text.
    private const val TITLE_ZONE = 150

    /** App-info actions that clear data, storage or cache. */
    private val CLEAR_DATA = listOf(
        "נקה נתונים", "ניקוי נתונים", "מחק נתונים", "מחיקת נתונים",
        "נקה אחסון", "ניקוי אחסון", "נקה מטמון",
        "Clear data", "Clear storage", "Clear cache"
    )

    /** Wording of an uninstall confirmation. */
    private val UNINSTALL_PROMPT = listOf(
        "להסיר", "הסרת התקנה", "הסר התקנה", "הסר את ההתקנה", "בטל התקנה",
        "Uninstall", "Do you want to uninstall"
    )

    /** Packages that can host an uninstall dialog or action. */
    private val UNINSTALL_SURFACES = setOf(
        "com.google.android.packageinstaller",
        "com.android.packageinstaller",
        "com.samsung.android.packageinstaller",
        "android",
        "com.sec.android.app.launcher",         // Samsung One UI
        "com.android.launcher3",                // AOSP
        "com.google.android.apps.nexuslauncher", // Pixel
        "com.miui.home",                        // Xiaomi
        "com.sec.android.app.capabilitymanager",
        "com.samsung.android.app.galaxyfinder"
    )

    fun isUninstallSurface(pkg: String): Boolean = UNINSTALL_SURFACES.contains(pkg)

    /**
     * Uninstall confirmation: the text names one of [appNames] and contains uninstall wording.
     */
    fun isUninstallPrompt(text: String, appNames: List<String>): Boolean =
        appNames.any { it.isNotEmpty() && text.contains(it, ignoreCase = true) } && has(text, UNINSTALL_PROMPT)

    /**
     * A page showing [guardLabel] together with a "use" phrase, such as the toggle that
     * turns the guard service on or off.
     */
    fun isGuardServicePage(text: String, guardLabel: String): Boolean =
        guardLabel.isNotEmpty() && text.contains(guardLabel) &&
            (text.contains("שימוש ב") || text.contains("השתמש ב") ||
                text.contains("Use $guardLabel", ignoreCase = true) || text.contains("Use service", ignoreCase = true))

    /** The "reboot in safe mode" prompt — safe mode boots with third-party apps off. */
    fun isSafeModePrompt(text: String): Boolean =
        text.contains("מצב בטוח") || text.contains("Safe mode", ignoreCase = true)

    /** Packages that host the safe mode prompt. */
    fun isSafeModeSurface(pkg: String): Boolean =
        pkg == "com.android.systemui" || pkg == "android" ||
            pkg == "com.samsung.android.systemui"

    /**
     * Substring match ignoring case, so a phrase inside a longer word also counts.
     */
    private fun has(text: String, phrases: List<String>): Boolean =
        phrases.any { text.contains(it, ignoreCase = true) }

    private fun isTitle(text: String, phrases: List<String>): Boolean =
        phrases.any {
            // indexOf gives -1 on a miss, which lies outside 0 until TITLE_ZONE, so misses never
            // count. Only the first occurrence is checked, so a phrase at index 40 counts as a
            // title even if it repeats later.
            val i = text.indexOf(it, ignoreCase = true)
            i in 0 until TITLE_ZONE
        }

    /** Why this screen could dodge the lock, or null. [mentionsUs] = this app's label/package is on it. */
    fun bypassReason(text: String, mentionsUs: Boolean): String? {
        // Each listed phrase adds one however often it appears. Repeated list entries and phrases
        // nested in longer ones both add, so text containing only "Erase all data (factory reset)"
        // already scores 2.
        val resets = RESET.count { text.contains(it, ignoreCase = true) }
        // Two reset phrases anywhere, or one near the top, is a reset screen.
        if (resets >= 2 || isTitle(text, RESET)) return "reset"
        // Debugging toggles match anywhere; the developer menu only as a title.
        if (has(text, USB_DEBUG) || isTitle(text, DEVELOPER)) return "developer options"
        // The setting name alone is not enough; a hostname field must also be on screen.
        if ((text.contains("DNS פרטי") || text.contains("Private DNS", ignoreCase = true)) &&
            (text.contains("שם מארח") || text.contains("שם המארח") || text.contains("hostname", ignoreCase = true))
        ) return "private dns"
        // Clearing data or sleeping an app only counts on a screen that names this app, so other
        // apps' info pages pass.
        if (mentionsUs && has(text, CLEAR_DATA)) return "clear app data"
        if (mentionsUs && has(text, BATTERY_SLEEP)) return "battery sleep"
        // Checks run in order and the first hit decides the reason, so a screen with both reset
        // and developer phrases reports "reset".
        if (isTitle(text, MAINTENANCE)) return "maintenance mode"
        // User and guest phrases match anywhere on any screen, not only as titles.
        if (has(text, USERS)) return "extra user"
        return null
    }
}
