package co.torritro.kosher

/** A premium/upsell offer: product id and price. */
data class PremiumOffer(
    val productId: Int,
    val price: Int,
)
