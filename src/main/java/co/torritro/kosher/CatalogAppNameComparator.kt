/*
 * Orders catalog apps by name, comparing lowercased names so letter case is ignored.
 */
package co.torritro.kosher

/** Case-insensitive by name. */
class CatalogAppNameComparator : Comparator<CatalogApp> {
    override fun compare(a: CatalogApp, b: CatalogApp) = a.name.lowercase().compareTo(b.name.lowercase())
}
