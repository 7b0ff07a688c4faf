package co.torritro.kosher

import java.net.URLEncoder

/**
 * Static content of the membership screen: plan names, the perk lists, the
 * highlights and the checkout link.
 */
object StoreMembership {

    const val CHROME_PACKAGE = "com.android.chrome"

    /** Store site — WooCommerce checkout. */
    private const val SITE = "https://store.example"

    /** One perk of the membership. [icon] is a drawable res id. */
    data class Perk(val title: String, val detail: String, val icon: Int)

    /** Only the browser tier counts as premium. */
    fun isPremium(tier: String): Boolean = tier == "browser"

    /** The plan name shown for the member's tier and profile. */
    fun planName(tier: String, profile: String): String =
        when {
            tier == "browser" -> "מנוי פרימיום"
            tier == "strict" || profile == "strict" -> "מנוי חסימה מלאה"
            else              -> "מנוי סטנדרט"
        }

    private fun count(n: Int) = "%,d".format(java.util.Locale.US, n)

    /**
     * Everything the membership includes. The games perk is listed only when
     * there are games.
     */
    fun included(apps: Int, games: Int): List<Perk> = buildList {
        add(Perk("סטטוסים וערוצים חסומים", "לשונית העדכונים בווטסאפ סגורה", R.drawable.ic_lock))
        add(Perk("תמונות פרופיל מוסתרות", "אייקון נקי במקום התמונה בווטסאפ", R.drawable.ic_eye_off))
        add(Perk("ווטסאפ הרגיל שלך", "אותה אפליקציה, אותו מספר, אותן שיחות", R.drawable.ic_cat_chat))
        add(Perk("סינון תוכן במכשיר", "הגלישה לא עוברת דרך שרת חיצוני", R.drawable.ic_shield_check))
        add(Perk("רק אפליקציות מאושרות", "${count(apps)} אפליקציות בחנות, ואפשר לבקש עוד", R.drawable.ic_store))
        if (games > 0) add(Perk("משחקים כשרים", "${count(games)} משחקים שנבחרו ידנית", R.drawable.ic_gamepad))
        add(Perk("פרסומות קופצות נסגרות", "כולל מסכי פרסומת בסיום שיחה", R.drawable.ic_close))
        add(Perk("הגנה מפני עקיפה", "הסרת האפליקציה ואיפוס הגדרות נחסמים", R.drawable.ic_accessibility))
        add(Perk("קוד גישה לחנות", "קוד אישי שרק אתם בוחרים", R.drawable.ic_lock))
        add(Perk("ניהול מרחוק מהמעבדה", "פתיחה זמנית ואישור אפליקציות", R.drawable.ic_wifi))
        add(Perk("מעבדה אמיתית ביבנה", "רחוב הדוגמה 1 (מרכז הדוגמה), 050-0000000", R.drawable.ic_headset))
    }

    /** Features still in development. */
    fun inDevelopment(): List<Perk> = listOf(
        Perk("בקרת הורים כשרה", "מיקום, אזורים מוגדרים ומצב סוללה", R.drawable.ic_user),
        Perk("יוטיוב כשר עם שידורים חיים", "סרטונים וערוצים מסוננים", R.drawable.ic_cat_video),
    )

    /** Short bullet items; the games bullet only when there are games. */
    fun highlights(apps: Int, games: Int): List<String> = buildList {
        add("בלי להחליף מכשיר")
        add("ווטסאפ בלי סטטוסים")
        add("תמונות פרופיל מוסתרות")
        add("${count(apps)} אפליקציות")
        if (games > 0) add("${count(games)} משחקים כשרים")
        add("מעבדת מומחים ביבנה")
    }

    // ── checkout deep link ──────────────────────────────────────────────────

    /** URL-encode a single query value. */
    private fun encodeParam(v: String): String =
        URLEncoder.encode(v, "UTF-8")

    /**
     * The link that opens WooCommerce checkout with the product in the cart
     * and the device short code, name, phone and email as query values.
     */
    fun checkoutUrl(productId: Int, shortCode: String, name: String, phone: String, email: String): String =
        "$SITE/checkout/" +
            "?add-to-cart=$productId" +
            "&ds_app=1" +
            "&ds_device=${encodeParam(shortCode)}" +
            "&ds_name=${encodeParam(name)}" +
            "&ds_phone=${encodeParam(phone)}" +
            "&ds_email=${encodeParam(email)}"

    /**
     * True for hosts the in-app checkout may load: the store domain and its
     * subdomains, and any host containing "yaad" or "hyp".
     */
    fun checkoutHostAllowed(host: String?): Boolean {
        val h = host?.lowercase() ?: return false
        return h == "store.example"
            || h.endsWith(".store.example")
            || "yaad" in h
            || "hyp" in h
    }

    /** True once the URL is WooCommerce's order-received page. */
    fun isOrderReceived(url: String): Boolean =
        Regex("""/order-received/\d+""").containsMatchIn(url)
}
