/*
 * Hosts implement only the two premium methods; the purchase and failure callbacks forward to them
 * unless overridden.
 */
package app.quavetro.ui

/**
 * What [BillingManager] tells its host: a purchase success grants premium and a billing failure
 * revokes it.
 */
interface BillingListener {
    fun onPremiumGranted()
    fun onPremiumRevoked()
    fun onPurchaseSuccess() = onPremiumGranted()
    fun onBillingFailed() = onPremiumRevoked()
}
