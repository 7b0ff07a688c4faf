package co.torritro.kosher

/**
 * The store's shelf structure in Hebrew, organized by
 * Category → Subcategory → App and derived from the catalog.
 */
object StoreShelves {

    /** Uncategorized catalog entries shelve under this label. */
    const val UNCATEGORIZED = "כללי"

    // The category whose apps feed the Games stream.
    const val GAMES_CATEGORY = "משחקים"

    // The shelf order on screen, top to bottom; categories not listed here
    // sort after these.
    val CATEGORY_ORDER = listOf(
        "תקשורת",
        "בנקים",
        "אשראי ותשלומים",
        "תחבורה",
        "חניה ורכב",
        "בריאות",
        "ממשל ושירותים",
        "יהדות",
        "וידאו כשר",
        "קניות ומשלוחים",
        "משרד ופרודוקטיביות",
        "כלים",
        "לימוד",
        "ביטוח ופנסיה",
        "השקעות ומסחר",
        "תיירות וחופשות",
        "חדשות מגזריות",
        "משחקים",
    )

    /**
     * Every category lookup compares against this trimmed, defaulted label, so callers must pass
     * it in that form.
     */
    private fun CatalogApp.categoryOf() = category.trim().ifEmpty { UNCATEGORIZED }

    data class Shelf(
        val name: String,
        /** How many apps live in this shelf. */
        val apps: Int,
        /** How many distinct subshelves the category holds (0 when flat). */
        val subShelves: Int = 0,
    )

    /** Every category that has at least one app, biggest categories first. */
    fun categories(catalog: List<CatalogApp>): List<Shelf> =
        catalog.groupBy { it.categoryOf() }
            .map { (name, apps) ->
                val subs = apps.map { it.subcategory.trim() }.filter { it.isNotEmpty() }.distinct().size
                Shelf(name, apps.size, subs)
            }
            .sortedWith(compareByDescending<Shelf> { it.apps }.thenBy { it.name })

    /**
     * The subshelves inside one category, biggest first. Apps with no
     * subcategory aren't included here — they sit directly on the category
     * shelf (see [apps] with a null subcategory).
     */
    fun subcategories(catalog: List<CatalogApp>, category: String): List<Shelf> =
        catalog
            .filter { it.categoryOf() == category && it.subcategory.trim().isNotEmpty() }
            .groupBy { it.subcategory.trim() }
            .map { (name, apps) -> Shelf(name, apps.size) }
            .sortedWith(compareByDescending<Shelf> { it.apps }.thenBy { it.name })

    /**
     * The apps on one shelf: everything in [category]; or, when
     * [subcategory] is given, only that subshelf. Alphabetical.
     */
    fun apps(catalog: List<CatalogApp>, category: String, subcategory: String? = null): List<CatalogApp> =
        catalog
            .filter {
                // A null subcategory matches the whole category, while "" matches only apps with
                // no subcategory.
                it.categoryOf() == category &&
                    (subcategory == null || it.subcategory.trim() == subcategory)
            }
            .sortedBy { it.name.lowercase() }

    // The shelf directory ordered by CATEGORY_ORDER; unknown labels sort
    // after the known ones, ties keep the order of [categories].
    fun orderedCategories(catalog: List<CatalogApp>): List<Shelf> {
        val rank = CATEGORY_ORDER.withIndex().associate { (index, label) -> label to index }
        // Pairs each shelf with its index so ties, including all unlisted categories at
        // Int.MAX_VALUE, keep the size-then-name order.
        return categories(catalog).withIndex()
            .sortedWith(compareBy({ rank[it.value.name] ?: Int.MAX_VALUE }, { it.index }))
            .map { it.value }
    }

