package co.torritro.kosher

/** Membership expiry and the product and price for renewing it. */
data class Subscription(
    val expiresAt: Long,
    val renewProductId: Int,
    val renewPrice: Int,
)
