/*
 * Runs the store's pure helpers on plain data, with no Android runtime. Shelf ordering,
 * featured-game picks with backfill, search, captions and the uncategorized shelf are checked over
 * one small fixed catalog. Quiet-period lookups and the closure message are checked in UTC, and
 * the wait text is checked for rounding.
 */
package co.torritro.kosher

import co.torritro.kosher.ui.StoreCodeDialog
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The store's shelf, closure and wait rules. Pure: no device. */
class StoreRulesTest {
    /**
     * Only the package, name, category and optional subcategory vary between apps; the other two
     * constructor arguments stay fixed for every app.
     */
    private fun app(pkg: String, name: String, cat: String, sub: String = "") = CatalogApp(pkg, name, cat, null, sub, emptyList())

    /**
     * Three games on two subshelves, two banks, three apps in a third category and one app whose
     * category is blank. The blank one is what every uncategorized case below relies on.
     */
    private val catalog = listOf(
        app("g1", "Chess", "משחקים", "חשיבה"), app("g2", "Sudoku", "משחקים", "חשיבה"),
        app("g3", "Race", "משחקים", "פעולה"), app("b1", "bank", "בנקים"), app("b2", "Bank2", "בנקים"),
        app("x1", "Other", "זרים"), app("x2", "Other2", "זרים"), app("x3", "Other3", "זרים"), app("u1", "Loose", " "),
    )

    @Test fun shelvesOrderBackfillAndSearch() {
        // Banks come before games even though games has more apps, and the uncategorized shelf is
        // expected last.
        assertEquals(listOf("בנקים", "משחקים", "זרים", StoreShelves.UNCATEGORIZED), StoreShelves.orderedCategories(catalog).map { it.name })
        // Picks keep their given order, and the non-game b1 and the repeated g3 are dropped. The
        // remaining games then fill in behind the picks.
        assertEquals(listOf("g3", "g1", "g2"), StoreShelves.featuredGames(catalog, listOf("g3", "b1", "g3")).map { it.packageName })
        // With no picks and a limit of 2, the backfill takes g1 from one subshelf and g3 from the
        // other, rather than the two apps of the first subshelf.
        assertEquals(listOf("g1", "g3"), StoreShelves.featuredGames(catalog, emptyList(), limit = 2).map { it.packageName })
        // The query is trimmed and matched without regard to case, so " BAN" finds both "bank" and
        // "Bank2".
        assertEquals(listOf("b1", "b2"), StoreShelves.search(catalog, " BAN").map { it.packageName })
        assertEquals(listOf("u1"), StoreShelves.search(catalog, "u1").map { it.packageName })
        // An unknown pick yields an empty list: plain featured does no backfill.
        assertEquals(emptyList<CatalogApp>(), StoreShelves.featured(catalog, listOf("nope")))
        assertEquals("משחקים · חשיבה", StoreShelves.caption(catalog[0]))
        // With a blank category the caption falls back to the package name.
        assertEquals("u1", StoreShelves.caption(catalog.last()))
        assertEquals(listOf("Loose"), StoreShelves.apps(catalog, StoreShelves.UNCATEGORIZED).map { it.name })
    }

    @Test fun closureWindowsAndMessage() {
        val periods = listOf(QuietPeriod(1_000, 2_000), QuietPeriod(5_000, 6_000))
        // A period's start counts as closed and its end does not, so 1_000 gives 2_000 and 2_000
        // gives null.
        assertEquals(2_000L, StoreClosure.closedUntil(1_000, periods))
        assertNull(StoreClosure.closedUntil(2_000, periods))
        assertEquals(5_000L, StoreClosure.nextChange(2_000, periods))
        assertNull(StoreClosure.nextChange(6_000, periods))
        // 86_400_000 + 1_800_000 ms is one day and thirty minutes after the epoch, which the
        // message shows in UTC.
        assertEquals("החנות תחזור לפעול בצאת השבת או החג, ב-02/01/1970 בשעה 00:30. עד אז אי אפשר להוריד אפליקציות או לשנות דבר.",
            StoreClosure.message(86_400_000L + 1_800_000L, TimeZone.getTimeZone("UTC")))
    }

    @Test fun waitTextRoundsUp() {
        // Waits round up to whole seconds, so 1 ms reads as 1 second. They read in seconds while
        // that count is under 120; 119_001 ms rounds to 120 s and reads 2 minutes, and 120_001 ms
        // rounds to 121 s and reads 3 minutes.
        assertEquals(listOf("1 שניות", "119 שניות", "2 דקות", "3 דקות"),
            listOf(1L, 119_000L, 119_001L, 120_001L).map { StoreCodeDialog.waitText(it) })
    }
}