    // Fallback set for the Featured strip, used when the given order is empty.
    val DEFAULT_FEATURED = listOf(
        "com.whatsapp",
        "com.waze",
        "com.unicell.pangoandroid",
        "com.ideomobile.hapoalim",
        "com.leumi.leumiwallet",
        "com.ideomobile.discount",
        "com.MizrahiTefahot.nh",
        "tfilon.tfilon",
        "com.bnhp.payments.paymentsapp",
        "com.payboxapp",
        "com.tranzmate",
        "com.google.android.apps.maps",
        "com.google.android.gm",
        "clalit.android",
        "com.ideomobile.maccabi",
        "com.ideomobile.leumicard"
    )

    /**
     * The Featured strip: each package in [order] is resolved to its catalog
     * entry; packages not in the catalog are dropped. Falls back to
     * [DEFAULT_FEATURED] when [order] is empty.
     */
    fun featured(catalog: List<CatalogApp>, order: List<String>, limit: Int = 12): List<CatalogApp> {
        // If a package name repeats in the catalog, the later entry wins.
        val byPkg = catalog.associateBy { it.packageName }
        // The fallback applies only to an empty order. A non-empty order that resolves to nothing
        // gives an empty strip.
        val source = order.ifEmpty { DEFAULT_FEATURED }
        return source.distinct().mapNotNull { byPkg[it] }.take(limit)
    }

    /**
     * The Featured strip for the Games stream, the games twin of [featured].
     * Each package is resolved against the games in the catalog only, so a
     * package that is not a game in the catalog is dropped.
     *
     * When [order] yields fewer games than [limit], the strip is filled
     * round-robin over the games subshelves (sorted by subshelf name).
     */
    fun featuredGames(catalog: List<CatalogApp>, order: List<String>, limit: Int = 12): List<CatalogApp> {
        val games = catalog.filter { it.categoryOf() == GAMES_CATEGORY }
        val byPkg = games.associateBy { it.packageName }
        // Drops duplicates before resolving, so a repeated package takes only one slot.
        val strip = order.distinct().mapNotNull { byPkg[it] }.take(limit).toMutableList()
        // Backfill: one game from each subshelf in turn until the strip is
        // full, skipping anything already taken.
        val shelves = games.groupBy { it.subcategory.trim() }.toSortedMap()
            .values.map { shelf -> shelf.sortedBy { it.name.lowercase() } }
        // The round-robin position inside each subshelf. With shelves [a1, a2] and [b1], the
        // backfill adds a1, b1, then a2.
        var depth = 0
        while (strip.size < limit) {
            // Stops once every subshelf is used up below this depth. Without it the loop would
            // never end when the catalog holds fewer games than limit.
            if (!shelves.any { it.size > depth }) break
            for (shelf in shelves) {
                val game = shelf.getOrNull(depth)
                // Continues rather than breaks so the rest of the pass is skipped cleanly once the
                // strip fills.
                if (game == null || strip.size >= limit) continue
                // Skips games already placed from order, so each package appears at most once.
                if (strip.none { it.packageName == game.packageName }) strip.add(game)
            }
            depth++
        }
        return strip
    }

    fun search(catalog: List<CatalogApp>, query: String): List<CatalogApp> {
        val q = query.trim().lowercase()
        // A blank query returns the whole catalog, unsorted.
        if (q.isEmpty()) return catalog
        return catalog.filter {
            // Matches the raw category, so an uncategorized app is not found by searching
            // UNCATEGORIZED.
            it.name.lowercase().contains(q) ||
                it.category.lowercase().contains(q) ||
                it.subcategory.lowercase().contains(q) ||
                it.packageName.lowercase().contains(q)
        }
    }

    /** Short caption: the category, plus the subcategory when there is one. */
    fun caption(app: CatalogApp): String {
        val cat = app.category.trim()
        val sub = app.subcategory.trim()
        return when {
            // With no category the subcategory is ignored, even when it is set.
            cat.isEmpty() -> app.packageName
            sub.isEmpty() -> cat
            else -> "$cat · $sub"
        }
    }
}
