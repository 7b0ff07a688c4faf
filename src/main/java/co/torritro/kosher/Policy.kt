package co.torritro.kosher

// The normalized policy the launcher works with.
class Policy(
    val deviceId: String,
    val shortCode: String,
    val phone: String,
    val status: String,
    val profile: String,
    val privateDnsHostname: String,
    val allowedApps: Set<String>,
    val blockedApps: Set<String>,
    val appMode: String,
    val extraAllowedApps: Set<String>,
    val blockedScreens: List<ScreenRule>,
    val catalog: List<CatalogApp>,
    val dns: DnsPolicyData,
    val features: Features,
    val name: String = "",
    val featured: List<String> = emptyList(),
    val tier: String = "",
    val storePinResetAt: String = "",
    // Curated games for this device (package names).
    val featuredGames: List<String> = emptyList(),
    // The device-holder's email. Optional.
    val email: String = "",
    // The premium/upsell offer (null when there is none).
    val premiumOffer: PremiumOffer? = null,
    val subscription: Subscription? = null,
    val quietPeriods: List<QuietPeriod> = emptyList(),
)
