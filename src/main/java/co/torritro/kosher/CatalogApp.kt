package co.torritro.kosher

/**
 * One app of the store's catalog, as the config server lists it. [icon] is the server's icon
 * reference (null when none); [playTitles] are the names Play shows for it, so the guard can
 * check that Play opened on this app's page.
 */
data class CatalogApp(
    val packageName: String,
    val name: String,
    val category: String,
    val icon: String?,
    val subcategory: String,
    val playTitles: List<String>,
)
