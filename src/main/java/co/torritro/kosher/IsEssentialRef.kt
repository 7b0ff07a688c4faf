package co.torritro.kosher

/** Function reference to [GuardAccessibilityService.isEssential] on a given service. */
class IsEssentialRef(private val receiver: GuardAccessibilityService) : (String) -> Boolean {
    /**
     * Returns isEssential unchanged, so essential names give true.
     */
    override fun invoke(name: String): Boolean = receiver.isEssential(name)
}
